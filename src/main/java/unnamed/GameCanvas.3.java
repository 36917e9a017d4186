package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    public static AppController controller;
    public int data[];
    public byte[][] dataBlocks = new byte[3][];
    public int mode;
    public int screenWidth;
    public int screenHeight;
    public boolean animating;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight2;
    public boolean leftHeld;
    public boolean rightHeld;
    public int status;
    public int flags2;
    public int counter;
    public byte keyBuffer[] = new byte[8];
    public int itemSlots[] = new int[6];
    public int scrollOffsets[] = new int[2];
    public int bulletYs[] = new int[2];
    public int cellFlags[] = new int[2];
    public int activeTable[];
    public String activeNames[];
    public int layerOffsets[] = new int[2];
    public int posX[] = new int[3];
    public int posY[] = new int[3];
    public int currentTarget[] = new int[3];
    public int timers[] = new int[3];
    public int hops[] = new int[3];
    public int itemFrames[] = new int[3];
    public boolean itemVisible[] = new boolean[3];
    public int itemTimers[] = new int[3];
    public boolean itemActive[] = new boolean[3];
    public String itemNames[];
    public int goalTarget[] = new int[3];
    public int delays[] = new int[3];
    public int delays2[] = new int[3];
    public int itemValues[] = new int[3];
    public int eventQueue[] = new int[8];
    public byte cameraShift;
    public byte actionPending;
    public short elapsedTicks;
    public int buffPos;
    public int offset;
    public boolean canSave;
    public int tick;
    public int step;
    public int splashTimer;
    public String[] labels2;
    public int[][] menuItems;
    public int menuIds[];
    public int itemMap[];
    public int menuKinds[];
    public byte screenState;
    public short visibleRows;
    public short firstRow;
    public short currentMenu2;
    public short currentMenu;
    public int fadeCount;
    public int rowHeight;
    public boolean centered;
    public int scrollPixelX;
    public boolean dirty2;
    public int lineCount;
    public int listHeight;
    public int itemSpacing;
    public int backgroundType;
    public int normalColor;
    public int selectedColor;
    public int lineCount2;
    public BitmapFont itemFont;
    public int clipHeight;
    public int lineGap;
    public int bounceOffset;
    public int bounceLimit;
    public byte bounceDirection;
    public int charY;
    public int charAdvance;
    public boolean charVisible;
    public BitmapFont previousRenderer;
    public int menuAreaWidth;
    public int bottomMargin;
    public BitmapFont currentFont;
    public int backColor;
    public int fontColor;
    public final String resourceNames[] = {"e_menu_text.txt","e_string.txt","e_credits.txt","e_htp_rsk.txt"};
    private boolean clipEnabled;
    public static Graphics screenGraphics;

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
                drawSprite(26, screenWidth - (short) ((data[27] & 0xffff0000) >> 16) - (short) ((data[26] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((data[27] & 65535) >> 0) >> 1);
                break;
            case 2:
                drawSprite(30, screenWidth - (short) ((data[31] & 0xffff0000) >> 16) - (short) ((data[30] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((data[31] & 65535) >> 0) >> 1);
                break;
            case 3:
                drawSprite(20, screenWidth - (short) ((data[21] & 0xffff0000) >> 16) - (short) ((data[20] & 0xffff0000) >> 16) >> 1, screenHeight - (short) ((data[21] & 65535) >> 0) >> 1);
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
        splashTimer = 0;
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
        if ((b = dataBlocks[index][buffPos++]) < 0) b += 256;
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
        loadDatChild(i);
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
        loadImageChild(2, false);
    }

    public final void hideMenu() {
        releaseImageChild(2);
    }

    public final void updateAnimation(int dt) throws Exception {
        // Caps the step at 100 ms so a long stall cannot jump the scroll or the bounce.
        if (dt > 100) dt = 100;
        if ((flags2 & 0x1800) != 6144) {
            advanceSplashAngles(dt);
            if (rightHeld && currentMenu2 != 9 && charVisible) {
                System.out.println("playSound TITLE");
                controller.playSound(13);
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
        selectedColor = 0xffffff;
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
        currentMenu = -1;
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
                loadImageChild(8, false);
            }
            if ((flags2 & 0x1002) == 4098) {
                System.out.println("p7");
                loadImageChild(14, false);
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
            controller.stopSound();
            if (backgroundType == 8) {
                releaseImageChild(8);
            }
            backgroundType = -1;
        }
        if ((flags2 & 0x1004) == 4100 || (flags2 & 0x1002) == 4098) {
            releaseImageChild(14);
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
                while (trimEnd >= idx && text.charAt(trimEnd - 1) == ' ') {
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
                                Image img = GameCanvas.getBackgroundImage() == GameCanvas.getTitleImage() ? GameCanvas.getIconImage() : GameCanvas.getCursorImage();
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
                                g.drawImage(GameCanvas.getBackgroundImage(), x - GameCanvas.getPaletteB()[c - 33], y, 0);
                                g.setClip(clipX, clipY, clipW, clipH);
                                // The underscore is drawn a second time 2 pixels to the left,
                                // which widens it.
                                if (c == '_') {
                                    g.clipRect(x - 2, y, charWidth, 9);
                                    g.drawImage(GameCanvas.getBackgroundImage(), x - GameCanvas.getPaletteB()[c - 33] - 2, y, 0);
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
}
