/*
 * Holds the module's shared state in static fields: display, fixed screen size, soft-key codes,
 * colors, gradients, tile layers and resource tables. The constructor fills these fields and must
 * run before init, because init writes into resourceTable. Each entry point (startGame,
 * showRanking, showAward, submitScore, showDialog) replaces gameScreen with a new GameScreen, sets
 * GameScreen.pendingAction to its own code (1, 5, 6, 4 and 3), issues that screen's request and
 * clears transitioning. All but showRanking also create a new GameCanvas. GameScreen writes
 * outcomes into result, which pollResult hands back.
 */
package app.core;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameController {
	protected static Display display;
	protected static GameScreen gameScreen;
	protected static GameCanvas gameCanvas;
	protected static int screenWidth;
	protected static int screenHeight;
	protected static MIDlet midlet;
	protected static Displayable currentDisplayable = null;
	protected static boolean busy = false;
	protected static int pageIndex = 0;
	protected static int pageCount = 0;
	protected static String statusText = "";
	protected static int leftSoftKey;
	protected static int rightSoftKey;
	protected static boolean transitioning = false;
	protected static int labelColor = 0;
	protected static int focusColor = 0x0000FF;
	protected static int backgroundColor = 0xFFFFFF;
	protected static int borderColor = 0x0000FF;
	protected static int highlightColor = 0x0000FF;
	protected static int accentColor = 0x0000FF;
	protected static int textColor = 0xFFFFFF;
	protected static int shadowColor = 0x0000FF;
	protected static int dimColor = 0;
	protected static int focusBorderColor = 0;
	protected static int hoverColor = 0xFFFFFF;
	protected static int pressedColor = 0x0000FF;
	protected static int disabledColor = 0;
	protected static int titleColor = 0xFFFFFF;
	protected static int subtitleColor = 0xFFFFFF;
	protected static int[] gradientTop;
	protected static int[] gradientBottom;
	protected static int[] gradientLeft;
	protected static int[] gradientRight;
	protected static int[] normalGradient;
	protected static int[] focusGradient;
	private static Image[] tileImages = new Image[3];
	private static int[][] tileCounts = new int[3][2];
	private static int[][] tileBounds = new int[3][4];
	protected static int listColor = 0xFFFFFF;
	protected static int separatorColor = 0xCCCCCC;
	protected static int iconColor = 0;
	protected static int dividerColor = 0x888888;
	protected static int softBackground = 0xFFFFFF;
	protected static int menuColor = 0xFFFFFF;
	protected static int scoreColor = 0x194C83;
	protected static int alertColor = 0x07172E;
	protected static int infoColor = 0x18386B;
	protected static Hashtable resourceTable;
	private static Hashtable cacheTable;
	private static Hashtable lookupTable;
	// The latest {code, text} for pollResult, written by GameScreen.
	protected static String[] result = new String[] { "", "" };

	/**
	 * Only static fields are written, so every instance shares them. The soft keys are set to -6
	 * and -7 and the screen to 240 by 320.
	 */
	public GameController(final MIDlet launcher, final Display display, final Displayable canvas, final int softkey1,
			final int softkey2, final int softkey3, final int softkey4) {
		try {
			GameController.midlet = launcher;
			GameController.display = display;
			GameController.currentDisplayable = canvas;
			leftSoftKey = -6;
			rightSoftKey = -7;
			screenWidth = 240;
			screenHeight = 320;
			try {
				GameController.resourceTable = NetUtil.loadResources();
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			if (GameController.cacheTable == null) {
				GameController.cacheTable = new Hashtable();
			}
			if (GameController.resourceTable == null) {
				GameController.resourceTable = new Hashtable();
			}
			// lookupTable is created only on the first construction; later constructions keep the
			// existing one.
			if (GameController.lookupTable != null) {
				return;
			}
			GameController.lookupTable = new Hashtable();
		} catch (final Exception ignored) {
		}
	}

	/**
	 * Keeps the game's ids in resourceTable, which requestInit and the pages' links and forms send.
	 */
	public static void init(final int cid, final int appId, final String extra) {
		// Hashtable rejects null values, so extra must not be null. The constructor must already
		// have set resourceTable.
		resourceTable.put("cid", String.valueOf(cid));
		resourceTable.put("appid", String.valueOf(appId));
		resourceTable.put("ext", extra);
	}

	/**
	 * The latest result: code "0" ok, "-1" still waiting, "" none, any other code an error whose
	 * text is shown.
	 */
	public static String[] pollResult() {
		// The same shared array is returned each time, so a caller holding it sees later updates.
		return result;
	}

	public static void startGame() {
		gameScreen = null;
		gameScreen = new GameScreen(screenWidth, screenHeight, display);
		// Action code 1 is set before requestInit so the new screen knows which flow it is
		// serving.
		GameScreen.pendingAction = 1;
		GameScreen.loading = true;
		gameScreen.requestInit();
		transitioning = false;
		gameCanvas = null;
		gameCanvas = new GameCanvas();
	}

	public static void drawTiles(final Graphics g, final int typeFlag) {
		// Only the three tile layers (0 to 2) exist; other flags draw nothing.
		if (typeFlag < 0 || typeFlag >= 3) {
			return;
		}
		if (GameController.tileImages[typeFlag] == null) {
			return;
		}
		// Clipping to the stored bounds cuts off the part of the last tile row and column that
		// overhangs the area.
		g.setClip(GameController.tileBounds[typeFlag][0], GameController.tileBounds[typeFlag][1],
				GameController.tileBounds[typeFlag][2], GameController.tileBounds[typeFlag][3]);
		for (int col = 0; col < GameController.tileCounts[typeFlag][0]; ++col) {
			for (int row = 0; row < GameController.tileCounts[typeFlag][1]; ++row) {
				g.drawImage(GameController.tileImages[typeFlag],
						GameController.tileBounds[typeFlag][0] + col * GameController.tileImages[typeFlag].getWidth(),
						GameController.tileBounds[typeFlag][1] + row * GameController.tileImages[typeFlag].getHeight(),
						Graphics.LEFT | Graphics.TOP);
			}
		}
		// The clip is reset to the full screen so later drawing is not confined to the tile area.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// One horizontal line per color; rows past the end of the array repeat the last color.
	public static void fillGradient(final Graphics g, final int x, final int y, final int width, final int height,
			final int[] colors) {
		int lines;
		// Only as many color rows as fit in the height are drawn.
		if ((lines = colors.length) > height) {
			lines = height;
		}
		int row;
		for (row = 0; row < lines; ++row) {
			g.setColor(colors[row]);
			g.drawLine(x, y + row, x + width, y + row);
		}
		// Example: four colors and a height of 6 draw rows 0 to 3 with colors 0 to 3, then rows 4
		// and 5 with color 3. colors must hold at least one entry whenever height is positive.
		if (height > lines) {
			while (row < height) {
				g.setColor(colors[lines - 1]);
				g.drawLine(x, y + row, x + width, y + row);
				++row;
			}
		}
	}

	// Stores the tile image for the first layer, clipped to the area between the top and bottom bars.
	public static void setBackgroundTiles(final Image image, final int x, final int y, final int width,
			final int height, final int typeFlag) {
		if (image == null) {
			return;
		}
		if (width == 0 || height == 0) {
			return;
		}
		// The tiles always start at the left edge, so left and the offsets are fixed at zero.
		final int left = 0;
		final int offsetX = 0;
		final int offsetY = 0;
		final int barHeight = GameScreen.barHeight;
		final int screenWidth = GameController.screenWidth;
		final int screenHeight = GameController.screenHeight;
		// The content band runs from the bottom of the top bar down to the top of the menu row.
		final int contentHeight = screenHeight - barHeight - GameScreen.menuRowHeight;
		// Nothing is stored when the area lies entirely beside the screen or entirely above or
		// below the content band.
		if (left + width < 0 || left > screenWidth || y + height < barHeight || y > barHeight + contentHeight) {
			return;
		}
		int clippedWidth = width;
		int clippedY = y;
		int clippedHeight = height;
		// The width is clamped to the screen width.
		if (left + clippedWidth > screenWidth) {
			clippedWidth = screenWidth;
		}
		// The part above the bar is trimmed. Example: a barHeight of 20, y of 10 and height of 50
		// give clippedY 20 and clippedHeight 40.
		if (clippedY < barHeight) {
			clippedHeight -= barHeight - clippedY;
			clippedY = barHeight;
		}
		// The bottom is clamped so the area ends at the bottom of the content band.
		if (clippedY + clippedHeight > barHeight + contentHeight) {
			clippedHeight = barHeight + contentHeight - clippedY;
		}
		if (GameController.tileImages[0] != null) {
			GameController.tileImages[0] = null;
		}
		GameController.tileImages[0] = image;
		GameController.tileBounds[0][0] = 0;
		GameController.tileBounds[0][1] = clippedY;
		GameController.tileBounds[0][2] = clippedWidth;
		GameController.tileBounds[0][3] = clippedHeight;
		// Ceiling division gives enough tiles to cover the area. Example: a width of 240 with a
		// 50-pixel image gives 4 plus 1, or 5 columns; the clip in drawTiles trims the overhang.
		GameController.tileCounts[0][0] = clippedWidth / image.getWidth()
				+ ((clippedWidth % image.getWidth() == 0) ? 0 : 1);
		GameController.tileCounts[0][1] = clippedHeight
				/ image.getHeight() + ((clippedHeight % image.getHeight() == 0) ? 0 : 1);
	}

	/**
	 * Unlike the other entry points, this one leaves gameCanvas null.
	 */
	public static void showRanking(final int cid, final int appId, final unnamed.ResultListener listener) {
		GameController.gameScreen = null;
		GameController.gameScreen = new GameScreen(screenWidth, screenHeight, display);
		GameScreen.pendingAction = 5;
		// The listener is registered before the request so it is in place when the ranking result
		// arrives.
		GameScreen.setListener(listener);
		GameScreen.loading = true;
		GameController.gameScreen.requestRanking(cid, appId);
		transitioning = false;
		gameCanvas = null;
	}

	public static void showAward(final int cid, final int appId) {
		GameController.gameScreen = null;
		GameController.gameScreen = new GameScreen(screenWidth, screenHeight, display);
		GameScreen.pendingAction = 6;
		GameScreen.loading = true;
		GameController.gameScreen.requestGameAward(cid, appId);
		transitioning = false;
		gameCanvas = null;
		gameCanvas = new GameCanvas();
	}

	public static boolean submitScore(final String id1, final String id2, final String id3, final String id4,
			final int value1, final int value2, final unnamed.ResultListener listener) {
		GameController.gameScreen = null;
		GameController.gameScreen = new GameScreen(screenWidth, screenHeight, display);
		GameScreen.setListener(listener);
		// Unlike the other entry points, this one does not set GameScreen.loading.
		GameScreen.pendingAction = 4;
		GameController.gameScreen.submitScoreWithIds(id1, id2, id3, id4, value1, value2);
		transitioning = false;
		gameCanvas = null;
		gameCanvas = new GameCanvas();
		// The return value is true on every path.
		return true;
	}

	public static void showDialog(final String id1, final String id2, final int value1, final int value2,
			final unnamed.ResultListener listener) {
		GameController.gameScreen = null;
		GameController.gameScreen = new GameScreen(screenWidth, screenHeight, display);
		GameScreen.setListener(listener);
		GameScreen.pendingAction = 3;
		try {
			GameController.gameScreen.submitGoods(id1, id2, value1, value2);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
		transitioning = false;
		gameCanvas = null;
		gameCanvas = new GameCanvas();
	}
}
