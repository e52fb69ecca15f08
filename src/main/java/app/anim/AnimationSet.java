/*
 * Loads a named animation resource and holds the three tables it defines: sprite sheets by index,
 * frames by id, and sequences by id. The file is read in that order because each later section
 * resolves ids against tables already filled: frames look up sheets and sequences look up frames.
 * load first asks GameState for a set that is already loaded, and sheets are likewise taken from
 * GameState before being read from a file. getSequence hands out copies, so each caller gets its
 * own playback position.
 */
package app.anim;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import app.util.UiUtils;
import game.GameState;

public final class AnimationSet {
	public String name = null;
	/**
	 * Keyed by Short, whereas frames and sequences use Integer keys. Lookups must build the same
	 * wrapper type, because a Short and an Integer never compare equal.
	 */
	private Hashtable frameSets = null;
	private Hashtable frames = null;
	private Hashtable sequences = null;
	
	private AnimationSet(final String name) {
		this.name = name;
		frameSets = new Hashtable();
		frames = new Hashtable();
		sequences = new Hashtable();
	}
	
	public final AnimationFrame getFrame(final int index) {
		return (AnimationFrame) frames.get(new Integer(index));
	}
	
	public final SpriteFrames getFrameSet(final short frameSetId) {
		Object o = frameSets.get(new Short(frameSetId));
		if (null == o) {
			return null;
		}
		
		return (SpriteFrames) o;
	}
	
	public final AnimationPlayer getSequence(final int index) {
        AnimationPlayer result = (AnimationPlayer) sequences.get(new Integer(index));
        if (null != result) {
            // The copy shares frame data but has its own position, so one stored sequence can
            // drive several players.
            return result.copy();
        }
        
        return null;
	}
	
	private void readSequences(final DataInputStream in) throws IOException {
		// Layout is an unsigned count, then per sequence an unsigned id followed by the player
		// record; a repeated id replaces the earlier entry.
		final int cntSequences = UiUtils.toUnsigned((int) in.readByte());
		if (cntSequences <= 0) {
			return;
		}
		
		int sequenceId = 0;
		AnimationPlayer sequence = null;
		for (int i = 0; i < cntSequences; ++i) {
			sequence = new AnimationPlayer();
			sequenceId = UiUtils.toUnsigned(in.readByte());
			sequence.read(in, this);
			sequences.put(new Integer(sequenceId), sequence);
		}
	}
	
	private void readFrames(final DataInputStream in) throws IOException {
		// Same shape as the sequence section: an unsigned count, then an id byte before each frame
		// record.
		final int cntFrames = UiUtils.toUnsigned(in.readByte());
		if (cntFrames <= 0) {
			return;
		}
		
		AnimationFrame frame = null;
		int frameId = 0;
		for (int i = 0; i < cntFrames; ++i) {
			frame = new AnimationFrame();
			frameId = UiUtils.toUnsigned((int) in.readByte());
			frame.read(in, this);
			frames.put(new Integer(frameId), frame);
		}
	}
	
	public final SpriteFrames getSpriteOf(final String name) {
		if (null == name || name.trim().length() == 0) {
			return null;
		}
		
		// Linear search over the sheets; the first one with an equal name wins, and a blank name
		// returns null at once.
		Enumeration e = frameSets.elements();
		SpriteFrames result = null;
		while (e.hasMoreElements()) {
			result = (SpriteFrames) e.nextElement();
			if (result.name.equals(name)) {
				return result;
			}
		}
		
		return null;
	}
	
	public static AnimationSet load(final String name) {
		AnimationSet result = GameState.findResource(name);
		if (null != result) {
			return result;
		}

		return loadFile(name);
	}
	
	private static AnimationSet loadFile(final String name) {
		if (null == name || name.trim().length() == 0) {
			return null;
		}
		
    	// Resources live at /ani/<name>.ani on the class path.
    	final String path = "/ani/" + name + ".ani";
    	InputStream in = null;
    	DataInputStream din = null;
    	in = "".getClass().getResourceAsStream(path);
    	if (null == in) {
    		return null;
    	}

    	try {
    		din = new DataInputStream(in);
        	
        	AnimationSet animSet = new AnimationSet(name);
        	
        	// Frame/sprite sets.
        	int cntFrameSets = UiUtils.toUnsigned(din.readByte());
        	if (cntFrameSets > 0) {
        		int sheetIndex = 0;
        		String spriteName = null;
        		SpriteFrames sprites = null;
            	for (int i = 0; i < cntFrameSets; ++i) {
            		// Each sheet entry is an unsigned index plus a UTF name. A sheet that cannot
            		// be found or loaded is skipped, so frames that refer to that index receive
            		// null from getFrameSet.
            		sheetIndex = UiUtils.toUnsigned(din.readByte());
            		spriteName = din.readUTF();
            		
            		// Try to find loaded version of sprite.
            		sprites = GameState.findSprite(spriteName);
            		if (null == sprites) {
            			sprites = SpriteFrames.load(spriteName);
            		}
            		if (null != sprites) {
            			animSet.frameSets.put(new Short((short) sheetIndex), sprites);
            		}
            	}
        	}
        	
        	// Frames.
        	animSet.readFrames(din);
        	
        	// Sequences.
        	animSet.readSequences(din);
        	
        	return animSet;
    	} catch (Exception e) {
    		// Any read error prints the trace and falls through to return null, after the finally
    		// block closes both streams.
    		e.printStackTrace();
    	} finally {
    		UiUtils.closeInput(in);
    		UiUtils.closeInput(din);
    	}

		return null;
	}
}
