package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static AppController controller;
    public int[] data;
    public Image[] images = new Image[10];
    public byte[][] dataBlocks = new byte[2][];
    public byte[][] dataBlocks2 = new byte[3][];
    public int lineSpacing;
    public long lastFrameTime;
    public int screenWidth;
    public int screenHeight;
    public boolean animating;
    public int clipX;
    public int clipY;
    public boolean rightHeld;
    public int cursor;
    public boolean confirmHeld;
    public int frameCount;
    public int flags2;
    public int hudFlags;
    public boolean gameStarted;

    public byte[] keyBuffer = new byte[8];
    public int[] itemSlots = new int[6];

    public int[] layerOffsets = new int[2];
    public int[] cursorPosition = new int[3];
    public int[] scrollOffsets = new int[2];
    public int[] bulletYs = new int[2];
    public int[] activeTable;
    public String[] activeNames;
    public int[] cellFlags = new int[2];
    public int[] posX = new int[3];
    public int[] posY = new int[3];

    public int[] currentTarget = new int[3];

    public int[] goalTarget = new int[3];

    public boolean[] itemVisible = new boolean[3];

    public boolean[] doneFlags = new boolean[3];

    public String[] itemNames;

    public int[] actorIds = new int[3];
    public int[] actorStates = new int[3];
    public int[] ballY = new int[8];
    public int[] ballVelX = new int[8];
    public int[] heldIds = new int[16];
    public int[] paletteB = new int[16];
    public byte cameraShift;

    public byte actionPending;

    public short elapsedTicks;

    public int byteCursor;

    public int keyLabelCount;
    public int lastChoice;
    public int animIndex;
    public int bulletSpeed;

    public int actionCode;

    public int blinkPhase;

    public int creditsSpeed;

    public int musicVolume;

    public int animPhase;

    public int savedLevelIndex;

    public int animOffset;

    public int bestScore2;

    public int currentMenu;

    public int distance;

    public int pressCount;

    public int stateCounter;

    public byte screenState;

    public short currentMenu2;

    public int glyphCount;
    public int glyphStart;

    public int fadeCount;

    public int rowHeight;

    public int scrollPixelX;

    public boolean dirty2;

    public int lineCount;

    public int listHeight;

    public int itemSpacing;

    public int backgroundType;

    public boolean charVisible;

    public Image backBuffer;

    public Graphics bufferGraphics;

    // Screen row at which the scrolled map is drawn
    public int mapTop;

    // Visible map size in tiles
    public int tileRows;

    public int tileCols;

    // Width of the wrapping back buffer in pixels
    public int wrapWidth;

    // View position in 8.8 fixed point pixels
    public int viewX;

    public int viewY;

    public int clipW;

    /**
     * Fixed 8.8 screen x at which buffer column 0 appears. frameRate is the width of that part.
     */
    public int frameSkip;

    public int frameRate;

    /**
     * Fixed 8.8 buffer x shown at the left screen edge. loopCount is the width of that part.
     */
    public int frameTime;

    public int loopCount;

    /**
     * Fixed 8.8 offset below mapTop at which buffer row 0 appears. debugFlags is the height of
     * that part.
     */
    public int debugLevel;

    public int debugFlags;

    /**
     * Fixed 8.8 buffer y shown at mapTop. retryTimer is the height of that part.
     */
    public int errorCode;

    public int retryTimer;

    public int idleTimer;

    public int sleepTimer;

    public int scrollTargetX;

    public int batteryLevel;

    public int signalLevel;

    public int memoryLevel;

    public int bufferWidth;

    public int bufferHeight;

    public int menuAreaWidth = 0;

    public boolean isBusy = false;
    public boolean isLoading = false;

    public boolean exitRequested = false;

    public static GameCanvas instance = null;

    public boolean transitionDone = false;
    public boolean inputLocked = false;
    public Vector pendingEvents = new Vector();
    public Vector eventQueue2 = new Vector();

    private boolean initialized = false;
    public static boolean debugMode = false;

    private static GameMidlet midlet = null;
    public static Graphics screenGraphics = null;

    private static Image spriteSheetA;
    private static Image spriteSheetB;
    private static Image spriteSheetC;
    private static Image spriteSheetD;
    private static Image spriteSheetE;

    public GameCanvas(GameMidlet midlet) {
        instance = this;
        GameCanvas.midlet = midlet;
        confirmHeld = false;
        super.setFullScreenMode(true);
    }

    public final void showNotify() {
    	inputLocked = true;
    }

    public final void hideNotify() {
    	System.out.println("hideNotify");
    	if (controller != null) controller.pause();
        transitionDone = true;
        inputLocked = false;
    }

    public final void resumeAfterHide() {
        show();
	}

	public final void releaseResources() {
        hide();
	}

	public final void shutdown() {
        stop();
        System.currentTimeMillis();
	}

	/**
	 * Key events from the system thread are only queued here. run() handles them on the game
	 * thread after the frame is drawn. Keys are dropped while isBusy is set, and during splash
	 * unless cameraShift is at least 3.
	 */
	public final void keyPressed(int keyCode) {
        if(isBusy) return;
        if(cameraShift>=3 || (flags2&0x4000)==0) {
            // Key code -8 is handled the same as -7.
            if (keyCode == -8) keyCode = -7;
            pendingEvents.addElement(new Integer(keyCode));
    	}
    }

    public final void keyReleased(int keyCode) {
        eventQueue2.addElement(new Integer(keyCode));
    }

    public final void handleKeyPress(int keyCode) {
        try {
            int mapped = mapOverlayKey(keyCode);
            int action = 0;
            // Codes that mask to 0x90000 (0x90000 to 0x9000F) and -8 are dispatched with action 0.
            if ((mapped & 0xFFFF0) != 589824 && mapped != -8) {
                action = keyToAction(mapped);
            }
            dispatchKey(mapped, action);
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

	/**
	 * Maps arrow codes and the keypad digits 2, 4, 5, 6, 8 to the Canvas game actions UP, LEFT,
	 * FIRE, RIGHT, DOWN. Any other key gives 0.
	 */
	public static final int keyToAction(int keyCode) {
        switch (keyCode) {
            case    -1:
			case    50: return 1;
			case    -3:
			case    52: return 2;
			case    -5:
			case    53: return 8;
			case    -4:
			case    54: return 5;
			case    -2:
			case    56: return 6;
			default:        return 0;
        }
	}

	public final void handleKeyRelease(int keyCode) {
        dispatchMenuKey(keyCode, keyToAction(keyCode));
	}

	/**
	 * confirmHeld stops run() from updating during start(). lastFrameTime is reset so the first dt
	 * after start is small.
	 */
	public final void waitWhileHidden() throws Exception {
        confirmHeld = true;
        start();
        confirmHeld = false;
        frameCount = 0;
        System.currentTimeMillis();
        lastFrameTime = System.currentTimeMillis();
	}

	public final void paint(Graphics g) {
        if(animating) return;
        screenGraphics = g;
        if (isLoading) {
        	System.out.println("LOADING BAR PAINT");
        	renderLoadingText();
        	return;
        }
        // This is a one-shot flag set by run() for each frame, so repaints the system asks for
        // between frames draw nothing.
        if(!initialized) return;
        initialized = false;
        if (exitRequested) {
        	drawSprite(2,((int) screenWidth - 16)>>1,( (int)screenHeight - 24)>>1);
        }
        else if (!animating){
        	paintState();
        	// This equals (flags2 & 0x1000) != 0 || cameraShift == 3. Overlays are still skipped
        	// at cameraShift 3 with currentMenu2 0, unless flags2 is exactly 8192.
        	if ( ((flags2 & 0x1000) != 0 )
            	||(((flags2 & 0x1000)==0) && cameraShift==3) ){
        		if(!(cameraShift==3 && currentMenu2 == 0) || flags2 == 8192){
        			drawOverlays(true);
        		}
        	}
        }

    	// screenGraphics is valid only while paint runs.
    	screenGraphics = null;
    }

    /**
     * After hideNotify, this blocks the game thread, polling every 40 ms until showNotify sets
     * inputLocked.
     */
    public final void waitWhileHiddenLoop() throws Exception {
        if(transitionDone) {
	       	releaseResources();
	       	while (!inputLocked) {
	       		Thread.sleep(40);
	       	}
	       	transitionDone = false;
	       	System.out.println("is hidden");
	       	resumeAfterHide();
	       	if (rightHeld) {
		        if(charVisible && controller != null) {
		        	controller.showScreen(13);
		        	charVisible = false;
		        }
		    }
        }
    }

    /**
     * The game thread runs while debugMode is set. Each pass does the update, then a synchronous
     * paint, then the queued key presses, then the queued releases.
     */
    public final void run() {
        while(debugMode){
        	try {
        		waitWhileHiddenLoop();
                if(!animating) {
                    int dt = (int) (System.currentTimeMillis() - lastFrameTime);
                    lastFrameTime = System.currentTimeMillis();
                    // dt is capped at 200 ms so a stall does not cause one huge update step.
                    if (dt > 200) {
                        dt = 200;
                    }
                    if (!confirmHeld  && !animating) {
                        updateFrame2(dt);
                    }
                    // Resetting here keeps the update and paint time out of the next dt.
                    lastFrameTime = System.currentTimeMillis();
                    ++frameCount;
					initialized = true;
                    repaint();
                    serviceRepaints();
                    Thread.sleep(20L);
                    // The queue is swapped before it is read, so keys that arrive during dispatch
                    // land in the fresh Vector and are handled next frame.
                    Vector events = pendingEvents;
                    pendingEvents = new Vector();
                    for (int j = 0; j < events.size(); j++) {
                        handleKeyPress(((Integer) events.elementAt(j)).intValue());
                    }
                    events = eventQueue2;
                    eventQueue2 = new Vector();
                    for (int j = 0; j < events.size(); j++) {
                        handleKeyRelease(((Integer) events.elementAt(j)).intValue());
                    }
                } else {
					// The animating flag ends the loop. Resources are released and the MIDlet is
					// destroyed.
					releaseResources();
					shutdown();
					if (midlet != null) {
						((MIDlet) midlet).notifyDestroyed();
					}
					return;
                }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    }

    /**
     * Negative coordinates are clamped to 0. It fills the whole buffer with (tileCols + 1) by
     * (tileRows + 1) tiles and resets the four-piece layout to an unwrapped state.
     */
    public final void setViewOrigin(int x, int y) {
        if(x < 0) {
        	x = 0;
        }
        if(y < 0) {
        	y = 0;
        }
        // The scroll limits are set to the starting position here, and every scroll method clamps
        // against them.
        scrollTargetX = viewX = x;
        viewY = batteryLevel = y;
        tileRows = signalLevel;
        tileCols = memoryLevel;
        drawTileStrip(bufferGraphics, byteCursor, 0, 0, viewX >> 8, viewY >> 8, tileCols + 1, tileRows + 1);
        // Addition binds tighter than shift, so this is (tileCols + 1) << 12. Example: tileCols 10
        // gives 45056, which is 176 px in 8.8.
        frameSkip = tileCols + 1 << 12;
        frameRate = -0x1000;
        frameTime = 0;
        loopCount = tileCols << 12;
        idleTimer = 0;
        debugLevel = tileRows + 1 << 12;
        debugFlags = -0x1000;
        errorCode = 0;
        retryTimer = tileRows << 12;
        sleepTimer = 0;
    }

    // Copies the wrapped back buffer to the screen in up to four pieces
    public final void drawEdgeTiles() {
        if (backBuffer == null) return;
        // The bottom 16 screen pixels are never covered by the map, and every piece is cut to end
        // at scrH.
        final int cuts = 16;
        int scrH = screenHeight - cuts;
        int diff, diff2;
        // The buffer wraps in both directions, so the view is at most four pieces. frameRate and
        // loopCount are the widths of the left and right parts, and debugFlags and retryTimer are
        // the heights of the lower and upper parts. A piece is drawn only when its size is at
        // least one pixel.
        if(frameRate>>8>0){
            if(debugFlags>>8>0){
                diff2 = (debugFlags+255)>>8;
                if((diff = mapTop+((debugLevel+255)>>8))< scrH){
                    if(diff+diff2>scrH) {
                    	diff2 = scrH-diff;
                    }
                    // Adding 255 before the shift rounds 8.8 values up to whole pixels. Example:
                    // 0x0180 (1.5 px) becomes 2.
                    screenGraphics.setClip((frameSkip+255)>>8, diff, (frameRate+255)>>8, diff2);
                    screenGraphics.drawImage(backBuffer, (frameSkip+255)>>8, mapTop+((debugLevel+255)>>8), 20);
                }
            }
            if(retryTimer>>8>0){
                diff2 = (retryTimer+255)>>8;
                if(mapTop+diff2>scrH) {
                	diff2 = scrH-mapTop;
                }
                screenGraphics.setClip((frameSkip+255)>>8, mapTop, (frameRate+255)>>8, diff2);
                screenGraphics.drawImage(backBuffer, (frameSkip+255)>>8, mapTop-(errorCode>>8), 20);
            }
        }
        if(loopCount>>8>0){
            if(debugFlags>>8>0){
                diff2 = (debugFlags+255)>>8;
                if((diff = mapTop+((debugLevel+255)>>8))< scrH){
                    if(diff+diff2>scrH) {
                    	diff2 = scrH-mapTop-((debugLevel+255)>>8);
                    }
                    screenGraphics.setClip(0, diff, (loopCount+255)>>8, diff2);
                    screenGraphics.drawImage(backBuffer, -(frameTime>>8), mapTop+((debugLevel+255)>>8), 20);
                }
            }
            if(retryTimer>>8>0){
                diff2 = (retryTimer+255)>>8;
                if(mapTop+diff2>scrH) {
                	diff2 = scrH-mapTop;
            	}
                screenGraphics.setClip(0, mapTop, (loopCount+255)>>8, diff2);
                screenGraphics.drawImage(backBuffer, -(frameTime>>8), mapTop-(errorCode>>8), 20);
            }
        }
    }

    /**
     * dx is in 8.8 pixels. 4096 equals one 16 px tile, so viewX >> 12 is the tile column.
     */
    public final void scrollRight(int dx) {
        int oldViewXTile = viewX >> 8 >> 4;
        if (viewX + dx > scrollTargetX) {
            dx = scrollTargetX - viewX;
        }
        viewX += dx;

        // A new column is drawn only when the view crosses a tile boundary. Smaller steps just
        // move the seams.
        boolean scrollRedraw = (oldViewXTile != viewX >> 8 >> 4);

        frameSkip -= dx;
        frameRate += dx;
        frameTime += dx;

        if (frameRate >> 8 > 0) {
            loopCount = (wrapWidth << 8) - frameRate;
            // Once the right part has shrunk a full tile past zero, the layout is re-based so the
            // values stay within one buffer width.
            if (loopCount >> 8 <= -16) {

                int scrollTileWidth = -(loopCount + 4096);
                frameSkip = (wrapWidth << 8) - scrollTileWidth;
                frameRate = scrollTileWidth;
                frameTime = scrollTileWidth + 4096;
                loopCount = (wrapWidth << 8) - scrollTileWidth;
                idleTimer = 0;
            }
        }

        if (frameRate >> 8 < 0 || !scrollRedraw){
        	return;
        }

        if (debugFlags >> 8 < 0 || debugLevel >> 8 < 0) {
            drawTileStrip(bufferGraphics, byteCursor, idleTimer, 0, (viewX >> 8) + wrapWidth, viewY >> 8, 1, tileRows + 1);
        } else {
            // When the buffer also wraps vertically, the new column is drawn in two strips. The
            // rows from the vertical seam ty down come first, then the rows that wrapped to the
            // top.
            int ty = errorCode >> 12 << 4;
            int ynew = tileRows + 1 - (ty >> 4);
            int yold = tileRows + 1 - ynew;
            drawTileStrip(bufferGraphics, byteCursor, idleTimer, ty, (viewX >> 8) + (tileCols << 4), viewY >> 8, 1, ynew);
            drawTileStrip(bufferGraphics, byteCursor, idleTimer, 0, (viewX >> 8) + (tileCols << 4), (viewY >> 8) + (ynew << 4), 1, yold);
        }
        // The next column will go one tile further right in the buffer.
        idleTimer += 16;
    }

    /**
     * This mirrors scrollRight. amt is limited so that viewX does not drop below scrollTargetX.
     */
    public final void scrollLeft(int amt) {
        int oldTile = viewX >> 12;
        if (viewX - amt < scrollTargetX) {
            amt = viewX - scrollTargetX;
        }
        viewX -= amt;

        boolean scrollRedraw = (oldTile != viewX >> 12);
        // The seam position before the move decides which buffer column gets redrawn. It is one
        // tile left of it, wrapping to tileCols * 16 when that would be negative.
        int prevOverflow = frameTime;
        frameSkip += amt;
        frameRate -= amt;
        frameTime -= amt;
        if (loopCount < wrapWidth << 8) {
            loopCount += amt;
        }
        if (frameTime >> 8 <= 0) {
            int pw = -frameTime;
            frameSkip = pw;
            frameRate = (wrapWidth << 8) - pw;
            frameTime = (wrapWidth + 16 << 8) - pw;
            loopCount = pw;
            idleTimer = wrapWidth;
        }

        if (!scrollRedraw) return;

        idleTimer = (prevOverflow >> 8 >> 4 << 4) - 16;
        if (idleTimer < 0) {
            idleTimer = tileCols << 4;
        }

        if (debugFlags >> 8 < 0 || debugLevel >> 8 < 0) {
            drawTileStrip(bufferGraphics, byteCursor, idleTimer, 0, viewX >> 8, viewY >> 8, 1, tileRows + 1);
        } else {
            int ty = errorCode >> 12 << 4;
            int ynew = tileRows + 1 - (ty >> 4);
            int yold = tileRows + 1 - ynew;
            drawTileStrip(bufferGraphics, byteCursor, idleTimer, ty, viewX >> 8, viewY >> 8, 1, ynew);
            drawTileStrip(bufferGraphics, byteCursor, idleTimer, 0, viewX >> 8, (viewY >> 8) + (ynew << 4), 1, yold);
        }
    }

    /**
     * This is the vertical form of scrollRight. The new row is drawn at buffer row sleepTimer,
     * taken from world y viewY + tileRows * 16.
     */
    public final void scrollDown(int amt) {
        int oldView = viewY >> 8 >> 4;
        if (viewY + amt > batteryLevel) {
            amt = batteryLevel - viewY;
        }
        viewY += amt;
        boolean scrollRedraw = (oldView != viewY >> 8 >> 4);

        debugLevel -= amt;
        debugFlags += amt;
        errorCode += amt;
        if (debugFlags >> 8 > 0) {
            retryTimer = (tileRows << 12) - debugFlags;
            if (retryTimer >> 8 <= -16) {
                int prevHeight = -(retryTimer + 4096);
                debugLevel = (tileRows << 12) - prevHeight;
                debugFlags = prevHeight;
                errorCode = prevHeight + 4096;
                retryTimer = (tileRows << 12) - prevHeight;
                sleepTimer = 0;
            }
        }

        if ((debugFlags >> 8 >= 0) && scrollRedraw) {
            if (frameRate >> 8 < 0 || frameSkip >> 8 < 0) {
                drawTileStrip(bufferGraphics, byteCursor, 0, sleepTimer, viewX >> 8, (viewY >> 8) + (tileRows << 4), tileCols + 1, 1);
            } else {
                int tx = frameTime >> 12 << 4;
                int xcur = tileCols + 1 - (tx >> 4);
                int xold = tileCols + 1 - xcur;
                drawTileStrip(bufferGraphics, byteCursor, tx, sleepTimer, viewX >> 8, (viewY >> 8) + (tileRows << 4), xcur, 1);
                drawTileStrip(bufferGraphics, byteCursor, 0, sleepTimer, (viewX >> 8) + (xcur << 4), (viewY >> 8) + (tileRows << 4), xold, 1);
            }
            sleepTimer += 16;
        }
    }

    /**
     * This mirrors scrollDown. The redrawn buffer row is one tile above the old seam and wraps to
     * tileRows * 16.
     */
    public final void scrollUp(int amt) {
        int cur = viewY >> 12;

        if (viewY - amt < batteryLevel) {
            amt = viewY - batteryLevel;
        }

        viewY -= amt;

        boolean scrollRedraw = cur != viewY >> 12;
        int prevScroll = errorCode;
        debugLevel += amt;
        debugFlags -= amt;
        errorCode -= amt;

        if (retryTimer < tileRows << 12) {
            retryTimer += amt;
        }

        if (errorCode >> 8 <= 0) {
            int prevScroll2 = -errorCode;
            debugLevel = prevScroll2;
            debugFlags = (tileRows << 12) - prevScroll2;
            errorCode = (tileRows + 1 << 12) - prevScroll2;
            retryTimer = prevScroll2;
            sleepTimer = tileRows << 4;
        }

        if (scrollRedraw) {
            sleepTimer = (prevScroll >> 8 >> 4 << 4) - 16;
            if (sleepTimer < 0) {
                sleepTimer = tileRows << 4;
            }

            if (frameRate >> 8 < 0 || frameSkip >> 8 < 0) {
                drawTileStrip(bufferGraphics, byteCursor, 0, sleepTimer, viewX >> 8, viewY >> 8, tileCols + 1, 1);
            } else {
                int tx = frameTime >> 12 << 4;
                int xcur = tileCols + 1 - (tx >> 4);
                int xold = (tileCols + 1) - xcur;
                drawTileStrip(bufferGraphics, byteCursor, tx, sleepTimer, viewX >> 8, viewY >> 8, xcur, 1);
                drawTileStrip(bufferGraphics, byteCursor, 0, sleepTimer, (viewX >> 8) + (xcur << 4), viewY >> 8, xold, 1);
            }
        }
    }

    /**
     * Menus use a screen-sized buffer. The map uses one extra tile each way so that a partly
     * visible column and row fit.
     */
    public final void createBackBuffer() {
        if ((flags2 & 0x1000) == 4096) {
            bufferWidth = screenWidth;
            bufferHeight = screenHeight;
        } else {
            // Example: memoryLevel 10 gives 10 * 16 + 16 = 176 px.
            bufferWidth = (memoryLevel << 4) + 16;
            bufferHeight = (signalLevel << 4) + 16;
        }

        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = backBuffer.getGraphics();
    }

    public final void releaseBuffers() {
        screenGraphics = null;
        bufferGraphics = null;
        backBuffer = null;
    }

    /**
     * Draws a tilesH by tilesW block of 16x16 map tiles into gfx, starting at (destX, destY).
     * data[tiles] holds the map width in its top 16 bits. The low 16 bits of data[tiles + 1] index
     * the tileset entry, and its top byte selects the map bytes in dataBlocks.
     */
    public final void drawTileStrip(Graphics gfx, int tiles, int destX, int destY, int offsetX, int offsetY, int tilesW, int tilesH) {
        short mapWidth = (short) ((data[tiles + 0] & ~0xFFFF) >> 16);
        short tilesetEntry = (short) ((data[tiles + 1] & 0x0000FFFF) >> 0);
        lineSpacing = (short) ((data[tilesetEntry + 0] & ~0xFFFF) >> 16);
        byte[] tileMap = dataBlocks[(byte) ((data[tiles + 1] & ~0xFFFFFF) >> 24)];
        images[lineSpacing].getHeight();
        // Map index of the first tile. The column wraps modulo clipW and the row is scaled by
        // mapWidth. Example: offsetX 200 and offsetY 48 with clipW 32 and mapWidth 40 give 12 + 3
        // * 40 = 132.
        int mi = (offsetX >> 4) % clipW + (offsetY >> 4) * mapWidth;
        int startX = destX;

        for (int h = 0; h < tilesH; h++) {
            int pos = startX;
            for (int w = 0; w < tilesW; w++) {
                // Indexes outside the map are read as -1, so the edges of the map draw nothing
                // instead of throwing.
                byte tile = mi + w >= 0 && mi + w < tileMap.length ? tileMap[mi + w] : (byte) -1;
                if (tile != -1) {
                    // tileset is 8 tiles of 16 pixels per row
                    int ox = (tile & 0x3F & 7) << 4;
                    int oy = (tile & 0x3F) >> 3 << 4;
                    gfx.setClip(pos, destY, 16, 16);
                    // The clip is one cell wide, and the whole tileset is shifted so that only the
                    // chosen cell lands inside it. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    gfx.drawImage(images[lineSpacing], pos - ox, destY - oy, 20);
                }

                pos += 16;
            }

            destY += 16;
            // Moves down one map row, keeping the same starting column.
            mi += mapWidth;
        }

    }

    public final void restartLevel() throws Exception {
        startNewGame();
        initGameData();
        // 16384 is the 0x4000 state bit.
        flags2 = 16384;
        hudFlags = 0;
        gameStarted = true;
        updateState();
    }

    public final void safeUpdate() {
        try {
            saveConfig();
            releaseResources2();
            hideMenu();
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * The state bits are tested in the order 0x2000, 0x1000, 0x4000, the same as every dispatcher,
     * so only the first set bit counts.
     */
    public final void updateState() throws Exception {
        try {
            if ((flags2 & 0x2000) != 0) {
                startGame();
            } else if ((flags2 & 0x1000) != 0) {
                startMenu();
            } else if ((flags2 & 0x4000) != 0) {
                runSplash();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public final void tickState() {
        try {
            if ((flags2 & 0x2000) != 0) {
                exitGame();
            } else if ((flags2 & 0x1000) != 0) {
                leaveMenu();
            } else if ((flags2 & 0x4000) != 0) {
                endSplash();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public final void enterPause(boolean load) {
        try {
            actionPending = 0;
            elapsedTicks = 0;
            if (load != false) {
                System.out.println("p3");
                if ((flags2 & 0x2000) != 0) {
                    try {
                        System.out.println("p4");
                        initResources();
                    } catch (Exception ex) {
                    }
                }
            } else {
                System.out.println("p10");
            }
            dirty2 = true;
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public final void onResumeOrPause(boolean resume) {
        try {
            System.out.println("currentMenu: " + currentMenu2 + " | " + screenState + " | " + lastChoice + " | " + cameraShift);
            actionPending = 0;
            elapsedTicks = 0;

            if (resume == false) {
                if ((0x2000 & flags2) != 0 && ((screenState != 0 || lastChoice != 0 || cameraShift != 3))) {
                    System.out.println("p2");
                    try {
                        enterPause(true);
                    } catch (Exception ex1) {
                        stop();
                        ((MIDlet) midlet).notifyDestroyed();
                        return;
                    }
                } else {
                    System.out.println("p11");
                    if ((0x1000 & flags2) != 0 && (0x1800 & flags2) != 6144 && currentMenu2 != 9) {
                        System.out.println("p12");

                        charVisible = false;
                    }
                }
            } else {
                System.out.println("RESUME 1");
                if ((0x1000 & flags2) != 0 && (0x1800 & flags2) != 6144 && currentMenu2 != 9) {
                    System.out.println("RESUME 2");
                    charVisible = true;
                }
            }
            dirty2 = true;
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public final void changeState(int nextScreen) throws Exception {
        try {
            // The old state is not left when both 0x1000 and 0x800 are set (6144).
            if (((flags2 & 0x1800) != 6144)) {
                tickState();
            }
            System.gc();
            flags2 = nextScreen;
            updateState();
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public final void updateFrame2(int i) throws Exception {
        if (animating) return;
        // hudFlags adds up the elapsed milliseconds once a game has started.
        if (gameStarted) hudFlags += i;
        try {
            if ((flags2 & 0x2000) != 0) {
                updateFrame(i);
            } else if ((flags2 & 0x1000) != 0) {
                updateAnimation(i);
            } else if ((flags2 & 0x4000) != 0) {
                updateSplash(i);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public final void dispatchKey(int kc, int keys) throws Exception {
        try {
            if ((flags2 & 0x2000) != 0) {
                handleKeyPressed(kc, keys);
            } else if ((flags2 & 0x1000) != 0) {
                handleKey(kc, keys);
            } else if ((flags2 & 0x4000) != 0) {
                handleSplashKey(kc, keys);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public final void dispatchMenuKey(int kc, int keys) {
        try {
            if ((flags2 & 0x2000) != 0) {
                handlePointer(kc, keys);
            } else if ((flags2 & 0x1000) != 0) {
                resetInputState();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    public final void paintState() {
        if(animating) return;
        try {
            if((flags2&0x2000)!=0){
                renderFrame();
            }
            else if((flags2&0x1000)!=0){
                renderMenu();
            }
            else if((flags2&0x4000)!=0){
                paintSplash();
            }
        } catch (Exception ex) {
        } catch (Error e) {}
    }

	public static final Image setLoadingImage(Image i0) {
        return spriteSheetE = i0;
    }

	public static final Image getTitleImage() {
        return spriteSheetA;
    }

	public static final Image getFontImage() {
        return spriteSheetB;
    }

    public static final Image setTitleImage(Image i0) {
        return spriteSheetA = i0;
    }

    public static final Image setFontImage(Image i0) {
        return spriteSheetB = i0;
    }

    public static final Image setIconImage(Image i0) {
        return spriteSheetC = i0;
    }

    public static final Image setCursorImage(Image i0) {
        return spriteSheetD = i0;
    }

    public static final Image getLoadingImage() {
        return spriteSheetE;
    }

    public static final Image getIconImage() {
        return spriteSheetC;
    }

    public static final Image getCursorImage() {
        return spriteSheetD;
    }

	public static final short[] getPaletteA() {
        return glyphOffsetsAlt;
    }

	public static final short[] getPaletteB() {
        return glyphOffsets;
    }
}
