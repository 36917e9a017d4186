package unnamed;

import javax.microedition.lcdui.Canvas;

// Menu key handling, unit and item timers, cooldown stages and slot placement.
// Members used here and declared elsewhere in this class:
// public void addEvent(int, int, int, int)
// public void checkSlotAssign()
// public void setViewOrigin(int, int)
// public void spawnPopup(int, int)
// public void drawScrollingLabel(int[], int)
// public void showMessage(int, String, int)
public final class GameCanvas extends Canvas implements Runnable {

    public static final int    ATTACK_LEFT       = 1;
    public static final int    ATTACK_RIGHT        = 2;
    public static final int    GUARD_LEFT     = 3;
    public static final int    GUARD_RIGHT      = 4;
    public static final int    CONFIRM_COMMAND        = 5;

    public static AppController controller;
    public int mode;
    public boolean leftHeld;
    public boolean rightHeld;
    public int cursor;
    public boolean confirmHeld;
    public int hudFlags;

    public int[] itemSlots = new int[6];
    public int[] curValues     = new int[6];
    public int[] leftMaxHealth     = new int[6];
    public int[] layerOffsets  = new int[2];
    public int[] cooldownIds   = new int[6];
    public int[] cooldownTimers    = new int[6];
    public int[] cooldownStages    = new int[6];
    public int[] slotIds      = new int[3];
    public int[] heldLife = new int[3];
    public int[] cursorPosition = new int[3];
    public int[] scrollOffsets  = new int[2];
    public int[] bulletYs  = new int[2];
    public int[] activeTable;
    public int[] cellFlags  = new int[2];
    public int[] posY 		= new int[3];
    public int[] currentTarget 		= new int[3];
    public int[] itemCounts  	= new int[3];
    public int[] itemTimers    = new int[3];
    public boolean[] itemVisible 	= new boolean[3];
    public int[] itemFrames 	= new int[3];
    public boolean[] doneFlags 	= new boolean[3];
    public int[] goalTarget = new int[3];
    public String[] labels;
    public SpriteUnit[] sprites       = new SpriteUnit[3];
    public int[][] frameTable = new int[4][4];
    public int[] heldIds = new int[16];
    public int[] paletteB = new int[16];

    public byte actionPending;
    public int score;
    public int dropCounter;
    public int bonusPoints;
    public int levelNumber;
    public int columnCount;
    public int extraCount;
    public int bossX;
    public int bossY;
    public int bossHealth;
    public int bossPhase;
    public byte bossAttack;
    public boolean dirty;
    public int animIndex;
    public int actionCode;
    public int guardCount;
    public int bombCount;
    public int gold;
    public boolean itemDropped;
    public boolean alarmed;
    public int leftSlot;
    public int rightSlot;
    public int cursorPos;
    public int bossSlot;
    public int flags;
    public int introStep;
    public int expiredCount;
    public int creditsSpeed;
    public int comboCount;
    public int helpLines;
    public byte damageFlags;
    public int viewX;
    public int viewY;

    public final byte[] pieceWeights = {0, 9, 7, 1, 10, 5, 8, 3, 4};
    public final int[] blockMasks = {2162704, 2162720, 8454208, 4259968, 1114368, 4325888, 4326400, 4327424, 1183744, 1187840};
    public final byte[] pieceWeightIndex = {8, 8, 8, 8, 8, 2, 2, 2, 2, 2};

