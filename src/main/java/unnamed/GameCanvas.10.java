package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  public static AppController controller;

  public Image[]   images = new Image[10];
  public byte[][]  dataBlocks2 = new byte[3][];

  public boolean   animating;

  public int screenWidth;
  public int screenHeight;

  public boolean   ready;

  public int clipY;
  public int clipHeight2;
  public int cursor;
  public int flags2;
  public int hudFlags;

  public int[]  itemSlots = new int[6];
  public int[]  layerOffsets = new int[2];

  public int[]  cooldownIds = new int[6];
  public int[]  cooldownTimers = new int[6];
  public int[]  cooldownStages = new int[6];
  public int[]  slotIds    = new int[3];

  public int[]  scrollOffsets   = new int[2];

  public int[]  activeTable;
  public String[] activeNames;

  public int[]  cellFlags = new int[2];

  public boolean[] branchActive = new boolean[3];

  public int[]  posX = new int[3];
  public int[]  posY = new int[3];

  // route points: current, next on the way, final destination
  public int[]  currentTarget = new int[3];
  public int[]  goalTarget = new int[3];
  public int[]  itemTimers = new int[3];
  public int[]  hops = new int[3];
  public boolean[] itemVisible = new boolean[3];
  public boolean[] doneFlags = new boolean[3];

  public String[] creditLines;
  public String[] labelTexts;
  public String[] itemNames;
  public String[] labels;

  // route step index and route length per actor
  public int[]  menuSpacing = new int[3];
  public int[]  actorStates = new int[3];

  // stored routes and search depths
  public byte[][]   packedRows = new byte[3][15];
  public byte[]     distance2 = new byte[15];

  public Sprite[]   sprites = new Sprite[3];

  public int[]  menuHeights  = new int[3];
  public int[]  delays = new int[3];
  public int[]  startDelays = new int[3];

  public int[]  eventQueue   = new int[8];

  // floating value popups
  public boolean[] popupActive  = new boolean[8];
  public int[]  ballX  = new int[8];
  public int[]  ballY  = new int[8];
  public int[]  ballVelY  = new int[8];
  public int[]  ballVelX  = new int[8];

  public int[][]    frameTable = new int[4][4];
  public int[]  heldIds    = new int[16];
  public int[]  paletteB   = new int[16];

      public byte cameraShift;
      public byte actionPending;

      public int score;
      public int comboCount3;
      public int bonusTotal;

      public byte clockTicks;

      public short comboCount2;
      public int comboTimer;
      public int dropCounter;
      public int bonusPoints;
      public int levelNumber;
      public int columnCount;
      public int extraCount;
      public int bestScore;

      public boolean bossActive;
      public GameFont font;
      public int bossX;
      public int bossHealth;
      public boolean bossEnraged;
      public byte activeEvent;
      public boolean paused2;
      public int lastChoice;
      public boolean dirty;

      public int animIndex;
      public int bulletSpeed;
      public int actionCode;
      public int blinkPhase;
      public int bossSlot;
      public int bombCount;
      public int shotCount;
      public boolean alarmed;
      public boolean levelEnded;

      public int cursorPos;
      public int markerPos;
      public boolean canSave;

      public int flags;
      public int introStep;
      public int bonus;
      public int outroStep;
      public int creditsY;
      public int creditsSpeed;
      public int comboCount;
      public int helpLines;

      // saved copies of the progress values
      public int colSpacing;
      public int musicVolume;
      public int ammo;
      public int animPhase;
      public int savedLevelIndex;
      public int animOffset;
      public int combo;
      public int bonus2;

      public boolean autoPlay;
      public byte damageFlags;
      public int distance;
      public int fadeCount;
      public boolean dirty2;

      public int viewX;
      public int viewY;
      public int bottomMargin;

      public final int[] levelMasks =  { 1048577,  2113541,  4211722,
                                          1130501,  2187274,  4408330,
                                          1267978,  2353932,  4423436,
                                          1305352,  2359050,  4980495
                                          };

      public final short[] buttonBounds =     {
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
      public final byte[] digitOrder = { 0,9,7,1,10,5,8,3,4 };

      public final byte[] sizeTable =    { 9, 14, 20 };

      public final int[] flagTable =      {
                                            4192, 2832, 9296,
                                            8768, 1600, 8224,
                                            9232, 8272, 96
                                             };

      public final int[]    indexTable =  {
                                            144, 9216, 8464,
                                            9232, 8272, 8784,
                                            896, 3088, 2448,
                                            2064, 336, 2432,
                                            5120, 5376
                                            };

      public final int[]   offsetTable = {
                                          9296,    656,   8224,
                                          8256,    8768,  656,
                                          2448,    784,   784,
                                          1792,    2448,  2176,
                                          3344,    784,   144,
                                          4096,    5120,  5376,
                                          5376,    256
                                          };


    public final void initLevel() throws Exception
    {
      setOverlays( 0, 589830 );

      damageFlags = 0;
      distance = 0;

      // The level's countdown starts at 30000 in both fields.
      bonusPoints = 30000;
      dropCounter = bonusPoints;

      clearMessage();

      // flags of the previous level
      int prevFlags = 0;
      // With the previous level's mask, the messages below appear only for bits that are new on
      // this level.
      if( introStep > 0 )
        prevFlags = levelMasks[ introStep - 1 ];

      // One of the bits 0x100000, 0x200000 and 0x400000 picks the id table, the name list and the
      // id count (9, 14 or 20). If none is set, the previous choice stays. Example: flags 0x100005
      // picks the first table and 5 ids.
      if((flags & 0x100000) == 0x100000)
      {
        lastChoice = 0;
        comboCount2 = sizeTable[ lastChoice ];

        activeTable = flagTable;
        activeNames = creditLines;

        if( flags2 != 8193 )
        {
          showMessage( 5000, labels[ 32 ], 0 );
        }
      }
      else if((flags & 0x200000) == 0x200000)
      {
        lastChoice = 1;
        comboCount2 = sizeTable[ lastChoice ];

        activeTable = indexTable;
        activeNames = labelTexts;

        if( flags2 != 8193 )
        {
          showMessage( 5000, labels[ 0 ], 0 );
        }
      }
      else if((flags & 0x400000) == 0x400000 )
      {
        lastChoice = 2;
        comboCount2 = sizeTable[ lastChoice ];

        activeTable = offsetTable;
        activeNames = itemNames;

        if( flags2 != 8193 )
        {
          showMessage( 5000, labels[ 1 ], 0 );
        }
      }

      // The low byte of flags is the number of ids to hold.
      creditsSpeed = flags & 0xff;

      int usedBoxes = 0;

      // 8193 marks a resumed game, for which the start messages above were skipped. It drops to
      // 8192 so that this applies only once.
      if( flags2 == 8193 )
      {
        helpLines = bonus;

        flags2 = 8192;

        // Ids are drawn fresh only when nothing was carried over; otherwise the restored heldIds
        // stay.
        if( helpLines == 0 && heldIds[ 0 ] == -1 )
        {
          autoPlay = true;
          creditsY = 0;
          outroStep = 0;
        }
        else
          autoPlay = false;
      }
      else
      {
        // New game: reset the scores
        score = 0;
        bestScore = 0;
        bonus = 0;
        creditsY = 0;
        outroStep = 0;
        helpLines = 0;
      }

      if( autoPlay )
      {
        // Distinct ids are drawn only when there are more possible ids than picks; otherwise the
        // retry loop could never finish. comboCount2 is at most 20, so each id fits as one bit of
        // the usedBoxes mask.
        if( creditsSpeed < comboCount2 )
        {
          int zzz;
          int index;

          // pick distinct random ids
          for( int i = 0; i < creditsSpeed; i++ )
          {
            index = getImpliedSeed() % comboCount2;

            zzz = 1 << index;

            while( ( usedBoxes & zzz ) == zzz )
            {
              index = getImpliedSeed() % comboCount2;

              zzz = 1 << index;
            }

            heldIds[i] = index;

            usedBoxes |= zzz;
          }
        }
        else
        {
          for( int i = 0; i < creditsSpeed; i++ )
          {
            int index = getImpliedSeed() % comboCount2;

            heldIds[i] = index;
          }
        }
      }

      clockTicks = 3;

      levelEnded = false;

      // Index 0 is left out because actor 0 is set active further down.
      for (int i = 1; i < 3; i++)
      {
          branchActive[i] = false;
      }

      // Either 0x4000 or 0x1000 enables actor 2.
      if((flags & 0x4000) == 0x4000)
      {
          branchActive[ 2 ] = true;
      }

      if((flags & 0x1000) == 0x1000)
      {
          branchActive[ 2 ] = true;
      }

      if((flags & 0x2000) == 0x2000)
      {
          branchActive[ 1 ] = true;
      }

      if((flags & 0x8000) == 0x8000)
      {
          setByte(68,11 );
          setByte(69,11 );
          setByte(70,11 );

          showMessage( 5000, labels[ 11 ], 0 );
      }

      if( (flags & 0x20000) == 0x20000)
      {
        setByte(73,11 );

        comboCount = 6;
      }
      else
        comboCount = 5;

      if((flags & 0x0800) == 0x0800
        && ( prevFlags & 0x0800) == 0)
      {
        showMessage( 5000, labels[ 12 ], 0 );
      }

      if((flags & 0x10000) == 0x10000
        && ( prevFlags & 0x10000) == 0)
      {
        showMessage( 5000, labels[ 13 ], 0 );
      }

      if((flags & 0x0400) == 0x0400
        && ( prevFlags & 0x0400) == 0)
        showMessage( 5000, labels[ 34 ], 0 );

      viewX = 0;
      viewY = 0;

      setViewOrigin(viewX, viewY );

      levelNumber = 3;
      columnCount = 3;
      extraCount = 0;

      for( int i = 0; i < 6; i++ )
        itemSlots[i] = -1;

        branchActive[0] = true;

        // Actor 0 starts at digitOrder[1] and gets no route. Actors 1 and 2 start at digitOrder[4]
        // and digitOrder[5].
        currentTarget[0] = digitOrder[ 1 ];
        goalTarget[0] = digitOrder[ 1 ];
        itemTimers[0] = digitOrder[ 1 ];

        hops[0] = 0;

        for( int slot = 1; slot < 3; slot++ )
        {
          currentTarget[ slot ] = digitOrder[ 3 + slot ];

          goalTarget[ slot ] = currentTarget[ slot ];
          itemTimers[ slot ] = currentTarget[ slot ];

          hops[slot] = 0;

          // send the actor towards a random other point
          if((flags & 0x40000) == 0)
          {
            // The destination is redrawn until it differs from the start, so every route has at
            // least one hop. With bit 0x40000 set, actors 1 and 2 get no destination and stay put.
            while( itemTimers[ slot ] == currentTarget[ slot ] )
            {
                itemTimers[ slot ] = digitOrder[ getImpliedSeed() % 9 ];
            }

            buildRoute( slot );
          }

          startDelays[slot] = getImpliedSeed() % 3000;
        }

        for( int i = 0; i < 2; i++ )
        {
          cellFlags[i] = -1;
          layerOffsets[i] = -1;
        }

        for( int i = 0; i < 6; i++ )
        {
          cooldownIds[ i ]        = -1;
          cooldownTimers[ i ] = 0;
          cooldownStages[ i ] = 0;
        }

        for( int i = 0; i < 3; i++ )
        {
          slotIds[i] = -1;
        }

        for( int i = 0; i < 2; i++ )
        {
           scrollOffsets[i] = -1;
        }

        for( int i = 0; i < 3; i++ )
        {
            itemVisible[i] = false;

            doneFlags[i] = false;

            // Columns 0 and 1 of a point give its position, shifted into the same 8-bit fixed
            // point as viewX and viewY.
            posX[ i ] = tableEntries[
                                    currentTarget[i]
                      ][0] << 8;
            posY[ i ] = tableEntries[
                                    currentTarget[i]
                      ][1] << 8;
        }

        for( int i = 0; i < 8; i++ )
        {
          popupActive[i] = false;
        }

        activeEvent = -1;

        bossEnraged = false;

        paused2 = false;

        bossActive = false;

        bossX = 0;

        // set first frames for the active actors
        for( int i = 0; i < 3; i++ )
          if(branchActive[ i ] )
          {
            // Only active actors get a first animation, taken from column 0 of their frameTable
            // row.
            sprites[i].setAnimation( frameTable[i][0], true, false );

            sprites[i].finished = false;
          }

        bossSlot = -1;

        dirty = false;

        animIndex = 1;

        bulletSpeed = 0;

        for( int i = 0; i < 8; i++ )
          eventQueue[i] = -1;

        actionCode = -1;

        blinkPhase = 0;

        bossSlot = -1;

        comboTimer = 0;

        cursorPos = -1;
        markerPos = -1;

        shotCount = 0;

        bombCount = 0;

        alarmed = false;

        for( int i = 0; i < 3; i++ )
        {
            menuHeights[i] = 0;

            delays[i] = 1 + getImpliedSeed() % 5;
        }

        // Progress is saved only from the second level on.
        if( introStep > 0 )
        {
          saveState();
          saveConfig();
        }
    }


  // Marks every node with its depth from the start, stopping at the target
  public final void markDepth(int node, int target, int depth)
  {
    // Columns 2 to 5 of a point hold its neighbours, with -1 for none.
    if( node == -1 )
      return;

    // A node already reached at a smaller depth is not expanded again. buildRoute must reset all
    // 15 marks to 15 first, so that any real depth counts as smaller.
    if( distance2[ node ] < depth )
      return;

    distance2[node] = (byte )depth;

    // The target keeps its mark but is never expanded, so no path through it is searched.
    if( node == target )
      return;

    markDepth( tableEntries[node][2], target, depth+1 );
    markDepth( tableEntries[node][3], target, depth+1 );
    markDepth( tableEntries[node][4], target, depth+1 );
    markDepth( tableEntries[node][5], target, depth+1 );
  }


  // Returns the node if it was marked at the given depth, else the fallback
  public final int pickAtDepth( int node, int fallback, int depth )
  {
    if( node != -1 && distance2[node] == depth )
      return node;

    return fallback;
  }

  // Builds the shortest route of an actor to its destination
  public final void buildRoute( int slot )
  {
      int start = currentTarget[ slot ];

      int node = itemTimers[ slot ];

      boolean inTransit = false;

      // Still on the way to the next point: route from there
      if( currentTarget[ slot ] != goalTarget[ slot ] )
      {
        inTransit = true;
        start = goalTarget[ slot ];
      }

      for(int i = 0; i < 15; i++)
        distance2[i] = (byte )0x0f;

      markDepth( start, node, 1 );

      // The search starts at depth 1, so the destination's mark minus one is its hop count, which
      // is also the number of route entries stored below.
      int depth = distance2[ node ] - 1;

      actorStates[slot] = depth;

      menuSpacing[slot] = 0;

      int index = depth - 1;

      // walk back from the destination, storing the route
      while( node != start )
      {
        // The route fills from the back, so index 0 ends up as the first point after the start.
        // Example: start marked 1, middle 2, destination 3 gives depth 2 and the row [middle,
        // destination].
        packedRows[slot][ index ] = (byte )node;

        int path;

        // The current node carries depth + 1, so a neighbour marked exactly depth is one hop
        // closer to the start. Columns 2 to 5 are tried in order and the first match wins; a
        // result equal to node means that column had no match.
        if( (path = pickAtDepth( tableEntries[node][2], node, depth )) == node )
          path = pickAtDepth( tableEntries[node][3], node, depth );
        if( path == node )
          path = pickAtDepth( tableEntries[node][4], node, depth );
        if( path == node )
          path = pickAtDepth( tableEntries[node][5], node, depth );

        node = path;
        depth--;
        index--;
      }

      // An actor in transit keeps heading for its current next point. Its route already starts
      // after that point, so a later nextStep call takes entry 0.
      if( ! inTransit )
        nextStep( slot );
  }


  // Selects the next point of the route.
  public final void nextStep( int slot )
  {
    // Once the route is used up, goalTarget stays on the last point.
    if( menuSpacing[slot] < actorStates[slot] )
    {
      goalTarget[slot] = packedRows[slot][menuSpacing[slot]];

      menuSpacing[slot]++;
    }
  }


    public final void tickPopups(int dt)
    {
        for( int i = 0; i < 8; i++ )
            if( popupActive[ i ] )
            {
                // Positions use 8 fraction bits, so 8 * dt per tick moves dt/32 pixels. Over the
                // 4000 lifetime set in spawnPopup, a popup rises 125 pixels.
                ballY[ i ] -= 8 * dt;

                ballVelY[ i ] -= dt;
                // ballVelY holds the remaining lifetime, not a speed.
                if( ballVelY[ i ] <= 0 )
                    popupActive[ i ] = false;
            }
    }

  public final void drawPopups()
  {
    for( int i = 0; i < 8; i++ )
    if( popupActive[i] )
    {
      // Values from 100 upward get the wider box; the same threshold sets the slot spacing in
      // spawnPopup.
      int width = (ballVelX[ i ] < 100) ? 20 : 30;

      fillRectColor( ballX[ i ], ballY[ i ] >> 8, width, 16, 0xFFFFFF );
      drawRectColor( ballX[ i ], ballY[ i ] >> 8, width, 16, 0x876A46 );

      // Skip text rendering if flag is not specified
      if( ( hudFlags >> 8 & 1) == 0 )
        continue;

      String popupName = "";

      // Only positive values get a "+". Negative ones carry their own minus, and zero has neither.
      if( ballVelX[ i ] > 0 )
        popupName += "+";
      popupName += ballVelX[ i ];

      font.selectStyle( 0 );
      font.drawString( popupName, 0, popupName.length(), ballX[ i ] + width / 2, (ballY[ i ] >> 8) + 4, 1 );
    }
  }


  public final void spawnPopup( int id, int signedValue )
  {
      // buttonBounds holds 4 values per id. The first two, minus the view origin in whole pixels,
      // give the screen position.
      int x = buttonBounds[ 4 * id ] - (viewX >> 8);

      int y = buttonBounds[ 4 * id + 1] - (viewY >> 8);

      x += 5;
      y -= 5;

      // The lower-half clamp runs last, so on a very short screen it wins over the bottom limit.
      if( x < 5 )
        x = 5;

      if( y > screenHeight - 18 )
        y = screenHeight - 18;

      // Spawn popup in the lower half of the screen
      if( y < screenHeight / 2 )
        y = screenHeight / 2;

    // If all 8 slots are busy, the popup is dropped.
    for( int i = 0; i < 8; i++ )
      if( popupActive[ i ] != true )
      {
        int offsetX = (signedValue < 100) ? 22 : 32;

        popupActive[ i ] = true;

        ballVelY[ i ] = 4000;

        // Free slots form a two-column grid. Odd slots sit one popup width plus 2 pixels to the
        // right, and each pair of slots is 18 pixels lower (16 of height plus 2 of gap), with a
        // small random jitter.
        ballX[ i ] = x + ((i % 2) * offsetX);
        ballY[ i ] = y + ((i / 2) * 18) + getImpliedSeed() % 4;

        ballY[ i ] <<= 8;

        ballVelX[ i ] = signedValue;

        break;
      }
  }

  /**
   * saveState and restoreState copy the same eight values and 16 held ids as pairs, so a field
   * added to one must be added to the other.
   */
  public final void saveState()
  {
    canSave = true;
    colSpacing = comboCount3;
    musicVolume = bonusTotal;
    ammo = score;
    animPhase = bestScore;
    savedLevelIndex = introStep;
    animOffset = bonus;
    combo = outroStep;
    bonus2 = creditsY;

    for( int i = 0; i < 16; i++ )
      paletteB[ i ] = heldIds[ i ];
  }

  public final void restoreState()
  {
    comboCount3 = colSpacing;
    bonusTotal = musicVolume;
    score = ammo;
    bestScore = animPhase;
    introStep = savedLevelIndex;
    bonus = animOffset;
    outroStep = combo;
    creditsY = bonus2;

    for( int i = 0; i < 16; i++ )
      heldIds[ i ] = paletteB[ i ];
  }

  public final void renderStory()
  {
    System.out.println( "game_RenderStory_ " + bossX);
    int viewHeight;

    if(dirty2)
      viewHeight = screenHeight-0;
    else
      viewHeight = screenHeight - bottomMargin;

    if(dirty2)
    {
      dirty2 = true;
    }

    // Screens 0 and 20 clip to the whole screen. The others leave bottomMargin free unless dirty2
    // is set.
    if(bossX == 20 || bossX == 0)
    {
        setClip( 0, 0, screenWidth, screenHeight );
    }
    else
    {
        setClip( 0, 0, screenWidth, viewHeight );
    }

    if(bossX == 21)
    {
        fillRectColor( 0, 0, screenWidth, screenHeight, 0 );

        drawSprite( 8, 0, 0 );

        font.setColor( 255, 255, 255 );

        String gameTitle = "";

        gameTitle += (char )202;
        gameTitle += (char )206;
        gameTitle += (char )205;
        gameTitle += (char )197;
        gameTitle += (char )214;

        font.drawString( gameTitle, 0, gameTitle.length(), screenWidth / 2, screenHeight - 50, 1 );

      return;
    }

    if( bossX == 29 )
    {
        fillRectColor( 0, 0, screenWidth, screenHeight, 0x903E45 );

        font.setColor( 255, 255, 255 );
        String title = labels[33];
        font.drawString( title, 0, title.length(), 2, 2, 0 );

        font.setColor( 0, 0, 0 );

        int y = 15;

        String label;

        for( int i = 0; i < 6; i++ )
        {
            label = labels[ 67 + i ];
            font.drawString( label, 0, label.length(), 4, y, 0 );

            y += 11;
        }

        drawSprite( 36, screenWidth - 33, screenHeight - 39 );
    }
    else
    if(bossX == 28)
    {
      fillRectColor( 0, 0, screenWidth, screenHeight, 0x6E6450 );

      font.setColor( 0, 0, 0 );

      font.drawString( labels[65], 0, labels[65].length(), screenWidth / 2, 4, 1 );
      font.drawString( labels[65], 0, labels[65].length(), screenWidth / 2 + 1, 4, 1 );
      String text = labels[66];
      font.drawWrapped( text, 0, text.length(), screenWidth - 4, screenWidth / 2, screenHeight - bottomMargin - 25, 1, 0 );

      return;
    }
    else
    if(bossX == 22)
    {
      fillRectColor( 0, 0, screenWidth, screenHeight, 0x903E45 );

      if((flags & 0x8000) == 0x8000 && score > bestScore)
      {
        font.setColor( 0, 0, 0 );

        String resultMessage = labels[ 4 ] + " " + score + ". ";
        resultMessage += labels[ 5 ] + " " + bestScore + ".";

        font.drawWrapped( resultMessage, 0, resultMessage.length(), screenWidth - 4, screenWidth / 2, screenHeight / 2, 5, 0 );

        return;
      }

      font.setColor( 255, 255, 255 );
      font.drawString( labels[48], 0, labels[48].length(), 2, 4, 0 );

      font.setColor( 0, 0, 0 );

      // comboCount3 must keep labels[35 + comboCount3] in range. The loop below draws comboCount3
      // + 1 sprites.
      String labelString = labels[ 35 + comboCount3 ];

      font.drawString( labelString, 0, labelString.length(), 15, 16, 0 );

      for( int i = 0; i < comboCount3 + 1; i++ )
      {
        drawSprite( 74, 10 + 15 * i, 28 );
      }

      font.setColor( 255, 255, 255 );
      font.drawString( labels[49], 0, labels[49].length(), 2, 44, 0 );

      font.setColor( 0, 0, 0 );

      labelString = "";
      labelString += score;
      labelString += " (";
      // creditsSpeed must not be zero here, or the division throws. Example: 3 of 4 gives 75%.
      labelString += (creditsY * 100) / creditsSpeed;
      labelString += "%)";

      font.drawString( labelString, 0, labelString.length(), 15, 56, 0 );

      font.setColor( 255, 255, 255 );
      font.drawString( labels[50], 0, labels[50].length(), 2, 68, 0 );

      font.setColor( 0, 0, 0 );

      labelString = "";
      labelString += bonusTotal;

      font.drawString( labelString, 0, labelString.length(), 15, 80, 0 );

      return;
    }

    font.setColor( 0, 0, 0 );

    if(bossX == 23)
    {
        fillRectColor( 0, 0, screenWidth, viewHeight, 0x903E45 );

        final int[] yesNoLabels = { 46, 47 };

        int x = screenWidth / 2;
        int y = screenHeight - 40 - bottomMargin;

        for( int i = 0; i < 2; i++ )
        {
          fillRectColor( x - 30, y, 60, 12, 16777215 );

          // bossHealth is the highlighted choice: 0 for labels[46], 1 for labels[47].
          if( i == bossHealth )
          {
            drawRectColor( x - 30-1, y-1, 60+1, 12+1, 0 );
            drawRectColor( x - 30-1-1, y-1-1, 60+1+2, 12+1+2, 0 );
          }

          String id = labels[ yesNoLabels[i] ];

          font.drawString( id, 0, id.length(), x, y + 6, 5 );

          y += 14;
        }

        String infoMessage;

        if((flags & 0x8000) == 0x8000)
        {
          infoMessage = labels[ 7 ] + " " + score + ". ";
          infoMessage += labels[ 5 ] + " " + bestScore + ". ";

          infoMessage += labels[ 28 ];
        }
        else
        {
          infoMessage = labels[ 51 ] + " " + labels[ 28 ];
        }

        font.drawWrapped( infoMessage, 0, infoMessage.length(), screenWidth - 4, screenWidth / 2, 6, 1, 0 );
        return;
    }
  }


  public final void beginStoryRound() throws Exception
  {
    autoPlay = true;

    setOverlays( 0, 0 );

    dirty2 = true;

    setOverlays( 589826, 0 );

    dirty2 = true;

    if(bossX == 29)
    {
      fadeCount = 0;

      loadImageChild( 36, false );

      return;
    }

    // With bit 0x8000 set, a round that did not beat bestScore leads to the yes/no screen (bossX
    // 23) instead of the results.
    if
      (
      (flags & 32768) == 32768
      && (score <= bestScore)
      )
    {
      bossX = 23;
      setOverlays( 589825, 0 );

      dirty2 = true;
    }
    else
    {
      // saveState must run before the saved level index is raised, or it would overwrite the new
      // index with the current one.
      saveState();

      savedLevelIndex = introStep + 1;

      // levelMasks has 12 entries. From 12 on, the per-level saved values are kept and canSave is
      // cleared.
      if( savedLevelIndex < 12 )
      {
        ammo = 0;
        animOffset = 0;
        combo = 0;
        bonus2 = 0;
        for(int i = 0; i < 16; i++)
          paletteB[i] = -1;
      }
      else
      {
        // game finished
        canSave = false;
      }

      saveConfig();

      bossX = 22;
    }

    actionPending = 0;

    bossHealth = 0;
  }

  public final void endStoryRound()
  {
    if( bossX == 29 )
      releaseImageChild( 36 );

    clearMessage();

    // setState(1) is skipped when cameraShift is already 1.
    if(cameraShift != 1)
      setState( 1 );
  }


    public final void handleKey3(int keyCode, int action) throws Exception
    {
        if(bossX == 23)
        {
            // yes / no chosen
            if (action == FIRE
                    || keyCode == 53
                    || keyCode == 589825
                    || keyCode == 589824)
            {
                score = 0;
                bestScore = 0;
                bonus = 0;
                outroStep = 0;
                creditsY = 0;

                saveState();
                saveConfig();

                // Choice 0 ends the round; choice 1 leaves through changeState(4097).
                if(bossHealth == 0)
                {
                    System.out.println( "game_EndStateStory_ !!!!!");
                    autoPlay = false;

                    endStoryRound();
                }
                else
                {
                    System.out.println( "scene_Transition_ !!!!!");
                    bossX = 0;

                    refresh();

                    changeState( 4097 );
                }
            }
            else
            if (action == UP
                    || keyCode == 50)
            {
                // UP and DOWN wrap around between the two choices.
                bossHealth--;

                if (bossHealth < 0)
                {
                    bossHealth = 1;
                }
            }
            else
            if (action == DOWN
                    || keyCode == 56)
            {
                bossHealth++;

                if (bossHealth > 1)
                {
                    bossHealth = 0;
                }
            }

            actionPending = 0;

            return;
        }
        else
        if(bossX == 28)
        {
            if( keyCode == 589826 || action == FIRE )
            {
                bossX = 0;

                endStoryRound();
                return;
            }
        }
        else
        if(bossX == 29)
        {
            if( keyCode == 589826 || action == FIRE )
            {
                releaseImageChild( 36 );

                bossX = 0;

                endStoryRound();
                return;
            }
        }
        else
        if( keyCode == 589826 || action == FIRE )
        {
          // The pending action is recorded as KEY_NUM5 before the next screen opens.
          actionPending = KEY_NUM5;
          controller.showScreen( 2, 1 );
        }
    }
}
