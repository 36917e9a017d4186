package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MIDlet {@link Canvas} that forwards platform callbacks (paint, visibility, size changes)
 * to {@link GameMidlet}. Also provides static soft-key label management and a
 * latched key-input model.
 */
public class GameScreen extends Canvas {
	private static int crcTable[];

	public GameScreen() {
		super();
		// Creates a back-buffered image if the display doesn't provide double-buffering.
		if (!isDoubleBuffered()) {
			// The buffer is sized from the static fields at construction (176 by 208 unless they
			// were changed first), and sizeChanged rebuilds it at the new size.
			backBuffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = backBuffer.getGraphics();
		}
		setFullScreenMode(true);
		// Builds the CRC-32 lookup table once.
		if (crcTable == null) {
			crcTable = new int[256];
			int value, bit;
			for (int index = 256; --index >= 0;) {
				value = index;
				// Eight shifts per entry, one per bit, with the reflected CRC-32 polynomial, so
				// entry 1 becomes 0x77073096.
				for (bit = 8; --bit >= 0;)
					if ((value & 1) != 0)
						value = 0xedb88320 ^ (value >>> 1);
					else
						value >>>= 1;
				crcTable[index] = value;
			}
		}
	}

	/**
	 * Called by MIDP when the screen size changes.
	 */
	public final void sizeChanged(int newWidth, int newHeight) {
		// The sizes are stored before notifying so that the state change sees them.
		screenWidth = newWidth;
		screenHeight = newHeight;
		if (backBuffer != null) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = backBuffer.getGraphics();
		}
		// Notify the MIDlet of the size change.
		GameMidlet.changeState(4);
	}

	/**
	 * Called when the canvas becomes visible; notifies the MIDlet.
	 */
	public final void showNotify() {
		GameMidlet.changeState(3);
	}

	/**
	 * Called when the canvas is hidden; notifies the MIDlet.
	 */
	public final void hideNotify() {
		GameMidlet.changeState(1);
	}

	/**
	 * Renders into the back buffer if one exists, requests a repaint and
	 * spins until paint() has run.
	 */
	public final void repaintAndWait() {
		if (backBuffer != null)
			GameMidlet.instance.onRender(bufferGraphics);
		// The flag is set before repaint() so that a paint() running at once cannot clear it first
		// and leave the wait below spinning forever.
		repaintPending = true;
		repaint();
		// There is no timeout: this returns only after paint() runs, so it blocks while the canvas
		// is not being painted.
		while (repaintPending)
			Thread.yield();
	}

	/**
	 * Draws the back buffer if one exists, otherwise renders the frame directly.
	 */
	public final void paint(Graphics gfx) {
		if (backBuffer != null) {
			// Back-buffered: blit the backbuffer.
			gfx.drawImage(backBuffer, 0, 0, 0);
		} else {
			// No back buffer: render directly.
			bufferGraphics = gfx;
			// bufferGraphics refers to the paint graphics only while onRender runs and is cleared
			// afterwards, so it is not kept past paint().
			GameMidlet.instance.onRender(gfx);
			bufferGraphics = null;
		}
		repaintPending = false;
	}

	/**
	 * Sets up the soft-key action type and label arrays, and resets state.
	 * {@code actionTypes[i]} selects which soft key entry i binds to; {@code actionTexts[i]} is its label.
	 */
	public static final void setActionTables(byte[] actionTypes, String[] actionTexts) {
		// Indexes are cleared first so that none left from the previous tables points into the new
		// ones.
		resetSoftKeys();
		GameScreen.actionTypes = actionTypes;
		selectionTexts = actionTexts;
	}

	/** Binds the entry at this index to the soft key its action type selects. */
	public static final void assignSoftKey(int index) {
		// Type 0 binds the left soft key, types 1 and 2 both bind the right one, and other values
		// bind nothing. A later entry of the same type replaces an earlier one.
		switch (actionTypes[index]) {
			case 0:
				leftSoftKeyIndex = index;
				break;
			case 1:
				rightSoftKeyIndex = index;
				break;
			case 2:
				rightSoftKeyIndex = index;
				break;
		}
	}

	/** We reset the indexes to default. */
	public static final void resetSoftKeys() {
		selectedIndex = -1;
		pendingSoftKeyIndex = -1;
		leftSoftKeyIndex = -1;
		rightSoftKeyIndex = -1;
	}

	/** Moves the pending soft key selection into selectedIndex. */
	public static final void commitPending() {
		// With nothing pending this sets selectedIndex to -1, so a selection lasts only until the
		// next commit.
		selectedIndex = pendingSoftKeyIndex;
		pendingSoftKeyIndex = -1;
	}

	/** Always returns true. */
	public static final boolean isActive() {
		return true;
	}

	/** Gets the label of the left or right soft key, or null if none is bound. */
	public static final String getSoftLabel(boolean isRightSoftKey) {
		// Returns null when no labels are set, when the key is unbound, or when its index is past
		// the labels.
		int index;
		return selectionTexts != null
				? (((index = (!isRightSoftKey) ? leftSoftKeyIndex : rightSoftKeyIndex) >= 0) && (index < selectionTexts.length))
						? selectionTexts[index]
						: null
				: null;
	}

	/**
	 * Only the lower bound is checked, so an index at or past the label count throws.
	 */
	public static final String getLabel(int index) {
		return (selectionTexts != null) ? ((index >= 0) ? selectionTexts[index] : null) : null;
	}

	/**
	 * Latches the accumulated key events into the firedKeys/releasedKeys fields,
	 * so keys queued since the last latch become visible together, then clears
	 * the accumulators.
	 */
	public static final void latchKeys() {
		// Latch accumulated press/release bitmasks for this frame.
		firedKeys = keysAccumulated;
		// A key pressed and released between latches appears in both firedKeys and releasedKeys
		// and is dropped from currentPressedKeys, while held keys stay set. For digit 5 that bit
		// is 16 << 5 = 512.
		releasedKeys = keysReleased;
		keysAccumulated = 0;
		keysReleased = 0;
		currentPressedKeys &= ~releasedKeys;  // Remove released keys from current state.
		recentPlatformKeyCode = 0;
		anyKeyPressed = false;
	}

	/** Records the pressed key's bit and, for soft keys, the pending selection. */
	public final void keyPressed(int platformKeyCode) {
		int keyBit;
		// An unrecognised key gives 0, which leaves all the state below unchanged.
		if ((keyBit = toKeyBit(platformKeyCode)) != 0) {
			anyKeyPressed = true;
			recentPlatformKeyCode = platformKeyCode;
		}
		// 131072 takes the pending selection from the left soft key, while 262144 and 1048576 both
		// take it from the right one. An unbound key (-1) leaves the pending selection as it was.
		if (keyBit == 131072) {
			if (leftSoftKeyIndex != -1) {
				pendingSoftKeyIndex = leftSoftKeyIndex;
			}
		} else if ((keyBit == 262144)) {
			if (rightSoftKeyIndex != -1) {
				pendingSoftKeyIndex = rightSoftKeyIndex;
			}
		} else if (keyBit == 1048576) {
			if (rightSoftKeyIndex != -1) {
				pendingSoftKeyIndex = rightSoftKeyIndex;
			}
		}
		keysAccumulated |= keyBit;
		currentPressedKeys |= keyBit;
	}

	/** Records the released key's bit. */
	public final void keyReleased(int keyCode) {
		keysReleased |= toKeyBit(keyCode);
	}

	/**
	 * Translates a J2ME platform key code to a key bitmask.
	 * Priority: specific codes first, then standard ASCII (0-9, *, #),
	 * then getGameAction() for standard game actions (UP/DOWN/LEFT/RIGHT/FIRE).
	 * Returns 0 for unrecognised keys.
	 */
	private final int toKeyBit(int code) {
		if (code == 0)
			return 0;
		if (code == -21 || code == 21)
			return 262144;
		if (code == -22 || code == 22)
			return 131072;
		if (code == -23 || code == 23)
			return 524288;
		if (code == -8)
			return 1048576;
		// -10 is dropped here rather than passed to getGameAction.
		if (code == -10)
			return 0;
		if (code == -23) {
			return 65536;
		}
		if (code == 20 || code == -20)
			return 65536;
		// Digits map to bits 4 to 13 ('0' is 16, '9' is 8192) and '*' and '#' to bits 14 and 15.
		// Directions use bits 0 to 3, FIRE bit 16 and the special codes bits 17 to 20, so each key
		// has its own bit.
		if ((code >= 48) && (code <= 57))
			return 16 << (code - 48);
		if (code == 42)
			return 16384;
		if (code == 35)
			return 32768;
		// getGameAction throws IllegalArgumentException for a code that is not a valid key. Such
		// codes, and game actions other than the five below, map to 0.
		try {
			final int action = getGameAction(code);
			switch (action) {
				case Canvas.UP:
					return 1; // UP
				case Canvas.DOWN:
					return 2; // DOWN
				case Canvas.LEFT:
					return 4; // LEFT
				case Canvas.RIGHT:
					return 8; // RIGHT
				case Canvas.FIRE:
					return 65536; // FIRE
			}
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			// If the key isn't recognized, handle it gracefully without crashing
		}
		return 0;
	}

	/**
	 * Loads a binary resource from the midlet JAR into a byte array.
	 * Returns null if the resource doesn't exist.
	 */
	public static final byte[] loadResource(String name) throws IOException {
		// Prefix with '/' so the resource is found relative to the JAR root.
		if (name.indexOf('/') != 0)
			name = new StringBuffer().append("/").append(name).toString();
		// The name now starts with '/', so lookup starts at the JAR root whichever class is used;
		// here it is String.
		final Class classObj = name.getClass();
		// The reason why we use int when the stream returns byte, is because the stream
		// must return -1 when we can't read it anymore.
		// so int is the best suitable variable.
		int nextByte = 0;
		// Stays null when the resource is missing.
		byte[] data = null;
		InputStream inStream = null;
		if ((inStream = classObj.getResourceAsStream(name)) != null) {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
			while ((nextByte = inStream.read()) >= 0)
				byteStream.write(nextByte);
			inStream.close();
			data = byteStream.toByteArray();
			byteStream.close();
		}
		return data;
	}
	// Rendering surfaces:
	// bufferGraphics : graphics of the back buffer, or the paint() graphics while rendering directly.
	// backBuffer : back-buffer image, created when the display isn't double-buffered.
	// repaintPending : flag to synchronise repaintAndWait() spin-loop.
	private static Graphics bufferGraphics = null;
	private static Image backBuffer = null;
	private static boolean repaintPending;
	// Logical screen width, updated by sizeChanged().
	public static int screenWidth = 176;
	// Logical screen height, updated by sizeChanged().
	public static int screenHeight = 208;
	// Action type of each soft key entry.
	private static byte[] actionTypes;
	// Label of each soft key entry.
	private static String[] selectionTexts;
	// The index the right softkey uses for understanding its table contents case.
	private static int rightSoftKeyIndex = -1;
	// The index the left softkey is using for understanding its tablecontents case.
	private static int leftSoftKeyIndex = -1;
	// Soft key entry index committed by commitPending().
	public static int selectedIndex = -1;
	// Index chosen by the softkey being pressed.
	private static int pendingSoftKeyIndex = -1;
	// Press bitmask latched by latchKeys().
	public static int firedKeys;
	// Release bitmask latched by latchKeys(); its bits are cleared from currentPressedKeys.
	public static int releasedKeys;
	// Bits set on keyPressed, cleared in latchKeys() once the keys are released.
	private static int currentPressedKeys;
	// Bit-set corresponding to keys that got pressed so far (OR'ed from keyPressed).
	private static int keysAccumulated;
	// Bit-set corresponding to keys that got released so far (OR'ed from keyReleased).
	private static int keysReleased;
	// Platform key code of the last recognized key press since latchKeys().
	private static int recentPlatformKeyCode;
	// Whether any recognized key was pressed since latchKeys().
	private static boolean anyKeyPressed;
}
