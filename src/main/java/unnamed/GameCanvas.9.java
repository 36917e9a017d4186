package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
  public static GameApp app;
  public int[] data;
  public byte[][] dataBlocks = new byte[2][];
  public byte[][] arrays = new byte[3][];
  public int canvasWidth;
  public int canvasHeight;
  public int clipHeight2;
  public boolean adjustingClip;
  public int frameCounter;
  public int[] itemSlots = new int[6];
  public int[] itemHealth = new int[6];
  public int[] itemMaxHealth = new int[6];
  public int[] cooldownIds = new int[6];
  public int[] cooldownTimers = new int[6];
  public int[] cooldownStages = new int[6];
  public int[] slotIds = new int[3];
  public int[] heldMasks = new int[3];
  public int[] heldLife = new int[3];
  public int[] slotMaxLife = new int[3];
  public int[] scrollOffsets = new int[2];
  public int[] levelTypes = new int[2];
  public int[] activeTable;
  public int[] handItems = new int[2];
  public boolean[] branchActive = new boolean[3];
  public int[] posX = new int[3];
  public int[] posY = new int[3];
  public int[] bossX2 = new int[3];
  public boolean[] spriteFlipped = new boolean[3];
  public boolean[] spriteShifted = new boolean[3];
  public String[] cardNames;
  public String[] helpLines2;
  public String[] labels;
  public Sprite[] sprites = new Sprite[3];
  public int[] energyLvl = new int[3];
  public int comboCount3;
  public byte clockTicks;
  public int byteCursor;
  public int columnCount;
  public int extraCount;
  public BitmapFont font;
  public int menuMode;
  public int menuCursor;
  public int levelState;
  public boolean soundEnabled;
  public int animIndex;
  public int highScore;
  public int blinkPhase;
  public int tooltipIndex;
  public int bossHealth;
  public int lastChoice;
  public int gold;
  public int continueFlag;
  public int coins;
  public int bestScore;
  public int lastScore;
  public int bonusCount;
  public int roundCount;
  public int leftSlot;
  public int rightSlot;
  public int bossHealth2;
  public int cursorPos;
  public int flags;
  public int comboCount;
  public int pendingAction;
  public byte enemyActions;
  public int cameraX;
  public int cameraY;
  public int direction = 0;
  // Highlight rectangles as x, y, width, height
  public final short[] buttonBounds = {
    0, 112, 48, 128,
    64, 8, 96, 102,
    192, 16, 48, 80,
    80, 160, 32, 112,
    144, 160, 32, 112,
    208, 160, 32, 96,
    16, 304, 48, 32,
    96, 304, 48, 32,
    176, 308, 47, 32
  };
  // Numbered cell positions as x, y pairs
  public final short[] cellPositions = {
    20, 96, 102, 92,
    215, 60, 82, 236,
    150, 236, 212, 222,
    16, 290, 125, 320,
    218, 318
  };
  public final int[] actionCodes = {
    16777266, 16777442, 16777514, 16777346, 16777522, 16777390, 16777470,
    16777334, 16777482, 16777502, 16777262, 16777438, 16777510, 16777342,
    16777518, 16777386, 16777466, 16777330, 16777478, 16777498, 134218074
  };
  public final int[] iconsA = {238, 238, 234, 234};
  public final int[] iconsB = {242, 242, 230, 230};
  public final int[] iconIds = {42, 218, 290, 122, 306, 166, 246, 110, 266, 286};
  public final int[] colorTable = {16288817, 49152, 16711680, 0};

  public final void drawMenu() {
    String str = "";
    drawPanel();
    int keyY = 16;
    font.setColor(0, 0, 0);
    drawHelpHint();
    font.drawString(labels[23], 0, labels[23].length(), 8, keyY, 0);
    int prlOff = 0;
    // Mode 5 lists entries from index 3 onward only.
    if (menuMode == 5) {
      prlOff = 3;
    }
    keyY += 15;
    for (int m = prlOff; m < comboCount; m++) {
      String menuItemCopy = str + "- ";
      // -1 marks an empty entry, which shows the card held in the matching hand slot, if any.
      if (cooldownIds[m] == -1) {
        menuItemCopy += labels[24];
        int i = -1;
        if (leftSlot == m) {
          i = findLowestBit(handItems[0]);
        } else if (rightSlot == m) {
          i = findLowestBit(handItems[1]);
        }
        if (i != -1) {
          menuItemCopy += "(" + cardNames[i] + ")";
        }
      } else {
        int cl = 0;
        switch (cooldownStages[m]) {
          case 0: cl = 0xc0c000; break;
          case 1: cl = 0xc000; break;
          case 2: cl = 0xc00000; break;
          default: break;
        }
        fillRectColor(3, keyY, canvasWidth - 6, 11, cl);
        int i = findLowestBit(cooldownIds[m]);
        menuItemCopy += str + cardNames[i] + ":" + helpLines2[cooldownStages[m]];
      }
      if (m == menuCursor) {
        drawRectColor(3, keyY - 1, canvasWidth - 6, 12, 0xff0000);
      }
      font.drawString(menuItemCopy, 0, menuItemCopy.length(), 8, keyY, 0);
      keyY += 13;
    }
    if (leftSlot != -1) {
      if (cooldownIds[leftSlot] == -1) {
        int i = findLowestBit(handItems[0]);
        // The mask keeps the low 24 bits as the sprite id and drops the flag byte. For example,
        // 16777266 (0x1000032) draws sprite 50.
        drawSlotIcon(actionCodes[i] & 0xffffff, 0, false);
      } else {
        int i = findLowestBit(cooldownIds[leftSlot]);
        drawSlotIcon(iconIds[i], 0, true);
      }
    }
    if (rightSlot != -1) {
      if (cooldownIds[rightSlot] == -1) {
        int i = findLowestBit(handItems[1]);
        drawSlotIcon(actionCodes[i] & 0xffffff, 1, false);
      } else {
        int i = findLowestBit(cooldownIds[rightSlot]);
        drawSlotIcon(iconIds[i], 1, true);
      }
    }
  }

  // Mark selected friendly groups
  public final void drawUnitMarkers() {
    int atOff = 0x4200;
    // Both counters advance once per pass: i at the end of the body and atOff in the header.
    // Markers start at x 66 (0x4200) and step 16 pixels (0x1000).
    for (int i = 0; i < comboCount; atOff += 0x1000) {
      if (cooldownIds[i] != -1) {
        int curCardOff = findLowestBit(cooldownIds[i]);
        int u = 138;
        if (curCardOff == 5) {
          u = 142;
        } else if (curCardOff == 6) {
          u = 146;
        } else if (curCardOff == 7) {
          u = 134;
        }
        // Positions are fixed point with 8 fraction bits, and minus binds tighter than >>, so this
        // is (world - camera) >> 8. For example, 0x4000 gives screen y 64 at camera 0.
        drawSprite(150, atOff - cameraX >> 8, 0x4000 - cameraY >> 8);
        drawSprite(u, atOff - cameraX >> 8, 0x4000 - cameraY >> 8);
        // Bit 10 of the timer toggles every 1024 ticks, making the stage marker blink. Stage 1 has
        // no marker.
        if ((cooldownTimers[i] >> 0xa & 1) == 1) {
          int s = -1;
          if (cooldownStages[i] < 1) {
            s = 0x56;
          } else if (cooldownStages[i] == 2) {
            s = 0x52;
          } else if (cooldownStages[i] == 3) {
            s = 0x4e;
          }
          if (s != -1) {
            drawSprite(s, atOff - cameraX >> 8, (0x4000 - cameraY >> 8) - 8);
          }
        }
        // colorTable has four entries, so cooldownStages must stay in 0..3; helpLines2 is indexed
        // the same way.
        fillRectColor((atOff - cameraX >> 8) + 9, (0x4000 - cameraY >> 8) + 16, 4, 4, colorTable[cooldownStages[i]]);
      }
      i++;
    }
  }

  /**
   * Draws two lanes 64 pixels apart, starting at world x 84 and y 170, with one icon every 6
   * pixels for each queued unit.
   */
  public final void drawQueuedUnits() {
    int atOff = 0x5400;
    int yOff = 0xaa00;
    for (int i = 0; i < 2; i++) {
      if (scrollOffsets[i] != -1) {
        int nextOff = findLowestBit(scrollOffsets[i]);
        for (int j = 0; j < levelTypes[i]; j++) {
          drawSprite(iconIds[nextOff], (atOff - cameraX >> 8) + j * 6, (yOff - cameraY >> 8) + 48);
        }
      }
      atOff += 0x4000;
    }
    // After the loop atOff is 0x5400 + 2*0x4000 = 0xD400, so this icon sits right of both lanes at
    // x 216. It blinks on frameCounter bit 8.
    if (bossHealth2 != -1 && (frameCounter >> 0x8 & 1) != 0) {
      drawSprite(214, (atOff - cameraX >> 8) + 4, (yOff - cameraY >> 8) + 22);
    }
  }

  public final void drawBars() {
    // Counts shown bars so the tooltip can be matched to one of them
    int layer = 0;
    int rowY = 113;
    for (int l = 0; l < 3; l++) {
      int iconX = 1;
      int curCardOff;
      if ((curCardOff = slotIds[l]) != -1) {
        // Bit 28 (0x10000000) marks an enemy, and the low byte indexes activeTable.
        boolean isEnemy = (curCardOff & 0x10000000) == 268435456; // true if enemy
        int curMask = activeTable[curCardOff & 0xff];
        int prevMask = heldMasks[l];
        if (cursorPos != -1 && cursorPos == l) {
          drawSprite(74, 36 - (cameraX >> 8), rowY + 16 - (cameraY >> 8));
        }
        int iconCount = 0;
        int iconY = 0;
        // The ten bits 4 to 13 of the mask pick icons. A bit set now but not in the held mask
        // shows the actionCodes icon from entry 10 onward; otherwise the iconIds icon is shown.
        int layerShift = 16;
        for (int layerCount = 0; layerCount < 10; layerCount++) {
          if ((curMask & layerShift) == layerShift) {
            if ((prevMask & layerShift) == 0) {
              drawSprite(actionCodes[layerCount + 10] & 0xffffff, iconX - (cameraX >> 8), rowY + iconY - (cameraY >> 8));
            } else {
              drawSprite(iconIds[layerCount] & 0xffffff, iconX - (cameraX >> 8), rowY + iconY - (cameraY >> 8));
            }
            iconX += 13;
            // Three icons per row, then wrap to a second row
            if (++iconCount == 3) {
              iconX = 1;
              iconY = 15;
            }
          }
          layerShift <<= 1;
        }
        int layerX = 45 - (cameraX >> 8);
        int layerY = rowY - (cameraY >> 8);
        fillRectColor(layerX, layerY, 2, 20, 0xff00);
        // slotMaxLife must not be zero or this divides by zero. The red part grows with lost life:
        // max 10 and life 4 gives 20*6/10 = 12 pixels.
        fillRectColor(layerX, layerY, 2, 20 * (slotMaxLife[l] - heldLife[l]) / slotMaxLife[l], 0xff0000);
        int layerP;
        // Lost life is bucketed into 0..3 to index the four-entry icon tables: 6 lost of 10 gives
        // 4*6/10 = 2. Negative loss from overhealing clamps to 0.
        if ((layerP = 4 * (slotMaxLife[l] - heldLife[l]) / slotMaxLife[l]) < 0) {
          layerP = 0;
        }
        if (layerP > 3) {
          layerP = 3;
        }
        boolean showEnemyHp = false;
        if ((enemyActions & 1) == 1) {
          // When the flag bit is set, only the worst stage pops up, blinking with frameCounter bit
          // 9 every 512 frames.
          if (layerP == 3 && (frameCounter >> 0x9 & 1) != 0) {
            showEnemyHp = true;
          }
        } else if (tooltipIndex == layer) {
          showEnemyHp = true;
        }
        if (showEnemyHp) {
          if (layerX < -5) {
            layerX = -5;
          }
          if (layerY < -5) {
            layerY = -5;
          }
          // Keeps the popup above the 32-pixel band at the bottom of the screen.
          if (layerY + 5 + 3 + 20 > canvasHeight - 32) {
            layerY = canvasHeight - 32 - 20 - 5 - 3;
          }
          fillRectColor(layerX + 5 + 2, layerY + 5, 25, 19, 0xffffff);
          drawRectColor(layerX + 5 + 2, layerY + 5, 25, 19, 0x876a46);
          fillRectColor(layerX + 5 + 2, layerY + 5 + 10, 1, 1, 0xffffff);
          fillRectColor(layerX + 5 + 1, layerY + 5 + 9, 1, 1, 0x876a46);
          fillRectColor(layerX + 5 + 1, layerY + 5 + 11, 1, 1, 0x876a46);
          fillRectColor(layerX + 5 + 0, layerY + 5 + 10, 1, 1, 0x876a46);
          if (isEnemy) {
            drawSprite(iconsB[layerP], layerX + 5 + 11, layerY + 5 + 3);
          } else {
            drawSprite(iconsA[layerP], layerX + 5 + 11, layerY + 5 + 3);
          }
        }
        layer++;
      }
      rowY += 32;
    }
    if (extraCount > 0) {
      int layerX = 18;
      int layerY = 311;
      int layerY2 = 309;
      for (int k = 0; k < extraCount; k++) {
        // After three items the icons wrap to a second row.
        if (k == 3) {
          layerY = 318;
          layerX = 18;
          layerY2 = 334;
        }
        boolean isEnemy = (itemSlots[k] & 0x10000000) == 268435456; // true if enemy
        if (isEnemy) {
          drawSprite(158, layerX - (cameraX >> 8), layerY - (cameraY >> 8));
        } else {
          drawSprite(162, layerX - (cameraX >> 8), layerY - (cameraY >> 8));
        }
        fillRectColor(layerX - (cameraX >> 8) + 2, layerY2 - (cameraY >> 8), 10, 2, 0xff00);
        int layerP = 10 * (itemMaxHealth[k] - itemHealth[k]) / itemMaxHealth[k];
        fillRectColor(layerX - (cameraX >> 8) + 2, layerY2 - (cameraY >> 8), layerP, 2, 0xff0000);
        layerP = 4 * (itemMaxHealth[k] - itemHealth[k]) / itemMaxHealth[k];
        if (layerP < 0) {
          layerP = 0;
        }
        if (layerP > 3) {
          layerP = 3;
        }
        boolean showEnemyHp = false;
        if ((enemyActions & 2) == 2) {
          if (layerP == 3 && (frameCounter >> 0x9 & 1) != 0) {
            showEnemyHp = true;
          }
        } else if (tooltipIndex == layer) {
          showEnemyHp = true;
        }
        if (showEnemyHp) {
          int layerX2;
          if ((layerX2 = layerX - (cameraX >> 8)) < 0) {
            layerX2 = 0;
          }
          int layerY3;
          if ((layerY3 = 280 - (cameraY >> 8)) < 0) {
            layerY3 = 0;
          }
          if (layerY3 + 30 > canvasHeight - 16) {
            layerY3 = canvasHeight - 16 - 30;
          }
          fillRectColor(layerX2, layerY3, 19, 25, 0xffffff);
          drawRectColor(layerX2, layerY3, 19, 25, 0x876a46);
          fillRectColor(layerX2 + 10, layerY3 + 25, 1, 1, 0xffffff);
          fillRectColor(layerX2 + 9, layerY3 + 26, 1, 1, 0x876a46);
          fillRectColor(layerX2 + 11, layerY3 + 26, 1, 1, 0x876a46);
          fillRectColor(layerX2 + 10, layerY3 + 27, 1, 1, 0x876a46);
          if (isEnemy) {
            drawSprite(iconsB[layerP], layerX2 + 3, layerY3 + 6);
          } else {
            drawSprite(iconsA[layerP], layerX2 + 3, layerY3 + 6);
          }
        }
        layer++;
        layerX += 12;
      }
    }
  }

  public final void drawSlotLabel(int i) {
    String str = "";
    // cellPositions holds nine pairs, so i must be in 0..8. The shift into fixed point matches
    // cameraX before the >> 8.
    int left = cellPositions[i * 2] << 8;
    int top = cellPositions[i * 2 + 1] << 8;
    fillRectColor(left - cameraX >> 8, top - cameraY >> 8, 0x10, 0x10, 0x22a0);
    String num = str + (i + 1);
    font.setColor(255, 255, 255);
    font.drawString(num, 0, num.length(), (left - cameraX >> 8) + 5, (top - cameraY >> 8) + 2, 0);
  }

  public final void drawSlotLabels() {
    for (int enemyCount = 0; enemyCount < 9; enemyCount++) {
      drawSlotLabel(enemyCount);
    }
  }

  public final void drawBottomBar() {
    fillRectColor(0, canvasHeight - 16, canvasWidth, 16, 0xb48c50);
    fillRectColor(0, canvasHeight - 16, canvasWidth, 1, 0);
    for (int i = 0; i < comboCount3 + 1; i++) {
      drawSprite(74, 32 + 13 * i, canvasHeight - 12);
    }
    int[] prevCellOff = { 9, canvasWidth - 9 - 18 };
    fillRectColor(prevCellOff[0], canvasHeight - 18, 17, 17, 0xffffff);
    fillRectColor(prevCellOff[1], canvasHeight - 18, 17, 17, 0xffffff);
    for (int i = 0; i < 2; i++) {
      if (handItems[i] != -1) {
        // The flag tests run in priority order; the 0x1000000 and 0x8000000 flags override the
        // card index in the low bits.
        if ((handItems[i] & 0x1000000) == 0x1000000) {
          fillRectColor(prevCellOff[i] + 1, canvasHeight - 18 + 1, 16, 16, 0xc000);
          drawSprite(162, prevCellOff[i] + 1, canvasHeight - 18 + 1);
        } else if ((handItems[i] & 0x8000000) == 0x8000000) {
          fillRectColor(prevCellOff[i] + 1, canvasHeight - 18 + 1, 16, 16, 0xc000);
          drawSprite(214, prevCellOff[i] + 1, canvasHeight - 18 + 1);
        } else {
          int c = findLowestBit(handItems[i]);
          if ((handItems[i] & 0x100000) == 0x100000) {
            fillRectColor(prevCellOff[i] + 1, canvasHeight - 18 + 1, 16, 16, 0xc000);
            drawSprite(iconIds[c], prevCellOff[i] + 1, canvasHeight - 18 + 1);
          } else {
            fillRectColor(prevCellOff[i] + 1, canvasHeight - 18 + 1, 16, 16, 0xc000c0);
            drawSprite(actionCodes[c] & 0xffffff, prevCellOff[i] + 1, canvasHeight - 18 + 1);
          }
        }
      }
    }
    drawRectColor(prevCellOff[0], canvasHeight - 18, 17, 17, 0);
    drawRectColor(prevCellOff[1], canvasHeight - 18, 17, 17, 0);
  }

  public final void drawFrame() {
    // Resets the clip to the whole canvas, so the earlier clipping does not cut this frame.
    setClip(0, 0, canvasWidth, canvasHeight);
    if (menuMode == 0) {
      drawEdgeTiles();
      // animIndex must be 0..8, since buttonBounds holds nine rectangles of four values.
      short x = buttonBounds[animIndex * 4];
      short y = buttonBounds[animIndex * 4 + 1];
      short w = buttonBounds[animIndex * 4 + 2];
      short h = buttonBounds[animIndex * 4 + 3];
      int c = 0xffffff;
      // blinkPhase counts in steps of 256. Phases 3, 4 and 7 or above keep the white colour.
      switch (blinkPhase >> 0x8) {
        case 0: c = 0x606060; break;
        case 1:
        case 6: c = 0x808080; break;
        case 2:
        case 5: c = 0xc0c0c0; break;
        default:
          break;
      }
      drawRectColor(x - (cameraX >> 8), y - (cameraY >> 8), w, h, c);
      drawRectColor(x - (cameraX >> 8) - 1, y - (cameraY >> 8) - 1, w + 2, h + 2, c);
      // Rectangle 8 also gets a second outline at a fixed spot.
      if (animIndex == 8) {
        drawRectColor(224 - (cameraX >> 8), 272 - (cameraY >> 8), 32, 64, c);
        drawRectColor(224 - (cameraX >> 8) - 1, 272 - (cameraY >> 8) - 1, 32 + 2, 64 + 2, c);
      }
    }
    drawUnitMarkers();
    drawQueuedUnits();
    // Flag bit 11 (2048) chooses the sprite and adds a second icon when bossHealth is positive.
    if ((flags & 0x800) == 2048) {
      drawSprite(58, 100 - (cameraX >> 8), 311 - (cameraY >> 8));
    } else {
      drawSprite(62, 100 - (cameraX >> 8), 311 - (cameraY >> 8));
    }
    if (bossHealth > 0) {
      drawSprite(70, 105 - (cameraX >> 8) - 1, 308 - (cameraY >> 8));
      if ((flags & 0x800) == 2048) {
        drawSprite(70, 105 - (cameraX >> 8) + 12 - 1, 308 - (cameraY >> 8));
      }
    } else if (lastChoice > 0) {
      for (int i = 0; i < lastChoice; i++) {
        drawSprite(66, 105 - (cameraX >> 8) + (i * 12) - 1, 308 - (cameraY >> 8));
      }
    }
    if (soundEnabled) {
      drawSlotLabels();
    }
    int[] indices = { 0, 1, 2, 3 };
    int[] collected = { 0, 0, 0, 0 };

    int count = 0;
    // 0x28000 (640 pixels) stands for "no candidate yet", so only posY values below it are picked.
    // clockTicks must not exceed 3, the length of posY and the sprite arrays.
    int minY = 0x28000;
    int minId = 0;
    // Order sprites by ascending Y so lower ones are drawn on top
    for (int j = 0; j < clockTicks; j++) {
      for (int k = 0; k < clockTicks; k++) {
        if (posY[k] < minY && collected[k] == 0) {
          minId = k;
          minY = posY[k];
        }
      }
      indices[j] = minId;
      collected[minId] = 1;
      minY = 0x28000;
    }
    for (int j = 0; j < clockTicks; j++) {
      // Inactive entries are skipped. A shifted sprite moves 4 pixels right, and all are raised 4
      // pixels.
      if (branchActive[indices[j]]) {
        if (spriteShifted[indices[j]]) {
          count = 4;
        } else {
          count = 0;
        }
        sprites[indices[j]].draw((posX[indices[j]] - cameraX >> 8) + count, (posY[indices[j]] - cameraY >> 8) - 4, spriteFlipped[indices[j]]);
      }
    }
    drawBars();
    drawPopups();
    // Menus draw after the bars and popups but before the bottom bar and toast, which stay on top.
    if (menuMode == 1) {
      drawSlotMenu(labels[26], itemSlots, extraCount, true);
    } else if (menuMode == 7) {
      drawSlotMenu(labels[26], slotIds, columnCount, false);
    } else if (menuMode == 2) {
      drawCardSelect();
    } else if (menuMode == 3) {
      drawAbilityInfo();
    } else if (menuMode == 5) {
      drawMenu();
    } else if (menuMode == 6) {
      drawCardDetail();
    } else if (menuMode == 8) {
      drawStatusInfo();
    } else if (menuMode == 9) {
      drawSpecialInfo();
    }
    drawMessage();
    drawBottomBar();
    drawToast();
  }

  // Writes a byte into the block selected by the top byte of the current data word
  public final void setByte(int offset, int value) {
    // The top byte must be 0 or 1, because dataBlocks holds only two blocks; any other value
    // throws ArrayIndexOutOfBoundsException. For example, the word 0x01000050 selects block 1.
    // Only the low 8 bits of value are stored.
    dataBlocks[(byte) ((data[byteCursor + 1] & ~0xffffff) >> 24)][offset] = (byte) value;
  }
}
