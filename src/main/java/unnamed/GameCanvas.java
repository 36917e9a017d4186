package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // Reads data.bin into big-endian 32-bit words.
    public final void select() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("data.bin"));
            System.out.println("dataStream: "+stream);
            int size = stream.readInt();
            System.out.println("nDataSize: "+size);
            // The array is created before the payload is read, so if readFully fails, data is left
            // as zeros rather than null.
            this.data = new int[size>>2];
            byte[] raw = new byte[size];
            stream.readFully(raw);
            // The top byte needs no mask because its sign bits are shifted out; the lower three
            // are masked to stop sign extension.
            for (int i = 0, wordCount = size>>2; i < wordCount; i++)
              this.data[i] = raw[i<<2] << 24
                | (raw[(i<<2) + 1]&0xFF) << 16
                | (raw[(i<<2) + 2]&0xFF) << 8
                | raw[(i<<2) + 3]&0xFF;
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public final void setFrameSpeed() {
        // Every accessor below indexes data, so they throw NullPointerException until select()
        // runs again.
        this.data = null;
    }
    // Reads the index-th 16-bit entry of a table whose first half-word is its length.
    public final int readPacked(int ptr, int index) {
      // Incrementing skips the length half-word. Index 0 is the low half of word ptr, index 1 the
      // high half of ptr+1, and index 2 the low half of ptr+1.
      if ((++index&1) != 0)
        return this.data[ptr + (index>>1)] & 0xffff;
      return this.data[ptr + (index>>1)] >> 16 & 0xffff;
    }
    // Image reference: high half is the slot, low half the reference count.
    public final void loadImageRef(int ptr, boolean flag) throws Exception {
        // The count is the signed low half; the slot in the high half is kept by the masked
        // write-back below.
        int refCount = (short)((this.data[ptr] & 0xffff) >> 0);
        short id = (short)((this.data[ptr] & ~0xffff) >> 16);
        short fileId = (short)((this.data[ptr + 1] & 0xffff) >> 0);
        // The image is only loaded on the 0 to 1 transition, so nested references share one Image.
        if (0 == refCount++) {
            // The placeholder is loaded once and kept for the canvas's lifetime; drawPart draws it
            // for mirrored sprites.
            if (this.placeholderImage == null)
                this.placeholderImage = Image.createImage("/7a.png");
            // Slot 3 loads the "_160" variant of the file.
            if (id == 3)
                this.images[id] = Image.createImage("/"+Integer.toString(fileId)+"_160.png");
            else
                this.images[id] = Image.createImage("/"+Integer.toString(fileId)+".png");
        }
        int nMask = ~0xffff;
        this.data[ptr]
          = (this.data[ptr]&nMask)|(refCount << 0);
    }
    public final void releaseImageRef(int ptr) {
        int refCount = (short)((this.data[ptr] & 0xffff) >> 0);
        short id = (short)((this.data[ptr] & ~0xffff) >> 16);
        // The slot is cleared only when the last reference goes. The floor below keeps extra
        // releases from driving the count negative.
        if (--refCount == 0)
            this.images[id] = null;
        if (refCount < 0) refCount = 0;
        int nMask = ~0xffff;
        this.data[ptr]
          = (this.data[ptr]&nMask)|(refCount << 0);
    }
    /**
     * Layout of word ptr: high half is the file id (a dataBlocks2 slot, 0 to 2), low half the
     * count. The .dat file has the same length-prefixed format as data.bin.
     */
    public final void loadDatRef(int ptr) throws Exception {
        int refCount = (short)((this.data[ptr] & 0xffff) >> 0);
        if (0 == refCount++) {
            short fileId = (short)((this.data[ptr] & ~0xffff) >> 16);
            String name = Integer.toString(fileId)+".dat";
            DataInputStream stream
              = new DataInputStream(getClass().getResourceAsStream(name));
            int fileSize = stream.readInt();
            this.dataBlocks2[fileId] = new byte[fileSize];
            stream.readFully(this.dataBlocks2[fileId]);
            stream.close();
        }
        int nMask = ~0xffff;
        this.data[ptr]
          = (this.data[ptr]&nMask)|(refCount << 0);
    }
    public final void releaseDatRef(int ptr) {
        int refCount = (short)((this.data[ptr] & 0xffff) >> 0);
        // The block is dropped and a collection requested once the count reaches zero, to reclaim
        // the memory straight away.
        if (--refCount == 0) {
            short fileId = (short)((this.data[ptr] & ~0xffff) >> 16);
            this.dataBlocks2[fileId] = null;
            System.gc();
        }
        int nMask = ~0xffff;
        this.data[ptr]
          = (this.data[ptr]&nMask)|(refCount << 0);
    }
    // Map reference word: top byte is the slot, next byte the load count, low half the image reference.
    public final void incMapRef(int ptr) throws Exception {
        int refCount = (byte)((this.data[ptr + 1] & 0xff0000) >> 16);
        if (0 == refCount) {
            byte fileId = (byte)((this.data[ptr + 1] & ~0xffffff) >> 24);
            String name = Integer.toString(fileId) + ".map";
            DataInputStream stream
              = new DataInputStream(getClass().getResourceAsStream(name));
            int fileSize = stream.readInt();
            this.dataBlocks[fileId] = new byte[fileSize];
            stream.readFully(this.dataBlocks[fileId]);
            stream.close();
            short refOff = (short)((this.data[ptr+1] & (0xffff)) >> 0);
            loadImageRef(refOff, false);
            refCount++;
        }
        // Only the count byte is rewritten; the slot byte and the image offset are kept.
        int nMask = ~0xff0000;
        this.data[ptr + 1]
          = (this.data[ptr + 1]&nMask)|(refCount << 16);
    }
    public final void subMapRef(int ptr) {
        // The image reference is released before the map count is checked, on every call.
        short imgRefOff = (short)((this.data[ptr + 1] & (0xffff)) >> 0);
        releaseImageRef(imgRefOff);
        int refCount = (byte)((this.data[ptr + 1] & 0xff0000) >> 16);
        if (--refCount == 0) {
            byte fileId = (byte)((this.data[ptr + 1] & ~0xffffff) >> 24);
            this.dataBlocks[fileId] = null;
        }
        // The floor keeps the count byte from going negative when it is released at zero.
        if (refCount < 0) refCount = 0;
        int nMask = ~0xff0000;
        this.data[ptr + 1]
          = (this.data[ptr + 1]&nMask)|(refCount << 16);
    }
    /**
     * The low half of word ptr+1 is the offset of a .dat reference word.
     */
    public final void incShotCount(int ptr) throws Exception {
        loadDatRef((short)((this.data[ptr + 1] & (0xffff)) >> 0));
    }
    public final void encodeDir(int ptr) {
        releaseDatRef((short)((this.data[ptr + 1] & (0xffff)) >> 0));
    }
    /**
     * The high half of word ptr+2 is the offset of the image reference word this record draws
     * from.
     */
    public final void incRefChild(int ptr, boolean flag) throws Exception {
        short imgRefOff = (short)((this.data[ptr + 2] & ~0xffff) >> 16);
        loadImageRef(imgRefOff, flag);
    }
    public final void cloneShipColor(int ptr) {
        short imgRefOff = (short)((this.data[ptr + 2] & ~0xffff) >> 16);
        releaseImageRef(imgRefOff);
    }
    /**
     * Sprite record: word 0 holds the x and y offsets, word 1 the width and height, word 2 the
     * image reference offset (high) and ox (low), and word 3 oy (high). The sheet is drawn shifted
     * by (ox, oy) and clipped to the w by h box at (left, top), so only that region shows. For
     * example, x=10, x offset 5 and ox=40 give left=15, and the sheet is drawn at -25 so its
     * column 40 lands at 15.
     */
    public final void pasteSprite(int ptr, int x, int y) {
        int left = x + (short)((this.data[ptr + 0] & ~0xffff) >> 16);
        int top = y + (short)((this.data[ptr + 0] & (0xffff)) >> 0);
        short w = (short)((this.data[ptr + 1] & ~0xffff) >> 16);
        short h = (short)((this.data[ptr + 1] & (0xffff)) >> 0);
        short ox = (short)((this.data[ptr + 2] & (0xffff)) >> 0);
        short oy = (short)((this.data[ptr + 3] & ~0xffff) >> 16);
        short bptr = (short)((this.data[ptr + 2] & ~0xffff) >> 16);
        // The image slot is the high half of the reference word, the same slot loadImageRef fills.
        int imgType = (short)((this.data[bptr + 0] & ~0xffff) >> 16);
        drawPart(imgType, (left-ox), (top-oy), left, top, w, h, false);
    }
    /**
     * This is the mirror of pasteSprite: the x offset is subtracted, and the clip box extends w
     * pixels left of the anchor.
     */
    public final void pasteSpriteFlipped(int ptr, int x, int y) {
        int left = x - (short)((this.data[ptr + 0] & ~0xffff) >> 16);
        int top = y + (short)((this.data[ptr + 0] & (0xffff)) >> 0);
        short w = (short)((this.data[ptr + 1] & ~0xffff) >> 16);
        short h = (short)((this.data[ptr + 1] & (0xffff)) >> 0);
        short ox = (short)((this.data[ptr + 2] & (0xffff)) >> 0);
        short oy = (short)((this.data[ptr + 3] & ~0xffff) >> 16);
        short bptr = (short)((this.data[ptr + 2] & ~0xffff) >> 16);
        short imgType = (short)((this.data[bptr + 0] & ~0xffff) >> 16);
        // The sheet's right edge is placed ox pixels right of the anchor, which needs the image to
        // be loaded.
        int dstX = (left+(ox))-images[imgType].getWidth();
        int dstY = (top-(oy));
        int srcX = left-w;
        int srcY = top;
        drawPart(imgType, dstX, dstY, srcX, srcY, w, h, true);
    }
    /**
     * Slots 3 and 1 are drawn whole at the origin and ignore every position argument. Other slots
     * are drawn through a clip of the source box intersected with the
     * clipX/clipY/clipWidth/clipHeight2 window.
     */
    public final void drawPart(int imgType, int dstX, int dstY, int srcX, int srcY, int sizeX, int sizeY, boolean mirror) {
        // Slot 3 first clears the whole screen to black.
        if (imgType == 3) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0 ,0, screenWidth, screenHeight);
            screenGraphics.fillRect(0 ,0, screenWidth, screenHeight);
        }
        if (clipEnabled == true) {
            screenGraphics.setClip(0, 0, clipWidth, clipHeight2);
            screenGraphics.setColor(255,255,255);
            screenGraphics.fillRect(0, 0, clipWidth, clipHeight2);
        }
        if (imgType == 3 || imgType == 1) {
            screenGraphics.setClip(0, 0, clipWidth, clipHeight2);
            // 0x14 is Graphics.TOP | Graphics.LEFT, so the position is the image's top-left
            // corner.
            screenGraphics.drawImage(images[imgType], 0, 0, 0x14);
        } else {
            // Each edge is trimmed to the window; for example, srcX=-4, sizeX=20 and clipX=0 give
            // srcX=0 and sizeX=16.
            if (srcX < clipX) {
              sizeX -= clipX-srcX;
              srcX = clipX;
            }
            if (srcX + sizeX > clipX + clipWidth)
              sizeX = (clipX+clipWidth)-srcX;
            if (srcY < clipY) {
              sizeY -= clipY-srcY;
              srcY = clipY;
            }
            if (srcY + sizeY > clipY + clipHeight2)
              sizeY = (clipY+clipHeight2)-srcY;
            // A box trimmed to nothing is skipped, as is a slot whose image is not loaded.
            if (sizeX > 0 && sizeY > 0) {
                screenGraphics.setClip(srcX, srcY, sizeX, sizeY);
                
                if (images[imgType] != null) {
                  if (mirror) {
                      screenGraphics.drawImage(placeholderImage, dstX, dstY, 0x14);
                  } else {
                      screenGraphics.drawImage(images[imgType], dstX, dstY, 0x14);
                  }
                }
            }
        }
    }
    /**
     * The high half of word ptr+1 points at a table whose length half-word is the child count;
     * each entry is a sprite record offset.
     */
    public final void incChildrenRef(int ptr, boolean flag) throws Exception {
        short imgPtr = (short)((this.data[ptr + 1] & ~0xffff) >> 16);
        short numImgs = (short)((this.data[imgPtr + 0] & ~0xffff) >> 16);
        for (int i = 0; i < numImgs; i++) {
          int refChildOff = readPacked(imgPtr, i);
          incRefChild(refChildOff, flag);
        }
    }
    public final void subChildrenRef(int ptr) {
        short imgPtr = (short)((this.data[ptr + 1] & ~0xffff) >> 16);
        short numImgs = (short)((this.data[imgPtr + 0] & ~0xffff) >> 16);
        for (int i = 0; i < numImgs; i++) {
          int refChildOff = readPacked(imgPtr, i);
          cloneShipColor(refChildOff);
        }
    }
    /**
     * The low half of word ptr+1 points at a parallel table of position words (x high, y low), one
     * per child. The child at index "ignore" is skipped, so an out-of-range value such as -1 draws
     * them all.
     */
    public final void moveEachSprite(int ptr, int x, int y, int ignore) {
        short imgPtr = (short)((this.data[ptr + 1] & ~0xffff) >> 16);
        short spritesPtr = (short)((this.data[ptr + 1] & (0xffff)) >> 0);
        short numImgs = (short)((this.data[imgPtr + 0] & ~0xffff) >> 16);
        for (int i = 0; i < numImgs; i++) {
            if (i == ignore) continue;
            int refOff = readPacked(spritesPtr, i);
            int spriteRefOff = readPacked(imgPtr, i);
            int px = (short)((this.data[refOff + 0] & ~0xffff) >> 16);
            int py = (short)((this.data[refOff + 0] & (0xffff)) >> 0);
            pasteSprite(spriteRefOff, x + px, y + py);
        }
    }
    public final void moveEachSpriteFlipped(int ptr, int x, int y, int ignore) {
        short imgPtr = (short)((this.data[ptr + 1] & ~0xffff) >> 16);
        short spritesPtr = (short)((this.data[ptr + 1] & (0xffff)) >> 0);
        short numImgs = (short)((this.data[imgPtr + 0] & ~0xffff) >> 16);
        for (int i = 0; i < numImgs; i++) {
            if (i == ignore) continue;
            int refOff = readPacked(spritesPtr, i);
            int spriteRefOff = readPacked(imgPtr, i);
            int px = (short)((this.data[refOff + 0] & ~0xffff) >> 16);
            int py = (short)((this.data[refOff + 0] & (0xffff)) >> 0);
            // Child x offsets are subtracted so the group mirrors around x.
            pasteSpriteFlipped(spriteRefOff, x - px, y + py);
        }
    }
    
    public static GameEngine controller;
    public int[] data;
    /**
     * The slot ids stored in image reference words index this array, so they must be below 10.
     */
    public Image[] images = new Image[10];
    /**
     * These are the map slots used by incMapRef and subMapRef.
     */
    public byte[][] dataBlocks = new byte[2][];
    /**
     * These are the .dat slots used by loadDatRef and releaseDatRef.
     */
    public byte[][] dataBlocks2 = new byte[3][];
    public int mode;
    public long lastFrameTime;
    public boolean paused;
    public int screenWidth;
    public int screenHeight;
    public boolean leftHeld;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight2;
    public boolean rightHeld;
    public boolean confirmHeld;
    public int lineSpacing;
    public boolean gameStarted;
    public int swidth;
    public int sheight;
    public int keyState;
    public boolean waitingForKey;
    public byte[] cooldowns = new byte[8];
    public int[] itemSlots = new int[6];
    public int[] curValues = new int[6];
    public int[] leftMaxHealth = new int[6];
    public int[] layerOffsets = new int[2];
    public int[] cooldownIds = new int[6];
    public int[] cooldownTimers = new int[6];
    public int[] cooldownStages = new int[6];
    public int[] slotIds = new int[3];
    public int[] heldMasks = new int[3];
    public int[] heldLife = new int[3];
    public int[] cursorPosition = new int[3];
    public int[] scrollOffsets = new int[2];
    public int[] bulletYs = new int[2];
    public int[] activeTable;
    public String[] activeNames;
    public int[] cellFlags = new int[2];
    public boolean[] branchActive = new boolean[3];
    public int[] posX = new int[3];
    public int[] posY = new int[3];
    public int[] currentTarget = new int[3];
    public int[] goalTarget = new int[3];
    public int[] itemTimers = new int[3];
    public int[] hops = new int[3];
    public boolean[] itemVisible = new boolean[3];
    public int[] itemFrames = new int[3];
    public boolean[] doneFlags = new boolean[3];
    public int[] itemCounts = new int[3];
    public String[] creditLines;
    public String[] labelTexts;
    public String[] itemNames;
    public String[] cardNames;
    public String[] helpLines2;
    public String[] labels;
    public int[] actorIds = new int[3];
    public int[] actorTimers = new int[3];
    public byte[][] packedRows = new byte[3][15];
    public byte[] distance2 = new byte[15];
    public Sprite[] sprites = new Sprite[3];
    public int[] menuHeights = new int[3];
    public int[] delays = new int[3];
    public int[] actorStates = new int[3];
    public int[] eventQueue = new int[8];
    public boolean[] popupActive = new boolean[8];
    public int[] ballX = new int[8];
    public int[] ballY = new int[8];
    public int[] ballVelX = new int[8];
    public int[] ballVelY = new int[8];
    public int[][] frameTable = new int[4][4];
    public int[] heldIds = new int[16];
    public int[] heldTimes = new int[16];
    public byte actionPending;
    public byte cameraShift;
    public short elapsedTicks;
    public int bonusTotal;
    public boolean fading;
    public int fadeStart;
    public int fadeEnd;
    public byte fadeLevel;
    public int fadeTimer;
    public short flashLevel;
    public byte clockTicks;
    public int byteCursor;
    public short comboCount2;
    public int comboTimer;
    public int dropCounter;
    public int bonusPoints;
    public int levelNumber;
    public int columnCount;
    public int rowCount;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int moveStep;
    public boolean bossActive;
    public BitmapFont font;
    public int bossPhase;
    public int bossX;
    public int bossY;
    public int bossHealth;
    public boolean bossEnraged;
    public byte bossAttack;
    public int attackTimer;
    public int attackX;
    public int attackY;
    public int shakeX;
    public int shakeY;
    public int shakeTimer;
    public boolean paused2;
    public Sprite playerSprite;
    public int playerState;
    public boolean soundEnabled;
    public boolean dirty;
    public int animIndex;
    public int bulletSpeed;
    public int actionCode;
    public int slotFlags;
    public int bombCount;
    public int gold;
    public int lives;
    public int score;
    public boolean itemDropped;
    public boolean alarmed;
    public int menuCursor;
    public int menuTop;
    public String errorMessage;
    public boolean messageCentered;
    public int phaseTimer;
    public int coins;
    public int messageX;
    public int messageY;
    public String nameText;
    public int cursorPos;
    public int flags;
    public int bonus;
    public int creditsY;
    public boolean autoPlay;
    public int creditsSpeed;
    public int combo;
    public int maxCombo;
    public int kills;
    public int killTarget;
    public int timeLeft;
    public int timeLimit;
    public int hitCount;
    public int missCount;
    public int stageIndex;
    public int worldIndex;
    public int nextStage;
    public int selectedItem;
    public int selectedCard;
    public int cardCount;
    public int turnCount;
    public boolean gameOver;
    public int resultTimer;
    public int resultState;
    public byte damageFlags;
    public int distance;
    public int[] highScores;
    public int[] highLevels;
    public int[] highKills;
    public int[] highTimes;
    public int pressCount;
    public String[] labels2;
    public int[][] menuItems;
    public int[] menuIds;
    public int[] itemMap;
    public int[] menuKinds;
    public String[] lineTexts;
    public byte[] fileBytes;
    public int[] lineFlags;
    public String saveKey;
    public char[] charBuffer = new char[8];
    public byte screenState;
    public short visibleRows;
    public short firstRow;
    public short fontBaseline;
    public short fontStyle;
    public short lastRow;
    public int glyphStart;
    public int rowHeight;
    public int textX;
    public int textY;
    public boolean centered;
    public int listWidth;
    public boolean dirty2;
    public int listHeight;
    public int backgroundType;
    public int normalColor;
    public int highlightColor;
    public int lineCount2;
    public int scrollPos;
    public int scrollMax;
    public BitmapFont itemFont;
    public int lineGap;
    public int itemX;
    public int itemY;
    public int itemWidth;
    public byte titleState;
    public int titleX;
    public int titleY;
    public int titleTimer;
    public boolean titleVisible;
    public BitmapFont previousRenderer;
    public int charWidth;
    public int charHeight;
    public Image buffer;
    public Graphics backBuffer;
    public int bufferWidth;
    public int bufferHeight;
    public int drawOffsetX;
    public int drawOffsetY;
    public int frameRate;
    public int frameTime;
    public int debugFlags;
    public int retryTimer;
    public int idleTimer;
    public int sleepTimer;
    public int batteryLevel;
    public int signalLevel;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int scrollX;
    public int scrollY;
    public int scrollSpeedX;
    public int scrollSpeedY;
    public int fadeColor;
    public int fadeStep;
    public int loadStep;
    public int loadTotal;
    public Image placeholderImage = null;
    /**
     * The generator is seeded from the clock, so sequences differ between runs.
     */
    public Random random = new Random(System.currentTimeMillis());
    public Thread gameThread = null;
    public String[] keyNames = new String[9];
    public int backLayer = 0;
    public int frameCounter = 0;
    public int textColor;
    public int shadowColor;
    public BitmapFont currentFont;
    public static Image backImage;
    public static Image frontImage;
    public static Graphics backGraphics;
    public static Graphics frontGraphics;
    public int backColor;
    public int fontColor;
    private static Image spriteSheetA, spriteSheetB, spriteSheetC, spriteSheetD, spriteSheetE;
    private static final short[] glyphOffsets;
    private static final short[] altGlyphOffsets;
    public final int[] packedColors = {1048577, 2113541, 4211722, 1130501, 2187274, 4408330, 1267978, 2353932, 4423436,
            1305352, 2359050, 4980495};
    public final short[] spriteCoords = {0, 112, 48, 128, 64, 8, 96, 102, 192, 16, 48, 80, 80, 160, 32, 112, 144, 160,
            32, 112, 208, 160, 32, 96, 16, 304, 48, 32, 96, 304, 48, 32, 176, 308, 47, 32};
    // Each node: x, y and the indices of its four neighbours (-1 for none).
    public final short[][] mapNodes = {{69, 162, 11, 1, -1, -1}, {69, 228, 0, 2, -1, -1}, {69, 300, 1, -1, 8, 3},
            {128, 300, 10, -1, 2, 4}, {196, 300, 5, -1, 3, -1}, {196, 210, 6, 4, -1, -1}, {196, 133, -1, 5, 9, 7},
            {210, 133, -1, -1, 6, -1}, {32, 300, -1, -1, -1, 2}, {128, 133, -1, 10, 11, 6}, {128, 228, 9, 3, -1, -1},
            {69, 133, -1, 0, -1, 9}};
    public final byte[] keyOrder = {0, 9, 7, 1, 10, 5, 8, 3, 4};
    // Key codes of the digits 1 to 9.
    public final int[] digitKeyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57};
    public final short[] menuPositions = {20, 96, 102, 92, 215, 60, 82, 236, 150, 236, 212, 222, 16, 290, 125, 320, 218,
            318};
    public final int[] packedIcons = {16777266, 16777442, 16777514, 16777346, 16777522, 16777390, 16777470, 16777334,
            16777482, 16777502, 16777262, 16777438, 16777510, 16777342, 16777518, 16777386, 16777466, 16777330,
            16777478, 16777498, 134218074};
    public final int[] leftEdges = {238, 238, 234, 234};
    public final int[] rightEdges = {242, 242, 230, 230};
    public final int[] rowOffsets = {42, 218, 290, 122, 306, 166, 246, 110, 266, 286};
    public final int[] packedRects = {2162704, 2162720, 8454208, 4259968, 1114368, 4325888, 4326400, 4327424, 1183744,
            1187840};
    public final byte[] cellWidths = {8, 8, 8, 8, 8, 2, 2, 2, 2, 2};
    public final byte[] levelThresholds = {9, 14, 20};
    public final int[] titleTiles = {4192, 2832, 9296, 8768, 1600, 8224, 9232, 8272, 96};
    public final int[] menuTiles = {144, 9216, 8464, 9232, 8272, 8784, 896, 3088, 2448, 2064, 336, 2432, 5120, 5376};
    public final int[] gameTiles = {9296, 656, 8224, 8256, 8768, 656, 2448, 784, 784, 1792, 2448, 2176, 3344, 784, 144,
            4096, 5120, 5376, 5376, 256};
    public final int[] textColors = {16288817, 49152, 16711680, 0};
    public final String[] textFileNames = {"e_menu_text.txt", "e_string.txt", "e_credits.txt", "e_htp_rsk.txt"};
    private boolean clipEnabled;
    public boolean isBusy = false;
    public boolean isLoading = false;
    private static GameMIDlet midlet;
    /**
     * This is shared by every instance; drawPart draws all output through it.
     */
    public static Graphics screenGraphics;
    public boolean exitRequested = false;
    public static GameCanvas instance = null;
    public boolean transitionDone = false;
    public boolean inputLocked = false;
    public Vector pendingEvents = new Vector();
    public Vector eventQueue2 = new Vector();
    private boolean initialized = false;
    public static boolean debugMode = false;
    static
    {
        glyphOffsets = new short[] {
            0,   1,   4,   9,  13,  18,  23,  24,  26,  28,  33,  36,  38,  41,  42,  46,
           50,  53,  57,  61,  65,  69,  73,  77,  81,  85,  86,  87,  90,  93,  96, 100,
          108, 112, 116, 120, 124, 128, 132, 136, 139, 140, 144, 148, 152, 156, 160, 164,
          168, 172, 176, 180, 183, 187, 191, 196, 200, 204, 208, 211, 214, 217, 220, 224,
          226, 230, 234, 238, 242, 246, 250, 254, 258, 260, 262, 266, 269, 274, 278, 282,
          286, 290, 294, 298, 302, 306, 310, 315, 320, 324, 328, 332, 333, 337, 343, 347
        };
        altGlyphOffsets = new short[] {
            0,   1,   4,   9,  13,  18,  23,  24,  26,  28,  33,  36,  38,  41,  42,  46,
           50,  53,  57,  61,  65,  69,  73,  77,  81,  85,  86,  87,  90,  93,  96, 100,
          108, 112, 116, 120, 123, 127, 131, 135, 140, 144, 148, 152, 156, 160, 165, 169,
          173, 177, 181, 185, 188, 192, 197, 201, 205, 209, 214, 219, 224, 229, 233, 237,
          242, 264, 268, 272, 276, 279, 283, 287, 291, 296, 300, 304, 308, 312, 316, 321,
          325, 329, 333, 337, 341, 344, 348, 353, 357, 361, 365, 370, 375, 380, 385, 389,
          393, 399, 328, 332, 333, 337, 343, 347
        };
    }

}
