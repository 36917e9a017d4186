package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
public static AppController controller;
public int[] data;
public Image[] images = new Image[10];
public byte[][] dataBlocks2 = new byte[3][];
public int screenWidth;
public int screenHeight;
public int gameState;
public int nextGameState;
public int stateTimer;
public int frameCount;
public int tickCount;
public int flags2;
public int blinkCounter;
public byte[] keyBuffer = new byte[8];
public int[] itemSlots = new int[6];
public int[] slotIds = new int[3];
public int[] pairTargets = new int[2];
public int[] scrollOffsets = new int[2];
public boolean[] branchActive = new boolean[3];
public int[] actorStates = new int[3];
public int[] currentTarget = new int[3];
public int[] itemTimers = new int[3];
public String[] labels;
public int[] cellFlags = new int[3];
public int[] eventQueue = new int[8];
public int[] ballX = new int[8];
public int[] ballY = new int[8];
public int[] ballVelX = new int[8];
public int[] ballVelY = new int[8];
public int[][] frameTable = new int[4][4];
public int[] stateTable = new int[16];
public byte actionPending;
public short elapsedTicks;
public int score;
public boolean loaded;
public short flashLevel;
public byte clockTicks;
public int byteCursor;
public int columnCount;
public int extraCount;
public int bestScore2;
public BitmapFont font;
public int bossY;
public int bossX;
public int bossHealth;
public int bossPhase;
public boolean paused2;
public int animIndex;
public int bulletSpeed;
public boolean itemDropped;
public int continueFlag;
public String errorMessage;
public int leftSlot;
public int rightSlot;
public int bossSlot;
public int flags;
public int introStep;
public int bonus;
public int reserveCount;
public int frameDelay;
public boolean autoPlay;
public int bestScore;
public int distance;
public String[] labels2;
public int[][] menuItems;
public int[] menuIds;
public int[] itemMap;
public int[] menuKinds;
public String statusText;
public byte screenState;
public short visibleRows;
public short firstRow;
public short currentMenu2;
public short fontBaseline;
public short fontStyle;
public int fadeCount;
public int rowHeight;
public boolean centered;
public int scrollPixelX;
public boolean dirty2;
public int lineCount;
public int listHeight;
public int normalColor;
public int colorB;
public BitmapFont itemFont;
public int clipHeight;
public int bounceOffset;
public int bounceLimit;
public int listX;
public int charY;
public int charAdvance;
public Image backBuffer;
public int viewX;
public int viewY;
public int clipW;
public int clipH;
public int menuAreaWidth;
public int bottomMargin;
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
public static Graphics screenGraphics; 

static final int CODE_IMAGE = 0x1000000;
static final int CODE_MAP = 0x8000000;
static final int CODE_IMAGE2 = 0x2000000;
static final int CODE_HIDE_ALL = 0x10000000;
static final int CODE_SHOW_ALL = 0x20000000;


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

    // Plays on every call while the root menu is shown with fontStyle 0.
    if((currentMenu2 == 0) && (fontStyle == 0))
	controller.playSound(13);
     
	
	//fill dirty rect
   if (dirty2)
   { 
	   // Menu 10 has already filled the whole screen above.
	   if(currentMenu2 != 10){
				fillRectColor(0, 0, screenWidth, list_y, 0x6E6450);
	   } 
	   dirty2 = true;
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
			String max_point_text = labels[55] + bestScore2;
			itemFont.drawSubstring(max_point_text, 0, max_point_text.length(), 0xA, 15, 0);
		}
		list_y = scrhalf - (2 * rowHeight);
	}
	else {
		fillRectColor(0, 0, screenWidth, screenHeight, 0);
		if(!(currentMenu2 == 8)){
			drawSprite(8, 0, 0);
		}	

			
			if(currentMenu2 == 9)
				drawSprite(14,  ((screenWidth - (short)((data[15] & 0xFFFF0000) >> 0x10)) - (short)((data[14] & 0xFFFF0000) >> 0x10)) >> 1, (screenHeight - (short)(data[15] & 0xFFFF)) - bottomMargin);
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
		String score_text = "" + bestScore;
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
				if(((blinkCounter >> 8) & 1) != 0)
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

		if(drawTopArrow && (((blinkCounter >> 8) & 1) == 1))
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
		releaseDatChild(356);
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
					releaseImageChild(l);
				break;
				case CODE_MAP:
					releaseMapRef(l);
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
			loadImageChild(l, false);
		} else if (h == CODE_IMAGE2) {
			loadImageChild(l, true);
		} else 
		if(h == CODE_MAP)
		{
			byteCursor = l;
			loadMapRef(l);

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
		bossY = 29;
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
		if (bossY != 0) {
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

				controller.playSound(1);
				if (continueFlag > 0) {
					continueFlag = 1;
				}
				bossX = 0;
				bossHealth = 0;
				leftSlot = -1;
				rightSlot = -1;
				switch (animIndex) {
					case 0: {
						bossY = 7;
						bossPhase = columnCount;
						bossHealth = 0;
						font.setColor(0);
						drawScrollingLabel(slotIds, 0);
						break;
					}
					case 1: {
						bossHealth = 3;
						bossY = 5;
						bossPhase = reserveCount;
						break;
					}
					case 2: {
						bossY = 3;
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
							bossY = 9;
							bossPhase = 1;
						}
						break;
					}
					case 6: {
						if (extraCount > 0) {
							bossY = 1;
							bossPhase = extraCount;
							font.setColor(0);
							drawScrollingLabel(itemSlots, 0);
						}
						break;
					}
					case 7: {
						bossY = 8;
						bossPhase = 1;
						break;
					}
					case 8: {
						bossY = 2;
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
			if(scrollOffsets[0] == -1)
				leftSlot = bossHealth;
			else if(scrollOffsets[1] == -1)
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
}
