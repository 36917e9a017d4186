package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {

    
    public static SoundPlayer controller;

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

    public SpriteAnimation[] sprites = new SpriteAnimation[3];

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

    public SpriteAnimation playerSprite;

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

    public Image backBuffer;

    public Graphics bufferGraphics;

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

    private static GameMidlet midlet;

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

	public boolean animating;

	public int cursor;

	public int flags2;

	public int hudFlags;

	public byte[] keyBuffer = new byte[8];

	public int[] paletteB = new int[16];

	public boolean canSave;

	public int colSpacing;

	public int musicVolume;

	public int ammo;

	public int animPhase;

	public int savedLevelIndex;

	public int animOffset;

	public int bonus2;

	public int bestScore2;

	public short currentMenu2;

	public int glyphCount;

	public int fadeCount;

	public int leftOffset;

	public int bottomMargin;

    public int status;

    public int counter;

    public int timers[] = new int[3];

    public boolean itemActive[] = new boolean[3];

    public int delays2[] = new int[3];

    public int itemValues[] = new int[3];

    public int buffPos;

    public int offset;

    public int tick;

    public int step;

    public int scrollPixelX;

    public int lineCount;

    public int itemSpacing;

    public int colorB;

    public int clipHeight;

    public int bounceOffset;

    public int bounceLimit;

    public byte bounceDirection;

    public int charY;

    public int charAdvance;

    public boolean charVisible;

    public int menuAreaWidth;

    public final String resourceNames[] = {"e_menu_text.txt","e_string.txt","e_credits.txt","e_htp_rsk.txt"};

    public int timer;

    public int frameCount;

    public int tickCount;

    public int[] menuSpacing = new int[3];

    public int comboCount3;

    public int introStep;

    public int stepCount = 0;

    public final int[] levelMasks = {1048577, 2113541, 4211722, 1130501, 2187274, 4408330, 1267978, 2353932, 4423436,
            1305352, 2359050, 4980495};

public int gameState;

public int nextGameState;

public int stateTimer;

public int[] pairTargets = new int[2];

public int[] stateTable = new int[16];

public boolean loaded;

public int extraCount;

public int bestScore;

public int continueFlag;

public int leftSlot;

public int rightSlot;

public int bossSlot;

public int comboCount;

public int frameDelay;

public String statusText;

public int listX;

public int clipW;

public int clipH;

public final byte[] digitOrder = new byte[] {0, 9, 7, 1, 10, 5, 8, 3, 4};

public final int[] digitChars = new int[] {49, 50, 51, 52, 53, 54, 55, 56, 57};

/**
 * Each entry holds a command in its top byte (one of the CODE_ constants) and an argument in its
 * low 24 bits; e.g. 16777266 = 0x1000000 + 50 loads child 50 as an image, and the last entry
 * 134218074 = 0x8000000 + 346 loads map 346. The 21 entries must match the 21 used by loadStep,
 * preloadAssets and the loading bars.
 */
public final int[] actionCodes = new int[] {
	16777266, 16777442, 16777514, 16777346, 
	16777522, 16777390, 16777470, 16777334, 
	16777482, 16777502, 16777262, 16777438, 
	16777510, 16777342, 16777518, 16777386, 
	16777466, 16777330, 16777478, 16777498, 
	134218074};
 

static final int CODE_IMAGE = 0x1000000;

static final int CODE_MAP = 0x8000000;

static final int CODE_IMAGE2 = 0x2000000;

static final int CODE_HIDE_ALL = 0x10000000;

static final int CODE_SHOW_ALL = 0x20000000;


    public static final int    ATTACK_LEFT       = 1;

    public static final int    ATTACK_RIGHT        = 2;

    public static final int    GUARD_LEFT     = 3;

    public static final int    GUARD_RIGHT      = 4;

    public static final int    CONFIRM_COMMAND        = 5;

    public int pendingTimer;

    public int helpLines;


    public final byte[] pieceWeights = {0, 9, 7, 1, 10, 5, 8, 3, 4};

    public final int[] blockMasks = {2162704, 2162720, 8454208, 4259968, 1114368, 4325888, 4326400, 4327424, 1183744, 1187840};

    public final byte[] pieceWeightIndex = {8, 8, 8, 8, 8, 2, 2, 2, 2, 2};

  public int placeTimer;

  public int activeIndex;

  public int activeMask;
      // Blueprint assembly state
  public int activeMaxTime;

  public int activeTime;

  public int keyLabelCount;

  public int canStation;

  public int outroStep;

	public boolean ready;

	public int[] slotTimers = new int[3];

	public int[] slotStates = new int[3];

	public int[] slotScores = new int[3];

	public int[] queueTimes = new int[8];

	public int[] queueValues = new int[8];

	public int stage;

	public int level;

	public int blinkPhase;

	public int blinkCounter;

	public int highScore;

	public int toastColor;

	public int currentMenu;

	public int caretX;

	public final int[] iconIds = {42, 218, 290, 122, 306, 166, 246, 110, 266, 286};

	public final int[] itemCodes = {2162704, 2162720, 8454208, 4259968, 1114368, 4325888, 4326400, 4327424, 1183744, 1187840};

  public boolean adjustingClip;

  public int[] bossX2 = new int[3];

  public int[] energyLvl = new int[3];

  public int levelState;

  public int lastScore;

  public int bonusCount;

  public int roundCount;

  public int pendingAction;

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

  public final int[] iconsA = {238, 238, 234, 234};

  public final int[] iconsB = {242, 242, 230, 230};

  public final int[] colorTable = {16288817, 49152, 16711680, 0};

      public int lastChoice;

      public int shotCount;

      public boolean levelEnded;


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


    public int stateCounter;


    // Screen row at which the scrolled map is drawn
    public int mapTop;


    // Visible map size in tiles
    public int tileRows;


    public int tileCols;


    // Width of the wrapping back buffer in pixels
    public int wrapWidth;


    /**
     * Fixed 8.8 screen x at which buffer column 0 appears. frameRate is the width of that part.
     */
    public int frameSkip;


    public int loopCount;


    /**
     * Fixed 8.8 offset below mapTop at which buffer row 0 appears. debugFlags is the height of
     * that part.
     */
    public int debugLevel;


    /**
     * Fixed 8.8 buffer y shown at mapTop. retryTimer is the height of that part.
     */
    public int errorCode;


    public int scrollTargetX;


    public int memoryLevel;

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
        if (0 == refCount++) {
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
        }
        // Only the count byte is rewritten; the slot byte and the image offset are kept.
        int nMask = ~0xff0000;
        this.data[ptr + 1]
          = (this.data[ptr + 1]&nMask)|(refCount << 16);
    }

    public final void subMapRef(int ptr) {
        // The image reference, taken with the first load, goes with the last release.
        short imgRefOff = (short)((this.data[ptr + 1] & (0xffff)) >> 0);
        int refCount = (byte)((this.data[ptr + 1] & 0xff0000) >> 16);
        if (--refCount == 0) {
            releaseImageRef(imgRefOff);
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
     * SpriteAnimation record: word 0 holds the x and y offsets, word 1 the width and height, word 2 the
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


	public final void setChildrenVisible(int index, boolean visible) throws Exception
	{
		// The high 16 bits of data[index] give the index of a child list, and the high 16 bits of
		// that entry give the child count. The short cast makes values above 0x7FFF negative, and
		// a negative count runs no iterations.
		short child = (short)((data[index + 0] & 0xFFFF0000) >> 16);
		short childCount = (short)((data[child + 0] & 0xFFFF0000) >> 16);

		for (int i = 0; i < childCount; i++)
		{
			incChildrenRef(readPacked(child, i), visible);
		}

	}


	public final void hideChildren(int index)
	{
		short child = (short)((data[index + 0] & 0xFFFF0000) >> 16);
		short childCount = (short)((data[child + 0] & 0xFFFF0000) >> 16);

		for (int i = 0; i < childCount; i++)
		{
			subChildrenRef(readPacked(child, i));
		}

	}


	public final int nextRandom()
	{
		return this.random.nextInt();
	}


	public final void show()
	{
		System.out.println("_system_Show()");
		// Restarting the frame clock means the time spent hidden is not counted as one long frame.
		this.lastFrameTime = System.currentTimeMillis();
		this.onResumeOrPause(true);
	}


	public final void hide()
	{
		this.onResumeOrPause(false);
	}


	private void measureText()
	{
		int maxWidth = 0;
		int lineHeight = this.currentFont.lineHeight();

		for (int i = 0; i < 9; i++)
		{
			int w;
			if ((w = this.currentFont.measureString(this.keyNames[i], 0, this.keyNames[i].length())) > maxWidth)
			{
				maxWidth = w;
			}
		}

		// Both overlay images are sized to the widest of the 9 key names by one line height, so
		// every keyNames entry must be non-null first. An all-empty set gives width 0, which
		// Image.createImage rejects.
		this.leftOffset = maxWidth;
		this.bottomMargin = lineHeight;
	}


	public final void initGraphics() throws Exception
	{
		currentFont = new BitmapFont();
		this.currentFont.resetMaxWidth();
		this.measureText();
		if (this.screenWidth - (this.leftOffset << 1) < this.leftOffset >> 1)
		{
			this.measureText();
		}

		backImage = Image.createImage(this.leftOffset, this.bottomMargin);
		frontImage = Image.createImage(this.leftOffset, this.bottomMargin);
		backGraphics = backImage.getGraphics();
		frontGraphics = frontImage.getGraphics();
		backGraphics.setClip(0, 0, this.leftOffset, this.bottomMargin);
		frontGraphics.setClip(0, 0, this.leftOffset, this.bottomMargin);
	}


	public final void releaseGraphics()
	{
		this.setOverlays(0, 0);
		backImage = null;
		frontImage = null;
	}


	public final void drawLabel(Graphics graphics, int index, boolean front)
	{
		Graphics previousScreen = screenGraphics;
		// The shared screenGraphics is swapped for the overlay image's Graphics so the font draws
		// into the label. Both it and the canvas clip are restored afterwards.
		screenGraphics = graphics;
		screenGraphics.setClip(0, 0, this.leftOffset, this.bottomMargin);
		screenGraphics.setColor(128, 128, 128);
		screenGraphics.drawRect(0, 0, this.leftOffset, this.bottomMargin);
		screenGraphics.setColor(this.backColor);
		screenGraphics.fillRect(1, 1, this.leftOffset - 1, this.bottomMargin);
		this.currentFont.setRgbColor(this.fontColor);
		this.setClip(0, 0, this.leftOffset, this.bottomMargin);
		// The low 16 bits of the overlay id select keyNames. For example, 589826 = 0x00090002
		// selects keyNames[2]. Flags 5 centre the text both ways in the label.
		this.currentFont.drawString(this.keyNames[index & '\uffff'], 0, this.keyNames[index & '\uffff'].length(), (this.leftOffset >> 1) + 1, (this.bottomMargin >> 1) + 2, 5);
		screenGraphics = previousScreen;
		this.setClip(0, 0, this.screenWidth, this.screenHeight);
	}


	public final void setOverlays(int backId, int frontId)
	{
		this.backLayer = backId;
		this.frameCounter = frontId;
		if (this.backLayer != 0 && backImage != null)
		{
			this.drawLabel(backGraphics, this.backLayer, false);
		}

		if (this.frameCounter != 0 && frontImage != null)
		{
			this.drawLabel(frontGraphics, this.frameCounter, true);
		}

	}


	public final void drawOverlays(boolean repaint)
	{
		screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.currentMenu2 == 0 && this.screenState == 0 && (this.flags2 == 4097 || this.flags2 == 4098))
		{
			screenGraphics.setColor(0);
			// The strip uses backImage's height, so it requires initGraphics to have run.
			screenGraphics.fillRect(0, this.screenHeight - backImage.getHeight(), this.screenWidth, backImage.getHeight());
		}

		if (this.backLayer != 0)
		{
			// 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which pin the two labels to the lower
			// screen corners.
			screenGraphics.drawImage(backImage, 0, this.screenHeight, 36);
		}

		if (this.frameCounter != 0)
		{
			screenGraphics.drawImage(frontImage, this.screenWidth, this.screenHeight - 1, 40);
		}

	}


	public final int mapOverlayKey(int key)
	{
		if (key == -6 && this.backLayer != 0)
		{
			return this.backLayer;
		}
		else
		{
			// Soft-key codes -6 and -7 are replaced by the id of the label shown on that side.
			// Otherwise the key is returned unchanged.
			return key == -7 && this.frameCounter != 0 ? this.frameCounter : key;
		}
	}


	public final void refresh()
	{
		// serviceRepaints blocks until paint returns, so exitRequested is set for exactly that one
		// synchronous paint.
		this.exitRequested = true;
		super.repaint();
		super.serviceRepaints();
		this.exitRequested = false;

	}


	/**
	 * Record layout: version 7, 8 chars, 14 scalars, 16 palette values, bestScore2, giving 40
	 * big-endian ints (160 bytes). loadConfig reads in this exact order, so any change must be
	 * made in both methods and needs a new version number.
	 */
	public final void saveConfig()
	{
		int[] values = new int[88];
		int idx = 0;

		values[idx++] = 7; // save version
		for (int i = 0; i < 8; ++i)
			values[idx++] = this.charBuffer[i];

		values[idx++] = this.rightHeld ? 1 : 0;
		values[idx++] = this.cursor;
		values[idx++] = this.fadeLevel;
		values[idx++] = 0;
		values[idx++] = this.soundEnabled ? 1 : 0;
		values[idx++] = this.canSave ? 1 : 0;
		values[idx++] = this.colSpacing;
		values[idx++] = this.musicVolume;
		values[idx++] = this.ammo;
		values[idx++] = this.animPhase;
		values[idx++] = this.savedLevelIndex;
		values[idx++] = this.animOffset;
		values[idx++] = this.combo;
		values[idx++] = this.bonus2;

		for (int i = 0; i < 16; ++i)
			values[idx++] = this.paletteB[i];

		values[idx++] = this.bestScore2;

		byte[] bytes = new byte[idx << 2];
		for (int i = 0; i < idx; ++i)
		{
			int v = values[i];
			int off = i << 2;
			bytes[off] = (byte)(v >> 24);
			bytes[off + 1] = (byte)(v >> 16);
			bytes[off + 2] = (byte)(v >> 8);
			bytes[off + 3] = (byte)v;
		}

		try
		{
			RecordStore store;
			// The config store only ever holds record 1, which is added on the first save and
			// overwritten afterwards. Failures are ignored, so a failed save leaves the previous
			// record.
			if ((store = RecordStore.openRecordStore("config", true)).getNumRecords() == 0)
				store.addRecord(bytes, 0, bytes.length);
			else
				store.setRecord(1, bytes, 0, bytes.length);
			
			store.closeRecordStore();
		}
		catch(Exception e)
		{
			
		}
	}


	public final void loadConfig()
	{
		// The fields reset here are the defaults that the fallback branches below write back.
		this.resetState();
		this.resetSave();

		int src = 0;
		// The buffer holds 88 ints, more than the 160 bytes written, and the tail stays zero. If
		// the record is larger than the buffer, getRecord throws, and the second catch writes
		// fresh defaults.
		byte[] bytes = new byte[352];
		int[] values = new int[88];

		try
		{
			RecordStore store;
			(store = RecordStore.openRecordStore("config", false)).getRecord(1, bytes, src);
			store.closeRecordStore();
		}
		catch(RecordStoreNotFoundException rsnfe)
		{
			this.saveConfig();
			return;
		}
		catch(Exception e)
		{
			this.resetState();
			this.resetSave();
			this.saveConfig();
			return;
		}

		for (int i = 0; i < 88; ++i)
		{
			int off = i << 2;
			values[i] = (bytes[off] << 24) | ((bytes[off + 1] & 0xFF) << 16)
					| ((bytes[off + 2] & 0xFF) << 8) | (bytes[off + 3] & 0xFF);
		}

		src = 0;

		int version = values[src++];
		// An unknown version is overwritten with the defaults set at the top. charBuffer is not
		// reset there, so it keeps its in-memory value.
		if (version != 7)
		{
			this.saveConfig();
			return;
		}

		for (int i = 0; i < 8; ++i)
			this.charBuffer[i] = (char)values[src++];

		this.rightHeld = values[src++] != 0;
		this.cursor = values[src++];
		this.fadeLevel = (byte)values[src++];
		src++; // reserved slot, always saved as 0
		this.soundEnabled = values[src++] != 0;
		this.canSave = values[src++] != 0;
		this.colSpacing = values[src++];
		this.musicVolume = values[src++];
		this.ammo = values[src++];
		this.animPhase = values[src++];
		this.savedLevelIndex = values[src++];
		this.animOffset = values[src++];
		this.combo = values[src++];
		this.bonus2 = values[src++];

		for (int i = 0; i < 16; ++i)
			this.paletteB[i] = values[src++];

		this.bestScore2 = values[src];
	}


	public final void fillRectColor(int x, int y, int w, int h, int color)
	{
		screenGraphics.setColor(color);
		screenGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight2);
		screenGraphics.fillRect(x, y, w, h);
	}


	public final void drawRectColor(int x, int y, int w, int h, int color)
	{
		screenGraphics.setColor(color);
		screenGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight2);
		screenGraphics.drawRect(x, y, w, h);
	}


	public final int indexOfChar(String text, int from, int to, char c)
	{
		for (; from < to && text.charAt(from) != c; ++from)
			;

		// Returns `to` when c is not found.
		return from;
	}


	public final void setClip(int x, int y, int w, int h)
	{
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = w;
		this.clipHeight2 = h;
	}


	public final void start() throws Exception
	{
		// paused acts as an "initialised" flag: setup runs only on the first call after
		// construction or after stop(). The screen size is fixed at 128x160 rather than read from
		// the canvas.
		if (!this.paused)
		{
			debugMode = true;
			// The player's state is static: the sounds are loaded once, and stop() only halts it.
			if (controller == null) {
				controller = new SoundPlayer();
				String[] soundNames = new String[14];
				for (int i = 0; i < 14; i++)
					soundNames[i] = "/s" + i + ".mid";
				controller.loadResources(soundNames);
			}
			controller.setRunning(true);
			this.screenWidth = 128;
			this.screenHeight = 160;
			this.clipX = 0;
			this.clipY = 0;
			this.clipWidth = this.screenWidth;
			this.clipHeight2 = this.screenHeight;
			this.select();
			this.loadConfig();
			this.restartLevel();
			this.initGraphics();
			this.paused = true;
			this.gameThread = new Thread(this);
			this.gameThread.start();
			// Once only: the canvas stays current while the MIDlet is paused, and setting it again
			// makes the host send showNotify and then hideNotify.
			Display.getDisplay(midlet).setCurrent(this);
		}
	}


	public final void stop()
	{
		if (this.paused)
		{
			this.tickState();
			this.safeUpdate();
			this.releaseGraphics();
			this.setFrameSpeed();
			controller.setRunning(false);
			// Ends the game thread that start() began.
			debugMode = false;
			// Clearing the flag makes the next start() rebuild everything.
			this.paused = false;
		}

	}


	public final void resetState()
	{
		this.soundEnabled = false;
		this.fadeLevel = -1;
		this.canSave = false;
		this.colSpacing = 0;
		this.musicVolume = 0;
		this.bonusTotal = 0;
		this.ammo = 0;
		this.animPhase = 0;
		this.savedLevelIndex = 0;
		this.animOffset = 0;
		this.combo = 0;
		this.bonus2 = 0;

		for (int i = 0; i < 16; ++i)
		{
			this.paletteB[i] = 0;
		}

		this.bestScore2 = 0;
	}


	public final void resetSave()
	{
		this.rightHeld = false;
		this.cursor = 2;
	}


	public final void runSplash() throws Exception
	{
		System.out.println("SPLASH START");
		this.incRefChild(20, false);
		this.incRefChild(26, false);
		this.incRefChild(30, false);
		this.highScores = new int[2];
		this.highLevels = new int[8];
		this.highKills = new int[8];
		this.highTimes = new int[8]; 

		for (int i = 0; i < 8; i++)
		{
			// highTimes are fixed point with 8 fraction bits. The integer part starts at
			// getAbsScroll() % 8, which is negative when the scroll is negative.
			this.highTimes[i] = (this.getAbsScroll() % 8) << 8;
		}

		this.highLevels[0] = 8;
		this.highKills[0] = 27;
		this.highLevels[1] = 16;
		this.highKills[1] = 89;
		this.highLevels[2] = 17;
		this.highKills[2] = 161;
		this.highLevels[3] = 41;
		this.highKills[3] = 122;
		this.highLevels[4] = 85;
		this.highKills[4] = 122;
		this.highLevels[5] = 109;
		this.highKills[5] = 113;
		this.highLevels[6] = 137;
		this.highKills[6] = 96;
		this.highLevels[7] = 157;
		this.highKills[7] = 113;
		this.highScores[0] = 42;
		this.highScores[1] = 35;
		this.pressCount = 0;
		this.loadItemsFont(false);
		this.cameraShift = 1;
		// The current font is swapped for the item font here, and endSplash must restore it.
		this.previousRenderer = this.currentFont;
		this.currentFont = this.itemFont;
		this.rightHeld = false;
		System.out.println("SPLASH END");
	}


	public final void endSplash()
	{
		this.highScores = null;
		this.cloneShipColor(26);
		this.cloneShipColor(30);
		this.cloneShipColor(20);
		this.currentFont = this.previousRenderer;
		this.itemFont = null;
	}


	public final void advanceSplashAngles(int delta)
	{
		for (int i = 0; i < 8; i++)
		{
			// delta * 4 / 3 is added per call, and the value resets to 0, not modulo, once the
			// integer part reaches 8. For example, 1792 (7.0) plus seven steps of delta 30 gives
			// 2072, which becomes 0.
			this.highTimes[i] += (delta * 4) / 3;
			if (this.highTimes[i] >> 8 >= 8)
			{
				this.highTimes[i] = 0;
			}
		}
	}


	public final void updateSplash(int delta) throws Exception
	{
		this.pressCount += delta;
		this.advanceSplashAngles(delta);
		// Each 3000 ms of accumulated delta advances the stage, and any overshoot is dropped. From
		// 1, the label appears at stage 3 (about 6 s) and the state changes at stage 4 (about 9
		// s).
		if (this.pressCount > 3000)
		{
			this.pressCount = 0;
			this.cameraShift++;
			if (this.cameraShift == 3)
			{
				this.setOverlays(589826, 0);
			}

			if (this.cameraShift > 3)
			{
				this.refresh();
				this.changeState(4098);
			}
		}

	}


    /**
     * Each data entry packs two signed 16-bit values, a high half and a low half. cameraShift 1 to
     * 3 picks the entry pair. The subtraction binds before >> 1, so the whole difference is
     * halved: screen 128 with halves 40 and 20 gives x 34.
     */
    public final void paintSplash() {
        clipEnabled = true;
        setClip(0, 0, screenWidth, screenHeight);
        fillRectColor(0, 0, screenWidth, screenHeight, 0xffffff);
        setClip(0, 0, screenWidth, screenHeight);
        switch (cameraShift) {
            case 1:
                pasteSprite(26, screenWidth - (short) ((data[27] & 0xffff0000) >> 16) - (short) ((data[26] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((data[27] & 65535) >> 0) >> 1);
                break;
            case 2:
                pasteSprite(30, screenWidth - (short) ((data[31] & 0xffff0000) >> 16) - (short) ((data[30] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((data[31] & 65535) >> 0) >> 1);
                break;
            case 3:
                pasteSprite(20, screenWidth - (short) ((data[21] & 0xffff0000) >> 16) - (short) ((data[20] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((data[21] & 65535) >> 0) >> 1);
        }
        // clipEnabled is set only while the splash is being drawn.
        clipEnabled = false;
    }


    /**
     * 42 and 35 are the '*' and '#' key codes; either one sets leftHeld and jumps straight to
     * state 4098. Key 589832 only sets animating. Any other key advances to the next splash, and
     * after the third one the splash ends.
     */
    public final void handleSplashKey(int key, int action) throws Exception {
        System.out.println("splash_KeyPressed_");
        //Cheats active
        if (key != 589832 && (key == 42 || key == 35)) {
            System.out.println("-= CHEATS ENABLED! =-");
            leftHeld = true;
            changeState(4098);
            return;
        }
        if (key == 589832) {
            animating = true;
            return;
        }
        pressCount = 0;
        cameraShift++;
        if (cameraShift > 3) {
            refresh();
            changeState(4098);
        }
    }


    // Reads the next unsigned byte of the given data block
    public final int readByteAt(int index) {
        // Advances the shared cursor buffPos, so reads from different blocks move the same
        // position. Reading past the end of a block throws ArrayIndexOutOfBoundsException.
        int b;
        if ((b = dataBlocks2[index][buffPos++]) < 0) b += 256;
        return b;
    }


    public final int getAbsScroll() {
        return Math.abs(nextRandom());
    }


    /**
     * Draws a downward triangle with rows 5, 3 and 1 pixels wide, its top row at y. f adds rows 9
     * and 7 pixels wide above it.
     */
    public final void drawArrow(int x, int y, int color, boolean f) {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(color);
        if (f) {
            screenGraphics.drawLine(x - 2, y - 2, x + 6, y - 2);
            screenGraphics.drawLine(x - 1, y - 1, x + 5, y - 1);
        }
        screenGraphics.drawLine(x, y, x + 4, y);
        screenGraphics.drawLine(x + 1, y + 1, x + 3, y + 1);
        screenGraphics.drawLine(x + 2, y + 2, x + 2, y + 2);
    }


    /**
     * Draws an upward triangle with its tip at (x + 2, y) and a 5-pixel base at y + 2.
     */
    public final void drawSmallArrow(int x, int y, int color) {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(color);
        screenGraphics.drawLine(x, y + 2, x + 4, y + 2);
        screenGraphics.drawLine(x + 1, y + 1, x + 3, y + 1);
        screenGraphics.drawLine(x + 2, y, x + 2, y);
    }


    /**
     * Returns 0 for an empty or non-numeric line. Spaces around the number are trimmed before
     * parsing.
     */
    public final int readIntLine(DataInputStream dis) {
        int s = 0;
        String str = readLine(dis);
        try {
            if (str.length() > 0)
                s = Integer.parseInt(str.trim());
        } catch (Exception e) {
        }
        return s;
    }


    /**
     * Each byte maps to one char from 0 to 255. '\r' is dropped, and '\n' ends the line and is
     * consumed. On end of stream or a read error the partial line is discarded and "" returned, so
     * "" does not tell a blank line from the end.
     */
    public final String readLine(DataInputStream dis) {
        String s = "";
        boolean lloop = true;
        char c2;
        do {
            if (!lloop) {
                break;
            }
            try {
                int i = dis.readByte();
                if (i < 0) c2 = (char) (i + 256);
                else c2 = (char) i;
                if (c2 == '\n' || c2 == '\r') {
                    if (c2 == '\n') {
                        lloop = false;
                    }
                } else {
                    s += c2;
                }
            } catch (Exception e) {
                s = "";
                lloop = false;
            }
        } while (true);
        return s;
    }


    /**
     * Fills strings[0..j-1] from resourceNames[i], one line per slot, with readLine's byte and
     * line-ending rules. Reading stops after j lines, after 4096 bytes or at end of stream, and
     * unlike readLine a final line with no '\n' is kept. Slots never reached stay null.
     */
    public final void loadText(String strings[], int i, int j) throws Exception {
        System.out.println("game_LoadText IN");
        boolean flag = false;
        int k = 0;
        for (int l = 0; l < j; l++) {
            strings[l] = null;
        }

        System.gc();
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(resourceNames[i]).toString()));
        char c2;
        int n = 4096;
        do {
            if (flag) {
                break;
            }
            if (strings[k] == null) {
                strings[k] = "";
            }
            try {
                int j0 = dis.readByte();
                if (j0 < 0) c2 = (char) (j0 + 256);
                else c2 = (char) j0;
                n--;
                if ((c2 == '\n' || c2 == '\r'))
                {
                    if (c2 == '\n') k++;
                } else strings[k] += c2;
                if (n == 0 || k >= j) flag = true;
            } catch (Exception ex) {
                flag = true;
            }
        } while (true);
        dis.close();
        System.gc();
    }


    /**
     * data[i] is the start offset and the low half of data[i + 1] indexes an entry whose high half
     * picks the block. The block holds a label count, a menu count, then for each menu a kind
     * byte, an ignored byte, an item count and four bytes per item. The label text comes from the
     * first text resource, not from the block.
     */
    public final void loadMenu(int i) throws Exception {
        System.out.println((new StringBuffer()).append("menu_LoadMenu_ : ").append(i).toString());
        incShotCount(i);
        int j = (short) ((data[i + 1] & 65535) >> 0);
        short word0 = (short) ((data[j + 0] & 0xffff0000) >> 16);
        this.buffPos = (data[i + 0] & ~0) >> 0;
        int l = 0;
        l = readByteAt(word0);
        labels2 = new String[l];

        loadText(labels2, 0, l);
        int i1 = readByteAt(word0);
        menuIds = new int[i1];
        itemMap = new int[i1];
        menuKinds = new int[i1];
        menuItems = new int[i1][];
        for (int j1 = 0; j1 < i1; j1++) {
            int k1 = readByteAt(word0);
            int l1 = readByteAt(word0);
            menuKinds[j1] = k1;
            int i2 = readByteAt(word0);
            menuItems[j1] = new int[i2 * 4];
            for (int j2 = 0; j2 < i2; j2++) {
                int k2 = readByteAt(word0);
                int l2 = readByteAt(word0);
                int i3 = readByteAt(word0);
                int j3 = readByteAt(word0);
                menuItems[j1][j2 * 4 + 0] = k2;
                menuItems[j1][j2 * 4 + 1] = l2;
                // The third and fourth item bytes are stored swapped: slot 2 gets the fourth byte
                // and slot 3 the third.
                menuItems[j1][j2 * 4 + 2] = j3;
                menuItems[j1][j2 * 4 + 3] = i3;
            }
        }
        // Needs at least two menus, with an item in menu 1. Slot 2 of that item is forced to 2
        // when saving is allowed and to 0 otherwise, overriding the block.
        menuItems[1][2] = canSave ? 2 : 0;
        updateVibrationOption();
        updateSoundOption();
    }


    public final void startNewGame() throws Exception {
        dirty2 = true;
        screenState = 0;
        incRefChild(2, false);
    }


    public final void hideMenu() {
        cloneShipColor(2);
    }


    public final void updateAnimation(int dt) throws Exception {
        // Caps the step at 100 ms so a long stall cannot jump the scroll or the bounce.
        if (dt > 100) dt = 100;
        if ((flags2 & 0x1800) != 6144) {
            advanceSplashAngles(dt);
            if (rightHeld && currentMenu2 != 9 && charVisible) {
                System.out.println("playSound TITLE");
                controller.play(13, true);
                charVisible = false;
            }
        }
        if (screenState == 0) {
            resetInputState();
        }
        if (screenState >= 3) {
            return;
        }
        int j1;
        int l1;
        // charY and scrollPixelX carry 8 fraction bits. At lineCount2 3072 the text rises 12
        // pixels a second, or four times that while actionPending is 2. A 50 ms step moves 3072 *
        // 50 / 1000 = 153, about 0.6 pixel.
        if (centered) {
            // The line ring is menuAreaWidth rounded down to whole rows, for example 100 for a
            // width of 105 and rows of 10.
            l1 = (menuAreaWidth / rowHeight) * rowHeight;
            j1 = lineCount2;
            if (actionPending == 2) {
                j1 <<= 2;
            }
            j1 = (j1 * dt) / 1000;
            charY -= j1;
            // Once a full row has scrolled off, the next line is drawn into the ring at
            // scrollPixelX, which wraps at l1.
            if (charY >> 8 <= -rowHeight) {
                charY = 0;
                drawLines(scrollPixelX, fadeCount + (listHeight - charAdvance) / rowHeight, 1);
                fadeCount++;
                scrollPixelX += rowHeight << 8;
                if (scrollPixelX >> 8 >= l1) {
                    scrollPixelX -= l1 << 8;
                }
                // After the last line the scroll stops and ends through handleKey with 589829.
                if (fadeCount >= lineCount) {
                    centered = false;
                    handleKey(589829, 0);
                    return;
                }
            } else {
                drawLines(-(listHeight << 8), fadeCount + (listHeight - charAdvance) / rowHeight, 1);
            }
            return;
        }
        elapsedTicks += dt;
        if (screenState != 1) {
            if (bounceDirection == 1) {
                // bounceOffset swings between -5 and bounceLimit + 5 pixels at 3/256 pixel per ms,
                // about 1.2 pixels per 100 ms step.
                bounceOffset += dt * 3;
                if (bounceOffset >> 8 > bounceLimit + 5) {
                    bounceDirection = 0;
                }
            } else {
                bounceOffset -= dt * 3;
                if (bounceOffset >> 8 < -5) {
                    bounceDirection = 1;
                }
            }
            // Holding a direction repeats the move once more than 400 ms have built up.
            if (elapsedTicks > 400) {
                if (actionPending == 1) {
                    moveSelectionUp();
                    return;
                } else if (actionPending == 2) {
                    moveSelectionDown();
                    return;
                }
            }
            return;
        }

        // In state 1 a held direction moves the list at most one row per 100 ms.
        if (elapsedTicks <= 100) {
            return;
        }
        elapsedTicks = 0;
        l1 = (menuAreaWidth / rowHeight) * rowHeight;
        if (actionPending == 1) {
            if (fadeCount > 0) {
                fadeCount--;
                scrollPixelX -= rowHeight << 8;
                if (scrollPixelX >> 8 < 0) {
                    scrollPixelX = (l1 - rowHeight) << 8;
                }
                drawLines(scrollPixelX, fadeCount, 1);
            }
            return;
        }
        // Scrolling down stops once the bottom visible row is the last line.
        if (actionPending != 2 || (fadeCount + listHeight / rowHeight) >= lineCount) {
            return;
        }
        // The new bottom row lies listHeight, rounded to whole rows, past scrollPixelX, wrapped
        // into the ring.
        j1 = scrollPixelX + ((listHeight / rowHeight) * rowHeight << 8);
        if (j1 >= l1 << 8) {
            j1 -= l1 << 8;
        }
        drawLines(j1, fadeCount + listHeight / rowHeight, 1);
        fadeCount++;
        scrollPixelX += rowHeight << 8;
        if (scrollPixelX >> 8 >= l1) {
            scrollPixelX -= l1 << 8;
        }
    }


    public final void loadItemsFont(boolean bold) throws Exception {
        System.out.println("menu_LoadItemsFont_");
        itemFont = new BitmapFont();
        itemFont.resetMaxWidth();
        if (bold) {
            Font.getFont(64, 0, 8);
        } else {
            Font.getFont(64, 0, 8);
        }

        // Rows are the 12-pixel line height minus 2, so 10 pixels. listHeight is the space left
        // after 4 pixels and bottomMargin, in whole rows: 150 on a 160-pixel screen with no
        // margin.
        clipHeight = itemFont.getLineHeight();
        lineGap = 0;
        clipHeight -= 2;
        rowHeight = clipHeight + lineGap;
        listHeight = ((screenHeight - 4 - bottomMargin) / rowHeight) * rowHeight;
        normalColor = 0xffffff;
        colorB = 0xffffff;
        if ((flags2 & 0x1800) == 6144) {
            // With both 0x1800 bits set, 68 / 10 gives 7 visible rows; otherwise 5.
            visibleRows = (short) (68 / rowHeight);
            visibleRows++;
        } else {
            visibleRows = (short) (68 / rowHeight - 1);
        }
        firstRow = 0;
    }


    public final void startMenu() throws Exception {
        System.out.println("p6");
        itemSpacing = 4;
        centered = false;
        screenState = 0;
        lineCount2 = 3072;
        fontStyle = -1;
        System.out.println("MENU START !!!!");
        loadItemsFont(true);
        // The previous font is saved before the menu font replaces it, and leaveMenu restores it.
        previousRenderer = currentFont;
        currentFont = itemFont;
        backColor = 9052467;
        fontColor = 0xffffff;
        loadMenu(356);
        if ((flags2 & 0x1800) == 6144) {
            processCommand(80, 10);
        } else {
            createBackBuffer();
            charVisible = true;
            processCommand(80, 0);
            // backgroundType records that image 8 is loaded so it is not loaded twice. leaveMenu
            // releases it and resets the type to -1.
            if (backgroundType != 8) {
                backgroundType = 8;
                incRefChild(8, false);
            }
            if ((flags2 & 0x1002) == 4098) {
                System.out.println("p7");
                incRefChild(14, false);
                pushMenu(9);
            } else {
                charVisible = true;
            }
        }
        actionPending = 0;
        elapsedTicks = 0;
        dirty2 = true;
    }


    /**
     * Releases the images startMenu loads and restores the font it replaced.
     */
    public final void leaveMenu() {
        if (screenState == 1) {
            clearDocument();
        }
        if (menuItems != null) {
            clearMenuData();
            itemFont = null;
        }
        currentFont = previousRenderer;
        if ((flags2 & 0x1800) != 6144) {
            releaseBuffers();
            controller.stopPlayback();
            if (backgroundType == 8) {
                cloneShipColor(8);
            }
            backgroundType = -1;
        }
        if ((flags2 & 0x1004) == 4100 || (flags2 & 0x1002) == 4098) {
            cloneShipColor(14);
        }
    }


    public final void closeMenu() {
        refresh();
    }


    // Bitmap font used for the menu items
    final class BitmapFont {
        public int red;
        public int green;
        public int blue;
        public int maxWidth;

        public final void resetMaxWidth() {
            maxWidth = 0;
        }

        /**
         * Only the red component is checked. Zero selects the sheet from getTitleImage, any other
         * value the one from getFontImage.
         */
        public final void setColor(int r, int g, int b) {
            if (r == 0) {
                GameCanvas.setLoadingImage(GameCanvas.getTitleImage());
                return;
            }
            GameCanvas.setLoadingImage(GameCanvas.getFontImage());
        }

        public final void setColorRgb(int rgb) {
            setColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        }

        /**
         * Each line takes as many space-separated words as fit in width. A single word too wide is
         * cut one character at a time. Returns rows times (12 + linespacing), so 3 rows with
         * spacing 2 give 42, and leaves the widest row in maxWidth.
         */
        public final int wrapHeight(String text, int start, int length, int width, int linespacing) {
            int idx = start;
            int chareos = start + length;
            int totalHeight = 0;
            maxWidth = 0;

            while (true) {
                while (idx < chareos && text.charAt(idx) == ' ') {
                    idx++;
                }
                if (idx >= chareos) {
                    break;
                }

                int lineEnd = indexOfChar(text, idx, chareos, ' ');
                while (lineEnd < chareos - 1) {
                    int nextEnd = indexOfChar(text, lineEnd + 1, chareos, ' ');
                    int candidateWidth = measureWidth(text, idx, nextEnd - idx);
                    if (candidateWidth > width) {
                        break;
                    }
                    lineEnd = nextEnd;
                }
                int actualWidth = measureWidth(text, idx, lineEnd - idx);
                while (actualWidth > width) {
                    lineEnd--;
                    actualWidth = measureWidth(text, idx, lineEnd - idx);
                }
                // Not even one character fits: drawWrapped stops here too.
                if (idx >= lineEnd) {
                    break;
                }
                if (maxWidth < actualWidth) {
                    maxWidth = actualWidth;
                }

                idx = lineEnd;
                totalHeight += getLineHeight() + linespacing;
            }
            return totalHeight;
        }

        /**
         * Lines must break exactly as in wrapHeight, or the vertical offset taken from it will not
         * match the lines drawn.
         */
        public final void drawWrapped(String text, int start, int length, int width, int x, int y, int flags, int linespacing) {
            int idx = start;
            int chareos = start + length;
            // vertical alignment of the whole block
            if ((flags & 0xc) != 0) {
                int blockHeight = wrapHeight(text, start, length, width, linespacing);
                if ((flags & 4) != 0) {
                    y -= blockHeight >> 1;
                } else if ((flags & 8) != 0) {
                    y -= blockHeight;
                }
                // The vertical bits are cleared once applied to the block, so drawAligned does not
                // shift each line again.
                flags &= 3;
            }

            while (true) {
                while (idx < chareos && text.charAt(idx) == ' ') {
                    idx++;
                }
                if (idx >= chareos) {
                    break;
                }

                int lineEnd = indexOfChar(text, idx, chareos, ' ');
                while (lineEnd < chareos - 1) {
                    int nextEnd = indexOfChar(text, lineEnd + 1, chareos, ' ');
                    int candidateWidth = measureWidth(text, idx, nextEnd - idx);
                    if (candidateWidth > width) {
                        break;
                    }
                    lineEnd = nextEnd;
                }

                while (measureWidth(text, idx, lineEnd - idx) > width) {
                    lineEnd--;
                }
                // Trailing spaces are not drawn, but idx still moves on to lineEnd.
                int trimEnd = lineEnd;
                while (trimEnd > idx && text.charAt(trimEnd - 1) == ' ') {
                    trimEnd--;
                }
                if (idx >= trimEnd) {
                    break;
                }

                drawAligned(text, idx, trimEnd - idx, x, y, flags);
                idx = lineEnd;
                y += getLineHeight() + linespacing;
            }
        }

        /**
         * Flag 1 centres on x and 2 right-aligns. Flag 4 centres on y and 8 bottom-aligns, using
         * the 12-pixel line height.
         */
        public final void drawAligned(String text, int start, int length, int x, int y, int flags) {
            int width = measureWidth(text, start, length);
            int height = getLineHeight();
            if ((flags & 1) != 0) {
                x -= width >> 1;
            } else if ((flags & 2) != 0) {
                x -= width;
            }
            if ((flags & 4) != 0) {
                y -= height >> 1;
            } else if ((flags & 8) != 0) {
                y -= height;
            }
            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight2);
            screenGraphics.setColor(red, green, blue);
            // Anchor 20 has no effect, since drawSubstring always draws in mode 0 starting at x.
            drawSubstring(screenGraphics, text, start, length, x, y, 20);
        }

        public final int measureWidth(String text, int start, int length) {
            String sub = text.substring(start, start + length);
            return drawGlyphs(null, sub, 0, 0, -1);
        }

        public final int getLineHeight() {
            return 12;
        }

        // The names the callers use for the members above.
        public final void drawString(String text, int start, int length, int x, int y, int flags) { drawAligned(text, start, length, x, y, flags); }
        public final void drawSubstring(String text, int start, int length, int x, int y, int flags) { drawAligned(text, start, length, x, y, flags); }
        public final int stringWidth(String text, int start, int length) { return measureWidth(text, start, length); }
        public final int measureString(String text, int start, int length) { return measureWidth(text, start, length); }
        public final int lineHeight() { return getLineHeight(); }
        public final int getHeight() { return getLineHeight(); }
        public final void setColor(int rgb) { setColorRgb(rgb); }
        public final void setRgbColor(int rgb) { setColorRgb(rgb); }
        public final void selectStyle(int style) { setColor(style, 0, 0); }
        public final int drawTo(Graphics g, String s, int x, int y, int mode) { return drawGlyphs(g, s, x, y, mode); }

        public final void drawSubstring(Graphics g, String text, int start, int length, int x, int y, int flags) {
            String sub = text.substring(start, start + length);
            drawGlyphs(g, sub, x, y, 0);
        }

        // mode -1 only measures, mode > 0 centres the text on that x
        public final int drawGlyphs(Graphics g, String s, int x, int y, int mode) {
            int totalWidth = 0;
            int charWidth = 4;
            boolean draw = true;
            int maxGlyphWidth = 4;
            int len = s.length() - 1;
            int clipX = 0, clipY = 0, clipW = 128, clipH = 160;
            if (g != null) {
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipW = g.getClipWidth();
                clipH = g.getClipHeight();
            }
            // The four glyph sheets load on first use. An IOException is swallowed; if the first
            // load fails the title sheet stays null and the next call tries again.
            if (GameCanvas.getTitleImage() == null) {
                try {
                    GameCanvas.setTitleImage(Image.createImage("/fb.png"));
                    GameCanvas.setFontImage(Image.createImage("/fbw.png"));
                    GameCanvas.setIconImage(Image.createImage("/fb_ok.png"));
                    GameCanvas.setCursorImage(Image.createImage("/fbw_ok.png"));
                    GameCanvas.setLoadingImage(GameCanvas.getFontImage());
                } catch (IOException e) {
                }
            }
            draw = (mode <= 0);
            // Glyphs sit one pixel below y.
            y += 1;
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i <= len; i++) {
                    char ch;
                    switch (ch = s.charAt(i)) {
                        case 'm':
                        case 'w':
                        case 'M':
                        case 'W':
                        case '&':
                        case 'x':
                        case '#':
                        case '*':
                        case '%': {
                            charWidth = 5;
                            break;
                        }
                        case '1':
                        case '[':
                        case ']':
                        case '<':
                        case '>':
                        case 'T':
                        case '\\':
                        case 'l':
                        case '+':
                        case '-':
                        case '=':
                        case '^':
                        case '\"': {

                            charWidth = 3;
                            break;
                        }
                        case 'i':
                        case 'j':
                        case ',':
                        case '(':
                        case ')':
                        case '`': {
                            charWidth = 2;
                            break;
                        }
                        case 'I':
                        case '\'':
                        case ':':
                        case '.':
                        case ';':
                        case '!':
                        case '|': {
                            charWidth = 1;
                            break;
                        }
                        case '@': {
                            charWidth = 8;
                            break;
                        }
                        case '\u00c3':
                        case '\u00d2':
                        case '\u00e3':
                        case '\u00f2': {
                            charWidth = 3;
                            break;
                        }
                        case '\u00c6':
                        case '\u00cc':
                        case '\u00d4':
                        case '\u00d8':
                        case '\u00d9':
                        case '\u00da':
                        case '\u00db':
                        case '\u00de':
                        case '\u00e6':
                        case '\u00ec':
                        case '\u00f4':
                        case '\u00f8':
                        case '\u00f9':
                        case '\u00fa':
                        case '\u00fb': {
                            charWidth = 5;
                            break;
                        }
                        case '\u00fe': {
                            charWidth = 6;
                            break;
                        }
                        default:
                            charWidth = maxGlyphWidth;
                    }
                    char c;
                    // Characters below 32 or above 128 become '?', except 192 to 255, which come
                    // from the accented sheets.
                    if (ch > 128 || ch < 32) {
                        if (ch > 191 && ch < 256) {
                            c = ch;
                        } else {
                            c = 63;
                        }
                    } else {
                        c = ch;
                    }
                    if (c == 32) {
                        if (draw && mode != -1) {
                            x += 4;
                        } else {
                            totalWidth += 4;
                        }
                    } else {
                        if (draw && mode != -1) {
                            // Each glyph is clipped to a charWidth by 9 cell, and the whole sheet
                            // is drawn shifted so only that glyph shows. The clip is restored
                            // after each glyph.
                            g.clipRect(x, y, charWidth, 9);
                            if (c > 191) {
                                // Accented glyphs come from the icon image when the background
                                // sheet is the title image, and from the cursor image otherwise.
                                Image img = GameCanvas.getLoadingImage() == GameCanvas.getTitleImage() ? GameCanvas.getIconImage() : GameCanvas.getCursorImage();
                                if (c < 198) {
                                    // The index is c - 160 up to 197, c - 159 from 198 and c - 158
                                    // from 230. So 197 reads entry 37, 198 reads entry 39, and 230
                                    // reads entry 72.
                                    g.drawImage(img, x - GameCanvas.getPaletteA()[c - 127 - 33], y, 0);
                                } else if (c < 230) {
                                    g.drawImage(img, x - GameCanvas.getPaletteA()[c - 126 - 33], y, 0);
                                } else {
                                    g.drawImage(img, x - GameCanvas.getPaletteA()[c - 125 - 33], y, 0);
                                }
                            } else {
                                g.drawImage(GameCanvas.getLoadingImage(), x - GameCanvas.getPaletteB()[c - 33], y, 0);
                                g.setClip(clipX, clipY, clipW, clipH);
                                // The underscore is drawn a second time 2 pixels to the left,
                                // which widens it.
                                if (c == '_') {
                                    g.clipRect(x - 2, y, charWidth, 9);
                                    g.drawImage(GameCanvas.getLoadingImage(), x - GameCanvas.getPaletteB()[c - 33] - 2, y, 0);
                                }
                            }
                            g.setClip(clipX, clipY, clipW, clipH);
                        }
                        // 'A' to '`' take one extra pixel of spacing
                        if (c >= 65 && c <= 96) {
                            if (draw && mode != -1) {
                                x += charWidth + 2;
                            } else {
                                totalWidth += charWidth + 2;
                            }
                        } else {
                            if (draw && mode != -1) {
                                x += charWidth + 1;
                            } else {
                                totalWidth += charWidth + 1;
                            }
                        }
                    }
                    // Reset so a character with no listed width falls back to 4.
                    charWidth = 4;
                }
                // Modes 0 and -1 stop after one pass; only mode > 0 reaches the drawing pass.
                if (draw) {
                    break;
                }
                x = mode - (totalWidth >> 1);
                draw = true;
            }

            if (mode != -1) {
                g.setClip(clipX, clipY, clipW, clipH);
            }
            return totalWidth;
        }
    }


    public final void processCommand(int cmd, int param) throws Exception {
        System.out.println("menu_ProcessCommand_ cmd " + cmd + " | param " + param);

        if (cmd == 80) {
            this.isBusy = true;
            pushMenu(param);
        }

        if (cmd == 125) {
            this.rightHeld = false;
            updateVibrationOption();
            handleKey(589829, 0);
        }

        if (cmd == 124) {
            this.rightHeld = true;
            updateVibrationOption();
            this.charVisible = true;
            handleKey(589829, 0);
        }

        if (cmd == 100) {
            this.bonusTotal = 0;
            this.comboCount3 = 0;
            this.bonus = 0;
            if (this.leftHeld) {
                pushMenu(12);
                return;
            }
            this.introStep = 0;
            this.flags = this.levelMasks[this.introStep];
            if (this.canSave) {
                pushMenu(8);
                this.itemMap[this.menuIds[this.fontStyle]] = 1;
                return;
            }
            refresh();
            changeState(8192);
            return;
        }

        if (cmd == 123) {
            closeMenu();
            changeState(8192);
            return;
        }

        if (cmd == 101) {
            pushMenu(1);
        }

        if (cmd == 102) {
            this.dirty2 = true;
            this.screenState = 8;
            setOverlays(0, 589829);
            return;
        }

        if (cmd == 107) {
            if (!this.canSave) {
                this.bonus = 0;
                this.bonusTotal = 0;
                this.introStep = 1;
                this.comboCount3 = 0;
                this.flags = this.levelMasks[this.introStep];
                closeMenu();
                changeState(8192);
                return;
            }
            pushMenu(7);
            this.itemMap[this.menuIds[this.fontStyle]] = 1;
        }

        if (cmd == 122) {
            this.bonus = 0;
            this.bonusTotal = 0;
            this.introStep = 1;
            this.comboCount3 = 0;
            this.flags = this.levelMasks[this.introStep];
            closeMenu();
            changeState(8192);
            return;
        }

        if (cmd == 106) {
            restoreState();
            this.flags = this.levelMasks[this.introStep];
            closeMenu();
            changeState(8193);
            return;
        }

        // level selection commands
        if (cmd >= 130 && cmd <= 141) {
            this.introStep = cmd - 130;
            this.comboCount3 = 0;
            this.bonusTotal = 0;
            this.flags = this.levelMasks[this.introStep];
            closeMenu();
            changeState(8192);
            return;
        }

        if (cmd == 103) {
            pushMenu(3);
        }

        if (cmd == 90) {
            this.fontStyle -= 2;
            pushMenu(param);
        }

        if (cmd == 104) {
            this.isBusy = true;
            showDocument(3, false);
        }

        if (cmd == 105) {
            this.isBusy = true;
            showDocument(2, true);
            this.scrollPixelX = this.listHeight - this.rowHeight << 8;
        }

        if (cmd == 126) {
            restoreView();
        }

        if (cmd == 127) {
            pushMenu(6);
            this.itemMap[this.menuIds[this.fontStyle]] = 1;
        }

        if (cmd == 121) {
            leaveMenu();
            preloadAssets();
            closeMenu();
            changeState(4097);
        }

        if (cmd == 117) {
            pushMenu(4);
            this.itemMap[this.menuIds[this.fontStyle]] = 1;
        }

        if (cmd == 118) {
            this.bestScore2 = 0;
            saveConfig();
            handleKey(589829, 0);
        }

        if (cmd == 120) {
            this.animating = true;
            return;
        }

        if (cmd == 119) {
            handleKey(589829, 0);
        }

        if (cmd == 111 || cmd == 112) {
            this.soundEnabled = !this.soundEnabled;
            updateSoundOption();

            if ((this.flags2 & 6144) == 6144) {
                this.itemMap[this.menuIds[this.fontStyle]] = this.soundEnabled ? 1 : 2;
            } else {
                this.itemMap[this.menuIds[this.fontStyle]] = this.soundEnabled ? 0 : 1;
            }

            adjustSelection();
        }

        if (cmd == 113 || cmd == 114) {
            this.rightHeld = !this.rightHeld;
            updateVibrationOption();
            if ((this.flags2 & 6144) == 6144) {
                this.itemMap[this.menuIds[this.fontStyle]] = this.rightHeld ? 3 : 4;
            } else {
                this.itemMap[this.menuIds[this.fontStyle]] = this.rightHeld ? 2 : 3;
            }
            adjustSelection();

            if ((this.flags2 & 6144) != 6144) {
                if (this.rightHeld) {
                    this.charVisible = true;
                    return;
                }
                controller.stopPlayback();
            }
        }
    }


    public final void updateSoundOption() {
        this.menuItems[3][2] = this.soundEnabled ? '\u0002' : '\u0000';
        this.menuItems[3][6] = this.soundEnabled ? (char)'\u0000' : '\u0002';
        this.menuItems[10][6] = this.soundEnabled ? '\u0002' : '\u0000';
        this.menuItems[10][10] = this.soundEnabled ? (char)'\u0000' : '\u0002';
        saveConfig();
    }


    public final void updateVibrationOption() {
        this.menuItems[3][10] = this.rightHeld ? 2 : 0;
        this.menuItems[3][14] = this.rightHeld ? 0 : 2;
        this.menuItems[10][14] = this.rightHeld ? 2 : 0;
        this.menuItems[10][18] = this.rightHeld ? 0 : 2;
        // The effects follow the setting as the music does: a disabled player refuses every play().
        if (this.rightHeld) {
            controller.enable();
        } else {
            controller.disable();
        }
        saveConfig();
    }


    public final void pushMenu(int menuId) {
        this.fontStyle++;
        this.currentMenu2 = (short) menuId;
        this.fontBaseline = (short) (this.menuItems[this.currentMenu2].length / 4);
        if (this.fontStyle == 0) {
            if (this.currentMenu2 == 10) {
                setOverlays(589825, 589829);
            } else {
                setOverlays(589825, 589828);
                if (this.currentMenu2 == 0)  this.charVisible = true;
            }
        } else {
            if (this.currentMenu2 == 9) {
                setOverlays(589825, 589828);
            } else {
                setOverlays(589825, 589829);
            }
        }
        this.menuIds[this.fontStyle] = menuId;
        this.firstRow = 0;
        adjustSelection();
        this.dirty2 = true;
        this.isBusy = false;
    }


    // Moves the selection onto a selectable item and scrolls the list so it stays visible.
    public final void adjustSelection() {
        while (this.menuItems[this.currentMenu2][this.itemMap[this.menuIds[this.fontStyle]] * 4 + 2] < 2) {
            this.itemMap[this.menuIds[this.fontStyle]]++;
            if (this.itemMap[this.menuIds[this.fontStyle]] > this.fontBaseline - 1) this.itemMap[this.menuIds[this.fontStyle]] = 0;
        }

        while (this.menuItems[this.currentMenu2][this.firstRow * 4 + 2] == 0) {
            this.firstRow++;
            if (this.firstRow >= this.fontBaseline) this.firstRow = 0;
        }

        int visible = this.visibleRows;
        if (this.currentMenu2 != 0)   visible -= 2;

        if (this.itemMap[this.menuIds[this.fontStyle]] < this.firstRow) {
            this.firstRow = (short) this.itemMap[this.menuIds[this.fontStyle]];
        } else {
            int k = this.firstRow;
            int count = 1;
            while (k != this.itemMap[this.menuIds[this.fontStyle]]) {
                if (this.menuItems[this.currentMenu2][k * 4 + 2] != 0) count++;
                k++;
                if (k >= this.fontBaseline) k = 0;
            }
            if (count > visible) {
                int remaining = count - visible;
                while (remaining > 0) {
                    this.firstRow++;
                    if (this.firstRow >= this.fontBaseline) this.firstRow = 0;
                    if (this.menuItems[this.currentMenu2][this.firstRow * 4 + 2] != 0) remaining--;
                }
            }
        }

        this.bounceOffset = -512;
        this.bounceLimit = (this.labels2[this.menuItems[this.currentMenu2][this.itemMap[this.menuIds[this.fontStyle]] << 2]].length() - 16) * 7;
        this.bounceDirection = 0;
    }


    public final void loadDocument(int docIndex) throws Exception {
        this.flashLevel = 0;
        System.out.println("LOAD BAR 0");
        this.isLoading = true;
        repaint();
        serviceRepaints();
        System.out.println("menu_LoadDoc IN");
        System.gc();
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + this.resourceNames[docIndex]));
        int offset = 0;
        this.glyphCount = 0;
        this.glyphStart = 4096;
        this.fileBytes = new byte[4096];
        System.out.println("LOAD BAR 8");
        this.flashLevel = 8;
        this.isLoading = true;
        repaint();
        serviceRepaints();
        try {
            stream.readFully(this.fileBytes);
        } catch (Exception e1) { }

        this.lineCount = parseDocument(true);
        System.out.println("LOAD BAR 16");
        this.flashLevel = 16;
        this.isLoading = true;
        repaint();
        serviceRepaints();
        this.lineTexts = new String[this.lineCount];
        this.lineFlags = new int[this.lineCount];
        parseDocument(false);
        System.out.println("LOAD BAR 21");
        this.flashLevel = 21;
        this.isLoading = true;
        repaint();
        serviceRepaints();
        this.fadeCount = 0;
        this.fileBytes = null;
        stream.close();
        System.gc();
        this.isLoading = false;
        this.flashLevel = 0;
    }


    public final void clearDocument() {
        this.lineTexts = null;
        this.lineFlags = null;
        this.centered = false;
        this.screenState = 0;
        this.normalColor = 16777215;
        this.colorB = 16777215;
    }


    public final void showDocument(int docIndex, boolean centered) throws Exception {
        this.itemSpacing = 4;
        closeMenu();
        this.normalColor = 16777215;
        this.colorB = 16777215;
        loadDocument(docIndex);
        this.dirty2 = true;
        this.centered = centered;
        this.screenState = 1;
        this.scrollPixelX = 0;
        this.charY = 0;
        setClip(0, 0, this.screenWidth, this.screenHeight);
        this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.bufferGraphics.setColor(7234640);
        this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (centered) {
            this.fadeCount = -this.listHeight / this.rowHeight;
            this.charY = -(this.rowHeight << 8);
        } else {
            drawLines(0, 0, this.listHeight / this.rowHeight);
        }
        setOverlays(0, 589829);
        this.isBusy = false;
    }


    private char byteToChar(byte b) {
        return b < 0 ? (char) (b + 256) : (char) b;
    }


    // Splits the loaded document into lines that fit the screen width. Tags in angle
    // brackets control line breaks, alignment and highlighting. With countOnly set, only
    // the number of lines is computed.
    private int parseDocument(boolean countOnly) {
        int pos = this.glyphCount;
        int lines = 0;
        byte[] buffer = new byte[256];
        String text = "";
        int lineWidth = this.itemSpacing;
        int flagA = 0;
        int flagB = 0;
        int lineFlag = 0;
        while (pos < this.glyphStart) {
            String word = null;
            if (!countOnly && lines < this.lineCount) this.lineFlags[lines] = lineFlag;

            char ch;
            if ((ch = byteToChar(this.fileBytes[pos])) == '<' && this.glyphStart - pos > 1) {
                pos++;
                byte tag = this.fileBytes[pos];
                char lower;
                if ((lower = byteToChar(tag)) < 'a') tag = (byte) (tag + 32);

                switch (byteToChar(tag)) {
                    case 'p':
                            if (countOnly) {
                                lines++;
                                lines++;
                            } else {
                                this.lineTexts[lines++] = text;
                                this.lineTexts[lines++] = "";
                            }

                            lineWidth = this.itemSpacing;
                            text = "";
                            break;
                    case 'b':
                            if(countOnly){
                                 lines++;
                             } else {
                                 this.lineTexts[lines++] = text;
                             }

                            lineWidth = this.itemSpacing;
                            text = "";
                            break;
                    case 'h':
                            flagB = 1;
                            if (text.length() > 0 || lines > 0) {
                               if(countOnly){
                                 lines++;
                               } else {
                                 this.lineTexts[lines++] = text;
                                }

                                lineWidth = this.itemSpacing;
                                text = "";
                            }
                            break;
                    case 'l': flagA = 4; break;
                    case 'c': flagA = 2; break;
                    case 'v':
                             try {
                                word = "VER." + midlet.getAppProperty("MIDlet-Version");
                            } catch (Exception ex) { }
                            break;
                    case 'n':
                            flagB = 0;
                            if (text.length() > 0 || lines > 0) {
                                if(countOnly){
                                    lines++;
                                } else {
                                    this.lineTexts[lines++] = text;
                                }

                                lineWidth = this.itemSpacing;
                                text = "";
                            }
                            break;
                    default: break;
                }

                while (this.fileBytes[pos] != 62 && pos < this.glyphStart)  pos++;
                pos++;

            } else {
                int len = 0;

                while (pos < this.glyphStart && byteToChar(this.fileBytes[pos]) <= ' ') pos++;
                while (pos < this.glyphStart && byteToChar(this.fileBytes[pos]) > ' ' && this.fileBytes[pos] != '<')
                    buffer[len++] = this.fileBytes[pos++];

                if (len > 0) {
                    buffer[len++] = 32;

                    try {
                        word = new String(buffer, 0, len, "utf-8");
                    } catch (UnsupportedEncodingException ex) {
                        UnsupportedEncodingException err = ex;
                        ex.printStackTrace();
                    }

                    char[] chars = word.toCharArray();
                    for (int k = 0; k < chars.length; k++)
                        if (chars[k] > '\u00ff') chars[k] -= 848;

                    word = new String(chars);
                }
            }

            if (word != null) {
                int wordWidth = this.itemFont.stringWidth(word, 0, word.length());
                if (lineWidth + wordWidth >= this.screenWidth - this.itemSpacing) {
                    if (!countOnly) this.lineTexts[lines] = text;
                    lines++;
                    text = word;
                    lineWidth = wordWidth;
                    lineFlag = flagA | flagB;
                } else {
                    if (text.length() == 0) lineFlag = flagA | flagB;
                    lineWidth += wordWidth;
                    text = text + word;
                }
            }
        }

        if (text.length() > 0) {
             if(countOnly){
                lines++;
            } else {
                    this.lineFlags[lines] = lineFlag;
                    this.lineTexts[lines++] = text;
            }
        }
        return lines;
    }


    public final void drawLines(int yOffset, int first, int count) {
        Object graphics = null;
        yOffset += 30;
        screenGraphics = this.bufferGraphics;
        setClip(0, 0, this.screenWidth, this.screenHeight + 20);
        screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight + 20);
        int rowY = yOffset >> 8;

        for (int r = 0; r < count; r++) {
            fillRectColor(0, rowY, this.screenWidth, this.rowHeight, 7234640);
            if (first >= this.lineCount) break;

            if ((this.lineFlags[first] & 1) == 1) {
                this.itemFont.setColor(0);
            } else {
                this.itemFont.setColor(this.normalColor);
            }

            if (this.lineTexts[first] != null && this.lineTexts[first].length() > 0) {
                if ((this.lineFlags[first] & 2) == 2) {
                    this.itemFont.drawString(this.lineTexts[first], 0, this.lineTexts[first].length(),
                            this.screenWidth / 2 + this.itemSpacing / 2, rowY, 1);
                } else {
                    this.itemFont.drawString(this.lineTexts[first], 0, this.lineTexts[first].length(), this.itemSpacing, rowY, 0);
                }
            }

            rowY += this.rowHeight;
            first++;
        }
    }


    public final void resetInputState() {
        this.actionPending = 0;
        this.elapsedTicks = 0;
    }


    public final void moveSelectionUp() {
        int i1 = this.itemMap[this.menuIds[this.fontStyle]];

        do {
            if (--i1 < 0) i1 = this.itemMap[this.menuIds[this.fontStyle]];
            if (this.firstRow > i1) {
                this.firstRow = (short) i1;
            }
        } while (this.menuItems[this.currentMenu2][i1 * 4 + 2] < 2);

        // Set the item map to the new position
        this.itemMap[this.menuIds[this.fontStyle]] = i1;
        adjustSelection();
    }


    public final void moveSelectionDown() {
        int i1 = this.itemMap[this.menuIds[this.fontStyle]];

        do {
            i1++;
            if (i1 >= this.fontBaseline) i1 = this.itemMap[this.menuIds[this.fontStyle]];
        } while (this.menuItems[this.currentMenu2][i1 * 4 + 2] == 0);

        this.itemMap[this.menuIds[this.fontStyle]] = i1;
        adjustSelection();
    }


    public final void handleKey(int key, int type) throws Exception {
        if (this.screenState == 3) {
            if (key == 589826 || type == 8 || key == 53) {
                this.screenState = 0;
                this.dirty2 = true;
                if ((this.flags2 & 6144) == 6144 || this.currentMenu2 != 0) {
                    setOverlays(589825, 589829);
                } else {
                    setOverlays(589825, 589828);
                    if (this.currentMenu2 == 0) this.charVisible = true;
                }
            }
            return;
        }

        if (this.screenState == 8) {
            if (key == 589829 || key == 589832 || key == 589824) {
                this.dirty2 = true;
                this.screenState = 0;
                setOverlays(589825, 589828);
                this.charVisible = true;
            }
            return;
        }

        if (this.screenState == 1) {
            int flag = 0;

            if (!this.centered) {
                if (type == 1 || key == 50) {
                    if (this.actionPending != 1) this.elapsedTicks = 400;
                    this.actionPending = 1;
                } else if (type == 6 || key == 56) {
                    if (this.actionPending != 2) this.elapsedTicks = 400;
                    this.actionPending = 2;
                }
            } else {
                if (type == 6 || key == 56) this.actionPending = 2;
            }

            if (key == 589829 || key == 589832 || key == 589824) {
                clearDocument();
                this.dirty2 = true;
                if (this.fontStyle == 0 && this.currentMenu2 != 10) {
                    setOverlays(589825, 589828);
                    this.charVisible = true;
                } else {
                    setOverlays(589825, 589829);
                }
            }
            return;
        }

        if (type == 1 || key == 50 || (key != -6 && type == 2) || key == 52) {
            moveSelectionUp();
            this.actionPending = 1;
            this.elapsedTicks = 0;
        }

        if (type == 6 || key == 56 || type == 5 || key == 54) {
            moveSelectionDown();
            this.actionPending = 2;
            this.elapsedTicks = 0;
        }

        if (key == 589825 || type == 8 || key == 53 || key == 589824) {
            processCommand(this.menuItems[this.currentMenu2][this.itemMap[this.menuIds[this.fontStyle]] * 4 + 1],
                           this.menuItems[this.currentMenu2][this.itemMap[this.menuIds[this.fontStyle]] * 4 + 3]);
        }

        if (key == 589828) {
            pushMenu(5);
            this.itemMap[this.menuIds[this.fontStyle]] = 1;
        }

        if (key == 589829 || key == 589832) {
            if (this.currentMenu2 == 10) {
                processCommand(126, 0);
            } else {
                processCommand(90, this.menuIds[this.fontStyle - 1]);
            }
        }

        if (this.currentMenu2 == 10) this.dirty2 = true;
    }



