package unnamed;

/**
 * Sprite animation state machine.
 * Manages playback of sprite frames with position offsets, looping/reversal, and speed control.
 */
public final class SpriteAnimation {

	/**
	 * Draws the current animation frame at screen position (x, y).
	 * Each part of the frame sprite is drawn with its offset.
	 * Optionally flips horizontally.
	 *
	 * @param x screen x position
	 * @param y screen y position
	 * @param flipped true to draw horizontally mirrored
	 */
	public final void drawFrame(int x, int y, boolean flipped) {
		// Read frame index from animation data sequence
		int frame_index = GameCanvas.instance.readPacked(sequence, frame);
		// Frame header contains part/position table pointers
		int frame_header = GameCanvas.instance.data[frame_index + 1];
		// Extract high 16 bits: part table index
		short part_table;
		// The short cast makes a top half of 0x8000 or more negative, so table indexes must stay
		// below 32768. For example, a header of 0x00050012 gives part table 5 and position table
		// 18.
		part_table = (short) ((frame_header & 0xFFFF0000) >> 16);
		// Extract low 16 bits: position table index
		short position_table;
		position_table = (short) ((frame_header & 0xFFFF) >> 0);
		// Read number of parts from first element of part table
		short part_count = (short) ((GameCanvas.instance.data[part_table + 0] & 0xFFFF0000) >> 16);
		// Draw each part at its offset position
		for (int part = 0; part < part_count;part++ ) {
			// Skip disabled part (used when skipIndex set)
			if (part == skipIndex) {
				// The default skipIndex of -1 never equals a part number, so every part is drawn.
				continue;
			}
			// Get position data index for this part
			int position_index = GameCanvas.instance.readPacked(position_table, part);
			// Sprite record offset of this part
			int partSprite = GameCanvas.instance.readPacked(part_table, part);
			// Offset X from position data, upper 16 bits
			short offset_x;
			// Offsets are the signed 16-bit halves of one word, so 0xFFFE0003 gives offset_x -2
			// and offset_y 3.
			offset_x = (short) ((GameCanvas.instance.data[position_index + 0] & 0xFFFF0000) >> 16);
			// Offset Y from position data, lower 16 bits
			short offset_y;
			offset_y = (short) ((GameCanvas.instance.data[position_index + 0] & 0xFFFF) >> 0);
			// Draw part, flipped or normal, with offset applied
			if (flipped) {
				// Flipped: negate X offset
				GameCanvas.instance.pasteSpriteFlipped(partSprite, x - offset_x, y + offset_y);
			} else {
				// Normal: add X offset
				GameCanvas.instance.pasteSprite(partSprite, x + offset_x, y + offset_y);
			}
		}
	}

	/**
	 * Starts playback of an animation sequence.
	 * Resets frame counter, timer, and flag state.
	 *
	 * @param animIndex offset of the animation record in GameCanvas.data
	 * @param loop true to repeat at end
	 * @param reversed true to play backward
	 */
	public final void play(int animIndex, boolean loop, boolean reversed) {
		// Store animation index for later reference
		animationIndex = (short) animIndex;
		// Extract sequence reference from animation entry
		sequence = (short) ((GameCanvas.instance.data[animIndex + 0] & 0xFFFF0000) >> 16);
		// Store loop flag
		looping = loop;
		// Store reversed flag
		this.reversed = reversed;
		// Mark as playing
		playing = true;
		// Set speed multiplier to 1 (0x10000 in fixed point)
		speed = 65536;
		// Reset elapsed time accumulator
		elapsed = 0;
		// Start frame at 0 (or last if reversed)
		frame = 0;
		// If reversed, start at last frame
		if (this.reversed) {
			// Extract frame count from sequence
			short frame_count = (short) ((GameCanvas.instance.data[sequence + 0] & 0xFFFF0000) >> 16);
			// Set frame to last frame index
			frame = (byte) (frame_count - 1);
		}
	}

	/**
	 * Advances animation by the given time.
	 * When a frame time expires, advances to next/prev frame. Handles loop and playmode.
	 *
	 * @param delta time to advance, scaled by speed
	 * @param catchUp true to keep advancing until the elapsed time is below the current frame's
	 *              duration; false to advance at most one frame and cap the leftover time at 500
	 */
	public final void update(int delta, boolean catchUp) {
		// Only process if playing
		if (playing) {
			// Frame count from sequence header
			short frame_count = (short) ((GameCanvas.instance.data[sequence + 0] & 0xFFFF0000) >> 16);
			// Accumulate elapsed time scaled by speed
			elapsed += (delta * speed) >> 16;
			// Process frame advancement loop
			while (playing) {
				// Get current frame's sprite/position index
				int frame_index = GameCanvas.instance.readPacked(sequence, frame);
				// Read frame duration from frame data
				int duration = (GameCanvas.instance.data[frame_index + 0] & ~0) >> 0;
				// Wait if not enough time elapsed
				if (elapsed < duration) {
					// The shortfall stays in elapsed and counts toward the next call. Speed has
					// already scaled delta, so delta 40 at speed 32768 added 20.
					break;
				}
				// Subtract frame duration from accumulator
				elapsed -= duration;
				// Cap leftover time when advancing a single frame
				if (!catchUp && elapsed > 500) {
					// With catchUp off only one frame advances per call, so the leftover is capped
					// to stop a long stall from carrying over as a backlog of frames.
					elapsed = 500;
				}
				// Advance or reverse frame
				if (reversed) {
					// Reversed: decrement frame
					frame -= 1;
					// Check for start
					if (frame < 0) {
						// Jump to last frame
						frame = (byte) (frame_count - 1);
						// Stop if not looping
						if (!looping) {
							// A reversed run that does not loop stops on frame 0. Frame is a byte,
							// so only frames 0 to 127 can be reached.
							frame = 0;
							playing = false;
						}
					}
				}else {
					// Forward: increment frame
					frame += 1;
					// Check for end
					if (frame >= frame_count) {
						// Reset to first frame
						frame = 0;
						// Stop if not looping
						if (!looping) {
							// A forward run that does not loop stops on its last frame, not on
							// frame 0. The next update with playing false clears elapsed.
							frame = (byte) (frame_count - 1);
							playing = false;
						}
					}
				}
				// Advance at most one frame unless catchUp is set
				if (!catchUp) {
					// With catchUp set the loop runs until the remaining time is shorter than the
					// current frame, so a looping sequence needs some nonzero duration or this
					// never exits.
					break;
				}
			}
		}else {
			// Reset accumulator when not playing
			elapsed = 0;
		}
	}

	// Current frame index
	public byte frame;
	// Animation playing state
	public boolean playing;
	// Current animation playback speed as 16.16 fixed point (65536 = 1.0x)
	public int speed;
	// Loop flag for current playback
	public boolean looping;
	// Reverse flag for current playback
	public boolean reversed;
	// Accumulated elapsed time (scaled by speed)
	public short elapsed;
	// Offset of the animation's sequence record in GameCanvas.data
	public short sequence;
	// Offset of the animation record in GameCanvas.data
	public short animationIndex;
	// Skip index for temporary part hiding (-1 means none)
	public byte skipIndex = -1;
}