    // Applies the pending menu key to the current selection screen.
    public final void handleInput(int input) {
        switch (bossX) {
        case 1: // '\001'
        {
            // Counts empty unit slots among the first columnCount. This limits how many of
            // leftSlot and rightSlot may be held at once.
            int freeSlots = 0;
            for(int k = 0; k < columnCount; k++)
                if(slotIds[k] == -1)
                    freeSlots++;

            // bossHealth is the cursor, 0 to bossPhase. bossY is the top row of a three-row window
            // that scrolls to keep the cursor visible.
            if(actionPending == ATTACK_LEFT) {
                if(bossHealth > 0) {
                    if(bossHealth == bossY)
                        bossY--;
                    bossHealth--;
                    drawScrollingLabel(itemSlots, bossHealth);
                    itemDropped = false;
                }
            } else
            if(actionPending == ATTACK_RIGHT) {
                if(bossHealth < bossPhase) {
                    bossHealth++;
                    // At bossPhase the cursor sits past the last entry. itemDropped is set and the
                    // label is not redrawn.
                    if(bossHealth == bossPhase) {
                        itemDropped = true;
                        break;
                    }
                    if(bossHealth == bossY + 3)
                        bossY++;
                    drawScrollingLabel(itemSlots, bossHealth);
                }
            } else
            if(actionPending == CONFIRM_COMMAND) {
                checkSlotAssign();
                int selected = 0;
                // When both sides are selected but only one slot is free, the left choice is kept
                // first and the right one is dropped.
                if(leftSlot != -1) {
                    selected++;
                    if(selected > freeSlots)
                        leftSlot = -1;
                }
                if(rightSlot != -1 && ++selected > freeSlots)
                    rightSlot = -1;
                if(leftSlot != -1 || rightSlot != -1)
                    addEvent(33554432, leftSlot + 1, animIndex, rightSlot + 1);
                if(itemDropped) {
                    itemDropped = false;
                }
                bossX = 0;
                controller.playSound(1, 1);
            } else
            if(actionPending == GUARD_LEFT && !itemDropped) {
                // -1 marks an empty cell and has every bit set, so it must be tested first, or an
                // empty cell would look flagged. An empty cell counts as not blocked.
                if(cellFlags[0] == -1 || (cellFlags[0] & 0x1000000) != 0x1000000) {
                    if(leftSlot != bossHealth) {
                        leftSlot = bossHealth;
                        // The same row cannot be held by both sides, so picking it on one side
                        // clears the other.
                        if(rightSlot == leftSlot) {
                            rightSlot = -1;
                        } else {
                            int selected = 0;
                            if(leftSlot != -1)
                                selected++;
                            if(rightSlot != -1)
                                selected++;
                            // If the new pick exceeds the free slots, it is undone rather than the
                            // earlier choice.
                            if(selected > freeSlots)
                                leftSlot = -1;
                        }
                    } else {
                        leftSlot = -1;
                    }
                    controller.playSound(-1, 1);
                }
            } else
            if(actionPending == GUARD_RIGHT && !itemDropped) {
                if(cellFlags[1] == -1 || (cellFlags[1] & 0x1000000) != 0x1000000) {
                    if(rightSlot != bossHealth) {
                        rightSlot = bossHealth;
                        if(rightSlot == leftSlot) {
                            leftSlot = -1;
                        } else {
                            int selected = 0;
                            if(leftSlot != -1)
                                selected++;
                            if(rightSlot != -1)
                                selected++;
                            if(selected > freeSlots)
                                rightSlot = -1;
                        }
                    } else {
                        rightSlot = -1;
                    }
                    controller.playSound(-1, 1);
                }
            }
            break;
        }

        case 2: // '\002'
        case 3: // '\003'
        case 5: // '\005'
            if(actionPending == CONFIRM_COMMAND) {
                checkSlotAssign();
                if(bossX == 5) {
                    if(leftSlot != -1 || rightSlot != -1)
                        addEvent(33554432, leftSlot + 1, animIndex, rightSlot + 1);
                } else {
                    int x1
                        = 0;
                    // In mode 3 the indices are offset by 5 before the +1, so the event values are
                    // 6 and up. In mode 2 they start at 1.
                    if(bossX == 3)
                        x1 = 5;
                    int p1 = leftSlot != -1 ? (leftSlot + x1) + 1 : 0;
                    int p2 = rightSlot != -1 ? (rightSlot + x1) + 1 : 0;
                    if(p1 != 0 || p2 != 0)
                        addEvent(33554432, p1, animIndex, p2);
                }
                itemDropped = false;
                bossX
                    = 0;
                controller.playSound(1, 1);
            } else
            if(actionPending == GUARD_LEFT && !itemDropped) {
                // In mode 5 a row is also refused when its cooldown is still at stage 0, or, with
                // no cooldown, when the cell lacks 0x400000.
                if((cellFlags[0] == -1 || (cellFlags[0] & 0x1000000) != 0x1000000) && !(bossX == 5 && (cooldownIds[bossHealth] != -1 ? cooldownStages[bossHealth] == 0 : cellFlags[0] == -1 || (cellFlags[0] & 0x400000) != 0x400000))) {
                    if(leftSlot != bossHealth) {
                        leftSlot = bossHealth;
                        if(bossX == 5
                            && rightSlot == leftSlot)
                            rightSlot
                                = -1;
                    } else {
                        leftSlot
                            = -1;
                    }
                    controller.playSound(-1, 1);
                }
            } else
            if(actionPending == GUARD_RIGHT && !itemDropped) {
                if((cellFlags[1] == -1 || (cellFlags[1] & 0x1000000) != 0x1000000) && !(bossX == 5 && (cooldownIds[bossHealth] != -1 ? cooldownStages[bossHealth] == 0 : cellFlags[1] == -1 || (cellFlags[1] & 0x400000) != 0x400000))) {
                    if(rightSlot != bossHealth) {
                        rightSlot
                            = bossHealth;
                        if(bossX == 5
                            && rightSlot == leftSlot)
                            leftSlot
                                = -1;
                    } else {
                        rightSlot
                            = -1;
                    }
                    controller.playSound(-1, 1);
                }
            } else
            if(bossAttack != -1 && actionPending != 0)
                bossAttack = -1;
            else
            if(actionPending == ATTACK_LEFT) {
                if(bossX == 5) {
                    // In mode 5 the cursor cannot move above row 3.
                    if(bossHealth > 3) {
                        bossHealth--;
                        itemDropped
                            = false;
                    }
                } else
                if(bossHealth > 0) {
                    bossHealth--;
                    itemDropped
                        = false;
                }
            } else
            if(actionPending == ATTACK_RIGHT && bossHealth < bossPhase) {
                bossHealth++;
                if(bossHealth == bossPhase)
                    itemDropped = true;
            }
            break;

        case 6: // '\006'
        case 8: // '\b'
        case 9: // '\t'
            if(actionPending == CONFIRM_COMMAND) {
                checkSlotAssign();
                if(leftSlot != -1 || rightSlot != -1)
                    addEvent(0, leftSlot + 1, animIndex, rightSlot + 1);

                itemDropped
                    = false;
                bossX = 0;
                controller.playSound(1, 1);
            } else
            if(actionPending == GUARD_LEFT && !itemDropped) {
                // Mode 8 needs a bomb, or else no guards and bit 0x800000 in the cell. Mode 6
                // needs a link in scrollOffsets[gold] or bit 0x200000. Mode 9 has no extra rule.
                if((cellFlags[0] == -1 || (cellFlags[0] & 0x1000000) != 0x1000000) && !(bossX == 8 ? bombCount == 0 && (guardCount > 0 || cellFlags[0] == -1 || (cellFlags[0] & 0x800000) != 0x800000) : bossX != 9 && scrollOffsets[gold] == -1 && (cellFlags[0] == -1 || (cellFlags[0] & 0x200000) != 0x200000))) {
                    if(leftSlot != bossHealth)
                    {
                        leftSlot = bossHealth;
                        // In mode 8 with a single bomb, only one side may hold a pick. The other
                        // modes keep one side unless a link with a count other than 1 is present.
                        if(bossX == 8) {
                            if(bombCount == 1)
                                rightSlot = -1;
                        } else
                        if(bossX == 9 || scrollOffsets[gold] == -1 || bulletYs[gold] == 1)
                            rightSlot = -1;
                    } else
                    {
                        leftSlot = -1;
                    }
                    controller.playSound(-1, 1);
                }
            } else
            if(actionPending == GUARD_RIGHT && !itemDropped) {
                if((cellFlags[1] == -1 || (cellFlags[1] & 0x1000000) != 0x1000000) && !(bossX == 8 ? bombCount == 0 && (guardCount > 0 || cellFlags[1] == -1 || (cellFlags[1] & 0x800000) != 0x800000) : bossX != 9 && scrollOffsets[gold] == -1 && (cellFlags[1] == -1 || (cellFlags[1] & 0x200000) != 0x200000))) {
                    if(rightSlot != bossHealth) {
                        rightSlot
                            = bossHealth;
                        if(bossX == 8) {
                            if(bombCount == 1)
                                leftSlot = -1;
                        } else
                        if(bossX == 9 || scrollOffsets[gold] == -1 || bulletYs[gold] == 1)
                            leftSlot = -1;
                    } else
                    {
                        rightSlot = -1;
                    }
                    controller.playSound(-1, 1);
                }
            } else
            if(actionPending == ATTACK_LEFT) {
                if(bossHealth > 0)
                {
                    bossHealth--;
                    itemDropped = false;
                }
            } else
            if(actionPending == ATTACK_RIGHT && bossHealth < bossPhase) {
                bossHealth++;
                if(bossHealth == bossPhase)
                    itemDropped = true;
            }
            break;

        case 7: // '\007'
            if(actionPending == ATTACK_LEFT) {
                if(bossHealth > 0) {
                    if(bossHealth == bossY)
                        bossY--;
                    bossHealth--;
                    drawScrollingLabel(slotIds, bossHealth);
                    itemDropped = false;
                }
            } else
            if(actionPending == ATTACK_RIGHT) {
                if(bossHealth < bossPhase) {
                    bossHealth++;
                    if(bossHealth == bossPhase) {
                        itemDropped = true;
                        break;
                    }
                    if(bossHealth == bossY + 3)
                        bossY++;
                    drawScrollingLabel(slotIds, bossHealth);
                }
            } else
            if(actionPending == CONFIRM_COMMAND) {
                checkSlotAssign();
                if(leftSlot != -1 || rightSlot != -1) {
                    addEvent(33554432, leftSlot + 1, animIndex, rightSlot + 1);
                }
                if(itemDropped) {
                    itemDropped = false;
                }
                bossX = 0;
                controller.playSound(1, 1);
            } else
            if(actionPending == GUARD_LEFT && !itemDropped) {
                // An occupied row needs a bit of 0x8100000 in the cell. An empty row needs
                // 0x1000000.
                if(slotIds[bossHealth] != -1) {
                    if(cellFlags[0] == -1 || (cellFlags[0] & 0x8100000) == 0) {
                        break;
                    }
                } else {
                    if(cellFlags[0] == -1 || (cellFlags[0] & 0x1000000) != 0x1000000) {
                        break;
                    }
                    // If the other side already holds this empty row, the press clears that side
                    // and selects nothing.
                    if((cellFlags[0] & 0x1000000) != 0 && rightSlot == bossHealth) {
                        rightSlot = -1;
                        break;
                    }
                }
                if(leftSlot != bossHealth) {
                    leftSlot = bossHealth;
                } else {
                    leftSlot = -1;
                }
                controller.playSound(-1, 1);
            } else
            if(actionPending == GUARD_RIGHT && !itemDropped) {
                if(slotIds[bossHealth] != -1) {
                    if(cellFlags[1] == -1 || (cellFlags[1] & 0x8100000) == 0) {
                        break;
                    }
                } else {
                    if(cellFlags[1] == -1 || (cellFlags[1] & 0x1000000) != 0x1000000) {
                        break;
                    }
                    if((cellFlags[1] & 0x1000000) != 0 && leftSlot == bossHealth) {
                        leftSlot = -1;
                        break;
                    }
                }
                if(rightSlot != bossHealth) {
                    rightSlot = bossHealth;
                } else {
                    rightSlot = -1;
                }
                controller.playSound(-1, 1);
            } else
            if(actionPending == CONFIRM_COMMAND) {
                if(itemDropped) {
                    itemDropped = false;
                } else {
                    addEvent(0x2000000, 0, animIndex, 0);
                }
                bossX = 0;
            }
            break;

        default:
            break;
        }
        // The key is consumed whatever the mode, so it is handled only once.
        actionPending = 0;
        // Once the screen closes, the view origin is snapped in 8.8 fixed point: the whole part is
        // rounded down to a multiple of 16 and the fraction dropped. For example, viewX 5000
        // (whole part 19) becomes 4096 (whole part 16).
        if(bossX == 0)
            setViewOrigin(
                ((viewX >> 8) & 0xfffffff0) << 8,
                ((viewY >> 8) & 0xfffffff0) << 8);
    }

