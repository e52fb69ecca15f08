/*
 * Base for drawable map objects, holding pixel position, visibility and blocking flags, and an
 * animation picked from an AnimationSet by sequence number. Directions are codes 0 to 3, which
 * moveBy maps to +x, -x, +y and -y. toDirectionIndex turns a code into a sequence number, adding 4
 * when axis is false, and setDirection restarts the animation only when that sequence changes.
 * Sprites also link into a doubly linked list that sortByY orders by posY.
 */
package game;

import app.anim.AnimationPlayer;
import app.anim.AnimationSet;
import app.script.ScriptNode;
import javax.microedition.lcdui.Graphics;
import main.GameScreen;

public abstract class Sprite {
	public boolean visible = true;
	public boolean blocking = false;
	public boolean enabled = true;
	public String name = null;
	
	public AnimationSet animationSet = null;
	public AnimationPlayer animation = null;
	
	public int facing = 0;
	public int savedFrame = 0;
	public short typeId = -1;
	public byte kind = 1;
	// step distance used by move(byte)
	private byte stepSize = 4;
	
	public String label = "";
	
	public int type = -1;
	public byte speed = 2;
	public int posX = 0;
	public int posY = 0;
	
	public int width = 0;
	public int height = 0;
	public boolean highlighted = false;
	public boolean locked = false;
	
	public Sprite prev = null;
	public Sprite next = null;
	
	public boolean fixed = false;
	
	/**
	 * Directions in the cyclic order that turn walks: by moveBy's codes these are -y, +x, +y, -x,
	 * so clockwise from 3 gives 0.
	 */
	private static byte[] order = { 3, 0, 2, 1 };
	
	/**
	 * Every sprite starts 20 wide and 50 tall, and draw uses width for culling.
	 */
	public Sprite(byte type) {
		this.type = type;
		width = 20;
		height = 50;
	}
	
	public void draw(Graphics g, int x, int y) {
		if(null == animation)
			return;
		
		// Draws only when the anchor lies less than half a width beyond either side, and between 0
		// and screenHeight + 50 vertically. With width 20 and a screen width of 240, x from -9 to
		// 249 draws.
		if((x
				> -(width / 2))
				&& x < (GameScreen.screenWidth + (width / 2))
				&& y > 0 
				&& y < (GameScreen.screenHeight + 50)) {
			animation.paint(g, x, y);
		}
	}
	
	public final void loadAnimationSet() {
		animationSet = AnimationSet.load(name);
	}
	
	/**
	 * A missing sequence clears animation and leaves facing alone. Otherwise facing takes the
	 * sequence number, playback restarts, and highlighted sets mirroring.
	 */
	public final void setAnimation(int seq, int loopCount) {
		if(null == animationSet)
			return;
			
		AnimationPlayer anim = animationSet.getSequence(seq);

		if(null == anim) {
			animation = anim;
		} else {
			facing = seq;
			animation = anim;
			animation.reset();
			animation.setLoopCount(loopCount);
			animation.setMirrored(highlighted);
		}
	}
	
	public final void tick() {
		if(null != animation) {
			animation.advance();
		}
	}
	
	public final boolean isAnimationDone() {
		if(null == animation)
			return true;
		else
			return animation.isFinished();
	}
	
	public final void move(byte dir) {
		moveBy(dir, stepSize);
	}
	
	/**
	 * Codes outside 0..3 leave the position unchanged.
	 */
	public final void moveBy(byte dir, short amount) {
		switch (dir) {
			case 0: {
				posX = posX + amount;
				break;
			}
			case 1: {
				posX = posX - amount;
				break;
			}
			case 2: {
				posY = posY + amount;
				break;
			}
			case 3: {
				posY = posY - amount;
				break;
			}
		}
	}
	
	public final int getFrameIndex() {
		if(animation == null) {
			return -1;
		}

		return animation.getFrameIndex();
	}
	
	public final void setFrame(int index) {
		if(animation == null) {
			return;
		}

		animation.setFrameIndex(index);
	}
	
	/**
	 * Returns the player's loop count, not a frame total.
	 */
	public final int getFrameCount() {
		if(animation == null)
			return -1;
		else
			return animation.getLoopCount();
	}
	
