/*
 * Decodes a tree of script nodes from a binary stream and builds such nodes in code. `read` takes
 * a leading kind byte and fills the generic fields of an `ActionTask` (`value`, `extra`,
 * `arg1`–`arg4`, `mode`, `flag`, `repeat`, `name`, `text`, `target`, `children`), and what each
 * field means depends on that kind. Container kinds call `read` or `readChildren` again for each
 * child, and every decoded child points back to its container through `parent`. The static
 * factories build the same layouts without a stream, and `toBytes` writes kinds 1 and 66 back in
 * the layout `read` expects. Run state is a two-value flag: `finish` sets it and `reset` clears it
 * for the whole subtree.
 */
package app.script;

import game.Hero;
import game.Sprite;
import game.GameState;
import app.inventory.BaseItem;
import app.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class ScriptNode {
    public static byte TURN_CLOCKWISE = 1;
    public static byte TURN_ANTICLOCKWISE = 2;

    /**
     * Kind tag set by the constructor. It matches the byte that `read` dispatched on, and
     * `toBytes` uses it to choose a writer.
     */
    public int kind = -1;
    public Sprite target = null;
    public int value = -1;
    public int extra = -1;
    public short arg1 = -1;
    public short arg2 = -1;
    public short arg3 = -1;
    public short arg4 = -1;
    public byte mode = -1;
    public byte flag = -1;
    /**
     * Defaults to -2, unlike the other numeric fields, which start at -1.
     */
    public byte repeat = -2;
    
    protected int steps = 0;
    protected int second = 0;
    public ScriptNode[] children = null;
    /**
     * Set back to 0 by `reset`, together with the run state.
     */
    public int pass = 0;
    
    protected String name = null;
    protected String text = null;
    
    // 1 = finished, 2 = still running
    private int state = 2;
    protected ScriptNode parent = null;
    
    /**
     * Static, so it is shared by every node rather than held per node. Each kind 40 record with a
     * positive count replaces it, and a count of zero or less leaves the previous array in place.
     */
    protected static int[] indices = null;

    /**
     * These three are filled only by `createSpecial` for kind 41; `read` never sets them.
     */
    protected BaseItem source = null;
	protected Hero useTarget = null;
	protected Hero[] useTargets = null;

	public final boolean isFinished() {
		return (this.state == 1);
	}

	/**
	 * Walks the whole subtree, skipping null child slots, so a rerun starts every descendant
	 * unfinished with `pass` at 0.
	 */
	public final void reset() {
		state = 2;
		pass = 0;
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				if (children[i] != null) {
					children[i].reset();
				}
			}
		}
	}

	protected ScriptNode(int kind) {
		this.kind = kind;
	}

	
	/**
	 * Reads a short count and then that many nodes, all with the same parent. A count of zero or
	 * less gives null rather than an empty array. An IOException on the count also gives null,
	 * while a failed child becomes a null slot, because `read` catches its own errors.
	 */
	private static ScriptNode[] readChildren(DataInputStream in, ScriptNode parent) {
		try {
			final short count = in.readShort();
			if (count <= 0) {
				return null;
			}
			final ScriptNode[] children = new ScriptNode[count];
			for (int i = 0; i < count; i++) {
				children[i] = read(in, parent);
			}
			return children;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public abstract void execute();

	// Groups runs of equal bytes into one leaf node each
	public static ScriptNode[] fromBytes(byte[] value, Sprite sprite, short extra) {
		if (value == null || value.length == 0 || sprite == null) {
			return null;
		}
		final Vector<ScriptNode> nodes = new Vector<ScriptNode>();
		for (int i = 0; i < value.length; i++) {
			final byte b = value[i];
			short c = 1;

			// Moves `i` to the last byte of the run, so the outer `i++` starts on the next
			// different byte.
			while (i + 1 < value.length && b == value[i+1]) {
				i += 1;
				c++;
			}
			final ScriptNode n = ScriptNode.createWalk(sprite.typeId, b, c, b, extra);
			nodes.addElement(n);
		}
		if (nodes.isEmpty()) {
			return null;
		}
		final ScriptNode[] r = new ScriptNode[nodes.size()]; 
		nodes.copyInto(r);
		return r;
	}

	/**
	 * Returns null for a null stream, an unknown kind, or any exception, which is printed. On
	 * failure, the stream stays at whatever position the partial read reached.
	 */
	public static ScriptNode read(DataInputStream in, ScriptNode parent) {
		if (in == null) {
			return null;
		}
		try {
			final byte kind = in.readByte();
			ScriptNode n = null;
			switch (kind) {
			// Dialogue layout: `name`, then a selector byte in `arg1`. A selector of 1 is followed
			// by a `text` string, and any other selector by an `arg2` byte. `mode`, `flag` and
			// `repeat` come last. `writeDialogue` mirrors this order.
			case 1: {
				n = new ActionTask(1);
				n.name = in.readUTF();
				n.arg1 = in.readByte();
				if (n.arg1 == 1) {
					n.text = in.readUTF();
				} else {
					n.arg2 = in.readByte();
				}
				n.mode = in.readByte();
				n.flag = in.readByte();
				n.repeat = in.readByte();
				break;
			}
			case 2: {
				n = new ActionTask(2);
				// The count is a signed byte, so stored values above 127 read as negative and
				// leave `children` null.
				final byte count = in.readByte();
				ScriptNode[] children = null;
				if (count > 0) {
					children = new ScriptNode[count];
					for (int i = 0; i < count; i++) {
						children[i] = read(in, n);
					}
				}
				n.children = children;
				break;
			}
			case 3: {
				n = new ActionTask(3);
				n.name = in.readUTF();
				final short count = in.readShort();
				if (count > 0) {
					n.children = new ScriptNode[count];
					for (int i = 0; i < count; i++) {
						n.children[i] = read(in, n);
					}
				}
				break;
			}
			// The count is an int. Reading stops at the first child that decodes as null, so the
			// array can be shorter than the count, and even empty.
			case 4: {
				n = new ActionTask(4);
				final int count = in.readInt();
				if (count > 0) {
					final Vector<ScriptNode> read = new Vector<ScriptNode>();
					for (int i = 0; i < count; i++) {
						final ScriptNode child = read(in, n);
						if (child == null) {
							break;
						}
						read.addElement(child);
					}
					n.children = new ScriptNode[read.size()];
					read.copyInto(n.children);
				}
				break;
			}
			// Stream order is id, direction, tiles, facing, speed. `createWalk` then spreads these
			// over fields in a different order.
			case 5: {
				final short id = in.readShort();
				final byte direction = in.readByte();
				final short tiles = in.readShort();
				final byte facing = in.readByte();
				final short speed = in.readShort();
				n = createWalk(id, direction, tiles, facing, speed);
				break;
			}
			case 6: {
				final byte id = in.readByte();
				final byte direction = in.readByte();
				n = new ActionTask(6);
				n.mode = id;
				n.flag = direction;
				break;
			}
			case 7: {
				final byte cameraMode = in.readByte();
				final byte speed = in.readByte();
				final int x = in.readInt();
				final int y = in.readInt();
				final short id = in.readShort();
				final byte follow = in.readByte();
				n = new ActionTask(7);
				n.mode = cameraMode;
				// The signed speed byte goes through `UiUtils.toUnsigned` before it is widened
				// into `arg1`.
				n.arg1 = (short)UiUtils.toUnsigned(speed);
				n.value = x;
				n.extra = y;
				n.arg2 = id;
				n.flag = follow;
				break;
			}
			case 8: {
				final byte id = in.readByte();
				n = new ActionTask(8);
				n.mode = id;
				break;
			}
			// The map goes into `arg3`, with x and y in `arg1` and `arg2`, so the field order
			// differs from the stream order.
			case 9: {
				final short map = in.readShort();
				final short x = in.readShort();
				final short y = in.readShort();
				n = new ActionTask(9);
				n.arg3 = map;
				n.arg1 = x;
				n.arg2 = y;
				break;
			}
			case 10: {
				final short id = in.readShort();
				final short animation = in.readShort();
				n = new ActionTask(10);
				n.arg1 = id;
				n.arg2 = animation;
				n.mode = in.readByte();
				n.arg3 = in.readShort();
				// The two booleans are stored as 1 or 0. `createAnimation` uses `value` for its
				// mirrored flag.
				n.value = in.readBoolean() ? 1 : 0;
				n.extra = in.readBoolean() ? 1 : 0;
				final short count = in.readShort();
				if (count > 0) {
					n.children = new ScriptNode[count];
					for (int i = 0; i < count; i++) {
						n.children[i] = read(in, n);
					}
				}
				break;
			}
			case 12: {
				n = new ActionTask(12);
				n.mode = in.readByte();
				n.flag = in.readByte();
				break;
			}
			case 14: {
				n = new ActionTask(14);
				n.arg1 = in.readShort();
				n.mode = in.readByte();
				n.arg2 = in.readShort();
				n.arg3 = in.readShort();
				n.flag = in.readByte();
				n.repeat = in.readByte();
				// The two extra shorts are present only when `repeat` is 1, and the name string
				// follows either way.
				if (n.repeat == 1) {
					n.value = in.readShort();
					n.extra = in.readShort();
				}
				n.name = in.readUTF();
				break;
			}
			case 15: {
				n = new ActionTask(15);
				n.arg1 = in.readShort();
				n.mode = in.readByte();
				n.arg2 = in.readShort();
				n.flag = in.readByte();
				break;
			}
			// The subtype in `mode` picks the header. Subtype 0 reads only `flag`. Subtype 1 reads
			// a sprite id, looks it up through `GameState` at decode time, then reads `flag`. Any
			// other subtype reads neither. All subtypes then share the `repeat`, `value` and
			// child-list tail.
			case 16: {
				final byte type = in.readByte();
				n = new ActionTask(16);
				n.mode = type;
				switch (type) {
				case 0: {
					n.flag = in.readByte();
					break;
				}
				case 1: {
					n.arg1 = in.readShort();
					n.target = GameState.findEntryById(n.arg1);
					n.flag = in.readByte();
					break;
				}
				}
				n.repeat = in.readByte();
				n.value = in.readShort();
				n.children = readChildren(in, n);
				break;
			}
			case 17: {
				n = new ActionTask(17);
				final short count = in.readShort();
				// Unlike `readChildren`, a count of 0 gives an empty array, not null; only a
				// negative count leaves `children` null.
				if (count >= 0) {
					n.children = new ScriptNode[count];
					for (int i = 0; i < count; i++) {
						n.children[i] = read(in, n);
					}
				}
				break;
			}
			case 18: {
				n = new ActionTask(18);
				final short count = in.readShort();
				if (count >= 0) {
					n.children = new ScriptNode[count];
					for (int i = 0; i < count; i++) {
						n.children[i] = read(in, n);
					}
				}
				break;
			}
			case 19: {
				n = new ActionTask(19);
				n.children = readChildren(in, n);
				break;
			}
			case 20: {
				n = new ActionTask(20);
				n.children = readChildren(in, n);
				break;
			}
			case 24: {
				n = new ActionTask(24);
				break;
			}
			case 25: {
				n = new ActionTask(25);
				n.mode = in.readByte();
				// The count byte is converted with `UiUtils.toUnsigned` before the positive check.
				final int count = UiUtils.toUnsigned(in.readByte());
				if (count > 0) {
					n.children = new ScriptNode[count];
					for (int i = 0; i < count; i++) {
						n.children[i] = read(in,n);
					}
				}
				break;
			}
			case 26: {
				n = new ActionTask(26);
				n.name = in.readUTF();
				n.mode = in.readByte();
				break;
			}
			case 27: {
				n = new ActionTask(27);
				n.children = readChildren(in, n);
				break;
			}
			case 28: {
				n = new ActionTask(28);
				break;
			}
			case 31: {
				n = new ActionTask(31);
				n.arg1 = in.readShort();
				n.arg2 = in.readShort();
				n.arg3 = in.readShort();
				n.mode = in.readByte();
				n.flag = in.readByte();
				n.repeat = in.readByte();
				// `arg4` is read from a single byte here, while kind 69 reads it as a short.
				n.arg4 = in.readByte();
				n.children = readChildren(in, n);
				break;
			}
			case 32: {
				n = new ActionTask(32);
				n.arg1 = in.readShort();
				n.arg2 = in.readShort();
				n.arg3 = in.readShort();
				n.mode = in.readByte();
				n.flag = in.readByte();
				break;
			}
			case 34: {
				n = new ActionTask(34);
				n.mode = in.readByte();
				n.flag = in.readByte();
				break;
			}
			case 35: {
				n = new ActionTask(35);
				n.mode = in.readByte();
				n.flag = in.readByte();
				break;
			}
			case 36: {
				n = new ActionTask(36);
				n.arg1 = in.readShort();
				n.mode = in.readByte();
				n.arg2 = in.readShort();
				break;
			}
			case 37: {
				n = new ActionTask(37);
				n.mode = in.readByte();
				break;
			}
			case 38: {
				n = new ActionTask(38);
				n.arg1 = in.readShort();
				n.arg2 = in.readShort();
				n.mode = in.readByte();
				break;
			}
			case 39: {
				n = new ActionTask(39);
				n.name = in.readUTF();
				n.mode = in.readByte();
				n.flag = in.readByte();
				n.arg2 = in.readShort();
				n.arg3 = in.readShort();
				n.repeat = in.readByte();
				break;
			}
			case 40: {
				n = new ActionTask(40);
				final short count = in.readShort();
				if (count > 0) {
					// Writes the shared static array rather than a field of `n`, so the node
					// itself carries no data.
					indices = new int[count];
					for (int i = 0; i < count; i++) {
						indices[i] = in.readShort();
					}
				}
				break;
			}
			case 42: {
				n = new ActionTask(42);
				// The boolean is stored in `mode` as 1 or 0.
				n.mode = (byte) (in.readBoolean() ? 1 : 0);
				break;
			}
			case 43: {
				n = new ActionTask(43);
				n.arg1 = in.readShort();
				n.arg2 = in.readShort();
				n.children = readChildren(in, n);
				break;
			}
			case 44: {
				n = new ActionTask(44);
				break;
			}
			case 45: {
				n = new ActionTask(45);
				break;
			}
			case 46: {
				n = new ActionTask(46);
				break;
			}
			case 47: {
				n = new ActionTask(47);
				break;
			}
			case 48: {
				n = new ActionTask(48);
				n.arg1 = in.readShort();
				n.name = in.readUTF();
				n.text = in.readUTF();
				break;
			}
			case 49: {
				n = new ActionTask(49);
				n.name = in.readUTF();
				n.mode = in.readByte();
				n.children = readChildren(in, n);
				break;
			}
			case 50: {
				n = new ActionTask(50);
				break;
			}
			case 51: {
				n = new ActionTask(51);
				break;
			}
			case 52: {
				n = new ActionTask(52);
				break;
			}
			case 53: {
				n = new ActionTask(53);
				n.arg1 = in.readShort();
				break;
			}
			case 54: {
				n = new ActionTask(54);
				n.mode = in.readByte();
				n.flag = in.readByte();
				n.repeat = in.readByte();
				n.arg1 = in.readByte();
				break;
			}
			case 55: {
				n = new ActionTask(55);
				n.mode = in.readByte();
				n.flag = in.readByte();
				n.value = in.readInt();
				break;
			}
			case 56: {
				n = new ActionTask(56);
				break;
			}
			case 57: {
				n = new ActionTask(57);
				n.mode = in.readByte();
				n.flag = in.readByte();
				n.repeat = in.readByte();
				break;
			}
			case 58: {
				n = new ActionTask(58);
				break;
			}
			case 60: {
				n = new ActionTask(60);
				n.mode = in.readByte();
				n.flag = in.readByte();
				n.repeat = in.readByte();
				break;
			}
			case 61: {
				n = new ActionTask(61);
				n.name = in.readUTF();
				n.text = in.readUTF();
				n.value = in.readInt();
				break;
			}
			case 62: {
				n = new ActionTask(62);
				n.name = in.readUTF();
				n.text = in.readUTF();
				break;
			}
			case 63: {
				n = new ActionTask(63);
				n.mode = in.readByte();
				n.value = in.readBoolean() ? 1 : 0;
				break;
			}
			case 64: {
				n = new ActionTask(64);
				n.mode = in.readByte();
				n.flag = in.readByte();
				n.repeat = in.readByte();
				n.arg1 = in.readByte();
				n.arg2 = in.readByte();
				n.arg3 = in.readByte();
				n.arg4 = in.readByte();
				break;
			}
			case 65: {
				n = new ActionTask(65);
				n.mode = in.readByte();
				n.flag = in.readByte();
				break;
			}
			case 66: {
				n = new ActionTask(66);
				n.children = readChildren(in, n);
				break;
			}
			case 67: {
				n = new ActionTask(67);
				n.arg1 = in.readShort();
				break;
			}
			case 68: {
				n = new ActionTask(68);
				break;
			}
			case 69: {
				n = new ActionTask(69);
				n.arg1 = in.readShort();
				n.arg2 = in.readShort();
				n.arg3 = in.readShort();
				n.arg4 = in.readShort();
				break;
			}
			case 70: {
				n = new ActionTask(70);
				break;
			}
			case 71: {
				n = new ActionTask(71);
				n.mode = in.readByte();
				break;
			}
			default:
				// An unknown kind returns null without consuming any payload. An enclosing loop
				// then reads its next child from the bytes that follow the kind byte.
				return null;
			}
			// Every node decoded through the switch gets its parent here. Children decoded inside
			// a case were already handed `n` as their parent.
			n.parent = parent;
			return n;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Field mapping shared with `read` case 5 and `fromBytes`: `arg1` is the id, `arg2` the speed,
	 * `arg3` the tiles, `mode` the direction and `flag` the facing.
	 */
	public static ScriptNode createWalk(short id, byte direction, short tiles, byte facing, short speed) {
		ScriptNode n = new ActionTask(5);
		n.arg1 = id;
		n.arg2 = speed;
		n.arg3 = tiles;
		n.mode = direction;
		n.flag = facing;
		return n;
	}

	/**
	 * Builds kind 29, which `read` never decodes. The int arguments are narrowed to short or byte,
	 * so values outside those ranges wrap.
	 */
	public static ScriptNode createWithTarget(int arg2, int arg3, Sprite target, int arg1, int mode) {
		ScriptNode n = new ActionTask(29);
		n.arg1 = (short) arg1;
		n.arg2 = (short) arg2;
		n.arg3 = (short) arg3;
		n.target = target;
		n.mode = (byte) mode;
		return n;
	}

	/**
	 * Same fields as `read` case 15, except the sprite is attached directly as `target`, so `arg1`
	 * stays at -1.
	 */
	public static ScriptNode createStatChange(Sprite hero, byte stat, short amount, byte op) {
		ScriptNode n = new ActionTask(15);
		n.target = hero;
		n.mode = stat;
		n.arg2 = amount;
		n.flag = op;
		return n;
	}

	/**
	 * `loops` is narrowed to a byte in `mode`. `extra` is fixed at 0, whereas the decoded form
	 * reads it from the stream.
	 */
	public static ScriptNode createAnimation(Sprite sprite, int animation, int loops, int after,
			ScriptNode[] children, boolean mirrored) {
		ScriptNode n = new ActionTask(10);
		n.target = sprite;
		n.arg2 = (short) animation;
		n.mode = (byte) loops;
		n.arg3 = (short) after;
		
		n.children = children;
		n.value = mirrored ? 1 : 0;
		n.extra = 0;
		return n;
	}

	/**
	 * Produces the subtype-1 layout of kind 16 with `flag` fixed at 2, the comparison in `repeat`,
	 * and no children. The target is attached directly, so `arg1` stays at -1.
	 */
	public static ScriptNode createStatCheck(Hero target, byte mode, byte comparison, int value, ScriptNode[] patterns) {
		ScriptNode n = new ActionTask(16);
		n.target = target;
		n.mode = 1;
		n.flag = 2;
		n.repeat = comparison;
		n.value = value;
		n.children = null;
		return n;
	}

	/**
	 * Kind 26 with `mode` fixed at 0; the name is the only data carried.
	 */
	public static ScriptNode createMessage(String name, byte value) {
		ScriptNode n = new ActionTask(26);
		n.name = name;
		n.mode = 0;
		return n;
	}

	/**
	 * The given node is kept in the `parent` field, not added as a child, and `children` stays
	 * null.
	 */
	public static ScriptNode createWrapper(ScriptNode condition) {
		ScriptNode n = new ActionTask(28);
		n.parent = condition;
		return n;
	}

	/**
	 * `nodes` must not be null, or the loop throws. Non-null entries are re-parented to the new
	 * group.
	 */
	public static ScriptNode createGroup(ScriptNode[] nodes) {
		ScriptNode n = new ActionTask(27);
		n.children = nodes;
		for (int i=0;i<nodes.length;i++) {
			if (nodes[i] != null) {
				nodes[i].parent = n;
			}
		}
		return n;
	}

	/**
	 * Kind 41 exists only through this factory; `read` has no case for it.
	 */
	public static ScriptNode createSpecial(BaseItem item, Hero user,
			Hero target, Hero[] targets) {
		ScriptNode n = new ActionTask(41);
		n.source = item;
		n.target = user;
		n.useTarget = target;
		n.useTargets = targets;
		return n;
	}

	/**
	 * A kind 17 node with one kind 18 row per inner array. Neither the rows nor their nodes get a
	 * `parent` assigned. A null argument leaves `children` null.
	 */
	public static ScriptNode createGrid(ScriptNode[][] nodes) {
		ScriptNode n = new ActionTask(17);
		if (nodes != null) {
			n.children = new ScriptNode[nodes.length];
			for (int i=0;i<nodes.length;i++) {
				ScriptNode c = new ActionTask(18);
				c.children = nodes[i];
				n.children[i] = c;
			}
		}
		return n;
	}

	/**
	 * Kind 39 with `mode` 0 and `repeat` 1. `loops` is narrowed into `flag`, so values outside
	 * -128..127 wrap.
	 */
	public static ScriptNode createEffect(String name, short x, short y,
			int loops) {
		ScriptNode n = new ActionTask(39);
		n.name = name;
		n.mode = 0;
		n.flag = (byte)loops;
		n.arg2 = x;
		n.arg3 = y;
		n.repeat = 1;
		return n;
	}

	/**
	 * Only kinds 1 and 66 serialize. Every other kind, and any exception, gives null.
	 */
	public final byte[] toBytes() {
		try {
			switch (kind) {
			case 1 : {
				return writeDialogue();
			}
			case 66: {
				return writeGroup();
			}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private byte[] writeDialogue() throws IOException {
		ByteArrayOutputStream byteWriter = null;
		DataOutputStream out = null;
		try {
			byteWriter = new ByteArrayOutputStream();
			out = new DataOutputStream(byteWriter);
			out.writeByte(1);
			// A null name or text is written as an empty string. `arg1` and `arg2` are narrowed to
			// a byte, matching the byte reads in `read`.
			out.writeUTF(name == null ? "" : name);

			out.writeByte(arg1);
			if (arg1 == 1) {
				out.writeUTF(text == null ? "" : text);
			} else {
				out.writeByte(arg2);
			}
			out.writeByte(mode);
			out.writeByte(flag);
			out.writeByte(repeat);

			// The bytes are taken before the `finally` block closes the streams.
			return (byteWriter.toByteArray());
		} finally {
			UiUtils.closeOutput(byteWriter);
			UiUtils.closeOutput(out);
		}
	}

	private byte[] writeGroup() throws IOException {
		ByteArrayOutputStream byteWriter = null;
		DataOutputStream out = null;
		try {
			byteWriter = new ByteArrayOutputStream();
			out = new DataOutputStream(byteWriter);
			// Writes the kind 66 layout that `read` decodes through `readChildren`: a short count,
			// then each child's bytes back to back, with nested groups handled recursively.
			out.writeByte(66);
			if (children != null) {
				out.writeShort(children.length);
				for (int i = 0; i < children.length; i++) {
					// If a child's kind does not serialize, `toBytes` returns null and `write`
					// throws. The outer `toBytes` catches this, so the whole group then yields
					// null.
					byte[] data = children[i].toBytes();
					out.write(data);
				}
			} else {
				// A null child array is written as count 0, which `readChildren` decodes back to
				// null.
				out.writeShort(0);
			}

			return (byteWriter.toByteArray());
		} finally {
			UiUtils.closeOutput(byteWriter);
			UiUtils.closeOutput(out);
		}
	}

	public final void finish() {
		state = 1;
	}
}