    /**
     * Scans only bits 4 to 13 (masks 16 to 8192) and returns the position, 0 to 9, of the lowest
     * set one, or -1 if none is set. For example, 0x30 gives 0.
     */
    public final int findLowestBit(int x) {
        int i = 16;
        for(int k = 0; k < 10; k++) {
            if((x & i) == i)
                return k;
            i <<= 1;
        }

        return -1;
    }

    /**
     * Counts the set bits among the same ten bits, 4 to 13, that findLowestBit scans.
     */
    public final int countBits(int x) {
        int count = 0;
        int j = 16;
        for(int k = 0; k < 10; k++) {
            if((x & j) == j)
                count++;
            j <<= 1;
        }

        return count;
    }

    // Moves the next queued item into a free item slot.
    public final void spawnNext() {
        if(helpLines < creditsSpeed) {
            if(extraCount < levelNumber) {
                int idx = heldIds[helpLines];
                itemSlots[extraCount] = idx;

                // With flag 0x400, the last queued entry is marked with bit 0x10000000.
                if((flags & 0x400) == 1024 && helpLines == creditsSpeed - 1)
                    itemSlots[extraCount] |= 0x10000000;
                int base;
                if(introStep < 6)
                    base = 10000;
                else
                    base = 5000;

                // Only bits 4 to 7 survive the 0xff mask, so extra is 0 to 4. For example,
                // introStep 3 with two of those bits set gives 40000+10000+20000 = 70000.
                int extra = countBits(activeTable[idx] & 0xff);
                leftMaxHealth[extraCount] = 40000 + base + 10000 * extra;

                curValues[extraCount] = leftMaxHealth[extraCount];
                extraCount++;
                helpLines++;
                dropCounter = 0;
                return;
            }
        } else
        {
            // dropCounter is reset when the queue is empty. When the slots are full it is left as
            // is, so the spawn is retried on the next update.
            dropCounter = 0;
        }
    }