public final void renderMenu() {
	System.out.println("menu_Render_ " + screenState + " | " + currentMenu2 + " ms: " + centered);
	
	// some screens may have null menuItems
	if (menuItems == null && screenState != 1)
		return;


    setClip(0, 0, screenWidth, screenHeight);
    
   
    int list_y = dirty2 ? screenHeight : screenHeight - bottomMargin;
    
    
    if(currentMenu2 == 10){
        fillRectColor(0, 0, screenWidth, screenHeight, 0x6E6450);
	}

    // Asked on every call while the root menu is shown with fontStyle 0 and the music is on.
    if((currentMenu2 == 0) && (fontStyle == 0) && rightHeld)
	controller.play(13, true);
     
	
	//fill dirty rect
   if (dirty2)
   { 
	   // Menu 10 has already filled the whole screen above.
	   if(currentMenu2 != 10){
				fillRectColor(0, 0, screenWidth, list_y, 0x6E6450);
	   } 
	   dirty2 = false;
   }
//================================================
	
	if(screenState == 1){
		//========
		int full_list_y = listHeight;
		int top_y = charAdvance + (charY >> 8);
		int new_row_y = top_y;
		// charY and scrollPixelX are fixed point with 8 fractional bits; >> 8 takes the pixel
		// part.
		int scroll_y = scrollPixelX >> 8;
		int first_progress = fadeCount;
		// The back buffer tiles vertically with a period that is a whole number of rows, e.g.
		// menuAreaWidth 100 and rowHeight 12 give 96, so scroll_y wraps without splitting a row.
		int max_scroll_y = ((menuAreaWidth / rowHeight) * rowHeight);
		int rows_count = ((full_list_y - charAdvance) / rowHeight) + 1;
		
		for(int i = 0; i < rows_count;i++)
		{
			int clip_h = full_list_y - new_row_y;
			if(clip_h > rowHeight)
				clip_h = rowHeight;

			// A negative fadeCount leaves that many leading rows undrawn, one per row of the loop.
			if (first_progress >= 0) {
				if (i == 0)
					screenGraphics.setClip(0, charAdvance + 4, screenWidth, clip_h);
				else
					screenGraphics.setClip(0, new_row_y + 4, screenWidth, clip_h);
				screenGraphics.drawImage(backBuffer, 0, (new_row_y - scroll_y) + 4, Graphics.TOP | Graphics.LEFT);  
			} else {
					first_progress++;
			}

			scroll_y += rowHeight;
			new_row_y += rowHeight;

			if (scroll_y >= max_scroll_y)
				scroll_y -= max_scroll_y;
		}
		//========

		
		if (!centered){
			setClip(0, 0, screenWidth, full_list_y);
			fillRectColor(screenWidth- 4, 4, 3, full_list_y - 5, 0xFF0000);   //line
			int m_x_start = screenWidth - 4;
			// The thumb's position and size scale with fadeCount and the visible rows against
			// lineCount; its size is clamped so it never runs past the track.
			int m_y_start = 4 + ((full_list_y - 5) * fadeCount) / lineCount;
			int m_x_size = 3;
			int m_y_size = (((full_list_y - 5) * (full_list_y / rowHeight)) / lineCount);	
			if(m_y_size > full_list_y - 5)
				m_y_size = full_list_y - 5;
			
			fillRectColor(m_x_start, m_y_start, m_x_size, m_y_size+1, 0xFFFFFF);
		}
		return;
	}
	
	
	setClip(0, 0, screenWidth, list_y);

	int xOffs = 0;

	int cur_x, item_len = 0;

	int baseLineColSett = 0;
	int scrhalf = screenHeight >> 1;
	list_y = scrhalf;


	// Both bits 0x800 and 0x1000 must be set for the score panel; the list then starts two rows
	// above the middle.
	if((flags2 & 6144) == 6144)
	{
		setClip(0, 0, screenWidth, screenHeight);
		fillRectColor(0, 0, screenWidth, screenHeight, 9453125);
		fillRectColor(1, 1, screenWidth-3, 32, 4210752);
		drawRectColor(1, 1, screenWidth-3, 32, 16777215);

		itemFont.setColor(255, 255, 255);

		String point_text = labels[54] + score;
		itemFont.drawSubstring(point_text, 0, point_text.length(), 0xA, 5, 0);
		if((flags & 0x8000) == 0x8000)
		{
			String max_point_text = labels[55] + bestScore;
			itemFont.drawSubstring(max_point_text, 0, max_point_text.length(), 0xA, 15, 0);
		}
		list_y = scrhalf - (2 * rowHeight);
	}
	else {
		fillRectColor(0, 0, screenWidth, screenHeight, 0);
		if(!(currentMenu2 == 8)){
			pasteSprite(8, 0, 0);
		}	

			
			if(currentMenu2 == 9)
				pasteSprite(14,  ((screenWidth - (short)((data[15] & 0xFFFF0000) >> 0x10)) - (short)((data[14] & 0xFFFF0000) >> 0x10)) >> 1, (screenHeight - (short)(data[15] & 0xFFFF)) - bottomMargin);
	}


	if(screenState == 3)
	{

			baseLineColSett = 0;
			baseLineColSett += rowHeight;
			baseLineColSett += 42;
			itemFont.setColor(normalColor);
			item_len = statusText.length();
			itemFont.drawWrapped(statusText, 0, item_len, screenWidth, (screenWidth/2), baseLineColSett, Graphics.HCENTER, 0);
		return;
	}
	//====
	listX = 21;
	if((screenState == 8))
	{
		itemFont.setColor(0xFFFFFF);		
		itemFont.drawSubstring(labels[64], 0, labels[64].length(), listX, list_y, 0);
		baseLineColSett = list_y + rowHeight;
			
		fillRectColor(listX, baseLineColSett+1, (116-16-16), 1, 0xFFFFFF); //line

		baseLineColSett += 8;
		itemFont.setColor(normalColor);
		String score_text = "" + bestScore2;
		int score_length = score_text.length();
		itemFont.drawSubstring(score_text, 0, score_length, listX, baseLineColSett, 0);
		return;
	}
	else
		if((currentMenu2 == 8))
		{
			itemFont.setColor(0xFFFFFF);
			item_len = labels[73].length();
			itemFont.drawWrapped(labels[73], 0, item_len, screenWidth, (screenWidth/2), 6, Graphics.HCENTER, 0);
			list_y += rowHeight;
		}

	int items_count = visibleRows;
	if(currentMenu2 != 0)
	{
		// Non-root menus give up two rows to the header and its rule.
		items_count -= 2;
		itemFont.setColor(0xFFFFFF);
		// A header over 16 characters wraps to two rows and costs one more item row.
		if((labels2[menuKinds[currentMenu2]].length()) > 16)
		{
			itemFont.drawWrapped(labels2[menuKinds[currentMenu2]], 0, labels2[menuKinds[currentMenu2]].length(), 112, listX, list_y, 0, 0);
			list_y += rowHeight * 2;
			fillRectColor(listX, list_y+2, (116-16-16), 1, 0xFFFFFF);

			list_y += 8;
			items_count--;
		}
		else
		{
			itemFont.drawSubstring(labels2[menuKinds[currentMenu2]], 0, labels2[menuKinds[currentMenu2]].length(), listX, list_y, 0);
			list_y += rowHeight;
			fillRectColor(listX, list_y+1, (116-16-16), 1, 0xFFFFFF); //line
			list_y += 8;
		}
		list_y -= 2;
	}	
	
	int first_item_index = firstRow;
	int i;
	//Print items
	//========
	for(int b = 0; b < items_count; b++)
	{
		boolean drawing = false;
		while(first_item_index < fontBaseline)
		{
			// Each item takes four ints: slot 0 indexes labels2 and slot 2 holds flags, where 0
			// hides the item, so hidden items are skipped without using a row.
			if(menuItems[currentMenu2][2 + (first_item_index << 2)] == 0){
				first_item_index++;
			}
			else
			{
				drawing = true;
				break;
			}
		}
		if(!drawing)
			break;

		int cur_item_flags = menuItems[currentMenu2][2 + (first_item_index << 2)];


		if((b == 0) && (firstRow != 0))
			if((currentMenu2 != 3) && (currentMenu2 != 1))
				if(((hudFlags >> 8) & 1) != 0)
					drawSmallArrow(screenWidth>>1, list_y-5, 0xFFFFFF);


		if(first_item_index == itemMap[menuIds[fontStyle]]){
			int m_x_start = listX - 10;
			itemFont.setColor(colorB);
			itemFont.drawSubstring("* ", 0, "* ".length(), m_x_start - 1, list_y, 0);
		}
		else
			itemFont.setColor(normalColor);
		String cur_item_text = labels2[menuItems[currentMenu2][first_item_index << 2]];

		if((cur_item_flags  == 1))
 			itemFont.setColor(0xFFFFFF); 

		// Flags of 4 or more draw the whole label with no cut or scroll.
		if(cur_item_flags >= 4)
			itemFont.drawSubstring(cur_item_text, 0, cur_item_text.length(), listX, list_y, 0);
		else
		{
			item_len = cur_item_text.length();
			cur_x = 0;
			
			
			// Labels over 16 characters are cut to 16 unless selected; the selected one scrolls
			// sideways by bounceOffset (8 fractional bits) clamped to 0..bounceLimit, clipped to a
			// 112-pixel window.
			if(item_len > 16)
				if(first_item_index == itemMap[menuIds[fontStyle]]) //selected item
				{
					setClip(listX, list_y, 112, clipHeight);
					xOffs = bounceOffset >> 8;
					if(xOffs < 0)
						xOffs = 0;
					if(xOffs > bounceLimit)
						xOffs = bounceLimit;
					cur_x -= xOffs;
				}
				else
				{
					item_len = 16;
				}
		
			itemFont.drawSubstring(cur_item_text, 0, item_len, listX+cur_x, list_y, 0);
			setClip(0, 0, screenWidth, screenHeight);	
		}
		list_y += rowHeight;
		first_item_index++;
	}


	int total_items = 0;
	boolean drawTopArrow = false;
	// Counts visible items from firstRow; the lower arrow blinks only when more remain than fit.
	for(i = firstRow; i < fontBaseline; i++)
			if(menuItems[currentMenu2][2 + (i << 2)] != 0)
			total_items++;

		if(total_items > items_count)
			drawTopArrow = true;

		if(drawTopArrow && (((hudFlags >> 8) & 1) == 1))
			drawArrow(screenWidth>>1, list_y - 1, 0xFFFFFF, false);
}


	/**
	 * Drops the menu tables so their memory can be reclaimed.
	 */
	public final void clearMenuData()
	{
		labels2 = null;
		menuItems = null;
		menuIds = null;
		itemMap = null;
		menuKinds = null;
		encodeDir(356);
	}


	/**
	 * Undoes loadStep in the same table order, and does nothing unless loading has completed. Both
	 * visibility codes only hide their children here.
	 */
	public final void preloadAssets() {
		if (!loaded)
			return;
			
		int i, j;
		for(i = 0; i < 21; i++)
		{
			int h = actionCodes[i] & 0xFF000000;
			int l = actionCodes[i] & 0x00FFFFFF;
			switch(h)
			{
				case CODE_IMAGE:
				case CODE_IMAGE2:
					cloneShipColor(l);
				break;
				case CODE_MAP:
					subMapRef(l);
				break;
				case CODE_HIDE_ALL:
				case CODE_SHOW_ALL:
					hideChildren(l);
				break;
			}
		}
		hideChildren(601);
		for(j = 1; j < 3; j++)
			for(i = 0; i <= 3; i++)
				if(frameTable[j][i] != -1)
					hideChildren(frameTable[j][i]);

		loaded = false;
	}




  /**
   * Runs one table command per call so loading can be spread over frames; once all 21 are done, a
   * final call sets the first frame of rows 1 and 2 visible, hides the others and picks the
   * starting state. Row 0 of frameTable is not touched here.
   */
  public final void loadStep(int progress) throws Exception {
	if (flashLevel < 21) {
		int h = actionCodes[flashLevel] & 0xFF000000;
		int l = actionCodes[flashLevel] & 0x00FFFFFF;
		
		// Lets earlier allocations be reclaimed before the next resource is loaded.
		System.gc();
		if (h == CODE_IMAGE) {
			incRefChild(l, false);
		} else if (h == CODE_IMAGE2) {
			incRefChild(l, true);
		} else 
		if(h == CODE_MAP)
		{
			byteCursor = l;
			incMapRef(l);

			// The map entry packs width in the high 16 bits and height in the low 16; the short
			// cast sign-extends, e.g. 0x00F00140 gives clipW 240 and clipH 320.
			clipW = (short)((data[0 +(int)l] & 0xFFFF0000) >> 0x10);
			clipH = (short)((data[0 +(int)l] & 0x0000FFFF) >> 0);
			viewX = 0;
			viewY = 0;
		}
		else if (h == CODE_HIDE_ALL) {
			setChildrenVisible(l, false);
		} else if (h == CODE_SHOW_ALL) {
			setChildrenVisible(l, true);
		} 
		flashLevel += 1;
	} else {

		int i, j;
		for(j = 1; j < 3; j++)
		{
			if(frameTable[j][0] != -1)
				setChildrenVisible(frameTable[j][0], true);
			for(i = 1; i <= 3; i++)
			{
				if(frameTable[j][i] != -1)
					setChildrenVisible(frameTable[j][i], false);
			}
		}
			
			loaded = true;
        setViewOrigin(viewX, viewY);
        autoPlay = true;

	if(introStep <= 1 && bonus == 0)
	{
		bossX = 29;
		setState(3);
	}
	else
	{
		setState(1);
	}
		
}
  }

  