	public final void setDirection(byte dir, boolean facing) {
		setDirection(dir, facing, false);
	}
	
	/**
	 * axis true keeps codes 0..3 and false shifts them to 4..7, so code 2 becomes 6; any other
	 * code gives -1.
	 */
	public static int toDirectionIndex(int wantDir, boolean axis) {
		int dir = -1;
		switch (wantDir) {
			case 0: {
				dir = 0; break;
			}
			case 2: {
				dir = 2; break;
			}
			case 3: {
				dir = 3; break;
			}
			case 1: {
				dir = 1; break;
			}
			default: return -1;
		}
		if(!axis) {
			dir += 4;
		}
		return dir;
	}
	 
	/**
	 * override forces a restart even when facing already matches. Without an AnimationSet, or with
	 * an unknown code, nothing changes. The loop count is set to -1.
	 */
	public final void setDirection(byte wantDir, boolean axis, boolean override) {
		if(null == animationSet) return;
		int dir = toDirectionIndex(wantDir, axis);
		if(dir < 0)
			return;
		if(facing != dir || override) {
			setAnimation(dir, -1);
		}
	}
	
	public final void setSpeed(byte value) {
		if(value < 0 || value > 4) {
			return;
		}
		this.speed = value;
	}
	
	/**
	 * Swaps 0 with 1 and 2 with 3; anything else gives 4.
	 */
	public static byte opposite(int dir) {
		switch (dir) {
			case 0:{
			    return 1;
			}
			case 1:{
			    return 0;
			}
			case 2:{
			    return 3;
			}
			case 3:{
			    return 2;
			}
			default: return 4;
		}
	}
	
	/**
	 * Integer division rounds toward zero, so posX -5 gives tile 0, not -1.
	 */
	public final int getTileX() {
		return posX / 16;
	}
	
	public final int getTileY() {
		return posY / 16;
	}

	public final void clearAnimation() {
		animationSet = null;
		animation = null;
	}
	
	/**
	 * Finds dir in order and steps one place forward for clockwise or one place back for
	 * anticlockwise, wrapping at the ends, so 1 clockwise wraps to 3. An unknown dir or action
	 * gives 4.
	 */
	public static byte turn(byte dir, byte action) {
		int index = 0;
		for (; index < order.length; index++) {
			if(dir == order[index]) {
				break;
			}
		}
		if(index >= order.length)
			return 4;

		if(action == ScriptNode.TURN_CLOCKWISE) {
			index = (index + 1) % order.length;
			return order[index];
		} else if(action == ScriptNode.TURN_ANTICLOCKWISE) {
			index = ((index - 1) + order.length) % order.length;
			return order[index];
		} else {
			return 4;
		}
	}

	/**
	 * Moves sp to its place in a list ordered by ascending posY and returns the head, which may be
	 * new. sp is first unlinked from its neighbours. It then goes before the head if its posY is
	 * no greater, otherwise before the first later node whose posY is at least its own, otherwise
	 * at the tail. A null sp returns head unchanged, and a null head returns sp alone.
	 */
	public static Sprite sortByY(Sprite head, Sprite sp) {
		if(null == head
			|| null == sp) {
			if(null == sp) {
				return head;
			}
		} else if(head == sp) {
			if(null != head.next) {
				if(head.next.posY < head.posY) {
					return sortByY(head.next, head);
				} else {
					return head;
				}
			} else {
				return head;
			}
		}
		Sprite iter = sp;
		if(null != iter.prev) {
			iter.prev.next = iter.next;
		}
		if(null != iter.next) {
			iter.next.prev = iter.prev;
		}
		iter.next = null;
		iter.prev = null;
		if(null == head) {
			return sp;
		}
		if(sp.posY <= head.posY && sp != head) {
			head.prev = sp;
			sp.next = head;
			return sp;
		}
		iter = head;
		while(null != iter.next) {
			if(sp.posY <= iter.next.posY) {
				sp.next = iter.next;
				iter.next.prev = sp;
				iter.next = sp;
				sp.prev = iter;
				return head;
			}
			iter = iter.next;
		}
		sp.prev = iter;
		iter.next = sp;
		return head;
	}
}