  public final void updateUnits(int gameSpeed) {
      damageFlags = 0;
      for(int k = 0; k < columnCount; k++)
          if(slotIds[k] != -1) {
              // The stage is the number of elapsed quarters, 0 to 4, of the slot's starting life.
              // cursorPosition[k] must be nonzero for every occupied slot or this divides by zero.
              // For example, max 40000 with 9000 left gives 4*31000/40000 = 3.
              int lastState = 4 * (cursorPosition[k] - heldLife[k]) / cursorPosition[k];
              heldLife[k] -= gameSpeed;
              int nextState = 4 * (cursorPosition[k] - heldLife[k]) / cursorPosition[k];

              // The sound plays only on the tick that crosses into the last quarter, not on every
              // tick inside it.
              if(lastState == 2 && nextState == 3)
                  controller.playSound(2, 1);

              if(lastState == 3 || nextState == 3)

                  damageFlags |= 1;
              if(heldLife[k] <= 0)
              {
                  showMessage(5000, labels[6], 1);
                  score -= 20;
                  spawnPopup(0, -20);
                  slotIds[k] = -1;
                  controller.playSound(2, 1);
                  expiredCount++;
                  dirty = true;
              }
          }

      for(int k = 0; k < extraCount; k++)
          if(itemSlots[k] != -1) {
              int lastState = 4 * (leftMaxHealth[k] - curValues[k]) / leftMaxHealth[k];
              curValues[k] -= gameSpeed;
              int nextState = 4 * (leftMaxHealth[k] - curValues[k]) / leftMaxHealth[k];
              if(lastState == 2 && nextState == 3)
                  controller.playSound(2, 1);
              if(lastState == 3 || nextState == 3)
                  damageFlags |= 2;
              if(curValues[k] <= 0) {
                  showMessage(5000, labels[6], 1);
                  score -= 20;
                  spawnPopup(6, -20);
                  controller.playSound(2, 1);
                  // Removing an item shifts the later entries down one place and frees the last
                  // one, so the list stays packed from index 0. The loop breaks after one removal
                  // because the indices behind k have moved.
                  for(int l = k; l < 5; l++) {
                      itemSlots[l] = itemSlots[l + 1];
                      curValues[l] = curValues[l + 1];
                      leftMaxHealth[l] = leftMaxHealth[l + 1];
                  }

                  itemSlots[5] = -1;
                  expiredCount++;
                  dirty = true;
                  extraCount--;
                  int h = actionCode >> 16 & 0xff;
                  int t = actionCode & 0xff;
                  int b = actionCode >> 8 & 0xff;
                  // When t is 6, the byte fields h and b point at item positions. Any field at or
                  // after the removed index moves down one and is clamped at 0. For example, h 3
                  // and k 1 give h 2. The rebuilt code always carries 0x1000000.
                  if(t == 6) {
                      if(h - 1 >= k && --h < 0)
                          h = 0;
                      if(b - 1 >= k && --b < 0)
                          b = 0;
                      actionCode = 0x1000000 | h << 16 | b << 8 | t;
                  }
                  break;
              }
          }

      dropCounter += gameSpeed;
      // With flag 0x10000, cursorPos is set to 13 only while it is unset, no cell carries
      // 0x8000000, HUD bit 10 is on and no boss slot is taken.
      if((flags & 0x10000) == 65536 && cursorPos == -1) {
          boolean flag = false;
          for(int j = 0; j < 2; j++)
              if(cellFlags[j] != -1 && (cellFlags[j] & 0x8000000) == 0x8000000)
                  flag = true;

          if(!flag && (hudFlags >> 10 & 1) == 1 && bossSlot == -1)
              cursorPos = 13;
      }

      if(dropCounter > bonusPoints)
          spawnNext();
  }