//====================================================
	public final void renderLoading() {
	setClip(0, 0, screenWidth, screenHeight);
	fillRectColor(0, 0, screenWidth, screenHeight, 0x6E6450);
	font.setColor(0, 0, 0); //0x000000
	font.drawSubstring(labels[27], 0, labels[27].length(), (screenWidth >> 1), screenHeight - font.getHeight() - 10, Graphics.HCENTER);
	// Width grows with load progress, multiplying before dividing so small steps still show; e.g.
	// flashLevel 7 on a 240-pixel screen gives 80.
	fillRectColor(0, screenHeight - 4, flashLevel * screenWidth / 21, screenHeight, 16160891);
	 System.out.println("game_loadingIndex: " + flashLevel);
		
}


public final void renderLoadingText()
{
		setClip(0, 0, screenWidth, screenHeight);
		fillRectColor(0, 0, screenWidth, screenHeight, 0x6E6450);

		// The text
		BitmapFont current_font = null;

		if(itemFont == null)
		{
			System.out.println("MENU FONT IS NULL !!!!!!!!!");
			if(font == null)
				System.out.println("FONT TEXT IS NULL !!!!!!!!!");
			else
				current_font = font;
		}
		else
			current_font = itemFont;

		final String loading = "";

		String lALoading = loading + '\u00c7';
		String lALoadingTo = lALoading + '\u00c0';
		String lALoadingToE = lALoadingTo + '\u00c3';
		String lALoadingToEN = lALoadingToE + '\u00d0';
		String lALoadingToENT = lALoadingToEN + '\u00d3';
		String lALoadingToENTE = lALoadingToENT + '\u00c7';
		String lALoadingToENTER = lALoadingToENTE + '\u00ca';
		String lALoadingToENTERt = lALoadingToENTER + '\u00c0';
		
		String lALoadingToENTERtext = lALoadingToENTERt + " ...";
		
		if (current_font != null)
			current_font.drawSubstring(lALoadingToENTERtext, 0, lALoadingToENTERt.length()+4, (screenWidth >> 1), screenHeight - current_font.getHeight() - 10, Graphics.HCENTER);

	fillRectColor(0, screenHeight - 4, flashLevel * screenWidth / 21, screenHeight, 16160891);
}


