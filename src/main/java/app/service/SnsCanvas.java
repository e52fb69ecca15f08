/*
 * Shows a full-screen social panel for a game on a MIDP canvas. It has collapsible pages built
 * from a bundled ini file, a login form, a score and rating view, player and game lists, a comment
 * board and a detail view, all filled from form-encoded HTTP replies. Pages, rows and items are
 * Hashtables keyed by single letters; the new*Item helpers build them, and paint, drawPage and
 * drawRow read them back. Input handlers on the event thread only set pendingAction, state,
 * popupItem or alertText, and the next paint resolves focus moves through onItemActivated. The
 * worker thread in run() then does the network or dialog step chosen by state, turns the reply
 * into new rows and resets state to 0.
 */
package app.service;

import net.HttpRequest;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Only one instance exists: show() creates it lazily and keeps it in the static instance field, so
 * later calls reuse its pages, login state and built rows. Many flags hold the literals "y", "n"
 * or single-letter actions and are compared with ==, so new code must store those same literals,
 * not strings built at run time, or the comparisons stop matching.
 */
public final class SnsCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Base URL of the service, set by loadConfig; getPageUrl appends apiPath to it for any page
	 * without its own URL.
	 */
	private String serverHost = "";
	private String apiPath = "portal/sns";
	public static SnsCanvas instance = null;
	private MIDlet midlet;
	private int leftSoftKey;
	private int rightSoftKey;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Passed to HttpRequest.execute. It starts from the stored account flag, and performRequest
	 * flips it after a transport error, so every later request keeps the other mode.
	 */
	private static boolean secure = false;
	private String gameCode;
	private String appId;
	private String ropCode = "10";
	/**
	 * Drives both the worker loop in run() and the repaint loop in show(); handleAction("!") and
	 * openUrl clear it to leave the panel.
	 */
	private static boolean running = false;
	private static Display display;
	/**
	 * Screen that run() puts back on the display once its loop ends.
	 */
	private static Displayable returnScreen;
	private static String httpMethod = "POST";

	/**
	 * Ordered page list: index 0 is the "top" logo page, then one page per ini column line, then
	 * the version page "b". Menu keys: F title, G command, A already loaded, B open, C always
	 * open, D needs login, E fetched along with other commands, j own URL, S the Vector of rows.
	 */
	private Vector pages = new Vector();

	private final Font plainFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final Font underlineFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	private final Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	/**
	 * Sentinel colour: fillBox and drawBox skip any box in this colour, so items built with it
	 * draw only their text or image.
	 */
	private int transparentColor = 0xffffffff;
	/**
	 * Ten palette entries from the colors setting, used by index across the class (for example 0
	 * background, 1 text, 6 links, 7 footer).
	 */
	private int[] colors;
	private Image logoImage = null;
	private Image progressImage = null;
	/**
	 * Height of the tallest of the three fonts plus 2 px; every text row and each keyboard scroll
	 * step uses it.
	 */
	private int lineHeight = 0;
	/**
	 * Total height of all pages measured by the last paint; scrolling is clamped against it.
	 */
	private int contentHeight = 0;
	/**
	 * Running y offset while paint walks the pages; each row is drawn at scrollY + paintY, and
	 * drawPopup keeps its own local copy.
	 */
	private int paintY = 0;
	/**
	 * Height of the soft-key bar at the bottom, and of the popup's title and button bars.
	 */
	private int footerHeight = 0;
	private String userName = "";
	private String password = "";
	/**
	 * Filled from the userinfo reply. Once it is non-empty, requests send key instead of u and p,
	 * and the login page switches to its read-only view.
	 */
	private String sessionKey = "";
	private String userId;
	private static String maskedPassword = "******";
	/**
	 * Focused row or item, compared by identity with the entries of itemList.
	 */
	private Hashtable selectedItem = null;
	/**
	 * Selectable rows and items in paint order, rebuilt on a paint where pendingAction is 4. Only
	 * rows that reach the screen are painted, so only their items get into this list.
	 */
	private Vector itemList;
	/**
	 * Touch rectangles parallel to itemList: entry i holds x in T, y in c, width in l and height
	 * in k for itemList entry i.
	 */
	private Vector hitAreas;
	/**
	 * Holds "n" only between a pointer press that reached the page and its release. "y" stops
	 * pointerReleased from selecting, for example after a drag, a popup tap or a dismissed alert.
	 */
	private String touchActive = "n";
	/**
	 * Page index of the focused item. onItemActivated sets it during paint and each key press
	 * clears it to -1; run() uses it to pick the page and URL of a request.
	 */
	private int selectedIndex = -1;

	/**
	 * Work for the next paint: 1 down, 2 up, 3 fire, 6 right, 7 left, 4 rebuild itemList and
	 * hitAreas, 5 collecting during that rebuild, -1 nothing.
	 */
	private byte pendingAction = 0;

	/**
	 * Time of the last key press; onItemActivated acts on a navigation only once keyRepeatDelay ms
	 * have passed since then.
	 */
	private long lastKeyTime = 0;
	private long keyRepeatDelay = 100;

	/**
	 * Vertical offset of the page list: 0 at the top, negative when scrolled down.
	 */
	private int scrollY = 0;

	private static Hashtable cache = null;

	/**
	 * Worker task chosen by input: 1 open a page, 2 or 8 text input, 3 rate, 4 run a command, 5
	 * change the comment page, 6 open a URL, 7 open an entry, 9 create an account. While it is not
	 * 0, key and pointer input is ignored and paint shows a busy message.
	 */
	private byte state = 0;

	/**
	 * These items are kept in fields so that later code can change their text, x position or
	 * option in place: login fields, the show/hide password toggle, the five rating labels, the
	 * comment paging links and the comment input link.
	 */
	private Hashtable userNameItem = null;
	private Hashtable passwordItem = null;
	private Hashtable plogItem = null;
	private Hashtable toggleItem = null;
	private Hashtable passwordLabelItem = null;
	private Hashtable star1Item = null;
	private Hashtable star2Item = null;
	private Hashtable star3Item = null;
	private Hashtable star4Item = null;
	private Hashtable star5Item = null;
	private Hashtable nextPageItem = null;
	private Hashtable prevPageItem = null;
	private Hashtable firstPageItem = null;
	private Hashtable lastPageItem = null;
	private Hashtable inputItem = null;

	/**
	 * Message box drawn over everything; the next key press or tap clears it.
	 */
	private String alertText = null;

	/**
	 * Open dialog panel built by newPanelItem, or null. It is static, so a panel left open is
	 * still there on the next call to show().
	 */
	private static Hashtable popupItem = null;

	/**
	 * "y" when the popup fills the screen, "n" when it takes three quarters; the popup title bar
	 * or the pound key toggles it.
	 */
	private String expanded = null;

	private int panelWidth = 0;
	private int panelHeight = 0;

	/**
	 * Set by showAndWait and cleared by commandAction, which releases the worker thread waiting on
	 * the text box.
	 */
	private boolean dialogOpen = false;

	private TextBox textBox;

	private Command okCommand;
	private Command cancelCommand;
	private Command sendCommand;

	/**
	 * Command that closed the last text box; run() uses it to tell saving, sending and cancelling
	 * apart.
	 */
	private Command lastCommand;

	private String partnerId = "0";
	private String userAgent = "";

	/**
	 * Width of the longer login label plus 5 px; both edit fields start just right of it so the
	 * two rows line up.
	 */
	private int labelWidth = 0;

	private String urlToOpen = "";

	/**
	 * Static "y" until the notice popup has been shown once; showFirstHint turns it to "n".
	 */
	private static String showHint = "y";

	private int pointerStartY;
	private int dragDelta;

	/**
	 * Selects the left footer label in paint: 1 and 2 pick other strings, any other value the back
	 * label.
	 */
	public static byte hintMode = 0;

	private static boolean logEnabled = false;
	private static boolean keepLooping = true;

	private static boolean fullScreen = true;

	/**
	 * Built once per process: e is the name shown at the right of the footer, f the action "&"
	 * that footer key runs, j the URL it opens.
	 */
	private static Hashtable partnerInfo = null;

	private Hashtable settings = null;
	private Vector strings = null;
	private Vector columns = null;

	/**
	 * Characters that urlEncode copies unchanged: ASCII letters, digits and space - _ . *, with
	 * space turned into '+'.
	 */
	private static boolean[] safeChars;
	/**
	 * Platform encoding from microedition.encoding, or UTF-8 when that property is unset or blank;
	 * urlEncode falls back to it.
	 */
	private static String encoding = "";
	static {
		safeChars = new boolean[256];
		for (int i = 'a'; i <= 'z'; i++)
			safeChars[i] = true;
		for (int i = 'A'; i <= 'Z'; i++)
			safeChars[i] = true;
		for (int i = '0'; i <= '9'; i++)
			safeChars[i] = true;
		safeChars[' '] = true;
		safeChars['-'] = true;
		safeChars['_'] = true;
		safeChars['.'] = true;
		safeChars['*'] = true;
		if ((encoding = System.getProperty("microedition.encoding")) == null
				|| encoding.trim().length() == 0) {
			encoding = "UTF-8";
		}
	}

	/**
	 * A width or height of 0 means the canvas size is used instead. loadConfig must run before any
	 * item is built, because labels read strings and colors. lastPageItem must exist before
	 * nextPageItem, whose x is derived from it.
	 */
	private SnsCanvas(MIDlet midlet, String gameCode, String appId,
			String ropCode, int width, int height, int leftSoftKey,
			int rightKey) {
		setFullScreenMode(fullScreen);
		this.midlet = midlet;
		this.gameCode = gameCode;
		this.appId = appId;
		this.ropCode = ropCode;

		this.screenWidth = width;
		this.screenHeight = height;

		if (this.screenWidth == 0)
			this.screenWidth = getWidth();
		if (this.screenHeight == 0)
			this.screenHeight = getHeight();

		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightKey;

		// Account array: index 0 user name, 1 password, 4 the stored secure flag as text; run()
		// also checks index 2 after creating an account.
		String[] accountInfo = AppUtil.loadAccount(this.midlet, this.gameCode);

		this.userName = accountInfo[0];
		this.password = accountInfo[1];

		if (accountInfo[4] != null && accountInfo[4].toLowerCase().equals("true"))
			secure = true;
		httpMethod = AppUtil.httpMethod;

		AppUtil.loadDeviceInfo(this.midlet);
		this.userAgent = AppUtil.userAgent;
		this.partnerId = AppUtil.partnerId;

		loadConfig();

		this.logoImage = loadImage("/sns_logo.png");
		this.progressImage = loadImage("/sns_pb.png");

		// Example: fonts 13, 14 and 12 px high give lineHeight 14 + 2 = 16 and footerHeight 18.
		this.lineHeight = Math.max(lineHeight, boldFont.getHeight());
		this.lineHeight = Math.max(lineHeight, underlineFont.getHeight());
		this.lineHeight = Math.max(lineHeight, plainFont.getHeight());

		this.lineHeight += 2;

		this.footerHeight = (lineHeight + 2);

		newLabelItem("y",
				strings.elementAt(28).toString(),
				plainFont.getHeight() / 2, "x", "", "1", "", underlineFont,
				colors[6], transparentColor, transparentColor);
		plogItem = newLabelItem("y", "[" + strings.elementAt(0) + "]", 0,
				"q", "plog", "1", "", underlineFont, colors[6],
				transparentColor, transparentColor);
		toggleItem = newLabelItem("y", "（"
				+ strings.elementAt(1) + "）", 0, "o", "n", "1", "",
				underlineFont, colors[6], transparentColor, transparentColor);

		// The five rating labels share one row from star5 to star1, each step being the width of
		// "5" plus the unit string plus 5 px. Example: a 30 px label puts them at x 5, 40, 75, 110
		// and 145. The option of each label is the score that state 3 sends.
		star5Item = newLabelItem(
				"y",
				"5" + strings.elementAt(4),
				5, "p", "5", "1", "", underlineFont, colors[6], transparentColor,
				transparentColor);
		star4Item = newLabelItem(
				"y",
				"4" + strings.elementAt(4),
				5 + underlineFont
						.stringWidth("5" + strings.elementAt(4))
						+ 5, "p", "4", "1", "", underlineFont, colors[6],
				transparentColor, transparentColor);
		star3Item = newLabelItem("y",
				"3" + strings.elementAt(4), 5 + underlineFont
						.stringWidth("5"
								+ strings.elementAt(4))
						+ 5 + underlineFont
						.stringWidth("5"
								+ strings.elementAt(4))
						+ 5, "p", "3", "1", "", underlineFont, colors[6],
				transparentColor, transparentColor);
		star2Item = newLabelItem("y",
				"2" + strings.elementAt(4), 5 + underlineFont
						.stringWidth("5"
								+ strings.elementAt(4))
						+ 5 + underlineFont
						.stringWidth("5"
								+ strings.elementAt(4))
						+ 5 + underlineFont
						.stringWidth("5"
								+ strings.elementAt(4))
						+ 5, "p", "2", "1", "", underlineFont, colors[6],
				transparentColor, transparentColor);
		star1Item = newLabelItem("y",
				"1" + strings.elementAt(4), 5 + underlineFont
						.stringWidth("5"
								+ strings.elementAt(4))
						+ 5 + underlineFont
						.stringWidth("5"
								+ strings.elementAt(4))
						+ 5 + underlineFont
						.stringWidth("5"
								+ strings.elementAt(4))
						+ 5 + underlineFont
						.stringWidth("5"
								+ strings.elementAt(4))
						+ 5, "p", "1", "1", "", underlineFont, colors[6],
				transparentColor, transparentColor);

		// Action n with this exact object makes onItemActivated open a send text box for a new
		// comment instead of an edit box.
		inputItem = newLabelItem("y", "["
				+ strings.elementAt(3) + "]", plainFont
				.getHeight() / 2, "n", "", "1", "", underlineFont, colors[6],
				transparentColor, transparentColor);
		// Paging links for the comment list, with option V holding a list offset in steps of 5.
		// Only lastPageItem gets a lasting x here; the "gc" reply code moves first, prev and the
		// page number each time a comment page arrives.
		firstPageItem = newLabelItem("y", "["
				+ strings.elementAt(5) + "]", 0, "s", "0", "1", "",
				underlineFont, colors[6], transparentColor, transparentColor);
		lastPageItem = newLabelItem(
				"y",
				"["
						+ strings.elementAt(6) + "]",
				screenWidth
						- 3
						- underlineFont.stringWidth("["
								+ strings.elementAt(6) + "]"), "s", "0", "1", "",
				underlineFont, colors[6], transparentColor, transparentColor);
		// Example: lastPageItem at x 200 and "[>]" 15 px wide put nextPageItem at 200 - 15 - 2 =
		// 183.
		nextPageItem = newLabelItem("y", "[>]",
				Integer.parseInt(lastPageItem.get("T").toString())
						- underlineFont.stringWidth("[>]") - 2, "s", "5", "1",
				"", underlineFont, colors[6], transparentColor, transparentColor);
		prevPageItem = newLabelItem("y", "[<]", 0, "s", "0", "1", "",
				underlineFont, colors[6], transparentColor, transparentColor);

		// Takes the wider of the name label and the password label. Example: 40 px and 52 px give
		// 52, and with the 5 px gap labelWidth is 57.
		this.labelWidth = plainFont.stringWidth(getSetting("idName")
				+ ":");
		if (plainFont.stringWidth(getSetting("idName")
				+ ":") < plainFont
				.stringWidth(strings
						.elementAt(9).toString() + ":")) {
			this.labelWidth = plainFont.stringWidth(
					strings.elementAt(9)
							.toString() + ":");
		}

		this.labelWidth += 5;

		// okCommand and sendCommand share a label but are different objects; run() tells them
		// apart by identity.
		this.okCommand = new Command(
				strings.elementAt(7).toString(),
				Command.OK, 0);
		this.sendCommand = new Command(strings.elementAt(
				7).toString(), Command.OK, 0);
		this.cancelCommand = new Command(strings
				.elementAt(8).toString(), Command.BACK,
				1);

		this.expanded = "n";

		updatePanelSize();

		buildAllPages();

		// Built only on the first construction, because the field is static.
		if (partnerInfo == null) {
			String cpName = getSetting("cpname");
			String cpUrl = getSetting("cpurl");
			String amp = "&";

			partnerInfo = new Hashtable();
			partnerInfo.put("e", cpName);
			partnerInfo.put("f", amp);
			partnerInfo.put("j", cpUrl);
		}
	}

	/**
	 * Reads /snsInfo.ini split on CRLF. Lines after [Settings] are key=value pairs, and every
	 * column line is kept in order for buildAllPages. Lines after [Language] go into strings in
	 * file order, so each strings.elementAt(n) in this class depends on that order. A read or
	 * parse error keeps whatever was gathered before it.
	 */
	private void loadConfig() {
		settings = new Hashtable();
		strings = new Vector();
		columns = new Vector();
		try {
			String input = AppUtil.readResource("/snsInfo.ini");
			int type = 0;
			String[] lines = AppUtil.split(input, "\r\n");
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				if (line == null || line.equals(""))
					continue;

				if (line.indexOf("[Settings]") >= 0) {
					type = 1;
				} else if (line.indexOf("[Language]") >= 0) {
					type = 2;
				} else {
					switch (type) {
					case 1: {
						// Settings
						int pos = line.indexOf("=");
						// A line without '=' is skipped; only the first '=' splits, so a value may
						// contain more of them.
						if (pos >= 0) {
							String key = line
									.substring(
											0,
											pos);
							String value = line
									.substring(
											pos + 1,
											line.length());
							// column appears many times, so it goes into a list, where settings
							// would keep only the last one.
							if (key.equals("column")) {
								this.columns
										.addElement(value);
							} else {
								settings.put(
										key,
										value);
							}
						}
					}
						break;
					case 2: {
						// Language
						this.strings
								.addElement(line);
					}
						break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			// handle exceptions silently
		}

		// With key1 set, the host comes from AppUtil.decode, keyed by the snsVer setting;
		// otherwise it comes from the SERVER application property.
		if (!getSetting("key1").equals(""))
			serverHost = AppUtil.decode("gamestudio"
					+ settings.get("snsVer"), getSetting("key1"));
		else
			serverHost = midlet.getAppProperty("SERVER");
		if (getSetting("showMsg").equals("n"))
			showHint = "n";

		// The array is allocated before the check, so without a usable colors setting every entry
		// stays 0.
		colors = new int[10];
		String[] colorStr = null;
		if (!getSetting("colors").equals("")) {
			// The setting must hold exactly ten decimal integers separated by commas. Any other
			// count returns early with all zeros, while an entry that is not a number throws out
			// of the constructor.
			if ((colorStr = AppUtil.split(getSetting("colors"), ",")).length != colors.length)
				return;
			for (int i = 0; i < colorStr.length; i++) {
				colors[i] = Integer.parseInt(colorStr[i]);
			}
		}
	}

	/**
	 * Recomputes the popup size. Example: a 240x320 screen gives 180x240 collapsed and 236x316
	 * expanded. It also sets touchActive to "y", so the tap that toggled the size selects nothing
	 * on release.
	 */
	private void updatePanelSize() {
		touchActive = "y";
		if (expanded == "y") {
			this.panelWidth = this.screenWidth - 4;
			this.panelHeight = this.screenHeight - 4;
		} else {
			this.panelWidth = this.screenWidth / 4 * 3;
			this.panelHeight = this.screenHeight / 4 * 3;
		}
	}

	/**
	 * Popup keys: P panel type ("3" is drawn and handled), X title, g and h left button label and
	 * action, e and f right button label and action, S paragraph lines, i optional image, j URL
	 * for "&". drawPopup sets k to the content height, and the scroll code uses c as the scroll
	 * offset.
	 */
	private static Hashtable newPanelItem(String id, String title,
			String leftLabel, String leftAction, String rightLabel, String rightAction,
			Vector lines, Image image, int offset, String paramUrl) {
		Hashtable item = new Hashtable();
		item.put("P", id);
		item.put("X", title);
		item.put("e", rightLabel);
		item.put("f", rightAction);
		item.put("g", leftLabel);
		item.put("h", leftAction);
		item.put("S", lines);
		if (image != null)
			item.put("i", image);
		item.put("k", new Integer(0));
		item.put("c", new Integer(0));
		item.put("j", paramUrl);
		return item;
	}

	/**
	 * Label keys: P "J", R "y" when it can take focus, S text, T x, U action letter for
	 * onItemActivated, V option for that action, W vertical alignment for alignOffset, X extra
	 * text (text box title or alert text), Y font, Z text colour, a background, b border.
	 */
	private static Hashtable newLabelItem(String exist, String text,
			int startPaintX, String action, String option, String floating, String useItem,
			Font font, int fontColor, int backColor, int lineColor) {
		Hashtable item = new Hashtable();
		item.put("P", "J");
		item.put("R", exist);
		item.put("S", text);
		item.put("T", new Integer(startPaintX));
		item.put("U", action);
		item.put("V", option);
		item.put("W", floating);
		item.put("X", useItem);
		item.put("Y", font);
		item.put("Z", new Integer(fontColor));
		item.put("a", new Integer(backColor));
		item.put("b", new Integer(lineColor));
		return item;
	}

	/**
	 * Image item of type K; S holds the image, which drawRow outlines in lineColor and registers
	 * at its own size.
	 */
	private static Hashtable newImageItem(String exist, Image image,
			int startPaintX, String action, String option, String floating, String useItem,
			int lineColor) {
		Hashtable item = new Hashtable();
		item.put("P", "K");
		item.put("R", exist);
		item.put("S", image);
		item.put("T", new Integer(startPaintX));
		item.put("U", action);
		item.put("V", option);
		item.put("W", floating);
		item.put("X", useItem);
		item.put("b", new Integer(lineColor));
		return item;
	}

	/**
	 * An edit item is a label retyped as L with a box width l, a box height k and a maximum length
	 * d for its text box.
	 */
	private Hashtable newEditItem(String exist, String text,
			int startPaintX, String action, String option, String floating, String useItem,
			Font font, int fontColor, int backColor, int lineColor, int width,
			int thick, int maxLength) {
		Hashtable item = newLabelItem(exist, text, startPaintX, action,
				option, floating, useItem, font, fontColor, backColor,
				lineColor);
		item.put("P", "L");
		item.put("l", new Integer(width));
		item.put("k", new Integer(thick));
		item.put("d", new Integer(maxLength));
		return item;
	}

	/**
	 * Bar of type N, width wide and 1 px high, drawn from x 0 and filled with backColor;
	 * addDivider and the top page use it as a separator.
	 */
	private static Hashtable newHeaderItem(String floating, int startPaintX,
			int width, int backColor, int lineColor) {
		Hashtable item = new Hashtable();
		item.put("P", "N");
		item.put("W", floating);
		item.put("T", new Integer(0));
		item.put("l", new Integer(width));
		item.put("k", new Integer(1));
		item.put("a", new Integer(backColor));
		item.put("b", new Integer(lineColor));
		return item;
	}

	/**
	 * Row keys: S the Vector of items, l width, k height (drawPage advances paintY by it), a and b
	 * colours, R "y" when the whole row can take focus, U and V its action and option.
	 */
	private static Hashtable newRowItem(Vector items, int width, int height,
			int backColor, int lineColor, String exist, String action, String option) {
		Hashtable row = new Hashtable();
		row.put("S", items);
		row.put("l", new Integer(width));
		row.put("k", new Integer(height));
		row.put("a", new Integer(backColor));
		row.put("b", new Integer(lineColor));
		row.put("R", exist);
		row.put("U", action);
		row.put("V", option);
		return row;
	}

	/**
	 * The arguments go to F, G, A, B, C, D, E and j in order; see the pages field for their roles.
	 * buildAllPages passes the column flags by position, so their meaning follows these keys, not
	 * the parameter names.
	 */
	private static Hashtable newMenuItem(String title, String command,
			String loaded, String open, String alwaysOpen, String needsLogin,
			String fetchWithOthers, String url) {
		Hashtable item = new Hashtable();
		item.put("F", title);
		item.put("G", command);
		item.put("A", loaded);
		item.put("B", open);
		item.put("C", alwaysOpen);
		item.put("D", needsLogin);
		item.put("E", fetchWithOthers);
		item.put("j", url);
		return item;
	}

	/**
	 * Replaces all rows of the login page, title rows included. Without a session key it shows
	 * edit fields for name and password, plus a registration link when no name is known. With a
	 * key it shows the name and a masked password with the show/hide toggle. A divider ends both
	 * forms.
	 */
	private void buildPage(Hashtable item) {
		Vector rows = new Vector();
		Vector items, items2, items3;
		String temp;

		if (sessionKey == null || sessionKey.equals("")) {
			items = new Vector();
			// Field width fits twelve sample characters, shrunk to fit the screen. Example: 84 px
			// text with labelWidth 60 on a 128 px screen gives 128 - 60 - 3 = 65.
			int tempInt = plainFont.stringWidth("ABCDEABCDEAB");
			if (tempInt + labelWidth > this.screenWidth)
				tempInt = this.screenWidth - labelWidth - 3;

			userNameItem = newEditItem(
					"y",
					this.userName,
					labelWidth + 6, "n",
					"", "1", "userName", plainFont, colors[1], colors[0],
					colors[1], tempInt, lineHeight, 12);

			// The label's x is labelWidth minus its width, so it ends at labelWidth. Example:
			// labelWidth 57 and a 40 px label give x 17.
			items.addElement(newLabelItem(
					"n",
					getSetting("idName") + "：",
					labelWidth
							- plainFont.stringWidth(getSetting("idName") + ":"),
					"", "", "1", "", plainFont, colors[1], transparentColor,
					transparentColor));
			items.addElement(userNameItem);
			rows.addElement(newRowItem(items, this.screenWidth, lineHeight + 3,
					colors[2], transparentColor, "n", "", ""));

			items2 = new Vector();
			items2.addElement(newLabelItem(
					"n",
					strings.elementAt(
							9).toString()
							+ "：",
					labelWidth
							- plainFont.stringWidth(strings.elementAt(9)
									.toString()
									+ ":"), "", "", "1", "", plainFont,
					colors[1], transparentColor, transparentColor));
			passwordItem = newEditItem("y", this.password,
					labelWidth + 6, "n", "", "W","password", plainFont,
					colors[1], colors[0], colors[1], tempInt, lineHeight, 20);
			items2.addElement(passwordItem);
			rows.addElement(newRowItem(items2, this.screenWidth, lineHeight + 3,
					colors[2], transparentColor, "n", "", ""));

			// The registration link has action w, which makes onItemActivated set state 9.
			if (userName == null || userName.equals("")) {
				items3 = new Vector();
				temp = strings.elementAt(10).toString()
						+ getSetting("idName");
				items3.addElement(newLabelItem("y", temp, 5, "w", "",
						"1", "", plainFont, colors[6], transparentColor,
						transparentColor));
				rows.addElement(newRowItem(items3, this.screenWidth, lineHeight,
						colors[2], transparentColor, "n", "", ""));
			}
		} else {
			items = new Vector();
			items.addElement(newLabelItem(
					"n",
					getSetting("idName") + "：" + this.userName, labelWidth
							- plainFont.stringWidth(getSetting("idName")
									+ ":"), "", "", "1", "", plainFont,
					colors[1], transparentColor, transparentColor));
			rows.addElement(newRowItem(items, this.screenWidth, lineHeight + 3,
					colors[2], transparentColor, "n", "", ""));

			items2 = new Vector();
			passwordLabelItem = newLabelItem(
					"n",
					strings.elementAt(
							9).toString()
							+ "：" + maskedPassword, labelWidth
							- plainFont.stringWidth(strings.elementAt(9)
									.toString()
									+ ":"), "", "", "1", "", plainFont,
					colors[1], transparentColor, transparentColor);
			items2.addElement(passwordLabelItem);
			// Places the toggle 12 px past the password text, measured with the real password even
			// though the masked form is shown.
			toggleItem.put("T", new Integer(labelWidth
					+ plainFont.stringWidth(this.password) + 12));
			items2.addElement(toggleItem);
			rows.addElement(newRowItem(items2, this.screenWidth, lineHeight + 3,
					colors[2], transparentColor, "n", "", ""));
		}

		addDivider(rows);
		item.put("S", rows);
	}

	/**
	 * Recolours a row's background and the text of its first item. Pages call it on their title
	 * row (index 1): colors[6] and colors[0] mark an open page, colors[4] and colors[1] a closed
	 * one.
	 */
	private static void setItemSpacing(Hashtable row, int color, int color1) {
		row.put("a", new Integer(color));
		((Hashtable) ((Vector) row.get("S")).elementAt(0))
				.put("Z", new Integer(color1));
	}

	/**
	 * Rebuilds the detail page. It keeps the first three rows (divider, title, divider), then adds
	 * the image or a link that loads it, the title as a link to paramUrl, the body wrapped to the
	 * screen width minus 8, and a closing link to the same URL.
	 */
	private void updateDetail(Hashtable item, String title, String context,
			String paramUrl, Image image) {
		Vector oldRows = (Vector) item.get("S");

		Hashtable rowItem = (Hashtable) oldRows.elementAt(1);
		setItemSpacing(rowItem, colors[6], colors[0]);

		while (oldRows.size() > 3)
			oldRows.removeElementAt(3);

		Vector row, line;
		Hashtable labelItem;

		row = new Vector();
		if (image != null) {
			row.addElement(newImageItem("n", image, 5, "", "", "1", "",
					transparentColor));
			oldRows.addElement(newRowItem(row, this.screenWidth, image
					.getHeight(), colors[3], transparentColor, "n", "", ""));
		} else {
			row.addElement(newLabelItem("y",
					strings.elementAt(
							12).toString(), 5, "q", "cre", "1", "", underlineFont,
					colors[6], transparentColor, transparentColor));
			oldRows.addElement(newRowItem(row, this.screenWidth, lineHeight,
					colors[3], transparentColor, "n", "", ""));
		}

		labelItem = newLabelItem("y", title, 5, "&", paramUrl, "1", "",
				underlineFont, colors[6], transparentColor, transparentColor);
		// When this page has focus, focus moves to the new title link, and the list scrolls up by
		// the image height rounded down to whole lines plus one line. Example: a 50 px image with
		// lineHeight 16 gives 48 + 16 = 64 px.
		if (selectedIndex == indexOfPage("cre")) {
			selectedItem = labelItem;
			if (image != null)
				this.scrollY -= image.getHeight() / lineHeight
						* lineHeight;
			this.scrollY -= lineHeight;
		}

		row = new Vector();
		row.addElement(labelItem);
		oldRows.addElement(newRowItem(row, this.screenWidth, lineHeight,
				colors[3], transparentColor, "n", "", ""));

		String[] arrLines = wrapText(context, plainFont, this.screenWidth - 8);
		for (int i = 0; i < arrLines.length; i++) {
			line = new Vector();
			line.addElement(newLabelItem("n", arrLines[i], 5, "", "",
					"1", "", plainFont, colors[1], transparentColor,
					transparentColor));
			oldRows.addElement(newRowItem(line, this.screenWidth, lineHeight,
					colors[3], transparentColor, "n", "", ""));
		}

		row = new Vector();
		row.addElement(newLabelItem("y", strings.elementAt(
				13).toString(), 5, "&", paramUrl, "1", "", underlineFont,
				colors[6], transparentColor, transparentColor));
		oldRows.addElement(newRowItem(row, this.screenWidth, lineHeight,
				colors[3], transparentColor, "n", "", ""));

		item.put("S", oldRows);
	}

	/**
	 * Appends a 1-px row holding a full-width bar in colors[2].
	 */
	private void addDivider(Vector aRows) {
		Vector row = new Vector();
		row.addElement(newHeaderItem("1", 0, this.screenWidth, colors[2],
				transparentColor));
		aRows.addElement(newRowItem(row, this.screenWidth, 1, transparentColor,
				transparentColor, "n", "", ""));
	}

	/**
	 * Each column line is comma separated. Field 0 is the title, with ${G} replaced by appId.
	 * Field 1 is the command. Fields 2 to 6 set A, B, C, D and E to "y" when they read "y". Page
	 * order is top, the columns, then the version page.
	 */
	private void buildAllPages() {
		Vector items;

		String column, partURL, desc = "", highlight = "n", desktop = "n", optional = "n", hot = "n", newflag = "n", home = "";
		String[] columnArr;

		Hashtable item = newMenuItem("", "top", "y", "y", "y", "n", "n", "");
		pages.addElement(item);

		for (int i = 0; i < columns.size(); i++) {
			column = columns.elementAt(i).toString();
			columnArr = AppUtil.split(column, ",");
			partURL = AppUtil.replace(columnArr[0], "${G}", appId);
			desc = "";
			highlight = desktop = optional = hot = newflag = "n";
			home = "";
			if (columnArr[2].equals("y"))
				highlight = "y";
			if (columnArr[3].equals("y"))
				desktop = "y";
			if (columnArr[4].equals("y"))
				optional = "y";
			if (columnArr[5].equals("y"))
				hot = "y";
			if (columnArr[6].equals("y"))
				newflag = "y";
			// A command not in this list leaves G empty, so indexOfPage cannot find that page and
			// its replies are ignored.
			if (columnArr[1].equals("login"))
				desc = "login";
			else if (columnArr[1].equals("loadscore"))
				desc = "loadscore";
			else if (columnArr[1].equals("gc"))
				desc = "gc";
			else if (columnArr[1].equals("gameuser"))
				desc = "gameuser";
			else if (columnArr[1].equals("willplay"))
				desc = "willplay";
			else if (columnArr[1].equals("playedgame"))
				desc = "playedgame";
			else if (columnArr[1].equals("hotgame"))
				desc = "hotgame";
			else if (columnArr[1].equals("plog"))
				desc = "plog";
			else if (columnArr[1].equals("cre"))
				desc = "cre";
			else if (columnArr[1].equals("login"))
				desc = "login";

			item = newMenuItem(partURL, desc, highlight, desktop, optional,
					hot, newflag, home);

			pages.addElement(item);
		}

		Vector rows;
		Vector row;
		for (int i = 0; i < pages.size(); i++) {
			item = (Hashtable) pages.elementAt(i);
			// Pages with a title get divider, title row and divider, so row 1 is always the title
			// row that setItemSpacing recolours.
			if (!item.get("F").equals("")) {
				rows = new Vector();
				addDivider(rows);
				row = new Vector();
				row.addElement(newLabelItem(
						"n",
						item.get("F")
								.toString(),
						5, "", "", "1", "", boldFont, colors[1], transparentColor,
						transparentColor));
				// Always-open pages (C "y") get a title row that cannot take focus; the others get
				// action m, which makes firing toggle the page.
				rows.addElement(newRowItem(row, this.screenWidth, lineHeight + 4,
						colors[4], transparentColor,
						((Hashtable) pages.elementAt(i)).get("C") == "y" ? "n"
								: "y", "m", ""));
				addDivider(rows);
				item.put("S", rows);
			}
		}

		// The login page is rebuilt by buildPage, which replaces the title rows just made.
		int index = indexOfPage("login");
		if (index != -1)
			buildPage((Hashtable) pages.elementAt(index));

		item = (Hashtable) pages.elementAt(indexOfPage("top"));
		rows = new Vector();
		row = new Vector();
		row.addElement(newHeaderItem("1", 0, screenWidth, transparentColor,
				transparentColor));
		rows.addElement(newRowItem(row, screenWidth, 1, transparentColor,
				transparentColor, "n", "", ""));
		items = new Vector();
		items.addElement(newImageItem("n", logoImage, 15, "", "", "1",
				"", transparentColor));
		items.addElement(newImageItem("n", progressImage, screenWidth - 5
				- progressImage.getWidth(), "", "", "1", "", transparentColor));
		// The logo row is as tall as the taller of the two images; a missing image resource makes
		// this throw during construction.
		rows.addElement(newRowItem(items, screenWidth, logoImage.getHeight() > progressImage
				.getHeight() ? logoImage.getHeight() : progressImage
				.getHeight(), transparentColor, transparentColor, "n", "", ""));
		item.put("S", rows);

		item = newMenuItem("", "b", "y", "y", "y", "n", "n", "");
		rows = new Vector();
		addDivider(rows);
		row = new Vector();
		row.addElement(newLabelItem("n", "v1.3.3", 5, "", "", "1", "",
				plainFont, colors[1], transparentColor, transparentColor));
		rows.addElement(newRowItem(row, this.screenWidth, lineHeight,
				colors[2], transparentColor, "n", "", ""));
		item.put("S", rows);
		pages.addElement(item);

		// The detail page starts from the creName, creBody and creUrl settings, without an image,
		// until a "cre" reply replaces it.
		index = indexOfPage("cre");
		if (index != -1)
			updateDetail((Hashtable) pages.elementAt(index),
					getSetting("creName"), getSetting("creBody"), getSetting("creUrl"), null);

		// Columns are only needed to build the pages, so the list is dropped here.
		columns = null;
	}

	/**
	 * Worker loop on its own thread. Every 33 ms it takes a snapshot of state, runs the matching
	 * step, clears state and repaints. Most steps end with pendingAction 4 so the next paint
	 * rebuilds the focus list from the new rows. Any exception resets state to 0 and the loop goes
	 * on.
	 */
	public final void run() {
		while (running) {
			try {
				byte handled = state;
				switch (handled) {
				// Opens the page of the focused title. A page whose A is "n" is fetched first and
				// stays closed if that fails or needs a login; a page with A "y" opens at once.
				case 1: {
					this.pendingAction = -1;

					// No page holds the focus yet, so the step just waits for the next cycle.
					if (this.selectedIndex < 0) {
						sleep(33);
						break;
					}

					Hashtable item = (Hashtable) pages
							.elementAt(this.selectedIndex);
					String nopassport = item.get("A").toString();
					item.get("D").toString();
					item.get("E").toString();

					int ret = 0;
					StringBuffer postCmd;
					if (nopassport == "n") {
						if (item.get("D") == "y" && needLogin())
							break;
						postCmd = this
								.appendCommonParams(
										new StringBuffer(),
										item.get(
												"G")
												.toString(), this.gameCode);
						ret = performRequest(
								getPageUrl(this.selectedIndex),
								postCmd.toString());
					}

					if (nopassport != "y") {
						if (ret < 0)
							break;
					}

					// Closes every other page that is open and not always open, restoring its
					// title colours, so at most one toggleable page is open.
					for (int i = 0; i < pages.size(); i++) {
						Hashtable oldItem = (Hashtable) pages.elementAt(i);
						if (oldItem.get("B") == "y"
								&& oldItem.get("C") == "n"){
							oldItem.put("B", "n");
							setItemSpacing(
									(Hashtable) ((Vector) oldItem.get("S"))
											.elementAt(1), colors[4],
									colors[1]);
						}
					}

					item.put("B", "y");
					setItemSpacing((Hashtable) ((Vector) item.get("S"))
							.elementAt(1), colors[6], colors[0]);

					this.pendingAction = 4;
				}
					break;
				// Registration: unless the notice popup has to be shown first, it creates an
				// account, copies the stored name and password into the login fields, and sends a
				// hotgame request that also logs in through userinfo. It stops if index 2 of the
				// stored account is still empty.
				case 9: {
					if (!showFirstHint()) {
						AppUtil.createAccount(this.midlet, this,
								this.gameCode);
						String[] infos = AppUtil.loadAccount(this.midlet,this.gameCode);

						if (infos[2] == null || infos[2].equals(""))
							break;

						userNameItem.put("S", infos[0]);
						passwordItem.put("S", infos[1]);
						userName = userNameItem.get("S").toString();
						password = passwordItem.get("S").toString();

						StringBuffer postCmd = this.appendCommonParams(
								new StringBuffer(), "hotgame", this.gameCode);
						performRequest(
								getPageUrl(this.selectedIndex),
								postCmd.toString());

						pendingAction = 4;
					}
				}
					break;
				case 2: // fall
				// Shows the prepared text box and blocks this thread until one of its commands
				// closes it; the canvas returns afterwards.
				case 8: {
					String inputText = null;

					// Shows the text box and waits until it is closed.

					if (textBox != null)
						showAndWait(textBox);

					inputText = textBox.getString();
					// Non-empty input is URL-encoded before it is stored or sent. Example: "ab c"
					// becomes "ab+c", and a non-ASCII letter becomes its UTF-8 bytes as %XX.
					if (inputText != null && inputText.length() > 0) {
						inputText = urlEncode(inputText, "UTF-8");
					}

					textBox = null;
					// Cancel changes nothing and skips the rebuild.
					if (lastCommand != cancelCommand) {
						if (lastCommand == okCommand) {
							// OK stores the text in the edited field, then copies both login
							// fields back, so userName and password follow the edit fields.
							if (selectedItem.get("P") == "L") {
								selectedItem.put("S", inputText);
							}
							userName = userNameItem.get("S").toString();
							password = passwordItem.get("S").toString();
						} else if (lastCommand == sendCommand) {
							// State 8 comes from the reply button of a thread popup: it posts with
							// t=r and the entry id from V, then moves focus back to the comment
							// input link. The plain input link posts a new comment with t=s.
							if (state == 8) {
								StringBuffer postCmd = appendCommonParams(
										new StringBuffer(), "gc", this.gameCode);
								postCmd.append("&cnt=" + inputText);
								postCmd.append("&t=r");
								postCmd.append("&oid=" + selectedItem.get("V"));

								performRequest(
										getPageUrl(this.selectedIndex),
										postCmd.toString());
								selectedItem = inputItem;
							} else if (selectedItem == inputItem) {
								StringBuffer postCmd = appendCommonParams(
										new StringBuffer(), "gc", this.gameCode);
								postCmd.append("&cnt=" + inputText);
								postCmd.append("&t=s");

								performRequest(
										getPageUrl(this.selectedIndex),
										postCmd.toString());
							}
						}

						this.pendingAction = 4;
					}
				}
					break;
				// Rating: the focused star label's option (1 to 5) is sent as score; without a
				// name and password, needLogin shows a prompt instead.
				case 3: {
					if (needLogin())
						break;
					StringBuffer postCmd = this.appendCommonParams(
							new StringBuffer(), "doscore", this.gameCode);
					postCmd.append("&score="
							+ selectedItem.get("V").toString());
					performRequest(getPageUrl(this.selectedIndex),
							postCmd.toString());
					this.pendingAction = 4;
				}
					break;
				// Runs the focused item's option as the command, for example plog from plogItem or
				// cre from the detail page's image link.
				case 4: {
					StringBuffer postCmd = this.appendCommonParams(
							new StringBuffer(),
							selectedItem.get("V").toString(), this.gameCode);
					performRequest(getPageUrl(this.selectedIndex),
							postCmd.toString());
					this.pendingAction = 4;
				}
					break;
				// Comment paging: pn is the offset stored in the tapped paging link before the
				// reply recomputes the links.
				case 5: {
					StringBuffer postCmd = this
							.appendCommonParams(
									new StringBuffer(),
									((Hashtable) pages.elementAt(this.selectedIndex))
											.get("G").toString(),
									this.gameCode);
					postCmd.append("&t=v");
					postCmd.append("&pn="
							+ selectedItem.get("V").toString());
					performRequest(getPageUrl(this.selectedIndex),
							postCmd.toString());
					this.pendingAction = 4;
				}
					break;
				case 6:
					openUrl(midlet, this.urlToOpen);
					break;
				// Opens an entry of the focused page: on the comment page it asks for the thread
				// (t=d), on game lists it sends qgi with the game code from V in place of the game
				// code and adds the user id.
				case 7: {
					String pageType = ((Hashtable) pages.elementAt(this.selectedIndex))
							.get("G").toString();
					StringBuffer postCmd = new StringBuffer();
					if (pageType == "gc") {
						postCmd = this
								.appendCommonParams(
										postCmd,
										((Hashtable) pages
												.elementAt(this.selectedIndex))
												.get("G")
												.toString(),
										this.gameCode);
						postCmd.append("&t=d");
						postCmd.append("&oid=" + selectedItem.get("V"));
					} else if (pageType == "willplay" || pageType == "playedgame" || pageType == "hotgame") {
						postCmd = this
								.appendCommonParams(new StringBuffer(), "qgi",
										selectedItem.get("V")
												.toString());
						postCmd.append("&uid=" + userId);
					}

					performRequest(getPageUrl(this.selectedIndex),
							postCmd.toString());
				}
					break;
				default:
					break;
				}
				// Only a step that actually ran resets state, so a state set by input during an
				// idle cycle is picked up on the next pass.
				if (handled != 0)
					state = 0;
				repaint();
				serviceRepaints();
				sleep(33);
			} catch (Exception e) {
				e.printStackTrace();
				state = 0;
			}
		}
		// Leaving the loop returns the display to the screen passed to show().
		display.setCurrent(returnScreen);
	}

	/**
	 * platformRequest returns true when the MIDlet has to exit before the platform can serve the
	 * URL; the MIDlet then ends and the panel loops stop.
	 */
	private static void openUrl(MIDlet midlet, String url) {
		try {
			if (midlet.platformRequest(url)) {
				midlet.notifyDestroyed();
				running = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A page's own URL wins; an empty one falls back to serverHost + apiPath.
	 */
	private String getPageUrl(int page) {
		String retUrl = ((Hashtable) pages.elementAt(page)).get("j").toString();
		if (retUrl == null || retUrl.equals(""))
			retUrl = serverHost + apiPath;
		return retUrl;
	}

	/**
	 * Returns true when the name or password is empty, and shows an alert. With a login page
	 * present it also moves focus to the name field, scrolls to the top and asks for a rebuild, so
	 * the user lands on the form.
	 */
	private boolean needLogin() {
		boolean result = false;
		if ("".equals(this.userName) || "".equals(this.password)) {
			if (indexOfPage("login") == -1) {
				this.alertText = strings.elementAt(27).toString();
			} else {
				this.selectedItem = userNameItem;
				this.pendingAction = 4;
				this.scrollY = 0;
				this.alertText = strings.elementAt(14).toString();
			}
			result = true;
		}
		return result;
	}

	/**
	 * Builds the form body. Example with credentials but no key and needCmds "gc":
	 * locale=..&gameCode=..&cp=..&ua=..&rop=..&u=..&p=..&keytext=userinfo:gc, followed by ":" and
	 * the command of each page collected below. Values are appended as they are; only text box
	 * input arrives already encoded.
	 */
	private StringBuffer appendCommonParams(StringBuffer postCmd,
			String needCmds, String gameCode) {
		String cmds = "";
		postCmd.append("locale=" + getSetting("locale"));
		postCmd.append("&gameCode=" + gameCode);
		postCmd.append("&cp=" + partnerId);
		postCmd.append("&ua=" + userAgent);
		postCmd.append("&rop=" + ropCode);
		if (!"".equals(userName) && !"".equals(password)) {
			if (sessionKey != null && !sessionKey.equals("")) {
				postCmd.append("&key=" + sessionKey);
			} else {
				postCmd.append("&u=" + userName);
				postCmd.append("&p=" + password);
				cmds = "userinfo";
			}
		}
		String str = needCmds;
		if (str != null && !"".equals(str)) {
			if ("".equals(cmds)) {
				cmds = str;
			} else {
				cmds = cmds + ":" + str;
			}
		}
		// Adds every page that is not loaded, is marked to fetch with others and is not the
		// requested command, so one reply can fill several pages; the identity test only matches
		// the page whose G literal was passed in.
		for (int i = 0; i < pages.size(); i++) {
			if (((Hashtable) pages.elementAt(i)).get("A") == "n"
					&& needCmds != ((Hashtable) pages.elementAt(i)).get("G")
					&& ((Hashtable) pages.elementAt(i)).get("E") == "y") {
				// pages that need a login are skipped while no account is known
				if (("".equals(userName) || "".equals(password)) && ((Hashtable) pages.elementAt(i)).get("D") == "y") {
					continue;
				} else {
					str = ((Hashtable) pages.elementAt(i)).get("G").toString();
					if ("".equals(cmds)) {
						cmds += str;
					} else {
						cmds = cmds + ":" + str;
					}
				}
			}
		}
		postCmd.append("&keytext=" + cmds);
		return postCmd;
	}

	/**
	 * Accepts only the three dialog commands from the current text box; it records the command and
	 * releases showAndWait.
	 */
	public final void commandAction(final Command c, Displayable s) {
		if (s != textBox || textBox == null)
			return;
		if (c != cancelCommand && c != okCommand && c != sendCommand) {
			return;
		}
		lastCommand = c;
		dialogOpen = false;
	}

	/**
	 * Handles a tap while no worker step runs. An alert is dismissed first. A popup handles taps
	 * in its bars: the bottom bar's left or right half runs that button's action, and the title
	 * bar toggles the full-screen size. Otherwise the footer's left third leaves and its right
	 * third opens the partner URL.
	 */
	protected final void pointerPressed(int x, int y) {
		pointerStartY = y;
		dragDelta = 0;
		if (state != 0) {
			return;
		}
		touchActive = "n";
		if (alertText != null) {
			alertText = null;
			pointerStartY = -1;
			touchActive = "y";
			return;
		}

		// The bounds test covers the centred panel: with a 240 px screen and a 180 px panel, x
		// must lie between 30 and 210.
		if (popupItem != null && popupItem.get("P").toString() == "3"
				&& x >= (screenWidth - panelWidth) / 2
				&& x <= screenWidth - (screenWidth - panelWidth) / 2
				&& y >= (screenHeight - panelHeight) / 2
				&& y <= screenHeight - (screenHeight - panelHeight) / 2) {
			if (y >= screenHeight - (screenHeight - panelHeight) / 2
					- footerHeight && x <= screenWidth / 2) {
				handleAction(popupItem.get("h").toString());
			} else if (y >= screenHeight - (screenHeight - panelHeight) / 2
					- footerHeight && x > screenWidth / 2) {
				handleAction(popupItem.get("f").toString());
			}
			if (y <= (screenHeight - panelHeight) / 2 + footerHeight) {
				expanded = expanded == "y" ? "n" : "y";
				updatePanelSize();
			}
		}
		// Every popup path and each handleAction call set touchActive to "y", which stops the
		// footer check and the release selection for this tap.
		if (touchActive == "y")
			return;

		if (y >= screenHeight - footerHeight && x <= screenWidth / 3) {
			handleAction("!");
			return;
		}
		if (y >= screenHeight - footerHeight && x >= screenWidth - screenWidth
				/ 3) {
			handleAction((String) partnerInfo.get("f"));
		}
	}

	/**
	 * Selects the item under the finger and fires it, unless the press was consumed or a popup is
	 * open. Hit areas come from the last paint, so an item is matched by list position.
	 */
	protected final void pointerReleased(int x, int y) {
		if (touchActive != "n")
			return;
		if (popupItem != null)
			return;

		int index = -1;

		if (hitAreas != null) {
			for (int i = 0; i < hitAreas.size(); i++) {
				Hashtable hitItem = (Hashtable) hitAreas.elementAt(i);
				int hitX = Integer.parseInt(hitItem.get("T").toString());
				int hitY = Integer.parseInt(hitItem.get("c").toString());
				int hitWidth = Integer.parseInt(hitItem.get("l").toString());
				int hitHeight = Integer.parseInt(hitItem.get("k").toString());
				if (x >= hitX && x <= hitX + hitWidth && y >= hitY
						&& y <= hitY + hitHeight) {
					index = i;
					break;
				}
			}
		}
		if (index >= 0) {
			selectedItem = (Hashtable) itemList.elementAt(index);
			touchActive = "y";
			pendingAction = 3;
		}
	}

	/**
	 * Drags more than 2 px scroll the popup or the page and mark the gesture so the release does
	 * not select. Page scrolling moves by twice the finger movement and is clamped between 0 and
	 * screenHeight - footerHeight - contentHeight. Example: a 10 px upward drag lowers scrollY by
	 * 20.
	 */
	public final void pointerDragged(int x, int y) {
		if (state != 0) {
			return;
		}
		dragDelta = pointerStartY - y;
		if (popupItem != null && popupItem.get("P") != null) {
			if (dragDelta < -2 || dragDelta > 2) {
				touchActive = "y";
				int plHeight = Integer.parseInt(popupItem.get("k").toString());
				int scrollY = Integer
						.parseInt(popupItem.get("c").toString());

				// The popup moves down freely; it moves up only while content still runs past the
				// panel, and its offset never goes above 0.
				if (dragDelta <= 0
						|| scrollY + plHeight > panelHeight - footerHeight * 3)
					scrollY -= dragDelta;

				if (scrollY > 0)
					scrollY = 0;
				popupItem.put("c", new Integer(scrollY));
			}
		} else {
			if (dragDelta < -2 || dragDelta > 2) {
				touchActive = "y";
				scrollY -= dragDelta << 1;
				pointerStartY = x;
				pointerStartY = y;
				if (scrollY > 0)
					scrollY = 0;
				if (contentHeight + scrollY < screenHeight - footerHeight)
					scrollY = screenHeight - footerHeight - contentHeight;
				pendingAction = 4;
			}
		}
	}

	/**
	 * Maps soft keys to GAME_A and GAME_B, the pound key to KEY_POUND and the 0 key to KEY_NUM0,
	 * after the game action. Input is ignored while a worker step runs, and any key first
	 * dismisses an alert. An open type-3 popup takes all keys; otherwise the key becomes a
	 * pendingAction that the next paint resolves.
	 */
	protected final void keyPressed(int keyCode) {
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (keyCode == leftSoftKey)
			action = Canvas.GAME_A;
		else if (keyCode == rightSoftKey)
			action = Canvas.GAME_B;
		else if (keyCode == '#')
			action = KEY_POUND;
		else if (keyCode == Canvas.KEY_NUM0)
			action = Canvas.KEY_NUM0;

		if (state != 0) {
			return;
		}

		if (alertText != null) {
			alertText = null;
			return;
		}

		if (popupItem != null) {
			String panelType = popupItem.get("P").toString();

			if (panelType == "3") {
				int plHeight = Integer.parseInt(popupItem.get("k").toString());
				int scrollY = Integer
						.parseInt(popupItem.get("c").toString());
				String rightA = popupItem.get("f").toString();
				String leftA =  popupItem.get("h").toString();
				switch (action) {
				case Canvas.FIRE:
				case Canvas.GAME_A: {
					handleAction(leftA);
				}
					break;
				case Canvas.GAME_B: {
					handleAction(rightA);
				}
					break;
				case Canvas.DOWN: {
					// Scrolls the popup one line while its content still runs past the panel; UP
					// brings it back toward 0.
					if (scrollY + plHeight > panelHeight - footerHeight * 3)
						scrollY -= lineHeight;
				}
					break;
				case Canvas.UP: {
					if (scrollY < 0)
						scrollY += lineHeight;
					if (scrollY > 0)
						scrollY = 0;
				}
					break;
				case KEY_POUND: {
					expanded = expanded == "y" ? "n" : "y";
					updatePanelSize();
				}
					break;
				default:
					break;
				}
				if (popupItem != null)
					popupItem.put("c", new Integer(scrollY));
				return;
			}
		}

		// Cleared so the next paint sets it again from wherever the focus is then.
		this.selectedIndex = -1;
		switch (action) {
		case Canvas.UP:
			pendingAction = 2;
			break;
		case Canvas.DOWN:
			pendingAction = 1;
			break;
		case Canvas.FIRE:
			pendingAction = 3;
			break;
		case Canvas.RIGHT:
			pendingAction = 6;
			break;
		case Canvas.LEFT:
			pendingAction = 7;
			break;
		case Canvas.GAME_A:
			handleAction("!");
			break;
		case Canvas.GAME_B:
			handleAction((String) partnerInfo.get("f"));
			break;
		default:
			break;
		}
		// Recorded so onItemActivated can hold off the navigation for keyRepeatDelay ms.
		lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * Runs a popup or footer action letter: u opens a reply text box (state 8), & opens the popup
	 * URL or the partner URL (state 6), v closes the popup and fires the focused item again, ^ and
	 * @ just close it, ! closes it and stops the panel. Letters are compared by identity with
	 * these literals.
	 */
	private void handleAction(String action) {
		pointerStartY = -1;
		touchActive = "y";
		if (action == "u") {
			this.textBox = newTextBox("", strings
					.elementAt(20).toString()
					+ strings.elementAt(15)
							.toString(), 100, sendCommand, cancelCommand);
			state = 8;
			popupItem = null;
			return;
		}
		if (action == "&") {
			if (popupItem != null) {
				urlToOpen = popupItem.get("j").toString();
			} else {
				urlToOpen = partnerInfo.get("j").toString();
			}
			state = 6;
			popupItem = null;
			return;
		}
		if (action == "v") {
			this.pendingAction = 3;

			popupItem = null;
			return;
		}
		if (action == "^") {
			popupItem = null;
			return;
		}
		if (action == "!") {
			popupItem = null;
			running = false;
			return;
		}
		if (action == "@") {
			popupItem = null;
			return;
		}
	}

	/**
	 * Position of selectedItem in itemList by identity, or -1 when it is absent or the list is
	 * empty.
	 */
	private int indexOfSelected() {
		if (itemList == null || itemList.size() == 0) {
			return -1;
		}

		int retVal = -1;
		for (int i = 0; i < itemList.size(); i++) {
			if (itemList.elementAt(i) == selectedItem) {
				retVal = i;
				break;
			}
		}
		return retVal;
	}

	/**
	 * First page whose command equals type, or -1; unlike the flag tests, this uses equals.
	 */
	private int indexOfPage(String type) {
		int page = -1;
		for (int i = 0; i < pages.size(); i++) {
			if (((Hashtable) pages.elementAt(i)).get("G").equals(type)) {
				page = i;
				break;
			}
		}
		return page;
	}

	/**
	 * Called by drawRow for every row and item it paints, in paint order. During a rebuild
	 * (pendingAction 5) it records each item that can take focus together with its hit area.
	 * Otherwise it resolves the pending navigation or fire, relying on paint reaching the focused
	 * item to know its page index.
	 */
	private void onItemActivated(Hashtable item, int index, int rectY,
			int rectHeight, int rectX, int rectWidth) {
		if (itemList == null)
			return;

		// item is null for anything that cannot take focus, which keeps itemList and hitAreas the
		// same length.
		if (pendingAction == 5 && item != null) {
			itemList.addElement(item);
			Vector oldHitAreas = hitAreas;
			int tempI = rectHeight;
			int tempJ = rectWidth;
			int tempK = rectY;
			Hashtable hitItem = new Hashtable();
			hitItem.put("T", new Integer(rectX));
			hitItem.put("c", new Integer(tempK));
			hitItem.put("l", new Integer(tempJ));
			hitItem.put("k", new Integer(tempI));
			oldHitAreas.addElement(hitItem);
			return;
		}
		// With no item on screen, up and down just scroll by a line within the content.
		if (itemList.size() == 0) {
			if (item == null) {
				if (pendingAction == 1) {
					if (contentHeight + scrollY > screenHeight - this.footerHeight)
						scrollY -= lineHeight;
					pendingAction = 4;
				}
				if (pendingAction == 2) {
					if (scrollY < 0)
						scrollY += lineHeight;
					pendingAction = 4;
				}
			}
			return;
		}
		// Without a focus, the first item in the list gets it.
		if (selectedItem == null && itemList != null && itemList.size() > 0) {
			selectedItem = (Hashtable) itemList.elementAt(0);
		}
		if (selectedItem == item) {
			selectedIndex = index;
		}
		if (System.currentTimeMillis() - lastKeyTime < keyRepeatDelay)
			return;
		// Moving down past the last item on screen scrolls one line instead; the rebuild after it
		// may then bring in further items.
		if (pendingAction == 1) {
			int selected = indexOfSelected();
			if (selected < itemList.size() - 1) {
				selectedItem = (Hashtable) itemList
						.elementAt(selected + 1);
				pendingAction = 4;
			}
			if (selected == itemList.size() - 1) {
				if (this.contentHeight + scrollY > screenHeight - footerHeight)
					scrollY -= lineHeight;
				pendingAction = 4;
			}
			return;
		}
		if (pendingAction == 2) {
			int selected = indexOfSelected();
			if (selected == 0) {
				if (scrollY < 0)
					scrollY += lineHeight;
				pendingAction = 4;
			}
			if (selected > 0) {
				selectedItem = (Hashtable) itemList
						.elementAt(selected - 1);
				pendingAction = 4;
			}
			return;
		}
		if (selectedItem != item)
			return;
		// Right and left only act on title rows: on other items they turn into down and up. On a
		// title, fire or left closes an open page, and fire or right asks the worker to open a
		// closed one.
		if (pendingAction == 3 || pendingAction == 6 || pendingAction == 7) {
			String selectedType = selectedItem.get("U").toString();
			if (selectedType != "m") {
				if (pendingAction == 6) {
					pendingAction = 1;
					return;
				} else if (pendingAction == 7) {
					pendingAction = 2;
					return;
				}
			}
			if (selectedType == "m") {
				Hashtable pageItem = (Hashtable) pages.elementAt(index);
				if (pageItem.get("B") == "y"
						&& (pendingAction == 3 || pendingAction == 7)) {
					pageItem.put("B", "n");
					setItemSpacing((Hashtable) ((Vector) pageItem.get("S"))
							.elementAt(1), colors[4], colors[1]);
					pendingAction = 4;
					return;
				}
				if (pageItem.get("B") == "n"
						&& (pendingAction == 3 || pendingAction == 6)) {
					state = 1;
					pendingAction = -1;
				}
				return;
			}
			// Action n opens an edit box prefilled with the field's text and limited to its
			// maximum length, or an empty send box for the comment input link, then hands over to
			// the worker with state 2.
			if (selectedType == "n") {
				if (selectedItem.get("P") == "L") {
					textBox = newTextBox(selectedItem.get("S").toString(),
							selectedItem.get("X").toString(), Integer
									.parseInt(selectedItem.get("d").toString()), okCommand,
							cancelCommand);
				} else if (selectedItem == inputItem) {
					textBox = newTextBox("", selectedItem.get("X").toString(),
							100, sendCommand, cancelCommand);
				}
				pendingAction = -1;
				state = 2;
				return;
			}
			// Swaps the password label between the masked form and the real password, and flips
			// the toggle's text and option.
			if (selectedType == "o") {
				if (selectedItem.get("V") == "n") {
					passwordLabelItem.put("S", strings.elementAt(
							9).toString()
							+ "：" + password);
					toggleItem.put("S", "（"
							+ strings.elementAt(2) + "）");
					toggleItem.put("V", "y");
				} else {
					passwordLabelItem.put("S", strings.elementAt(
							9).toString()
							+ "：" + maskedPassword);
					toggleItem.put("S", "（"
							+ strings.elementAt(1) + "）");
					toggleItem.put("V", "n");
				}
				pendingAction = -1;
				return;
			}
			if (selectedType == "p") {
				state = 3;
				pendingAction = -1;
				return;
			}
			if (selectedType == "q") {
				state = 4;
				pendingAction = -1;
				return;
			}
			// Action r shows the item's extra text (a plog description) as an alert without any
			// request.
			if (selectedType == "r") {
				alertText = selectedItem.get("X").toString();
				pendingAction = -1;
				return;
			}
			if (selectedType == "s") {
				state = 5;
				pendingAction = -1;
				return;
			}
			if (selectedType == "&") {
				urlToOpen = selectedItem.get("V").toString();
				state = 6;
				pendingAction = -1;
				return;
			}
			if (selectedType == "t") {
				state = 7;
				pendingAction = -1;
				return;
			}
			if (selectedType == "w") {
				state = 9;
				pendingAction = -1;
				return;
			}
			return;
		}
	}

	/**
	 * Draws the pages unless a full-screen popup covers them, then the popup, the alert, the
	 * footer and the scroll arrows. Exceptions are swallowed so one bad item cannot stop the
	 * repaint loops.
	 */
	protected final void paint(Graphics g) {
		try {
			paintY = 0;

			if (popupItem == null || expanded == "n") {
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.setColor(colors[0]);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);

				// A rebuild empties both lists and switches to collecting mode, so the drawPage
				// calls below refill them in paint order.
				if (this.itemList == null || this.pendingAction == 4) {
					this.itemList = new Vector();
					this.hitAreas = new Vector();
					this.pendingAction = 5;
				}
				if (this.pages != null) {
					for (int i = 0; i < this.pages.size(); i++) {
						drawPage(g, (Hashtable) this.pages.elementAt(i), i);
					}
				}
				if (this.pendingAction == 5)
					this.pendingAction = -1;
				// paintY now holds the height of every page, including rows skipped for being off
				// screen.
				contentHeight = paintY;

				if (state != 0) {
					String hint = "/";
					// The busy marker alternates between / and \ every 150 ms.
					if (System.currentTimeMillis() % 300 > 150)
						hint = "\\";
					drawMessage(g, strings.elementAt(16)
							.toString()
							+ " " + hint);
				}
			}

			if (popupItem != null && popupItem.get("P") == "3") {
				drawPopup(g);
			}

			if (alertText != null && !alertText.equals("")) {
				drawMessage(g, alertText);
			}

			// Footer bar: the back or hint label on the left and the partner name right-aligned,
			// both centred vertically in the bar.
			Graphics g2 = g;
			g2.setColor(this.colors[7]);
			g2.fillRect(0, this.screenHeight - this.footerHeight,
					this.screenWidth, this.footerHeight);
			g2.setFont(this.boldFont);
			g2.setColor(this.colors[0]);
			String backName = strings.elementAt(8).toString();
			switch (hintMode) {
			case 1:
				backName = strings.elementAt(17).toString();
				break;
			case 2:
				backName = strings.elementAt(18).toString();
				break;
			default:
				break;
			}
			g2.drawString(backName, 5, this.screenHeight
					- this.footerHeight
					+ (this.footerHeight - plainFont.getHeight()) / 2,
					0);
			g2.drawString(partnerInfo.get("e").toString(), this.screenWidth
					- 5-this.boldFont.stringWidth(partnerInfo.get("e").toString()),
					this.screenHeight
							- this.footerHeight
							+ (this.footerHeight - plainFont.getHeight())
							/ 2, 0);

			// scroll arrows for the page or the popup
			int scroll = 0;
			int totalHeight = 0;
			int visibleHeight = 0;
			int upArrowY = 0;
			int downArrowY = 0;
			// The arrows follow the page list, or the popup's own offset and content height when a
			// popup is open.
			if (popupItem == null) {
				scroll = this.scrollY;
				totalHeight = this.contentHeight;
				visibleHeight = this.screenHeight - this.lineHeight;
				upArrowY = 0;
				downArrowY = this.screenHeight - this.lineHeight - 7;
			} else if (popupItem.get("P") != "1") {
				scroll = Integer.parseInt(popupItem.get("c").toString());
				totalHeight = Integer.parseInt(popupItem.get("k").toString());
				visibleHeight = this.panelHeight - (this.footerHeight << 1);
				upArrowY = (this.screenHeight - this.panelHeight) / 2
						+ this.footerHeight;
				downArrowY = (this.screenHeight - this.panelHeight) / 2
						+ this.panelHeight - this.footerHeight - 7;
			}
			// For 200 ms of every 400 ms both arrows move 6 px toward the centre, which makes them
			// bounce.
			if (System.currentTimeMillis() % 400 > 200) {
				upArrowY += 6;
				downArrowY -= 6;
			}
			// An up arrow appears when content is scrolled above the view; a down arrow appears
			// when content runs below the visible height.
			if (scroll < 0) {
				g.setColor(this.colors[8]);
				g.fillTriangle(this.screenWidth / 2, upArrowY, this.screenWidth
						/ 2 - 7, upArrowY + 7, this.screenWidth / 2 + 7, upArrowY + 7);
				g.setColor(this.colors[6]);
				g.drawLine(this.screenWidth / 2, upArrowY,
						this.screenWidth / 2 - 7, upArrowY + 7);
				g.drawLine(this.screenWidth / 2, upArrowY,
						this.screenWidth / 2 + 7, upArrowY + 7);
				g.drawLine(this.screenWidth / 2 + 7, upArrowY + 7,
						this.screenWidth / 2 - 7, upArrowY + 7);
			}
			if (scroll + totalHeight > visibleHeight) {
				g.setColor(this.colors[8]);
				g.fillTriangle(this.screenWidth / 2 - 7, downArrowY,
						this.screenWidth / 2 + 7, downArrowY,
						this.screenWidth / 2, downArrowY + 7);
				g.setColor(this.colors[6]);
				g.drawLine(this.screenWidth / 2 - 7, downArrowY,
						this.screenWidth / 2 + 7, downArrowY);
				g.drawLine(this.screenWidth / 2 + 7, downArrowY,
						this.screenWidth / 2, downArrowY + 7);
				g.drawLine(this.screenWidth / 2 - 7, downArrowY,
						this.screenWidth / 2, downArrowY + 7);
			}
		} catch (Exception e) {
			// handle exceptions silently
		}
	}

	/**
	 * Draws the centred panel: a title bar, a button bar split in two halves with the left and
	 * right labels, and a clipped content area with the image and wrapped paragraphs moved by the
	 * scroll offset c.
	 */
	private void drawPopup(Graphics g) {
		g.setClip((screenWidth - panelWidth) / 2 - 2,
				(screenHeight - panelHeight) / 2 - 2, panelWidth + 4,
				panelHeight + 4);
		g.setColor(colors[7]);
		g.fillRect((screenWidth - panelWidth) / 2 - 2, (screenHeight - panelHeight) / 2
				- 2, panelWidth + 4, panelHeight + 4);
		g.setColor(colors[0]);
		g.drawRect((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2, panelWidth - 1,
				footerHeight);
		g.drawRect((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2
				+ panelHeight - footerHeight - 1, panelWidth - 1,
				footerHeight);
		g.drawRect((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2
				+ panelHeight - footerHeight - 1, panelWidth / 2,
				footerHeight);
		g.setColor(colors[2]);
		g.fillRect((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + footerHeight
				+ 2, panelWidth, panelHeight - (footerHeight << 1) - 4);
		g.setFont(boldFont);
		g.drawString(popupItem.get("g").toString(), (screenWidth - panelWidth) / 2 + (panelWidth / 2 - boldFont
				.stringWidth(popupItem.get("g").toString())) / 2,(screenHeight - panelHeight) / 2 + panelHeight - footerHeight - 1
				+ (footerHeight - boldFont.getHeight()) / 2, 0);
		g.drawString(popupItem.get("e").toString(), (screenWidth - panelWidth) / 2 + (panelWidth / 2 - boldFont
				.stringWidth(popupItem.get("e").toString())) / 2 + panelWidth
				/ 2, (screenHeight - panelHeight) / 2 + panelHeight - footerHeight - 1
				+ (footerHeight - boldFont.getHeight()) / 2, 0);

		int offsetX = 0;
		// A title that fits is centred; a longer one starts 3 px in and is clipped to the bar.
		if (boldFont.stringWidth((popupItem.get("X")).toString()) < panelWidth - 4) {
			offsetX = (screenWidth - panelWidth) / 2 + (panelWidth - boldFont
					.stringWidth(popupItem.get("X").toString())) / 2;
		} else
			offsetX = (screenWidth - panelWidth) / 2 + 3;

		g.setClip((screenWidth - panelWidth) / 2 + 2, (screenHeight - panelHeight) / 2, panelWidth - 4,
				footerHeight);
		g.drawString((popupItem.get("X")).toString(), offsetX,
				(screenHeight - panelHeight) / 2 + (footerHeight - boldFont.getHeight()) / 2, 0);
		g.setClip((screenWidth - panelWidth) / 2, (screenHeight - panelHeight) / 2 + footerHeight + 2,
				panelWidth, panelHeight - (footerHeight << 1) - 4);

		int scrollY = Integer.parseInt(popupItem.get("c").toString());

		g.setFont(plainFont);
		int paintY = 0;

		if (popupItem.get("i") != null) {
			g.drawImage((Image) popupItem.get("i"), 2 + (screenWidth - panelWidth) / 2,
					scrollY + (screenHeight - panelHeight) / 2 + footerHeight + 2,
					0);
			paintY = (((Image) popupItem.get("i")).getHeight() + 2);
		}

		Vector oldLines = (Vector) popupItem.get("S");
		for (int i = 0; i < oldLines.size(); i++) {
			String[] lines = wrapText(oldLines.elementAt(i).toString(),
					plainFont, panelWidth - 5);
			g.setColor(colors[1]);
			for (int l = 0; l < lines.length; l++) {
				// A line is drawn only when its top lies inside the panel; paintY still advances
				// so the height stays right.
				if (scrollY + (screenHeight - panelHeight) / 2 + footerHeight + 2 + paintY > (screenHeight - panelHeight) / 2
						&& scrollY + (screenHeight - panelHeight) / 2 + footerHeight + 2 + paintY < (screenHeight - panelHeight) / 2
								+ panelHeight) {
					g.drawString(lines[l], 2 + (screenWidth - panelWidth) / 2, scrollY
							+ (screenHeight - panelHeight) / 2 + footerHeight + 2
							+ (lineHeight - plainFont.getHeight()) / 2 + paintY,
							0);

				}
				paintY += lineHeight;
			}
			// Each paragraph ends with a 1-px separator in colors[4] and a 3 px gap.
			if (scrollY + (screenHeight - panelHeight) / 2 + footerHeight + 2 + paintY > (screenHeight - panelHeight) / 2
					&& scrollY + (screenHeight - panelHeight) / 2 + footerHeight + 2 + paintY < (screenHeight - panelHeight) / 2
							+ panelHeight) {
				g.setColor(colors[4]);
				g.fillRect(2+ (screenWidth - panelWidth) / 2, scrollY
						+ (screenHeight - panelHeight) / 2 + footerHeight + 2 + paintY,
						panelWidth - 1, 1);
			}
			paintY += 3;
		}

		// Stores the measured content height so key and drag scrolling know when the end is
		// visible.
		popupItem.put("k", new Integer(paintY));
	}

	/**
	 * Centres a message box above the footer, wrapped to three quarters of the screen width.
	 * Example: two lines at lineHeight 16 give a box 36 px high, as wide as the longest line plus
	 * 12.
	 */
	private void drawMessage(Graphics g, String message) {
		int textWidth = 0;
		String[] lines = wrapText(message, plainFont, screenWidth / 4 * 3);
		int height = lines.length * lineHeight + 4;
		for (int j = 0; j < lines.length; j++) {
			if (textWidth < plainFont.stringWidth(lines[j]))
				textWidth = plainFont.stringWidth(lines[j]);
		}
		textWidth += 12;

		fillBox(g, colors[1], (screenWidth - textWidth) / 2, (screenHeight - height - footerHeight)
				/ 2, textWidth, height);
		g.setColor(colors[0]);
		g.setFont(plainFont);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], (screenWidth - textWidth)/ 2 + 3,
					(screenHeight - height - footerHeight) / 2 + 2
							+ (lineHeight - plainFont.getHeight()) / 2
							+ lineHeight * i, 0);
	}

	/**
	 * A closed page paints only its first two rows (divider and title); an open one paints them
	 * all.
	 */
	private void drawPage(Graphics g, Hashtable item, int index) {
		if (item == null)
			return;

		Vector rows = (Vector) item.get("S");
		if (rows == null)
			return;

		int countToPaint = 2;
		if (item.get("B") == "y")
			countToPaint = rows.size();

		for (int j = 0; j < countToPaint; j++) {
			Hashtable row = (Hashtable) rows.elementAt(j);
			int height = Integer.parseInt(row.get("k").toString());
			// Rows outside the screen are not drawn and so do not reach onItemActivated, but
			// paintY still advances past them.
			if (paintY + scrollY < screenHeight && paintY + scrollY + height > 0) {
				drawRow(g, row, index, height);
			}
			paintY += height;
		}
	}

	/**
	 * Paints one row at scrollY + paintY: the background, turned to colors[5] when the row has
	 * focus or colors[7] when that row's page is open, then a border, then each item by type (K
	 * image, N bar, J label, L edit box). The row and each item report to onItemActivated as they
	 * are drawn.
	 */
	private void drawRow(Graphics g, Hashtable row, int index, int paintHeight) {
		int rowWidth = Integer.parseInt(row.get("l").toString());
		int nodeBackColor = Integer.parseInt(row.get("a").toString());
		int nodeLineColor = Integer.parseInt(row.get("b").toString());
		int nodeHeight = Integer.parseInt(row.get("k").toString());

		if (this.selectedItem == row) {
			nodeBackColor = this.colors[5];
			if (((Hashtable) this.pages.elementAt(index)).get("B") == "y")
				nodeBackColor = this.colors[7];
		}

		fillBox(g, nodeBackColor, 0, this.scrollY + this.paintY, rowWidth,
				nodeHeight);
		drawBox(g, nodeLineColor, 0, this.scrollY + this.paintY, rowWidth,
				nodeHeight);
		onItemActivated(row.get("R") == "y" ? row : null, index,
				this.scrollY + this.paintY, nodeHeight, 0, this.screenWidth);

		Vector nodes = (Vector) row.get("S");
		if (nodes != null) {
			for (int k = 0; k < nodes.size(); k++) {
				Hashtable node = (Hashtable) nodes.elementAt(k);
				String type = node.get("P").toString();

				if (type == "K") {
					Image image = (Image) node.get("S");
					int startPaintX = Integer
							.parseInt(node.get("T").toString());
					int itemLineColor = Integer.parseInt(node.get("b")
							.toString());
					int itemFloating = alignOffset(node.get("W").toString(),
							image.getHeight(), paintHeight);
					g.drawImage(image, startPaintX, this.scrollY + itemFloating
							+ this.paintY, 0);
					drawBox(g, itemLineColor, startPaintX - 1, this.scrollY
							+ itemFloating + this.paintY - 1,
							image.getWidth() + 2, image.getHeight() + 2);
					onItemActivated(node.get("R") == "y" ? node : null, index,
							this.scrollY + this.paintY, image.getHeight(),
							startPaintX, image.getWidth());
				}
				if (type == "N") {
					int itemBackColor = Integer.parseInt(node.get("a")
							.toString());
					int itemLineColor = Integer.parseInt(node.get("b")
							.toString());
					int startPaintX = Integer
							.parseInt(node.get("T").toString());

					int itemWidth = Integer.parseInt(node.get("l").toString());
					int itemHeight = Integer.parseInt(node
							.get("k").toString());
					int itemFloating = alignOffset(node.get("W").toString(),
							itemHeight, paintHeight);
					fillBox(g, itemBackColor, startPaintX, this.scrollY
							+ itemFloating + this.paintY, itemWidth, itemHeight);
					drawBox(g, itemLineColor, startPaintX, this.scrollY
							+ itemFloating + this.paintY, itemWidth, itemHeight);
					onItemActivated(null, index, this.scrollY + this.paintY,
							itemHeight, startPaintX, itemWidth);
				}
				if (type == "J") {
					Font itemFont = (Font) node.get("Y");
					int startPaintX = Integer
							.parseInt(node.get("T").toString());
					int itemFloating = alignOffset(node.get("W").toString(),
							itemFont.getHeight(), paintHeight);
					int itemFontColor = Integer.parseInt(node.get("Z")
							.toString());
					int itemBackColor = Integer.parseInt(node.get("a")
							.toString());
					int itemLineColor = Integer.parseInt(node.get("b")
							.toString());
					String text = node.get("S").toString();
					if (this.selectedItem == node)
						itemBackColor = this.colors[9];
					fillBox(g, itemBackColor, startPaintX - 1, this.scrollY
							+ itemFloating - 1 + this.paintY,
							itemFont.stringWidth(text) + 2,
							itemFont.getHeight() + 2);

					int dlt = 0;
					g.setColor(itemFontColor);
					g.setFont(itemFont);
					// Inside the focused row, text wider than the screen shifts left for 0.9 s out
					// of every 1.8 s to show its end. Example: 300 px of text on a 240 px screen
					// shifts by 240 - 300 - 10 = -70.
					if (this.selectedItem == row) {
						// text wider than the screen shows its end every other 0.9 s
						int time = (int) (System.currentTimeMillis() % 1800);
						if (startPaintX + itemFont.stringWidth(text) > screenWidth
								&& time > 900) {
							dlt = this.screenWidth
									- itemFont.stringWidth(text) - 10;
						}
					}
					g.drawString(text, dlt + startPaintX, this.scrollY
							+ itemFloating + this.paintY, 0);
					drawBox(g, itemLineColor, startPaintX - 1, this.scrollY
							+ itemFloating - 1 + this.paintY,
							itemFont.stringWidth(text) + 2,
							itemFont.getHeight() + 2);
					onItemActivated(node.get("R") == "y" ? node : null, index,
							this.scrollY + this.paintY, lineHeight, startPaintX,
							itemFont.stringWidth(text));
				}
				if (type == "L") {
					Font itemFont = (Font) node.get("Y");
					int startPaintX = Integer
							.parseInt(node.get("T").toString());
					int itemFloating = alignOffset(node.get("W").toString(),
							itemFont.getHeight(), paintHeight);
					int itemFontColor = Integer.parseInt(node.get("Z")
							.toString());
					int itemBackColor = Integer.parseInt(node.get("a")
							.toString());
					int itemLineColor = Integer.parseInt(node.get("b")
							.toString());
					int itemWidth = Integer.parseInt(node.get("l")
							.toString());
					int itemHeight = Integer.parseInt(node.get("k")
							.toString());
					String text = node.get("S").toString();
					if (this.selectedItem == node)
						itemBackColor = this.colors[9];
					fillBox(g, itemBackColor, startPaintX, this.scrollY
							+ itemFloating + this.paintY, itemWidth, itemHeight);
					g.setFont(itemFont);
					g.setColor(itemFontColor);
					// Text is clipped to the box and drawn 5 px in; the clip is then reset to the
					// whole screen for the items that follow.
					g.setClip(startPaintX, this.scrollY + itemFloating
							+ this.paintY, itemWidth, itemHeight);
					g.drawString(text, startPaintX + 5, this.scrollY
							+ itemFloating + this.paintY
							+ (itemHeight - itemFont.getHeight()) / 2,
							0);
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
					drawBox(g, itemLineColor, startPaintX, this.scrollY
							+ itemFloating + this.paintY, itemWidth, itemHeight);
					onItemActivated(node.get("R") == "y" ? node : null, index,
							this.scrollY + this.paintY, itemHeight, startPaintX,
							itemWidth);
				}
			}
		}
	}

	private void fillBox(Graphics g, int color, int x, int y, int width,
			int height) {
		if (color == this.transparentColor)
			return;

		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	private void drawBox(Graphics g, int color, int x, int y, int width,
			int height) {
		if (color == this.transparentColor)
			return;

		g.setColor(color);
		g.drawRect(x, y, width, height);
	}

	/**
	 * "0" aligns to the top, "2" to the bottom, anything else centres. Example: a 14 px item in an
	 * 18 px row centres at offset 2.
	 */
	private static int alignOffset(String floating, int height,
			int totalHeight) {
		int offset = 0;
		if (floating == "0")
			offset = 0;
		else {
			if (floating == "2") {
				offset = totalHeight - height;
			} else {
				offset = (totalHeight - height) / 2;
			}
		}
		return offset;
	}

	/**
	 * Returns null and prints the stack trace when the resource cannot be read.
	 */
	private static Image loadImage(String asset) {
		Image image = null;
		try {
			image = Image.createImage(asset);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	
	/**
	 * Entry point for the game. It builds the panel once; when the isjumpcp setting is "y" it only
	 * opens cpurl and returns. Otherwise it starts the worker, shows the canvas and blocks the
	 * calling thread, repainting every 33 ms until the panel is left.
	 */
	public static void show(MIDlet midlet, Displayable screen, String gameCode,
			String appId, String ropCode, int width, int height, int leftSoftKey,
			int rightSoftKey) {
		display = Display.getDisplay(midlet);
		returnScreen = screen;

		if (instance == null) {
			instance = new SnsCanvas(midlet, gameCode, appId, ropCode, width, height, leftSoftKey, rightSoftKey);
		}
		if(instance.getSetting("isjumpcp").toLowerCase().equals("y")) {
			openUrl(midlet, instance.getSetting("cpurl"));
			return;
		}
		
		running = true;
		new Thread(instance).start();
		display.setCurrent(instance);

		while (running && keepLooping) {
			try {
				instance.repaint();
				instance.serviceRepaints();
			} catch (Exception e) {
				// handle exceptions silently
			}
			sleep(33);
		}
	}

	private static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts line breaks wherever the running character width would pass maxWidth, keeping
	 * existing ones, then splits into exactly the counted number of lines. Example: maxWidth 20
	 * with 6 px characters turns "abcd" into "abc" and "d", because d would reach 24. A null text
	 * or font gives one line of marker text.
	 */
	private static String[] wrapText(String line, Font font, int maxWidth) {
		if (line == null || font == null) {
			return new String[] { "BUG split: " + line };
		}
		StringBuffer wLine = new StringBuffer(line);//包裹文字放入新对像wline中
		char[] chars = line.toCharArray();//截取长度
		int charCount = chars.length;//获取总字数
		int lineCount = 0;
		int widthUsed = 0;
		int insertCount = 0;

		for (int i = 0; i < charCount; i++) {
			int charWidth;

			if (chars[i] == '\n') {
				lineCount += 1;
				widthUsed = 0;
			} else if ((widthUsed += (charWidth = font.charWidth(chars[i]))) > maxWidth) {
				// insertCount shifts the index past breaks already inserted, since wLine grows
				// while chars does not.
				wLine.insert(i + insertCount, '\n');
				lineCount += 1;
				insertCount += 1;
				widthUsed = font.charWidth(chars[i]);
			}
		}

		lineCount += 1;
		wLine.append('\n');

		return splitLines(wLine.toString(), '\n', lineCount);
	}

	/**
	 * With a positive count it returns exactly that many pieces; if the separators run out, the
	 * remaining entries repeat the rest of the text. A count of 0 or less counts the separators
	 * first, so "a\nb" gives two pieces.
	 */
	private static String[] splitLines(String line, char splitChar, int splitCount) {
		int nn;

		if (splitCount <= 0) {
			splitCount = 0;
			nn = -1;
			while ((nn = line.indexOf('\n', nn+1)) >=0 ) {
				splitCount++;
			}
			splitCount++;
			if (splitCount < 0) {
				return new String[] { line };
			}
		}

		String[] abc = new String[splitCount];

		int i = 0;
		for (i = 0; i < splitCount; i++) {
			nn = line.indexOf('\n');
			if (nn == -1) {
				abc[i] = line;
			} else {
				abc[i] = line.substring(0, nn);
				line = line.substring(nn + 1);
			}
		}
		return abc;
	}
	
	/**
	 * Shows the notice popup once per process and returns true that time. Its left button v fires
	 * the focused item again, and its right button ^ just closes it.
	 */
	private boolean showFirstHint() {
		if (showHint == "y") {
			showHint = "n";
			Vector lines = new Vector();
			String listStr = strings.elementAt(25).toString();
			String[] lineArr = AppUtil.split(listStr, "\\");
			for (int i = 0; i < lineArr.length; i++)
				lines.addElement(lineArr[i]);
			popupItem = newPanelItem("3",
					strings.elementAt(24).toString(),
					strings.elementAt(23).toString(), "v",
					strings.elementAt(8).toString(), "^", lines,
					null, 0, "");
			return true;
		}
		return false;
	}
	
	/**
	 * Returns -1 without sending while the notice popup is being shown, so the first request waits
	 * for the user to accept it. A -902 result is retried once as it is; -106 flips secure and
	 * retries once in the other mode.
	 */
	private int performRequest(String url, String postCmd) {
		if (showFirstHint()) 
			return -1;
		
		int ret = sendRequest(url, postCmd);
		if (ret == -902)
			ret = sendRequest(url, postCmd);
		if (ret == -106) {
			secure = !secure;
			ret = sendRequest(url, postCmd);
		}
		
		return ret;
	}
	
	/**
	 * Result codes: -901 when the platform refuses the connection with a SecurityException, -106
	 * for any other exception, -902 for the wrong content type, -4 for no result, -5 for a status
	 * outside 200 to 299 or no body. Otherwise it returns the value from parseResponse.
	 */
	private int sendRequest(String url, String postCmd) {
		int r = 0;
		Hashtable head = new Hashtable();
		head.put("Content-Type", "application/x-www-form-urlencoded");
		HttpRequest requester = new HttpRequest(url, httpMethod, postCmd, head);
		Hashtable result = null;
		try {
			result = HttpRequest.execute(requester, secure, "");
			String cnt = result.get("contType").toString();
			// valid responses carry the audio/midi content type
			if (cnt != null && cnt.indexOf("audio/midi") < 0) {
				return -902;
			}
		} catch(SecurityException e) {
			return -901;
		} catch (Exception e) {
			return -106;
		}
		
		if (result == null)
			return -4;
		
		if (Integer.parseInt(result.get("respCode").toString()) < 200 || Integer.parseInt(result.get("respCode").toString()) > 299 || result.get("data") == null)
			return -5;
		
		byte[] data = (byte[]) result.get("data");
		r = parseResponse(data);
		
		return r;
	}
	
	/**
	 * The body is a sequence of modified-UTF-8 strings as read by DataInputStream.readUTF. The
	 * first is a JSON array of headers with q command, d message and r code. After it, one payload
	 * string follows for each header in order, and for cre and qgi the image bytes follow that
	 * payload.
	 */
	private int parseResponse(byte[] data) {
		int r = 0;
		if (data == null) {
			return -1;
		}

		try {
			ByteArrayInputStream inBytes = new ByteArrayInputStream(data);

			DataInputStream streamIn = new DataInputStream(inBytes);

			String firstLine = streamIn.readUTF();
			JSONArray ja = new JSONArray(firstLine);

			for (int k = 0; k < ja.length(); k++) {
				JSONObject jaInner = (JSONObject) ja.get(k);
				String inner = jaInner.optString("q", null); // action_id
				String alter = jaInner.optString("d", null); // message
				int subIndex = indexOfPage(inner);
				
				// A missing or non-numeric r throws, and the catch below turns the whole reply
				// into -1.
				int mode = Integer.parseInt(jaInner.optString("r", null)); // resp_code

				// The payload must be read before the next header is handled, even when it is an
				// error, to keep the stream in step.
				firstLine = streamIn.readUTF();

				// An error code raises an alert only for the focused page, or for doscore, which
				// has no page of its own.
				if (mode < 0) {
					if (subIndex == -1) {
						if (inner.equals("doscore")) {
							alertText = alter;
						}
					} else if (subIndex == selectedIndex) {
						alertText = alter;
						r = -1;
					}
				} else {
					// An empty payload for the focused page shows a no-data alert and fails the
					// request; for other pages it is skipped.
					if (firstLine == null || firstLine.equals("null")) {
						if (subIndex == selectedIndex) {
							alertText = strings.elementAt(19).toString();
							r = -1;
						}
						continue;
					}
					
					r = handlePayload(firstLine, r, subIndex, inner, streamIn);
				}
			}
		} catch (Exception e) {
			r = -1;
		}

		return r;
	}
	
	/**
	 * Turns one payload into rows of the page it belongs to and marks that page loaded by setting
	 * A to "y". The r passed in is returned unchanged unless an exception hits the focused page,
	 * which returns -1.
	 */
	private int handlePayload(String payload, int r, int subIndex, String inner, DataInputStream streamIn) {
		try {
			JSONArray subJa = new JSONArray(payload);
			JSONObject sub;
			Vector oldRows;
			Vector row, line;
			int startIndex;
			// A login reply stores the session key and user id, saves the account, and rebuilds
			// the login page into its read-only view.
			if (inner.equals("userinfo")) {
				sub = (JSONObject) subJa.get(0);
				sessionKey = sub.optString("key", null);
				userId = sub.optString("uid", null);
				
				AppUtil.saveAccount(userName, password, secure);
				if (indexOfPage("login") >= 0) {
					buildPage((Hashtable) pages.elementAt(indexOfPage("login")));
				}
			}
			if (inner.equals("loadscore") || inner.equals("doscore")) {
				sub = (JSONObject) subJa.get(0);
				Hashtable item = (Hashtable) pages
						.elementAt(indexOfPage("loadscore"));
				String score = sub.optString("score", null);
				String cnt = sub.optString("count", null);

				int whole = 0, partial = 0;

				// The score becomes whole stars and a partial width. Example: "3.5" gives whole 3
				// and fraction "50", so partial is 50 * 15 / 100 = 7, and the image is 3*13 + 7 +
				// 3*2 = 52 px wide. Only the first two decimal digits count.
				if (score.indexOf(".") > 0) {
					whole = Integer.parseInt(score.substring(0,
							score.indexOf(".")));
					String fraction = new StringBuffer(score.substring(
							score.indexOf(".") + 1, score.length())).append("0").toString();
					if (fraction.length() > 2) {
						fraction = fraction.substring(0, 2);
					}
					partial = Integer.parseInt(fraction);
					partial = partial * 15 / 100;
				} else {
					whole = Integer.parseInt(score);
				}

				// whole + 1 stars are drawn every 15 px, and the image width clips the last one to
				// the partial width. Example: in a 52 px image the fourth star starts at 45 and
				// shows 7 px.
				Image scoreImage = Image
						.createImage(Math.max(1, whole * 13 + partial + (whole << 1)), 14);
				Graphics g = scoreImage.getGraphics();
				g.setColor(this.colors[3]);
				g.fillRect(0, 0, scoreImage.getWidth(), scoreImage.getHeight());
				for (int i = 0; i < whole + 1; i++) {
					g.setColor(0xffff66);
					g.fillTriangle(i * 13 + 7 + (i << 1), 0, i * 13 + 0
							+ (i << 1), 13, i * 13 + 13 + (i << 1), 13);
					g.setColor(0x999900);
					g.drawLine(i * 13 + 7 + (i << 1), 0, i * 13 + 0 + (i << 1),
							13);
					g.drawLine(i * 13 + 7 + (i << 1), 0, i * 13 + 13 + (i << 1),
							13);
					g.drawLine(i * 13 + 0 + (i << 1), 13, i * 13 + 13 + (i << 1),
							13);
				}
				oldRows = (Vector) item.get("S");
				while (oldRows.size() > 3)
					oldRows.removeElementAt(3);
				
				row = new Vector();
				row.addElement(newLabelItem(
						"n",
						this.strings.elementAt(
								11).toString()
								+ "：",
						5,
						"",
						"",
						"1",
						"",
						this.plainFont,
						this.colors[1], this.transparentColor, this.transparentColor));
				row.addElement(newImageItem(
						"n",
						scoreImage,
						5 + this.plainFont
								.stringWidth(this.strings
										.elementAt(11)
										.toString()
										+ "：")
								, "", "",
						"1", "", this.transparentColor));
				String countStr = new StringBuffer().append("（").append(cnt).append(this.strings.elementAt(34))
						.append(this.strings.elementAt(11)).append("）").toString();
				
				// When the label, star image and count do not fit in one line, the count moves to
				// its own row under a divider.
				if (5+ this.plainFont.stringWidth(this.strings.elementAt(11).toString()+ "：")
									+ scoreImage.getWidth()
									+ this.plainFont
											.stringWidth(countStr) > this.screenWidth) {
					oldRows.addElement(newRowItem(row,
							this.screenWidth, this.lineHeight,
							this.colors[3], this.transparentColor, "n", "", ""));
					addDivider(oldRows);
					row = new Vector();
					row.addElement(newLabelItem(
							"n",
							countStr,
							5,
							"",
							"",
							"1",
							"",
							this.plainFont,
							this.colors[1], this.transparentColor, this.transparentColor));
				} else {
					row.addElement(newLabelItem(
							"n",
							countStr,
							8+ this.plainFont
									.stringWidth(this.strings
											.elementAt(
													11)
											.toString()
											+ "：")
									+ scoreImage.getWidth(),
							"", "", "1", "", this.plainFont, this.colors[1],
							this.transparentColor, this.transparentColor));
				}
				oldRows.addElement(newRowItem(row,
						this.screenWidth, this.lineHeight,
						this.colors[3], this.transparentColor, "n", "", ""));
				addDivider(oldRows);
				line = new Vector();
				line.addElement(this.star5Item);
				line.addElement(this.star4Item);
				line.addElement(this.star3Item);
				line.addElement(this.star2Item);
				line.addElement(this.star1Item);
				oldRows.addElement(newRowItem(line,
						this.screenWidth, this.lineHeight,
						this.colors[3], this.transparentColor, "n", "", ""));
				item.put("S", oldRows);
				if (inner.equals("doscore"))
					alertText = strings.elementAt(26)
							.toString();
				((Hashtable) pages.elementAt(indexOfPage("loadscore")))
						.put("A", "y");
			}
			// Player list: each name becomes a row that cannot take focus, replacing all rows
			// after the title.
			if (inner.equals("gameuser")) {
				oldRows = (Vector) ((Hashtable) pages.elementAt(subIndex))
						.get("S");
				while (oldRows.size() > 3)
					oldRows.removeElementAt(3);
				for (int k = 0; k < subJa.length(); k++) {
					sub = (JSONObject) subJa.get(k);
					row = new Vector();
					row.addElement(newLabelItem("n",
							sub.optString("name", null), this.plainFont.getHeight() / 2,
							"", "", "W", "", this.plainFont, colors[1],
							this.transparentColor, this.transparentColor));
					oldRows.addElement(newRowItem(row,
							this.screenWidth, this.lineHeight,
							this.colors[3], this.transparentColor, "n", "", ""));
					addDivider(oldRows);
				}
				((Hashtable) pages.elementAt(subIndex)).put("A", "y");
			}
			// Game lists: each title is a link with action t and the game code as option, which
			// run() turns into a qgi request.
			if (inner.equals("willplay") || inner.equals("playedgame")
					|| inner.equals("hotgame")) {
				oldRows = (Vector) ((Hashtable) pages.elementAt(subIndex))
						.get("S");
				while (oldRows.size() > 3)
					oldRows.removeElementAt(3);
				for (int k = 0; k < subJa.length(); k++) {
					sub = (JSONObject) subJa.get(k);
					row = new Vector();
					row.addElement(newLabelItem("y",
							sub.optString("title", null), this.plainFont.getHeight() / 2,
							"t", sub.optString("code", null), "W", "", underlineFont,
							this.colors[6], this.transparentColor,
							this.transparentColor));
					oldRows.addElement(newRowItem(row,
							this.screenWidth, this.lineHeight,
							this.colors[3], this.transparentColor, "n", "", ""));
					addDivider(oldRows);
				}
				((Hashtable) pages.elementAt(subIndex)).put("A", "y");
			}
			// Entries with a description become links whose alert text is that description. Plain
			// entries cannot take focus, and the first one gets plogItem placed 3 px after its
			// text so the log can be loaded again.
			if (inner.equals("plog")) {
				oldRows = (Vector) ((Hashtable) pages.elementAt(subIndex))
						.get("S");
				while (oldRows.size() > 3)
					oldRows.removeElementAt(3);
				for (int k = 0; k < subJa.length(); k++) {
					sub = (JSONObject) subJa.get(k);
					row = new Vector();
					if (sub.optString("desc", null) != null && !sub.optString("desc", null).equals("")) {
						row.addElement(newLabelItem("y",
								sub.optString("title", null),
								this.plainFont.getHeight() / 2, "r", "", "1",
								sub.get("desc").toString(), underlineFont,
								this.colors[6], this.transparentColor,
								this.transparentColor));
					} else {
						row.addElement(newLabelItem("n",
								sub.optString("title", null),
								this.plainFont.getHeight() / 2, "", "", "1",
								"", this.plainFont, this.colors[1],
								this.transparentColor, this.transparentColor));
						if (k == 0) {
							plogItem
									.put(
											"T",
											new Integer(this.plainFont
													.stringWidth(sub
															.get(
																	"title")
															.toString())
													+ this.plainFont
															.getHeight()
													/ 2 + 3));
							row.addElement(plogItem);
						}
					}
					oldRows.addElement(newRowItem(row,
							this.screenWidth, this.lineHeight,
							this.colors[3], this.transparentColor, "n", "", ""));
					addDivider(oldRows);
				}
				((Hashtable) pages.elementAt(subIndex)).put("A", "y");
			}
			if (inner.equals("gc")) {
				// A reply to state 7 opens a thread popup. The first post has no floor tag and
				// later ones get "[#n]", names fall back to a default string, and the left button
				// u answers the thread.
				if (state == 7) {
					String floor = "";
					Vector lines = new Vector();
					for (int k = 0; k < subJa.length(); k++) {
						sub = (JSONObject) subJa.get(k);
						String alias = strings.elementAt(
								35).toString();
						if (sub.optString("uname", null) != null
								&& !sub.optString("uname", null).equals("")) {
							alias = sub.optString("uname", null);
						}
						if (k == 0) {
							floor = "";
						} else {
							floor = "[" + "#" + sub.optString("floorNum", null)
									+ "]";
						}
						lines.addElement(floor + alias + "：" + sub.optString("content", null));
					}
					popupItem = newPanelItem(
							"3",
							strings.elementAt(
									21).toString()
									+ strings.elementAt(15)
											.toString(),
							strings.elementAt(
									20).toString(), "u",
							strings.elementAt(
									8).toString(), "^",
							lines, null, 0, "");
				} else {
					oldRows = (Vector) ((Hashtable) pages
									.elementAt(subIndex)).get("S");
					while (oldRows.size() > 3)
						oldRows.removeElementAt(3);
					int totalCount = 0;
					startIndex = 0;
					for (int k = 0; k < subJa.length(); k++) {
						sub = (JSONObject) subJa.get(k);
						if (k == 0) {
							totalCount = Integer.parseInt(sub
									.get("total").toString());
						}
						row = new Vector();
						row.addElement(newLabelItem("y",
								sub.optString("content", null), this.plainFont.getHeight() / 2,
								"t", sub.optString("id", null), "W", "", underlineFont,
								this.colors[6], this.transparentColor,
								this.transparentColor));
						oldRows.addElement(newRowItem(row,
								this.screenWidth, this.lineHeight,
								this.colors[3], this.transparentColor, "n", "", ""));
						addDivider(oldRows);
					}
					row = new Vector();
					row.addElement(this.inputItem);
					// Five comments per page. Example: total 12 gives pageCount 3 and a last
					// offset of 10. Pressing next while its option is 5 turns start and end from 0
					// and 5 into 5 and 10, so the page text reads 2.
					int pageCount = totalCount / 5;
					if (totalCount % 5 > 0)
						pageCount++;
					lastPageItem.put("V", new Integer(
							(pageCount - 1) * 5));
					startIndex = Integer.parseInt(this.prevPageItem.get("V")
							.toString());
					int endIndex = Integer.parseInt(this.nextPageItem.get("V")
							.toString());
					if (this.selectedItem == this.firstPageItem) {
						startIndex = 0;
						endIndex = 5;
					} else if (this.selectedItem == this.lastPageItem) {
						endIndex = (pageCount - 1) * 5;
						startIndex = endIndex - 5;
					} else if (this.selectedItem == this.nextPageItem) {
						startIndex += 5;
						endIndex += 5;
					} else if (this.selectedItem == this.prevPageItem) {
						startIndex -= 5;
						endIndex -= 5;
					} else {
						startIndex = 0;
						endIndex = 5;
					}
					// An end past the last page offset pulls both back so end equals it, and a
					// negative start resets to the first page.
					if (endIndex > (pageCount - 1) * 5) {
						endIndex = (pageCount - 1) * 5;
						startIndex = endIndex - 5;
					}
					if (startIndex < 0) {
						startIndex = 0;
						endIndex = 5;
					}
					String pageText = new StringBuffer().append(startIndex / 5 + 1).append("").toString();
					int startPaintX = Integer.parseInt(this.nextPageItem.get("T")
							.toString());

					this.lastPageItem.put("V",
							new Integer((pageCount - 1) * 5));

					this.nextPageItem.put("V", new Integer(
							endIndex));
					// The paging row is laid out right to left: last, next, the page number 3 px
					// left of next, prev 6 px left of next minus the number width, and first 3 px
					// left of prev. It is recomputed on every reply because the number's width
					// changes.
					this.prevPageItem
							.put(
									"T",
									new Integer(
											startPaintX
													- 6
													- this.plainFont
															.stringWidth(pageText)
													- underlineFont
															.stringWidth((this.prevPageItem
																	.get("S"))
																	.toString())));

					this.prevPageItem.put("V", new Integer(
							startIndex));
					this.firstPageItem
							.put(
									"T",
									new Integer(
											(Integer.parseInt((this.prevPageItem
													.get("T"))
													.toString())
													- 3 - underlineFont
													.stringWidth((this.firstPageItem
															.get("S"))
															.toString()))));

					row.addElement(this.firstPageItem);
					row.addElement(this.prevPageItem);
					row.addElement(newLabelItem("n",
							pageText, startPaintX
									- 3
									- this.plainFont.stringWidth(pageText), "", "",
							"1", "", this.plainFont, this.colors[1],
							this.transparentColor, this.transparentColor));
					row.addElement(this.nextPageItem);
					row.addElement(this.lastPageItem);
					oldRows.addElement(newRowItem(row,
							this.screenWidth, this.lineHeight,
							this.colors[2], this.transparentColor, "n", "", ""));
					addDivider(oldRows);
					((Hashtable) pages.elementAt(subIndex)).put("A", "y");
				}
			}
			// Detail reply: the image length comes from size, and readImage takes exactly that
			// many bytes from the stream before updateDetail rebuilds the page.
			if (inner.equals("cre")) {
				sub = (JSONObject) subJa.get(0);
				int snLen = Integer.parseInt(sub.get("size").toString());
				Image snImage = readImage(streamIn, snLen);
				updateDetail((Hashtable) pages.elementAt(subIndex),
						sub.get("title").toString(), sub.get("context").toString(),sub.get("url").toString(), snImage);
				((Hashtable) pages.elementAt(subIndex)).put("A", "y");
			}
			// Game info reply: opens a popup with the text and image, whose left button & opens
			// the game's URL.
			if (inner.equals("qgi")) {
				sub = (JSONObject) subJa.get(0);
				Vector lines = new Vector();
				lines.addElement(sub.optString("context", null));
				int snLen = Integer.parseInt(sub.get("size").toString());
				Image hintImage = readImage(streamIn, snLen);
				popupItem = newPanelItem(
						"3",
						sub.optString("title", null),
						strings.elementAt(
								22).toString(), "&",
						strings.elementAt(
								8).toString(), "^",
						lines, 	hintImage, 0, sub.optString("url", null));
			}
		} catch (Exception e) {
			if (subIndex == selectedIndex)
				r = -1;
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * Reads exactly imageLen bytes in chunks of up to 256 and builds an image from them. Example:
	 * 600 bytes arrive as 256, 256 and 88 when the stream delivers full chunks. A short stream
	 * returns null; a length of 0 or less returns null without reading.
	 */
	private static Image readImage(DataInputStream streamIn, int imageLen) {
		Image image = null;
		if (imageLen <= 0) {
			return null;
		}
		
		try {
			byte[] readBuffer = new byte[256];
			int pos = 0, cnt2 = 0;
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// pos walks through the 256-byte buffer and wraps to 0, so each read fits in the space
			// left.
			while (out.size() < imageLen && (cnt2 = streamIn.read(readBuffer, pos, Math.min(256 - pos, imageLen - out.size()))) >= 0) {
				out.write(readBuffer, pos, cnt2);
				pos += cnt2;
				if (pos >= 256)
					pos = 0;
			}
			byte[] b = out.toByteArray();
			if (b.length != imageLen) {
				return null;
			}
			image = Image.createImage(b, 0, b.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}
	
	/**
	 * Text box of any input with the given limit and two commands; this canvas listens for them.
	 */
	private TextBox newTextBox(String value, String title, int maxLength, Command okCmd, Command cancelCmd) {
		TextBox textBox = new TextBox(title, value, maxLength, TextField.ANY);
		textBox.addCommand(okCmd);
		textBox.addCommand(cancelCmd);
		textBox.setCommandListener(this);
		return textBox;
	}
	
	/**
	 * Shows the screen and polls every 60 ms until commandAction clears dialogOpen, then puts the
	 * previous screen back. It must run on the worker thread, because it blocks until a command
	 * arrives on the event thread.
	 */
	private void showAndWait(Displayable screen) {
		Display display = Display.getDisplay(midlet);
		Displayable oldScreen = display.getCurrent();
		dialogOpen = true;
		
		display.setCurrent(screen);
		while (dialogOpen) 
			sleep(60);
		
		display.setCurrent(oldScreen);
	}
	
	/**
	 * A missing key reads as an empty string, so callers test with equals("") and never see null.
	 */
	private String getSetting(String name) {
		Object value = settings.get(name);
		if (value == null)
			return "";
		return value.toString();
	}

	/**
	 * Form-style encoding: safe characters stay, space becomes '+', and anything else is written
	 * in the given encoding as %XX per byte with uppercase hex. Example in UTF-8: "é" becomes
	 * "%C3%A9". An unsupported encoding falls back to the platform encoding. When nothing changed,
	 * the input itself is returned.
	 */
	static String urlEncode(String input, String encoding) {
		boolean needToChange = false;
		boolean wroteUnencodedChar = false;
		int maxBytesPerChar = 10;
		StringBuffer out = new StringBuffer(input.length());
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(
				maxBytesPerChar);
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(buffer, encoding);
		} catch (UnsupportedEncodingException ex) {
			try {
				writer = new OutputStreamWriter(buffer,
						SnsCanvas.encoding);
			} catch (UnsupportedEncodingException ex1) {
			}
		}
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c < 256 && safeChars[c]) {
				if (c == ' ') {
					c = '+';
					needToChange = true;
				}
				out.append(c);
				wroteUnencodedChar = true;
			} else {
				try {
					if (wroteUnencodedChar) {
						writer = new OutputStreamWriter(buffer, encoding);
						wroteUnencodedChar = false;
					}
					if (writer != null)
						writer.write(c);

					// A high surrogate followed by a low one is written together, so the pair
					// encodes as one character.
					if (c >= 0xD800 && c <= 0xDBFF) {
						if ((i + 1) < input.length()) {
							int d = input.charAt(i + 1);
							if (d >= 0xDC00 && d <= 0xDFFF) {
								writer.write(d);
								i++;
							}
						}
					}
					writer.flush();
				} catch (IOException e) {
					// A character that fails to encode is dropped and the buffer cleared, so its
					// bytes cannot leak into the next one.
					buffer.reset();
					continue;
				}
				byte[] ba = buffer.toByteArray();
				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					// hexDigit yields lowercase letters, and subtracting 32 turns them uppercase.
					// Example: 12 gives 'c' and then 'C'.
					char ch = hexDigit((ba[j] >> 4) & 0xF);
					if (isAsciiLetter(ch)) {
						ch -= 32;
					}
					out.append(ch);
					ch = hexDigit(ba[j] & 0xF);
					if (isAsciiLetter(ch)) {
						ch -= 32;
					}
					out.append(ch);
				}
				buffer.reset();
				needToChange = true;
			}
		}
		return (needToChange ? out.toString() : input);
	}
	
	private static boolean isAsciiLetter(char c) {
		if ((c >= 0x61 && c <= 0x7a) || (c >= 0x41 && c <= 0x5a))
			return true;
		else
			return false;
	}

	/**
	 * Maps 0 to 15 onto '0' to '9' and 'a' to 'f'; any other value gives '\0'.
	 */
	private static char hexDigit(int value) {
		if (value < 16 && value >= 0) {
			if (value < 10) {
				return (char) (value + '0');
			}
			return (char) (value - 10 + 'a');
		}
		return '\0';
	}
}