  public final void updateCooldowns(int gameSpeed) {
      for(int i = 0; i < comboCount; i++)
          if(cooldownIds[i] != -1) {
              cooldownTimers[i] += gameSpeed;
              // Each 10000 accumulated units advance one stage. The timer restarts at 0, so any
              // overshoot is dropped.
              if(cooldownTimers[i] > 10000) {
                  cooldownTimers[i] = 0;
                  cooldownStages[i]++;

                  if(cooldownStages[i] == 1 && i >= 3) {
                      controller.playSound(1, 1);
                  }

                  // Stage 3 frees the entry. Only indices 3 and up give the penalty, message and
                  // sound.
                  if(cooldownStages[i] >= 3) {
                      cooldownIds[i] = -1;
                      cooldownTimers[i] = 0;
                      cooldownStages[i] = 0;
                      if(i >= 3) {

                          if((flags & 0x100) == 256) {
                              score -= 20;
                              spawnPopup(1, -20);
                          }

                          showMessage(5000, labels[3], 1);
                          controller.playSound(2, 1);
                      }
                      continue;
                  }

                  if(cooldownStages[i] >= 3)
                      cooldownStages[i] = 3;

                  // Without flag 0x200 the stage is held at 1, so the entry never reaches 3 and
                  // never expires.
                  if((flags & 0x200) == 0 && cooldownStages[i] >= 1)
                      cooldownStages[i] = 1;
              }

              // Bit 11 of the timer flips every 2048 units. The alarm sounds once per high phase,
              // for stage-2 entries at index 3 or above. alarmed is shared by all entries.
              if((cooldownTimers[i] >> 11 & 1) == 1) {
                  if(cooldownStages[i] == 2 && i >= 3 && !alarmed) {
                      alarmed = true;
                      controller.playSound(2, 1);
                  }

              } else {
                  alarmed = false;
              }
          }
  }