public final void resetTransitions() throws Exception {
		flashLevel = 0;
		
		//Init Load
		setOverlays(0, 0);
				
		setChildrenVisible(601, false);
	
	   // 		      0    1    2    3
	frameTable[0][0] = 525; frameTable[0][1] = 487; frameTable[0][2] = 506; frameTable[0][3] = 468;
	frameTable[1][0] = 449; frameTable[1][1] = 411; frameTable[1][2] = 430; frameTable[1][3] = 358;
	frameTable[2][0] = 582; frameTable[2][1] = 544; frameTable[2][2] = 563; frameTable[2][3] = -1;
	
	}


 /**
  * Any key resets the idle count. The checks run in order, so the key 589830 works even while
  * paused and a pending error message swallows all other keys.
  */
 public final void handleKey2(int key, int i) throws Exception {
        elapsedTicks=0;

		if(key == 589830) {
				closeMenu();
				initResources();
				return;
		}
		if (paused2) {
				return;
		}
		if(errorMessage.length() > 0) {
				actionPending = 5;
				return;
		}
		if (bossX != 0) {
			if (key != 589833 && i == 2 || key == 52) {
				actionPending = 3;
				return;
			} else if (i != 5 && key != 54) {
				if(i != 8 && key != 53 && key != 589825 && key != -6) {
					// These checks run before the game-action checks, so key 50 wins over action
					// 1.
					if(key == 50) { //2
						actionPending = 1;
						return;
					}
					if(key == 49) { //1
						actionPending = 6;
						return;
					}
					if(key == 57) { //9
						actionPending = 9;
						return;
					}
					if(key == 55) { //7
						actionPending = 8;
						return;
					}
					if(i == 1 || key == 50) {
						actionPending = 1;
						return;
					}
					if(i == 6 || key == 56) {
						actionPending = 2;
						return;
					}
					if(key == 48) {
						actionPending = 12;
						return;
					}
					if(key == 42) {
						actionPending = 13;
						return;
					}
					if(key == 35) {
						actionPending = 14;
						return;
					}
				} else {
					// Select always rearms distance; it gives action 5 only once distance has run
					// out.
					if (distance <= 0) {
						distance = 133;
						actionPending = 5;
						return;
					}
					distance = 133;
					actionPending = 0;
					return;
				}
			} else {
				actionPending = 4;
				return;
			}
		} else {
			if (currentTarget[0] != itemTimers[0]) {
				return;
			}
			// A digit key picks its cell; pressing the same digit again acts as select
			for (int j = 0; j < 9; j++) {
				if (key != digitChars[j]) {
					continue;
				}
				if (animIndex == j) {
					key = -5;
				}
				animIndex = j;
					break;
			}

			// While distance is still positive a select only rearms it and is otherwise ignored.
			if ((key == -5 || key == -6) && distance > 0)
			{
				distance = 133;
				return;
			}
			if (key == -5 || key == -6) {
				distance = 133;
				// refuse a target already taken by another branch
				for (int branchId = 1; branchId < clockTicks; branchId++) {
					if (branchActive[branchId]
							&& currentTarget[branchId] == digitOrder[animIndex]) {
						showMessage(5000, labels[53], 0);
						return;
					}
				}

				controller.play(1, false);
				if (continueFlag > 0) {
					continueFlag = 1;
				}
				bossY = 0;
				bossHealth = 0;
				leftSlot = -1;
				rightSlot = -1;
				switch (animIndex) {
					case 0: {
						bossX = 7;
						bossPhase = columnCount;
						bossHealth = 0;
						font.setColor(0);
						drawScrollingLabel(slotIds, 0);
						break;
					}
					case 1: {
						bossHealth = 3;
						bossX = 5;
						bossPhase = comboCount;
						break;
					}
					case 2: {
						bossX = 3;
						bossPhase = 5;
						break;
					}
					case 3: {
						selectUnit(0);
						break;
					}
					case 4: {
						selectUnit(1);
						break;
					}
					case 5: {
						if(bossSlot != -1) {
							bossX = 9;
							bossPhase = 1;
						}
						break;
					}
					case 6: {
						if (extraCount > 0) {
							bossX = 1;
							bossPhase = extraCount;
							font.setColor(0);
							drawScrollingLabel(itemSlots, 0);
						}
						break;
					}
					case 7: {
						bossX = 8;
						bossPhase = 1;
						break;
					}
					case 8: {
						bossX = 2;
						bossPhase = 5;
						break;
					}
				}
			}
			int j1;
			//Move the selection over the 3x3 grid
			j1 = animIndex;
			if (key == -3 || key == 2) {
				if (animIndex == 3) {
					j1 = 0;
				} else if (animIndex != 0 && animIndex != 6) {
					j1 = animIndex - 1;
				}
			} else if (key == -4 || key == 5) {
				if ((animIndex != 2 && animIndex != 5) && (animIndex != 8)) {
					j1 = animIndex + 1;
				}
			} else if (key == -1 || key == 1) {
				if (animIndex == 0) {
					j1 = 1;
				} else if (animIndex >= 3) {
					j1 = animIndex - 3;
				}
			} else if ((key == -2 || key == 6) && (j1 <= 5)) {
					j1 = animIndex + 3;
			}
			if (j1 != animIndex) {
				animIndex = j1;
			}
			return;
		}
	}


