/*
 * Plays a sequence of AnimationFrame references, holding each for its own delay in ticks while a
 * per-tick dx and dy add up into a running offset. read builds the sequence, advance is called
 * once per tick to step time and handle looping, and paint or getCurrentFrame expose the frame at
 * the current position. A frameIndex of -1 marks a finished run, and the last frame keeps being
 * shown.
 */
package app.anim;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.util.UiUtils;

public final class AnimationPlayer {
    /**
     * A value of -1 means loop forever; read sets this value and setLoopCount can change it.
     */
    private int loopCount = 0;
    private byte[] dx = null;
    private byte[] dy = null;
    private byte[] delays = null;
    private int offsetX = 0;
    private int offsetY = 0;
    private AnimationFrame[] frames = null;
    private int frameIndex = 0;
    private int tick = 0;
    private int loops = 0;
    private boolean mirrored = false;
    
    public final void reset() {
        // tick and the accumulated offsets keep their values.
        frameIndex = 0;
        loops = 0;
    }
    
	public final void advance() {
		if (frameIndex < 0) {
			return;
		}
		
		offsetX += dx[frameIndex];
		offsetY += dy[frameIndex];
		++tick;
		// A frame stays for its delay plus one tick. With delay 2 the tick goes 1, 2, then 3,
		// which exceeds 2, and the index moves on.
		if (tick > UiUtils.toUnsigned((int) delays[frameIndex])) {
			tick = 0;
			++frameIndex;
		}
		if (frameIndex >= frames.length) {
			// loops counts restarts, so a loopCount of 2 plays the frames three times before
			// frameIndex becomes -1.
			if (loopCount == -1 || loops < loopCount) {
				frameIndex = 0;
				++loops;
			} else {
				// Finished.
				frameIndex = -1;
			}
		}
	}
	
	public final void paint(final Graphics g, final int x, final int y) {
		if (frameIndex == -1) {
			frames[frames.length - 1].paint(g, x, y, mirrored);
		} else {
			frames[frameIndex].paint(g, x, y, mirrored);
		}
	}
	
	public final AnimationFrame getCurrentFrame() {
		if (null == frames || frameIndex < -1 || frameIndex >= frames.length) {
			return null;
		}

		if (frameIndex == -1) {
			return frames[frames.length - 1];
		}
		
		return frames[frameIndex];
	}
	
	public final void read(final DataInputStream in, final AnimationSet animSet) {
		try {
			// Layout is a signed short frame count, then per frame an unsigned frame id, a delay
			// byte and dx and dy bytes. Frame ids are resolved through the set, so its frames must
			// be read first.
			final int size = in.readShort();
			if (size <= 0) {
				return;
			}
			
			loopCount = -1;
			delays = new byte[size];
			dx = new byte[size];
			dy = new byte[size];
			frames = new AnimationFrame[size];
			for (int i = 0; i < size; ++i) {
				final int frameId = UiUtils.toUnsigned((int) in.readByte());
				frames[i] = animSet.getFrame(frameId);
				delays[i] = in.readByte();
				dx[i] = in.readByte();
				dy[i] = in.readByte();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public final int getFrameIndex() {
		return frameIndex;
	}
	
	public final void setFrameIndex(final int index) {
		this.frameIndex = index;
	}
	
	public final void setLoopCount(final int count) {
		this.loopCount = count;
	}
	
	public final int getLoopCount() {
		return loopCount;
	}
	
	public final AnimationPlayer copy() {
		// The new player shares the frame, delay and offset arrays with this one, so only the
		// position and counters are separate; mirrored is not carried over.
		AnimationPlayer player = new AnimationPlayer();
		player.loopCount = loopCount;
		player.dx = dx;
		player.dy = dy;
		player.delays = delays;
		player.offsetX = offsetX;
		player.offsetY = offsetY;
		player.frameIndex = frameIndex;
		player.tick = tick;
		player.loops = loops;
		player.frames = frames;
		return player;
	}

	public final void setMirrored(final boolean mirrored) {
		this.mirrored = mirrored;
	}
	
	public final boolean isFinished() {
		return loopCount < 0 || frameIndex == -1;
	}
	
	public final boolean isMirrored() {
		return mirrored;
	}
}
