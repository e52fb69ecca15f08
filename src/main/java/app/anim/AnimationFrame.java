/*
 * Describes one animation frame as a list of parts, each a region of a SpriteFrames sheet placed
 * at a signed byte offset with its own transform. read fills the parallel arrays from a stream and
 * resolves each part's sheet through the AnimationSet, so that set's sheets must already be
 * registered. paint then draws every part relative to an anchor point, and can mirror the frame
 * horizontally. The hit flag is only stored and reported.
 */
package app.anim;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import app.util.UiUtils;

public final class AnimationFrame {
    /**
     * Parallel arrays indexed by part number; all stay null until read finds at least one part.
     */
    private SpriteFrames[] parts = null;
    private byte[] partIds = null;
    private byte[] offsetX = null;
    private byte[] offsetY = null;
    private byte[] transforms = null;
    private boolean hitFrame = false;
    
    public final void paint(final Graphics g, final int x, final int y, final boolean mirror) {
        if (null == partIds || null == parts) {
            return;
        }
        
    	int dstX = 0;
    	for (int i = 0; i < parts.length; ++i) {
    		if (mirror) {
                // Mirroring needs the part's width, so the id is first resolved to a record index.
                // An unknown id stops drawing this part and every later one.
                final int partId = parts[i].indexOfId(UiUtils.toUnsigned(partIds[i]));
                if (partId < 0 || partId >= parts[i].getWidths().length) {
                    return;
                }
                // Reflects the part about x: with x 100, offset 10 and width 20 it starts at 70,
                // covering 70 to 90 instead of 110 to 130.
                dstX = x - offsetX[i] - parts[i].getWidth(partId);
            } else {
    			dstX = x + offsetX[i];
    		}
    		parts[i].paint(g, UiUtils.toUnsigned(partIds[i]), dstX, y + offsetY[i], mirror, transforms[i]);
    	}
    }
    
    public final void read(final DataInputStream in, final AnimationSet animSet) {
    	try {
    		hitFrame = in.readBoolean();
    		
    		// Record layout is the hit flag, then an unsigned part count, then per part an id, a
    		// sheet index, x and y offsets and a transform code.
    		final int numParts = UiUtils.toUnsigned(in.readByte());
    		if (numParts <= 0) {
    			return;
    		}
    		
    		int frameSetId = 0;
    		partIds = new byte[numParts];
    		parts = new SpriteFrames[numParts];
        	offsetX = new byte[numParts];
        	offsetY = new byte[numParts];
        	transforms = new byte[numParts];
        	
    		for (int i = 0; i < numParts; ++i) {
    			partIds[i] = in.readByte();
    			frameSetId = UiUtils.toUnsigned(in.readByte());
    			parts[i] = animSet.getFrameSet((short) frameSetId);
    			offsetX[i] = in.readByte();
    			offsetY[i] = in.readByte();
    			
    			// Codes 1 to 5 map to Sprite transforms; any other value means no transform.
    			switch (in.readByte()) {
    			case 1: transforms[i] = Sprite.TRANS_MIRROR; break;
    			case 2: transforms[i] = Sprite.TRANS_MIRROR_ROT180; break;
    			case 3: transforms[i] = Sprite.TRANS_ROT90; break;
    			case 4: transforms[i] = Sprite.TRANS_ROT180; break;
    			case 5: transforms[i] = Sprite.TRANS_ROT270; break;
    			default: transforms[i] = Sprite.TRANS_NONE; break;
    			}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

	public final boolean isHitFrame() {
		return hitFrame;
	}
}
