package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Rendering helper class with clipping stack support.
 * Provides thin wrapper around Graphics with clip bounds management.
 */
public final class ClipRenderer extends GameScreen {

	/**
	 * Initializes the renderer for a new frame.
	 * Sets full-screen clip bounds and stores graphics context.
	 *
	 * @param graphicsContext graphics to render with
	 * @param width screen width
	 * @param height screen height
	 */
	public static final void beginFrame(Graphics graphicsContext, int width, int height) {
		// Reset clip to full screen bounds
		clipX = 0;
		clipY = 0;
		clipWidth = width;
		clipHeight = height;
		// Store graphics context (use provided or last used)
		graphics = (graphicsContext != null) ? graphicsContext : graphics;
		// Apply clip to graphics context if available
		if (graphics != null) {
			// With no graphics yet, the clip fields still reset but the stack depth is kept.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			clipStackSize = 0;
		}
	}

	/**
	 * Pushes current clip bounds onto the stack and sets new bounds.
	 *
	 * @param x new clip x
	 * @param y new clip y
	 * @param width new clip width
	 * @param height new clip height
	 */
	public static final void pushClip(int x, int y, int width, int height) {
		// Save current clip if stack has room
		if (clipStackSize < clipStack.length) {
			// The stack holds one entry. A second nested push saves nothing, so its pop restores
			// the outermost bounds and the outer pop finds the stack empty.
			clipStack[clipStackSize][0] = clipX;
			clipStack[clipStackSize][1] = clipY;
			clipStack[clipStackSize][2] = clipWidth;
			clipStack[clipStackSize][3] = clipHeight;
			clipStackSize += 1;
		}
		// Apply new clip bounds
		clipX = x;
		// The new bounds replace the old ones rather than intersecting them. They reach the
		// Graphics only at the next draw, since each draw method calls setClip.
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	/**
	 * Pops clip bounds from stack and restores previous values.
	 */
	public static final void popClip() {
		// Do nothing if stack empty
		if (clipStackSize == 0) {
			// An unmatched pop leaves the bounds unchanged.
			return;
		}
		// Pop and restore clip values
		clipStackSize -= 1;
		clipX = clipStack[clipStackSize][0];
		clipY = clipStack[clipStackSize][1];
		clipWidth = clipStack[clipStackSize][2];
		clipHeight = clipStack[clipStackSize][3];
	}

	/**
	 * Fills a rectangle with given color, respecting clip bounds.
	 *
	 * @param x left edge
	 * @param y top edge
	 * @param width rectangle width
	 * @param height rectangle height
	 * @param color color value
	 */
	public static final void fillRect(int x, int y, int width, int height, int color) {
		// Set fill color
		graphics.setColor(color);
		// Apply clip bounds to graphics context
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// Fill rectangle
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Draws rectangle outline with given color.
	 *
	 * @param x left edge
	 * @param y top edge
	 * @param width rectangle width
	 * @param height rectangle height
	 * @param color outline color
	 */
	public static final void drawRectangle(int x, int y, int width, int height, int color) {
		// Set draw color
		graphics.setColor(color);
		// Apply clip bounds
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// Draw rectangle outline
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * Draws line between two points with given color.
	 *
	 * @param fromX start x
	 * @param fromY start y
	 * @param toX end x
	 * @param toY end y
	 * @param color line color
	 */
	public static final void drawLine(int fromX, int fromY, int toX, int toY, int color) {
		// Set draw color
		graphics.setColor(color);
		// Apply clip bounds
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// Draw line
		graphics.drawLine(fromX, fromY, toX, toY);
	}

	/**
	 * Draws image with specified anchor alignment.
	 *
	 * @param image image to draw
	 * @param x x position
	 * @param y y position
	 * @param anchor anchor point (combination of Graphics constants)
	 */
	public static final void drawImageAnchored(Image image, int x, int y, int anchor) {
		// Get image dimensions
		int imageWidth = image.getWidth();
		// Bits 1, 8, 2 and 32 are Graphics.HCENTER, RIGHT, VCENTER and BOTTOM, so width 20 centred
		// at x 100 starts at 90. The image's own box is passed as the visible region.
		int imageHeight = image.getHeight();
		// Adjust x based on horizontal anchor
		if ((anchor & 1) != 0) {
			// Center horizontally
			x -= imageWidth >> 1;
		}else if ((anchor & 8) != 0) {
			// Right align
			x -= imageWidth;
		}
		// Adjust y based on vertical anchor
		if ((anchor & 2) != 0) {
			// Center vertically
			y -= imageHeight >> 1;
		}else if ((anchor & 32) != 0) {
			// Bottom align
			y -= imageHeight;
		}
		// Draw image as region (full image)
		drawImageRegion(image, x, y, x, y, imageWidth, imageHeight, false);
	}

	/**
	 * Draws an image, limited to a screen region intersected with the clip bounds.
	 *
	 * @param image image to draw
	 * @param dstX destination x
	 * @param dstY destination y
	 * @param srcX x of the visible region
	 * @param srcY y of the visible region
	 * @param width region width
	 * @param height region height
	 * @param transform true to draw the image horizontally mirrored
	 */
	public static final void drawImageRegion(Image image, int dstX, int dstY, int srcX, int srcY, int width, int height, boolean flipped) {
		// Clamp region to clip bounds
		if (srcX < clipX) {
			// Shrink width and move region start
			width -= (clipX - srcX);
			// srcX and srcY are screen coordinates: with clipX 0, srcX -5 and width 20 leave width
			// 15 starting at x 0.
			srcX = clipX;
		}
		// Clamp width to clip bounds
		if ((srcX + width) > (clipX + clipWidth)) {
			// With clip width 176, srcX 170 and width 20 trim to width 6.
			width = (clipX + clipWidth) - srcX;
		}
		// Clamp region vertically
		if (srcY < clipY) {
			// Shrink height and move region start
			height -= (clipY - srcY);
			srcY = clipY;
		}
		// Clamp height to clip bounds
		if ((srcY + height) > (clipY + clipHeight)) {
			height = (clipY + clipHeight) - srcY;
		}
		// Reject if region is empty
		if ((width <= 0) || (height <= 0)) {
			// A region wholly outside the clip draws nothing and leaves the Graphics clip
			// unchanged.
			return;
		}
		// Apply clipped bounds and draw
		graphics.setClip(srcX, srcY, width, height);
		// The Graphics clip stays at this region after return until the next draw resets it.
		// TRANS_MIRROR with TOP|LEFT puts the mirrored image in the same box as the unmirrored
		// one.
		if (flipped) {
			// Draw the whole image mirrored
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, dstX, dstY, Graphics.TOP | Graphics.LEFT);
		} else {
			// Draw image normally
			graphics.drawImage(image, dstX, dstY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final RenderHelper helper = new RenderHelper();

	/**
	 * Set by beginFrame. The draw methods use it without a null check, so a frame must begin with
	 * non-null graphics.
	 */
	public static Graphics graphics;

	// Current clip bounds
	private static int clipX, clipY, clipWidth, clipHeight;

	// Clip stack for save/restore
	private static int[][] clipStack = new int[1][4];
	private static int clipStackSize = 0;
}
