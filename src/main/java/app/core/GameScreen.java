/*
 * Runs one portal screen at a time: each instance queues a form-encoded HTTP request on a fresh
 * HttpCommunicator, parses the line-based reply into a list of widget rows, and lets the player
 * move focus, edit fields and follow links or buttons, which send the next request through the
 * same queue. The static fields hold screen geometry, device metrics and the listener shared with
 * GameController, and the instance fields hold the shown page. A result line, an error while a
 * listener is set, or the back key ends the screen. finish stores GameController.result and tells
 * the listener once, then leave closes the queue and, except for action 5, gives the display back.
 * onResponse and onError drop any callback that arrives while this screen is not waiting or is no
 * longer GameController.gameScreen.
 */
package app.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import unnamed.ResultListener;

/**
 * The SDK's own screen, drawn through GameCanvas. Every GameController entry point makes a new
 * one, which sends its request at once through its own HttpCommunicator and shows the page the
 * server answers (format: README, "Portal page format"). A result line ends it: the result is kept
 * for GameController.pollResult(), the listener is told, and the display goes back to the game.
 */
public final class GameScreen {
	protected static boolean touchSupported;
	/**
	 * Drives the loading dots in paint: frameCount / 5 % 4 gives 0 to 3 dots, so each dot count
	 * lasts five frames.
	 */
	protected static int frameCount;
	protected static int screenWidth;
	protected static int screenHeight;
	protected static int barHeight;
	protected static int menuRowHeight;
	/**
	 * Compared with 4 and 5 in onError, showPage, finish and leave to choose how the screen ends;
	 * this class never assigns it.
	 */
	protected static int pendingAction;
	/**
	 * True from send until install or leave; while it is set, paint shows only the loading line
	 * and handleKey acts only on the right soft key.
	 */
	protected static boolean loading;
	/**
	 * Set to the editor's starting text whenever a field is opened for editing.
	 */
	protected static String inputText = "";
	/**
	 * Device facts filled by the constructor: the platform name (empty when the property is
	 * absent), the "wxh" screen size and one "wxh" per font size from metrics.
	 */
	protected static String platformName = "";
	protected static String screenSize = "";
	protected static String fontMetricsLarge = "";
	protected static String fontMetricsMedium = "";
	protected static String fontMetricsSmall = "";
	/** Base URL of the portal pages; the PortalUrl application property. */
	public static String portalUrl = "";
	/**
	 * Cleared by each new screen; finish takes it and nulls it before calling onResult, so a
	 * listener is told at most once.
	 */
	private static ResultListener listener;
	// the queue of the newest screen; a new screen closes the one before
	private static HttpCommunicator communicator;
	int titleHeight;
	/**
	 * This screen's queue for its whole life, while the static communicator moves on to the queue
	 * of the next screen.
	 */
	private final HttpCommunicator comm;
	// one RequestData per widget, in row order
	private Vector items = new Vector();
	/**
	 * The page's InputField widgets in page order; a button filters them before posting.
	 */
	private Vector inputFields = new Vector();
	private String title = "";
	/**
	 * Focus numbers run from 0 to focusCount - 1, and the value is -1 when the page has nothing
	 * focusable; all wrapped rows of one link share a number.
	 */
	private int focus = -1;
	private int focusCount = 0;
	/**
	 * Pixels scrolled down; move keeps it between 0 and pageHeight minus the content height, and
	 * at 0 when the page is shorter than the view.
	 */
	private int scrollY = 0;
	private int pageHeight = 0;
	// true while this screen's one request is outstanding
	private boolean waiting = false;
	/**
	 * Asks repaintIfNeeded for one repaint; every key and every page change sets it.
	 */
	private boolean dirty = true;
	/**
	 * Non-null while a field is being edited; keys then go to it first and update ticks it.
	 */
	private T9TextInput editor;
	private InputField editedField;