/**
 * keyBuffer keeps the last eight actions, oldest at index 0, newest at 7; the pending action is
 * consumed and the idle count reset.
 */
public final void shiftKeyHistory(int keyCode, int i) {
        int index;
            for (index = 0; index < 7; index++) {
                keyBuffer[index] = keyBuffer[index + 1];
            }
            keyBuffer[7] = actionPending;
            actionPending = 0;
            elapsedTicks = 0;
    }


public final void checkSlotAssign() {
  // Fills a slot only while nothing is dropped and both are empty, preferring the left side when
  // its offset is -1.
  if(itemDropped == false)
  if(leftSlot == -1 && rightSlot == -1) {
			if(cellFlags[0] == -1)
				leftSlot = bossHealth;
			else if(cellFlags[1] == -1)
				rightSlot = bossHealth;
  }
}


/**
 * Packs the event as event | delay<<16 | duration<<8 | p3, so duration and p3 must stay within
 * 0..255 or they spill into the next field; e.g. delay 3, duration 10, p3 2 gives 0x030A02 plus
 * event. At most eight entries fit, and further calls are silently dropped.
 */
public final void addEvent(int event, int delay, int p3, int duration) {
	if(bulletSpeed < 8)
		eventQueue[bulletSpeed++] = event | (delay << 0x10) | (duration << 8) | p3;
}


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
                controller.play(1, false);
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
                    controller.play(-1, false);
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
                    controller.play(-1, false);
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
                controller.play(1, false);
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
                    controller.play(-1, false);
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
                    controller.play(-1, false);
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
                controller.play(1, false);
            } else
            if(actionPending == GUARD_LEFT && !itemDropped) {
                // Mode 8 needs a bomb, or else no guards and bit 0x800000 in the cell. Mode 6
                // needs a link in scrollOffsets[gold] or bit 0x200000. Mode 9 has no extra rule.
                if((cellFlags[0] == -1 || (cellFlags[0] & 0x1000000) != 0x1000000) && !(bossX == 8 ? bombCount == 0 && (pendingTimer > 0 || cellFlags[0] == -1 || (cellFlags[0] & 0x800000) != 0x800000) : bossX != 9 && scrollOffsets[gold] == -1 && (cellFlags[0] == -1 || (cellFlags[0] & 0x200000) != 0x200000))) {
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
                    controller.play(-1, false);
                }
            } else
            if(actionPending == GUARD_RIGHT && !itemDropped) {
                if((cellFlags[1] == -1 || (cellFlags[1] & 0x1000000) != 0x1000000) && !(bossX == 8 ? bombCount == 0 && (pendingTimer > 0 || cellFlags[1] == -1 || (cellFlags[1] & 0x800000) != 0x800000) : bossX != 9 && scrollOffsets[gold] == -1 && (cellFlags[1] == -1 || (cellFlags[1] & 0x200000) != 0x200000))) {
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
                    controller.play(-1, false);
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
                controller.play(1, false);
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
                controller.play(-1, false);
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
                controller.play(-1, false);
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
                  controller.play(2, false);

              if(lastState == 3 || nextState == 3)

                  damageFlags |= 1;
              if(heldLife[k] <= 0)
              {
                  showMessage(5000, labels[6], 1);
                  score -= 20;
                  spawnPopup(0, -20);
                  slotIds[k] = -1;
                  controller.play(2, false);
                  bonus++;
                  dirty = true;
              }
          }

      for(int k = 0; k < extraCount; k++)
          if(itemSlots[k] != -1) {
              int lastState = 4 * (leftMaxHealth[k] - curValues[k]) / leftMaxHealth[k];
              curValues[k] -= gameSpeed;
              int nextState = 4 * (leftMaxHealth[k] - curValues[k]) / leftMaxHealth[k];
              if(lastState == 2 && nextState == 3)
                  controller.play(2, false);
              if(lastState == 3 || nextState == 3)
                  damageFlags |= 2;
              if(curValues[k] <= 0) {
                  showMessage(5000, labels[6], 1);
                  score -= 20;
                  spawnPopup(6, -20);
                  controller.play(2, false);
                  // Removing an item shifts the later entries down one place and frees the last
                  // one, so the list stays packed from index 0. The loop breaks after one removal
                  // because the indices behind k have moved.
                  for(int l = k; l < 5; l++) {
                      itemSlots[l] = itemSlots[l + 1];
                      curValues[l] = curValues[l + 1];
                      leftMaxHealth[l] = leftMaxHealth[l + 1];
                  }

                  itemSlots[5] = -1;
                  bonus++;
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
      // With flag 0x10000, the time bonus (bossSlot 13) appears only while none is waiting, no
      // hand carries one (0x8000000), HUD bit 10 is on and no recharged slot awaits its bonus.
      if((flags & 0x10000) == 65536 && bossSlot == -1) {
          boolean flag = false;
          for(int j = 0; j < 2; j++)
              if(cellFlags[j] != -1 && (cellFlags[j] & 0x8000000) == 0x8000000)
                  flag = true;

          if(!flag && (hudFlags >> 10 & 1) == 1 && canStation == -1)
              bossSlot = 13;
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
                      controller.play(1, false);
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
                          controller.play(2, false);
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
                      controller.play(2, false);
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
              itemCounts[1] = linkType;
              doneFlags[1] = true;
              itemFrames[1] = 2500;
              itemVisible[1] = false;
              sprites[1].play(frameTable[1][3], false, false);

              sprites[1].playing = true;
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
          if(i == 2 && (bombCount > 0 || pendingTimer > 0))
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
                      // One hand for each piece.
                      break;
                  }

          }

      }

      return -1;
  }

  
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
    if (currentTarget[1] == digitOrder[0])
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
    else if (currentTarget[1] == digitOrder[1])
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
    else if (currentTarget[1] == digitOrder[7])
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
                    if (pendingTimer <= 0 && (bombCount==0)) 
                    {      
                        pendingTimer = 5000;
                        layerOffsets[i] = -1; 
                        break;
                    }
                }
            }
        }
    }
    else if (currentTarget[1] == digitOrder[3])
    {
        move = updateLinks(0);
    }
    else if (currentTarget[1] == digitOrder[4])
    {
        move = updateLinks(1);
    }
    else if ((currentTarget[1] == digitOrder[8]) || (currentTarget[1] == digitOrder[2]))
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
                    if ((k == 2) && ((bombCount > 0) || (pendingTimer > 0))) continue; // Bombs left or still cooling down
                    if ((demand_1[k] > 0) && (!cooldown_enabled[k]))
                    {
                        // pieceWeightIndex values are used as digitOrder indices here, so each must
                        // stay within 0 to 8.
                        move = pieceWeightIndex[k];
                    }
                }
            }
        }
    }
  
    // The returned number is an index into digitOrder; a move to the station already targeted is
    // dropped so the caller falls back to a random destination.
    if ((move != -1) && (itemTimers[1] == digitOrder[move]))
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
            itemTimers[targetIdx] = digitOrder[new_position];
            randomized = false;
        }
    }
    // Pick a destination other than the current station.
    if (randomized)
    {
        while (itemTimers[targetIdx] == currentTarget[targetIdx]) 
        {
            // Repeats until the pick differs from the current station; the modulo keeps the index
            // within the nine entries of digitOrder.
            itemTimers[targetIdx] = digitOrder[getAbsScroll() % 9];
        }
    }
    
    buildRoute(targetIdx);
    // Compared with actor 0's station: an actor sharing it does not wait there.
    if (currentTarget[targetIdx] == currentTarget[0]) 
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
            sprites[targetIdx].play(601, true, false); 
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
                  
                heldLife[left] += 40000;
                if (heldLife[left] > cursorPosition[left]) heldLife[left] = cursorPosition[left];
                  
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
                    if (introStep < 6) 
                    {
                        action_buffer = 10000;
                    }
                    else 
                    {
                        action_buffer = 5000;
                    }
                    // Example: at introStep 3 with 2 bits set, the slot gets 40000 + 10000 +
                    // 20000 = 70000, which also becomes its maximum.
                    heldLife[left] = 40000 + action_buffer + 10000 * countBits(activeTable[slotIds[left] & 0xFF]);
                    cursorPosition[left] = heldLife[left];
                      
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
                        // Full energy doubles the base. Example: 2 blocks with heldLife =
                        // cursorPosition = 60000 gives 20*2*120000/60000 = 80, and half energy gives 60.
                        // cursorPosition is at least 45000 once a slot is assigned.
                        int final_bonus = 20 * big_pallete_count * (heldLife[left] + cursorPosition[left]) / (cursorPosition[left]);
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
            controller.play(update_extraCountAndBonus, false);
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
                leftMaxHealth[i] = leftMaxHealth[i+1];
            }
            itemSlots[5] = -1;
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
                leftMaxHealth[i] = leftMaxHealth[i+1];
            }
            itemSlots[5] = -1;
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
            if (pendingTimer <= 0)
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
                        pendingTimer = 5000;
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
                  
                doneFlags[0] = true; itemFrames[0] = 2500; itemVisible[0] = false; sprites[0].play(frameTable[0][3], false, false); sprites[0].playing = true;
                { itemCounts[0] = soundAddress; bossPhase = 1; bossHealth = soundAddress; controller.play(-1, false); }
                // The bin is full now; the other hand keeps its piece.
                break;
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
        
        if ((currentTarget[i] != goalTarget[i]))
        {
          int targetX = mapNodes[goalTarget[i]][0]; 
          int targetY = mapNodes[goalTarget[i]][1]; 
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
            if (sprites[i].animationIndex != frameTable[i][0] || (itemVisible[i]))
            {
              sprites[i].play(frameTable[i][0], (true), false);
            }
            else sprites[i].playing = true;
            itemVisible[i] = false;
          }
          else if ((posX[i] >> 8) > (targetX >> 8))
          {
            posX[i] -= adjustMaxSpeed;
            if (posX[i] <= targetX) {
              posX[i] = targetX;
              arrivedX = true;
            }
            if(sprites[i].animationIndex != frameTable[i][0] || (!itemVisible[i]))
            {
              sprites[i].play(frameTable[i][0], (true), false);
            }
            else sprites[i].playing = true;
            itemVisible[i] = true;
          } else arrivedX = true;
    
          if ((posY[i] >> 8) < (targetY >> 8)) 
          {
            posY[i] += adjustMaxSpeed;
            if (posY[i]>= targetY) {
              posY[i] = targetY;
              arrivedY = true;
            }
            if(sprites[i].animationIndex != frameTable[i][2])
            {
              sprites[i].play(frameTable[i][2], (true), false);
            }
            else sprites[i].playing = true;
            itemVisible[i] = false;
          }
          else if ((posY[i] >> 8) > (targetY >> 8)) 
          {
            posY[i] -= adjustMaxSpeed;
            if (posY[i] <= targetY) {
              posY[i] = targetY;
              arrivedY = true;
            }
            if(sprites[i].animationIndex != frameTable[i][1])
            {
              sprites[i].play(frameTable[i][1], (true), false);
            }
            else sprites[i].playing = true;
            itemVisible[i] = false;
          } else arrivedY = true;
          
          // Both axes reached the waypoint
          if (arrivedX && arrivedY)
          {
            // Arrival stops the animation at its first frame before the next leg or the action.
            sprites[i].playing = false;
            sprites[i].frame = 0;
            currentTarget[i] = goalTarget[i];
            if (currentTarget[i] != itemTimers[i])
            {
              nextStep(i);
              // If nextStep cannot advance the route, the target collapses to the current station
              // so the actor stops here on the next arrival.
              if (currentTarget[i] == goalTarget[i]) itemTimers[i] = currentTarget[i];
            }
            else {
              // At the target, actor 0 performs the queued action. A set bossEnraged swallows
              // exactly one arrival instead, and is cleared. Other actors pick a new destination.
              hops[i] = 0;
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


	public final void tick(int deltaMillis) throws Exception {
		elapsedTicks += deltaMillis;
		distance -= deltaMillis;
		// 正在显示消息
		if (errorMessage.length() > 0) {
			tickPopups(deltaMillis);
			updateMessage(deltaMillis);
			return;
		}

		if (playerSprite.playing)
			playerSprite.update(deltaMillis, false);

		// clockTicks bounds a loop over 3-element arrays, so it must stay within 0..3.
		for (int i = 0; i < clockTicks; i++) {
			if (!branchActive[i]) continue;
			if (doneFlags[i]) {
				if (!sprites[i].playing) {
					// Each time the sprite stops, the counter rises and the animation replays,
					// until the count is capped at 3.
					bulletYs[itemCounts[i]]++;
					if (bulletYs[itemCounts[i]] > 3) {
						bulletYs[itemCounts[i]] = 3;
					}
					else {
						controller.play(-1, false);
						sprites[i].play(frameTable[i][3], false, false);
					}
				}
				itemFrames[i] -= deltaMillis;
				// The item resets only after its timer runs out and its counter has reached 3.
				if (itemFrames[i] < 0 && bulletYs[itemCounts[i]] >= 3) {
					doneFlags[i] = false;
					sprites[i].play(frameTable[i][0], true, false);
					sprites[i].playing = false;
				}
			}
			if (sprites[i].playing) {
				sprites[i].update(deltaMillis, false);
			}
		}

		if (dirty) {
			tickPopups(deltaMillis);
			// The round wrap-up waits until no timed or persistent message is pending.
			if (continueFlag <= 0) {
				for (int i = 0; i < 3; i++) {
					if (slotIds[i] == -1) continue;
					// Only the low 8 bits of slotIds index activeTable.
					int head = activeTable[slotIds[i] & 0xff];
					if (heldMasks[i] == head) {
						heldMasks[i] = -1;
						slotIds[i] = -1;
					}
				}
				bossX = 0;
				dirty = false;
				dropCounter = 30000;
				// Ending the round adds the score to bonusTotal and saves config only on a new
				// best. It switches to state 3 without saveState.
				if (bonus >= creditsSpeed) {
					bossX = 20;
					bonusTotal += score;
					if (bonusTotal > bestScore2) {
						bestScore2 = bonusTotal;
						saveConfig();
					}
					setState(3);
					return;
				}

				saveState();
				saveConfig();
			}
		}
		else {
			if (bossX == 0) {
				comboTimer += deltaMillis;

				if (pendingTimer > 0) {
					pendingTimer -= deltaMillis;
					if (pendingTimer <= 0) {
						// 0x800 is 2048, so this tests bit 11 alone.
						if ((flags & 0x800) == 2048) {
							bombCount = 2;
						}
						else {
							bombCount = 1;
						}
						controller.play(1, false);
					}
				}

				tickPopups(deltaMillis);
				// blinkCounter -1 means none. A pick is cleared after 3000 ms, and a new one is
				// made after 5000 ms with none.
				if (blinkCounter != -1) {
					if (comboTimer > 3000) {
						comboTimer = 0;
						blinkCounter = -1;
					}
				}
				else if (comboTimer > 5000) {
					comboTimer = 0;
					if (continueFlag <= 0) {
						int slotCount = 0;
						for (int i = 0; i < 3; i++) {
							if (slotIds[i] == -1) continue;
							slotCount++;
						}
						int total = slotCount + extraCount;
						// The guard keeps the modulo from dividing by zero when no slot or extra
						// target exists.
						if (total > 0) {
							blinkCounter = getAbsScroll() % total;
						}
					}
				}

				// blinkPhase has 8 fractional bits and gains 2 per ms, so it wraps once its whole
				// part reaches 7, after 7 * 256 / 2 = 896 ms.
				blinkPhase += 2 * deltaMillis;
				if (blinkPhase >> 8 >= 7) {
					blinkPhase = 0;
				}

				// take the next queued action once the current target has been reached
				if (currentTarget[0] == itemTimers[0] && doneFlags[0] == false
						&& bulletSpeed > 0) {
					actionCode = eventQueue[0];
					itemTimers[0] = digitOrder[actionCode & 0xff];
					buildRoute(0);
					for (int i = 0; i < bulletSpeed - 1; i++) {
						eventQueue[i] = eventQueue[i + 1];
					}
					bulletSpeed--;
					if (currentTarget[0] == itemTimers[0]) {
						applyAction();
					}
				}

				advanceMovement(deltaMillis);
				updateUnits(deltaMillis);
				updateCooldowns(deltaMillis);
			}

			else {
				handleInput(deltaMillis);

				if (bounceDirection == 1) {
					// bounceOffset has 8 fractional bits and moves 3/256 px per ms, about 85 ms
					// per pixel, turning around past bounceLimit + 5 and below -5 pixels.
					bounceOffset += deltaMillis * 3;
					if ((bounceOffset >> 8) > bounceLimit + 5) {
						bounceDirection = 0;
					}
				}
				else {
					bounceOffset -= deltaMillis * 3;
					if ((bounceOffset >> 8) < -5) {
						bounceDirection = 1;
					}
				}
			}
			if (score < 0) score = 0;

			// Camera targets use 8 fractional bits; 4096 is 16 << 8, i.e. 16 px above the point.
			if (currentTarget[0] == itemTimers[0]) {
				byte mask = digitOrder[animIndex];
				setCameraTarget(mapNodes[mask][0] << 8, (mapNodes[mask][1] << 8) - 4096);
			}
			else {
				setCameraTarget(posX[0], posY[0] - 4096);
			}
			if (bossX == 0) {
				scrollTowardTarget(deltaMillis);
			}
		}
		updateToast(deltaMillis);
	}


	public final void drawHelpHint() {
		String helpText = null;
		font.drawString(labels[8], 0, labels[8].length(), screenWidth / 2, screenHeight - 30, 9);
		if (itemDropped) {
			drawRectColor((screenWidth - 60) / 2, screenHeight - 45, 60, 18, 0xff0000);
		}
	}


	public final void drawPanel() {
		fillRectColor(0, 0, screenWidth, screenHeight, 0xe0e0e0);
		// 画横线
		int y = 20;
		// Six rules 18 px apart, from y 20 down to y 110.
		for (int i = 0; i < 6; i++) {
			fillRectColor(5, y, screenWidth - 5, 1, 0xc4c4c4);
			y += 18;
		}
	}


	public final void drawMenu(String nextState, String[] names, int first, int count, int[] codes, boolean tc, int substitute) {
		String remark = null;
		drawPanel();
		font.setColor(0, 0, 0);
		int startX = 0;
		int startY = 0;

		drawHelpHint();

		// Bit 8 of hudFlags blinks the arrows, and they are hidden while an item is dropped.
		if (bossHealth != 0 && itemDropped == false && (hudFlags >> 8 & 1) != 0) {
			drawSmallArrow(screenWidth / 2 - 1, 14, 0);
		}

		// A dropped item forces the last entry to be shown instead of the bossHealth row.
		int n = itemDropped ? (count - 1) : bossHealth;
		int v;
		if (codes == null) {
			v = first + n;
		} else {
			v = codes[n];
		}

		// A -1 code marks an empty entry; nothing else, including arrows and slots, is drawn.
		if (v == -1) return;

		// v indexes actionCodes, iconIds, itemCodes and names, so it must be below 10. The low 24
		// bits of each code are the sprite id.
		pasteSprite(actionCodes[v] & 0xffffff, 18, 34);
		// When the two icons differ, the second is drawn in parentheses beside the first.
		if ((actionCodes[v] & 0xffffff) != (iconIds[v] & 0xffffff)) {
			remark = "(";
			font.drawString(remark, 0, remark.length(), 44, 39, 0);
			pasteSprite(iconIds[v] & 0xffffff, 52, 34);
			remark = ")";
			font.drawString(remark, 0, remark.length(), 72, 39, 0);
		}
		remark = "- " + names[v];
		if (tc && n == bossHealth) {
			drawRectColor(3, 23, screenWidth - 6, 27, 0xff0000);
		}
		font.drawString(remark, 0, remark.length(), 8, 24, 0);

		if ((bossHealth < count - 1) && itemDropped == false && (hudFlags >> 8 & 1) != 0) {
			drawArrow(screenWidth / 2 - 1, 58, 0, false);
		}
		if (leftSlot != -1) {
			int code2;
			if (codes == null) {
				code2 = first + leftSlot;
			} else {
				code2 = codes[leftSlot];
			}
			boolean active = cellFlags[0] != itemCodes[code2];
			drawSlotIcon(actionCodes[code2] & 0xffffff, 0, active);
		}
		if (rightSlot != -1) {
			int code3;
			if (codes == null) {
				code3 = first + rightSlot;
			} else {
				code3 = codes[rightSlot];
			}
			boolean active = cellFlags[1] != itemCodes[code3];
			drawSlotIcon(actionCodes[code3] & 0xffffff, 1, active);
		}
	}


	/** Counts down the toast text and scrolls it when it is not centered. */
	public final void updateToast(int deltaMillis) {

		if (phaseTimer == 0) {
			return;
		}

		if (messageCentered) {
			if (phaseTimer == -1) {
				return;
			}
			phaseTimer -= deltaMillis;
			if (phaseTimer <= 0) {
				nameText = "";
				phaseTimer = 0;
				return;
			}
		}
		else {
			// highScore is the text x in 8.8 fixed point, moving left 12/256 px per ms. It ends
			// when x falls below 30 - coins px. A phaseTimer of -1 restarts it from the right
			// edge, and any other value hides it.
			highScore -= deltaMillis * 12;
			if (highScore >> 8 < -coins + 30) {
				if (phaseTimer == -1) {
					highScore = (screenWidth + 1) << 8;
				}
				else {
					nameText = "";
					phaseTimer = 0;
				}
			}

			if (phaseTimer == -1) {
				return;
			}
			if (phaseTimer == -2) {
				return;
			}
			phaseTimer -= deltaMillis;
			if (phaseTimer <= 0) {
				nameText = "";
				phaseTimer = 0;
			}

		}
	}


	public final void drawToast() {

		if (phaseTimer == 0) return;

		int screenHalfWidth = screenWidth / 2;
		int background = 0;
		int border = 0;
		fillRectColor(background, border, screenWidth, 16, toastColor);
		drawRectColor(background, border, screenWidth, 16, 0xffffff);
		font.setColor(255, 255, 255);
		if (!messageCentered) {
			font.drawString(nameText, 0, nameText.length(), highScore >> 8, 8, 4);
			return;
		}
		font.drawString(nameText, 0, nameText.length(), screenHalfWidth, 8, 5);
	}


	public final void showMessage(int persist, String msg, int hintId) {
		clearMessage();
		continueFlag = persist;
		errorMessage = msg;
		menuCursor = 1;
		actionPending = 0;
	}


	public final void clearMessage() {
		errorMessage = "";
		continueFlag = 0;
	}


	/**
	 * continueFlag -1 keeps the message until cleared. A positive value counts down in ms and ends
	 * early on any pending action. At 0 the message stays until cleared elsewhere.
	 */
	public final void updateMessage(int deltaMillis) {
		if (continueFlag == -1) return;
		if (continueFlag > 0) {
			continueFlag -= deltaMillis;
			if (continueFlag <= 0 || actionPending != 0) {
				clearMessage();
			}
		}
	}


	public final void drawMessage() {
		// showMessage sets menuCursor to 1, so its text is drawn even with continueFlag 0.
		if ((continueFlag == 0 && menuCursor == 0) || errorMessage.length() == 0) return;
		font.setColor(0, 0, 0);
		int lineWidth = screenWidth - 2;
		int startX = lineWidth / 2;
		int marginY = 0;
		int startY = screenHeight - 80;
		int centerY = startY + 40;
		// 画填充矩形
		fillRectColor(0, startY, screenWidth - 1, 80, 0xffffff);
		// 画红色边框
		drawRectColor(0, startY, screenWidth - 1, 80, 0xff0000);
		int len = errorMessage.length();
		font.drawWrapped(errorMessage, 0, len, lineWidth - 6, startX, centerY - 4, 5, 0);
	}


	public final void drawScrollingLabel(int[] select, int petIndex) {

		int pet = select[petIndex];
		String s = "";
		if (pet == -1) {
			s += labels[24];
		}
		else {
			s += activeNames[pet & 0xff];
		}

		// 需要滚动显示
		if (s.length() > caretX) {
			bounceLimit = (s.length() - caretX) * charWidth;
			bounceOffset = -512;
		}
		else {
			bounceLimit = 0;
			bounceOffset = 0;
		}

		bounceDirection = 0;

		// -1 means the label did not wrap. Otherwise it holds the x where the second row
		// continues.
		currentMenu = -1;

		bufferGraphics.setClip(0, 0, screenWidth, screenHeight + 1);
		// 224 grey matches the panel fill 0xe0e0e0, so the buffer blends into the panel.
		bufferGraphics.setColor(224, 224, 224);
		bufferGraphics.fillRect(0, 0, screenWidth, screenHeight + 1);
		bufferGraphics.setColor(0, 0, 0);
		int len = s.length();
		int currentX = charWidth >> 1;
		int currentY = 0;
		for (int i = 0; i < len; i++) {
			if (itemFont == null) {
				try {
					loadItemsFont(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 如果是I, 往右边移一格，免得被遮住
			if (s.substring(i, i + 1).equals("I")) {
				itemFont.drawTo(bufferGraphics, s.substring(i, i + 1), currentX + 1, currentY, 0);
			}
			else {
				itemFont.drawTo(bufferGraphics, s.substring(i, i + 1), currentX, currentY, 0);
			}

			currentX += 6;
			// wrap to the next line before reaching the right edge
			if (currentX + 5 >= screenWidth) {
				currentMenu = currentX - 2;
				currentX = 2;
				currentY += 12;
			}
		}
	}


	public final void drawSlotMenu(String nextState, int[] curValues, int count, boolean tc) {
		String remark = null;
		int handleCodes = 0;
		font.setColor(0, 0, 0);
		drawPanel();

		int startX = 0;
		int startY = 0;

		drawHelpHint();

		if (bossHealth != 0 && itemDropped == false && (hudFlags >> 8 & 1) != 0) {
			drawSmallArrow(screenWidth / 2 - 1, 13, 0);
		}

		int n = itemDropped ? count - 1 : bossHealth;

		if (n == bossHealth) {
			drawRectColor(3, 25, screenWidth - 6, 37, 0xff0000);
		}

		int v = curValues[n];
		remark = "- ";
		if (v != -1) {
			int vn = activeTable[v & 0xff];
			if (tc == false) {
				handleCodes = heldMasks[n];
			}
			if (tc == false && canStation != -1 && canStation == n) {
				pasteSprite(74, 6, 38);
			}
			int x = 16;
			int code = 16;
			// Bits 4..13 of vn (masks 16 through 8192) each select icon i 0..9. Each set bit draws
			// one icon, 16 px further right.
			for (int i = 0; i < 10; i++) {
				if ((vn & code) == code) {
					if (tc == true && (leftSlot == n || rightSlot == n) || tc == false && (handleCodes & code) == 0) {
						pasteSprite(actionCodes[i + 10] & 0xffffff, x, 39);
					}
					else {
						pasteSprite(iconIds[i] & 0xffffff, x, 39);
					}
					x += 16;
				}
				code = code << 1;
			}
			int width;
			// leftMaxHealth[n] or cursorPosition[n] must be positive. For example, capacity 4 with 1 used
			// gives 10 * 3 / 4 = 7 px of red over the 10 px green bar.
			if (tc == true) {
				width = 10 * (leftMaxHealth[n] - this.curValues[n]) / leftMaxHealth[n];
			}
			else {
				width = 10 * (cursorPosition[n] - heldLife[n]) / cursorPosition[n];
			}
			fillRectColor(screenWidth - 18, 39, 10, 8, 0x00ff00);
			fillRectColor(screenWidth - 18, 39, width, 8, 0xff0000);
		}

		font.drawString(remark, 0, remark.length(), 6, 26, 0);
		int textX = 6 + font.stringWidth(remark, 0, remark.length());

		if (v == -1) {
			remark = labels[24];
			if (tc == false && (leftSlot == n || rightSlot == n)) {
				remark += "(*)";
			}
		}
		else {
			remark = activeNames[v & 0xff];
		}
		int len = remark.length();
		int cur = 0;
		if (len > caretX && n == bossHealth) {
			// bounceOffset overshoots to -5 and bounceLimit + 5 px in tick; clamping to
			// 0..bounceLimit makes the text hold still at each end for about 5 * 256 / 3 ≈ 427 ms.
			int shift = bounceOffset >> 8;
			if (shift < 0) {
				shift = 0;
			}
			if (shift > bounceLimit) shift = bounceLimit;

			cur = 0 - shift;
		}

		screenGraphics.setClip(textX, 26, caretX * charWidth + 1, font.getHeight());
		screenGraphics.drawImage(backBuffer, textX + cur, 26, 0);
		if (currentMenu != -1) {
			// The buffer's second row sits 12 px down and starts at x 2, so drawing it at y 14 and
			// shifted by currentMenu puts it on the same y 26 line, right after where the first
			// row wrapped.
			screenGraphics.drawImage(backBuffer, textX + cur + currentMenu, 14, 0);
		}

		screenGraphics.setClip(0, 0, screenWidth, screenHeight);

		// mark the rows that are placed in the two slots
		if (tc == false) {
			remark = "";
			if (leftSlot != -1 && leftSlot == n) {
				remark += '\u00CB';
			}
			if (rightSlot != -1 && rightSlot == n) {
				remark += '\u00CF';
			}
			if (remark.length() > 0) {
				font.drawString(remark, 0, remark.length(), screenWidth - 18, 49, 0);
			}
		}
		if (bossHealth < count - 1 && itemDropped == false && (hudFlags >> 8 & 1) != 0) {
			drawArrow(screenWidth / 2 - 1, 70, 0, false);
		}

		if (tc == true) {
			if (leftSlot != -1) {
				drawSlotIcon(162, 0, true);
			}
			if (rightSlot != -1) {
				drawSlotIcon(162, 1, true);
			}
		}
		else {
			// Only one icon is drawn per slot; the flag bits are checked in this fixed order.
			if (leftSlot != -1 && cellFlags[0] != -1) {
				if ((cellFlags[0] & 0x1000000) == 0x1000000) {
					drawSlotIcon(162, 0, false);
				}
				else if ((cellFlags[0] & 0x8000000) == 0x8000000) {
					drawSlotIcon(214, 0, false);
				}
				else if ((cellFlags[0] & 0x100000) == 0x100000) {
					int cardIndex = findLowestBit(cellFlags[0]);
					drawSlotIcon(iconIds[cardIndex], 0, false);
				}
			}
			if (rightSlot != -1 && cellFlags[1] != -1) {
				if ((cellFlags[1] & 0x1000000) == 0x1000000) {
					drawSlotIcon(162, 1, false);
				}
				else if ((cellFlags[1] & 0x8000000) == 0x8000000) {
					drawSlotIcon(214, 1, false);
				}
				else if ((cellFlags[1] & 0x100000) == 0x100000) {
					int cardIndex = findLowestBit(cellFlags[1]);
					drawSlotIcon(iconIds[cardIndex], 1, false);
				}
			}
		}
	}


	/**
	 * col 0 is the left slot and 1 the right. The sprite under the icon marks whether it is
	 * selected.
	 */
	public final void drawSlotIcon(int icon, int col, boolean selected) {
		int[] slotX = { 14, screenWidth - 12 - 18 };
		int y = screenHeight - 55;
		pasteSprite(icon, slotX[col], y);
		if (selected) {
			pasteSprite(258, slotX[col] + 4, y + 17);
			return;
		}
		pasteSprite(54, slotX[col] + 4, y + 17);
	}


	public final void drawCardSelect() {
		drawMenu(labels[15], cardNames, 0, 5, null, true, 0);
	}


	public final void drawCardList() {
		drawMenu(labels[18], cardNames, 5, 5, null, true, 3);
	}


	public final void drawCardDetail() {
		String remark = "";
		drawPanel();

		int startX = 0;
		int startY = 0;

		font.setColor(0, 0, 0);
		drawHelpHint();

		remark += labels[20] + (gold + 1);
		font.drawString(remark, 0, remark.length(), 8, 10, 0);

		if (bossHealth == 0) {
			drawRectColor(3, 19, screenWidth - 6, 40, 0xff0000);
		}
		remark = "- ";
		// gold indexes the two card slots, so it is 0 or 1; the heading shows it 1-based.
		if (scrollOffsets[gold] == -1) {
			remark += labels[24];
			if (leftSlot != -1 || rightSlot != -1) {
				remark += "(*)";
			}
			font.drawString(remark, 0, remark.length(), 8, 20, 0);

			if (leftSlot != -1) {
				int index = findLowestBit(cellFlags[0]);
				drawSlotIcon(actionCodes[index] & 0xffffff, 0, false);
			}
			if (rightSlot != -1) {
				int index = findLowestBit(cellFlags[1]);
				drawSlotIcon(actionCodes[index] & 0xffffff, 1, false);
			}
		}
		else {
			int num = bulletYs[gold];
			int index = findLowestBit(scrollOffsets[gold]);
			// 需要减掉两张已经放入格子的牌
			if (leftSlot != -1) {
				boolean selected = (cellFlags[0] != scrollOffsets[gold]);
				drawSlotIcon(iconIds[index], 0, selected);
				if (selected == true)
					num--;
			}
			if (rightSlot != -1) {
				boolean selected = (cellFlags[1] != scrollOffsets[gold]);
				drawSlotIcon(iconIds[index], 1, selected);
				if (selected == true)
					num--;
			}

			remark += cardNames[index] + " X " + num;
			font.drawString(remark, 0, remark.length(), 8, 20, 0);

			for (int i = 0; i < num; i++) {
				pasteSprite(iconIds[index], 8 + 18 * (i + 1), 32);
			}
		}
	}


	public final void drawSpecialInfo() {
		String remark = null;
		drawPanel();

		int startX = 0;
		int startY = 0;

		font.setColor(0, 0, 0);
		drawHelpHint();

		if (bossHealth == 0) {
			drawRectColor(7, 19, screenWidth - 14, 40, 0xff0000);
		}

		remark = "- " + labels[29];
		font.drawString(remark, 0, remark.length(), 8, 20, 0);

		if (leftSlot != -1) {
			drawSlotIcon(214, 0, true);
		}
		else if (rightSlot != -1) {
			drawSlotIcon(214, 1, true);
		}
		else {
			pasteSprite(214, 26, 32);
		}
	}


	public final void drawStatusInfo() {
		String remark = null;
		drawPanel();

		int startX = 0;
		int startY = 0;

		font.setColor(0, 0, 0);
		drawHelpHint();

		font.drawString(labels[17], 0, labels[17].length(), 8, 10, 0);

		if (bossHealth == 0) {
			drawRectColor(3, 19, screenWidth - 6, 40, 0xff0000);
		}

		remark = "- ";
		if (bombCount == 0) {
			if (pendingTimer > 0) {
				remark += labels[19];
			}
			else {
				remark += labels[24];
				if (leftSlot != -1 || rightSlot != -1) {
					remark += "(*)";
				}
			}
			font.drawString(remark, 0, remark.length(), 8, 20, 0);

			if (leftSlot != -1) {
				drawSlotIcon(actionCodes[2] & 0xffffff, 0, false);
			}
			if (rightSlot != -1) {
				drawSlotIcon(actionCodes[2] & 0xffffff, 1, false);
			}
		}
		else {

			int num = bombCount;

			// 需要减掉两张已经放入格子的牌
			if (leftSlot != -1) {
				--num;
			}
			if (rightSlot != -1) {
				--num;
			}

			remark += labels[52];
			font.drawString(remark, 0, remark.length(), 8, 20, 0);

			for (int i = 0; i < num; i++) {
				pasteSprite(iconIds[2], 8 + 18 * (i + 1), 32);
			}

			if (leftSlot != -1) {
				drawSlotIcon(iconIds[2], 0, false);
			}

			if (rightSlot != -1) {
				drawSlotIcon(iconIds[2], 1, false);
			}
		}
	}


  public final void drawMenu() {
    String str = "";
    drawPanel();
    int keyY = 16;
    font.setColor(0, 0, 0);
    drawHelpHint();
    font.drawString(labels[23], 0, labels[23].length(), 8, keyY, 0);
    int prlOff = 0;
    // Mode 5 lists entries from index 3 onward only.
    if (bossX == 5) {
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
          i = findLowestBit(cellFlags[0]);
        } else if (rightSlot == m) {
          i = findLowestBit(cellFlags[1]);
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
        fillRectColor(3, keyY, screenWidth - 6, 11, cl);
        int i = findLowestBit(cooldownIds[m]);
        menuItemCopy += str + cardNames[i] + ":" + helpLines2[cooldownStages[m]];
      }
      if (m == bossHealth) {
        drawRectColor(3, keyY - 1, screenWidth - 6, 12, 0xff0000);
      }
      font.drawString(menuItemCopy, 0, menuItemCopy.length(), 8, keyY, 0);
      keyY += 13;
    }
    if (leftSlot != -1) {
      if (cooldownIds[leftSlot] == -1) {
        int i = findLowestBit(cellFlags[0]);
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
        int i = findLowestBit(cellFlags[1]);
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
        pasteSprite(150, atOff - viewX >> 8, 0x4000 - viewY >> 8);
        pasteSprite(u, atOff - viewX >> 8, 0x4000 - viewY >> 8);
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
            pasteSprite(s, atOff - viewX >> 8, (0x4000 - viewY >> 8) - 8);
          }
        }
        // colorTable has four entries, so cooldownStages must stay in 0..3; helpLines2 is indexed
        // the same way.
        fillRectColor((atOff - viewX >> 8) + 9, (0x4000 - viewY >> 8) + 16, 4, 4, colorTable[cooldownStages[i]]);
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
        for (int j = 0; j < bulletYs[i]; j++) {
          pasteSprite(iconIds[nextOff], (atOff - viewX >> 8) + j * 6, (yOff - viewY >> 8) + 48);
        }
      }
      atOff += 0x4000;
    }
    // After the loop atOff is 0x5400 + 2*0x4000 = 0xD400, so this icon sits right of both lanes at
    // x 216. It blinks on hudFlags bit 8.
    if (bossSlot != -1 && (hudFlags >> 0x8 & 1) != 0) {
      pasteSprite(214, (atOff - viewX >> 8) + 4, (yOff - viewY >> 8) + 22);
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
        if (canStation != -1 && canStation == l) {
          pasteSprite(74, 36 - (viewX >> 8), rowY + 16 - (viewY >> 8));
        }
        int iconCount = 0;
        int iconY = 0;
        // The ten bits 4 to 13 of the mask pick icons. A bit set now but not in the held mask
        // shows the actionCodes icon from entry 10 onward; otherwise the iconIds icon is shown.
        int layerShift = 16;
        for (int layerCount = 0; layerCount < 10; layerCount++) {
          if ((curMask & layerShift) == layerShift) {
            if ((prevMask & layerShift) == 0) {
              pasteSprite(actionCodes[layerCount + 10] & 0xffffff, iconX - (viewX >> 8), rowY + iconY - (viewY >> 8));
            } else {
              pasteSprite(iconIds[layerCount] & 0xffffff, iconX - (viewX >> 8), rowY + iconY - (viewY >> 8));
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
        int layerX = 45 - (viewX >> 8);
        int layerY = rowY - (viewY >> 8);
        fillRectColor(layerX, layerY, 2, 20, 0xff00);
        // cursorPosition must not be zero or this divides by zero. The red part grows with lost life:
        // max 10 and life 4 gives 20*6/10 = 12 pixels.
        fillRectColor(layerX, layerY, 2, 20 * (cursorPosition[l] - heldLife[l]) / cursorPosition[l], 0xff0000);
        int layerP;
        // Lost life is bucketed into 0..3 to index the four-entry icon tables: 6 lost of 10 gives
        // 4*6/10 = 2. Negative loss from overhealing clamps to 0.
        if ((layerP = 4 * (cursorPosition[l] - heldLife[l]) / cursorPosition[l]) < 0) {
          layerP = 0;
        }
        if (layerP > 3) {
          layerP = 3;
        }
        boolean showEnemyHp = false;
        if ((damageFlags & 1) == 1) {
          // When the flag bit is set, only the worst stage pops up, blinking with hudFlags bit
          // 9 every 512 frames.
          if (layerP == 3 && (hudFlags >> 0x9 & 1) != 0) {
            showEnemyHp = true;
          }
        } else if (blinkCounter == layer) {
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
          if (layerY + 5 + 3 + 20 > screenHeight - 32) {
            layerY = screenHeight - 32 - 20 - 5 - 3;
          }
          fillRectColor(layerX + 5 + 2, layerY + 5, 25, 19, 0xffffff);
          drawRectColor(layerX + 5 + 2, layerY + 5, 25, 19, 0x876a46);
          fillRectColor(layerX + 5 + 2, layerY + 5 + 10, 1, 1, 0xffffff);
          fillRectColor(layerX + 5 + 1, layerY + 5 + 9, 1, 1, 0x876a46);
          fillRectColor(layerX + 5 + 1, layerY + 5 + 11, 1, 1, 0x876a46);
          fillRectColor(layerX + 5 + 0, layerY + 5 + 10, 1, 1, 0x876a46);
          if (isEnemy) {
            pasteSprite(iconsB[layerP], layerX + 5 + 11, layerY + 5 + 3);
          } else {
            pasteSprite(iconsA[layerP], layerX + 5 + 11, layerY + 5 + 3);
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
          layerY = 336;
          layerX = 18;
          layerY2 = 334;
        }
        boolean isEnemy = (itemSlots[k] & 0x10000000) == 268435456; // true if enemy
        if (isEnemy) {
          pasteSprite(158, layerX - (viewX >> 8), layerY - (viewY >> 8));
        } else {
          pasteSprite(162, layerX - (viewX >> 8), layerY - (viewY >> 8));
        }
        fillRectColor(layerX - (viewX >> 8) + 2, layerY2 - (viewY >> 8), 10, 2, 0xff00);
        int layerP = 10 * (leftMaxHealth[k] - curValues[k]) / leftMaxHealth[k];
        fillRectColor(layerX - (viewX >> 8) + 2, layerY2 - (viewY >> 8), layerP, 2, 0xff0000);
        layerP = 4 * (leftMaxHealth[k] - curValues[k]) / leftMaxHealth[k];
        if (layerP < 0) {
          layerP = 0;
        }
        if (layerP > 3) {
          layerP = 3;
        }
        boolean showEnemyHp = false;
        if ((damageFlags & 2) == 2) {
          if (layerP == 3 && (hudFlags >> 0x9 & 1) != 0) {
            showEnemyHp = true;
          }
        } else if (blinkCounter == layer) {
          showEnemyHp = true;
        }
        if (showEnemyHp) {
          int layerX2;
          if ((layerX2 = layerX - (viewX >> 8)) < 0) {
            layerX2 = 0;
          }
          int layerY3;
          if ((layerY3 = 280 - (viewY >> 8)) < 0) {
            layerY3 = 0;
          }
          if (layerY3 + 30 > screenHeight - 16) {
            layerY3 = screenHeight - 16 - 30;
          }
          fillRectColor(layerX2, layerY3, 19, 25, 0xffffff);
          drawRectColor(layerX2, layerY3, 19, 25, 0x876a46);
          fillRectColor(layerX2 + 10, layerY3 + 25, 1, 1, 0xffffff);
          fillRectColor(layerX2 + 9, layerY3 + 26, 1, 1, 0x876a46);
          fillRectColor(layerX2 + 11, layerY3 + 26, 1, 1, 0x876a46);
          fillRectColor(layerX2 + 10, layerY3 + 27, 1, 1, 0x876a46);
          if (isEnemy) {
            pasteSprite(iconsB[layerP], layerX2 + 3, layerY3 + 6);
          } else {
            pasteSprite(iconsA[layerP], layerX2 + 3, layerY3 + 6);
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
    // viewX before the >> 8.
    int left = cellPositions[i * 2] << 8;
    int top = cellPositions[i * 2 + 1] << 8;
    fillRectColor(left - viewX >> 8, top - viewY >> 8, 0x10, 0x10, 0x22a0);
    String num = str + (i + 1);
    font.setColor(255, 255, 255);
    font.drawString(num, 0, num.length(), (left - viewX >> 8) + 5, (top - viewY >> 8) + 2, 0);
  }


  public final void drawSlotLabels() {
    for (int enemyCount = 0; enemyCount < 9; enemyCount++) {
      drawSlotLabel(enemyCount);
    }
  }


  public final void drawBottomBar() {
    fillRectColor(0, screenHeight - 16, screenWidth, 16, 0xb48c50);
    fillRectColor(0, screenHeight - 16, screenWidth, 1, 0);
    for (int i = 0; i < comboCount3 + 1; i++) {
      pasteSprite(74, 32 + 13 * i, screenHeight - 12);
    }
    int[] prevCellOff = { 9, screenWidth - 9 - 18 };
    fillRectColor(prevCellOff[0], screenHeight - 18, 17, 17, 0xffffff);
    fillRectColor(prevCellOff[1], screenHeight - 18, 17, 17, 0xffffff);
    for (int i = 0; i < 2; i++) {
      if (cellFlags[i] != -1) {
        // The flag tests run in priority order; the 0x1000000 and 0x8000000 flags override the
        // card index in the low bits.
        if ((cellFlags[i] & 0x1000000) == 0x1000000) {
          fillRectColor(prevCellOff[i] + 1, screenHeight - 18 + 1, 16, 16, 0xc000);
          pasteSprite(162, prevCellOff[i] + 1, screenHeight - 18 + 1);
        } else if ((cellFlags[i] & 0x8000000) == 0x8000000) {
          fillRectColor(prevCellOff[i] + 1, screenHeight - 18 + 1, 16, 16, 0xc000);
          pasteSprite(214, prevCellOff[i] + 1, screenHeight - 18 + 1);
        } else {
          int c = findLowestBit(cellFlags[i]);
          if ((cellFlags[i] & 0x100000) == 0x100000) {
            fillRectColor(prevCellOff[i] + 1, screenHeight - 18 + 1, 16, 16, 0xc000);
            pasteSprite(iconIds[c], prevCellOff[i] + 1, screenHeight - 18 + 1);
          } else {
            fillRectColor(prevCellOff[i] + 1, screenHeight - 18 + 1, 16, 16, 0xc000c0);
            pasteSprite(actionCodes[c] & 0xffffff, prevCellOff[i] + 1, screenHeight - 18 + 1);
          }
        }
      }
    }
    drawRectColor(prevCellOff[0], screenHeight - 18, 17, 17, 0);
    drawRectColor(prevCellOff[1], screenHeight - 18, 17, 17, 0);
  }


  public final void drawFrame() {
    // Resets the clip to the whole canvas, so the earlier clipping does not cut this frame.
    setClip(0, 0, screenWidth, screenHeight);
    if (bossX == 0) {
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
      drawRectColor(x - (viewX >> 8), y - (viewY >> 8), w, h, c);
      drawRectColor(x - (viewX >> 8) - 1, y - (viewY >> 8) - 1, w + 2, h + 2, c);
      // Rectangle 8 also gets a second outline at a fixed spot.
      if (animIndex == 8) {
        drawRectColor(224 - (viewX >> 8), 272 - (viewY >> 8), 32, 64, c);
        drawRectColor(224 - (viewX >> 8) - 1, 272 - (viewY >> 8) - 1, 32 + 2, 64 + 2, c);
      }
    }
    drawUnitMarkers();
    drawQueuedUnits();
    // Flag bit 11 (2048) chooses the sprite and adds a second icon when pendingTimer is positive.
    if ((flags & 0x800) == 2048) {
      pasteSprite(58, 100 - (viewX >> 8), 311 - (viewY >> 8));
    } else {
      pasteSprite(62, 100 - (viewX >> 8), 311 - (viewY >> 8));
    }
    if (pendingTimer > 0) {
      pasteSprite(70, 105 - (viewX >> 8) - 1, 308 - (viewY >> 8));
      if ((flags & 0x800) == 2048) {
        pasteSprite(70, 105 - (viewX >> 8) + 12 - 1, 308 - (viewY >> 8));
      }
    } else if (bombCount > 0) {
      for (int i = 0; i < bombCount; i++) {
        pasteSprite(66, 105 - (viewX >> 8) + (i * 12) - 1, 308 - (viewY >> 8));
      }
    }
    if (soundEnabled) {
      drawSlotLabels();
    }
    int[] indices = { 0, 1, 2, 3 };
    int[] collected = { 0, 0, 0, 0 };

    int count = 0;
    // 0x28000 (640 pixels) stands for "no candidate yet", so only posY values below it are picked.
    // clockTicks must not exceed 3, the length of posY and the sprite dataBlocks2.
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
        if (doneFlags[indices[j]]) {
          count = 4;
        } else {
          count = 0;
        }
        sprites[indices[j]].drawFrame((posX[indices[j]] - viewX >> 8) + count, (posY[indices[j]] - viewY >> 8) - 4, itemVisible[indices[j]]);
      }
    }
    drawBars();
    drawPopups();
    // Menus draw after the bars and popups but before the bottom bar and toast, which stay on top.
    if (bossX == 1) {
      drawSlotMenu(labels[26], itemSlots, extraCount, true);
    } else if (bossX == 7) {
      drawSlotMenu(labels[26], slotIds, columnCount, false);
    } else if (bossX == 2) {
      drawCardSelect();
    } else if (bossX == 3) {
      drawCardList();
    } else if (bossX == 5) {
      drawMenu();
    } else if (bossX == 6) {
      drawCardDetail();
    } else if (bossX == 8) {
      drawStatusInfo();
    } else if (bossX == 9) {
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
            index = getAbsScroll() % comboCount2;

            zzz = 1 << index;

            while( ( usedBoxes & zzz ) == zzz )
            {
              index = getAbsScroll() % comboCount2;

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
            int index = getAbsScroll() % comboCount2;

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
                itemTimers[ slot ] = digitOrder[ getAbsScroll() % 9 ];
            }

            buildRoute( slot );
          }

          actorStates[slot] = getAbsScroll() % 3000;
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
            posX[ i ] = mapNodes[
                                    currentTarget[i]
                      ][0] << 8;
            posY[ i ] = mapNodes[
                                    currentTarget[i]
                      ][1] << 8;
        }

        for( int i = 0; i < 8; i++ )
        {
          popupActive[i] = false;
        }

        bossAttack = -1;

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
            sprites[i].play( frameTable[i][0], true, false );

            sprites[i].playing = false;
          }

        bossSlot = -1;

        dirty = false;

        animIndex = 1;

        bulletSpeed = 0;

        for( int i = 0; i < 8; i++ )
          eventQueue[i] = -1;

        actionCode = -1;

        blinkPhase = 0;

        blinkCounter = -1;

        comboTimer = 0;

        canStation = -1;
        bossSlot = -1;

        pendingTimer = 0;

        bombCount = 0;

        alarmed = false;

        for( int i = 0; i < 3; i++ )
        {
            menuHeights[i] = 0;

            delays[i] = 1 + getAbsScroll() % 5;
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

    markDepth( mapNodes[node][2], target, depth+1 );
    markDepth( mapNodes[node][3], target, depth+1 );
    markDepth( mapNodes[node][4], target, depth+1 );
    markDepth( mapNodes[node][5], target, depth+1 );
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

      actorTimers[slot] = depth;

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
        if( (path = pickAtDepth( mapNodes[node][2], node, depth )) == node )
          path = pickAtDepth( mapNodes[node][3], node, depth );
        if( path == node )
          path = pickAtDepth( mapNodes[node][4], node, depth );
        if( path == node )
          path = pickAtDepth( mapNodes[node][5], node, depth );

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
    if( menuSpacing[slot] < actorTimers[slot] )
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
        ballY[ i ] = y + ((i / 2) * 18) + getAbsScroll() % 4;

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
      dirty2 = false;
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

        pasteSprite( 8, 0, 0 );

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

        pasteSprite( 36, screenWidth - 33, screenHeight - 39 );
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
        pasteSprite( 74, 10 + 15 * i, 28 );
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

      incRefChild( 36, false );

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
      cloneShipColor( 36 );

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
                cloneShipColor( 36 );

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
          controller.play(2, false);
        }
    }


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
    	if (controller != null) controller.stopPlayback();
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
            synchronized (this) {
                pendingEvents.addElement(new Integer(keyCode));
            }
    	}
    }


    public final void keyReleased(int keyCode) {
        synchronized (this) {
            eventQueue2.addElement(new Integer(keyCode));
        }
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
        	pasteSprite(2,((int) screenWidth - 16)>>1,( (int)screenHeight - 24)>>1);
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
		        	controller.play(13, true);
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
                    // land in the fresh Vector and are handled next frame. The swap and the key
                    // callbacks hold the canvas lock, so no key goes into a Vector already read.
                    Vector events;
                    synchronized (this) {
                        events = pendingEvents;
                        pendingEvents = new Vector();
                    }
                    for (int j = 0; j < events.size(); j++) {
                        handleKeyPress(((Integer) events.elementAt(j)).intValue());
                    }
                    synchronized (this) {
                        events = eventQueue2;
                        eventQueue2 = new Vector();
                    }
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
        // Documents scroll through the buffer as a ring of rows this high.
        menuAreaWidth = bufferHeight;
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
                preloadAssets();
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
                shiftKeyHistory(kc, keys);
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
        return altGlyphOffsets;
    }


	public static final short[] getPaletteB() {
        return glyphOffsets;
    }

    // Enter hook of the 0x2000 state (updateState), for 8192 (new game) and 8193 (continue).
    // Loading itself runs in updateFrame through loadStep; loaded stays false until it is done.
    public final void startGame() throws Exception {
        cameraShift = 0;
        actionPending = 0;
        elapsedTicks = 0;
        // Visible map in whole tiles. The buffer is one tile larger each way, and it wraps at
        // wrapWidth, the visible width. The bottom 16 px are the bar (drawEdgeTiles).
        memoryLevel = (screenWidth + 15) >> 4;
        signalLevel = (screenHeight - 16 - mapTop + 15) >> 4;
        wrapWidth = memoryLevel << 4;
        createBackBuffer();
        font = new BitmapFont();
        font.resetMaxWidth();
        // The soft-key labels draw with currentFont, which the splash left unset.
        currentFont = font;
        // Drifting item name in drawSlotMenu: 6 px per glyph, as many glyphs as fit between the
        // "- " prefix (x 14) and the life bar (screenWidth - 18).
        charWidth = 6;
        caretX = (screenWidth - 33) / charWidth;
        for (int i = 0; i < 3; i++) {
            sprites[i] = new SpriteAnimation();
        }
        playerSprite = new SpriteAnimation();
        resetTransitions();
    }

    public final void updateFrame(int dt) throws Exception {
        if (!loaded) {
            loadStep(dt);
            return;
        }
        if (cameraShift == 1) {
            tick(dt);
        } else if (cameraShift == 3) {
            // handleKey3 leaves KEY_NUM5 (53) pending on the results (22) and end (21) screens.
            if (actionPending == 53 && (bossX == 22 || bossX == 21)) {
                actionPending = 0;
                if (bossX == 22 && savedLevelIndex < 12) {
                    // next level: same path as the level-select commands in processCommand
                    introStep = savedLevelIndex;
                    flags = levelMasks[introStep];
                    bossX = 0;
                    refresh();
                    changeState(8192);
                } else if (bossX == 22) {
                    // last level done (beginStoryRound cleared canSave): "The End" screen
                    incRefChild(8, false);
                    bossX = 21;
                } else {
                    cloneShipColor(8);
                    bossX = 0;
                    refresh();
                    changeState(4097);
                }
            }
        }
    }

    public final void renderFrame() {
        if (!loaded) {
            renderLoading();
        } else if (cameraShift == 1) {
            drawFrame();
        } else if (cameraShift == 3) {
            renderStory();
        }
    }

    public final void handleKeyPressed(int key, int action) throws Exception {
        if (!loaded) {
            return;
        }
        if (cameraShift == 1) {
            handleKey2(key, action);
        } else if (cameraShift == 3) {
            handleKey3(key, action);
        }
    }

    // Game sub-state: 1 = play, 3 = story/results screen (bossX picks the screen).
    public final void setState(int s) {
        cameraShift = (byte) s;
        try {
            if (s == 1) {
                initLevel();
            } else if (s == 3) {
                beginStoryRound();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Opens pause menu 10 on top of the running game. The old state already has
    // (flags2 & 0x1800) == 6144, so changeState skips the leave hook (exitGame) and only runs
    // startMenu. Bit 0 keeps a pending "continue" (8193) until initLevel has consumed it.
    public final void initResources() throws Exception {
        flags2 = 6144 | (flags2 & 1);
        changeState(flags2);
    }

    // Back from pause menu 10 (cmd 126) to the same moment of the game.
    public final void restoreView() throws Exception {
        // flags2 is still 6144 here, so leaveMenu keeps the game back buffer
        leaveMenu();
        flags2 = 8192 | (flags2 & 1);
        actionPending = 0;
        elapsedTicks = 0;
        dirty2 = true;
        if (cameraShift == 1) {
            setOverlays(0, 589830);
            // The menu drew into the shared buffer. Snap to a tile as handleInput does,
            // since setViewOrigin draws whole tiles from buffer x/y 0.
            setViewOrigin(((viewX >> 8) & 0xfffffff0) << 8, ((viewY >> 8) & 0xfffffff0) << 8);
            // with the cursor past the end, the sub-menu shows the last row (drawSlotMenu); black
            // glyphs as in handleKey2, the menu left the white sheet selected
            int row = itemDropped ? bossPhase - 1 : bossHealth;
            font.setColor(0);
            if (bossX == 7) {
                drawScrollingLabel(slotIds, row);
            } else if (bossX == 1) {
                drawScrollingLabel(itemSlots, row);
            }
        } else if (cameraShift == 3) {
            setOverlays(bossX == 23 ? 589825 : 589826, 0);
        } else {
            setOverlays(0, 0);
        }
    }

    // e_string.txt: seven sections, each a count line followed by that many lines.
    public final void initGameData() throws Exception {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + resourceNames[1]));
        String[][] tables = new String[7][];
        for (int t = 0; t < 7; t++) {
            int n = readIntLine(dis);
            // keyNames keeps at least the 9 entries that measureText and drawLabel index
            int size = (t == 1 && n < 9) ? 9 : n;
            tables[t] = new String[size];
            for (int i = 0; i < size; i++) {
                tables[t][i] = (i < n) ? readLine(dis) : "";
            }
        }
        dis.close();
        labels = tables[0];
        keyNames = tables[1];
        cardNames = tables[2];
        helpLines2 = tables[3];
        creditLines = tables[4];
        labelTexts = tables[5];
        itemNames = tables[6];
    }

    public final void releaseResources2() {
        labels = null;
        keyNames = null;
        cardNames = null;
        helpLines2 = null;
        creditLines = null;
        labelTexts = null;
        itemNames = null;
        activeNames = null;
        font = null;
    }

    // (x, y): 8.8 world point to centre on. The view origin is clamped to the map (clipW x clipH
    // tiles, set by loadStep) and stored as the limit the scroll methods stop at.
    public final void setCameraTarget(int x, int y) {
        int viewH = screenHeight - 16 - mapTop;
        x -= (screenWidth >> 1) << 8;
        y -= (viewH >> 1) << 8;
        int maxX = ((clipW << 4) - screenWidth) << 8;
        int maxY = ((clipH << 4) - viewH) << 8;
        if (x > maxX) {
            x = maxX;
        }
        if (y > maxY) {
            y = maxY;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        scrollTargetX = x;
        batteryLevel = y;
    }

    // The scroll methods clamp at the target themselves. A step stays below one tile (4096),
    // because each call draws at most one new buffer column/row.
    public final void scrollTowardTarget(int dt) {
        int step = 40 * dt;
        if (step > 0xF00) {
            step = 0xF00;
        }
        if (viewX < scrollTargetX) {
            scrollRight(step);
        } else if (viewX > scrollTargetX) {
            scrollLeft(step);
        }
        if (viewY < batteryLevel) {
            scrollDown(step);
        } else if (viewY > batteryLevel) {
            scrollUp(step);
        }
    }
}
