package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles screen drawing and user input.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static AppController controller;
	public byte[][] dataBlocks2 = new byte[3][];
	public int screenWidth;
	public int screenHeight;
	public boolean animating;
	public boolean ready;
	public int counter;
	/** Blink timer; bit 8 toggles the menu arrows. */
	public int hudFlags;
	public int[] usedAmounts = new int[6];
	public int[] capacities = new int[6];
	public int[] slotIds = new int[3];
	public int[] heldMasks = new int[3];
	public int[] heldUsed = new int[3];
	public int[] heldLife = new int[3];
	public int[] cardSlots = new int[2];
	public int[] bulletYs = new int[2];
	public int[] table;
	public String[] activeNames;
	public int[] cellFlags = new int[2];
	public boolean[] branchActive = new boolean[3];
	public int[] posX = new int[3];
	public int[] posY = new int[3];
	public int[] currentTarget = new int[3];
	public int[] stepCounts = new int[3];
	public int[] goalTarget = new int[3];
	public int[] itemFrames = new int[3];
	public boolean[] doneFlags = new boolean[3];
	public int[] itemCounts = new int[3];
	public String[] cardNames;
	public String[] labels;
	public int[] slotTimers = new int[3];
	public int[] slotStates = new int[3];
	public Sprite[] sprites = new Sprite[3];
	public int[] slotScores = new int[3];
	public int[] eventQueue = new int[8];
	public int[] queueTimes = new int[8];
	public int[] queueValues = new int[8];
	public int[][] frameTable = new int[4][4];
	public byte actionPending;
	public short elapsedTicks;
	public int score;
	public int bonusTotal;
	public byte clockTicks;
	public int comboTimer;
	public int roundTimer;
	public int extraTargets;
	public BitmapFont font;
	public int bossX;
	public int cursor;
	public int stage;
	public Sprite playerSprite;
	public int level;
	public boolean dirty;
	public int animIndex;
	public int bulletSpeed;
	public int actionCode;
	public int blinkPhase;
	public int blinkCounter;
	public int pendingTimer;
	public int bombCount;
	public int gold;
	public boolean itemDropped;
	public int menuCursor;
	public int continueFlag;
	public String errorMessage;
	public boolean messageCentered;
	public int phaseTimer;
	public int highScore;
	public int coins;
	public int toastColor;
	public String nameText;
	public int leftSlot;
	public int rightSlot;
	public int cursorPos;
	public int flags;
	public int bonus;
	public int creditsSpeed;
	public int bestScore2;
	public int currentMenu;
	public int distance;
	public BitmapFont itemFont;
	public int bounceOffset;
	public int bounceLimit;
	public byte bounceDirection;
	public int caretX;
	public int charWidth;
	/** Pre-rendered offscreen buffer for the drifting bitmap-font item name. */
	public Image backBuffer;
	public Graphics bufferGraphics;
	public final byte[] digitOrder = {0, 9, 7, 1, 10, 5, 8, 3, 4};
	public final int[] actionCodes = {16777266, 16777442, 16777514, 16777346, 16777522, 16777390, 16777470, 16777334, 16777482,
			16777502, 16777262, 16777438, 16777510, 16777342, 16777518, 16777386, 16777466, 16777330, 16777478,
			16777498, 134218074};
	public final int[] iconIds = {42, 218, 290, 122, 306, 166, 246, 110, 266, 286};
	public final int[] itemCodes = {2162704, 2162720, 8454208, 4259968, 1114368, 4325888, 4326400, 4327424, 1183744, 1187840};
	public static Graphics screenGraphics;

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
						controller.playEffect(-1, 1);
						sprites[i].setFrame(frameTable[i][3], false, false);
					}
				}
				itemFrames[i] -= deltaMillis;
				// The item resets only after its timer runs out and its counter has reached 3.
				if (itemFrames[i] < 0 && bulletYs[itemCounts[i]] >= 3) {
					doneFlags[i] = false;
					sprites[i].setFrame(frameTable[i][0], true, false);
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
					// Only the low 8 bits of slotIds index table.
					int head = table[slotIds[i] & 0xff];
					if (heldMasks[i] == head) {
						heldMasks[i] = -1;
						slotIds[i] = -1;
					}
				}
				bossX = 0;
				dirty = false;
				roundTimer = 30000;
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
						controller.playEffect(1, 1);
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
						int total = slotCount + extraTargets;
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
				if (currentTarget[0] == goalTarget[0] && doneFlags[0] == false
						&& bulletSpeed > 0) {
					actionCode = eventQueue[0];
					goalTarget[0] = digitOrder[actionCode & 0xff];
					buildRoute(0);
					for (int i = 0; i < bulletSpeed - 1; i++) {
						eventQueue[i] = eventQueue[i + 1];
					}
					bulletSpeed--;
					if (currentTarget[0] == goalTarget[0]) {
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
			if (currentTarget[0] == goalTarget[0]) {
				byte mask = digitOrder[animIndex];
				setCameraTarget(gridPoints[mask][0] << 8, (gridPoints[mask][1] << 8) - 4096);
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
		if (cursor != 0 && itemDropped == false && (hudFlags >> 8 & 1) != 0) {
			drawSmallArrow(screenWidth / 2 - 1, 14, 0);
		}

		// A dropped item forces the last entry to be shown instead of the cursor row.
		int n = itemDropped ? (count - 1) : cursor;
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
		drawSprite(actionCodes[v] & 0xffffff, 18, 34);
		// When the two icons differ, the second is drawn in parentheses beside the first.
		if ((actionCodes[v] & 0xffffff) != (iconIds[v] & 0xffffff)) {
			remark = "(";
			font.drawString(remark, 0, remark.length(), 44, 39, 0);
			drawSprite(iconIds[v] & 0xffffff, 52, 34);
			remark = ")";
			font.drawString(remark, 0, remark.length(), 72, 39, 0);
		}
		remark = "- " + names[v];
		if (tc && n == cursor) {
			drawRectColor(3, 23, screenWidth - 6, 27, 0xff0000);
		}
		font.drawString(remark, 0, remark.length(), 8, 24, 0);

		if ((cursor < count - 1) && itemDropped == false && (hudFlags >> 8 & 1) != 0) {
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

		if (cursor != 0 && itemDropped == false && (hudFlags >> 8 & 1) != 0) {
			drawSmallArrow(screenWidth / 2 - 1, 13, 0);
		}

		int n = itemDropped ? count - 1 : cursor;

		if (n == cursor) {
			drawRectColor(3, 25, screenWidth - 6, 37, 0xff0000);
		}

		int v = curValues[n];
		remark = "- ";
		if (v != -1) {
			int vn = table[v & 0xff];
			if (tc == false) {
				handleCodes = heldMasks[n];
			}
			if (tc == false && cursorPos != -1 && cursorPos == n) {
				drawSprite(74, 6, 38);
			}
			int x = 16;
			int code = 16;
			// Bits 4..13 of vn (masks 16 through 8192) each select icon i 0..9. Each set bit draws
			// one icon, 16 px further right.
			for (int i = 0; i < 10; i++) {
				if ((vn & code) == code) {
					if (tc == true && (leftSlot == n || rightSlot == n) || tc == false && (handleCodes & code) == 0) {
						drawSprite(actionCodes[i + 10] & 0xffffff, x, 39);
					}
					else {
						drawSprite(iconIds[i] & 0xffffff, x, 39);
					}
					x += 16;
				}
				code = code << 1;
			}
			int width;
			// capacities[n] or heldLife[n] must be positive. For example, capacity 4 with 1 used
			// gives 10 * 3 / 4 = 7 px of red over the 10 px green bar.
			if (tc == true) {
				width = 10 * (capacities[n] - usedAmounts[n]) / capacities[n];
			}
			else {
				width = 10 * (heldLife[n] - heldUsed[n]) / heldLife[n];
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
		if (len > caretX && n == cursor) {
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
		if (cursor < count - 1 && itemDropped == false && (hudFlags >> 8 & 1) != 0) {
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
					int cardIndex = cardIndexOf(cellFlags[0]);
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
					int cardIndex = cardIndexOf(cellFlags[1]);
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
		drawSprite(icon, slotX[col], y);
		if (selected) {
			drawSprite(258, slotX[col] + 4, y + 17);
			return;
		}
		drawSprite(54, slotX[col] + 4, y + 17);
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

		if (cursor == 0) {
			drawRectColor(3, 19, screenWidth - 6, 40, 0xff0000);
		}
		remark = "- ";
		// gold indexes the two card slots, so it is 0 or 1; the heading shows it 1-based.
		if (cardSlots[gold] == -1) {
			remark += labels[24];
			if (leftSlot != -1 || rightSlot != -1) {
				remark += "(*)";
			}
			font.drawString(remark, 0, remark.length(), 8, 20, 0);

			if (leftSlot != -1) {
				int index = cardIndexOf(cellFlags[0]);
				drawSlotIcon(actionCodes[index] & 0xffffff, 0, false);
			}
			if (rightSlot != -1) {
				int index = cardIndexOf(cellFlags[1]);
				drawSlotIcon(actionCodes[index] & 0xffffff, 1, false);
			}
		}
		else {
			int num = bulletYs[gold];
			int index = cardIndexOf(cardSlots[gold]);
			// 需要减掉两张已经放入格子的牌
			if (leftSlot != -1) {
				boolean selected = (cellFlags[0] != cardSlots[gold]);
				drawSlotIcon(iconIds[index], 0, selected);
				if (selected == true)
					num--;
			}
			if (rightSlot != -1) {
				boolean selected = (cellFlags[1] != cardSlots[gold]);
				drawSlotIcon(iconIds[index], 1, selected);
				if (selected == true)
					num--;
			}

			remark += cardNames[index] + " X " + num;
			font.drawString(remark, 0, remark.length(), 8, 20, 0);

			for (int i = 0; i < num; i++) {
				drawSprite(iconIds[index], 8 + 18 * (i + 1), 32);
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

		if (cursor == 0) {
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
			drawSprite(214, 26, 32);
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

		if (cursor == 0) {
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
				drawSprite(iconIds[2], 8 + 18 * (i + 1), 32);
			}

			if (leftSlot != -1) {
				drawSlotIcon(iconIds[2], 0, false);
			}

			if (rightSlot != -1) {
				drawSlotIcon(iconIds[2], 1, false);
			}
		}
	}
}