	/**
	 * Sizes both bars from the medium font, records device metrics, sets the widget colours and
	 * empties the page assets. It then closes the previous screen's queue before starting this
	 * one's worker.
	 */
	public GameScreen(final int width, final int height, final Display display) {
		final Font font = NetUtil.font;
		screenWidth = width;
		screenHeight = height;
		barHeight = font.getHeight() + 6;
		menuRowHeight = font.getHeight() + 6;
		titleHeight = font.getHeight() + 4;
		// A listener left by an earlier screen never hears this screen's result.
		listener = null;
		screenSize = width + "x" + height;
		platformName = System.getProperty("microedition.platform");
		if (platformName == null) {
			platformName = "";
		}
		fontMetricsLarge = metrics(Font.SIZE_LARGE);
		fontMetricsMedium = metrics(Font.SIZE_MEDIUM);
		fontMetricsSmall = metrics(Font.SIZE_SMALL);
		// An input field is drawn white while edited, in titleColor; so dark text on a light focus.
		GameController.titleColor = 0;
		GameController.pressedColor = 0xD8E4F8;
		// One colour per pixel line of a font-high row, blending the top colour into the bottom
		// one.
		GameController.normalGradient = gradient(0xFFFFFF, 0xC8D0DC, font.getHeight());
		GameController.focusGradient = gradient(0x5B8FD9, 0x1D4C8F, font.getHeight());
		PageAssets.images = new Vector();
		PageAssets.rowOffsets = new Vector();
		if (communicator != null) {
			close(communicator);
		}
		comm = communicator = new HttpCommunicator();
		comm.running = true;
		comm.worker.start();
	}

	// "wxh" of one wide character, the widest a page line holds
	private static String metrics(final int size) {
		final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		return font.charWidth('\u56fd') + "x" + font.getHeight();
	}

