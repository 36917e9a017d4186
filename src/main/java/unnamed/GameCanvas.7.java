package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable{

  public static AppController controller;
  public boolean animating;
  public boolean confirmHeld;
  public int cursor;
  public boolean rightHeld;
  public int[] itemSlots = new int[6];
  public int[] curValues = new int[6];
  public int leftMaxHealth[] = new int[6];
  public int layerOffsets[]   = new int[2];
  public int[] cooldownIds = new int[6];
  public int[] cooldownTimers = new int[6];
  public int[] cooldownStages = new int[6];
  
  // NPC State
  public int[] slotIds        = new int[3]; // Parcel IDs
  public int[] heldMasks   = new int[3];     // Collected block bitmask
  public int[] cursorPosition    = new int[3];     // Remaining energy
  public int[] heldLife    = new int[3];     // Max energy
  public int[] scrollOffsets = new int[2];
  public int[] bulletYs = new int[2];
  public int[] activeTable;
  public int[] cellFlags = new int[2];
  public boolean[] branchActive    = new boolean[3];
  public int[] posX = new int[3];
  public int[] posY = new int[3];

  public int[] currentStation = new int[3];
  public int[] nextStation   = new int[3];
  public int[] targetStation  = new int[3];
  public int[] actionStates   = new int[3];
  public boolean[] itemVisible     = new boolean[3];
  public int[] itemFrames   = new int[3];  
  public boolean[] doneFlags   = new boolean[3];
  public int[] itemCounts = new int[3];
  public String[] labels;
  public Sprite[] sprites = new Sprite[3];
  public int[] itemValues  = new int[3];
  public int[] actorStates   = new int[3];  // Dwell timer state
  public int[][] frameTable = new int[4][4];  // Sprite animation frames
  public int[] heldIds = new int[16];
  public int score;
  public int comboCount3;
  public byte clockTicks;
  public int placeTimer;
  public int extraCount;
  public int activeIndex;
  public int activeMask;      // Blueprint assembly state
  public int activeMaxTime;
  public int activeTime;
  public int bestScore;
  public boolean bossActive;
  public int bossHealth;
  public int bossPhase;
  public boolean bossEnraged;
  public int keyLabelCount;
  public boolean dirty;
  public int actionCode; // bits 0-7: action, 8-15: second slot, 16-23: first slot
  public int bombCooldown;
  public int bombCount;
  public int bossSlot;
  public int canStation;
  public int flags;
  public int stageProgress;
  public int bonus;
  public int outroStep;
  public int creditsY;
  public int creditsSpeed;
  /**
   * Move numbers 0 to 8 index this array; the entries are distinct station ids, and chooseMove
   * dispatches on their positions.
   */
  public final byte[] digitOrder = {0, 9, 7, 1, 10, 5, 8, 3, 4};

  public final int[] blockMasks = {
    2162704, 2162720, 8454208, 4259968, 1114368, 
    4325888, 4326400, 4327424, 1183744, 1187840
  };
  /**
   * Read as digitOrder indices by chooseMove; the entries must stay in the same order as
   * blockMasks.
   */
  public final byte[] pieceWeights = {8, 8, 8, 8, 8, 2, 2, 2, 2, 2};
  
  public final int chooseMove()
  {
    int move = -1;
    //1. Mark the blocks the current blueprint still needs.
    int random_move = 0x10; 
  
    int demand_1[] = new int[10]; // DEMAND : blocks still needed (0 : nothing_to_do, 1 : needed)
    for (int i = 0 ; i < 10 ; i++)
    {
        demand_1[i] = 0;
    }
    
    for (int i = 0 ; i < 10 ; i++)
    {
        int random_block_1 = activeTable[activeIndex];
        int current = activeMask;
        if ((random_block_1 & random_move)==random_move)
        {
            if ((current & random_move)!=random_move) demand_1[i]++;
        }
        random_move *= 2;
    }
  
    //2. Deliver carried blocks to the blueprint.
    if (currentStation[1] == digitOrder[0])
    {
        for (int i = 0 ; i < 2 ; i++)
        {
          if (layerOffsets[i] != -1)
          { 
              if ((layerOffsets[i] & 0x00100000) == 0x00100000)
              {
                  int p = layerOffsets[i] & 0x0000FFFF;
                  int random_block_1 = activeIndex;
                  int current = activeMask;
                  int s = activeTable[random_block_1];
                  
                  // A carried block is accepted only if the blueprint needs it and it is not
                  // already placed. Anything else is dropped just below.
                  if ((current & p) == 0 && (s & p) == p)
                  {
                        current += p;
                    activeMask = current;
                    layerOffsets[i] = -1;
                    
                    if (activeMask == s) 
                    {
                        // activeTime is the divisor. advanceMovement sets it to at least 40000.
                        // Example: 3 blocks with activeMaxTime = activeTime = 50000 gives
                        // 20*3*100000/50000 = 120.
                        int score_add = 20 * countBits(s) * (activeMaxTime+activeTime) / (activeTime);
                        bestScore += score_add;
                        // -1 has every bit set, so the demand loop sees every block as placed and
                        // asks for nothing until advanceMovement loads the next blueprint.
                        activeMask = -1; // Reset mask
                        bossActive = false; // Let advanceMovement pick the next blueprint
                        outroStep++;
                    }
                  }
                  
                  // Drop a block the blueprint does not take
                  if (layerOffsets[i] != -1)
                  {
                      layerOffsets[i] = -1;
                  }
              }
          }
        }
    }
  
    //3. Cooldown slots
    else if (currentStation[1] == digitOrder[1])
    {
        for (int i = 0 ; i < 2 ; i++)
        {
            if (layerOffsets[i] == -1)
            {
                for (int k = 0 ; k < 3 ; k++) 
                {
                    if ((cooldownIds[k] != -1) && ((cooldownStages[k] == 1) || (cooldownStages[k] == 2)))
                    {
                        layerOffsets[i] = cooldownIds[k];
                        cooldownIds[k] = -1; // Clear from stack
                        layerOffsets[i] &= 0xFFBFFFFF; // Remove COOLDOWN flag
                        layerOffsets[i] |= 0x00100000; // Set BUSY flag
                        break;
                    }
                }
            }
            else if (layerOffsets[i] != -1) 
            {  
                //check layerOffsets[i] is a cooldown piece.
                if ((layerOffsets[i] & 0x00400000) == 0x00400000)
                {
                    for (int k = 0; k < 3; k++)
                    {
                        // Expired entries (stage 3 or more) are freed before reuse. If all three
                        // slots are busy, the piece is dropped after the loop.
                        if ((cooldownIds[k] != -1) && (cooldownStages[k] >= 3)) cooldownIds[k] = -1;
                        if (cooldownIds[k] == -1) {
                            cooldownIds[k] = layerOffsets[i];
                            cooldownTimers[k] = 0;
                            cooldownStages[k] = 0;
                            layerOffsets[i] = -1;
                            break;
                        }
                    }
                    if (layerOffsets[i] != -1) layerOffsets[i] = -1;
                }
            }
        }
    }
    //4. Bombs
    else if (currentStation[1] == digitOrder[7])
    {
        for (int i = 0 ; i < 2 ; i++) 
        {
            if (layerOffsets[i] == -1)
            {
                if (bombCount > 0) 
                {
                    bombCount--;
                    // The bomb bit is cleared and BUSY set, giving 0x00110040, the same value case
                    // 7 of applyAction builds.
                    layerOffsets[i] = 0x00810040;
                    layerOffsets[i] &= (~0x00800000);
                    layerOffsets[i] |= 0x00100000; // Set BUSY
                }
            }
            else if (layerOffsets[i] != -1)  
            {
                if ((layerOffsets[i] & 0x00800000) == 0x00800000)
                {
                    // A bomb is handed back only when none are left and the cooldown has run out;
                    // the break stops after one hand.
                    if (bombCooldown <= 0 && (bombCount==0)) 
                    {      
                        bombCooldown = 5000;
                        layerOffsets[i] = -1; 
                        break;
                    }
                }
            }
        }
    }
    else if (currentStation[1] == digitOrder[3])
    {
        move = updateLinks(0);
    }
    else if (currentStation[1] == digitOrder[4])
    {
        move = updateLinks(1);
    }
    else if ((currentStation[1] == digitOrder[8]) || (currentStation[1] == digitOrder[2]))
    {
        move = tryPlaceUnits(demand_1);
    }
    
    // Fallback by held piece. When both hands hold pieces, the second hand's choice overwrites the
    // first.
    if (move == -1)
    {
        for (int i = 0 ; i < 2 ; i++)
        {
            if (layerOffsets[i] != -1) 
            {
                //check layerOffsets[i] is a cooldown piece.
                if ((layerOffsets[i] & 0x00400000) == 0x00400000)
                {
                    move = 1; // Cooling station
                }
                //check layerOffsets[i] is a bomb.
                else if ((layerOffsets[i] & 0x00800000) == 0x00800000)
                {
                    move = 7;
                }
                //check layerOffsets[i] is a piece for storing.
                else if ((layerOffsets[i] & 0x00200000) == 0x00200000) {
                    // A piece for storing goes to the first empty bin. If both bins are full, move
                    // stays -1.
                    for (int k = 0; k < 2; k++) {
                        if (scrollOffsets[k] == -1) {
                            move = 3+k; 
                            break;
                        }
                    }
                }
                //check layerOffsets[i] is a demanding piece.
                else if ((layerOffsets[i] & 0x00100000) == 0x00100000) 
                { 
                    move = 0;
                }
            }
        }
    }
    
    if (move == -1)
    {
        // Fetching is considered only while at least one hand is free.
        boolean demandLeft = false;
        for (int i = 0 ; i < 2 ; i++)
        {
            if (layerOffsets[i] == -1)
            {
                demandLeft = true;
            }
        }
            
        if (demandLeft)
        {
            boolean cooldown_enabled[] = new boolean[10];
            for (int k = 0 ; k < 10 ; k++) cooldown_enabled[k] = false;
            int k_begin, k_end; 
            int m_begin, m_end;
                          
            k_begin = 0; k_end = 10; 
            m_begin = 0; m_end = 3;
            
            // First look for a needed block that is already waiting somewhere.
            for (int k = k_begin ; (k < k_end) && (move == -1) ; k++)
            {
                if (demand_1[k] > 0)
                {
                    // Blocks 0 and 1 are looked for in the storage bins by their low 16 bits.
                    if (k <= 1) //0, 1
                    {
                        for (int i = 0 ; i < 2 ; i++)
                        {
                            if (scrollOffsets[i] == -1) continue; 
                            int random_block_2 = blockMasks[k];
                            int real_block = scrollOffsets[i];
                            if (((random_block_2 & 0x0000FFFF)) == ((real_block & 0x0000FFFF)))
                            {
                                move = 3+i;
                            }
                        }
                    }
                    else if ((k == 5) || (k == 6) || (k == 7) || (k == 3))
                    {
                        // Cooldown blocks are fetched from the cooling station only at stage 1 or
                        // 2. At any other stage the block is marked so the second pass does not
                        // send the actor for a fresh one.
                        for (int m = m_begin ; m < m_end ; m++)
                        {
                            if ((cooldownIds[m] == -1)) continue; 
                            int random_block_2 = blockMasks[k];
                            int real_block = cooldownIds[m];
                            if (((random_block_2 & 0x0000FFFF)) == ((real_block & 0x0000FFFF)))
                            {
                                if ((cooldownStages[m] == 1) || (cooldownStages[m] == 2))
                                {
                                    move = 1;
                                }
                                else
                                {
                                    cooldown_enabled[k] = true;
                                    break;
                                }
                            }
                        }
                    }
                    else if (k == 2)
                    {
                        // A bomb demand goes to the bomb station while bombs remain, otherwise to
                        // station 8.
                        if (bombCount > 0)
                        {
                            move = 7;
                        }
                        else
                        {
                            move = 8;
                        }
                    }
                }
            }
            
            // Otherwise go to the station that supplies a needed block.
            if (move == -1) 
            {
                for (int k = k_begin ; (k < k_end) && (move == -1) ; k++)
                {
                    // A new bomb is not fetched while bombs remain or the bomb cooldown is
                    // running.
                    if ((k == 2) && ((bombCount > 0) || (bombCooldown > 0))) continue; // Bombs left or still cooling down
                    if ((demand_1[k] > 0) && (!cooldown_enabled[k]))
                    {
                        // pieceWeights values are used as digitOrder indices here, so each must
                        // stay within 0 to 8.
                        move = pieceWeights[k];
                    }
                }
            }
        }
    }
  
    // The returned number is an index into digitOrder; a move to the station already targeted is
    // dropped so the caller falls back to a random destination.
    if ((move != -1) && (targetStation[1] == digitOrder[move]))
    {
        move = -1;
    }
    
    if (move == -1) return -1;
    return move;
  }
  public final int chooseMoveIfReady()
  {
    int move = -1;
    if (bossActive)
    {
        move = chooseMove();
    }
    return move;
  }

  public final void resetPlayerTarget(int targetIdx)
  {
    boolean randomized = true;
    int new_position;
    // With flag 0x00008000 set, actor 1 heads for the station chooseMove picks instead of a random
    // one.
    if (((flags & 0x00008000) == 0x00008000) && (targetIdx == 1))
    {
        new_position = chooseMoveIfReady();
        if (new_position != -1)
        {
            targetStation[targetIdx] = digitOrder[new_position];
            randomized = false;
        }
    }
    // Pick a destination other than the current station.
    if (randomized)
    {
        while (targetStation[targetIdx] == currentStation[targetIdx]) 
        {
            // Repeats until the pick differs from the current station; the modulo keeps the index
            // within the nine entries of digitOrder.
            targetStation[targetIdx] = digitOrder[getAbsScroll() % 9];
        }
    }
    
    buildRoute(targetIdx);
    // Compared with actor 0's station: an actor sharing it does not wait there.
    if (currentStation[targetIdx] == currentStation[0]) 
    {
        actorStates[targetIdx] = 0; // Same station as the player: leave immediately
    }
    else if (((flags & 0x00008000) == 0x00008000) && (targetIdx == 1))
    {
          // The AI actor waits under 3000 here, and others wait 1000 to 2499.
          actorStates[targetIdx] = getAbsScroll() % 3000;
    }
    else
    {
          actorStates[targetIdx] = (getAbsScroll() % 1500) + 1000;
    }
    if (targetIdx == 2) 
    { 
        if ((flags & 0x00001000) == 0x00001000)
        {
            itemVisible[targetIdx] = false; 
            sprites[targetIdx].setFrame(601, true, false); 
        }
    }
  }
  public final void applyAction() 
  {
    // Slot numbers are 1-based, and 0 means that hand has no slot, so left = -1 below.
    int left_1 = (actionCode >> 16) & 0xFF;
    int action = (actionCode) & 0xFF;
    int right_1 = (actionCode >> 8) & 0xFF;
    int update_extraCountAndBonus = 0;
    switch (action)
    {
      case 0: // Assembly slots
        for (int i = 0 ; i < 2 ; i++)
        {
          int left;
          if (i == 0) left = left_1 - 1;
          else left = right_1 - 1;
          // Recharge the slot's energy.
          if ((left != -1) && (left < 3))
          {
            if (cellFlags[i] != -1)
            {
              // A recharge piece adds 40000 energy, capped at the slot's maximum, and remembers
              // the slot for the completion bonus.
              if ((cellFlags[i] & 0x08000000) == 0x08000000)
              {
                canStation = left;
                  
                cursorPosition[left] += 40000;
                if (cursorPosition[left] > heldLife[left]) cursorPosition[left] = heldLife[left];
                  
                cellFlags[i] = -1;
              }
            }
          }
        }
        for (int i = 0 ; i < 2 ; i++)
        {
          int left;
          if (i == 0) left = left_1 - 1;
          else left = right_1 - 1;
            
          //give id to slot[left]
          if ((left != -1) && (left < 3))
          {
            if (slotIds[left] == -1)
            {
              if (cellFlags[i] != -1)
              {
                // Only a piece taken from the item shelf (0x01000000) can start a slot, and only
                // while the slot is empty.
                if ((cellFlags[i] & 0x01000000) == 0x01000000)
                {
                  slotIds[left] = cellFlags[i];
                  slotIds[left] &= 0xFEFFFFFF; // Clear the carried flag
                  placeTimer = 0;
                  int action_buffer;
                    if (stageProgress < 6) 
                    {
                        action_buffer = 10000;
                    }
                    else 
                    {
                        action_buffer = 5000;
                    }
                    // Example: at stageProgress 3 with 2 bits set, the slot gets 40000 + 10000 +
                    // 20000 = 70000, which also becomes its maximum.
                    cursorPosition[left] = 40000 + action_buffer + 10000 * countBits(activeTable[slotIds[left] & 0xFF]);
                    heldLife[left] = cursorPosition[left];
                      
                  heldMasks[left] = 0; 
                  cellFlags[i] = -1;
                }
              }
            }
            else
            {
              if (cellFlags[i] != -1)
              {
                if ((cellFlags[i] & 0x00100000) == 0x00100000)
                {
                  int f = (cellFlags[i] & 0x0000FFFF);
                  boolean isPerfect = ((slotIds[left] & 0x10000000) == 0x10000000);
                  int id = slotIds[left] & 0x000000FF;
                  int big_pallete = activeTable[id];
                      
                  int current = heldMasks[left];
        
                  if ((current & f) == 0 && (big_pallete & f) == f)
                  {
                    current += f;
                    heldMasks[left] = current; 
                    cellFlags[i] = -1;
                    score += 10; 
                    spawnPopup(0, 10);
                      
                    if (current == big_pallete) 
                    {
                        int big_pallete_count = countBits(big_pallete);
                        // Full energy doubles the base. Example: 2 blocks with cursorPosition =
                        // heldLife = 60000 gives 20*2*120000/60000 = 80, and half energy gives 60.
                        // heldLife is at least 45000 once a slot is assigned.
                        int final_bonus = 20 * big_pallete_count * (cursorPosition[left] + heldLife[left]) / (heldLife[left]);
                        // A completion on the slot recharged last adds 10 per block, once.
                        if ((canStation != -1) && (canStation == left)) 
                        {
                            final_bonus += big_pallete_count*10;
                            canStation = -1; 
                        }
                        spawnPopup(0, final_bonus);
                        score += final_bonus;
                            
                        update_extraCountAndBonus = 1;
                          
                        boolean big_bonus = false;
                        if (isPerfect) 
                        {
                              // Perfect completions count up to 4. Only counts 1 to 3 show the
                              // combo message (labels 36 to 38); from the fourth on, the generic
                              // message is shown.
                              comboCount3++;
                              if (comboCount3 >= 4) 
                              {
                                    comboCount3 = 4;
                              }
                              else 
                              {
                                  showMessage(5000, new StringBuffer().append(labels[31]).append(" ").append(labels[35+comboCount3]).append("!").toString(), 0);
                                  big_bonus = true;
                              }
                        }
                        //
                        if (!big_bonus) {
                            int phrase_idx = getAbsScroll() % 6;
                            showMessage(5000, new StringBuffer().append(labels[2]).append(" ").append(labels[40+phrase_idx]).toString(), 0);
                        }
                            
                        dirty = true; 
                            
                        bonus++; 
                        creditsY++;
                    }
                    else 
                    {
                        update_extraCountAndBonus = 1;
                    }
                  }
                    
                  // Still holding a piece here means the slot rejected it; it is discarded and
                  // costs 20 points when flag 0x00000100 is set.
                  if (cellFlags[i] != -1)
                  {
                      cellFlags[i] = -1;
                        if ((flags & 0x00000100) == 0x00000100) 
                        {
                            score -= 20; 
                        }
                      showMessage(5000, labels[3], 1);
                  }
                }
              }
            }
          }
        }
        if (update_extraCountAndBonus == 1)
        {
            controller.notify(update_extraCountAndBonus, 1);
        }
        break;
      case 1: // Cooldown slots
        for (int i = 0 ; i < 2 ; i++)
        {
          int left;
          if (i == 0) left = left_1 - 1;
          else left = right_1 - 1;
            
          if ((left != -1))
          {
              // A free or expired slot (stage 3 or more) accepts a cooldown piece. At stage 1 or 2
              // the piece is taken out as BUSY. At stage 0 neither the slot nor the hand changes.
              if ((cooldownIds[left] == -1) || (cooldownStages[left] >= 3))
              {
                  if (cellFlags[i] != -1)
                  {
                      if ((cellFlags[i] & 0x00400000) == 0x00400000)
                      {
                          if ((cooldownIds[left] == -1) || (cooldownStages[left] >= 3))
                          {
                            cooldownIds[left] = -1;
                          }
                          
                          if (cooldownIds[left] == -1)
                          {
                            cooldownIds[left] = cellFlags[i];
                            cooldownTimers[left] = 0;
                            cooldownStages[left] = 0;
                            cellFlags[i] = -1;
                          }
                      }
                  }
              }
              else
              {
                  if ((cooldownIds[left] != -1) && ((cooldownStages[left] == 1) || (cooldownStages[left] == 2)))
                  {
                    cellFlags[i] = cooldownIds[left];
                    cooldownIds[left] = -1; // Clear from stack
                    cellFlags[i] &= 0xFFBFFFFF; // Remove COOLDOWN flag
                    cellFlags[i] |= 0x00100000; // Set BUSY flag
                  }
              }
          }
        }
        break;
      case 5: // Recharge pickup
        if (bossSlot != -1)
        {
            int left;
            for (int i = 0 ; i < 2 ; i++)
            {
              if (i == 0) left = left_1 - 1;
              else left = right_1 - 1;
              if ((left != -1))
              {
                // Only the first hand with a slot receives the recharge piece. The return skips
                // the rest of applyAction.
                cellFlags[i] = 0x08000000 | bossSlot;
                bossSlot = -1;
                return;
              }
            }
        }
        break;
      case 6: // Take from the item shelf
        int left_2 = 0;
        // The shelf can be used only while the hand is empty or holds a piece without the shelf
        // flag.
        if ((left_1 > 0) && ((cellFlags[0] == -1) || ((cellFlags[0] & 0x01000000) == 0)))
        {
          left_2 = left_1 - 1;
          if ((left_2 < 6) && (itemSlots[left_2] != -1))
          {
            cellFlags[0] = itemSlots[left_2];
            cellFlags[0] |= 0x01000000;
            itemSlots[left_2] = -1;
            extraCount--;
            // Items after the taken one shift down one place to close the gap.
            for (int i = left_2 ; i < 5 ; i++)
            {
                itemSlots[i] = itemSlots[i+1];
                curValues[i] = curValues[i+1];
            }
            // After the first take, a later second index shifts with the items. Example: left 2
            // and right 4 make right 3, still the same item.
            if ((right_1 > 0) && (right_1 > left_1))
            {
                    right_1--;
            }
          }
        }
        if ((right_1 > 0) && ((cellFlags[1] == -1) || ((cellFlags[1] & 0x01000000) == 0)))
        {
          left_2 = right_1 - 1;
          if ((left_2 < 6) && (itemSlots[left_2] != -1))
          {
            cellFlags[1] = itemSlots[left_2];
            cellFlags[1] |= 0x01000000;
            itemSlots[left_2] = -1;
            extraCount--;
            
            for (int i = left_2 ; i < 5 ; i++)
            {
                itemSlots[i] = itemSlots[i+1];
                curValues[i] = curValues[i+1];
            }
          }
        }
        break;
      case 8: //
      case 2: // Pick up or put back a block
        if (left_1 > 0) 
        {
            // Choosing the block already held puts it back; any other choice replaces the held
            // piece.
            if (cellFlags[0] == blockMasks[left_1 - 1]) cellFlags[0] = -1;
            else cellFlags[0] = blockMasks[left_1 - 1];
        }
        if (right_1 > 0) 
        {
              if (cellFlags[1] == blockMasks[right_1 - 1]) cellFlags[1] = -1;
              else cellFlags[1] = blockMasks[right_1 - 1];
        }
        break;
      case 7: // Bombs
        if (bombCount > 0)
        {
            int left;
            for (int i = 0 ; i < 2 ; i++)
            {
              if (i == 0) left = left_1 - 1;
              else left = right_1 - 1;
                
              if ((left != -1))
              {
                if (bombCount > 0)
                {
                      cellFlags[i] = 0x00010040;
                      cellFlags[i] |= 0x00100000; 
                      bombCount--;
                }
                  
              }
              if (bombCount <= 0) break;
            }
        }
        else 
        {
            if (bombCooldown <= 0)
            {
              int left;
              for (int i = 0 ; i < 2 ; i++)
              {
                if (i == 0) left = left_1 - 1;
                else left = right_1 - 1;
                if ((left != -1))
                {  
                if (cellFlags[i] != -1)
                {
                    if ((cellFlags[i] & 0x00800000) == 0x00800000)
                    {
                        cellFlags[i] = -1;                  
                        bombCooldown = 5000;
                        // Only one bomb is returned per action.
                        return;
                    }
                }
                }
              }
            }
        
        }
        break;
      case 3: // Storage bin
      case 4: // Storage bin Alt
        int soundAddress = 0;
        if (action == 3) 
        {
          soundAddress = 0;
        }
        else if (action == 4) 
        {
          soundAddress = 1;
        }

        // An empty bin takes a storing piece as BUSY with count 1. After that, giving back the
        // same piece raises the count to at most 3, and any other hand content is replaced by a
        // copy and lowers the count. The bin empties at 0.
        if (scrollOffsets[soundAddress] == -1) {
          for (int i = 0 ; i < 2 ; i++)
          {
            int left;
            if (i == 0) left = left_1 - 1;
            else left = right_1 - 1;
            if ((left != -1) && (cellFlags[i] != -1)) 
            {
              if ((cellFlags[i] & 0x00200000) == 0x00200000) 
              {
                scrollOffsets[soundAddress] = cellFlags[i];
                scrollOffsets[soundAddress] &= 0xFFDFFFFF;
                scrollOffsets[soundAddress] |= 0x00100000;
                cellFlags[i] = -1;
                bulletYs[soundAddress] = 1;
                  
                doneFlags[0] = true; itemFrames[0] = 2500; itemVisible[0] = false; sprites[0].setFrame(frameTable[0][3], false, false); sprites[0].active = true;
                { itemCounts[0] = soundAddress; bossPhase = 1; bossHealth = soundAddress; controller.notify(-1, 1); }
              }
            }
          }
        }
        else
        {
          for (int i = 0 ; i < 2 ; i++)
          {
            int left;
            if (i == 0) left = left_1 - 1;
            else left = right_1 - 1;
            if ((left != -1)) 
            {
                if (cellFlags[i] == scrollOffsets[soundAddress])
                {
                    cellFlags[i] = -1;
                    if (bulletYs[soundAddress] < 3) bulletYs[soundAddress]++;
                }
                else
                {
                    cellFlags[i] = scrollOffsets[soundAddress];
                    bulletYs[soundAddress]--;
                    if (bulletYs[soundAddress] <= 0) scrollOffsets[soundAddress] = -1;
                }
            }
          }
        }
        break;
     
    }
  }

  public final void advanceMovement(int delta) // Movement Physics
  {
    // Positions are 8.8 fixed point (pixels shifted left by 8). The speed is 30 units per unit of
    // delta, capped at 2560, which is 10 pixels per call; delta 50 gives 1500, about 5.9 pixels.
    int adjustMaxSpeed = (30 * delta);
    if (adjustMaxSpeed > 2560) adjustMaxSpeed = 2560;
    
    if (((flags & 0x00008000) == 0x00008000) && (!bossActive) && outroStep < creditsSpeed)
    {
        bossActive = true;
        // Blueprints are taken from heldIds back to front: with creditsSpeed 5 the first is
        // heldIds[4], then heldIds[3] after outroStep rises. The outroStep < creditsSpeed test
        // keeps the index at 0 or above.
        int seed = creditsSpeed - outroStep - 1;
        
        // Next blueprint and its build time
        activeIndex = heldIds[seed];
        activeMask = 0;
        // Only the low 8 bits of the blueprint are counted here. Example: three of those set gives
        // 70000.
        activeTime = 40000 + (10000 * countBits(activeTable[activeIndex] & 0xFF));
        activeMaxTime = activeTime;
    }
    
    for (int i = 0; i < clockTicks; i++) {
      if (branchActive[i] && (!doneFlags[i])) 
      {
        // adjustMaxSpeed is shared by all actors in this loop, so dividing it here works only
        // because actor 2 is the last one processed; moving this line or adding a later actor
        // would slow that actor too.
        if (i == 2) adjustMaxSpeed = adjustMaxSpeed / 3;
        // Dwell timer
        if (i != 0 && actorStates[i] > 0) 
        {
          actorStates[i] -= delta;
          continue;
        }
        
        if ((currentStation[i] != nextStation[i]))
        {
          int targetX = tableEntries[nextStation[i]][0]; 
          int targetY = tableEntries[nextStation[i]][1]; 
          targetX <<= 8;
          targetY <<= 8;
          
          boolean arrivedX = false, arrivedY = false;
          // Only whole-pixel parts are compared, so a sub-pixel gap counts as already arrived on
          // that axis.
          if ((posX[i] >> 8) < (targetX >> 8))
          {
            posX[i] += adjustMaxSpeed;
            if (posX[i] >= targetX) {
              posX[i] = targetX;
              arrivedX = true;
            }
            // itemVisible doubles as the facing flag: moving right clears it and moving left sets
            // it. The walk frame restarts only when the frame or the facing changes; otherwise the
            // running animation is just resumed.
            if (sprites[i].currentFrame != frameTable[i][0] || (itemVisible[i]))
            {
              sprites[i].setFrame(frameTable[i][0], (true), false);
            }
            else sprites[i].active = true;
            itemVisible[i] = false;
          }
          else if ((posX[i] >> 8) > (targetX >> 8))
          {
            posX[i] -= adjustMaxSpeed;
            if (posX[i] <= targetX) {
              posX[i] = targetX;
              arrivedX = true;
            }
            if(sprites[i].currentFrame != frameTable[i][0] || (!itemVisible[i]))
            {
              sprites[i].setFrame(frameTable[i][0], (true), false);
            }
            else sprites[i].active = true;
            itemVisible[i] = true;
          } else arrivedX = true;
    
          if ((posY[i] >> 8) < (targetY >> 8)) 
          {
            posY[i] += adjustMaxSpeed;
            if (posY[i]>= targetY) {
              posY[i] = targetY;
              arrivedY = true;
            }
            if(sprites[i].currentFrame != frameTable[i][2])
            {
              sprites[i].setFrame(frameTable[i][2], (true), false);
            }
            else sprites[i].active = true;
            itemVisible[i] = false;
          }
          else if ((posY[i] >> 8) > (targetY >> 8)) 
          {
            posY[i] -= adjustMaxSpeed;
            if (posY[i] <= targetY) {
              posY[i] = targetY;
              arrivedY = true;
            }
            if(sprites[i].currentFrame != frameTable[i][1])
            {
              sprites[i].setFrame(frameTable[i][1], (true), false);
            }
            else sprites[i].active = true;
            itemVisible[i] = false;
          } else arrivedY = true;
          
          // Both axes reached the waypoint
          if (arrivedX && arrivedY)
          {
            // Arrival stops the animation at its first frame before the next leg or the action.
            sprites[i].active = false;
            sprites[i].frameCounter = 0;
            currentStation[i] = nextStation[i];
            if (currentStation[i] != targetStation[i])
            {
              nextStep(i);
              // If nextStep cannot advance the route, the target collapses to the current station
              // so the actor stops here on the next arrival.
              if (currentStation[i] == nextStation[i]) targetStation[i] = currentStation[i];
            }
            else {
              // At the target, actor 0 performs the queued action. A set bossEnraged swallows
              // exactly one arrival instead, and is cleared. Other actors pick a new destination.
              actionStates[i] = 0;
              if (i == 0) {
                if (bossEnraged) { bossEnraged = false; }
                else applyAction();
              }
              else resetPlayerTarget(i);
            }
          }
        }
      }
    }
  }

}
