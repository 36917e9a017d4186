package unnamed;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static AppController controller;
    public Image[] nativeImages = new Image[10];
    public byte[][] dataBlocks2 = new byte[3][];
    public long lastFrameTime;
    public int screenWidth;
    public int screenHeight;
    public boolean exitRequested;
    public int cursor;
    public int timer;
    public int frameCount;
    public boolean leftHeld;
    public boolean rightHeld;
    public int tickCount;
    public int flags2;
    public int[] activeTable;
    public int[] cellFlags = new int[2];
    public int[] itemCounts = new int[3];
    public int[] hops = new int[3];
    public int[] itemFrames = new int[3];
    public int[] actorIds = new int[3];
    public int[] delays = new int[3];
    public int[] itemTimers = new int[3];
    public int[] menuHeights = new int[3];
    public int[] menuSpacing = new int[3];
    public int[] goalTarget = new int[3];
    public byte actionPending;
    public short elapsedTicks;
    public int comboCount3;
    public int bonusTotal;
    public short flashLevel;
    public boolean soundEnabled;
    public int combo;
    public boolean canSave;
    public int flags;
    public int introStep;
    public int bonus;
    public int animIndex;
    public int animPhase;
    public int bestScore2;
    public String[] labels2;
    public int[][] menuItems;
    public int[] menuIds;
    public int[] itemMap;
    public String[] lineTexts;
    public byte[] fileBytes;
    public int[] lineFlags;
    public byte screenState;
    public short visibleRows;
    public short firstRow;
    public short currentMenu2;
    public short fontBaseline;
    public short fontStyle;
    public int glyphCount;
    public int glyphStart;
    public int fadeCount;
    public int rowHeight;
    public boolean centered;
    public int scrollPixelX;
    public boolean dirty2;
    public int lineCount;
    public int listHeight;
    public int itemSpacing;
    public int normalColor;
    public int colorB;
    public BitmapFont itemFont;
    public int bounceOffset;
    public int bounceLimit;
    public byte bounceDirection;
    public int charY;
    public boolean charVisible;
    public Graphics bufferGraphics;
    public int stepCount = 0;
    public final int[] levelMasks = {1048577, 2113541, 4211722, 1130501, 2187274, 4408330, 1267978, 2353932, 4423436,
            1305352, 2359050, 4980495};
    public final String[] resourceNames = {"e_menu_text.txt", "e_string.txt", "e_credits.txt", "e_htp_rsk.txt"};
    public boolean isBusy = false;
    public boolean isLoading = false;
    private static GameMIDlet midlet;
    public static Graphics activeGraphics;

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
            loadProgress();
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
            exitGame();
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
            this.exitRequested = true;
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
                controller.stop();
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
        activeGraphics = this.bufferGraphics;
        setClip(0, 0, this.screenWidth, this.screenHeight + 20);
        activeGraphics.setClip(0, 0, this.screenWidth, this.screenHeight + 20);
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
}
