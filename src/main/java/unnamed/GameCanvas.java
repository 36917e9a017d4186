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
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {

    
    public static SoundPlayer soundPlayer;

    public int[] data;

    /**
     * The slot ids stored in image reference words index this array, so they must be below 10.
     */
    public Image[] images = new Image[10];

    /**
     * These are the map slots used by loadMapRef and releaseMapRef.
     */
    public byte[][] mapBlocks = new byte[2][];

    /**
     * These are the .dat slots used by loadDatRef and releaseDatRef.
     */
    public byte[][] datBlocks = new byte[3][];

    public int mode;

    public long lastFrameTime;

    public boolean isStarted;

    public int screenWidth;

    public int screenHeight;

    public boolean cheatsEnabled;

    public int clipX;

    public int clipY;

    public int clipWidth;

    public int clipBoxHeight;

    public boolean soundOn;

    public boolean isStarting;

    public int tilesetSlot;

    public boolean gameStarted;

    public int swidth;

    public int sheight;

    public int keyState;

    public boolean waitingForKey;

    public byte[] cooldowns = new byte[8];

    public int[] itemSlots = new int[6];

    public int[] itemHealth = new int[6];

    public int[] itemMaxHealth = new int[6];

    public int[] rivalHandItems = new int[2];

    public int[] stoveItems = new int[6];

    public int[] stoveTimers = new int[6];

    public int[] stoveStages = new int[6];

    public int[] slotIds = new int[3];

    public int[] slotMasks = new int[3];

    public int[] slotLife = new int[3];

    public int[] slotMaxLife = new int[3];

    public int[] binItems = new int[2];

    public int[] binCounts = new int[2];

    public int[] activeTable;

    public String[] activeNames;

    public int[] handItems = new int[2];

    public boolean[] actorActive = new boolean[3];

    public int[] posX = new int[3];

    public int[] posY = new int[3];

    public int[] currentNode = new int[3];

    public int[] nextNode = new int[3];

    public int[] targetNode = new int[3];

    public int[] hops = new int[3];

    public boolean[] spriteFlipped = new boolean[3];

    public int[] storeTimers = new int[3];

    public boolean[] isStoring = new boolean[3];

    public int[] storeBins = new int[3];

    public String[] basicDishNames;

    public String[] extendedDishNames;

    public String[] fullDishNames;

    public String[] ingredientNames;

    public String[] stoveStageNames;

    public String[] labels;

    public int[] actorIds = new int[3];

    public int[] routeLengths = new int[3];

    public byte[][] routeNodes = new byte[3][15];

    public byte[] nodeDepths = new byte[15];

    public SpriteAnimation[] sprites = new SpriteAnimation[3];

    public int[] menuHeights = new int[3];

    public int[] delays = new int[3];

    public int[] waitTimers = new int[3];

    public int[] eventQueue = new int[8];

    public boolean[] popupActive = new boolean[8];

    public int[] popupX = new int[8];

    public int[] popupY = new int[8];

    public int[] popupValue = new int[8];

    public int[] popupLife = new int[8];

    public int[][] frameTable = new int[4][4];

    public int[] orderIds = new int[16];

    public int[] heldTimes = new int[16];

    public byte actionPending;

    public byte subState;

    public short elapsedTicks;

    public int totalScore;

    public boolean fading;

    public int fadeStart;

    public int fadeEnd;

    public byte fadeLevel;

    public int fadeTimer;

    public short loadProgress;

    public byte actorCount;

    public int mapRecord;

    public short dishCount;

    public int hintTimer;

    public int spawnTimer;

    public int spawnInterval;

    public int shelfLimit;

    public int numSlots;

    public int rowCount;

    public int startX;

    public int startY;

    public int targetX;

    public int targetY;

    public int moveStep;

    public boolean rivalHasOrder;

    public BitmapFont font;

    public int menuRowCount;

    public int menuMode;

    public int listTop;

    public int menuRow;

    public boolean skipNextAction;

    public byte bossAttack;

    public int attackTimer;

    public int attackX;

    public int attackY;

    public int shakeX;

    public int shakeY;

    public int shakeTimer;

    public boolean inputPaused;

    public SpriteAnimation playerSprite;

    public int playerState;

    public boolean keyHintsOn;

    public boolean dirty;

    public int selectedStation;

    public int eventCount;

    public int actionCode;

    public int slotFlags;

    public int toasterStock;

    public int binIndex;

    public int lives;

    public int score;

    public boolean backSelected;

    public boolean alarmed;

    public int messageShown;

    public int menuTop;

    public String messageText;

    public boolean toastCentered;

    public int toastTimer;

    public int toastWidth;

    public int messageX;

    public int messageY;

    public String toastText;

    public int cursorPos;

    public int levelFlags;

    public int ordersHandled;

    public int ordersServed;

    public boolean pickNewOrders;

    public int orderCount;

    public int savedRivalOrders;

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

    public byte expiringFlags;

    public int selectCooldown;

    public int[] cheatKeys;

    public int[] highLevels;

    public int[] highKills;

    public int[] splashPhases;

    public int splashTimer;

    public String[] menuLabels;

    public int[][] menuItems;

    public int[] menuIds;

    public int[] menuSelections;

    public int[] menuTitles;

    public String[] lineTexts;

    public byte[] fileBytes;

    public int[] lineFlags;

    public String saveKey;

    public char[] charBuffer = new char[8];

    public byte screenState;

    public short visibleRows;

    public short firstRow;

    public short menuItemCount;

    public short menuDepth;

    public short lastRow;

    public int docEnd;

    public int rowHeight;

    public int textX;

    public int textY;

    public boolean autoScroll;

    public int listWidth;

    public boolean fullRedraw;

    public int listHeight;

    public int backgroundType;

    public int normalColor;

    public int highlightColor;

    public int autoScrollSpeed;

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

    public int rightPartWidth;

    public int bufferLeftX;

    public int lowerPartHeight;

    public int upperPartHeight;

    public int newColumnX;

    public int newRowY;

    public int scrollTargetY;

    public int screenTileRows;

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

    public int leftLabelId = 0;

    public int rightLabelId = 0;

    public int textColor;

    public int shadowColor;

    public BitmapFont currentFont;

    public static Image leftLabelImage;

    public static Image rightLabelImage;

    public static Graphics leftLabelGraphics;

    public static Graphics rightLabelGraphics;

    public int backColor;

    public int fontColor;

    private static Image blackGlyphSheet, whiteGlyphSheet, blackAccentSheet, whiteAccentSheet, activeGlyphSheet;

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

    private boolean paintingSplash;

    public boolean isBusy = false;

    public boolean isLoading = false;

    private static GameMidlet midlet;

    /**
     * This is shared by every instance; drawPart draws all output through it.
     */
    public static Graphics screenGraphics;

    public boolean showWaitIcon = false;

    public static GameCanvas instance = null;

    public boolean wasHidden = false;

    public boolean isShown = false;

    public Vector pressQueue = new Vector();

    public Vector releaseQueue = new Vector();

    private boolean frameReady = false;

    public static boolean threadRunning = false;

	public boolean quitRequested;

	public int cursor;

	public int appState;

	public int clockMillis;

	public byte[] keyBuffer = new byte[8];

	public int[] savedOrderIds = new int[16];

	public boolean hasSavedGame;

	public int savedVipRank;

	public int savedTotalScore;

	public int savedScore;

	public int savedRivalScore;

	public int savedLevelIndex;

	public int savedOrdersHandled;

	public int savedOrdersServed;

	public int bestTotalScore;

	public short activeMenu;

	public int docStart;

	public int docTopLine;

	public int labelWidth;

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

    public int ringTop;

    public int lineCount;

    public int textMargin;

    public int selectedColor;

    public int clipHeight;

    public int bounceOffset;

    public int bounceLimit;

    public byte bounceDirection;

    public int rollOffset;

    public int docTop;

    public boolean titleMusicPending;

    public int ringHeight;

    public final String resourceNames[] = {"e_menu_text.txt","e_string.txt","e_credits.txt","e_htp_rsk.txt"};

    public int timer;

    public int frameCount;

    public int tickCount;

    public int[] routeIndex = new int[3];

    public int vipRank;

    public int levelIndex;

    public int stepCount = 0;

    public final int[] levelMasks = {1048577, 2113541, 4211722, 1130501, 2187274, 4408330, 1267978, 2353932, 4423436,
            1305352, 2359050, 4980495};

public int gameState;

public int nextGameState;

public int stateTimer;

public int[] pairTargets = new int[2];

public int[] stateTable = new int[16];

public boolean loaded;

public int shelfCount;

public int rivalScore;

public int messageTimer;

public int leftSlot;

public int rightSlot;

public int rechargePiece;

public int stoveCount;

public int frameDelay;

public String statusText;

public int listX;

public int mapCols;

public int mapRows;

public final byte[] stationNodes = new byte[] {0, 9, 7, 1, 10, 5, 8, 3, 4};

public final int[] digitChars = new int[] {49, 50, 51, 52, 53, 54, 55, 56, 57};

/**
 * Each entry holds a command in its top byte (one of the CODE_ constants) and an argument in its
 * low 24 bits; e.g. 16777266 = 0x1000000 + 50 loads child 50 as an image, and the last entry
 * 134218074 = 0x8000000 + 346 loads map 346. The 21 entries must match the 21 used by loadStep,
 * unloadAssets and the loading bars.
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


    public static final int    MENU_UP       = 1;

    public static final int    MENU_DOWN        = 2;

    public static final int    TO_LEFT_HAND     = 3;

    public static final int    TO_RIGHT_HAND      = 4;

    public static final int    CONFIRM_COMMAND        = 5;

    public int toasterCooldown;

    public int nextOrderIndex;


    public final byte[] rivalStationNodes = {0, 9, 7, 1, 10, 5, 8, 3, 4};

    public final int[] blockMasks = {2162704, 2162720, 8454208, 4259968, 1114368, 4325888, 4326400, 4327424, 1183744, 1187840};

    public final byte[] pieceStations = {8, 8, 8, 8, 8, 2, 2, 2, 2, 2};

  public int placeTimer;

  public int activeIndex;

  public int activeMask;
      // Blueprint assembly state
  public int activeMaxTime;

  public int activeTime;

  public int keyLabelCount;

  public int rechargedSlot;

  public int rivalOrdersDone;

	public boolean ready;

	public int[] slotTimers = new int[3];

	public int[] slotStates = new int[3];

	public int[] slotScores = new int[3];

	public int[] queueTimes = new int[8];

	public int[] queueValues = new int[8];

	public int stage;

	public int level;

	public int blinkPhase;

	public int tooltipIndex;

	public int toastX;

	public int toastColor;

	public int labelWrapX;

	public int labelGlyphs;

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

      public int dishSet;

      public int shotCount;

      public boolean levelEnded;


      public final byte[] dishCounts =    { 9, 14, 20 };


      public final int[] basicDishMasks =      {
                                            4192, 2832, 9296,
                                            8768, 1600, 8224,
                                            9232, 8272, 96
                                             };


      public final int[]    extendedDishMasks =  {
                                            144, 9216, 8464,
                                            9232, 8272, 8784,
                                            896, 3088, 2448,
                                            2064, 336, 2432,
                                            5120, 5376
                                            };


      public final int[]   fullDishMasks = {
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
     * Fixed 8.8 screen x at which buffer column 0 appears. rightPartWidth is the width of that part.
     */
    public int seamX;


    public int leftPartWidth;


    /**
     * Fixed 8.8 offset below mapTop at which buffer row 0 appears. lowerPartHeight is the height of
     * that part.
     */
    public int seamY;


    /**
     * Fixed 8.8 buffer y shown at mapTop. upperPartHeight is the height of that part.
     */
    public int bufferTopY;


    public int scrollTargetX;


    public int screenTileCols;

    // Reads data.bin into big-endian 32-bit words.
    public final void readData() {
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

    public final void clearData() {
        // Every accessor below indexes data, so they throw NullPointerException until readData()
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
        this.data[ptr]
          = (this.data[ptr]&~0xffff)|(refCount << 0);
    }

    public final void releaseImageRef(int ptr) {
        int refCount = (short)((this.data[ptr] & 0xffff) >> 0);
        short id = (short)((this.data[ptr] & ~0xffff) >> 16);
        // The slot is cleared only when the last reference goes. The floor below keeps extra
        // releases from driving the count negative.
        if (--refCount == 0)
            this.images[id] = null;
        if (refCount < 0) refCount = 0;
        this.data[ptr]
          = (this.data[ptr]&~0xffff)|(refCount << 0);
    }

    /**
     * Layout of word ptr: high half is the file id (a datBlocks slot, 0 to 2), low half the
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
            this.datBlocks[fileId] = new byte[fileSize];
            stream.readFully(this.datBlocks[fileId]);
            stream.close();
        }
        this.data[ptr]
          = (this.data[ptr]&~0xffff)|(refCount << 0);
    }

    public final void releaseDatRef(int ptr) {
        int refCount = (short)((this.data[ptr] & 0xffff) >> 0);
        // The block is dropped and a collection requested once the count reaches zero, to reclaim
        // the memory straight away.
        if (--refCount == 0) {
            short fileId = (short)((this.data[ptr] & ~0xffff) >> 16);
            this.datBlocks[fileId] = null;
            System.gc();
        }
        this.data[ptr]
          = (this.data[ptr]&~0xffff)|(refCount << 0);
    }

    // Map reference word: top byte is the slot, next byte the load count, low half the image reference.
    public final void loadMapRef(int ptr) throws Exception {
        int refCount = (byte)((this.data[ptr + 1] & 0xff0000) >> 16);
        if (0 == refCount++) {
            byte fileId = (byte)((this.data[ptr + 1] & ~0xffffff) >> 24);
            String name = Integer.toString(fileId) + ".map";
            DataInputStream stream
              = new DataInputStream(getClass().getResourceAsStream(name));
            int fileSize = stream.readInt();
            this.mapBlocks[fileId] = new byte[fileSize];
            stream.readFully(this.mapBlocks[fileId]);
            stream.close();
            short refOff = (short)((this.data[ptr+1] & (0xffff)) >> 0);
            loadImageRef(refOff, false);
        }
        // Only the count byte is rewritten; the slot byte and the image offset are kept.
        this.data[ptr + 1]
          = (this.data[ptr + 1]&~0xff0000)|(refCount << 16);
    }

    public final void releaseMapRef(int ptr) {
        // The image reference, taken with the first load, goes with the last release.
        short imgRefOff = (short)((this.data[ptr + 1] & (0xffff)) >> 0);
        int refCount = (byte)((this.data[ptr + 1] & 0xff0000) >> 16);
        if (--refCount == 0) {
            releaseImageRef(imgRefOff);
            byte fileId = (byte)((this.data[ptr + 1] & ~0xffffff) >> 24);
            this.mapBlocks[fileId] = null;
        }
        // The floor keeps the count byte from going negative when it is released at zero.
        if (refCount < 0) refCount = 0;
        this.data[ptr + 1]
          = (this.data[ptr + 1]&~0xff0000)|(refCount << 16);
    }

    /**
     * The low half of word ptr+1 is the offset of a .dat reference word.
     */
    public final void loadDatChild(int ptr) throws Exception {
        loadDatRef((short)((this.data[ptr + 1] & (0xffff)) >> 0));
    }

    public final void releaseDatChild(int ptr) {
        releaseDatRef((short)((this.data[ptr + 1] & (0xffff)) >> 0));
    }

    /**
     * The high half of word ptr+2 is the offset of the image reference word this record draws
     * from.
     */
    public final void loadImageChild(int ptr, boolean flag) throws Exception {
        short imgRefOff = (short)((this.data[ptr + 2] & ~0xffff) >> 16);
        loadImageRef(imgRefOff, flag);
    }

    public final void releaseImageChild(int ptr) {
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
        short imageRef = (short)((this.data[ptr + 2] & ~0xffff) >> 16);
        // The image slot is the high half of the reference word, the same slot loadImageRef fills.
        int imgType = (short)((this.data[imageRef + 0] & ~0xffff) >> 16);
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
        short imageRef = (short)((this.data[ptr + 2] & ~0xffff) >> 16);
        short imgType = (short)((this.data[imageRef + 0] & ~0xffff) >> 16);
        // The sheet's right edge is placed ox pixels right of the anchor, which needs the image to
        // be loaded.
        int dstX = (left+(ox))-images[imgType].getWidth();
        int dstY = (top-(oy));
        int boxX = left-w;
        int boxY = top;
        drawPart(imgType, dstX, dstY, boxX, boxY, w, h, true);
    }

    /**
     * Slots 3 and 1 are drawn whole at the origin and ignore every position argument. Other slots
     * are drawn through a clip of the box (boxX, boxY, boxW, boxH) intersected with the
     * clipX/clipY/clipWidth/clipBoxHeight window.
     */
    public final void drawPart(int imgType, int dstX, int dstY, int boxX, int boxY, int boxW, int boxH, boolean mirror) {
        // Slot 3 first clears the whole screen to black.
        if (imgType == 3) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0 ,0, screenWidth, screenHeight);
            screenGraphics.fillRect(0 ,0, screenWidth, screenHeight);
        }
        if (paintingSplash == true) {
            screenGraphics.setClip(0, 0, clipWidth, clipBoxHeight);
            screenGraphics.setColor(255,255,255);
            screenGraphics.fillRect(0, 0, clipWidth, clipBoxHeight);
        }
        if (imgType == 3 || imgType == 1) {
            screenGraphics.setClip(0, 0, clipWidth, clipBoxHeight);
            // 0x14 is Graphics.TOP | Graphics.LEFT, so the position is the image's top-left
            // corner.
            screenGraphics.drawImage(images[imgType], 0, 0, 0x14);
        } else {
            // Each edge is trimmed to the window; for example, boxX=-4, boxW=20 and clipX=0 give
            // boxX=0 and boxW=16.
            if (boxX < clipX) {
              boxW -= clipX-boxX;
              boxX = clipX;
            }
            if (boxX + boxW > clipX + clipWidth)
              boxW = (clipX+clipWidth)-boxX;
            if (boxY < clipY) {
              boxH -= clipY-boxY;
              boxY = clipY;
            }
            if (boxY + boxH > clipY + clipBoxHeight)
              boxH = (clipY+clipBoxHeight)-boxY;
            // A box trimmed to nothing is skipped, as is a slot whose image is not loaded.
            if (boxW > 0 && boxH > 0) {
                screenGraphics.setClip(boxX, boxY, boxW, boxH);
                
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
    public final void loadFrameImages(int ptr, boolean flag) throws Exception {
        short imgPtr = (short)((this.data[ptr + 1] & ~0xffff) >> 16);
        short numImgs = (short)((this.data[imgPtr + 0] & ~0xffff) >> 16);
        for (int i = 0; i < numImgs; i++) {
          loadImageChild(readPacked(imgPtr, i), flag);
        }
    }

    public final void releaseFrameImages(int ptr) {
        short imgPtr = (short)((this.data[ptr + 1] & ~0xffff) >> 16);
        short numImgs = (short)((this.data[imgPtr + 0] & ~0xffff) >> 16);
        for (int i = 0; i < numImgs; i++) {
          releaseImageChild(readPacked(imgPtr, i));
        }
    }

    /**
     * The low half of word ptr+1 points at a parallel table of position words (x high, y low), one
     * per child. The child at index "ignore" is skipped, so an out-of-range value such as -1 draws
     * them all.
     */
    public final void drawFrameParts(int ptr, int x, int y, int ignore) {
        short imgPtr = (short)((this.data[ptr + 1] & ~0xffff) >> 16);
        short positionTable = (short)((this.data[ptr + 1] & (0xffff)) >> 0);
        short numImgs = (short)((this.data[imgPtr + 0] & ~0xffff) >> 16);
        for (int i = 0; i < numImgs; i++) {
            if (i == ignore) continue;
            int positionOff = readPacked(positionTable, i);
            int spriteRefOff = readPacked(imgPtr, i);
            int px = (short)((this.data[positionOff + 0] & ~0xffff) >> 16);
            int py = (short)((this.data[positionOff + 0] & (0xffff)) >> 0);
            pasteSprite(spriteRefOff, x + px, y + py);
        }
    }

    public final void drawFramePartsFlipped(int ptr, int x, int y, int ignore) {
        short imgPtr = (short)((this.data[ptr + 1] & ~0xffff) >> 16);
        short positionTable = (short)((this.data[ptr + 1] & (0xffff)) >> 0);
        short numImgs = (short)((this.data[imgPtr + 0] & ~0xffff) >> 16);
        for (int i = 0; i < numImgs; i++) {
            if (i == ignore) continue;
            int positionOff = readPacked(positionTable, i);
            int spriteRefOff = readPacked(imgPtr, i);
            int px = (short)((this.data[positionOff + 0] & ~0xffff) >> 16);
            int py = (short)((this.data[positionOff + 0] & (0xffff)) >> 0);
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


	public final void loadAnimationImages(int index, boolean visible) throws Exception
	{
		// The high 16 bits of data[index] give the index of a child list, and the high 16 bits of
		// that entry give the child count. The short cast makes values above 0x7FFF negative, and
		// a negative count runs no iterations.
		short child = (short)((data[index + 0] & 0xFFFF0000) >> 16);
		short childCount = (short)((data[child + 0] & 0xFFFF0000) >> 16);

		for (int i = 0; i < childCount; i++)
		{
			loadFrameImages(readPacked(child, i), visible);
		}

	}


	public final void releaseAnimationImages(int index)
	{
		short child = (short)((data[index + 0] & 0xFFFF0000) >> 16);
		short childCount = (short)((data[child + 0] & 0xFFFF0000) >> 16);

		for (int i = 0; i < childCount; i++)
		{
			releaseFrameImages(readPacked(child, i));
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
		this.labelWidth = maxWidth;
		this.bottomMargin = lineHeight;
	}


	public final void initGraphics() throws Exception
	{
		currentFont = new BitmapFont();
		this.currentFont.resetMaxWidth();
		this.measureText();
		if (this.screenWidth - (this.labelWidth << 1) < this.labelWidth >> 1)
		{
			this.measureText();
		}

		leftLabelImage = Image.createImage(this.labelWidth, this.bottomMargin);
		rightLabelImage = Image.createImage(this.labelWidth, this.bottomMargin);
		leftLabelGraphics = leftLabelImage.getGraphics();
		rightLabelGraphics = rightLabelImage.getGraphics();
		leftLabelGraphics.setClip(0, 0, this.labelWidth, this.bottomMargin);
		rightLabelGraphics.setClip(0, 0, this.labelWidth, this.bottomMargin);
	}


	public final void releaseGraphics()
	{
		this.setOverlays(0, 0);
		leftLabelImage = null;
		rightLabelImage = null;
	}


	public final void drawLabel(Graphics graphics, int index, boolean front)
	{
		Graphics previousScreen = screenGraphics;
		// The shared screenGraphics is swapped for the overlay image's Graphics so the font draws
		// into the label. Both it and the canvas clip are restored afterwards.
		screenGraphics = graphics;
		screenGraphics.setClip(0, 0, this.labelWidth, this.bottomMargin);
		screenGraphics.setColor(128, 128, 128);
		screenGraphics.drawRect(0, 0, this.labelWidth, this.bottomMargin);
		screenGraphics.setColor(this.backColor);
		screenGraphics.fillRect(1, 1, this.labelWidth - 1, this.bottomMargin);
		this.currentFont.setRgbColor(this.fontColor);
		this.setClip(0, 0, this.labelWidth, this.bottomMargin);
		// The low 16 bits of the overlay id select keyNames. For example, 589826 = 0x00090002
		// selects keyNames[2]. Flags 5 centre the text both ways in the label.
		this.currentFont.drawString(this.keyNames[index & '\uffff'], 0, this.keyNames[index & '\uffff'].length(), (this.labelWidth >> 1) + 1, (this.bottomMargin >> 1) + 2, 5);
		screenGraphics = previousScreen;
		this.setClip(0, 0, this.screenWidth, this.screenHeight);
	}


	public final void setOverlays(int leftId, int rightId)
	{
		this.leftLabelId = leftId;
		this.rightLabelId = rightId;
		if (this.leftLabelId != 0 && leftLabelImage != null)
		{
			this.drawLabel(leftLabelGraphics, this.leftLabelId, false);
		}

		if (this.rightLabelId != 0 && rightLabelImage != null)
		{
			this.drawLabel(rightLabelGraphics, this.rightLabelId, true);
		}

	}


	public final void drawOverlays(boolean repaint)
	{
		screenGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.activeMenu == 0 && this.screenState == 0 && (this.appState == 4097 || this.appState == 4098))
		{
			screenGraphics.setColor(0);
			// The strip uses leftLabelImage's height, so it requires initGraphics to have run.
			screenGraphics.fillRect(0, this.screenHeight - leftLabelImage.getHeight(), this.screenWidth, leftLabelImage.getHeight());
		}

		if (this.leftLabelId != 0)
		{
			// 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which pin the two labels to the lower
			// screen corners.
			screenGraphics.drawImage(leftLabelImage, 0, this.screenHeight, 36);
		}

		if (this.rightLabelId != 0)
		{
			screenGraphics.drawImage(rightLabelImage, this.screenWidth, this.screenHeight - 1, 40);
		}

	}


	public final int mapOverlayKey(int key)
	{
		if (key == -6 && this.leftLabelId != 0)
		{
			return this.leftLabelId;
		}
		else
		{
			// Soft-key codes -6 and -7 are replaced by the id of the label shown on that side.
			// Otherwise the key is returned unchanged.
			return key == -7 && this.rightLabelId != 0 ? this.rightLabelId : key;
		}
	}


	public final void refresh()
	{
		// serviceRepaints blocks until paint returns, so showWaitIcon is set for exactly that one
		// synchronous paint.
		this.showWaitIcon = true;
		super.repaint();
		super.serviceRepaints();
		this.showWaitIcon = false;

	}


	/**
	 * Record layout: version 7, 8 chars, 14 scalars, 16 saved order ids, bestTotalScore, giving 40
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

		values[idx++] = this.soundOn ? 1 : 0;
		values[idx++] = this.cursor;
		values[idx++] = this.fadeLevel;
		values[idx++] = 0;
		values[idx++] = this.keyHintsOn ? 1 : 0;
		values[idx++] = this.hasSavedGame ? 1 : 0;
		values[idx++] = this.savedVipRank;
		values[idx++] = this.savedTotalScore;
		values[idx++] = this.savedScore;
		values[idx++] = this.savedRivalScore;
		values[idx++] = this.savedLevelIndex;
		values[idx++] = this.savedOrdersHandled;
		values[idx++] = this.savedRivalOrders;
		values[idx++] = this.savedOrdersServed;

		for (int i = 0; i < 16; ++i)
			values[idx++] = this.savedOrderIds[i];

		values[idx++] = this.bestTotalScore;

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

		this.soundOn = values[src++] != 0;
		this.cursor = values[src++];
		this.fadeLevel = (byte)values[src++];
		src++; // reserved slot, always saved as 0
		this.keyHintsOn = values[src++] != 0;
		this.hasSavedGame = values[src++] != 0;
		this.savedVipRank = values[src++];
		this.savedTotalScore = values[src++];
		this.savedScore = values[src++];
		this.savedRivalScore = values[src++];
		this.savedLevelIndex = values[src++];
		this.savedOrdersHandled = values[src++];
		this.savedRivalOrders = values[src++];
		this.savedOrdersServed = values[src++];

		for (int i = 0; i < 16; ++i)
			this.savedOrderIds[i] = values[src++];

		this.bestTotalScore = values[src];
	}


	public final void fillRectColor(int x, int y, int w, int h, int color)
	{
		screenGraphics.setColor(color);
		screenGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipBoxHeight);
		screenGraphics.fillRect(x, y, w, h);
	}


	public final void drawRectColor(int x, int y, int w, int h, int color)
	{
		screenGraphics.setColor(color);
		screenGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipBoxHeight);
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
		this.clipBoxHeight = h;
	}


	public final void start() throws Exception
	{
		// isStarted acts as an "initialised" flag: setup runs only on the first call after
		// construction or after stop(). The screen size is fixed at 128x160 rather than read from
		// the canvas.
		if (!this.isStarted)
		{
			threadRunning = true;
			// The player's state is static: the sounds are loaded once, and stop() only halts it.
			if (soundPlayer == null) {
				soundPlayer = new SoundPlayer();
				String[] soundNames = new String[14];
				for (int i = 0; i < 14; i++)
					soundNames[i] = "/s" + i + ".mid";
				soundPlayer.loadResources(soundNames);
			}
			soundPlayer.setRunning(true);
			this.screenWidth = 128;
			this.screenHeight = 160;
			this.clipX = 0;
			this.clipY = 0;
			this.clipWidth = this.screenWidth;
			this.clipBoxHeight = this.screenHeight;
			this.readData();
			this.loadConfig();
			this.bootToSplash();
			this.initGraphics();
			this.isStarted = true;
			this.gameThread = new Thread(this);
			this.gameThread.start();
			// Once only: the canvas stays current while the MIDlet is paused, and setting it again
			// makes the host send showNotify and then hideNotify.
			Display.getDisplay(midlet).setCurrent(this);
		}
	}


	public final void stop()
	{
		if (this.isStarted)
		{
			this.leaveState();
			this.saveAndRelease();
			this.releaseGraphics();
			this.clearData();
			soundPlayer.setRunning(false);
			// Ends the game thread that start() began.
			threadRunning = false;
			// Clearing the flag makes the next start() rebuild everything.
			this.isStarted = false;
		}

	}


	public final void resetState()
	{
		this.keyHintsOn = false;
		this.fadeLevel = -1;
		this.hasSavedGame = false;
		this.savedVipRank = 0;
		this.savedTotalScore = 0;
		this.totalScore = 0;
		this.savedScore = 0;
		this.savedRivalScore = 0;
		this.savedLevelIndex = 0;
		this.savedOrdersHandled = 0;
		this.savedRivalOrders = 0;
		this.savedOrdersServed = 0;

		for (int i = 0; i < 16; ++i)
		{
			this.savedOrderIds[i] = 0;
		}

		this.bestTotalScore = 0;
	}


	public final void resetSave()
	{
		this.soundOn = false;
		this.cursor = 2;
	}


	public final void runSplash() throws Exception
	{
		System.out.println("SPLASH START");
		this.loadImageChild(20, false);
		this.loadImageChild(26, false);
		this.loadImageChild(30, false);
		this.cheatKeys = new int[2];
		this.highLevels = new int[8];
		this.highKills = new int[8];
		this.splashPhases = new int[8]; 

		for (int i = 0; i < 8; i++)
		{
			// splashPhases are fixed point with 8 fraction bits. The integer part starts at
			// nextAbsRandom() % 8, so 0 to 7.
			this.splashPhases[i] = (this.nextAbsRandom() % 8) << 8;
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
		this.cheatKeys[0] = 42;
		this.cheatKeys[1] = 35;
		this.splashTimer = 0;
		this.loadItemsFont(false);
		this.subState = 1;
		// The current font is swapped for the item font here, and endSplash must restore it.
		this.previousRenderer = this.currentFont;
		this.currentFont = this.itemFont;
		this.soundOn = false;
		System.out.println("SPLASH END");
	}


	public final void endSplash()
	{
		this.cheatKeys = null;
		this.releaseImageChild(26);
		this.releaseImageChild(30);
		this.releaseImageChild(20);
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
			this.splashPhases[i] += (delta * 4) / 3;
			if (this.splashPhases[i] >> 8 >= 8)
			{
				this.splashPhases[i] = 0;
			}
		}
	}


	public final void updateSplash(int delta) throws Exception
	{
		this.splashTimer += delta;
		this.advanceSplashAngles(delta);
		// Each 3000 ms of accumulated delta advances the stage, and any overshoot is dropped. From
		// 1, the label appears at stage 3 (about 6 s) and the state changes at stage 4 (about 9
		// s).
		if (this.splashTimer > 3000)
		{
			this.splashTimer = 0;
			this.subState++;
			if (this.subState == 3)
			{
				this.setOverlays(589826, 0);
			}

			if (this.subState > 3)
			{
				this.refresh();
				this.changeState(4098);
			}
		}

	}


    /**
     * Each data entry packs two signed 16-bit values, a high half and a low half. subState 1 to
     * 3 picks the entry pair. The subtraction binds before >> 1, so the whole difference is
     * halved: screen 128 with halves 40 and 20 gives x 34.
     */
    public final void paintSplash() {
        paintingSplash = true;
        setClip(0, 0, screenWidth, screenHeight);
        fillRectColor(0, 0, screenWidth, screenHeight, 0xffffff);
        setClip(0, 0, screenWidth, screenHeight);
        switch (subState) {
            case 1:
                pasteSprite(26, screenWidth - (short) ((data[27] & 0xffff0000) >> 16) - (short) ((data[26] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((data[27] & 65535) >> 0) >> 1);
                break;
            case 2:
                pasteSprite(30, screenWidth - (short) ((data[31] & 0xffff0000) >> 16) - (short) ((data[30] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((data[31] & 65535) >> 0) >> 1);
                break;
            case 3:
                pasteSprite(20, screenWidth - (short) ((data[21] & 0xffff0000) >> 16) - (short) ((data[20] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((data[21] & 65535) >> 0) >> 1);
        }
        // paintingSplash is set only while the splash is being drawn.
        paintingSplash = false;
    }


    /**
     * 42 and 35 are the '*' and '#' key codes; either one sets cheatsEnabled and jumps straight to
     * state 4098. Key 589832 only sets quitRequested. Any other key advances to the next splash, and
     * after the third one the splash ends.
     */
    public final void handleSplashKey(int key, int action) throws Exception {
        System.out.println("splash_KeyPressed_");
        //Cheats active
        if (key != 589832 && (key == 42 || key == 35)) {
            System.out.println("-= CHEATS ENABLED! =-");
            cheatsEnabled = true;
            changeState(4098);
            return;
        }
        if (key == 589832) {
            quitRequested = true;
            return;
        }
        splashTimer = 0;
        subState++;
        if (subState > 3) {
            refresh();
            changeState(4098);
        }
    }


    // Reads the next unsigned byte of the given data block
    public final int readNextByte(int blockId) {
        // Advances the shared cursor buffPos, so reads from different blocks move the same
        // position. Reading past the end of a block throws ArrayIndexOutOfBoundsException.
        int b;
        if ((b = datBlocks[blockId][buffPos++]) < 0) b += 256;
        return b;
    }


    public final int nextAbsRandom() {
        return Math.abs(nextRandom());
    }


    /**
     * Draws a downward triangle with rows 5, 3 and 1 pixels wide, its top row at y. large adds rows 9
     * and 7 pixels wide above it.
     */
    public final void drawDownArrow(int x, int y, int color, boolean large) {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(color);
        if (large) {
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
    public final void drawUpArrow(int x, int y, int color) {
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
        int parsed = 0;
        String lineText = readLine(dis);
        try {
            if (lineText.length() > 0)
                parsed = Integer.parseInt(lineText.trim());
        } catch (Exception e) {
        }
        return parsed;
    }


    /**
     * Each byte maps to one char from 0 to 255. '\r' is dropped, and '\n' ends the line and is
     * consumed. On end of stream or a read error the partial line is discarded and "" returned, so
     * "" does not tell a blank line from the end.
     */
    public final String readLine(DataInputStream dis) {
        String s = "";
        boolean reading = true;
        char chr;
        do {
            if (!reading) {
                break;
            }
            try {
                int i = dis.readByte();
                if (i < 0) chr = (char) (i + 256);
                else chr = (char) i;
                if (chr == '\n' || chr == '\r') {
                    if (chr == '\n') {
                        reading = false;
                    }
                } else {
                    s += chr;
                }
            } catch (Exception e) {
                s = "";
                reading = false;
            }
        } while (true);
        return s;
    }


    /**
     * Fills strings[0..maxLines-1] from resourceNames[resourceIndex], one line per slot, with readLine's byte and
     * line-ending rules. Reading stops after maxLines lines, after 4096 bytes or at end of stream, and
     * unlike readLine a final line with no '\n' is kept. Slots never reached stay null.
     */
    public final void loadText(String strings[], int resourceIndex, int maxLines) throws Exception {
        System.out.println("game_LoadText IN");
        boolean finished = false;
        int lineIndex = 0;
        for (int l = 0; l < maxLines; l++) {
            strings[l] = null;
        }

        System.gc();
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(resourceNames[resourceIndex]).toString()));
        char chr;
        int bytesLeft = 4096;
        do {
            if (finished) {
                break;
            }
            if (strings[lineIndex] == null) {
                strings[lineIndex] = "";
            }
            try {
                int byteRead = dis.readByte();
                if (byteRead < 0) chr = (char) (byteRead + 256);
                else chr = (char) byteRead;
                bytesLeft--;
                if ((chr == '\n' || chr == '\r'))
                {
                    if (chr == '\n') lineIndex++;
                } else strings[lineIndex] += chr;
                if (bytesLeft == 0 || lineIndex >= maxLines) finished = true;
            } catch (Exception ex) {
                finished = true;
            }
        } while (true);
        dis.close();
        System.gc();
    }


    /**
     * data[menuRecord] is the start offset and the low half of data[menuRecord + 1] indexes an entry whose high half
     * picks the block. The block holds a label count, a menu count, then for each menu a title label
     * byte, an ignored byte, an item count and four bytes per item. The label text comes from the
     * first text resource, not from the block.
     */
    public final void loadMenu(int menuRecord) throws Exception {
        System.out.println((new StringBuffer()).append("menu_LoadMenu_ : ").append(menuRecord).toString());
        loadDatChild(menuRecord);
        int datRefOff = (short) ((data[menuRecord + 1] & 65535) >> 0);
        short blockId = (short) ((data[datRefOff + 0] & 0xffff0000) >> 16);
        this.buffPos = (data[menuRecord + 0] & ~0) >> 0;
        int labelCount = 0;
        labelCount = readNextByte(blockId);
        menuLabels = new String[labelCount];

        loadText(menuLabels, 0, labelCount);
        int menuCount = readNextByte(blockId);
        menuIds = new int[menuCount];
        menuSelections = new int[menuCount];
        menuTitles = new int[menuCount];
        menuItems = new int[menuCount][];
        for (int menuIndex = 0; menuIndex < menuCount; menuIndex++) {
            int titleLabel = readNextByte(blockId);
            int ignoredByte = readNextByte(blockId);
            menuTitles[menuIndex] = titleLabel;
            int itemCount = readNextByte(blockId);
            menuItems[menuIndex] = new int[itemCount * 4];
            for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                int itemLabel = readNextByte(blockId);
                int itemCommand = readNextByte(blockId);
                int itemParam = readNextByte(blockId);
                int itemFlags = readNextByte(blockId);
                menuItems[menuIndex][itemIndex * 4 + 0] = itemLabel;
                menuItems[menuIndex][itemIndex * 4 + 1] = itemCommand;
                // The third and fourth item bytes are stored swapped: slot 2 gets the fourth byte
                // and slot 3 the third.
                menuItems[menuIndex][itemIndex * 4 + 2] = itemFlags;
                menuItems[menuIndex][itemIndex * 4 + 3] = itemParam;
            }
        }
        // Needs at least two menus, with an item in menu 1. Slot 2 of that item is forced to 2
        // when a saved game exists and to 0 otherwise, overriding the block.
        menuItems[1][2] = hasSavedGame ? 2 : 0;
        updateSoundOption();
        updateKeyHintsOption();
    }


    public final void loadWaitSprite() throws Exception {
        fullRedraw = true;
        screenState = 0;
        loadImageChild(2, false);
    }


    public final void releaseWaitSprite() {
        releaseImageChild(2);
    }


    public final void updateMenu(int dt) throws Exception {
        // Caps the step at 100 ms so a long stall cannot jump the scroll or the bounce.
        if (dt > 100) dt = 100;
        if ((appState & 0x1800) != 6144) {
            advanceSplashAngles(dt);
            if (soundOn && activeMenu != 9 && titleMusicPending) {
                System.out.println("playSound TITLE");
                soundPlayer.play(13, true);
                titleMusicPending = false;
            }
        }
        if (screenState == 0) {
            resetInputState();
        }
        if (screenState >= 3) {
            return;
        }
        int j1;
        int ringLimit;
        // rollOffset and ringTop carry 8 fraction bits. At autoScrollSpeed 3072 the text rises 12
        // pixels a second, or four times that while actionPending is 2. A 50 ms step moves 3072 *
        // 50 / 1000 = 153, about 0.6 pixel.
        if (autoScroll) {
            // The line ring is ringHeight rounded down to whole rows, for example 100 for a
            // ringHeight of 105 and rows of 10.
            ringLimit = (ringHeight / rowHeight) * rowHeight;
            j1 = autoScrollSpeed;
            if (actionPending == 2) {
                j1 <<= 2;
            }
            j1 = (j1 * dt) / 1000;
            rollOffset -= j1;
            // Once a full row has scrolled off, the next line is drawn into the ring at
            // ringTop, which wraps at ringLimit.
            if (rollOffset >> 8 <= -rowHeight) {
                rollOffset = 0;
                drawLines(ringTop, docTopLine + (listHeight - docTop) / rowHeight, 1);
                docTopLine++;
                ringTop += rowHeight << 8;
                if (ringTop >> 8 >= ringLimit) {
                    ringTop -= ringLimit << 8;
                }
                // After the last line the scroll stops and ends through handleKey with 589829.
                if (docTopLine >= lineCount) {
                    autoScroll = false;
                    handleKey(589829, 0);
                    return;
                }
            } else {
                drawLines(-(listHeight << 8), docTopLine + (listHeight - docTop) / rowHeight, 1);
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
        ringLimit = (ringHeight / rowHeight) * rowHeight;
        if (actionPending == 1) {
            if (docTopLine > 0) {
                docTopLine--;
                ringTop -= rowHeight << 8;
                if (ringTop >> 8 < 0) {
                    ringTop = (ringLimit - rowHeight) << 8;
                }
                drawLines(ringTop, docTopLine, 1);
            }
            return;
        }
        // Scrolling down stops once the bottom visible row is the last line.
        if (actionPending != 2 || (docTopLine + listHeight / rowHeight) >= lineCount) {
            return;
        }
        // The new bottom row lies listHeight, rounded to whole rows, past ringTop, wrapped
        // into the ring.
        j1 = ringTop + ((listHeight / rowHeight) * rowHeight << 8);
        if (j1 >= ringLimit << 8) {
            j1 -= ringLimit << 8;
        }
        drawLines(j1, docTopLine + listHeight / rowHeight, 1);
        docTopLine++;
        ringTop += rowHeight << 8;
        if (ringTop >> 8 >= ringLimit) {
            ringTop -= ringLimit << 8;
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
        selectedColor = 0xffffff;
        if ((appState & 0x1800) == 6144) {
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
        textMargin = 4;
        autoScroll = false;
        screenState = 0;
        autoScrollSpeed = 3072;
        menuDepth = -1;
        System.out.println("MENU START !!!!");
        loadItemsFont(true);
        // The previous font is saved before the menu font replaces it, and leaveMenu restores it.
        previousRenderer = currentFont;
        currentFont = itemFont;
        backColor = 9052467;
        fontColor = 0xffffff;
        loadMenu(356);
        if ((appState & 0x1800) == 6144) {
            processCommand(80, 10);
        } else {
            createBackBuffer();
            titleMusicPending = true;
            processCommand(80, 0);
            // backgroundType records that image 8 is loaded so it is not loaded twice. leaveMenu
            // releases it and resets the type to -1.
            if (backgroundType != 8) {
                backgroundType = 8;
                loadImageChild(8, false);
            }
            if ((appState & 0x1002) == 4098) {
                System.out.println("p7");
                loadImageChild(14, false);
                pushMenu(9);
            } else {
                titleMusicPending = true;
            }
        }
        actionPending = 0;
        elapsedTicks = 0;
        fullRedraw = true;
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
        if ((appState & 0x1800) != 6144) {
            releaseBuffers();
            soundPlayer.stopPlayback();
            if (backgroundType == 8) {
                releaseImageChild(8);
            }
            backgroundType = -1;
        }
        if ((appState & 0x1004) == 4100 || (appState & 0x1002) == 4098) {
            releaseImageChild(14);
        }
    }


    public final void showWaitScreen() {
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
         * Only the red component is checked. Zero selects the sheet from getBlackSheet, any other
         * value the one from getWhiteSheet.
         */
        public final void setColor(int r, int g, int b) {
            if (r == 0) {
                GameCanvas.setCurrentSheet(GameCanvas.getBlackSheet());
                return;
            }
            GameCanvas.setCurrentSheet(GameCanvas.getWhiteSheet());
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
            int textEnd = start + length;
            int totalHeight = 0;
            maxWidth = 0;

            while (true) {
                while (idx < textEnd && text.charAt(idx) == ' ') {
                    idx++;
                }
                if (idx >= textEnd) {
                    break;
                }

                int lineEnd = indexOfChar(text, idx, textEnd, ' ');
                while (lineEnd < textEnd - 1) {
                    int nextEnd = indexOfChar(text, lineEnd + 1, textEnd, ' ');
                    if (measureWidth(text, idx, nextEnd - idx) > width) {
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
            int textEnd = start + length;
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
                while (idx < textEnd && text.charAt(idx) == ' ') {
                    idx++;
                }
                if (idx >= textEnd) {
                    break;
                }

                int lineEnd = indexOfChar(text, idx, textEnd, ' ');
                while (lineEnd < textEnd - 1) {
                    int nextEnd = indexOfChar(text, lineEnd + 1, textEnd, ' ');
                    if (measureWidth(text, idx, nextEnd - idx) > width) {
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
            screenGraphics.setClip(clipX, clipY, clipWidth, clipBoxHeight);
            screenGraphics.setColor(red, green, blue);
            // Anchor 20 has no effect, since drawSubstring always draws in mode 0 starting at x.
            drawSubstring(screenGraphics, text, start, length, x, y, 20);
        }

        public final int measureWidth(String text, int start, int length) {
            return drawGlyphs(null, text.substring(start, start + length), 0, 0, -1);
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
            drawGlyphs(g, text.substring(start, start + length), x, y, 0);
        }

        // mode -1 only measures, mode > 0 centres the text on that x
        public final int drawGlyphs(Graphics g, String s, int x, int y, int mode) {
            int totalWidth = 0;
            int charWidth = 4;
            boolean draw = true;
            int defaultWidth = 4;
            int lastIndex = s.length() - 1;
            int savedClipX = 0, savedClipY = 0, savedClipW = 128, savedClipH = 160;
            if (g != null) {
                savedClipX = g.getClipX();
                savedClipY = g.getClipY();
                savedClipW = g.getClipWidth();
                savedClipH = g.getClipHeight();
            }
            // The four glyph sheets load on first use. An IOException is swallowed; if the first
            // load fails the black sheet stays null and the next call tries again.
            if (GameCanvas.getBlackSheet() == null) {
                try {
                    GameCanvas.setBlackSheet(Image.createImage("/fb.png"));
                    GameCanvas.setWhiteSheet(Image.createImage("/fbw.png"));
                    GameCanvas.setBlackAccentSheet(Image.createImage("/fb_ok.png"));
                    GameCanvas.setWhiteAccentSheet(Image.createImage("/fbw_ok.png"));
                    GameCanvas.setCurrentSheet(GameCanvas.getWhiteSheet());
                } catch (IOException e) {
                }
            }
            draw = (mode <= 0);
            // Glyphs sit one pixel below y.
            y += 1;
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i <= lastIndex; i++) {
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
                            charWidth = defaultWidth;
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
                                // Accented glyphs come from the black accent sheet when the current
                                // sheet is the black one, and from the white accent sheet otherwise.
                                Image img = GameCanvas.getCurrentSheet() == GameCanvas.getBlackSheet() ? GameCanvas.getBlackAccentSheet() : GameCanvas.getWhiteAccentSheet();
                                if (c < 198) {
                                    // The index is c - 160 up to 197, c - 159 from 198 and c - 158
                                    // from 230. So 197 reads entry 37, 198 reads entry 39, and 230
                                    // reads entry 72.
                                    g.drawImage(img, x - GameCanvas.getAccentOffsets()[c - 127 - 33], y, 0);
                                } else if (c < 230) {
                                    g.drawImage(img, x - GameCanvas.getAccentOffsets()[c - 126 - 33], y, 0);
                                } else {
                                    g.drawImage(img, x - GameCanvas.getAccentOffsets()[c - 125 - 33], y, 0);
                                }
                            } else {
                                g.drawImage(GameCanvas.getCurrentSheet(), x - GameCanvas.getGlyphOffsets()[c - 33], y, 0);
                                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                                // The underscore is drawn a second time 2 pixels to the left,
                                // which widens it.
                                if (c == '_') {
                                    g.clipRect(x - 2, y, charWidth, 9);
                                    g.drawImage(GameCanvas.getCurrentSheet(), x - GameCanvas.getGlyphOffsets()[c - 33] - 2, y, 0);
                                }
                            }
                            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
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
                g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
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
            this.soundOn = false;
            updateSoundOption();
            handleKey(589829, 0);
        }

        if (cmd == 124) {
            this.soundOn = true;
            updateSoundOption();
            this.titleMusicPending = true;
            handleKey(589829, 0);
        }

        if (cmd == 100) {
            this.totalScore = 0;
            this.vipRank = 0;
            this.ordersHandled = 0;
            if (this.cheatsEnabled) {
                pushMenu(12);
                return;
            }
            this.levelIndex = 0;
            this.levelFlags = this.levelMasks[this.levelIndex];
            if (this.hasSavedGame) {
                pushMenu(8);
                this.menuSelections[this.menuIds[this.menuDepth]] = 1;
                return;
            }
            refresh();
            changeState(8192);
            return;
        }

        if (cmd == 123) {
            showWaitScreen();
            changeState(8192);
            return;
        }

        if (cmd == 101) {
            pushMenu(1);
        }

        if (cmd == 102) {
            this.fullRedraw = true;
            this.screenState = 8;
            setOverlays(0, 589829);
            return;
        }

        if (cmd == 107) {
            if (!this.hasSavedGame) {
                this.ordersHandled = 0;
                this.totalScore = 0;
                this.levelIndex = 1;
                this.vipRank = 0;
                this.levelFlags = this.levelMasks[this.levelIndex];
                showWaitScreen();
                changeState(8192);
                return;
            }
            pushMenu(7);
            this.menuSelections[this.menuIds[this.menuDepth]] = 1;
        }

        if (cmd == 122) {
            this.ordersHandled = 0;
            this.totalScore = 0;
            this.levelIndex = 1;
            this.vipRank = 0;
            this.levelFlags = this.levelMasks[this.levelIndex];
            showWaitScreen();
            changeState(8192);
            return;
        }

        if (cmd == 106) {
            restoreState();
            this.levelFlags = this.levelMasks[this.levelIndex];
            showWaitScreen();
            changeState(8193);
            return;
        }

        // level selection commands
        if (cmd >= 130 && cmd <= 141) {
            this.levelIndex = cmd - 130;
            this.vipRank = 0;
            this.totalScore = 0;
            this.levelFlags = this.levelMasks[this.levelIndex];
            showWaitScreen();
            changeState(8192);
            return;
        }

        if (cmd == 103) {
            pushMenu(3);
        }

        if (cmd == 90) {
            this.menuDepth -= 2;
            pushMenu(param);
        }

        if (cmd == 104) {
            this.isBusy = true;
            showDocument(3, false);
        }

        if (cmd == 105) {
            this.isBusy = true;
            showDocument(2, true);
            this.ringTop = this.listHeight - this.rowHeight << 8;
        }

        if (cmd == 126) {
            closePauseMenu();
        }

        if (cmd == 127) {
            pushMenu(6);
            this.menuSelections[this.menuIds[this.menuDepth]] = 1;
        }

        if (cmd == 121) {
            leaveMenu();
            unloadAssets();
            showWaitScreen();
            changeState(4097);
        }

        if (cmd == 117) {
            pushMenu(4);
            this.menuSelections[this.menuIds[this.menuDepth]] = 1;
        }

        if (cmd == 118) {
            this.bestTotalScore = 0;
            saveConfig();
            handleKey(589829, 0);
        }

        if (cmd == 120) {
            this.quitRequested = true;
            return;
        }

        if (cmd == 119) {
            handleKey(589829, 0);
        }

        if (cmd == 111 || cmd == 112) {
            this.keyHintsOn = !this.keyHintsOn;
            updateKeyHintsOption();

            if ((this.appState & 6144) == 6144) {
                this.menuSelections[this.menuIds[this.menuDepth]] = this.keyHintsOn ? 1 : 2;
            } else {
                this.menuSelections[this.menuIds[this.menuDepth]] = this.keyHintsOn ? 0 : 1;
            }

            adjustSelection();
        }

        if (cmd == 113 || cmd == 114) {
            this.soundOn = !this.soundOn;
            updateSoundOption();
            if ((this.appState & 6144) == 6144) {
                this.menuSelections[this.menuIds[this.menuDepth]] = this.soundOn ? 3 : 4;
            } else {
                this.menuSelections[this.menuIds[this.menuDepth]] = this.soundOn ? 2 : 3;
            }
            adjustSelection();

            if ((this.appState & 6144) != 6144) {
                if (this.soundOn) {
                    this.titleMusicPending = true;
                    return;
                }
                soundPlayer.stopPlayback();
            }
        }
    }


    public final void updateKeyHintsOption() {
        this.menuItems[3][2] = this.keyHintsOn ? '\u0002' : '\u0000';
        this.menuItems[3][6] = this.keyHintsOn ? '\u0000' : '\u0002';
        this.menuItems[10][6] = this.keyHintsOn ? '\u0002' : '\u0000';
        this.menuItems[10][10] = this.keyHintsOn ? '\u0000' : '\u0002';
        saveConfig();
    }


    public final void updateSoundOption() {
        this.menuItems[3][10] = this.soundOn ? 2 : 0;
        this.menuItems[3][14] = this.soundOn ? 0 : 2;
        this.menuItems[10][14] = this.soundOn ? 2 : 0;
        this.menuItems[10][18] = this.soundOn ? 0 : 2;
        // The effects follow the setting as the music does: a disabled player refuses every play().
        if (this.soundOn) {
            soundPlayer.enable();
        } else {
            soundPlayer.disable();
        }
        saveConfig();
    }


    public final void pushMenu(int menuId) {
        this.menuDepth++;
        this.activeMenu = (short) menuId;
        this.menuItemCount = (short) (this.menuItems[this.activeMenu].length / 4);
        if (this.menuDepth == 0) {
            if (this.activeMenu == 10) {
                setOverlays(589825, 589829);
            } else {
                setOverlays(589825, 589828);
                if (this.activeMenu == 0)  this.titleMusicPending = true;
            }
        } else {
            if (this.activeMenu == 9) {
                setOverlays(589825, 589828);
            } else {
                setOverlays(589825, 589829);
            }
        }
        this.menuIds[this.menuDepth] = menuId;
        this.firstRow = 0;
        adjustSelection();
        this.fullRedraw = true;
        this.isBusy = false;
    }


    // Moves the selection onto a selectable item and scrolls the list so it stays visible.
    public final void adjustSelection() {
        while (this.menuItems[this.activeMenu][this.menuSelections[this.menuIds[this.menuDepth]] * 4 + 2] < 2) {
            this.menuSelections[this.menuIds[this.menuDepth]]++;
            if (this.menuSelections[this.menuIds[this.menuDepth]] > this.menuItemCount - 1) this.menuSelections[this.menuIds[this.menuDepth]] = 0;
        }

        while (this.menuItems[this.activeMenu][this.firstRow * 4 + 2] == 0) {
            this.firstRow++;
            if (this.firstRow >= this.menuItemCount) this.firstRow = 0;
        }

        int visible = this.visibleRows;
        if (this.activeMenu != 0)   visible -= 2;

        if (this.menuSelections[this.menuIds[this.menuDepth]] < this.firstRow) {
            this.firstRow = (short) this.menuSelections[this.menuIds[this.menuDepth]];
        } else {
            int k = this.firstRow;
            int count = 1;
            while (k != this.menuSelections[this.menuIds[this.menuDepth]]) {
                if (this.menuItems[this.activeMenu][k * 4 + 2] != 0) count++;
                k++;
                if (k >= this.menuItemCount) k = 0;
            }
            if (count > visible) {
                int remaining = count - visible;
                while (remaining > 0) {
                    this.firstRow++;
                    if (this.firstRow >= this.menuItemCount) this.firstRow = 0;
                    if (this.menuItems[this.activeMenu][this.firstRow * 4 + 2] != 0) remaining--;
                }
            }
        }

        this.bounceOffset = -512;
        this.bounceLimit = (this.menuLabels[this.menuItems[this.activeMenu][this.menuSelections[this.menuIds[this.menuDepth]] << 2]].length() - 16) * 7;
        this.bounceDirection = 0;
    }


    public final void loadDocument(int docIndex) throws Exception {
        this.loadProgress = 0;
        System.out.println("LOAD BAR 0");
        this.isLoading = true;
        repaint();
        serviceRepaints();
        System.out.println("menu_LoadDoc IN");
        System.gc();
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + this.resourceNames[docIndex]));
        this.docStart = 0;
        this.docEnd = 4096;
        this.fileBytes = new byte[4096];
        System.out.println("LOAD BAR 8");
        this.loadProgress = 8;
        this.isLoading = true;
        repaint();
        serviceRepaints();
        try {
            stream.readFully(this.fileBytes);
        } catch (Exception e1) { }

        this.lineCount = parseDocument(true);
        System.out.println("LOAD BAR 16");
        this.loadProgress = 16;
        this.isLoading = true;
        repaint();
        serviceRepaints();
        this.lineTexts = new String[this.lineCount];
        this.lineFlags = new int[this.lineCount];
        parseDocument(false);
        System.out.println("LOAD BAR 21");
        this.loadProgress = 21;
        this.isLoading = true;
        repaint();
        serviceRepaints();
        this.docTopLine = 0;
        this.fileBytes = null;
        stream.close();
        System.gc();
        this.isLoading = false;
        this.loadProgress = 0;
    }


    public final void clearDocument() {
        this.lineTexts = null;
        this.lineFlags = null;
        this.autoScroll = false;
        this.screenState = 0;
        this.normalColor = 16777215;
        this.selectedColor = 16777215;
    }


    public final void showDocument(int docIndex, boolean autoScroll) throws Exception {
        this.textMargin = 4;
        showWaitScreen();
        this.normalColor = 16777215;
        this.selectedColor = 16777215;
        loadDocument(docIndex);
        this.fullRedraw = true;
        this.autoScroll = autoScroll;
        this.screenState = 1;
        this.ringTop = 0;
        this.rollOffset = 0;
        setClip(0, 0, this.screenWidth, this.screenHeight);
        this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.bufferGraphics.setColor(7234640);
        this.bufferGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (autoScroll) {
            this.docTopLine = -this.listHeight / this.rowHeight;
            this.rollOffset = -(this.rowHeight << 8);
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
        int pos = this.docStart;
        int lines = 0;
        byte[] buffer = new byte[256];
        String text = "";
        int lineWidth = this.textMargin;
        int alignFlag = 0;
        int highlightFlag = 0;
        int lineFlag = 0;
        while (pos < this.docEnd) {
            String word = null;
            if (!countOnly && lines < this.lineCount) this.lineFlags[lines] = lineFlag;

            char ch;
            if ((ch = byteToChar(this.fileBytes[pos])) == '<' && this.docEnd - pos > 1) {
                pos++;
                byte tag = this.fileBytes[pos];
                if (byteToChar(tag) < 'a') tag = (byte) (tag + 32);

                switch (byteToChar(tag)) {
                    case 'p':
                            if (countOnly) {
                                lines++;
                                lines++;
                            } else {
                                this.lineTexts[lines++] = text;
                                this.lineTexts[lines++] = "";
                            }

                            lineWidth = this.textMargin;
                            text = "";
                            break;
                    case 'b':
                            if(countOnly){
                                 lines++;
                             } else {
                                 this.lineTexts[lines++] = text;
                             }

                            lineWidth = this.textMargin;
                            text = "";
                            break;
                    case 'h':
                            highlightFlag = 1;
                            if (text.length() > 0 || lines > 0) {
                               if(countOnly){
                                 lines++;
                               } else {
                                 this.lineTexts[lines++] = text;
                                }

                                lineWidth = this.textMargin;
                                text = "";
                            }
                            break;
                    case 'l': alignFlag = 4; break;
                    case 'c': alignFlag = 2; break;
                    case 'v':
                             try {
                                word = "VER." + midlet.getAppProperty("MIDlet-Version");
                            } catch (Exception ex) { }
                            break;
                    case 'n':
                            highlightFlag = 0;
                            if (text.length() > 0 || lines > 0) {
                                if(countOnly){
                                    lines++;
                                } else {
                                    this.lineTexts[lines++] = text;
                                }

                                lineWidth = this.textMargin;
                                text = "";
                            }
                            break;
                    default: break;
                }

                while (this.fileBytes[pos] != 62 && pos < this.docEnd)  pos++;
                pos++;

            } else {
                int len = 0;

                while (pos < this.docEnd && byteToChar(this.fileBytes[pos]) <= ' ') pos++;
                while (pos < this.docEnd && byteToChar(this.fileBytes[pos]) > ' ' && this.fileBytes[pos] != '<')
                    buffer[len++] = this.fileBytes[pos++];

                if (len > 0) {
                    buffer[len++] = 32;

                    try {
                        word = new String(buffer, 0, len, "utf-8");
                    } catch (UnsupportedEncodingException ex) {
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
                if (lineWidth + wordWidth >= this.screenWidth - this.textMargin) {
                    if (!countOnly) this.lineTexts[lines] = text;
                    lines++;
                    text = word;
                    lineWidth = wordWidth;
                    lineFlag = alignFlag | highlightFlag;
                } else {
                    if (text.length() == 0) lineFlag = alignFlag | highlightFlag;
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
                            this.screenWidth / 2 + this.textMargin / 2, rowY, 1);
                } else {
                    this.itemFont.drawString(this.lineTexts[first], 0, this.lineTexts[first].length(), this.textMargin, rowY, 0);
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
        int itemIndex = this.menuSelections[this.menuIds[this.menuDepth]];

        do {
            if (--itemIndex < 0) itemIndex = this.menuSelections[this.menuIds[this.menuDepth]];
            if (this.firstRow > itemIndex) {
                this.firstRow = (short) itemIndex;
            }
        } while (this.menuItems[this.activeMenu][itemIndex * 4 + 2] < 2);

        // Store the new position in menuSelections
        this.menuSelections[this.menuIds[this.menuDepth]] = itemIndex;
        adjustSelection();
    }


    public final void moveSelectionDown() {
        int itemIndex = this.menuSelections[this.menuIds[this.menuDepth]];

        do {
            itemIndex++;
            if (itemIndex >= this.menuItemCount) itemIndex = this.menuSelections[this.menuIds[this.menuDepth]];
        } while (this.menuItems[this.activeMenu][itemIndex * 4 + 2] == 0);

        this.menuSelections[this.menuIds[this.menuDepth]] = itemIndex;
        adjustSelection();
    }


    public final void handleKey(int key, int gameAction) throws Exception {
        if (this.screenState == 3) {
            if (key == 589826 || gameAction == 8 || key == 53) {
                this.screenState = 0;
                this.fullRedraw = true;
                if ((this.appState & 6144) == 6144 || this.activeMenu != 0) {
                    setOverlays(589825, 589829);
                } else {
                    setOverlays(589825, 589828);
                    if (this.activeMenu == 0) this.titleMusicPending = true;
                }
            }
            return;
        }

        if (this.screenState == 8) {
            if (key == 589829 || key == 589832 || key == 589824) {
                this.fullRedraw = true;
                this.screenState = 0;
                setOverlays(589825, 589828);
                this.titleMusicPending = true;
            }
            return;
        }

        if (this.screenState == 1) {

            if (!this.autoScroll) {
                if (gameAction == 1 || key == 50) {
                    if (this.actionPending != 1) this.elapsedTicks = 400;
                    this.actionPending = 1;
                } else if (gameAction == 6 || key == 56) {
                    if (this.actionPending != 2) this.elapsedTicks = 400;
                    this.actionPending = 2;
                }
            } else {
                if (gameAction == 6 || key == 56) this.actionPending = 2;
            }

            if (key == 589829 || key == 589832 || key == 589824) {
                clearDocument();
                this.fullRedraw = true;
                if (this.menuDepth == 0 && this.activeMenu != 10) {
                    setOverlays(589825, 589828);
                    this.titleMusicPending = true;
                } else {
                    setOverlays(589825, 589829);
                }
            }
            return;
        }

        if (gameAction == 1 || key == 50 || (key != -6 && gameAction == 2) || key == 52) {
            moveSelectionUp();
            this.actionPending = 1;
            this.elapsedTicks = 0;
        }

        if (gameAction == 6 || key == 56 || gameAction == 5 || key == 54) {
            moveSelectionDown();
            this.actionPending = 2;
            this.elapsedTicks = 0;
        }

        if (key == 589825 || gameAction == 8 || key == 53 || key == 589824) {
            processCommand(this.menuItems[this.activeMenu][this.menuSelections[this.menuIds[this.menuDepth]] * 4 + 1],
                           this.menuItems[this.activeMenu][this.menuSelections[this.menuIds[this.menuDepth]] * 4 + 3]);
        }

        if (key == 589828) {
            pushMenu(5);
            this.menuSelections[this.menuIds[this.menuDepth]] = 1;
        }

        if (key == 589829 || key == 589832) {
            if (this.activeMenu == 10) {
                processCommand(126, 0);
            } else {
                processCommand(90, this.menuIds[this.menuDepth - 1]);
            }
        }

        if (this.activeMenu == 10) this.fullRedraw = true;
    }



public final void renderMenu() {
	System.out.println("menu_Render_ " + screenState + " | " + activeMenu + " ms: " + autoScroll);
	
	// some screens may have null menuItems
	if (menuItems == null && screenState != 1)
		return;


    setClip(0, 0, screenWidth, screenHeight);
    
   
    int list_y = fullRedraw ? screenHeight : screenHeight - bottomMargin;
    
    
    if(activeMenu == 10){
        fillRectColor(0, 0, screenWidth, screenHeight, 0x6E6450);
	}

    // Asked on every call while the root menu is shown with menuDepth 0 and the music is on.
    if((activeMenu == 0) && (menuDepth == 0) && soundOn)
	soundPlayer.play(13, true);
     
	
	//fill dirty rect
   if (fullRedraw)
   { 
	   // Menu 10 has already filled the whole screen above.
	   if(activeMenu != 10){
				fillRectColor(0, 0, screenWidth, list_y, 0x6E6450);
	   } 
	   fullRedraw = false;
   }
//================================================
	
	if(screenState == 1){
		//========
		int full_list_y = listHeight;
		int new_row_y = docTop + (rollOffset >> 8);
		// rollOffset and ringTop are fixed point with 8 fractional bits; >> 8 takes the pixel
		// part.
		int scroll_y = ringTop >> 8;
		int firstLine = docTopLine;
		// The back buffer tiles vertically with a period that is a whole number of rows, e.g.
		// ringHeight 100 and rowHeight 12 give 96, so scroll_y wraps without splitting a row.
		int max_scroll_y = ((ringHeight / rowHeight) * rowHeight);
		int rows_count = ((full_list_y - docTop) / rowHeight) + 1;
		
		for(int i = 0; i < rows_count;i++)
		{
			int clip_h = full_list_y - new_row_y;
			if(clip_h > rowHeight)
				clip_h = rowHeight;

			// A negative docTopLine leaves that many leading rows undrawn, one per row of the loop.
			if (firstLine >= 0) {
				if (i == 0)
					screenGraphics.setClip(0, docTop + 4, screenWidth, clip_h);
				else
					screenGraphics.setClip(0, new_row_y + 4, screenWidth, clip_h);
				screenGraphics.drawImage(backBuffer, 0, (new_row_y - scroll_y) + 4, Graphics.TOP | Graphics.LEFT);  
			} else {
					firstLine++;
			}

			scroll_y += rowHeight;
			new_row_y += rowHeight;

			if (scroll_y >= max_scroll_y)
				scroll_y -= max_scroll_y;
		}
		//========

		
		if (!autoScroll){
			setClip(0, 0, screenWidth, full_list_y);
			fillRectColor(screenWidth- 4, 4, 3, full_list_y - 5, 0xFF0000);   //line
			int m_x_start = screenWidth - 4;
			// The thumb's position and size scale with docTopLine and the visible rows against
			// lineCount; its size is clamped so it never runs past the track.
			int m_y_start = 4 + ((full_list_y - 5) * docTopLine) / lineCount;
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

	int textTop = 0;
	int scrhalf = screenHeight >> 1;
	list_y = scrhalf;


	// Both bits 0x800 and 0x1000 must be set for the score panel; the list then starts two rows
	// above the middle.
	if((appState & 6144) == 6144)
	{
		setClip(0, 0, screenWidth, screenHeight);
		fillRectColor(0, 0, screenWidth, screenHeight, 9453125);
		fillRectColor(1, 1, screenWidth-3, 32, 4210752);
		drawRectColor(1, 1, screenWidth-3, 32, 16777215);

		itemFont.setColor(255, 255, 255);

		String point_text = labels[54] + score;
		itemFont.drawSubstring(point_text, 0, point_text.length(), 0xA, 5, 0);
		if((levelFlags & 0x8000) == 0x8000)
		{
			String rivalScoreText = labels[55] + rivalScore;
			itemFont.drawSubstring(rivalScoreText, 0, rivalScoreText.length(), 0xA, 15, 0);
		}
		list_y = scrhalf - (2 * rowHeight);
	}
	else {
		fillRectColor(0, 0, screenWidth, screenHeight, 0);
		if(!(activeMenu == 8)){
			pasteSprite(8, 0, 0);
		}	

			
			if(activeMenu == 9)
				pasteSprite(14,  ((screenWidth - (short)((data[15] & 0xFFFF0000) >> 0x10)) - (short)((data[14] & 0xFFFF0000) >> 0x10)) >> 1, (screenHeight - (short)(data[15] & 0xFFFF)) - bottomMargin);
	}


	if(screenState == 3)
	{

			textTop = 0;
			textTop += rowHeight;
			textTop += 42;
			itemFont.setColor(normalColor);
			item_len = statusText.length();
			itemFont.drawWrapped(statusText, 0, item_len, screenWidth, (screenWidth/2), textTop, Graphics.HCENTER, 0);
		return;
	}
	//====
	listX = 21;
	if((screenState == 8))
	{
		itemFont.setColor(0xFFFFFF);		
		itemFont.drawSubstring(labels[64], 0, labels[64].length(), listX, list_y, 0);
		textTop = list_y + rowHeight;
			
		fillRectColor(listX, textTop+1, (116-16-16), 1, 0xFFFFFF); //line

		textTop += 8;
		itemFont.setColor(normalColor);
		String score_text = "" + bestTotalScore;
		itemFont.drawSubstring(score_text, 0, score_text.length(), listX, textTop, 0);
		return;
	}
	else
		if((activeMenu == 8))
		{
			itemFont.setColor(0xFFFFFF);
			item_len = labels[73].length();
			itemFont.drawWrapped(labels[73], 0, item_len, screenWidth, (screenWidth/2), 6, Graphics.HCENTER, 0);
			list_y += rowHeight;
		}

	int items_count = visibleRows;
	if(activeMenu != 0)
	{
		// Non-root menus give up two rows to the header and its rule.
		items_count -= 2;
		itemFont.setColor(0xFFFFFF);
		// A header over 16 characters wraps to two rows and costs one more item row.
		if((menuLabels[menuTitles[activeMenu]].length()) > 16)
		{
			itemFont.drawWrapped(menuLabels[menuTitles[activeMenu]], 0, menuLabels[menuTitles[activeMenu]].length(), 112, listX, list_y, 0, 0);
			list_y += rowHeight * 2;
			fillRectColor(listX, list_y+2, (116-16-16), 1, 0xFFFFFF);

			list_y += 8;
			items_count--;
		}
		else
		{
			itemFont.drawSubstring(menuLabels[menuTitles[activeMenu]], 0, menuLabels[menuTitles[activeMenu]].length(), listX, list_y, 0);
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
		while(first_item_index < menuItemCount)
		{
			// Each item takes four ints: slot 0 indexes menuLabels and slot 2 holds the item flags, where 0
			// hides the item, so hidden items are skipped without using a row.
			if(menuItems[activeMenu][2 + (first_item_index << 2)] == 0){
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

		int cur_item_flags = menuItems[activeMenu][2 + (first_item_index << 2)];


		if((b == 0) && (firstRow != 0))
			if((activeMenu != 3) && (activeMenu != 1))
				if(((clockMillis >> 8) & 1) != 0)
					drawUpArrow(screenWidth>>1, list_y-5, 0xFFFFFF);


		if(first_item_index == menuSelections[menuIds[menuDepth]]){
			int m_x_start = listX - 10;
			itemFont.setColor(selectedColor);
			itemFont.drawSubstring("* ", 0, "* ".length(), m_x_start - 1, list_y, 0);
		}
		else
			itemFont.setColor(normalColor);
		String cur_item_text = menuLabels[menuItems[activeMenu][first_item_index << 2]];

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
				if(first_item_index == menuSelections[menuIds[menuDepth]]) //selected item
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
	boolean moreBelow = false;
	// Counts visible items from firstRow; the lower arrow blinks only when more remain than fit.
	for(i = firstRow; i < menuItemCount; i++)
			if(menuItems[activeMenu][2 + (i << 2)] != 0)
			total_items++;

		if(total_items > items_count)
			moreBelow = true;

		if(moreBelow && (((clockMillis >> 8) & 1) == 1))
			drawDownArrow(screenWidth>>1, list_y - 1, 0xFFFFFF, false);
}


	/**
	 * Drops the menu tables so their memory can be reclaimed.
	 */
	public final void clearMenuData()
	{
		menuLabels = null;
		menuItems = null;
		menuIds = null;
		menuSelections = null;
		menuTitles = null;
		releaseDatChild(356);
	}


	/**
	 * Undoes loadStep in the same table order, and does nothing unless loading has completed. Both
	 * visibility codes release their animations' images here.
	 */
	public final void unloadAssets() {
		if (!loaded)
			return;
			
		int i, j;
		for(i = 0; i < 21; i++)
		{
			int command = actionCodes[i] & 0xFF000000;
			int arg = actionCodes[i] & 0x00FFFFFF;
			switch(command)
			{
				case CODE_IMAGE:
				case CODE_IMAGE2:
					releaseImageChild(arg);
				break;
				case CODE_MAP:
					releaseMapRef(arg);
				break;
				case CODE_HIDE_ALL:
				case CODE_SHOW_ALL:
					releaseAnimationImages(arg);
				break;
			}
		}
		releaseAnimationImages(601);
		for(j = 1; j < 3; j++)
			for(i = 0; i <= 3; i++)
				if(frameTable[j][i] != -1)
					releaseAnimationImages(frameTable[j][i]);

		loaded = false;
	}




  /**
   * Runs one table command per call so loading can be spread over frames; once all 21 are done, a
   * final call loads the images of the animations in rows 1 and 2 and picks the
   * starting state. Row 0 of frameTable is not touched here.
   */
  public final void loadStep(int elapsedMs) throws Exception {
	if (loadProgress < 21) {
		int command = actionCodes[loadProgress] & 0xFF000000;
		int arg = actionCodes[loadProgress] & 0x00FFFFFF;
		
		// Lets earlier allocations be reclaimed before the next resource is loaded.
		System.gc();
		if (command == CODE_IMAGE) {
			loadImageChild(arg, false);
		} else if (command == CODE_IMAGE2) {
			loadImageChild(arg, true);
		} else 
		if(command == CODE_MAP)
		{
			mapRecord = arg;
			loadMapRef(arg);

			// The map entry packs width in the high 16 bits and height in the low 16; the short
			// cast sign-extends, e.g. 0x00F00140 gives mapCols 240 and mapRows 320.
			mapCols = (short)((data[arg] & 0xFFFF0000) >> 0x10);
			mapRows = (short)((data[arg] & 0x0000FFFF) >> 0);
			viewX = 0;
			viewY = 0;
		}
		else if (command == CODE_HIDE_ALL) {
			loadAnimationImages(arg, false);
		} else if (command == CODE_SHOW_ALL) {
			loadAnimationImages(arg, true);
		} 
		loadProgress += 1;
	} else {

		int i, j;
		for(j = 1; j < 3; j++)
		{
			if(frameTable[j][0] != -1)
				loadAnimationImages(frameTable[j][0], true);
			for(i = 1; i <= 3; i++)
			{
				if(frameTable[j][i] != -1)
					loadAnimationImages(frameTable[j][i], false);
			}
		}
			
			loaded = true;
        setViewOrigin(viewX, viewY);
        pickNewOrders = true;

	if(levelIndex <= 1 && ordersHandled == 0)
	{
		menuMode = 29;
		setSubState(3);
	}
	else
	{
		setSubState(1);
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
	// loadProgress 7 on a 240-pixel screen gives 80.
	fillRectColor(0, screenHeight - 4, loadProgress * screenWidth / 21, screenHeight, 16160891);
	 System.out.println("game_loadingIndex: " + loadProgress);
		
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
		String loadingWord = lALoadingToENTER + '\u00c0';
		
		String loadingText = loadingWord + " ...";
		
		if (current_font != null)
			current_font.drawSubstring(loadingText, 0, loadingWord.length()+4, (screenWidth >> 1), screenHeight - current_font.getHeight() - 10, Graphics.HCENTER);

	fillRectColor(0, screenHeight - 4, loadProgress * screenWidth / 21, screenHeight, 16160891);
}


public final void initLoading() throws Exception {
		loadProgress = 0;
		
		//Init Load
		setOverlays(0, 0);
				
		loadAnimationImages(601, false);
	
	   // 		      0    1    2    3
	frameTable[0][0] = 525; frameTable[0][1] = 487; frameTable[0][2] = 506; frameTable[0][3] = 468;
	frameTable[1][0] = 449; frameTable[1][1] = 411; frameTable[1][2] = 430; frameTable[1][3] = 358;
	frameTable[2][0] = 582; frameTable[2][1] = 544; frameTable[2][2] = 563; frameTable[2][3] = -1;
	
	}


 /**
  * Any key resets the idle count. The checks run in order, so the key 589830 works even while
  * paused and a pending error message swallows all other keys.
  */
 public final void handlePlayKey(int key, int gameAction) throws Exception {
        elapsedTicks=0;

		if(key == 589830) {
				showWaitScreen();
				openPauseMenu();
				return;
		}
		if (inputPaused) {
				return;
		}
		if(messageText.length() > 0) {
				actionPending = 5;
				return;
		}
		if (menuMode != 0) {
			if (key != 589833 && gameAction == 2 || key == 52) {
				actionPending = TO_LEFT_HAND;
				return;
			} else if (gameAction != 5 && key != 54) {
				if(gameAction != 8 && key != 53 && key != 589825 && key != -6) {
					// These checks run before the game-action checks, so key 50 wins over action
					// 1.
					if(key == 50) { //2
						actionPending = MENU_UP;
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
					if(gameAction == 1 || key == 50) {
						actionPending = MENU_UP;
						return;
					}
					if(gameAction == 6 || key == 56) {
						actionPending = MENU_DOWN;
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
					// Select always rearms selectCooldown; it gives action 5 only once selectCooldown has run
					// out.
					if (selectCooldown <= 0) {
						selectCooldown = 133;
						actionPending = CONFIRM_COMMAND;
						return;
					}
					selectCooldown = 133;
					actionPending = 0;
					return;
				}
			} else {
				actionPending = TO_RIGHT_HAND;
				return;
			}
		} else {
			if (currentNode[0] != targetNode[0]) {
				return;
			}
			// A digit key picks its cell; pressing the same digit again acts as select
			for (int j = 0; j < 9; j++) {
				if (key != digitChars[j]) {
					continue;
				}
				if (selectedStation == j) {
					key = -5;
				}
				selectedStation = j;
					break;
			}

			// While selectCooldown is still positive a select only rearms it and is otherwise ignored.
			if ((key == -5 || key == -6) && selectCooldown > 0)
			{
				selectCooldown = 133;
				return;
			}
			if (key == -5 || key == -6) {
				selectCooldown = 133;
				// refuse a station another cook is standing at
				for (int actor = 1; actor < actorCount; actor++) {
					if (actorActive[actor]
							&& currentNode[actor] == stationNodes[selectedStation]) {
						showMessage(5000, labels[53], 0);
						return;
					}
				}

				soundPlayer.play(1, false);
				if (messageTimer > 0) {
					messageTimer = 1;
				}
				listTop = 0;
				menuRow = 0;
				leftSlot = -1;
				rightSlot = -1;
				switch (selectedStation) {
					case 0: {
						menuMode = 7;
						menuRowCount = numSlots;
						menuRow = 0;
						font.setColor(0);
						drawScrollingLabel(slotIds, 0);
						break;
					}
					case 1: {
						menuRow = 3;
						menuMode = 5;
						menuRowCount = stoveCount;
						break;
					}
					case 2: {
						menuMode = 3;
						menuRowCount = 5;
						break;
					}
					case 3: {
						openBinMenu(0);
						break;
					}
					case 4: {
						openBinMenu(1);
						break;
					}
					case 5: {
						if(rechargePiece != -1) {
							menuMode = 9;
							menuRowCount = 1;
						}
						break;
					}
					case 6: {
						if (shelfCount > 0) {
							menuMode = 1;
							menuRowCount = shelfCount;
							font.setColor(0);
							drawScrollingLabel(itemSlots, 0);
						}
						break;
					}
					case 7: {
						menuMode = 8;
						menuRowCount = 1;
						break;
					}
					case 8: {
						menuMode = 2;
						menuRowCount = 5;
						break;
					}
				}
			}
			int nextCell;
			//Move the selection over the 3x3 grid
			nextCell = selectedStation;
			if (key == -3 || key == 2) {
				if (selectedStation == 3) {
					nextCell = 0;
				} else if (selectedStation != 0 && selectedStation != 6) {
					nextCell = selectedStation - 1;
				}
			} else if (key == -4 || key == 5) {
				if ((selectedStation != 2 && selectedStation != 5) && (selectedStation != 8)) {
					nextCell = selectedStation + 1;
				}
			} else if (key == -1 || key == 1) {
				if (selectedStation == 0) {
					nextCell = 1;
				} else if (selectedStation >= 3) {
					nextCell = selectedStation - 3;
				}
			} else if ((key == -2 || key == 6) && (nextCell <= 5)) {
					nextCell = selectedStation + 3;
			}
			if (nextCell != selectedStation) {
				selectedStation = nextCell;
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
  // Fills a slot only while Back is not selected and neither side has a row, preferring the left side when
  // the left hand is empty.
  if(backSelected == false)
  if(leftSlot == -1 && rightSlot == -1) {
			if(handItems[0] == -1)
				leftSlot = menuRow;
			else if(handItems[1] == -1)
				rightSlot = menuRow;
  }
}


/**
 * Packs the event as event | leftPick<<16 | rightPick<<8 | station, so rightPick and station must stay within
 * 0..255 or they spill into the next field; e.g. leftPick 3, rightPick 10, station 2 gives 0x030A02 plus
 * event. At most eight entries fit, and further calls are silently dropped.
 */
public final void addEvent(int event, int leftPick, int station, int rightPick) {
	if(eventCount < 8)
		eventQueue[eventCount++] = event | (leftPick << 0x10) | (rightPick << 8) | station;
}


    // Applies the pending menu key to the current selection screen.
    public final void handleInput(int elapsedMs) {
        switch (menuMode) {
        case 1: // '\001'
        {
            // Counts empty unit slots among the first numSlots. This limits how many of
            // leftSlot and rightSlot may be held at once.
            int freeSlots = 0;
            for(int k = 0; k < numSlots; k++)
                if(slotIds[k] == -1)
                    freeSlots++;

            // menuRow is the cursor, 0 to menuRowCount. listTop is the top row of a three-row window
            // that scrolls to keep the cursor visible.
            if(actionPending == MENU_UP) {
                if(menuRow > 0) {
                    if(menuRow == listTop)
                        listTop--;
                    menuRow--;
                    drawScrollingLabel(itemSlots, menuRow);
                    backSelected = false;
                }
            } else
            if(actionPending == MENU_DOWN) {
                if(menuRow < menuRowCount) {
                    menuRow++;
                    // At menuRowCount the cursor sits past the last entry. backSelected is set and the
                    // label is not redrawn.
                    if(menuRow == menuRowCount) {
                        backSelected = true;
                        break;
                    }
                    if(menuRow == listTop + 3)
                        listTop++;
                    drawScrollingLabel(itemSlots, menuRow);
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
                    addEvent(33554432, leftSlot + 1, selectedStation, rightSlot + 1);
                if(backSelected) {
                    backSelected = false;
                }
                menuMode = 0;
                soundPlayer.play(1, false);
            } else
            if(actionPending == TO_LEFT_HAND && !backSelected) {
                // -1 marks an empty hand and has every bit set, so it must be tested first, or an
                // empty hand would look flagged. An empty hand counts as not blocked.
                if(handItems[0] == -1 || (handItems[0] & 0x1000000) != 0x1000000) {
                    if(leftSlot != menuRow) {
                        leftSlot = menuRow;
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
                    soundPlayer.play(-1, false);
                }
            } else
            if(actionPending == TO_RIGHT_HAND && !backSelected) {
                if(handItems[1] == -1 || (handItems[1] & 0x1000000) != 0x1000000) {
                    if(rightSlot != menuRow) {
                        rightSlot = menuRow;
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
                    soundPlayer.play(-1, false);
                }
            }
            break;
        }

        case 2: // '\002'
        case 3: // '\003'
        case 5: // '\005'
            if(actionPending == CONFIRM_COMMAND) {
                checkSlotAssign();
                if(menuMode == 5) {
                    if(leftSlot != -1 || rightSlot != -1)
                        addEvent(33554432, leftSlot + 1, selectedStation, rightSlot + 1);
                } else {
                    int rowOffset
                        = 0;
                    // In mode 3 the indices are offset by 5 before the +1, so the event values are
                    // 6 and up. In mode 2 they start at 1.
                    if(menuMode == 3)
                        rowOffset = 5;
                    int leftPick = leftSlot != -1 ? (leftSlot + rowOffset) + 1 : 0;
                    int rightPick = rightSlot != -1 ? (rightSlot + rowOffset) + 1 : 0;
                    if(leftPick != 0 || rightPick != 0)
                        addEvent(33554432, leftPick, selectedStation, rightPick);
                }
                backSelected = false;
                menuMode
                    = 0;
                soundPlayer.play(1, false);
            } else
            if(actionPending == TO_LEFT_HAND && !backSelected) {
                // In mode 5 a row is also refused when its stove dish is still at stage 0, or, with
                // nothing on the stove, when the hand item lacks 0x400000.
                if((handItems[0] == -1 || (handItems[0] & 0x1000000) != 0x1000000) && !(menuMode == 5 && (stoveItems[menuRow] != -1 ? stoveStages[menuRow] == 0 : handItems[0] == -1 || (handItems[0] & 0x400000) != 0x400000))) {
                    if(leftSlot != menuRow) {
                        leftSlot = menuRow;
                        if(menuMode == 5
                            && rightSlot == leftSlot)
                            rightSlot
                                = -1;
                    } else {
                        leftSlot
                            = -1;
                    }
                    soundPlayer.play(-1, false);
                }
            } else
            if(actionPending == TO_RIGHT_HAND && !backSelected) {
                if((handItems[1] == -1 || (handItems[1] & 0x1000000) != 0x1000000) && !(menuMode == 5 && (stoveItems[menuRow] != -1 ? stoveStages[menuRow] == 0 : handItems[1] == -1 || (handItems[1] & 0x400000) != 0x400000))) {
                    if(rightSlot != menuRow) {
                        rightSlot
                            = menuRow;
                        if(menuMode == 5
                            && rightSlot == leftSlot)
                            leftSlot
                                = -1;
                    } else {
                        rightSlot
                            = -1;
                    }
                    soundPlayer.play(-1, false);
                }
            } else
            if(bossAttack != -1 && actionPending != 0)
                bossAttack = -1;
            else
            if(actionPending == MENU_UP) {
                if(menuMode == 5) {
                    // In mode 5 the cursor cannot move above row 3.
                    if(menuRow > 3) {
                        menuRow--;
                        backSelected
                            = false;
                    }
                } else
                if(menuRow > 0) {
                    menuRow--;
                    backSelected
                        = false;
                }
            } else
            if(actionPending == MENU_DOWN && menuRow < menuRowCount) {
                menuRow++;
                if(menuRow == menuRowCount)
                    backSelected = true;
            }
            break;

        case 6: // '\006'
        case 8: // '\b'
        case 9: // '\t'
            if(actionPending == CONFIRM_COMMAND) {
                checkSlotAssign();
                if(leftSlot != -1 || rightSlot != -1)
                    addEvent(0, leftSlot + 1, selectedStation, rightSlot + 1);

                backSelected
                    = false;
                menuMode = 0;
                soundPlayer.play(1, false);
            } else
            if(actionPending == TO_LEFT_HAND && !backSelected) {
                // Mode 8 needs toast in stock, or else an idle toaster and bit 0x800000 in the hand. Mode 6
                // needs a link in binItems[binIndex] or bit 0x200000. Mode 9 has no extra rule.
                if((handItems[0] == -1 || (handItems[0] & 0x1000000) != 0x1000000) && !(menuMode == 8 ? toasterStock == 0 && (toasterCooldown > 0 || handItems[0] == -1 || (handItems[0] & 0x800000) != 0x800000) : menuMode != 9 && binItems[binIndex] == -1 && (handItems[0] == -1 || (handItems[0] & 0x200000) != 0x200000))) {
                    if(leftSlot != menuRow)
                    {
                        leftSlot = menuRow;
                        // In mode 8 with a single toast, only one side may hold a pick. The other
                        // modes keep one side unless a link with a count other than 1 is present.
                        if(menuMode == 8) {
                            if(toasterStock == 1)
                                rightSlot = -1;
                        } else
                        if(menuMode == 9 || binItems[binIndex] == -1 || binCounts[binIndex] == 1)
                            rightSlot = -1;
                    } else
                    {
                        leftSlot = -1;
                    }
                    soundPlayer.play(-1, false);
                }
            } else
            if(actionPending == TO_RIGHT_HAND && !backSelected) {
                if((handItems[1] == -1 || (handItems[1] & 0x1000000) != 0x1000000) && !(menuMode == 8 ? toasterStock == 0 && (toasterCooldown > 0 || handItems[1] == -1 || (handItems[1] & 0x800000) != 0x800000) : menuMode != 9 && binItems[binIndex] == -1 && (handItems[1] == -1 || (handItems[1] & 0x200000) != 0x200000))) {
                    if(rightSlot != menuRow) {
                        rightSlot
                            = menuRow;
                        if(menuMode == 8) {
                            if(toasterStock == 1)
                                leftSlot = -1;
                        } else
                        if(menuMode == 9 || binItems[binIndex] == -1 || binCounts[binIndex] == 1)
                            leftSlot = -1;
                    } else
                    {
                        rightSlot = -1;
                    }
                    soundPlayer.play(-1, false);
                }
            } else
            if(actionPending == MENU_UP) {
                if(menuRow > 0)
                {
                    menuRow--;
                    backSelected = false;
                }
            } else
            if(actionPending == MENU_DOWN && menuRow < menuRowCount) {
                menuRow++;
                if(menuRow == menuRowCount)
                    backSelected = true;
            }
            break;

        case 7: // '\007'
            if(actionPending == MENU_UP) {
                if(menuRow > 0) {
                    if(menuRow == listTop)
                        listTop--;
                    menuRow--;
                    drawScrollingLabel(slotIds, menuRow);
                    backSelected = false;
                }
            } else
            if(actionPending == MENU_DOWN) {
                if(menuRow < menuRowCount) {
                    menuRow++;
                    if(menuRow == menuRowCount) {
                        backSelected = true;
                        break;
                    }
                    if(menuRow == listTop + 3)
                        listTop++;
                    drawScrollingLabel(slotIds, menuRow);
                }
            } else
            if(actionPending == CONFIRM_COMMAND) {
                checkSlotAssign();
                if(leftSlot != -1 || rightSlot != -1) {
                    addEvent(33554432, leftSlot + 1, selectedStation, rightSlot + 1);
                }
                if(backSelected) {
                    backSelected = false;
                }
                menuMode = 0;
                soundPlayer.play(1, false);
            } else
            if(actionPending == TO_LEFT_HAND && !backSelected) {
                // An occupied row needs a bit of 0x8100000 in the hand item. An empty row needs
                // 0x1000000.
                if(slotIds[menuRow] != -1) {
                    if(handItems[0] == -1 || (handItems[0] & 0x8100000) == 0) {
                        break;
                    }
                } else {
                    if(handItems[0] == -1 || (handItems[0] & 0x1000000) != 0x1000000) {
                        break;
                    }
                    // If the other side already holds this empty row, the press clears that side
                    // and selects nothing.
                    if((handItems[0] & 0x1000000) != 0 && rightSlot == menuRow) {
                        rightSlot = -1;
                        break;
                    }
                }
                if(leftSlot != menuRow) {
                    leftSlot = menuRow;
                } else {
                    leftSlot = -1;
                }
                soundPlayer.play(-1, false);
            } else
            if(actionPending == TO_RIGHT_HAND && !backSelected) {
                if(slotIds[menuRow] != -1) {
                    if(handItems[1] == -1 || (handItems[1] & 0x8100000) == 0) {
                        break;
                    }
                } else {
                    if(handItems[1] == -1 || (handItems[1] & 0x1000000) != 0x1000000) {
                        break;
                    }
                    if((handItems[1] & 0x1000000) != 0 && leftSlot == menuRow) {
                        leftSlot = -1;
                        break;
                    }
                }
                if(rightSlot != menuRow) {
                    rightSlot = menuRow;
                } else {
                    rightSlot = -1;
                }
                soundPlayer.play(-1, false);
            } else
            if(actionPending == CONFIRM_COMMAND) {
                if(backSelected) {
                    backSelected = false;
                } else {
                    addEvent(0x2000000, 0, selectedStation, 0);
                }
                menuMode = 0;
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
        if(menuMode == 0)
            setViewOrigin(
                ((viewX >> 8) & 0xfffffff0) << 8,
                ((viewY >> 8) & 0xfffffff0) << 8);
    }


    /**
     * Scans only bits 4 to 13 (masks 16 to 8192) and returns the position, 0 to 9, of the lowest
     * set one, or -1 if none is set. For example, 0x30 gives 0.
     */
    public final int findLowestBit(int x) {
        int bitMask = 16;
        for(int k = 0; k < 10; k++) {
            if((x & bitMask) == bitMask)
                return k;
            bitMask <<= 1;
        }

        return -1;
    }


    /**
     * Counts the set bits among the same ten bits, 4 to 13, that findLowestBit scans.
     */
    public final int countBits(int x) {
        int count = 0;
        int bitMask = 16;
        for(int k = 0; k < 10; k++) {
            if((x & bitMask) == bitMask)
                count++;
            bitMask <<= 1;
        }

        return count;
    }


    // Moves the next queued item into a free item slot.
    public final void spawnNext() {
        if(nextOrderIndex < orderCount) {
            if(shelfCount < shelfLimit) {
                int idx = orderIds[nextOrderIndex];
                itemSlots[shelfCount] = idx;

                // With flag 0x400, the last queued entry is marked with bit 0x10000000.
                if((levelFlags & 0x400) == 1024 && nextOrderIndex == orderCount - 1)
                    itemSlots[shelfCount] |= 0x10000000;
                int base;
                if(levelIndex < 6)
                    base = 10000;
                else
                    base = 5000;

                // Only bits 4 to 7 survive the 0xff mask, so extra is 0 to 4. For example,
                // levelIndex 3 with two of those bits set gives 40000+10000+20000 = 70000.
                int extra = countBits(activeTable[idx] & 0xff);
                itemMaxHealth[shelfCount] = 40000 + base + 10000 * extra;

                itemHealth[shelfCount] = itemMaxHealth[shelfCount];
                shelfCount++;
                nextOrderIndex++;
                spawnTimer = 0;
                return;
            }
        } else
        {
            // spawnTimer is reset when the queue is empty. When the slots are full it is left as
            // is, so the spawn is retried on the next update.
            spawnTimer = 0;
        }
    }


  public final void updateUnits(int elapsedMs) {
      expiringFlags = 0;
      for(int k = 0; k < numSlots; k++)
          if(slotIds[k] != -1) {
              // The stage is the number of elapsed quarters, 0 to 4, of the slot's starting life.
              // slotMaxLife[k] must be nonzero for every occupied slot or this divides by zero.
              // For example, max 40000 with 9000 left gives 4*31000/40000 = 3.
              int lastState = 4 * (slotMaxLife[k] - slotLife[k]) / slotMaxLife[k];
              slotLife[k] -= elapsedMs;
              int nextState = 4 * (slotMaxLife[k] - slotLife[k]) / slotMaxLife[k];

              // The sound plays only on the tick that crosses into the last quarter, not on every
              // tick inside it.
              if(lastState == 2 && nextState == 3)
                  soundPlayer.play(2, false);

              if(lastState == 3 || nextState == 3)

                  expiringFlags |= 1;
              if(slotLife[k] <= 0)
              {
                  showMessage(5000, labels[6], 1);
                  score -= 20;
                  spawnPopup(0, -20);
                  slotIds[k] = -1;
                  soundPlayer.play(2, false);
                  ordersHandled++;
                  dirty = true;
              }
          }

      for(int k = 0; k < shelfCount; k++)
          if(itemSlots[k] != -1) {
              int lastState = 4 * (itemMaxHealth[k] - itemHealth[k]) / itemMaxHealth[k];
              itemHealth[k] -= elapsedMs;
              int nextState = 4 * (itemMaxHealth[k] - itemHealth[k]) / itemMaxHealth[k];
              if(lastState == 2 && nextState == 3)
                  soundPlayer.play(2, false);
              if(lastState == 3 || nextState == 3)
                  expiringFlags |= 2;
              if(itemHealth[k] <= 0) {
                  showMessage(5000, labels[6], 1);
                  score -= 20;
                  spawnPopup(6, -20);
                  soundPlayer.play(2, false);
                  // Removing an item shifts the later entries down one place and frees the last
                  // one, so the list stays packed from index 0. The loop breaks after one removal
                  // because the indices behind k have moved.
                  for(int l = k; l < 5; l++) {
                      itemSlots[l] = itemSlots[l + 1];
                      itemHealth[l] = itemHealth[l + 1];
                      itemMaxHealth[l] = itemMaxHealth[l + 1];
                  }

                  itemSlots[5] = -1;
                  ordersHandled++;
                  dirty = true;
                  shelfCount--;
                  int leftPick = actionCode >> 16 & 0xff;
                  int station = actionCode & 0xff;
                  int rightPick = actionCode >> 8 & 0xff;
                  // When station is 6, the byte fields leftPick and rightPick point at item positions. Any field at or
                  // after the removed index moves down one and is clamped at 0. For example, leftPick 3
                  // and k 1 give leftPick 2. The rebuilt code always carries 0x1000000.
                  if(station == 6) {
                      if(leftPick - 1 >= k && --leftPick < 0)
                          leftPick = 0;
                      if(rightPick - 1 >= k && --rightPick < 0)
                          rightPick = 0;
                      actionCode = 0x1000000 | leftPick << 16 | rightPick << 8 | station;
                  }
                  break;
              }
          }

      spawnTimer += elapsedMs;
      // With flag 0x10000, the time bonus (rechargePiece 13) appears only while none is waiting, no
      // hand carries one (0x8000000), bit 10 of clockMillis is on and no recharged slot awaits its bonus.
      if((levelFlags & 0x10000) == 65536 && rechargePiece == -1) {
          boolean carryingRecharge = false;
          for(int j = 0; j < 2; j++)
              if(handItems[j] != -1 && (handItems[j] & 0x8000000) == 0x8000000)
                  carryingRecharge = true;

          if(!carryingRecharge && (clockMillis >> 10 & 1) == 1 && rechargedSlot == -1)
              rechargePiece = 13;
      }

      if(spawnTimer > spawnInterval)
          spawnNext();
  }


  public final void updateStoves(int elapsedMs) {
      for(int i = 0; i < stoveCount; i++)
          if(stoveItems[i] != -1) {
              stoveTimers[i] += elapsedMs;
              // Each 10000 accumulated units advance one stage. The timer restarts at 0, so any
              // overshoot is dropped.
              if(stoveTimers[i] > 10000) {
                  stoveTimers[i] = 0;
                  stoveStages[i]++;

                  if(stoveStages[i] == 1 && i >= 3) {
                      soundPlayer.play(1, false);
                  }

                  // Stage 3 frees the entry. Only indices 3 and up give the penalty, message and
                  // sound.
                  if(stoveStages[i] >= 3) {
                      stoveItems[i] = -1;
                      stoveTimers[i] = 0;
                      stoveStages[i] = 0;
                      if(i >= 3) {

                          if((levelFlags & 0x100) == 256) {
                              score -= 20;
                              spawnPopup(1, -20);
                          }

                          showMessage(5000, labels[3], 1);
                          soundPlayer.play(2, false);
                      }
                      continue;
                  }

                  if(stoveStages[i] >= 3)
                      stoveStages[i] = 3;

                  // Without flag 0x200 the stage is held at 1, so the entry never reaches 3 and
                  // never expires.
                  if((levelFlags & 0x200) == 0 && stoveStages[i] >= 1)
                      stoveStages[i] = 1;
              }

              // Bit 11 of the timer flips every 2048 units. The alarm sounds once per high phase,
              // for stage-2 entries at index 3 or above. alarmed is shared by all entries.
              if((stoveTimers[i] >> 11 & 1) == 1) {
                  if(stoveStages[i] == 2 && i >= 3 && !alarmed) {
                      alarmed = true;
                      soundPlayer.play(2, false);
                  }

              } else {
                  alarmed = false;
              }
          }
  }


  /**
   * Opens mode 6 with the cursor range 0 to 1.
   */
  public final void openBinMenu(int bin)
  {
      menuMode = 6;
      menuRowCount = 1;
      menuRow = 0;
      binIndex = bin;
  }


  public final int rivalUseBin(int bin)
  {
      int nextMove = -1;
      for(int i = 0; i <= 1; i++)
          if(rivalHandItems[i] != -1 && (rivalHandItems[i] & 0x200000) == 0x200000) {
              binItems[bin] = rivalHandItems[i];
              binItems[bin] &= 0xffdfffff;
              binItems[bin] |= 0x100000;
              rivalHandItems[i] = binItems[bin];
              binCounts[bin] = 1;
              nextMove = 0;
              storeBins[1] = bin;
              isStoring[1] = true;
              storeTimers[1] = 2500;
              spriteFlipped[1] = false;
              sprites[1].play(frameTable[1][3], false, false);

              sprites[1].playing = true;
          } else
          if(rivalHandItems[i] == -1 && binCounts[bin] > 0) {

              rivalHandItems[i] = binItems[bin];
              binCounts[bin]--;
              if(binCounts[bin] <= 0)
                  binItems[bin] = -1;
              nextMove = 0;
          }

      // Returns 0 if either hand stored or took a piece, otherwise -1.
      return nextMove;
  }


  public final int rivalTakePieces(int demand[])
  {
      for(int i = 0; i < 10; i++) {
          boolean skipPiece = false;
          // When the rival stands at rivalStationNodes[2], a piece is skipped if a stove entry in the first
          // three entries shares its low 16 bits.
          if(currentNode[1] == rivalStationNodes[2]) {
              for(int j = 0; j < 3; j++)
                  if(demand[i] > 0 && stoveItems[j] != -1 && (blockMasks[i] & 0xffff) == (stoveItems[j] & 0xffff)) {

                      skipPiece = true;
                      break;
                  }

          }
          if(i == 2 && (toasterStock > 0 || toasterCooldown > 0))
              skipPiece = true;
          if(skipPiece)
              continue;
          // pieceStations sends pieces 0 to 4 to rivalStationNodes[8] and pieces 5 to 9 to
          // rivalStationNodes[2], so each half matches only one station.
          if(demand[i] <= 0 || currentNode[1] != rivalStationNodes[pieceStations[i]])
              continue;
          for(int k = 0; k < demand[i]; k++) {
              for(int l = 0; l <= 1; l++)
                  if(rivalHandItems[l] == -1) {
                      rivalHandItems[l] = blockMasks[i];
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
    int blockBit = 0x10; 
  
    int demand[] = new int[10]; // DEMAND : blocks still needed (0 : nothing_to_do, 1 : needed)
    for (int i = 0 ; i < 10 ; i++)
    {
        demand[i] = 0;
    }
    
    for (int i = 0 ; i < 10 ; i++)
    {
        int blueprintMask = activeTable[activeIndex];
        if ((blueprintMask & blockBit)==blockBit)
        {
            if ((activeMask & blockBit)!=blockBit) demand[i]++;
        }
        blockBit *= 2;
    }
  
    //2. Deliver carried blocks to the blueprint.
    if (currentNode[1] == stationNodes[0])
    {
        for (int i = 0 ; i < 2 ; i++)
        {
          if (rivalHandItems[i] != -1)
          { 
              if ((rivalHandItems[i] & 0x00100000) == 0x00100000)
              {
                  int carriedBlock = rivalHandItems[i] & 0x0000FFFF;
                  int current = activeMask;
                  int blueprintMask = activeTable[activeIndex];
                  
                  // A carried block is accepted only if the blueprint needs it and it is not
                  // already placed. Anything else is dropped just below.
                  if ((current & carriedBlock) == 0 && (blueprintMask & carriedBlock) == carriedBlock)
                  {
                        current += carriedBlock;
                    activeMask = current;
                    rivalHandItems[i] = -1;
                    
                    if (activeMask == blueprintMask) 
                    {
                        // activeTime is the divisor. advanceMovement sets it to at least 40000.
                        // Example: 3 blocks with activeMaxTime = activeTime = 50000 gives
                        // 20*3*100000/50000 = 120.
                        int score_add = 20 * countBits(blueprintMask) * (activeMaxTime+activeTime) / (activeTime);
                        rivalScore += score_add;
                        // -1 has every bit set, so the demand loop sees every block as placed and
                        // asks for nothing until advanceMovement loads the next blueprint.
                        activeMask = -1; // Reset mask
                        rivalHasOrder = false; // Let advanceMovement pick the next blueprint
                        rivalOrdersDone++;
                    }
                  }
                  
                  // Drop a block the blueprint does not take
                  if (rivalHandItems[i] != -1)
                  {
                      rivalHandItems[i] = -1;
                  }
              }
          }
        }
    }
  
    //3. Stove
    else if (currentNode[1] == stationNodes[1])
    {
        for (int i = 0 ; i < 2 ; i++)
        {
            if (rivalHandItems[i] == -1)
            {
                for (int k = 0 ; k < 3 ; k++) 
                {
                    if ((stoveItems[k] != -1) && ((stoveStages[k] == 1) || (stoveStages[k] == 2)))
                    {
                        rivalHandItems[i] = stoveItems[k];
                        stoveItems[k] = -1; // Clear from stack
                        rivalHandItems[i] &= 0xFFBFFFFF; // Remove the stove flag
                        rivalHandItems[i] |= 0x00100000; // Set BUSY flag
                        break;
                    }
                }
            }
            else if (rivalHandItems[i] != -1) 
            {  
                //check rivalHandItems[i] is a stove piece.
                if ((rivalHandItems[i] & 0x00400000) == 0x00400000)
                {
                    for (int k = 0; k < 3; k++)
                    {
                        // Expired entries (stage 3 or more) are freed before reuse. If all three
                        // slots are busy, the piece is dropped after the loop.
                        if ((stoveItems[k] != -1) && (stoveStages[k] >= 3)) stoveItems[k] = -1;
                        if (stoveItems[k] == -1) {
                            stoveItems[k] = rivalHandItems[i];
                            stoveTimers[k] = 0;
                            stoveStages[k] = 0;
                            rivalHandItems[i] = -1;
                            break;
                        }
                    }
                    if (rivalHandItems[i] != -1) rivalHandItems[i] = -1;
                }
            }
        }
    }
    //4. Toaster
    else if (currentNode[1] == stationNodes[7])
    {
        for (int i = 0 ; i < 2 ; i++) 
        {
            if (rivalHandItems[i] == -1)
            {
                if (toasterStock > 0) 
                {
                    toasterStock--;
                    // The toaster bit is cleared and BUSY set, giving 0x00110040, the same value case
                    // 7 of applyAction builds.
                    rivalHandItems[i] = 0x00810040;
                    rivalHandItems[i] &= (~0x00800000);
                    rivalHandItems[i] |= 0x00100000; // Set BUSY
                }
            }
            else if (rivalHandItems[i] != -1)  
            {
                if ((rivalHandItems[i] & 0x00800000) == 0x00800000)
                {
                    // A piece is handed to the toaster only when no toast is left and it is idle;
                    // the break stops after one hand.
                    if (toasterCooldown <= 0 && (toasterStock==0)) 
                    {      
                        toasterCooldown = 5000;
                        rivalHandItems[i] = -1; 
                        break;
                    }
                }
            }
        }
    }
    else if (currentNode[1] == stationNodes[3])
    {
        move = rivalUseBin(0);
    }
    else if (currentNode[1] == stationNodes[4])
    {
        move = rivalUseBin(1);
    }
    else if ((currentNode[1] == stationNodes[8]) || (currentNode[1] == stationNodes[2]))
    {
        move = rivalTakePieces(demand);
    }
    
    // Fallback by held piece. When both hands hold pieces, the second hand's choice overwrites the
    // first.
    if (move == -1)
    {
        for (int i = 0 ; i < 2 ; i++)
        {
            if (rivalHandItems[i] != -1) 
            {
                //check rivalHandItems[i] is a stove piece.
                if ((rivalHandItems[i] & 0x00400000) == 0x00400000)
                {
                    move = 1; // Stove
                }
                //check rivalHandItems[i] is a toaster piece.
                else if ((rivalHandItems[i] & 0x00800000) == 0x00800000)
                {
                    move = 7;
                }
                //check rivalHandItems[i] is a piece for storing.
                else if ((rivalHandItems[i] & 0x00200000) == 0x00200000) {
                    // A piece for storing goes to the first empty bin. If both bins are full, move
                    // stays -1.
                    for (int k = 0; k < 2; k++) {
                        if (binItems[k] == -1) {
                            move = 3+k; 
                            break;
                        }
                    }
                }
                //check rivalHandItems[i] is a demanding piece.
                else if ((rivalHandItems[i] & 0x00100000) == 0x00100000) 
                { 
                    move = 0;
                }
            }
        }
    }
    
    if (move == -1)
    {
        // Fetching is considered only while at least one hand is free.
        boolean handFree = false;
        for (int i = 0 ; i < 2 ; i++)
        {
            if (rivalHandItems[i] == -1)
            {
                handFree = true;
            }
        }
            
        if (handFree)
        {
            boolean stillCooking[] = new boolean[10];
            for (int k = 0 ; k < 10 ; k++) stillCooking[k] = false;
            int k_begin, k_end; 
            int m_begin, m_end;
                          
            k_begin = 0; k_end = 10; 
            m_begin = 0; m_end = 3;
            
            // First look for a needed block that is already waiting somewhere.
            for (int k = k_begin ; (k < k_end) && (move == -1) ; k++)
            {
                if (demand[k] > 0)
                {
                    // Blocks 0 and 1 are looked for in the storage bins by their low 16 bits.
                    if (k <= 1) //0, 1
                    {
                        for (int i = 0 ; i < 2 ; i++)
                        {
                            if (binItems[i] == -1) continue; 
                            int neededBlock = blockMasks[k];
                            int real_block = binItems[i];
                            if (((neededBlock & 0x0000FFFF)) == ((real_block & 0x0000FFFF)))
                            {
                                move = 3+i;
                            }
                        }
                    }
                    else if ((k == 5) || (k == 6) || (k == 7) || (k == 3))
                    {
                        // Stove blocks are fetched from the stove only at stage 1 or
                        // 2. At any other stage the block is marked so the second pass does not
                        // send the actor for a fresh one.
                        for (int m = m_begin ; m < m_end ; m++)
                        {
                            if ((stoveItems[m] == -1)) continue; 
                            int neededBlock = blockMasks[k];
                            int real_block = stoveItems[m];
                            if (((neededBlock & 0x0000FFFF)) == ((real_block & 0x0000FFFF)))
                            {
                                if ((stoveStages[m] == 1) || (stoveStages[m] == 2))
                                {
                                    move = 1;
                                }
                                else
                                {
                                    stillCooking[k] = true;
                                    break;
                                }
                            }
                        }
                    }
                    else if (k == 2)
                    {
                        // A toast demand goes to the toaster while toast remains, otherwise to
                        // station 8.
                        if (toasterStock > 0)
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
                    // No new toast is fetched while toast remains or the toaster is
                    // running.
                    if ((k == 2) && ((toasterStock > 0) || (toasterCooldown > 0))) continue; // Toast left or the toaster still busy
                    if ((demand[k] > 0) && (!stillCooking[k]))
                    {
                        // pieceStations values are used as stationNodes indices here, so each must
                        // stay within 0 to 8.
                        move = pieceStations[k];
                    }
                }
            }
        }
    }
  
    // The returned number is an index into stationNodes; a move to the station already targeted is
    // dropped so the caller falls back to a random destination.
    if ((move != -1) && (targetNode[1] == stationNodes[move]))
    {
        move = -1;
    }
    
    if (move == -1) return -1;
    return move;
  }

  public final int chooseMoveIfReady()
  {
    int move = -1;
    if (rivalHasOrder)
    {
        move = chooseMove();
    }
    return move;
  }


  public final void resetActorTarget(int actor)
  {
    boolean randomized = true;
    int new_position;
    // With flag 0x00008000 set, actor 1 heads for the station chooseMove picks instead of a random
    // one.
    if (((levelFlags & 0x00008000) == 0x00008000) && (actor == 1))
    {
        new_position = chooseMoveIfReady();
        if (new_position != -1)
        {
            targetNode[actor] = stationNodes[new_position];
            randomized = false;
        }
    }
    // Pick a destination other than the current station.
    if (randomized)
    {
        while (targetNode[actor] == currentNode[actor]) 
        {
            // Repeats until the pick differs from the current station; the modulo keeps the index
            // within the nine entries of stationNodes.
            targetNode[actor] = stationNodes[nextAbsRandom() % 9];
        }
    }
    
    buildRoute(actor);
    // Compared with actor 0's station: an actor sharing it does not wait there.
    if (currentNode[actor] == currentNode[0]) 
    {
        waitTimers[actor] = 0; // Same station as the player: leave immediately
    }
    else if (((levelFlags & 0x00008000) == 0x00008000) && (actor == 1))
    {
          // The AI actor waits under 3000 here, and others wait 1000 to 2499.
          waitTimers[actor] = nextAbsRandom() % 3000;
    }
    else
    {
          waitTimers[actor] = (nextAbsRandom() % 1500) + 1000;
    }
    if (actor == 2) 
    { 
        if ((levelFlags & 0x00001000) == 0x00001000)
        {
            spriteFlipped[actor] = false; 
            sprites[actor].play(601, true, false); 
        }
    }
  }

  public final void applyAction() 
  {
    // Slot numbers are 1-based, and 0 means that hand has no slot, so handRow = -1 below.
    int leftRow = (actionCode >> 16) & 0xFF;
    int action = (actionCode) & 0xFF;
    int rightRow = (actionCode >> 8) & 0xFF;
    int acceptSound = 0;
    switch (action)
    {
      case 0: // Assembly slots
        for (int i = 0 ; i < 2 ; i++)
        {
          int handRow;
          if (i == 0) handRow = leftRow - 1;
          else handRow = rightRow - 1;
          // Recharge the slot's energy.
          if ((handRow != -1) && (handRow < 3))
          {
            if (handItems[i] != -1)
            {
              // A recharge piece adds 40000 energy, capped at the slot's maximum, and remembers
              // the slot for the completion bonus.
              if ((handItems[i] & 0x08000000) == 0x08000000)
              {
                rechargedSlot = handRow;
                  
                slotLife[handRow] += 40000;
                if (slotLife[handRow] > slotMaxLife[handRow]) slotLife[handRow] = slotMaxLife[handRow];
                  
                handItems[i] = -1;
              }
            }
          }
        }
        for (int i = 0 ; i < 2 ; i++)
        {
          int handRow;
          if (i == 0) handRow = leftRow - 1;
          else handRow = rightRow - 1;
            
          //give id to slot[handRow]
          if ((handRow != -1) && (handRow < 3))
          {
            if (slotIds[handRow] == -1)
            {
              if (handItems[i] != -1)
              {
                // Only a piece taken from the item shelf (0x01000000) can start a slot, and only
                // while the slot is empty.
                if ((handItems[i] & 0x01000000) == 0x01000000)
                {
                  slotIds[handRow] = handItems[i];
                  slotIds[handRow] &= 0xFEFFFFFF; // Clear the carried flag
                  placeTimer = 0;
                  int extraTime;
                    if (levelIndex < 6) 
                    {
                        extraTime = 10000;
                    }
                    else 
                    {
                        extraTime = 5000;
                    }
                    // Example: at levelIndex 3 with 2 bits set, the slot gets 40000 + 10000 +
                    // 20000 = 70000, which also becomes its maximum.
                    slotLife[handRow] = 40000 + extraTime + 10000 * countBits(activeTable[slotIds[handRow] & 0xFF]);
                    slotMaxLife[handRow] = slotLife[handRow];
                      
                  slotMasks[handRow] = 0; 
                  handItems[i] = -1;
                }
              }
            }
            else
            {
              if (handItems[i] != -1)
              {
                if ((handItems[i] & 0x00100000) == 0x00100000)
                {
                  int ingredientBit = (handItems[i] & 0x0000FFFF);
                  boolean isVip = ((slotIds[handRow] & 0x10000000) == 0x10000000);
                  int dishMask = activeTable[slotIds[handRow] & 0x000000FF];
                      
                  int current = slotMasks[handRow];
        
                  if ((current & ingredientBit) == 0 && (dishMask & ingredientBit) == ingredientBit)
                  {
                    current += ingredientBit;
                    slotMasks[handRow] = current; 
                    handItems[i] = -1;
                    score += 10; 
                    spawnPopup(0, 10);
                      
                    if (current == dishMask) 
                    {
                        int ingredientCount = countBits(dishMask);
                        // Full energy doubles the base. Example: 2 blocks with slotLife =
                        // slotMaxLife = 60000 gives 20*2*120000/60000 = 80, and half energy gives 60.
                        // slotMaxLife is at least 45000 once a slot is assigned.
                        int final_bonus = 20 * ingredientCount * (slotLife[handRow] + slotMaxLife[handRow]) / (slotMaxLife[handRow]);
                        // A completion on the slot recharged last adds 10 per block, once.
                        if ((rechargedSlot != -1) && (rechargedSlot == handRow)) 
                        {
                            final_bonus += ingredientCount*10;
                            rechargedSlot = -1; 
                        }
                        spawnPopup(0, final_bonus);
                        score += final_bonus;
                            
                        acceptSound = 1;
                          
                        boolean big_bonus = false;
                        if (isVip) 
                        {
                              // VIP serves raise the rank up to 4. Only ranks 1 to 3 show the
                              // rank message (labels 36 to 38); from the fourth on, the generic
                              // message is shown.
                              vipRank++;
                              if (vipRank >= 4) 
                              {
                                    vipRank = 4;
                              }
                              else 
                              {
                                  showMessage(5000, new StringBuffer().append(labels[31]).append(" ").append(labels[35+vipRank]).append("!").toString(), 0);
                                  big_bonus = true;
                              }
                        }
                        //
                        if (!big_bonus) {
                            int phrase_idx = nextAbsRandom() % 6;
                            showMessage(5000, new StringBuffer().append(labels[2]).append(" ").append(labels[40+phrase_idx]).toString(), 0);
                        }
                            
                        dirty = true; 
                            
                        ordersHandled++; 
                        ordersServed++;
                    }
                    else 
                    {
                        acceptSound = 1;
                    }
                  }
                    
                  // Still holding a piece here means the slot rejected it; it is discarded and
                  // costs 20 points when flag 0x00000100 is set.
                  if (handItems[i] != -1)
                  {
                      handItems[i] = -1;
                        if ((levelFlags & 0x00000100) == 0x00000100) 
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
        if (acceptSound == 1)
        {
            soundPlayer.play(acceptSound, false);
        }
        break;
      case 1: // Stove
        for (int i = 0 ; i < 2 ; i++)
        {
          int handRow;
          if (i == 0) handRow = leftRow - 1;
          else handRow = rightRow - 1;
            
          if ((handRow != -1))
          {
              // A free or expired slot (stage 3 or more) accepts a stove piece. At stage 1 or 2
              // the piece is taken out as BUSY. At stage 0 neither the slot nor the hand changes.
              if ((stoveItems[handRow] == -1) || (stoveStages[handRow] >= 3))
              {
                  if (handItems[i] != -1)
                  {
                      if ((handItems[i] & 0x00400000) == 0x00400000)
                      {
                          if ((stoveItems[handRow] == -1) || (stoveStages[handRow] >= 3))
                          {
                            stoveItems[handRow] = -1;
                          }
                          
                          if (stoveItems[handRow] == -1)
                          {
                            stoveItems[handRow] = handItems[i];
                            stoveTimers[handRow] = 0;
                            stoveStages[handRow] = 0;
                            handItems[i] = -1;
                          }
                      }
                  }
              }
              else
              {
                  if ((stoveItems[handRow] != -1) && ((stoveStages[handRow] == 1) || (stoveStages[handRow] == 2)))
                  {
                    handItems[i] = stoveItems[handRow];
                    stoveItems[handRow] = -1; // Clear from stack
                    handItems[i] &= 0xFFBFFFFF; // Remove the stove flag
                    handItems[i] |= 0x00100000; // Set BUSY flag
                  }
              }
          }
        }
        break;
      case 5: // Recharge pickup
        if (rechargePiece != -1)
        {
            int handRow;
            for (int i = 0 ; i < 2 ; i++)
            {
              if (i == 0) handRow = leftRow - 1;
              else handRow = rightRow - 1;
              if ((handRow != -1))
              {
                // Only the first hand with a slot receives the recharge piece. The return skips
                // the rest of applyAction.
                handItems[i] = 0x08000000 | rechargePiece;
                rechargePiece = -1;
                return;
              }
            }
        }
        break;
      case 6: // Take from the item shelf
        int shelfIndex = 0;
        // The shelf can be used only while the hand is empty or holds a piece without the shelf
        // flag.
        if ((leftRow > 0) && ((handItems[0] == -1) || ((handItems[0] & 0x01000000) == 0)))
        {
          shelfIndex = leftRow - 1;
          if ((shelfIndex < 6) && (itemSlots[shelfIndex] != -1))
          {
            handItems[0] = itemSlots[shelfIndex];
            handItems[0] |= 0x01000000;
            itemSlots[shelfIndex] = -1;
            shelfCount--;
            // Items after the taken one shift down one place to close the gap.
            for (int i = shelfIndex ; i < 5 ; i++)
            {
                itemSlots[i] = itemSlots[i+1];
                itemHealth[i] = itemHealth[i+1];
                itemMaxHealth[i] = itemMaxHealth[i+1];
            }
            itemSlots[5] = -1;
            // After the first take, a later second index shifts with the items. Example: left 2
            // and right 4 make right 3, still the same item.
            if ((rightRow > 0) && (rightRow > leftRow))
            {
                    rightRow--;
            }
          }
        }
        if ((rightRow > 0) && ((handItems[1] == -1) || ((handItems[1] & 0x01000000) == 0)))
        {
          shelfIndex = rightRow - 1;
          if ((shelfIndex < 6) && (itemSlots[shelfIndex] != -1))
          {
            handItems[1] = itemSlots[shelfIndex];
            handItems[1] |= 0x01000000;
            itemSlots[shelfIndex] = -1;
            shelfCount--;
            
            for (int i = shelfIndex ; i < 5 ; i++)
            {
                itemSlots[i] = itemSlots[i+1];
                itemHealth[i] = itemHealth[i+1];
                itemMaxHealth[i] = itemMaxHealth[i+1];
            }
            itemSlots[5] = -1;
          }
        }
        break;
      case 8: //
      case 2: // Pick up or put back a block
        if (leftRow > 0) 
        {
            // Choosing the block already held puts it back; any other choice replaces the held
            // piece.
            if (handItems[0] == blockMasks[leftRow - 1]) handItems[0] = -1;
            else handItems[0] = blockMasks[leftRow - 1];
        }
        if (rightRow > 0) 
        {
              if (handItems[1] == blockMasks[rightRow - 1]) handItems[1] = -1;
              else handItems[1] = blockMasks[rightRow - 1];
        }
        break;
      case 7: // Toaster
        if (toasterStock > 0)
        {
            int handRow;
            for (int i = 0 ; i < 2 ; i++)
            {
              if (i == 0) handRow = leftRow - 1;
              else handRow = rightRow - 1;
                
              if ((handRow != -1))
              {
                if (toasterStock > 0)
                {
                      handItems[i] = 0x00010040;
                      handItems[i] |= 0x00100000; 
                      toasterStock--;
                }
                  
              }
              if (toasterStock <= 0) break;
            }
        }
        else 
        {
            if (toasterCooldown <= 0)
            {
              int handRow;
              for (int i = 0 ; i < 2 ; i++)
              {
                if (i == 0) handRow = leftRow - 1;
                else handRow = rightRow - 1;
                if ((handRow != -1))
                {  
                if (handItems[i] != -1)
                {
                    if ((handItems[i] & 0x00800000) == 0x00800000)
                    {
                        handItems[i] = -1;                  
                        toasterCooldown = 5000;
                        // Only one piece is handed in per action.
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
        int bin = 0;
        if (action == 3) 
        {
          bin = 0;
        }
        else if (action == 4) 
        {
          bin = 1;
        }

        // An empty bin takes a storing piece as BUSY with count 1. After that, giving back the
        // same piece raises the count to at most 3, and any other hand content is replaced by a
        // copy and lowers the count. The bin empties at 0.
        if (binItems[bin] == -1) {
          for (int i = 0 ; i < 2 ; i++)
          {
            int handRow;
            if (i == 0) handRow = leftRow - 1;
            else handRow = rightRow - 1;
            if ((handRow != -1) && (handItems[i] != -1)) 
            {
              if ((handItems[i] & 0x00200000) == 0x00200000) 
              {
                binItems[bin] = handItems[i];
                binItems[bin] &= 0xFFDFFFFF;
                binItems[bin] |= 0x00100000;
                handItems[i] = -1;
                binCounts[bin] = 1;
                  
                isStoring[0] = true; storeTimers[0] = 2500; spriteFlipped[0] = false; sprites[0].play(frameTable[0][3], false, false); sprites[0].playing = true;
                { storeBins[0] = bin; menuRowCount = 1; menuRow = bin; soundPlayer.play(-1, false); }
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
            int handRow;
            if (i == 0) handRow = leftRow - 1;
            else handRow = rightRow - 1;
            if ((handRow != -1)) 
            {
                if (handItems[i] == binItems[bin])
                {
                    handItems[i] = -1;
                    if (binCounts[bin] < 3) binCounts[bin]++;
                }
                else
                {
                    handItems[i] = binItems[bin];
                    binCounts[bin]--;
                    if (binCounts[bin] <= 0) binItems[bin] = -1;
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
    int stepSize = (30 * delta);
    if (stepSize > 2560) stepSize = 2560;
    
    if (((levelFlags & 0x00008000) == 0x00008000) && (!rivalHasOrder) && rivalOrdersDone < orderCount)
    {
        rivalHasOrder = true;
        // Blueprints are taken from orderIds back to front: with orderCount 5 the first is
        // orderIds[4], then orderIds[3] after rivalOrdersDone rises. The rivalOrdersDone < orderCount test
        // keeps the index at 0 or above.
        int seed = orderCount - rivalOrdersDone - 1;
        
        // Next blueprint and its build time
        activeIndex = orderIds[seed];
        activeMask = 0;
        // Only the low 8 bits of the blueprint are counted here. Example: three of those set gives
        // 70000.
        activeTime = 40000 + (10000 * countBits(activeTable[activeIndex] & 0xFF));
        activeMaxTime = activeTime;
    }
    
    for (int i = 0; i < actorCount; i++) {
      if (actorActive[i] && (!isStoring[i])) 
      {
        // stepSize is shared by all actors in this loop, so dividing it here works only
        // because actor 2 is the last one processed; moving this line or adding a later actor
        // would slow that actor too.
        if (i == 2) stepSize = stepSize / 3;
        // Dwell timer
        if (i != 0 && waitTimers[i] > 0) 
        {
          waitTimers[i] -= delta;
          continue;
        }
        
        if ((currentNode[i] != nextNode[i]))
        {
          int targetX = mapNodes[nextNode[i]][0]; 
          int targetY = mapNodes[nextNode[i]][1]; 
          targetX <<= 8;
          targetY <<= 8;
          
          boolean arrivedX = false, arrivedY = false;
          // Only whole-pixel parts are compared, so a sub-pixel gap counts as already arrived on
          // that axis.
          if ((posX[i] >> 8) < (targetX >> 8))
          {
            posX[i] += stepSize;
            if (posX[i] >= targetX) {
              posX[i] = targetX;
              arrivedX = true;
            }
            // spriteFlipped doubles as the facing flag: moving right clears it and moving left sets
            // it. The walk frame restarts only when the frame or the facing changes; otherwise the
            // running animation is just resumed.
            if (sprites[i].animationIndex != frameTable[i][0] || (spriteFlipped[i]))
            {
              sprites[i].play(frameTable[i][0], (true), false);
            }
            else sprites[i].playing = true;
            spriteFlipped[i] = false;
          }
          else if ((posX[i] >> 8) > (targetX >> 8))
          {
            posX[i] -= stepSize;
            if (posX[i] <= targetX) {
              posX[i] = targetX;
              arrivedX = true;
            }
            if(sprites[i].animationIndex != frameTable[i][0] || (!spriteFlipped[i]))
            {
              sprites[i].play(frameTable[i][0], (true), false);
            }
            else sprites[i].playing = true;
            spriteFlipped[i] = true;
          } else arrivedX = true;
    
          if ((posY[i] >> 8) < (targetY >> 8)) 
          {
            posY[i] += stepSize;
            if (posY[i]>= targetY) {
              posY[i] = targetY;
              arrivedY = true;
            }
            if(sprites[i].animationIndex != frameTable[i][2])
            {
              sprites[i].play(frameTable[i][2], (true), false);
            }
            else sprites[i].playing = true;
            spriteFlipped[i] = false;
          }
          else if ((posY[i] >> 8) > (targetY >> 8)) 
          {
            posY[i] -= stepSize;
            if (posY[i] <= targetY) {
              posY[i] = targetY;
              arrivedY = true;
            }
            if(sprites[i].animationIndex != frameTable[i][1])
            {
              sprites[i].play(frameTable[i][1], (true), false);
            }
            else sprites[i].playing = true;
            spriteFlipped[i] = false;
          } else arrivedY = true;
          
          // Both axes reached the waypoint
          if (arrivedX && arrivedY)
          {
            // Arrival stops the animation at its first frame before the next leg or the action.
            sprites[i].playing = false;
            sprites[i].frame = 0;
            currentNode[i] = nextNode[i];
            if (currentNode[i] != targetNode[i])
            {
              nextStep(i);
              // If nextStep cannot advance the route, the target collapses to the current station
              // so the actor stops here on the next arrival.
              if (currentNode[i] == nextNode[i]) targetNode[i] = currentNode[i];
            }
            else {
              // At the target, actor 0 performs the queued action. A set skipNextAction swallows
              // exactly one arrival instead, and is cleared. Other actors pick a new destination.
              hops[i] = 0;
              if (i == 0) {
                if (skipNextAction) { skipNextAction = false; }
                else applyAction();
              }
              else resetActorTarget(i);
            }
          }
        }
      }
    }
  }


	public final void tick(int deltaMillis) throws Exception {
		elapsedTicks += deltaMillis;
		selectCooldown -= deltaMillis;
		// 正在显示消息
		if (messageText.length() > 0) {
			tickPopups(deltaMillis);
			updateMessage(deltaMillis);
			return;
		}

		if (playerSprite.playing)
			playerSprite.update(deltaMillis, false);

		// actorCount bounds a loop over 3-element arrays, so it must stay within 0..3.
		for (int i = 0; i < actorCount; i++) {
			if (!actorActive[i]) continue;
			if (isStoring[i]) {
				if (!sprites[i].playing) {
					// Each time the sprite stops, the counter rises and the animation replays,
					// until the count is capped at 3.
					binCounts[storeBins[i]]++;
					if (binCounts[storeBins[i]] > 3) {
						binCounts[storeBins[i]] = 3;
					}
					else {
						soundPlayer.play(-1, false);
						sprites[i].play(frameTable[i][3], false, false);
					}
				}
				storeTimers[i] -= deltaMillis;
				// The item resets only after its timer runs out and its counter has reached 3.
				if (storeTimers[i] < 0 && binCounts[storeBins[i]] >= 3) {
					isStoring[i] = false;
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
			if (messageTimer <= 0) {
				for (int i = 0; i < 3; i++) {
					if (slotIds[i] == -1) continue;
					// Only the low 8 bits of slotIds index activeTable.
					int dishMask = activeTable[slotIds[i] & 0xff];
					if (slotMasks[i] == dishMask) {
						slotMasks[i] = -1;
						slotIds[i] = -1;
					}
				}
				menuMode = 0;
				dirty = false;
				spawnTimer = 30000;
				// Ending the round adds the score to totalScore and saves config only on a new
				// best. It switches to state 3 without saveState.
				if (ordersHandled >= orderCount) {
					menuMode = 20;
					totalScore += score;
					if (totalScore > bestTotalScore) {
						bestTotalScore = totalScore;
						saveConfig();
					}
					setSubState(3);
					return;
				}

				saveState();
				saveConfig();
			}
		}
		else {
			if (menuMode == 0) {
				hintTimer += deltaMillis;

				if (toasterCooldown > 0) {
					toasterCooldown -= deltaMillis;
					if (toasterCooldown <= 0) {
						// 0x800 is 2048, so this tests bit 11 alone.
						if ((levelFlags & 0x800) == 2048) {
							toasterStock = 2;
						}
						else {
							toasterStock = 1;
						}
						soundPlayer.play(1, false);
					}
				}

				tickPopups(deltaMillis);
				// tooltipIndex -1 means none. A pick is cleared after 3000 ms, and a new one is
				// made after 5000 ms with none.
				if (tooltipIndex != -1) {
					if (hintTimer > 3000) {
						hintTimer = 0;
						tooltipIndex = -1;
					}
				}
				else if (hintTimer > 5000) {
					hintTimer = 0;
					if (messageTimer <= 0) {
						int slotCount = 0;
						for (int i = 0; i < 3; i++) {
							if (slotIds[i] == -1) continue;
							slotCount++;
						}
						int total = slotCount + shelfCount;
						// The guard keeps the modulo from dividing by zero when no order slot or shelf
						// item exists.
						if (total > 0) {
							tooltipIndex = nextAbsRandom() % total;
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
				if (currentNode[0] == targetNode[0] && isStoring[0] == false
						&& eventCount > 0) {
					actionCode = eventQueue[0];
					targetNode[0] = stationNodes[actionCode & 0xff];
					buildRoute(0);
					for (int i = 0; i < eventCount - 1; i++) {
						eventQueue[i] = eventQueue[i + 1];
					}
					eventCount--;
					if (currentNode[0] == targetNode[0]) {
						applyAction();
					}
				}

				advanceMovement(deltaMillis);
				updateUnits(deltaMillis);
				updateStoves(deltaMillis);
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
			if (currentNode[0] == targetNode[0]) {
				byte stationNode = stationNodes[selectedStation];
				setCameraTarget(mapNodes[stationNode][0] << 8, (mapNodes[stationNode][1] << 8) - 4096);
			}
			else {
				setCameraTarget(posX[0], posY[0] - 4096);
			}
			if (menuMode == 0) {
				scrollTowardTarget(deltaMillis);
			}
		}
		updateToast(deltaMillis);
	}


	public final void drawBackOption() {
		String helpText = null;
		font.drawString(labels[8], 0, labels[8].length(), screenWidth / 2, screenHeight - 30, 9);
		if (backSelected) {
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


	public final void drawIngredientMenu(String heading, String[] names, int first, int count, int[] codes, boolean highlight, int substitute) {
		String remark = null;
		drawPanel();
		font.setColor(0, 0, 0);
		int startX = 0;
		int startY = 0;

		drawBackOption();

		// Bit 8 of clockMillis blinks the arrows, and they are hidden while Back is selected.
		if (menuRow != 0 && backSelected == false && (clockMillis >> 8 & 1) != 0) {
			drawUpArrow(screenWidth / 2 - 1, 14, 0);
		}

		// With Back selected, the last entry is shown instead of the menuRow row.
		int n = backSelected ? (count - 1) : menuRow;
		int ingredient;
		if (codes == null) {
			ingredient = first + n;
		} else {
			ingredient = codes[n];
		}

		// A -1 code marks an empty entry; nothing else, including arrows and slots, is drawn.
		if (ingredient == -1) return;

		// ingredient indexes actionCodes, iconIds, itemCodes and names, so it must be below 10. The low 24
		// bits of each code are the sprite id.
		pasteSprite(actionCodes[ingredient] & 0xffffff, 18, 34);
		// When the two icons differ, the second is drawn in parentheses beside the first.
		if ((actionCodes[ingredient] & 0xffffff) != (iconIds[ingredient] & 0xffffff)) {
			remark = "(";
			font.drawString(remark, 0, remark.length(), 44, 39, 0);
			pasteSprite(iconIds[ingredient] & 0xffffff, 52, 34);
			remark = ")";
			font.drawString(remark, 0, remark.length(), 72, 39, 0);
		}
		remark = "- " + names[ingredient];
		if (highlight && n == menuRow) {
			drawRectColor(3, 23, screenWidth - 6, 27, 0xff0000);
		}
		font.drawString(remark, 0, remark.length(), 8, 24, 0);

		if ((menuRow < count - 1) && backSelected == false && (clockMillis >> 8 & 1) != 0) {
			drawDownArrow(screenWidth / 2 - 1, 58, 0, false);
		}
		if (leftSlot != -1) {
			int leftIngredient;
			if (codes == null) {
				leftIngredient = first + leftSlot;
			} else {
				leftIngredient = codes[leftSlot];
			}
			boolean active = handItems[0] != itemCodes[leftIngredient];
			drawSlotIcon(actionCodes[leftIngredient] & 0xffffff, 0, active);
		}
		if (rightSlot != -1) {
			int rightIngredient;
			if (codes == null) {
				rightIngredient = first + rightSlot;
			} else {
				rightIngredient = codes[rightSlot];
			}
			boolean active = handItems[1] != itemCodes[rightIngredient];
			drawSlotIcon(actionCodes[rightIngredient] & 0xffffff, 1, active);
		}
	}


	/** Counts down the toast text and scrolls it when it is not centered. */
	public final void updateToast(int deltaMillis) {

		if (toastTimer == 0) {
			return;
		}

		if (toastCentered) {
			if (toastTimer == -1) {
				return;
			}
			toastTimer -= deltaMillis;
			if (toastTimer <= 0) {
				toastText = "";
				toastTimer = 0;
				return;
			}
		}
		else {
			// toastX is the text x in 8.8 fixed point, moving left 12/256 px per ms. It ends
			// when x falls below 30 - toastWidth px. A toastTimer of -1 restarts it from the right
			// edge, and any other value hides it.
			toastX -= deltaMillis * 12;
			if (toastX >> 8 < -toastWidth + 30) {
				if (toastTimer == -1) {
					toastX = (screenWidth + 1) << 8;
				}
				else {
					toastText = "";
					toastTimer = 0;
				}
			}

			if (toastTimer == -1) {
				return;
			}
			if (toastTimer == -2) {
				return;
			}
			toastTimer -= deltaMillis;
			if (toastTimer <= 0) {
				toastText = "";
				toastTimer = 0;
			}

		}
	}


	public final void drawToast() {

		if (toastTimer == 0) return;

		int screenHalfWidth = screenWidth / 2;
		int boxX = 0;
		int boxY = 0;
		fillRectColor(boxX, boxY, screenWidth, 16, toastColor);
		drawRectColor(boxX, boxY, screenWidth, 16, 0xffffff);
		font.setColor(255, 255, 255);
		if (!toastCentered) {
			font.drawString(toastText, 0, toastText.length(), toastX >> 8, 8, 4);
			return;
		}
		font.drawString(toastText, 0, toastText.length(), screenHalfWidth, 8, 5);
	}


	public final void showMessage(int persist, String msg, int hintId) {
		clearMessage();
		messageTimer = persist;
		messageText = msg;
		messageShown = 1;
		actionPending = 0;
	}


	public final void clearMessage() {
		messageText = "";
		messageTimer = 0;
	}


	/**
	 * messageTimer -1 keeps the message until cleared. A positive value counts down in ms and ends
	 * early on any pending action. At 0 the message stays until cleared elsewhere.
	 */
	public final void updateMessage(int deltaMillis) {
		if (messageTimer == -1) return;
		if (messageTimer > 0) {
			messageTimer -= deltaMillis;
			if (messageTimer <= 0 || actionPending != 0) {
				clearMessage();
			}
		}
	}


	public final void drawMessage() {
		// showMessage sets messageShown to 1, so its text is drawn even with messageTimer 0.
		if ((messageTimer == 0 && messageShown == 0) || messageText.length() == 0) return;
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
		font.drawWrapped(messageText, 0, messageText.length(), lineWidth - 6, startX, centerY - 4, 5, 0);
	}


	public final void drawScrollingLabel(int[] orders, int rowIndex) {

		int orderId = orders[rowIndex];
		String s = "";
		if (orderId == -1) {
			s += labels[24];
		}
		else {
			s += activeNames[orderId & 0xff];
		}

		// 需要滚动显示
		if (s.length() > labelGlyphs) {
			bounceLimit = (s.length() - labelGlyphs) * charWidth;
			bounceOffset = -512;
		}
		else {
			bounceLimit = 0;
			bounceOffset = 0;
		}

		bounceDirection = 0;

		// -1 means the label did not wrap. Otherwise it holds the x where the second row
		// continues.
		labelWrapX = -1;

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
				labelWrapX = currentX - 2;
				currentX = 2;
				currentY += 12;
			}
		}
	}


	public final void drawSlotMenu(String heading, int[] orders, int count, boolean isShelf) {
		String remark = null;
		int addedMask = 0;
		font.setColor(0, 0, 0);
		drawPanel();

		int startX = 0;
		int startY = 0;

		drawBackOption();

		if (menuRow != 0 && backSelected == false && (clockMillis >> 8 & 1) != 0) {
			drawUpArrow(screenWidth / 2 - 1, 13, 0);
		}

		int n = backSelected ? count - 1 : menuRow;

		if (n == menuRow) {
			drawRectColor(3, 25, screenWidth - 6, 37, 0xff0000);
		}

		int orderId = orders[n];
		remark = "- ";
		if (orderId != -1) {
			int dishMask = activeTable[orderId & 0xff];
			if (isShelf == false) {
				addedMask = slotMasks[n];
			}
			if (isShelf == false && rechargedSlot != -1 && rechargedSlot == n) {
				pasteSprite(74, 6, 38);
			}
			int x = 16;
			int ingredientBit = 16;
			// Bits 4..13 of dishMask (masks 16 through 8192) each select icon i 0..9. Each set bit draws
			// one icon, 16 px further right.
			for (int i = 0; i < 10; i++) {
				if ((dishMask & ingredientBit) == ingredientBit) {
					if (isShelf == true && (leftSlot == n || rightSlot == n) || isShelf == false && (addedMask & ingredientBit) == 0) {
						pasteSprite(actionCodes[i + 10] & 0xffffff, x, 39);
					}
					else {
						pasteSprite(iconIds[i] & 0xffffff, x, 39);
					}
					x += 16;
				}
				ingredientBit = ingredientBit << 1;
			}
			int width;
			// itemMaxHealth[n] or slotMaxLife[n] must be positive. For example, max 4 with 1 left
			// gives 10 * 3 / 4 = 7 px of red over the 10 px green bar.
			if (isShelf == true) {
				width = 10 * (itemMaxHealth[n] - this.itemHealth[n]) / itemMaxHealth[n];
			}
			else {
				width = 10 * (slotMaxLife[n] - slotLife[n]) / slotMaxLife[n];
			}
			fillRectColor(screenWidth - 18, 39, 10, 8, 0x00ff00);
			fillRectColor(screenWidth - 18, 39, width, 8, 0xff0000);
		}

		font.drawString(remark, 0, remark.length(), 6, 26, 0);
		int textX = 6 + font.stringWidth(remark, 0, remark.length());

		if (orderId == -1) {
			remark = labels[24];
			if (isShelf == false && (leftSlot == n || rightSlot == n)) {
				remark += "(*)";
			}
		}
		else {
			remark = activeNames[orderId & 0xff];
		}
		int len = remark.length();
		int cur = 0;
		if (len > labelGlyphs && n == menuRow) {
			// bounceOffset overshoots to -5 and bounceLimit + 5 px in tick; clamping to
			// 0..bounceLimit makes the text hold still at each end for about 5 * 256 / 3 ≈ 427 ms.
			int shift = bounceOffset >> 8;
			if (shift < 0) {
				shift = 0;
			}
			if (shift > bounceLimit) shift = bounceLimit;

			cur = 0 - shift;
		}

		screenGraphics.setClip(textX, 26, labelGlyphs * charWidth + 1, font.getHeight());
		screenGraphics.drawImage(backBuffer, textX + cur, 26, 0);
		if (labelWrapX != -1) {
			// The buffer's second row sits 12 px down and starts at x 2, so drawing it at y 14 and
			// shifted by labelWrapX puts it on the same y 26 line, right after where the first
			// row wrapped.
			screenGraphics.drawImage(backBuffer, textX + cur + labelWrapX, 14, 0);
		}

		screenGraphics.setClip(0, 0, screenWidth, screenHeight);

		// mark the rows that are placed in the two slots
		if (isShelf == false) {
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
		if (menuRow < count - 1 && backSelected == false && (clockMillis >> 8 & 1) != 0) {
			drawDownArrow(screenWidth / 2 - 1, 70, 0, false);
		}

		if (isShelf == true) {
			if (leftSlot != -1) {
				drawSlotIcon(162, 0, true);
			}
			if (rightSlot != -1) {
				drawSlotIcon(162, 1, true);
			}
		}
		else {
			// Only one icon is drawn per slot; the flag bits are checked in this fixed order.
			if (leftSlot != -1 && handItems[0] != -1) {
				if ((handItems[0] & 0x1000000) == 0x1000000) {
					drawSlotIcon(162, 0, false);
				}
				else if ((handItems[0] & 0x8000000) == 0x8000000) {
					drawSlotIcon(214, 0, false);
				}
				else if ((handItems[0] & 0x100000) == 0x100000) {
					int cardIndex = findLowestBit(handItems[0]);
					drawSlotIcon(iconIds[cardIndex], 0, false);
				}
			}
			if (rightSlot != -1 && handItems[1] != -1) {
				if ((handItems[1] & 0x1000000) == 0x1000000) {
					drawSlotIcon(162, 1, false);
				}
				else if ((handItems[1] & 0x8000000) == 0x8000000) {
					drawSlotIcon(214, 1, false);
				}
				else if ((handItems[1] & 0x100000) == 0x100000) {
					int cardIndex = findLowestBit(handItems[1]);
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


	public final void drawPantryMenu() {
		drawIngredientMenu(labels[15], ingredientNames, 0, 5, null, true, 0);
	}


	public final void drawFridgeMenu() {
		drawIngredientMenu(labels[18], ingredientNames, 5, 5, null, true, 3);
	}


	public final void drawBinMenu() {
		String remark = "";
		drawPanel();

		int startX = 0;
		int startY = 0;

		font.setColor(0, 0, 0);
		drawBackOption();

		remark += labels[20] + (binIndex + 1);
		font.drawString(remark, 0, remark.length(), 8, 10, 0);

		if (menuRow == 0) {
			drawRectColor(3, 19, screenWidth - 6, 40, 0xff0000);
		}
		remark = "- ";
		// binIndex selects one of the two bins, so it is 0 or 1; the heading shows it 1-based.
		if (binItems[binIndex] == -1) {
			remark += labels[24];
			if (leftSlot != -1 || rightSlot != -1) {
				remark += "(*)";
			}
			font.drawString(remark, 0, remark.length(), 8, 20, 0);

			if (leftSlot != -1) {
				int index = findLowestBit(handItems[0]);
				drawSlotIcon(actionCodes[index] & 0xffffff, 0, false);
			}
			if (rightSlot != -1) {
				int index = findLowestBit(handItems[1]);
				drawSlotIcon(actionCodes[index] & 0xffffff, 1, false);
			}
		}
		else {
			int num = binCounts[binIndex];
			int index = findLowestBit(binItems[binIndex]);
			// 需要减掉两张已经放入格子的牌
			if (leftSlot != -1) {
				boolean selected = (handItems[0] != binItems[binIndex]);
				drawSlotIcon(iconIds[index], 0, selected);
				if (selected == true)
					num--;
			}
			if (rightSlot != -1) {
				boolean selected = (handItems[1] != binItems[binIndex]);
				drawSlotIcon(iconIds[index], 1, selected);
				if (selected == true)
					num--;
			}

			remark += ingredientNames[index] + " X " + num;
			font.drawString(remark, 0, remark.length(), 8, 20, 0);

			for (int i = 0; i < num; i++) {
				pasteSprite(iconIds[index], 8 + 18 * (i + 1), 32);
			}
		}
	}


	public final void drawTimeBonusMenu() {
		String remark = null;
		drawPanel();

		int startX = 0;
		int startY = 0;

		font.setColor(0, 0, 0);
		drawBackOption();

		if (menuRow == 0) {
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


	public final void drawToasterMenu() {
		String remark = null;
		drawPanel();

		int startX = 0;
		int startY = 0;

		font.setColor(0, 0, 0);
		drawBackOption();

		font.drawString(labels[17], 0, labels[17].length(), 8, 10, 0);

		if (menuRow == 0) {
			drawRectColor(3, 19, screenWidth - 6, 40, 0xff0000);
		}

		remark = "- ";
		if (toasterStock == 0) {
			if (toasterCooldown > 0) {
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

			int num = toasterStock;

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


  public final void drawStoveMenu() {
    String str = "";
    drawPanel();
    int lineY = 16;
    font.setColor(0, 0, 0);
    drawBackOption();
    font.drawString(labels[23], 0, labels[23].length(), 8, lineY, 0);
    int startRow = 0;
    // Mode 5 lists entries from index 3 onward only.
    if (menuMode == 5) {
      startRow = 3;
    }
    lineY += 15;
    for (int m = startRow; m < stoveCount; m++) {
      String rowText = str + "- ";
      // -1 marks an empty entry, which shows the card held in the matching hand slot, if any.
      if (stoveItems[m] == -1) {
        rowText += labels[24];
        int i = -1;
        if (leftSlot == m) {
          i = findLowestBit(handItems[0]);
        } else if (rightSlot == m) {
          i = findLowestBit(handItems[1]);
        }
        if (i != -1) {
          rowText += "(" + ingredientNames[i] + ")";
        }
      } else {
        int stageColor = 0;
        switch (stoveStages[m]) {
          case 0: stageColor = 0xc0c000; break;
          case 1: stageColor = 0xc000; break;
          case 2: stageColor = 0xc00000; break;
          default: break;
        }
        fillRectColor(3, lineY, screenWidth - 6, 11, stageColor);
        int i = findLowestBit(stoveItems[m]);
        rowText += str + ingredientNames[i] + ":" + stoveStageNames[stoveStages[m]];
      }
      if (m == menuRow) {
        drawRectColor(3, lineY - 1, screenWidth - 6, 12, 0xff0000);
      }
      font.drawString(rowText, 0, rowText.length(), 8, lineY, 0);
      lineY += 13;
    }
    if (leftSlot != -1) {
      if (stoveItems[leftSlot] == -1) {
        int i = findLowestBit(handItems[0]);
        // The mask keeps the low 24 bits as the sprite id and drops the flag byte. For example,
        // 16777266 (0x1000032) draws sprite 50.
        drawSlotIcon(actionCodes[i] & 0xffffff, 0, false);
      } else {
        int i = findLowestBit(stoveItems[leftSlot]);
        drawSlotIcon(iconIds[i], 0, true);
      }
    }
    if (rightSlot != -1) {
      if (stoveItems[rightSlot] == -1) {
        int i = findLowestBit(handItems[1]);
        drawSlotIcon(actionCodes[i] & 0xffffff, 1, false);
      } else {
        int i = findLowestBit(stoveItems[rightSlot]);
        drawSlotIcon(iconIds[i], 1, true);
      }
    }
  }


  // Draws what each stove slot holds
  public final void drawStoveContents() {
    int stoveX = 0x4200;
    // Both counters advance once per pass: i at the end of the body and stoveX in the header.
    // Markers start at x 66 (0x4200) and step 16 pixels (0x1000).
    for (int i = 0; i < stoveCount; stoveX += 0x1000) {
      if (stoveItems[i] != -1) {
        int ingredient = findLowestBit(stoveItems[i]);
        int ingredientSprite = 138;
        if (ingredient == 5) {
          ingredientSprite = 142;
        } else if (ingredient == 6) {
          ingredientSprite = 146;
        } else if (ingredient == 7) {
          ingredientSprite = 134;
        }
        // Positions are fixed point with 8 fraction bits, and minus binds tighter than >>, so this
        // is (world - camera) >> 8. For example, 0x4000 gives screen y 64 at camera 0.
        pasteSprite(150, stoveX - viewX >> 8, 0x4000 - viewY >> 8);
        pasteSprite(ingredientSprite, stoveX - viewX >> 8, 0x4000 - viewY >> 8);
        // Bit 10 of the timer toggles every 1024 ticks, making the stage marker blink. Stage 1 has
        // no marker.
        if ((stoveTimers[i] >> 0xa & 1) == 1) {
          int stageSprite = -1;
          if (stoveStages[i] < 1) {
            stageSprite = 0x56;
          } else if (stoveStages[i] == 2) {
            stageSprite = 0x52;
          } else if (stoveStages[i] == 3) {
            stageSprite = 0x4e;
          }
          if (stageSprite != -1) {
            pasteSprite(stageSprite, stoveX - viewX >> 8, (0x4000 - viewY >> 8) - 8);
          }
        }
        // colorTable has four entries, so stoveStages must stay in 0..3; stoveStageNames is indexed
        // the same way.
        fillRectColor((stoveX - viewX >> 8) + 9, (0x4000 - viewY >> 8) + 16, 4, 4, colorTable[stoveStages[i]]);
      }
      i++;
    }
  }


  /**
   * Draws the two bins 64 pixels apart, starting at world x 84 and y 170, with one icon every 6
   * pixels for each piece stored (binCounts).
   */
  public final void drawBinContents() {
    int binX = 0x5400;
    int binY = 0xaa00;
    for (int i = 0; i < 2; i++) {
      if (binItems[i] != -1) {
        int ingredient = findLowestBit(binItems[i]);
        for (int j = 0; j < binCounts[i]; j++) {
          pasteSprite(iconIds[ingredient], (binX - viewX >> 8) + j * 6, (binY - viewY >> 8) + 48);
        }
      }
      binX += 0x4000;
    }
    // After the loop binX is 0x5400 + 2*0x4000 = 0xD400, so this icon sits right of both lanes at
    // x 216. It blinks on clockMillis bit 8.
    if (rechargePiece != -1 && (clockMillis >> 0x8 & 1) != 0) {
      pasteSprite(214, (binX - viewX >> 8) + 4, (binY - viewY >> 8) + 22);
    }
  }


  public final void drawBars() {
    // Counts shown bars so the tooltip can be matched to one of them
    int barIndex = 0;
    int rowY = 113;
    for (int l = 0; l < 3; l++) {
      int iconX = 1;
      int orderId;
      if ((orderId = slotIds[l]) != -1) {
        // Bit 28 (0x10000000) marks the VIP order, and the low byte indexes activeTable.
        boolean isVip = (orderId & 0x10000000) == 268435456;
        int curMask = activeTable[orderId & 0xff];
        int addedMask = slotMasks[l];
        if (rechargedSlot != -1 && rechargedSlot == l) {
          pasteSprite(74, 36 - (viewX >> 8), rowY + 16 - (viewY >> 8));
        }
        int iconCount = 0;
        int iconY = 0;
        // The ten bits 4 to 13 of the mask pick icons. A bit not yet in addedMask
        // shows the actionCodes icon from entry 10 onward; otherwise the iconIds icon is shown.
        int ingredientBit = 16;
        for (int ingredient = 0; ingredient < 10; ingredient++) {
          if ((curMask & ingredientBit) == ingredientBit) {
            if ((addedMask & ingredientBit) == 0) {
              pasteSprite(actionCodes[ingredient + 10] & 0xffffff, iconX - (viewX >> 8), rowY + iconY - (viewY >> 8));
            } else {
              pasteSprite(iconIds[ingredient] & 0xffffff, iconX - (viewX >> 8), rowY + iconY - (viewY >> 8));
            }
            iconX += 13;
            // Three icons per row, then wrap to a second row
            if (++iconCount == 3) {
              iconX = 1;
              iconY = 15;
            }
          }
          ingredientBit <<= 1;
        }
        int layerX = 45 - (viewX >> 8);
        int layerY = rowY - (viewY >> 8);
        fillRectColor(layerX, layerY, 2, 20, 0xff00);
        // slotMaxLife must not be zero or this divides by zero. The red part grows with lost life:
        // max 10 and life 4 gives 20*6/10 = 12 pixels.
        fillRectColor(layerX, layerY, 2, 20 * (slotMaxLife[l] - slotLife[l]) / slotMaxLife[l], 0xff0000);
        int loss;
        // Lost life is bucketed into 0..3 to index the four-entry icon tables: 6 lost of 10 gives
        // 4*6/10 = 2. Negative loss from overhealing clamps to 0.
        if ((loss = 4 * (slotMaxLife[l] - slotLife[l]) / slotMaxLife[l]) < 0) {
          loss = 0;
        }
        if (loss > 3) {
          loss = 3;
        }
        boolean showTooltip = false;
        if ((expiringFlags & 1) == 1) {
          // When the flag bit is set, only the worst stage pops up, blinking with clockMillis bit
          // 9 every 512 frames.
          if (loss == 3 && (clockMillis >> 0x9 & 1) != 0) {
            showTooltip = true;
          }
        } else if (tooltipIndex == barIndex) {
          showTooltip = true;
        }
        if (showTooltip) {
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
          if (isVip) {
            pasteSprite(iconsB[loss], layerX + 5 + 11, layerY + 5 + 3);
          } else {
            pasteSprite(iconsA[loss], layerX + 5 + 11, layerY + 5 + 3);
          }
        }
        barIndex++;
      }
      rowY += 32;
    }
    if (shelfCount > 0) {
      int layerX = 18;
      int layerY = 311;
      int barY = 309;
      for (int k = 0; k < shelfCount; k++) {
        // After three items the icons wrap to a second row.
        if (k == 3) {
          layerY = 336;
          layerX = 18;
          barY = 334;
        }
        boolean isVip = (itemSlots[k] & 0x10000000) == 268435456;
        if (isVip) {
          pasteSprite(158, layerX - (viewX >> 8), layerY - (viewY >> 8));
        } else {
          pasteSprite(162, layerX - (viewX >> 8), layerY - (viewY >> 8));
        }
        fillRectColor(layerX - (viewX >> 8) + 2, barY - (viewY >> 8), 10, 2, 0xff00);
        int loss = 10 * (itemMaxHealth[k] - itemHealth[k]) / itemMaxHealth[k];
        fillRectColor(layerX - (viewX >> 8) + 2, barY - (viewY >> 8), loss, 2, 0xff0000);
        loss = 4 * (itemMaxHealth[k] - itemHealth[k]) / itemMaxHealth[k];
        if (loss < 0) {
          loss = 0;
        }
        if (loss > 3) {
          loss = 3;
        }
        boolean showTooltip = false;
        if ((expiringFlags & 2) == 2) {
          if (loss == 3 && (clockMillis >> 0x9 & 1) != 0) {
            showTooltip = true;
          }
        } else if (tooltipIndex == barIndex) {
          showTooltip = true;
        }
        if (showTooltip) {
          int tooltipX;
          if ((tooltipX = layerX - (viewX >> 8)) < 0) {
            tooltipX = 0;
          }
          int tooltipY;
          if ((tooltipY = 280 - (viewY >> 8)) < 0) {
            tooltipY = 0;
          }
          if (tooltipY + 30 > screenHeight - 16) {
            tooltipY = screenHeight - 16 - 30;
          }
          fillRectColor(tooltipX, tooltipY, 19, 25, 0xffffff);
          drawRectColor(tooltipX, tooltipY, 19, 25, 0x876a46);
          fillRectColor(tooltipX + 10, tooltipY + 25, 1, 1, 0xffffff);
          fillRectColor(tooltipX + 9, tooltipY + 26, 1, 1, 0x876a46);
          fillRectColor(tooltipX + 11, tooltipY + 26, 1, 1, 0x876a46);
          fillRectColor(tooltipX + 10, tooltipY + 27, 1, 1, 0x876a46);
          if (isVip) {
            pasteSprite(iconsB[loss], tooltipX + 3, tooltipY + 6);
          } else {
            pasteSprite(iconsA[loss], tooltipX + 3, tooltipY + 6);
          }
        }
        barIndex++;
        layerX += 12;
      }
    }
  }


  public final void drawStationNumber(int i) {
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


  public final void drawStationNumbers() {
    for (int stationIndex = 0; stationIndex < 9; stationIndex++) {
      drawStationNumber(stationIndex);
    }
  }


  public final void drawBottomBar() {
    fillRectColor(0, screenHeight - 16, screenWidth, 16, 0xb48c50);
    fillRectColor(0, screenHeight - 16, screenWidth, 1, 0);
    for (int i = 0; i < vipRank + 1; i++) {
      pasteSprite(74, 32 + 13 * i, screenHeight - 12);
    }
    int[] handX = { 9, screenWidth - 9 - 18 };
    fillRectColor(handX[0], screenHeight - 18, 17, 17, 0xffffff);
    fillRectColor(handX[1], screenHeight - 18, 17, 17, 0xffffff);
    for (int i = 0; i < 2; i++) {
      if (handItems[i] != -1) {
        // The flag tests run in priority order; the 0x1000000 and 0x8000000 flags override the
        // card index in the low bits.
        if ((handItems[i] & 0x1000000) == 0x1000000) {
          fillRectColor(handX[i] + 1, screenHeight - 18 + 1, 16, 16, 0xc000);
          pasteSprite(162, handX[i] + 1, screenHeight - 18 + 1);
        } else if ((handItems[i] & 0x8000000) == 0x8000000) {
          fillRectColor(handX[i] + 1, screenHeight - 18 + 1, 16, 16, 0xc000);
          pasteSprite(214, handX[i] + 1, screenHeight - 18 + 1);
        } else {
          int c = findLowestBit(handItems[i]);
          if ((handItems[i] & 0x100000) == 0x100000) {
            fillRectColor(handX[i] + 1, screenHeight - 18 + 1, 16, 16, 0xc000);
            pasteSprite(iconIds[c], handX[i] + 1, screenHeight - 18 + 1);
          } else {
            fillRectColor(handX[i] + 1, screenHeight - 18 + 1, 16, 16, 0xc000c0);
            pasteSprite(actionCodes[c] & 0xffffff, handX[i] + 1, screenHeight - 18 + 1);
          }
        }
      }
    }
    drawRectColor(handX[0], screenHeight - 18, 17, 17, 0);
    drawRectColor(handX[1], screenHeight - 18, 17, 17, 0);
  }


  public final void drawFrame() {
    // Resets the clip to the whole canvas, so the earlier clipping does not cut this frame.
    setClip(0, 0, screenWidth, screenHeight);
    if (menuMode == 0) {
      drawMapView();
      // selectedStation must be 0..8, since buttonBounds holds nine rectangles of four values.
      short x = buttonBounds[selectedStation * 4];
      short y = buttonBounds[selectedStation * 4 + 1];
      short w = buttonBounds[selectedStation * 4 + 2];
      short h = buttonBounds[selectedStation * 4 + 3];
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
      if (selectedStation == 8) {
        drawRectColor(224 - (viewX >> 8), 272 - (viewY >> 8), 32, 64, c);
        drawRectColor(224 - (viewX >> 8) - 1, 272 - (viewY >> 8) - 1, 32 + 2, 64 + 2, c);
      }
    }
    drawStoveContents();
    drawBinContents();
    // Flag bit 11 (2048) chooses the sprite and adds a second icon when toasterCooldown is positive.
    if ((levelFlags & 0x800) == 2048) {
      pasteSprite(58, 100 - (viewX >> 8), 311 - (viewY >> 8));
    } else {
      pasteSprite(62, 100 - (viewX >> 8), 311 - (viewY >> 8));
    }
    if (toasterCooldown > 0) {
      pasteSprite(70, 105 - (viewX >> 8) - 1, 308 - (viewY >> 8));
      if ((levelFlags & 0x800) == 2048) {
        pasteSprite(70, 105 - (viewX >> 8) + 12 - 1, 308 - (viewY >> 8));
      }
    } else if (toasterStock > 0) {
      for (int i = 0; i < toasterStock; i++) {
        pasteSprite(66, 105 - (viewX >> 8) + (i * 12) - 1, 308 - (viewY >> 8));
      }
    }
    if (keyHintsOn) {
      drawStationNumbers();
    }
    int[] indices = { 0, 1, 2, 3 };
    int[] collected = { 0, 0, 0, 0 };

    int shiftX = 0;
    // 0x28000 (640 pixels) stands for "no candidate yet", so only posY values below it are picked.
    // actorCount must not exceed 3, the length of posY and sprites.
    int minY = 0x28000;
    int minId = 0;
    // Order sprites by ascending Y so lower ones are drawn on top
    for (int j = 0; j < actorCount; j++) {
      for (int k = 0; k < actorCount; k++) {
        if (posY[k] < minY && collected[k] == 0) {
          minId = k;
          minY = posY[k];
        }
      }
      indices[j] = minId;
      collected[minId] = 1;
      minY = 0x28000;
    }
    for (int j = 0; j < actorCount; j++) {
      // Inactive entries are skipped. A shifted sprite moves 4 pixels right, and all are raised 4
      // pixels.
      if (actorActive[indices[j]]) {
        if (isStoring[indices[j]]) {
          shiftX = 4;
        } else {
          shiftX = 0;
        }
        sprites[indices[j]].drawFrame((posX[indices[j]] - viewX >> 8) + shiftX, (posY[indices[j]] - viewY >> 8) - 4, spriteFlipped[indices[j]]);
      }
    }
    drawBars();
    drawPopups();
    // Menus draw after the bars and popups but before the bottom bar and toast, which stay on top.
    if (menuMode == 1) {
      drawSlotMenu(labels[26], itemSlots, shelfCount, true);
    } else if (menuMode == 7) {
      drawSlotMenu(labels[26], slotIds, numSlots, false);
    } else if (menuMode == 2) {
      drawPantryMenu();
    } else if (menuMode == 3) {
      drawFridgeMenu();
    } else if (menuMode == 5) {
      drawStoveMenu();
    } else if (menuMode == 6) {
      drawBinMenu();
    } else if (menuMode == 8) {
      drawToasterMenu();
    } else if (menuMode == 9) {
      drawTimeBonusMenu();
    }
    drawMessage();
    drawBottomBar();
    drawToast();
  }


  // Writes a byte into the block selected by the top byte of the current data word
  public final void setByte(int offset, int value) {
    // The top byte must be 0 or 1, because mapBlocks holds only two blocks; any other value
    // throws ArrayIndexOutOfBoundsException. For example, the word 0x01000050 selects block 1.
    // Only the low 8 bits of value are stored.
    mapBlocks[(byte) ((data[mapRecord + 1] & ~0xffffff) >> 24)][offset] = (byte) value;
  }



    public final void initLevel() throws Exception
    {
      setOverlays( 0, 589830 );

      expiringFlags = 0;
      selectCooldown = 0;

      // The level's countdown starts at 30000 in both fields.
      spawnInterval = 30000;
      spawnTimer = spawnInterval;

      clearMessage();

      // levelFlags of the previous level
      int prevFlags = 0;
      // With the previous level's mask, the messages below appear only for bits that are new on
      // this level.
      if( levelIndex > 0 )
        prevFlags = levelMasks[ levelIndex - 1 ];

      // One of the bits 0x100000, 0x200000 and 0x400000 picks the id table, the name list and the
      // id count (9, 14 or 20). If none is set, the previous choice stays. Example: levelFlags 0x100005
      // picks the first table and 5 ids.
      if((levelFlags & 0x100000) == 0x100000)
      {
        dishSet = 0;
        dishCount = dishCounts[ dishSet ];

        activeTable = basicDishMasks;
        activeNames = basicDishNames;

        if( appState != 8193 )
        {
          showMessage( 5000, labels[ 32 ], 0 );
        }
      }
      else if((levelFlags & 0x200000) == 0x200000)
      {
        dishSet = 1;
        dishCount = dishCounts[ dishSet ];

        activeTable = extendedDishMasks;
        activeNames = extendedDishNames;

        if( appState != 8193 )
        {
          showMessage( 5000, labels[ 0 ], 0 );
        }
      }
      else if((levelFlags & 0x400000) == 0x400000 )
      {
        dishSet = 2;
        dishCount = dishCounts[ dishSet ];

        activeTable = fullDishMasks;
        activeNames = fullDishNames;

        if( appState != 8193 )
        {
          showMessage( 5000, labels[ 1 ], 0 );
        }
      }

      // The low byte of levelFlags is the number of ids to hold.
      orderCount = levelFlags & 0xff;

      int usedIds = 0;

      // 8193 marks a resumed game, for which the start messages above were skipped. It drops to
      // 8192 so that this applies only once.
      if( appState == 8193 )
      {
        nextOrderIndex = ordersHandled;

        appState = 8192;

        // Ids are drawn fresh only when nothing was carried over; otherwise the restored orderIds
        // stay.
        if( nextOrderIndex == 0 && orderIds[ 0 ] == -1 )
        {
          pickNewOrders = true;
          ordersServed = 0;
          rivalOrdersDone = 0;
        }
        else
          pickNewOrders = false;
      }
      else
      {
        // New game: reset the scores
        score = 0;
        rivalScore = 0;
        ordersHandled = 0;
        ordersServed = 0;
        rivalOrdersDone = 0;
        nextOrderIndex = 0;
      }

      if( pickNewOrders )
      {
        // Distinct ids are drawn only when there are more possible ids than picks; otherwise the
        // retry loop could never finish. dishCount is at most 20, so each id fits as one bit of
        // the usedIds mask.
        if( orderCount < dishCount )
        {
          int idBit;
          int index;

          // pick distinct random ids
          for( int i = 0; i < orderCount; i++ )
          {
            index = nextAbsRandom() % dishCount;

            idBit = 1 << index;

            while( ( usedIds & idBit ) == idBit )
            {
              index = nextAbsRandom() % dishCount;

              idBit = 1 << index;
            }

            orderIds[i] = index;

            usedIds |= idBit;
          }
        }
        else
        {
          for( int i = 0; i < orderCount; i++ )
          {
            int index = nextAbsRandom() % dishCount;

            orderIds[i] = index;
          }
        }
      }

      actorCount = 3;

      levelEnded = false;

      // Index 0 is left out because actor 0 is set active further down.
      for (int i = 1; i < 3; i++)
      {
          actorActive[i] = false;
      }

      // Either 0x4000 or 0x1000 enables actor 2.
      if((levelFlags & 0x4000) == 0x4000)
      {
          actorActive[ 2 ] = true;
      }

      if((levelFlags & 0x1000) == 0x1000)
      {
          actorActive[ 2 ] = true;
      }

      if((levelFlags & 0x2000) == 0x2000)
      {
          actorActive[ 1 ] = true;
      }

      if((levelFlags & 0x8000) == 0x8000)
      {
          setByte(68,11 );
          setByte(69,11 );
          setByte(70,11 );

          showMessage( 5000, labels[ 11 ], 0 );
      }

      if( (levelFlags & 0x20000) == 0x20000)
      {
        setByte(73,11 );

        stoveCount = 6;
      }
      else
        stoveCount = 5;

      if((levelFlags & 0x0800) == 0x0800
        && ( prevFlags & 0x0800) == 0)
      {
        showMessage( 5000, labels[ 12 ], 0 );
      }

      if((levelFlags & 0x10000) == 0x10000
        && ( prevFlags & 0x10000) == 0)
      {
        showMessage( 5000, labels[ 13 ], 0 );
      }

      if((levelFlags & 0x0400) == 0x0400
        && ( prevFlags & 0x0400) == 0)
        showMessage( 5000, labels[ 34 ], 0 );

      viewX = 0;
      viewY = 0;

      setViewOrigin(viewX, viewY );

      shelfLimit = 3;
      numSlots = 3;
      shelfCount = 0;

      for( int i = 0; i < 6; i++ )
        itemSlots[i] = -1;

        actorActive[0] = true;

        // Actor 0 starts at stationNodes[1] and gets no route. Actors 1 and 2 start at stationNodes[4]
        // and stationNodes[5].
        currentNode[0] = stationNodes[ 1 ];
        nextNode[0] = stationNodes[ 1 ];
        targetNode[0] = stationNodes[ 1 ];

        hops[0] = 0;

        for( int actor = 1; actor < 3; actor++ )
        {
          currentNode[ actor ] = stationNodes[ 3 + actor ];

          nextNode[ actor ] = currentNode[ actor ];
          targetNode[ actor ] = currentNode[ actor ];

          hops[actor] = 0;

          // send the actor towards a random other point
          if((levelFlags & 0x40000) == 0)
          {
            // The destination is redrawn until it differs from the start, so every route has at
            // least one hop. With bit 0x40000 set, actors 1 and 2 get no destination and stay put.
            while( targetNode[ actor ] == currentNode[ actor ] )
            {
                targetNode[ actor ] = stationNodes[ nextAbsRandom() % 9 ];
            }

            buildRoute( actor );
          }

          waitTimers[actor] = nextAbsRandom() % 3000;
        }

        for( int i = 0; i < 2; i++ )
        {
          handItems[i] = -1;
          rivalHandItems[i] = -1;
        }

        for( int i = 0; i < 6; i++ )
        {
          stoveItems[ i ]        = -1;
          stoveTimers[ i ] = 0;
          stoveStages[ i ] = 0;
        }

        for( int i = 0; i < 3; i++ )
        {
          slotIds[i] = -1;
        }

        for( int i = 0; i < 2; i++ )
        {
           binItems[i] = -1;
        }

        for( int i = 0; i < 3; i++ )
        {
            spriteFlipped[i] = false;

            isStoring[i] = false;

            // Columns 0 and 1 of a point give its position, shifted into the same 8-bit fixed
            // point as viewX and viewY.
            posX[ i ] = mapNodes[
                                    currentNode[i]
                      ][0] << 8;
            posY[ i ] = mapNodes[
                                    currentNode[i]
                      ][1] << 8;
        }

        for( int i = 0; i < 8; i++ )
        {
          popupActive[i] = false;
        }

        bossAttack = -1;

        skipNextAction = false;

        inputPaused = false;

        rivalHasOrder = false;

        menuMode = 0;

        // set first frames for the active actors
        for( int i = 0; i < 3; i++ )
          if(actorActive[ i ] )
          {
            // Only active actors get a first animation, taken from column 0 of their frameTable
            // row.
            sprites[i].play( frameTable[i][0], true, false );

            sprites[i].playing = false;
          }

        rechargePiece = -1;

        dirty = false;

        selectedStation = 1;

        eventCount = 0;

        for( int i = 0; i < 8; i++ )
          eventQueue[i] = -1;

        actionCode = -1;

        blinkPhase = 0;

        tooltipIndex = -1;

        hintTimer = 0;

        rechargedSlot = -1;
        rechargePiece = -1;

        toasterCooldown = 0;

        toasterStock = 0;

        alarmed = false;

        for( int i = 0; i < 3; i++ )
        {
            menuHeights[i] = 0;

            delays[i] = 1 + nextAbsRandom() % 5;
        }

        // Progress is saved only from the second level on.
        if( levelIndex > 0 )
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
    if( nodeDepths[ node ] < depth )
      return;

    nodeDepths[node] = (byte )depth;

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
    if( node != -1 && nodeDepths[node] == depth )
      return node;

    return fallback;
  }


  // Builds the shortest route of an actor to its destination
  public final void buildRoute( int slot )
  {
      int start = currentNode[ slot ];

      int node = targetNode[ slot ];

      boolean inTransit = false;

      // Still on the way to the next point: route from there
      if( currentNode[ slot ] != nextNode[ slot ] )
      {
        inTransit = true;
        start = nextNode[ slot ];
      }

      for(int i = 0; i < 15; i++)
        nodeDepths[i] = 0x0f;

      markDepth( start, node, 1 );

      // The search starts at depth 1, so the destination's mark minus one is its hop count, which
      // is also the number of route entries stored below.
      int depth = nodeDepths[ node ] - 1;

      routeLengths[slot] = depth;

      routeIndex[slot] = 0;

      int index = depth - 1;

      // walk back from the destination, storing the route
      while( node != start )
      {
        // The route fills from the back, so index 0 ends up as the first point after the start.
        // Example: start marked 1, middle 2, destination 3 gives depth 2 and the row [middle,
        // destination].
        routeNodes[slot][ index ] = (byte )node;

        int prevNode;

        // The current node carries depth + 1, so a neighbour marked exactly depth is one hop
        // closer to the start. Columns 2 to 5 are tried in order and the first match wins; a
        // result equal to node means that column had no match.
        if( (prevNode = pickAtDepth( mapNodes[node][2], node, depth )) == node )
          prevNode = pickAtDepth( mapNodes[node][3], node, depth );
        if( prevNode == node )
          prevNode = pickAtDepth( mapNodes[node][4], node, depth );
        if( prevNode == node )
          prevNode = pickAtDepth( mapNodes[node][5], node, depth );

        node = prevNode;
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
    // Once the route is used up, nextNode stays on the last point.
    if( routeIndex[slot] < routeLengths[slot] )
    {
      nextNode[slot] = routeNodes[slot][routeIndex[slot]];

      routeIndex[slot]++;
    }
  }



    public final void tickPopups(int dt)
    {
        for( int i = 0; i < 8; i++ )
            if( popupActive[ i ] )
            {
                // Positions use 8 fraction bits, so 8 * dt per tick moves dt/32 pixels. Over the
                // 4000 lifetime set in spawnPopup, a popup rises 125 pixels.
                popupY[ i ] -= 8 * dt;

                popupLife[ i ] -= dt;
                // popupLife holds the remaining lifetime, not a speed.
                if( popupLife[ i ] <= 0 )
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
      int width = (popupValue[ i ] < 100) ? 20 : 30;

      fillRectColor( popupX[ i ], popupY[ i ] >> 8, width, 16, 0xFFFFFF );
      drawRectColor( popupX[ i ], popupY[ i ] >> 8, width, 16, 0x876A46 );

      // Skip text rendering if flag is not specified
      if( ( clockMillis >> 8 & 1) == 0 )
        continue;

      String popupText = "";

      // Only positive values get a "+". Negative ones carry their own minus, and zero has neither.
      if( popupValue[ i ] > 0 )
        popupText += "+";
      popupText += popupValue[ i ];

      font.selectStyle( 0 );
      font.drawString( popupText, 0, popupText.length(), popupX[ i ] + width / 2, (popupY[ i ] >> 8) + 4, 1 );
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

        popupLife[ i ] = 4000;

        // Free slots form a two-column grid. Odd slots sit one popup width plus 2 pixels to the
        // right, and each pair of slots is 18 pixels lower (16 of height plus 2 of gap), with a
        // small random jitter.
        popupX[ i ] = x + ((i % 2) * offsetX);
        popupY[ i ] = y + ((i / 2) * 18) + nextAbsRandom() % 4;

        popupY[ i ] <<= 8;

        popupValue[ i ] = signedValue;

        break;
      }
  }


  /**
   * saveState and restoreState copy the same eight values and 16 order ids as pairs, so a field
   * added to one must be added to the other.
   */
  public final void saveState()
  {
    hasSavedGame = true;
    savedVipRank = vipRank;
    savedTotalScore = totalScore;
    savedScore = score;
    savedRivalScore = rivalScore;
    savedLevelIndex = levelIndex;
    savedOrdersHandled = ordersHandled;
    savedRivalOrders = rivalOrdersDone;
    savedOrdersServed = ordersServed;

    for( int i = 0; i < 16; i++ )
      savedOrderIds[ i ] = orderIds[ i ];
  }


  public final void restoreState()
  {
    vipRank = savedVipRank;
    totalScore = savedTotalScore;
    score = savedScore;
    rivalScore = savedRivalScore;
    levelIndex = savedLevelIndex;
    ordersHandled = savedOrdersHandled;
    rivalOrdersDone = savedRivalOrders;
    ordersServed = savedOrdersServed;

    for( int i = 0; i < 16; i++ )
      orderIds[ i ] = savedOrderIds[ i ];
  }


  public final void renderStory()
  {
    System.out.println( "game_RenderStory_ " + menuMode);
    int viewHeight;

    if(fullRedraw)
      viewHeight = screenHeight-0;
    else
      viewHeight = screenHeight - bottomMargin;

    if(fullRedraw)
    {
      fullRedraw = false;
    }

    // Screens 0 and 20 clip to the whole screen. The others leave bottomMargin free unless fullRedraw
    // is set.
    if(menuMode == 20 || menuMode == 0)
    {
        setClip( 0, 0, screenWidth, screenHeight );
    }
    else
    {
        setClip( 0, 0, screenWidth, viewHeight );
    }

    if(menuMode == 21)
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

    if( menuMode == 29 )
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
    if(menuMode == 28)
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
    if(menuMode == 22)
    {
      fillRectColor( 0, 0, screenWidth, screenHeight, 0x903E45 );

      if((levelFlags & 0x8000) == 0x8000 && score > rivalScore)
      {
        font.setColor( 0, 0, 0 );

        String resultMessage = labels[ 4 ] + " " + score + ". ";
        resultMessage += labels[ 5 ] + " " + rivalScore + ".";

        font.drawWrapped( resultMessage, 0, resultMessage.length(), screenWidth - 4, screenWidth / 2, screenHeight / 2, 5, 0 );

        return;
      }

      font.setColor( 255, 255, 255 );
      font.drawString( labels[48], 0, labels[48].length(), 2, 4, 0 );

      font.setColor( 0, 0, 0 );

      // vipRank must keep labels[35 + vipRank] in range. The loop below draws vipRank
      // + 1 sprites.
      String labelString = labels[ 35 + vipRank ];

      font.drawString( labelString, 0, labelString.length(), 15, 16, 0 );

      for( int i = 0; i < vipRank + 1; i++ )
      {
        pasteSprite( 74, 10 + 15 * i, 28 );
      }

      font.setColor( 255, 255, 255 );
      font.drawString( labels[49], 0, labels[49].length(), 2, 44, 0 );

      font.setColor( 0, 0, 0 );

      labelString = "";
      labelString += score;
      labelString += " (";
      // orderCount must not be zero here, or the division throws. Example: 3 of 4 gives 75%.
      labelString += (ordersServed * 100) / orderCount;
      labelString += "%)";

      font.drawString( labelString, 0, labelString.length(), 15, 56, 0 );

      font.setColor( 255, 255, 255 );
      font.drawString( labels[50], 0, labels[50].length(), 2, 68, 0 );

      font.setColor( 0, 0, 0 );

      labelString = "";
      labelString += totalScore;

      font.drawString( labelString, 0, labelString.length(), 15, 80, 0 );

      return;
    }

    font.setColor( 0, 0, 0 );

    if(menuMode == 23)
    {
        fillRectColor( 0, 0, screenWidth, viewHeight, 0x903E45 );

        final int[] yesNoLabels = { 46, 47 };

        int x = screenWidth / 2;
        int y = screenHeight - 40 - bottomMargin;

        for( int i = 0; i < 2; i++ )
        {
          fillRectColor( x - 30, y, 60, 12, 16777215 );

          // menuRow is the highlighted choice: 0 for labels[46], 1 for labels[47].
          if( i == menuRow )
          {
            drawRectColor( x - 30-1, y-1, 60+1, 12+1, 0 );
            drawRectColor( x - 30-1-1, y-1-1, 60+1+2, 12+1+2, 0 );
          }

          String choiceText = labels[ yesNoLabels[i] ];

          font.drawString( choiceText, 0, choiceText.length(), x, y + 6, 5 );

          y += 14;
        }

        String infoMessage;

        if((levelFlags & 0x8000) == 0x8000)
        {
          infoMessage = labels[ 7 ] + " " + score + ". ";
          infoMessage += labels[ 5 ] + " " + rivalScore + ". ";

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
    pickNewOrders = true;

    setOverlays( 0, 0 );

    fullRedraw = true;

    setOverlays( 589826, 0 );

    fullRedraw = true;

    if(menuMode == 29)
    {
      docTopLine = 0;

      loadImageChild( 36, false );

      return;
    }

    // With bit 0x8000 set, a round that did not beat rivalScore leads to the yes/no screen (menuMode
    // 23) instead of the results.
    if
      (
      (levelFlags & 32768) == 32768
      && (score <= rivalScore)
      )
    {
      menuMode = 23;
      setOverlays( 589825, 0 );

      fullRedraw = true;
    }
    else
    {
      // saveState must run before the saved level index is raised, or it would overwrite the new
      // index with the current one.
      saveState();

      savedLevelIndex = levelIndex + 1;

      // levelMasks has 12 entries. From 12 on, the per-level saved values are kept and hasSavedGame is
      // cleared.
      if( savedLevelIndex < 12 )
      {
        savedScore = 0;
        savedOrdersHandled = 0;
        savedRivalOrders = 0;
        savedOrdersServed = 0;
        for(int i = 0; i < 16; i++)
          savedOrderIds[i] = -1;
      }
      else
      {
        // game finished
        hasSavedGame = false;
      }

      saveConfig();

      menuMode = 22;
    }

    actionPending = 0;

    menuRow = 0;
  }


  public final void endStoryRound()
  {
    if( menuMode == 29 )
      releaseImageChild( 36 );

    clearMessage();

    // setSubState(1) is skipped when subState is already 1.
    if(subState != 1)
      setSubState( 1 );
  }



    public final void handleStoryKey(int keyCode, int action) throws Exception
    {
        if(menuMode == 23)
        {
            // yes / no chosen
            if (action == FIRE
                    || keyCode == KEY_NUM5
                    || keyCode == 589825
                    || keyCode == 589824)
            {
                score = 0;
                rivalScore = 0;
                ordersHandled = 0;
                rivalOrdersDone = 0;
                ordersServed = 0;

                saveState();
                saveConfig();

                // Choice 0 ends the round; choice 1 leaves through changeState(4097).
                if(menuRow == 0)
                {
                    System.out.println( "game_EndStateStory_ !!!!!");
                    pickNewOrders = false;

                    endStoryRound();
                }
                else
                {
                    System.out.println( "scene_Transition_ !!!!!");
                    menuMode = 0;

                    refresh();

                    changeState( 4097 );
                }
            }
            else
            if (action == UP
                    || keyCode == KEY_NUM2)
            {
                // UP and DOWN wrap around between the two choices.
                menuRow--;

                if (menuRow < 0)
                {
                    menuRow = 1;
                }
            }
            else
            if (action == DOWN
                    || keyCode == KEY_NUM8)
            {
                menuRow++;

                if (menuRow > 1)
                {
                    menuRow = 0;
                }
            }

            actionPending = 0;

            return;
        }
        else
        if(menuMode == 28)
        {
            if( keyCode == 589826 || action == FIRE )
            {
                menuMode = 0;

                endStoryRound();
                return;
            }
        }
        else
        if(menuMode == 29)
        {
            if( keyCode == 589826 || action == FIRE )
            {
                releaseImageChild( 36 );

                menuMode = 0;

                endStoryRound();
                return;
            }
        }
        else
        if( keyCode == 589826 || action == FIRE )
        {
          // The pending action is recorded as KEY_NUM5 before the next screen opens.
          actionPending = KEY_NUM5;
          soundPlayer.play(2, false);
        }
    }


    public GameCanvas(GameMidlet midlet) {
        instance = this;
        GameCanvas.midlet = midlet;
        isStarting = false;
        super.setFullScreenMode(true);
    }


    public final void showNotify() {
    	isShown = true;
    }


    public final void hideNotify() {
    	System.out.println("hideNotify");
    	if (soundPlayer != null) soundPlayer.stopPlayback();
        wasHidden = true;
        isShown = false;
    }


    public final void resumeAfterHide() {
        show();
	}


	public final void pauseGame() {
        hide();
	}


	public final void shutdown() {
        stop();
        System.currentTimeMillis();
	}


	/**
	 * Key events from the system thread are only queued here. run() handles them on the game
	 * thread after the frame is drawn. Keys are dropped while isBusy is set, and during splash
	 * unless subState is at least 3.
	 */
	public final void keyPressed(int keyCode) {
        if(isBusy) return;
        if(subState>=3 || (appState&0x4000)==0) {
            // Key code -8 is handled the same as -7.
            if (keyCode == -8) keyCode = -7;
            synchronized (this) {
                pressQueue.addElement(new Integer(keyCode));
            }
    	}
    }


    public final void keyReleased(int keyCode) {
        synchronized (this) {
            releaseQueue.addElement(new Integer(keyCode));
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
			case    KEY_NUM2: return UP;
			case    -3:
			case    KEY_NUM4: return LEFT;
			case    -5:
			case    KEY_NUM5: return FIRE;
			case    -4:
			case    KEY_NUM6: return RIGHT;
			case    -2:
			case    KEY_NUM8: return DOWN;
			default:        return 0;
        }
	}


	public final void handleKeyRelease(int keyCode) {
        dispatchKeyRelease(keyCode, keyToAction(keyCode));
	}


	/**
	 * isStarting stops run() from updating during start(). lastFrameTime is reset so the first dt
	 * after start is small.
	 */
	public final void startOrResume() throws Exception {
        isStarting = true;
        start();
        isStarting = false;
        frameCount = 0;
        System.currentTimeMillis();
        lastFrameTime = System.currentTimeMillis();
	}


	public final void paint(Graphics g) {
        if(quitRequested) return;
        screenGraphics = g;
        if (isLoading) {
        	System.out.println("LOADING BAR PAINT");
        	renderLoadingText();
        	return;
        }
        // This is a one-shot flag set by run() for each frame, so repaints the system asks for
        // between frames draw nothing.
        if(!frameReady) return;
        frameReady = false;
        if (showWaitIcon) {
        	pasteSprite(2,(screenWidth - 16)>>1,(screenHeight - 24)>>1);
        }
        else if (!quitRequested){
        	paintState();
        	// This equals (appState & 0x1000) != 0 || subState == 3. Overlays are still skipped
        	// at subState 3 with activeMenu 0, unless appState is exactly 8192.
        	if ( ((appState & 0x1000) != 0 )
            	||(((appState & 0x1000)==0) && subState==3) ){
        		if(!(subState==3 && activeMenu == 0) || appState == 8192){
        			drawOverlays(true);
        		}
        	}
        }

    	// screenGraphics is valid only while paint runs.
    	screenGraphics = null;
    }


    /**
     * After hideNotify, this blocks the game thread, polling every 40 ms until showNotify sets
     * isShown.
     */
    public final void waitWhileHiddenLoop() throws Exception {
        if(wasHidden) {
	       	pauseGame();
	       	while (!isShown) {
	       		Thread.sleep(40);
	       	}
	       	wasHidden = false;
	       	System.out.println("is hidden");
	       	resumeAfterHide();
	       	if (soundOn) {
		        if(titleMusicPending && soundPlayer != null) {
		        	soundPlayer.play(13, true);
		        	titleMusicPending = false;
		        }
		    }
        }
    }


    /**
     * The game thread runs while threadRunning is set. Each pass does the update, then a synchronous
     * paint, then the queued key presses, then the queued releases.
     */
    public final void run() {
        while(threadRunning){
        	try {
        		waitWhileHiddenLoop();
                if(!quitRequested) {
                    int dt = (int) (System.currentTimeMillis() - lastFrameTime);
                    lastFrameTime = System.currentTimeMillis();
                    // dt is capped at 200 ms so a stall does not cause one huge update step.
                    if (dt > 200) {
                        dt = 200;
                    }
                    if (!isStarting  && !quitRequested) {
                        dispatchUpdate(dt);
                    }
                    // Resetting here keeps the update and paint time out of the next dt.
                    lastFrameTime = System.currentTimeMillis();
                    ++frameCount;
					frameReady = true;
                    repaint();
                    serviceRepaints();
                    Thread.sleep(20L);
                    // The queue is swapped before it is read, so keys that arrive during dispatch
                    // land in the fresh Vector and are handled next frame. The swap and the key
                    // callbacks hold the canvas lock, so no key goes into a Vector already read.
                    Vector events;
                    synchronized (this) {
                        events = pressQueue;
                        pressQueue = new Vector();
                    }
                    for (int j = 0; j < events.size(); j++) {
                        handleKeyPress(((Integer) events.elementAt(j)).intValue());
                    }
                    synchronized (this) {
                        events = releaseQueue;
                        releaseQueue = new Vector();
                    }
                    for (int j = 0; j < events.size(); j++) {
                        handleKeyRelease(((Integer) events.elementAt(j)).intValue());
                    }
                } else {
					// The quitRequested flag ends the loop. Resources are released and the MIDlet is
					// destroyed.
					pauseGame();
					shutdown();
					if (midlet != null) {
						midlet.notifyDestroyed();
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
        viewY = scrollTargetY = y;
        tileRows = screenTileRows;
        tileCols = screenTileCols;
        drawTileStrip(bufferGraphics, mapRecord, 0, 0, viewX >> 8, viewY >> 8, tileCols + 1, tileRows + 1);
        // Addition binds tighter than shift, so this is (tileCols + 1) << 12. Example: tileCols 10
        // gives 45056, which is 176 px in 8.8.
        seamX = tileCols + 1 << 12;
        rightPartWidth = -0x1000;
        bufferLeftX = 0;
        leftPartWidth = tileCols << 12;
        newColumnX = 0;
        seamY = tileRows + 1 << 12;
        lowerPartHeight = -0x1000;
        bufferTopY = 0;
        upperPartHeight = tileRows << 12;
        newRowY = 0;
    }


    // Copies the wrapped back buffer to the screen in up to four pieces
    public final void drawMapView() {
        if (backBuffer == null) return;
        // The bottom 16 screen pixels are never covered by the map, and every piece is cut to end
        // at scrH.
        final int barHeight = 16;
        int scrH = screenHeight - barHeight;
        int pieceY, pieceHeight;
        // The buffer wraps in both directions, so the view is at most four pieces. leftPartWidth and
        // rightPartWidth are the screen widths left and right of seamX, and upperPartHeight and
        // lowerPartHeight the heights above and below seamY. A piece is drawn only when its size is
        // at least one pixel.
        if(rightPartWidth>>8>0){
            if(lowerPartHeight>>8>0){
                pieceHeight = (lowerPartHeight+255)>>8;
                if((pieceY = mapTop+((seamY+255)>>8))< scrH){
                    if(pieceY+pieceHeight>scrH) {
                    	pieceHeight = scrH-pieceY;
                    }
                    // Adding 255 before the shift rounds 8.8 values up to whole pixels. Example:
                    // 0x0180 (1.5 px) becomes 2.
                    screenGraphics.setClip((seamX+255)>>8, pieceY, (rightPartWidth+255)>>8, pieceHeight);
                    screenGraphics.drawImage(backBuffer, (seamX+255)>>8, mapTop+((seamY+255)>>8), 20);
                }
            }
            if(upperPartHeight>>8>0){
                pieceHeight = (upperPartHeight+255)>>8;
                if(mapTop+pieceHeight>scrH) {
                	pieceHeight = scrH-mapTop;
                }
                screenGraphics.setClip((seamX+255)>>8, mapTop, (rightPartWidth+255)>>8, pieceHeight);
                screenGraphics.drawImage(backBuffer, (seamX+255)>>8, mapTop-(bufferTopY>>8), 20);
            }
        }
        if(leftPartWidth>>8>0){
            if(lowerPartHeight>>8>0){
                pieceHeight = (lowerPartHeight+255)>>8;
                if((pieceY = mapTop+((seamY+255)>>8))< scrH){
                    if(pieceY+pieceHeight>scrH) {
                    	pieceHeight = scrH-mapTop-((seamY+255)>>8);
                    }
                    screenGraphics.setClip(0, pieceY, (leftPartWidth+255)>>8, pieceHeight);
                    screenGraphics.drawImage(backBuffer, -(bufferLeftX>>8), mapTop+((seamY+255)>>8), 20);
                }
            }
            if(upperPartHeight>>8>0){
                pieceHeight = (upperPartHeight+255)>>8;
                if(mapTop+pieceHeight>scrH) {
                	pieceHeight = scrH-mapTop;
            	}
                screenGraphics.setClip(0, mapTop, (leftPartWidth+255)>>8, pieceHeight);
                screenGraphics.drawImage(backBuffer, -(bufferLeftX>>8), mapTop-(bufferTopY>>8), 20);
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

        seamX -= dx;
        rightPartWidth += dx;
        bufferLeftX += dx;

        if (rightPartWidth >> 8 > 0) {
            leftPartWidth = (wrapWidth << 8) - rightPartWidth;
            // Once the left part has shrunk a full tile past zero, the layout is re-based so the
            // values stay within one buffer width.
            if (leftPartWidth >> 8 <= -16) {

                int scrollTileWidth = -(leftPartWidth + 4096);
                seamX = (wrapWidth << 8) - scrollTileWidth;
                rightPartWidth = scrollTileWidth;
                bufferLeftX = scrollTileWidth + 4096;
                leftPartWidth = (wrapWidth << 8) - scrollTileWidth;
                newColumnX = 0;
            }
        }

        if (rightPartWidth >> 8 < 0 || !scrollRedraw){
        	return;
        }

        if (lowerPartHeight >> 8 < 0 || seamY >> 8 < 0) {
            drawTileStrip(bufferGraphics, mapRecord, newColumnX, 0, (viewX >> 8) + wrapWidth, viewY >> 8, 1, tileRows + 1);
        } else {
            // When the buffer also wraps vertically, the new column is drawn in two strips. The
            // rows from the vertical seam ty down come first, then the rows that wrapped to the
            // top.
            int ty = bufferTopY >> 12 << 4;
            int ynew = tileRows + 1 - (ty >> 4);
            int yold = tileRows + 1 - ynew;
            drawTileStrip(bufferGraphics, mapRecord, newColumnX, ty, (viewX >> 8) + (tileCols << 4), viewY >> 8, 1, ynew);
            drawTileStrip(bufferGraphics, mapRecord, newColumnX, 0, (viewX >> 8) + (tileCols << 4), (viewY >> 8) + (ynew << 4), 1, yold);
        }
        // The next column will go one tile further right in the buffer.
        newColumnX += 16;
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
        int prevOverflow = bufferLeftX;
        seamX += amt;
        rightPartWidth -= amt;
        bufferLeftX -= amt;
        if (leftPartWidth < wrapWidth << 8) {
            leftPartWidth += amt;
        }
        if (bufferLeftX >> 8 <= 0) {
            int pw = -bufferLeftX;
            seamX = pw;
            rightPartWidth = (wrapWidth << 8) - pw;
            bufferLeftX = (wrapWidth + 16 << 8) - pw;
            leftPartWidth = pw;
            newColumnX = wrapWidth;
        }

        if (!scrollRedraw) return;

        newColumnX = (prevOverflow >> 8 >> 4 << 4) - 16;
        if (newColumnX < 0) {
            newColumnX = tileCols << 4;
        }

        if (lowerPartHeight >> 8 < 0 || seamY >> 8 < 0) {
            drawTileStrip(bufferGraphics, mapRecord, newColumnX, 0, viewX >> 8, viewY >> 8, 1, tileRows + 1);
        } else {
            int ty = bufferTopY >> 12 << 4;
            int ynew = tileRows + 1 - (ty >> 4);
            int yold = tileRows + 1 - ynew;
            drawTileStrip(bufferGraphics, mapRecord, newColumnX, ty, viewX >> 8, viewY >> 8, 1, ynew);
            drawTileStrip(bufferGraphics, mapRecord, newColumnX, 0, viewX >> 8, (viewY >> 8) + (ynew << 4), 1, yold);
        }
    }


    /**
     * This is the vertical form of scrollRight. The new row is drawn at buffer row newRowY,
     * taken from world y viewY + tileRows * 16.
     */
    public final void scrollDown(int amt) {
        int oldView = viewY >> 8 >> 4;
        if (viewY + amt > scrollTargetY) {
            amt = scrollTargetY - viewY;
        }
        viewY += amt;
        boolean scrollRedraw = (oldView != viewY >> 8 >> 4);

        seamY -= amt;
        lowerPartHeight += amt;
        bufferTopY += amt;
        if (lowerPartHeight >> 8 > 0) {
            upperPartHeight = (tileRows << 12) - lowerPartHeight;
            if (upperPartHeight >> 8 <= -16) {
                int prevHeight = -(upperPartHeight + 4096);
                seamY = (tileRows << 12) - prevHeight;
                lowerPartHeight = prevHeight;
                bufferTopY = prevHeight + 4096;
                upperPartHeight = (tileRows << 12) - prevHeight;
                newRowY = 0;
            }
        }

        if ((lowerPartHeight >> 8 >= 0) && scrollRedraw) {
            if (rightPartWidth >> 8 < 0 || seamX >> 8 < 0) {
                drawTileStrip(bufferGraphics, mapRecord, 0, newRowY, viewX >> 8, (viewY >> 8) + (tileRows << 4), tileCols + 1, 1);
            } else {
                int tx = bufferLeftX >> 12 << 4;
                int xcur = tileCols + 1 - (tx >> 4);
                int xold = tileCols + 1 - xcur;
                drawTileStrip(bufferGraphics, mapRecord, tx, newRowY, viewX >> 8, (viewY >> 8) + (tileRows << 4), xcur, 1);
                drawTileStrip(bufferGraphics, mapRecord, 0, newRowY, (viewX >> 8) + (xcur << 4), (viewY >> 8) + (tileRows << 4), xold, 1);
            }
            newRowY += 16;
        }
    }


    /**
     * This mirrors scrollDown. The redrawn buffer row is one tile above the old seam and wraps to
     * tileRows * 16.
     */
    public final void scrollUp(int amt) {
        int oldTileRow = viewY >> 12;

        if (viewY - amt < scrollTargetY) {
            amt = viewY - scrollTargetY;
        }

        viewY -= amt;

        boolean scrollRedraw = oldTileRow != viewY >> 12;
        int prevScroll = bufferTopY;
        seamY += amt;
        lowerPartHeight -= amt;
        bufferTopY -= amt;

        if (upperPartHeight < tileRows << 12) {
            upperPartHeight += amt;
        }

        if (bufferTopY >> 8 <= 0) {
            int overshoot = -bufferTopY;
            seamY = overshoot;
            lowerPartHeight = (tileRows << 12) - overshoot;
            bufferTopY = (tileRows + 1 << 12) - overshoot;
            upperPartHeight = overshoot;
            newRowY = tileRows << 4;
        }

        if (scrollRedraw) {
            newRowY = (prevScroll >> 8 >> 4 << 4) - 16;
            if (newRowY < 0) {
                newRowY = tileRows << 4;
            }

            if (rightPartWidth >> 8 < 0 || seamX >> 8 < 0) {
                drawTileStrip(bufferGraphics, mapRecord, 0, newRowY, viewX >> 8, viewY >> 8, tileCols + 1, 1);
            } else {
                int tx = bufferLeftX >> 12 << 4;
                int xcur = tileCols + 1 - (tx >> 4);
                int xold = (tileCols + 1) - xcur;
                drawTileStrip(bufferGraphics, mapRecord, tx, newRowY, viewX >> 8, viewY >> 8, xcur, 1);
                drawTileStrip(bufferGraphics, mapRecord, 0, newRowY, (viewX >> 8) + (xcur << 4), viewY >> 8, xold, 1);
            }
        }
    }


    /**
     * Menus use a screen-sized buffer. The map uses one extra tile each way so that a partly
     * visible column and row fit.
     */
    public final void createBackBuffer() {
        if ((appState & 0x1000) == 4096) {
            bufferWidth = screenWidth;
            bufferHeight = screenHeight;
        } else {
            // Example: screenTileCols 10 gives 10 * 16 + 16 = 176 px.
            bufferWidth = (screenTileCols << 4) + 16;
            bufferHeight = (screenTileRows << 4) + 16;
        }

        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = backBuffer.getGraphics();
        // Documents scroll through the buffer as a ring of rows this high.
        ringHeight = bufferHeight;
    }


    public final void releaseBuffers() {
        screenGraphics = null;
        bufferGraphics = null;
        backBuffer = null;
    }


    /**
     * Draws a tilesH by tilesW block of 16x16 map tiles into gfx, starting at (destX, destY).
     * data[mapRecord] holds the map width in its top 16 bits. The low 16 bits of
     * data[mapRecord + 1] index the tileset entry, and its top byte selects the map bytes in mapBlocks.
     */
    public final void drawTileStrip(Graphics gfx, int mapRecord, int destX, int destY, int offsetX, int offsetY, int tilesW, int tilesH) {
        short mapWidth = (short) ((data[mapRecord + 0] & ~0xFFFF) >> 16);
        short tilesetEntry = (short) ((data[mapRecord + 1] & 0x0000FFFF) >> 0);
        tilesetSlot = (short) ((data[tilesetEntry + 0] & ~0xFFFF) >> 16);
        byte[] tileMap = mapBlocks[(byte) ((data[mapRecord + 1] & ~0xFFFFFF) >> 24)];
        images[tilesetSlot].getHeight();
        // Map index of the first tile. The column wraps modulo mapCols and the row is scaled by
        // mapWidth. Example: offsetX 200 and offsetY 48 with mapCols 32 and mapWidth 40 give 12 + 3
        // * 40 = 132.
        int mapIndex = (offsetX >> 4) % mapCols + (offsetY >> 4) * mapWidth;
        int startX = destX;

        for (int h = 0; h < tilesH; h++) {
            int pos = startX;
            for (int w = 0; w < tilesW; w++) {
                // Indexes outside the map are read as -1, so the edges of the map draw nothing
                // instead of throwing.
                byte tile = mapIndex + w >= 0 && mapIndex + w < tileMap.length ? tileMap[mapIndex + w] : -1;
                if (tile != -1) {
                    // tileset is 8 tiles of 16 pixels per row
                    int ox = (tile & 0x3F & 7) << 4;
                    int oy = (tile & 0x3F) >> 3 << 4;
                    gfx.setClip(pos, destY, 16, 16);
                    // The clip is one cell wide, and the whole tileset is shifted so that only the
                    // chosen cell lands inside it. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    gfx.drawImage(images[tilesetSlot], pos - ox, destY - oy, 20);
                }

                pos += 16;
            }

            destY += 16;
            // Moves down one map row, keeping the same starting column.
            mapIndex += mapWidth;
        }

    }


    public final void bootToSplash() throws Exception {
        loadWaitSprite();
        loadStrings();
        // 16384 is the 0x4000 state bit.
        appState = 16384;
        clockMillis = 0;
        gameStarted = true;
        enterState();
    }


    public final void saveAndRelease() {
        try {
            saveConfig();
            releaseStrings();
            releaseWaitSprite();
        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    /**
     * The state bits are tested in the order 0x2000, 0x1000, 0x4000, the same as every dispatcher,
     * so only the first set bit counts.
     */
    public final void enterState() throws Exception {
        try {
            if ((appState & 0x2000) != 0) {
                startGame();
            } else if ((appState & 0x1000) != 0) {
                startMenu();
            } else if ((appState & 0x4000) != 0) {
                runSplash();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    public final void leaveState() {
        try {
            if ((appState & 0x2000) != 0) {
                unloadAssets();
            } else if ((appState & 0x1000) != 0) {
                leaveMenu();
            } else if ((appState & 0x4000) != 0) {
                endSplash();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    public final void enterPause(boolean withMenu) {
        try {
            actionPending = 0;
            elapsedTicks = 0;
            if (withMenu != false) {
                System.out.println("p3");
                if ((appState & 0x2000) != 0) {
                    try {
                        System.out.println("p4");
                        openPauseMenu();
                    } catch (Exception ex) {
                    }
                }
            } else {
                System.out.println("p10");
            }
            fullRedraw = true;
        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    public final void onResumeOrPause(boolean resume) {
        try {
            System.out.println("currentMenu: " + activeMenu + " | " + screenState + " | " + dishSet + " | " + subState);
            actionPending = 0;
            elapsedTicks = 0;

            if (resume == false) {
                if ((0x2000 & appState) != 0 && ((screenState != 0 || dishSet != 0 || subState != 3))) {
                    System.out.println("p2");
                    try {
                        enterPause(true);
                    } catch (Exception ex1) {
                        stop();
                        midlet.notifyDestroyed();
                        return;
                    }
                } else {
                    System.out.println("p11");
                    if ((0x1000 & appState) != 0 && (0x1800 & appState) != 6144 && activeMenu != 9) {
                        System.out.println("p12");

                        titleMusicPending = false;
                    }
                }
            } else {
                System.out.println("RESUME 1");
                if ((0x1000 & appState) != 0 && (0x1800 & appState) != 6144 && activeMenu != 9) {
                    System.out.println("RESUME 2");
                    titleMusicPending = true;
                }
            }
            fullRedraw = true;
        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    public final void changeState(int nextScreen) throws Exception {
        try {
            // The old state is not left when both 0x1000 and 0x800 are set (6144).
            if (((appState & 0x1800) != 6144)) {
                leaveState();
            }
            System.gc();
            appState = nextScreen;
            enterState();
        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    public final void dispatchUpdate(int elapsedMs) throws Exception {
        if (quitRequested) return;
        // clockMillis adds up the elapsed milliseconds once a game has started.
        if (gameStarted) clockMillis += elapsedMs;
        try {
            if ((appState & 0x2000) != 0) {
                updateFrame(elapsedMs);
            } else if ((appState & 0x1000) != 0) {
                updateMenu(elapsedMs);
            } else if ((appState & 0x4000) != 0) {
                updateSplash(elapsedMs);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    public final void dispatchKey(int kc, int gameAction) throws Exception {
        try {
            if ((appState & 0x2000) != 0) {
                handleGameKey(kc, gameAction);
            } else if ((appState & 0x1000) != 0) {
                handleKey(kc, gameAction);
            } else if ((appState & 0x4000) != 0) {
                handleSplashKey(kc, gameAction);
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    public final void dispatchKeyRelease(int kc, int gameAction) {
        try {
            if ((appState & 0x2000) != 0) {
                shiftKeyHistory(kc, gameAction);
            } else if ((appState & 0x1000) != 0) {
                resetInputState();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }


    public final void paintState() {
        if(quitRequested) return;
        try {
            if((appState&0x2000)!=0){
                renderFrame();
            }
            else if((appState&0x1000)!=0){
                renderMenu();
            }
            else if((appState&0x4000)!=0){
                paintSplash();
            }
        } catch (Exception ex) {
        } catch (Error e) {}
    }


	public static final Image setCurrentSheet(Image glyphSheet) {
        return activeGlyphSheet = glyphSheet;
    }


	public static final Image getBlackSheet() {
        return blackGlyphSheet;
    }


	public static final Image getWhiteSheet() {
        return whiteGlyphSheet;
    }


    public static final Image setBlackSheet(Image glyphSheet) {
        return blackGlyphSheet = glyphSheet;
    }


    public static final Image setWhiteSheet(Image glyphSheet) {
        return whiteGlyphSheet = glyphSheet;
    }


    public static final Image setBlackAccentSheet(Image glyphSheet) {
        return blackAccentSheet = glyphSheet;
    }


    public static final Image setWhiteAccentSheet(Image glyphSheet) {
        return whiteAccentSheet = glyphSheet;
    }


    public static final Image getCurrentSheet() {
        return activeGlyphSheet;
    }


    public static final Image getBlackAccentSheet() {
        return blackAccentSheet;
    }


    public static final Image getWhiteAccentSheet() {
        return whiteAccentSheet;
    }


	public static final short[] getAccentOffsets() {
        return altGlyphOffsets;
    }


	public static final short[] getGlyphOffsets() {
        return glyphOffsets;
    }

    // Enter hook of the 0x2000 state (enterState), for 8192 (new game) and 8193 (continue).
    // Loading itself runs in updateFrame through loadStep; loaded stays false until it is done.
    public final void startGame() throws Exception {
        subState = 0;
        actionPending = 0;
        elapsedTicks = 0;
        // Visible map in whole tiles. The buffer is one tile larger each way, and it wraps at
        // wrapWidth, the visible width. The bottom 16 px are the bar (drawMapView).
        screenTileCols = (screenWidth + 15) >> 4;
        screenTileRows = (screenHeight - 16 - mapTop + 15) >> 4;
        wrapWidth = screenTileCols << 4;
        createBackBuffer();
        font = new BitmapFont();
        font.resetMaxWidth();
        // The soft-key labels draw with currentFont, which the splash left unset.
        currentFont = font;
        // Drifting item name in drawSlotMenu: 6 px per glyph, as many glyphs as fit between the
        // "- " prefix (x 14) and the life bar (screenWidth - 18).
        charWidth = 6;
        labelGlyphs = (screenWidth - 33) / charWidth;
        for (int i = 0; i < 3; i++) {
            sprites[i] = new SpriteAnimation();
        }
        playerSprite = new SpriteAnimation();
        initLoading();
    }

    public final void updateFrame(int dt) throws Exception {
        if (!loaded) {
            loadStep(dt);
            return;
        }
        if (subState == 1) {
            tick(dt);
        } else if (subState == 3) {
            // handleStoryKey leaves KEY_NUM5 pending on the results (22) and end (21) screens.
            if (actionPending == KEY_NUM5 && (menuMode == 22 || menuMode == 21)) {
                actionPending = 0;
                if (menuMode == 22 && savedLevelIndex < 12) {
                    // next level: same path as the level-select commands in processCommand
                    levelIndex = savedLevelIndex;
                    levelFlags = levelMasks[levelIndex];
                    menuMode = 0;
                    refresh();
                    changeState(8192);
                } else if (menuMode == 22) {
                    // last level done (beginStoryRound cleared hasSavedGame): "The End" screen
                    loadImageChild(8, false);
                    menuMode = 21;
                } else {
                    releaseImageChild(8);
                    menuMode = 0;
                    refresh();
                    changeState(4097);
                }
            }
        }
    }

    public final void renderFrame() {
        if (!loaded) {
            renderLoading();
        } else if (subState == 1) {
            drawFrame();
        } else if (subState == 3) {
            renderStory();
        }
    }

    public final void handleGameKey(int key, int action) throws Exception {
        if (!loaded) {
            return;
        }
        if (subState == 1) {
            handlePlayKey(key, action);
        } else if (subState == 3) {
            handleStoryKey(key, action);
        }
    }

    // Game sub-state: 1 = play, 3 = story/results screen (menuMode picks the screen).
    public final void setSubState(int s) {
        subState = (byte) s;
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
    // (appState & 0x1800) == 6144, so changeState skips the leave hook (leaveState) and only runs
    // startMenu. Bit 0 keeps a pending "continue" (8193) until initLevel has consumed it.
    public final void openPauseMenu() throws Exception {
        appState = 6144 | (appState & 1);
        changeState(appState);
    }

    // Back from pause menu 10 (cmd 126) to the same moment of the game.
    public final void closePauseMenu() throws Exception {
        // appState is still 6144 here, so leaveMenu keeps the game back buffer
        leaveMenu();
        appState = 8192 | (appState & 1);
        actionPending = 0;
        elapsedTicks = 0;
        fullRedraw = true;
        if (subState == 1) {
            setOverlays(0, 589830);
            // The menu drew into the shared buffer. Snap to a tile as handleInput does,
            // since setViewOrigin draws whole tiles from buffer x/y 0.
            setViewOrigin(((viewX >> 8) & 0xfffffff0) << 8, ((viewY >> 8) & 0xfffffff0) << 8);
            // with the cursor past the end, the sub-menu shows the last row (drawSlotMenu); black
            // glyphs as in handlePlayKey, the menu left the white sheet selected
            int row = backSelected ? menuRowCount - 1 : menuRow;
            font.setColor(0);
            if (menuMode == 7) {
                drawScrollingLabel(slotIds, row);
            } else if (menuMode == 1) {
                drawScrollingLabel(itemSlots, row);
            }
        } else if (subState == 3) {
            setOverlays(menuMode == 23 ? 589825 : 589826, 0);
        } else {
            setOverlays(0, 0);
        }
    }

    // e_string.txt: seven sections, each a count line followed by that many lines.
    public final void loadStrings() throws Exception {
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
        ingredientNames = tables[2];
        stoveStageNames = tables[3];
        basicDishNames = tables[4];
        extendedDishNames = tables[5];
        fullDishNames = tables[6];
    }

    public final void releaseStrings() {
        labels = null;
        keyNames = null;
        ingredientNames = null;
        stoveStageNames = null;
        basicDishNames = null;
        extendedDishNames = null;
        fullDishNames = null;
        activeNames = null;
        font = null;
    }

    // (x, y): 8.8 world point to centre on. The view origin is clamped to the map (mapCols x mapRows
    // tiles, set by loadStep) and stored as the limit the scroll methods stop at.
    public final void setCameraTarget(int x, int y) {
        int viewH = screenHeight - 16 - mapTop;
        x -= (screenWidth >> 1) << 8;
        y -= (viewH >> 1) << 8;
        int maxX = ((mapCols << 4) - screenWidth) << 8;
        int maxY = ((mapRows << 4) - viewH) << 8;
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
        scrollTargetY = y;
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
        if (viewY < scrollTargetY) {
            scrollDown(step);
        } else if (viewY > scrollTargetY) {
            scrollUp(step);
        }
    }
}
