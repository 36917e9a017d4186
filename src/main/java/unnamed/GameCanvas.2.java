package unnamed;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable
{
	public static AppController controller;
	public int[] data;
	public Image[] images = new Image[10];
	public byte[][] dataBlocks = new byte[2][];
	public byte[][] dataBlocks2 = new byte[3][];
	public long lastFrameTime;
	public boolean paused;
	public int screenWidth;
	public int screenHeight;
	public boolean animating;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight2;
	public boolean rightHeld;
	public int cursor;
	public int flags2;
	public int hudFlags;
	public byte[] keyBuffer = new byte[8];
	public int[] itemSlots = new int[6];
	public int[] layerOffsets = new int[2];
	public int[] cursorPosition = new int[3];
	public int[] scrollOffsets = new int[2];
	public int[] bulletYs = new int[2];
	public int[] activeTable;
	public String[] activeNames;
	public int[] currentTarget = new int[3];
	public boolean[] itemVisible = new boolean[3];
	public boolean[] doneFlags = new boolean[3];
	public String[] itemNames;
	public int[] paletteB = new int[16];
	public byte cameraShift;
	public int bonusTotal;
	public byte fadeLevel;
	public boolean soundEnabled;
	public int animIndex;
	public boolean canSave;
	public int colSpacing;
	public int musicVolume;
	public int ammo;
	public int animPhase;
	public int savedLevelIndex;
	public int animOffset;
	public int combo;
	public int bonus2;
	public int bestScore2;
	public int[] highScores;
	public int[] highLevels;
	public int[] highKills;
	public int[] highTimes;
	public int pressCount;
	public char[] charBuffer = new char[8];
	public byte screenState;
	public short currentMenu2;
	public int glyphCount;
	public int fadeCount;
	public int normalColor;
	public BitmapFont itemFont;
	public BitmapFont previousRenderer;
	public Random random = new Random(System.currentTimeMillis());
	public Thread gameThread = null;
	public String[] keyNames = new String[9];
	public int backLayer = 0;
	public int frameCounter = 0;
	public int leftOffset;
	public int bottomMargin;
	public BitmapFont currentFont;
	public static Image backImage;
	public static Image frontImage;
	public static Graphics backGraphics;
	public static Graphics frontGraphics;
	public int backColor;
	public int fontColor;
	private static GameMIDlet midlet;
	public static Graphics screenGraphics;
	public boolean exitRequested = false;
	public static boolean debugMode = false;

	public final void setChildrenVisible(int index, boolean visible) throws Exception
	{
		// The high 16 bits of data[index] give the index of a child list, and the high 16 bits of
		// that entry give the child count. The short cast makes values above 0x7FFF negative, and
		// a negative count runs no iterations.
		short child = (short)((data[index + 0] & 0xFFFF0000) >> 16);
		short childCount = (short)((data[child + 0] & 0xFFFF0000) >> 16);

		for (int i = 0; i < childCount; i++)
		{
			loadChildImages(readPacked(child, i), visible);
		}

	}

	public final void hideChildren(int index)
	{
		short child = (short)((data[index + 0] & 0xFFFF0000) >> 16);
		short childCount = (short)((data[child + 0] & 0xFFFF0000) >> 16);

		for (int i = 0; i < childCount; i++)
		{
			releaseChildImages(readPacked(child, i));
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
		currentFont = new BitmapFont()
		{
			public int red;
			public int green;
			public int blue;
			public int maxWidth;
			private final GameCanvas canvas;

			{
				this.canvas = GameCanvas.this;

			}

			public final void resetMaxWidth()
			{
				this.maxWidth = 0;
			}

			// Only the first argument matters: 0 selects the title sheet and anything else selects
			// the font sheet. Through setRgbColor, this means the red byte of the colour.
			public final void setFontSource(int mode, int unused1, int unused2)
			{
				if (mode == 0)
				{
					GameCanvas.setLoadingImage(GameCanvas.getTitleImage());
				}
				else
				{
					GameCanvas.setLoadingImage(GameCanvas.getFontImage());
				}

			}

			public final void setRgbColor(int rgb)
			{
				this.setFontSource(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
			}

			public final int measureWrapped(String text, int start, int length, int width, int spacing)
			{
				int pos = start;
				int end = start + length;
				int total = 0;
				this.maxWidth = 0;

				while (true)
				{
					if (pos < end && text.charAt(pos) == ' ')
					{
						pos++;
						continue;
					}

					if (pos >= end)
					{
						return total;
					}

					int last;
					int next;
					// The line grows a word at a time until the next word would pass width. The
					// loop below then trims it a character at a time until it fits.
					for (last = this.canvas.indexOfChar(text, pos, end, ' '); last < end - 1; last = next)
					{
						next = this.canvas.indexOfChar(text, last + 1, end, ' ');
						int w;
						if ((w = this.measureString(text, pos, next - pos)) > width)
						{
							break;
						}
					}

					int w;
					for (; (w = this.measureString(text, pos, last - pos)) > width; last--)
					{
						;
					}

					if (this.maxWidth < w)
					{
						this.maxWidth = w;
					}

					pos = last;
					// Every line adds lineHeight + spacing to the total, including the last one.
					// For example, 2 lines with spacing 1 give 26.
					total += this.lineHeight() + spacing;
				}

			}

			public final void drawWrapped(String text, int start, int length, int width, int x, int y, int flags, int spacing)
			{
				int pos = start;
				int end = start + length;

				// Bit 4 centres the block vertically and bit 8 aligns its bottom. Both are then
				// cleared, so drawString places each line from its top, while the horizontal bits
				// 1 and 2 are kept.
				if ((flags & 12) != 0)
				{
					int w = this.measureWrapped(text, start, length, width, spacing);
					if ((flags & 4) != 0)
					{
						y -= w >> 1;
					}
					else if ((flags & 8) != 0)
					{
						y -= w;
					}

					flags = flags & 3 | 0;
				}

				while (true)
				{
					if (pos < end && text.charAt(pos) == ' ')
					{
						pos++;
						continue;
					}

					if (pos >= end)
					{
						return;
					}

					int last;
					int next;
					for (last = this.canvas.indexOfChar(text, pos, end, ' '); last < end - 1; last = next)
					{
						next = this.canvas.indexOfChar(text, last + 1, end, ' ');
						int w;
						if ((w = this.measureString(text, pos, next - pos)) > width)
						{
							break;
						}
					}

					for (; this.measureString(text, pos, last - pos) > width; last--)
					{
						;
					}

					int lineEnd;
					// Trailing spaces are dropped from the drawn line, but pos still advances to
					// last.
					for (lineEnd = last; lineEnd >= pos && text.charAt(lineEnd - 1) == ' '; lineEnd--)
					{
						;
					}

					if (pos >= lineEnd)
					{
						return;
					}

					this.drawString(text, pos, lineEnd - pos, x, y, flags);
					pos = last;
					y += this.lineHeight() + spacing;
				}

			}

			public final void drawString(String text, int start, int length, int x, int y, int flags)
			{
				int width = this.measureString(text, start, length);
				int height = this.lineHeight();
				if ((flags & 1) != 0)
				{
					x -= width >> 1;
				}
				else if ((flags & 2) != 0)
				{
					x -= width;
				}

				if ((flags & 4) != 0)
				{
					y -= height >> 1;
				}
				else if ((flags & 8) != 0)
				{
					y -= height;
				}

				GameCanvas.screenGraphics.setClip(this.canvas.clipX, this.canvas.clipY, this.canvas.clipWidth, this.canvas.clipHeight2);
				GameCanvas.screenGraphics.setColor(this.red, this.green, this.blue);
				this.drawCharsAt(GameCanvas.screenGraphics, text, start, length, x, y, 20);
			}

			public final int measureString(String text, int start, int length)
			{
				return this.drawGlyphs(null, text.substring(start, start + length), 0, 0, -1);
			}

			public final int lineHeight()
			{
				// Lines are 12 px apart, while glyph cells are clipped to 9 px and drawn one pixel
				// lower.
				return 12;
			}

			public final void drawCharsAt(Graphics graphics, String text, int start, int length, int x, int y, int unused)
			{
				this.drawGlyphs(graphics, text.substring(start, start + length), x, y, 0);
			}

			// align == -1 only measures; align > 0 measures first, then draws centred on align
			public final int drawGlyphs(Graphics graphics, String text, int x, int y, int align)
			{
				++y;
				int clipX0 = 0;
				int clipY0 = 0;
				int clipW0 = 128;
				int clipH0 = 160;
				if (graphics != null)
				{
					clipX0 = graphics.getClipX();
					clipY0 = graphics.getClipY();
					clipW0 = graphics.getClipWidth();
					clipH0 = graphics.getClipHeight();
				}

				// The four glyph sheets load on first use, whether measuring or drawing. An
				// IOException is swallowed, so the sheets can stay null.
				if (GameCanvas.getTitleImage() == null)
				{
					try
					{
						GameCanvas.setTitleImage(Image.createImage("/fb.png"));
						GameCanvas.setFontImage(Image.createImage("/fbw.png"));
						GameCanvas.setIconImage(Image.createImage("/fb_ok.png"));
						GameCanvas.setCursorImage(Image.createImage("/fbw_ok.png"));
						GameCanvas.setLoadingImage(GameCanvas.getFontImage());
					}
					catch (IOException e)
					{
						;
					}
				}

				int measured = 0;
				int unusedA = 0;
				int unusedB = 0;
				int glyphWidth = 4;
				int lastIndex = text.length() - 1;
				int pass;
				if (align > 0)
				{
					pass = 0;
				}
				else
				{
					pass = 1;
				}

				for (int loop = 0; loop < 2; ++loop)
				{
					for (int index = 0; index <= lastIndex; ++index)
					{
						char ch;
						switch (ch = text.charAt(index))
						{
							case '!':
							case '\'':
							case '.':
							case ':':
							case ';':
							case 'I':
							case '|':
								glyphWidth = 1;
								break;
							case '"':
							case '+':
							case '-':
							case '1':
							case '<':
							case '=':
							case '>':
							case 'T':
							case '[':
							case '\\':
							case ']':
							case '^':
							case 'l':
								glyphWidth = 3;
								break;
							case '#':
							case '%':
							case '&':
							case '*':
							case 'M':
							case 'W':
							case 'm':
							case 'w':
							case 'x':
								glyphWidth = 5;
								break;
							case '(':
							case ')':
							case ',':
							case '`':
							case 'i':
							case 'j':
								glyphWidth = 2;
								break;
							case '@':
								glyphWidth = 8;
								break;
							case 'Ã':
							case 'Ò':
							case 'ã':
							case 'ò':
								glyphWidth = 3;
								break;
							case 'Æ':
							case 'Ì':
							case 'Ô':
							case 'Ø':
							case 'Ù':
							case 'Ú':
							case 'Û':
							case 'Þ':
							case 'æ':
							case 'ì':
							case 'ô':
							case 'ø':
							case 'ù':
							case 'ú':
							case 'û':
								glyphWidth = 5;
								break;
							case 'þ':
								glyphWidth = 6;
						}

						// Characters outside 32..128 and 192..255 are drawn as '?', but they keep
						// the width picked from the original character (4 unless listed above).
						if ((ch > 128 || ch < 32) && (ch <= 191 || ch >= 256))
						{
							ch = '?';
						}

						if (ch == 32)
						{
							if (pass != 0 && (pass == 0 || align != -1))
							{
								x += 4;
							}
							else
							{
								measured += 4;
							}
						}
						else
						{
							if (pass != 0 && align != -1)
							{
								// clipRect narrows the clip to a single glyph cell, so the sheet
								// image shows only that glyph. The saved clip must be restored
								// after every glyph, or later glyphs would be clipped away.
								graphics.clipRect(x, y, glyphWidth, 9);
								if (ch > 191)
								{
									Image image = GameCanvas.getBackgroundImage() == GameCanvas.getTitleImage() ? GameCanvas.getIconImage() : GameCanvas.getCursorImage();
									// Codes 192..255 index paletteA with a shifting offset:
									// 192..197 map to 32..37, 198..229 to 39..70, and 230..255 to
									// 72..97. For example, 200 maps to 200 - 159 = 41.
									if (ch < 198)
									{
										graphics.drawImage(image, x - GameCanvas.getPaletteA()[ch - 127 - 33], y, 0);
									}
									else if (ch < 230)
									{
										graphics.drawImage(image, x - GameCanvas.getPaletteA()[ch - 126 - 33], y, 0);
									}
									else
									{
										graphics.drawImage(image, x - GameCanvas.getPaletteA()[ch - 125 - 33], y, 0);
									}
								}
								else
								{
									graphics.drawImage(GameCanvas.getBackgroundImage(), x - GameCanvas.getPaletteB()[ch - 33], y, 0);
									graphics.setClip(clipX0, clipY0, clipW0, clipH0);
									// Underscore is drawn a second time 2 px further left, so it
									// covers more than one glyph cell.
									if (ch == 95)
									{
										graphics.clipRect(x - 2, y, glyphWidth, 9);
										graphics.drawImage(GameCanvas.getBackgroundImage(), x - GameCanvas.getPaletteB()[ch - 33] - 2, y, 0);
									}
								}

								graphics.setClip(clipX0, clipY0, clipW0, clipH0);
							}

							// Codes 'A'..'`' (upper case and a few symbols) advance one pixel more
							// than the rest. A space always advances 4.
							if (ch >= 'A' && ch <= '`')
							{
								if (pass != 0 && (pass == 0 || align != -1))
								{
									x += glyphWidth + 2;
								}
								else
								{
									measured += glyphWidth + 2;
								}
							}
							else if (pass != 0 && (pass == 0 || align != -1))
							{
								x += glyphWidth + 1;
							}
							else
							{
								measured += glyphWidth + 1;
							}
						}

						glyphWidth = 4;
					}

					if (pass != 0)
					{
						break;
					}

					x = align - (measured >> 1);
					pass = 1;
				}

				if (align != -1)
				{
					graphics.setClip(clipX0, clipY0, clipW0, clipH0);
				}

				return measured;
			}
		};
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
			controller = new AppController(new int[]
			{
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26000
			});
			this.screenWidth = 128;
			this.screenHeight = 160;
			this.clipX = 0;
			this.clipY = 0;
			this.clipWidth = this.screenWidth;
			this.clipHeight2 = this.screenHeight;
			this.moveSelectionUp();
			this.loadConfig();
			this.startGame2();
			this.initGraphics();
			this.paused = true;
			this.gameThread = new Thread(this);
			this.gameThread.start();
		}

		Display.getDisplay(midlet).setCurrent(this);
	}

	public final void stop()
	{
		if (this.paused)
		{
			this.tickState();
			this.safeUpdate();
			this.releaseGraphics();
			this.clearData();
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
		this.loadImageChild(20, false);
		this.loadImageChild(26, false);
		this.loadImageChild(30, false);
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

}