  /**
   * Opens mode 6 with the cursor range 0 to 1.
   */
  public final void selectUnit(int unitType)
  {
      bossX = 6;
      bossPhase = 1;
      bossHealth = 0;
      gold = unitType;
  }

  public final int updateLinks(int linkType)
  {
      int j = -1;
      for(int i = 0; i <= 1; i++)
          if(layerOffsets[i] != -1 && (layerOffsets[i] & 0x200000) == 0x200000) {
              scrollOffsets[linkType] = layerOffsets[i];
              scrollOffsets[linkType] &= 0xffdfffff;
              scrollOffsets[linkType] |= 0x100000;
              layerOffsets[i] = scrollOffsets[linkType];
              bulletYs[linkType] = 1;
              j = 0;
              goalTarget[1] = linkType;
              doneFlags[1] = true;
              itemFrames[1] = 2500;
              itemVisible[1] = false;
              sprites[1].setAnimation(frameTable[1][3], false, false);

              sprites[1].active = true;
          } else
          if(layerOffsets[i] == -1 && bulletYs[linkType] > 0) {

              layerOffsets[i] = scrollOffsets[linkType];
              bulletYs[linkType]--;
              if(bulletYs[linkType] <= 0)
                  scrollOffsets[linkType] = -1;
              j = 0;
          }

      // Returns 0 if any layer changed, otherwise -1.
      return j;
  }

  public final int tryPlaceUnits(int heights[])
  {
      for(int i = 0; i < 10; i++) {
          boolean flag = false;
          // When the target equals pieceWeights[2], a piece is skipped if a cooldown in the first
          // three entries shares its low 16 bits.
          if(currentTarget[1] == pieceWeights[2]) {
              for(int j = 0; j < 3; j++)
                  if(heights[i] > 0 && cooldownIds[j] != -1 && (blockMasks[i] & 0xffff) == (cooldownIds[j] & 0xffff)) {

                      flag = true;
                      break;
                  }

          }
          if(i == 2 && (bombCount > 0 || guardCount > 0))
              flag = true;
          if(flag)
              continue;
          // pieceWeightIndex sends pieces 0 to 4 to pieceWeights[8] and pieces 5 to 9 to
          // pieceWeights[2], so each half matches only one target value.
          if(heights[i] <= 0 || currentTarget[1] != pieceWeights[pieceWeightIndex[i]])
              continue;
          for(int k = 0; k < heights[i]; k++) {
              for(int l = 0; l <= 1; l++)
                  if(layerOffsets[l] == -1) {
                      layerOffsets[l] = blockMasks[i];
                      if(i == 2)
                          return -1;
                  }

          }

      }

      return -1;
  }
}