	private static int[] gradient(final int top, final int bottom, final int lines) {
		final int[] colors = new int[lines];
		for (int i = 0; i < lines; ++i) {
			int color = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				final int from = top >> shift & 255;
				color |= from + ((bottom >> shift & 255) - from) * i / lines << shift;
			}
			colors[i] = color;
		}
		return colors;
	}

	/**
	 * Sets the flags and empties the queue under the lock, then wakes every thread waiting on it;
	 * the worker's cancelled flag is set outside the lock.
	 */
	private static void close(final HttpCommunicator c) {
		synchronized (c.lock) {
			c.running = false;
			c.closed = true;
			c.queue.removeAllElements();
			c.priorityCount = 0;
			c.lock.notifyAll();
		}
		c.worker.cancelled = true;
	}

	static void setListener(final ResultListener l) {
		listener = l;
	}

	// action 1: the portal start page, for the ids kept by GameController.init
	void requestInit() {
		// A GET that carries only the values copied from GameController.resourceTable.
		send(portalUrl + "/start", params(), false);
	}

	// action 5: the ranking, answered by a result line
	void requestRanking(final int cid, final int appId) {
		// The result is reset to code -1 with empty text before the request; finish overwrites it.
		GameController.result = new String[] { "-1", "" };
		send(portalUrl + "/rank", params(cid, appId), false);
	}

	// action 6: the award page
	void requestGameAward(final int cid, final int appId) {
		send(portalUrl + "/award", params(cid, appId), false);
	}

	// action 4: the score upload, answered by a result line or a page
	void submitScoreWithIds(final String id1, final String id2, final String id3, final String id4, final int cid,
			final int appId) {
		GameController.result = new String[] { "-1", "" };
		final Hashtable params = params(cid, appId);
		params.put("id1", id1);
		params.put("id2", id2);
		params.put("id3", id3);
		params.put("id4", id4);
		// Of the entry points, only the score upload is sent as POST.
		send(portalUrl + "/score", params, true);
	}

	// action 3: a purchase in portal currency; the confirm page comes first
	void submitGoods(final String goodsId, final String price, final int cid, final int appId) {
		GameController.result = new String[] { "-1", "" };
		final Hashtable params = params(cid, appId);
		params.put("goods", goodsId);
		params.put("price", price);
		send(portalUrl + "/goods", params, false);
	}

	/**
	 * A new table filled from GameController.resourceTable, so keys added for one request stay out
	 * of the shared table.
	 */
	private static Hashtable params() {
		final Hashtable params = new Hashtable();
		for (final Enumeration keys = GameController.resourceTable.keys(); keys.hasMoreElements();) {
			final Object key = keys.nextElement();
			params.put(key, GameController.resourceTable.get(key));
		}
		return params;
	}

	private static Hashtable params(final int cid, final int appId) {
		final Hashtable params = params();
		params.put("cid", String.valueOf(cid));
		params.put("appid", String.valueOf(appId));
		return params;
	}

	// GET with the parameters in the query, or POST with them as the body, both form-encoded
	private void send(String url, final Hashtable params, final boolean post) {
		final StringBuffer query = new StringBuffer();
		for (final Enumeration keys = params.keys(); keys.hasMoreElements();) {
			final String key = (String) keys.nextElement();
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(urlEncode(key)).append('=').append(urlEncode((String) params.get(key)));
		}
		final HttpRequest request;
		if (post) {
			request = new HttpRequest(url, query.toString().getBytes(), this);
			request.method = "POST";
		} else {
			if (query.length() > 0) {
				// The query follows '?', or '&' when the URL already has one; for example /rank
				// becomes /rank?cid=3&appid=7, with the pair order set by the table.
				url = url + (url.indexOf('?') < 0 ? '?' : '&') + query.toString();
			}
			request = new HttpRequest(url, null, this);
		}
		cancel();
		waiting = true;
		loading = true;
		dirty = true;
		comm.enqueue(request);
	}

	/**
	 * Percent-encodes the UTF-8 bytes, falling back to the platform encoding, and keeps only
	 * letters, digits and - _ . *; a space becomes %20, and a byte 0xE4 becomes %e4 in lower-case
	 * hex.
	 */
	private static String urlEncode(final String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (final Exception ex) {
			bytes = text.getBytes();
		}
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; ++i) {
			// Masking with 255 maps the negative bytes of multi-byte characters to 128-255, which
			// never match the kept set.
			final char c = (char) (bytes[i] & 255);
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_'
					|| c == '.' || c == '*') {
				sb.append(c);
			} else {
				sb.append('%').append(ByteEncoder.encode(new byte[] { bytes[i] }));
			}
		}
		return sb.toString();
	}

	// Drops the outstanding request; HttpCommunicator makes no callback for a cancelled one.
	private void cancel() {
		if (waiting) {
			synchronized (comm.lock) {
				comm.queue.removeAllElements();
				comm.priorityCount = 0;
			}
			comm.worker.cancelled = true;
			// With waiting false, onResponse and onError also ignore any answer that still
			// arrives.
			waiting = false;
		}
	}

	/**
	 * Decodes the body as UTF-8, falling back to the platform encoding; the first check drops
	 * answers for a cancelled request or a replaced screen.
	 */
	void onResponse(final HttpRequest response) {
		if (!waiting || GameController.gameScreen != this) {
			return;
		}
		waiting = false;
		String page;
		try {
			page = new String(response.body, "UTF-8");
		} catch (final Exception ex) {
			page = new String(response.body);
		}
		showPage(page);
	}

	void onError(final HttpRequest response) {
		if (!waiting || GameController.gameScreen != this) {
			return;
		}
		waiting = false;
		// The server's display message wins, and the error text is used when that message is null
		// or empty.
		String text = response.displayMessage;
		if (text == null || text.length() == 0) {
			text = response.errorText;
		}
		if (pendingAction == 5) {
			// no screen to show it on: no result, so the game's own time-out and retry show
			leave();
			return;
		}
		// With a listener, the HTTP status becomes the result; for example a 404 gives code "404"
		// with the message as text.
		if (listener != null) {
			finish(String.valueOf(response.statusCode), text);
			return;
		}
		// Without a listener, the error is shown as wrapped unlinked text under the current title,
		// with nothing focusable.
		final Vector rows = new Vector();
		addText(rows, text, false, -1, "", -1, -1, 0xFF000000);
		install(rows, new Vector(), new Vector(), title, 0);
	}

	/**
	 * One element per line: a kind letter, then fields split on '|', the last field taking the
	 * rest of the line. Lines of other kinds are skipped.
	 */
	private void showPage(final String page) {
		final Vector rows = new Vector();
		final Vector fields = new Vector();
		final Vector images = new Vector();
		String pageTitle = "";
		// The next focus number: links, linked images, fields and buttons each take one, in page
		// order.
		int number = 0;
		int start = 0;
		while (start < page.length()) {
			int end = page.indexOf('\n', start);
			if (end < 0) {
				end = page.length();
			}
			String line = page.substring(start, end);
			start = end + 1;
			// Handles CRLF pages by removing the CR so it does not end up in the last field.
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			if (line.length() < 2 || line.charAt(1) != '|') {
				continue;
			}
			switch (line.charAt(0)) {
			// A result line ends parsing at once and drops the rows gathered so far; "R|0|ok"
			// gives code "0" and text "ok".
			case 'R': {
				final String[] f = split(line, 2);
				finish(f[0], f[1]);
				return;
			}
			// With several H lines, the last one wins.
			case 'H':
				pageTitle = T9TextInput.unescapeHtml(split(line, 1)[0]);
				break;
			// T|style|size|color|text: numbers that do not parse become -1.
			case 'T': {
				final String[] f = split(line, 4);
				addText(rows, T9TextInput.unescapeHtml(f[3]), false, -1, "", number(f[0], -1), number(f[1], -1),
						color(f[2]));
				break;
			}
			// L|style|size|color|url|text is like T but focusable, and its url is followed on
			// activation.
			case 'L': {
				final String[] f = split(line, 5);
				addText(rows, T9TextInput.unescapeHtml(f[4]), true, number++, f[3], number(f[0], -1),
						number(f[1], -1), color(f[2]));
				break;
			}
			case 'P': {
				Image image = null;
				try {
					final byte[] data = hexBytes(split(line, 1)[0]);
					image = Image.createImage(data, 0, data.length);
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
				images.addElement(image);
				break;
			}
			// I|image|halign|valign|url: a non-empty url makes the image focusable, and an image
			// number of 0 or out of range uses PageAssets.defaultImage.
			case 'I': {
				final String[] f = split(line, 4);
				final boolean link = f[3].length() > 0;
				final ImageWidget widget = new ImageWidget(link, link ? number++ : -1, rows.size());
				widget.imageIndex = number(f[0], 0);
				widget.horizontalAlign = number(f[1], 0);
				widget.verticalAlign = number(f[2], 0);
				rows.addElement(item(widget, f[3]));
				break;
			}
			// F|group|f1|maxlen|f3|value: f[1] goes to the constructor as a number (0 if it does
			// not parse), f[3] is stored as given and f[4] is unescaped into setText; maxLength
			// defaults to 20.
			case 'F': {
				final String[] f = split(line, 5);
				final InputField widget = new InputField(number++, rows.size(), (byte) 1, number(f[1], 0),
						fields.size(), this);
				widget.groupId = number(f[0], -1);
				widget.maxLength = number(f[2], 20);
				widget.text = f[3];
				widget.width = screenWidth - 8;
				widget.setText(T9TextInput.unescapeHtml(f[4]));
				fields.addElement(widget);
				rows.addElement(item(widget, ""));
				break;
			}
			// B|group|url|label: activate uses the group to pick the fields the button posts to
			// url.
			case 'B': {
				final String[] f = split(line, 3);
				final ButtonWidget widget = new ButtonWidget(number++, rows.size());
				widget.groupId = number(f[0], -1);
				widget.setLabel(T9TextInput.unescapeHtml(f[2]));
				rows.addElement(item(widget, f[1]));
				break;
			}
			}
		}
		// For action 5, a page without a result line still ends the screen, with an empty code and
		// text.
		if (pendingAction == 5) {
			// no screen of its own to show a page on
			finish("", "");
			return;
		}
		install(rows, fields, images, pageTitle, number);
	}

	// The fields after the kind letter; the last one keeps any further '|'.
	private static String[] split(final String line, final int count) {
		final String[] f = new String[count];
		int start = 2;
		for (int i = 0; i < count; ++i) {
			int end = line.indexOf('|', start);
			if (end < 0 || i == count - 1) {
				end = line.length();
			}
			f[i] = start < end ? line.substring(start, end) : "";
			start = end + 1;
		}
		return f;
	}

	/**
	 * Trims, then reads a decimal; any text that does not parse gives otherwise.
	 */
	private static int number(final String text, final int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (final Exception ex) {
			return otherwise;
		}
	}

	// RRGGBB in hex; empty keeps the current color (0xFF000000)
	private static int color(final String text) {
		try {
			return Integer.parseInt(text.trim(), 16);
		} catch (final Exception ex) {
			return 0xFF000000;
		}
	}

	/**
	 * Two hex digits per byte; an odd last digit is ignored, and a bad digit throws, which the P
	 * case catches.
	 */
	private static byte[] hexBytes(final String hex) {
		final byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/**
	 * Pairs the widget with its follow-up url and a snapshot of the resourceTable keys taken at
	 * parse time.
	 */
	private static RequestData item(final Widget widget, final String url) {
		final RequestData data = new RequestData();
		data.kind = widget.kind;
		data.index = widget.index;
		data.content = widget;
		data.url = url;
		data.keys = new Vector();
		for (final Enumeration keys = GameController.resourceTable.keys(); keys.hasMoreElements();) {
			data.keys.addElement(keys.nextElement());
		}
		return data;
	}

	// A text longer than a row is wrapped into several labels; a link's share one focus number.
	private static void addText(final Vector rows, final String text, final boolean link, final int number,
			final String url, final int style, final int size, final int color) {
		// Greedy wrap: end grows while one more character still fits, and every row takes at least
		// one character, so an over-wide character cannot loop. Because of the do-while, an empty
		// text still makes one empty label.
		final int width = screenWidth - 8;
		int start = 0;
		do {
			int end = start + 1;
			while (end < text.length() && NetUtil.font.substringWidth(text, start, end + 1 - start) <= width) {
				++end;
			}
			if (end > text.length()) {
				end = text.length();
			}
			final TextLabel label = new TextLabel(text.substring(start, end), link, number, rows.size());
			label.fontStyle = style;
			label.fontSize = size;
			label.color = color;
			rows.addElement(item(label, url));
			start = end;
		} while (start < text.length());
	}

	// One widget per row, 4 pixels apart.
	private void install(final Vector rows, final Vector fields, final Vector images, final String pageTitle,
			final int count) {
		// Offsets start 4 px below the bar, and each row adds its height plus 4, so pageHeight
		// includes a 4 px gap at the bottom. Image sizes are set before getHeight is asked.
		final Vector offsets = new Vector();
		int y = 4;
		for (int i = 0; i < rows.size(); ++i) {
			final Widget widget = ((RequestData) rows.elementAt(i)).content;
			if (widget.kind == 5) {
				final ImageWidget imageWidget = (ImageWidget) widget;
				Image image = PageAssets.defaultImage;
				if (imageWidget.imageIndex > 0 && imageWidget.imageIndex <= images.size()) {
					image = (Image) images.elementAt(imageWidget.imageIndex - 1);
				}
				imageWidget.width = image == null ? 40 : image.getWidth();
				imageWidget.height = image == null ? 40 : image.getHeight();
			}
			widget.posX = 4;
			widget.rowIndex = i;
			offsets.addElement(new Integer(y));
			y += widget.getHeight() + 4;
		}
		// Swaps in the whole page at once: any open editor is dropped, focus goes to the first
		// focusable item and the view returns to the top.
		editor = null;
		PageAssets.images = images;
		PageAssets.rowOffsets = offsets;
		items = rows;
		inputFields = fields;
		title = pageTitle;
		focusCount = count;
		focus = count > 0 ? 0 : -1;
		scrollY = 0;
		pageHeight = y;
		loading = false;
		dirty = true;
	}

	/**
	 * Keeps the result, tells the listener and leaves.
	 */
	private void finish(final String code, final String text) {
		if (pendingAction == 4 && !code.equals("0")) {
			// a score upload that did not succeed gives no result: the game's time-out shows its failure
			leave();
			return;
		}
		GameController.result = new String[] { code, text };
		// Clearing the listener before onResult runs means it is told only once, even if onResult
		// leads back here.
		final ResultListener told = listener;
		listener = null;
		if (told != null) {
			told.onResult();
		}
		leave();
	}

	// Closes the queue and, unless the game kept the display (action 5), gives it back.
	private void leave() {
		// cancel runs before close so that waiting is false and any late answer is ignored.
		cancel();
		close(comm);
		loading = false;
		editor = null;
		if (pendingAction != 5) {
			GameController.transitioning = false;
			GameController.display.setCurrent(GameController.currentDisplayable);
		}
	}

	/**
	 * With a listener, backing out reports an empty code and text, except for action 4, where
	 * finish leaves without a result.
	 */
	private void back() {
		if (listener != null) {
			finish("", "");
		} else {
			leave();
		}
	}

	/**
	 * While loading, only the right soft key counts, and it cancels the request through back. An
	 * open editor sees each key first; when it declines the key, the edit closes, and a FIRE or
	 * soft-key press that closed it does nothing more.
	 */
	void handleKey(final int key) {
		dirty = true;
		if (loading) {
			if (key == GameController.rightSoftKey) {
				back();
			}
			return;
		}
		final int action = gameAction(key);
		if (editor != null) {
			if (editor.handleKey(key, action, editedField)) {
				return;
			}
			editor = null;
			editedField.focused = false;
			if (action == Canvas.FIRE || key == GameController.leftSoftKey || key == GameController.rightSoftKey) {
				return;
			}
		}
		if (key == GameController.rightSoftKey) {
			back();
		} else if (key == GameController.leftSoftKey || action == Canvas.FIRE) {
			activate();
		} else if (action == Canvas.UP) {
			move(-1);
		} else if (action == Canvas.DOWN) {
			move(1);
		}
	}

	/**
	 * getGameAction throws for key codes that map to no game action; those become 0 and match no
	 * direction.
	 */
	private static int gameAction(final int key) {
		try {
			return GameController.gameCanvas.getGameAction(key);
		} catch (final Exception ex) {
			return 0;
		}
	}

	private static String url(final String url) {
		return url.startsWith("http://") ? url : portalUrl + url;
	}

	// A link or linked image is followed with GET, a button posts the fields of its group.
	private void activate() {
		// Takes the first selectable widget with the focus number, which for a wrapped link is its
		// first row.
		RequestData data = null;
		for (int i = 0; i < items.size(); ++i) {
			final RequestData item = (RequestData) items.elementAt(i);
			if (item.content.selectable && item.content.focusedIndex == focus) {
				data = item;
				break;
			}
		}
		if (data == null) {
			return;
		}
		if (data.kind == 1) {
			final InputField field = (InputField) data.content;
			final int flags = field.getFlags();
			if (flags == TextField.UNEDITABLE) {
				return;
			}
			// Numeric, decimal and phone-number fields open the editor in mode 2, and all others
			// in mode 0; a password field starts empty instead of showing its stored text.
			editor = new T9TextInput(
					flags == TextField.NUMERIC || flags == TextField.DECIMAL || flags == TextField.PHONENUMBER ? 2 : 0,
					field.maxLength);
			if (flags != TextField.PASSWORD) {
				editor.text = field.rawText;
			}
			inputText = editor.text;
			field.focused = true;
			editedField = field;
		} else if (data.kind == 2) {
			((ButtonWidget) data.content).filterItems(inputFields);
			data.buildRequestData();
			send(url(data.url), data.requestData, true);
		} else if (data.url.length() > 0) {
			data.buildRequestData();
			send(url(data.url), data.requestData, false);
		}
	}

	// Moves the focus when the next focusable row is near the view, else scrolls one line.
	private void move(final int direction) {
		// contentHeight is the area between the title bar and the menu row. Example with
		// contentHeight 200, scrollY 0 and step 16: going down, an item at top 210 and bottom 230
		// takes focus because 210 < 216, and scrollY becomes 30; an item at 230 only scrolls the
		// view to 16.
		final int contentHeight = screenHeight - barHeight - menuRowHeight;
		final int step = NetUtil.font.getHeight();
		final int next = focus + direction;
		if (next >= 0 && next < focusCount) {
			int top = pageHeight;
			int bottom = 0;
			for (int i = 0; i < items.size(); ++i) {
				final Widget widget = ((RequestData) items.elementAt(i)).content;
				if (widget.selectable && widget.focusedIndex == next) {
					final int y = ((Integer) PageAssets.rowOffsets.elementAt(widget.rowIndex)).intValue();
					top = Math.min(top, y);
					bottom = Math.max(bottom, y + widget.getHeight());
				}
			}
			if (direction > 0 ? top < scrollY + contentHeight + step : bottom > scrollY - step) {
				focus = next;
				if (top < scrollY) {
					scrollY = top;
				} else if (bottom > scrollY + contentHeight) {
					scrollY = bottom - contentHeight;
				}
				return;
			}
		}
		// The view scrolls by one font height, clamped first to the page end and then to 0.
		scrollY += direction * step;
		if (scrollY > pageHeight - contentHeight) {
			scrollY = pageHeight - contentHeight;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}
	}

	void update() {
		if (editor != null) {
			editor.tick(editedField);
		}
	}

	/**
	 * Repaints every frame while loading (for the dots) or editing, and otherwise only when dirty;
	 * nothing is drawn before the canvas exists.
	 */
	void repaintIfNeeded() {
		if ((dirty || loading || editor != null) && GameController.gameCanvas != null) {
			dirty = false;
			GameController.gameCanvas.repaint();
		}
	}

	/**
	 * Draws the background and tiles, then the visible rows clipped to the content area, then the
	 * bars over them, and last the loading line or the edit cursor and panel.
	 */
	void paint(final Graphics g) {
		final Font font = NetUtil.font;
		final int contentHeight = screenHeight - barHeight - menuRowHeight;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(GameController.backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		GameController.drawTiles(g, 0);
		final Vector rows = items;
		final Vector offsets = PageAssets.rowOffsets;
		if (!loading) {
			for (int i = 0; i < rows.size(); ++i) {
				final Widget widget = ((RequestData) rows.elementAt(i)).content;
				// y is the row's screen position; a row is drawn if any part of it falls between
				// the bars.
				final int y = barHeight + ((Integer) offsets.elementAt(widget.rowIndex)).intValue() - scrollY;
				if (y + widget.getHeight() >= barHeight && y <= barHeight + contentHeight) {
					g.setClip(0, barHeight, screenWidth, contentHeight);
					g.setFont(font);
					widget.paint(y, focus, g);
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		g.setColor(GameController.infoColor);
		g.fillRect(0, 0, screenWidth, barHeight);
		g.fillRect(0, screenHeight - menuRowHeight, screenWidth, menuRowHeight);
		g.setColor(GameController.menuColor);
		g.drawString(title, screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
		if (!loading) {
			// The left soft key label is hidden while loading, when only the right key works.
			g.drawString("\u786e\u5b9a", 4, screenHeight - menuRowHeight + 3, Graphics.TOP | Graphics.LEFT);
		}
		g.drawString("\u8fd4\u56de", screenWidth - 4, screenHeight - menuRowHeight + 3, Graphics.TOP | Graphics.RIGHT);
		if (loading) {
			g.setColor(GameController.labelColor);
			g.drawString("\u8f7d\u5165\u4e2d" + "...".substring(0, frameCount / 5 % 4), screenWidth >> 1,
					screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
		} else if (editor != null) {
			// The cursor sits 3 px past the field's shown text, bounded by the field's right edge.
			final int y = barHeight + ((Integer) offsets.elementAt(editedField.rowIndex)).intValue() - scrollY;
			g.setColor(GameController.disabledColor);
			editor.paintCursor(g, editedField.posX + 3 + font.stringWidth(editedField.displayText), y + 2,
					editedField.posX + editedField.width);
			editor.paintPanel(g);
		}
	}
}
