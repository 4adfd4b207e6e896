/*
 * Runs a full-screen game canvas on which a background thread asks for a repaint about every 66
 * ms. Each paint first turns the key events gathered since the previous frame into bit masks, then
 * draws and steps whichever screen the static screenState selects. Screens 1 and 2 are handed to
 * the title and game objects. This class itself draws the start-up sequence, a pause screen, a
 * two-option purchase flow, and the online score and ranking pages, which GameController callbacks
 * drive under a 12-second timeout. Other classes read the shared statics (key masks, screenState,
 * the current Graphics, text tables), and helpers that draw through currentGraphics work only
 * while paint is running.
 */
package unnamed;

import app.core.GameController;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static so other classes can reach it without a reference. The constructor
 * must run once before any static helper that touches textRenderer, buttonLabels, shareState or
 * midlet.
 */
public final class GameScreen extends FullCanvas implements Runnable, ResultListener {
	public static JJSeedKuba midlet = null;
    public static DataStore store = null;
    public static TextPager textRenderer = null;
    private LoadingScreen overlay = null;
    public StageSequence introSequence = null;
    public MenuScreen titleScreen = null;
    public GameState townView = null;
    public static StageDialog taskLoader = null;
    public static DialogPage dialog = null;
    /**
     * The most recent non-zero per-frame key mask, taken at the start of a paint. isKeyJustPressed
     * compares keyState against it.
     */
    private static int lastKeyState = 0;
    /**
     * Paints counted since lastKeyState was last refreshed. Each paint resets it to 0 when
     * keyState was non-zero and then adds one, so it is at least 1 while keys are being read.
     */
    private static int idleFrames = 0;
    /**
     * Per-frame key mask that isKeyPressed tests. It holds the bit of the latest single press
     * recorded since the previous paint, or 0, so one key press acts in exactly one frame.
     */
    public static int keyState = 0;
    public static int pressedKeys = 0;
    /**
     * Bit of the last keyPressed call. It is overwritten, not ORed, so if two keys are pressed
     * between frames only the second reaches keyState.
     */
    private static int pressedNow = 0;
    private static int releasedKeys = 0;
    /**
     * Bits of keys currently held. The pause screen tests it so that any held key resumes.
     */
    private static int keysDown = 0;
    /**
     * 0 start-up sequence, 1 title, 2 game, 3 purchase flow, 4 pause, 29 score submission. -1 ends
     * the run loop.
     */
    public static byte screenState = 0;
    /**
     * Screen to return to when the pause screen sees a key.
     */
    private static byte previousScreenState = 0;
    /**
     * Frame counter of the pause screen; its bit 2 drives the blinking prompt.
     */
    private static int pauseFrames = 0;
    public static boolean soundOn = false;
    public static String[] systemStrings;
    public static String[] buttonLabels;
    public static String[] helpStrings;
    private static Random random = new Random();
    public static DirectGraphics directGraphics = null;
    public static Image hpBarImage = null;
    /**
     * Fixed 16 bytes that loadSeedImage writes in front of each seed body. pngFooter supplies the
     * 8 bytes written after it.
     */
    private static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    private static byte[] pngFooter = new byte[]{73, 69, 78, 68, -82, 66, 96, -126};
    public static Graphics currentGraphics = null;
    /**
     * Start time of the current frame, set by run before each repaint. frameElapsed and frameDone
     * complete the pacing handshake with paint.
     */
    private static long frameStartTime = 0L;
    private static long frameElapsed = 0L;
    private static boolean frameDone = false;
    /**
     * Volatile because the system pause and resume callbacks write it while the game thread reads
     * it.
     */
    private static volatile boolean paused = false;
    private static Image arrowImage = null;
    private static Image edgeImage = null;
    /**
     * Current rectangle of the box that drawAnimatedFrame is growing. stepX and stepY are how much
     * it grows per frame on each side.
     */
    private int slideX = 0;
    private int slideY = 0;
    private int slideW = 0;
    private int slideH = 0;
    private int stepX = 0;
    private int stepY = 0;
    /**
     * 0 means the next call computes the start box, 1 means growing. slideFlagDone switches the
     * growth from vertical to horizontal.
     */
    private byte slideState = 0;
    private boolean slideFlagDone = false;
    /**
     * Divisors for the per-frame growth step of drawAnimatedFrame when style is not -1.
     */
    private int divX = 5;
    private int divY = 2;
    public boolean animDone = false;
    /**
     * Grey level advanced by stepColor, starting from black.
     */
    private int fadeColor = 0;
    public static SmsGate shareState = null;
    /**
     * Messages confirmed as sent in the current purchase. It is compared against stageTotal to
     * decide when the purchase succeeded.
     */
    private static int shareStep = 0;
    /**
     * Purchase kind: 0 upgrade, 1 item. The failure path also checks for 2, which returns to the
     * title screen instead of the game.
     */
    private static int stageType = 0;
    private static int stageTotal = 0;
    /**
     * Step of screen 3: -2 waiting on GameController, -1 choosing a method, 0 sending, 1 send
     * result, 2 done.
     */
    private static int stageStep = 0;
    /**
     * Fallback for openPlatformUrl, indexed the same way, used when the matching application
     * property is absent.
     */
    private static String[] platformUrls = new String[]{
            " http://g.3g.qq.com/g/s?aid=g_cp_adver&series=" + SmsGate.series,
            " http://g.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&resId=MA2009092100349&chargeMethod=S&feeType=F&series=" + SmsGate.series,
            "", "", " http://g.3g.qq.com/g/s?aid=g_arenaIndex&cid=gamefile"};
    /**
     * Last GameController result. Index 0 is a status code compared with "0", "-1" and "", and
     * index 1 is text. initNetwork seeds it with two empty strings so the screens can read it
     * before any reply arrives.
     */
    private static String[] networkResult = null;
    private static String[] rankNames = null;
    /**
     * True while a network request is outstanding. Reply handling or the 12-second timeout clears
     * it.
     */
    public static boolean waitingNetwork = true;
    /**
     * Option codes of the purchase menu. choiceLabels gives the text shown in the same positions.
     */
    private static final int[] choiceIndexes = new int[]{0, 1};
    private static final String[] choiceLabels = new String[]{"短信支付", "Q?支付"};
    /**
     * Base colour and checker colour of drawBackground.
     */
    private static final int[] backgroundColors = new int[]{1194348, 996456};
    private static GameController network = null;
    /**
     * Delimiters used to split the ranking reply into alternating score and nickname entries.
     */
    private static char[] rankSeparators = new char[]{'|', '#'};
    /**
     * Start time for the 12-second network timeout. Resuming on the ranking menu restarts it, so
     * time spent paused does not count.
     */
    private static long requestStartTime = 0L;
    private static boolean networkFailed = false;
    private static int pageId = 0;
    /**
     * Lets only the first ranking timeout in a run retry the request automatically. Later timeouts
     * go straight to the failure message.
     */
    private static boolean firstRankRequest = true;
    /**
     * Top y of the purchase options, centring their 25-pixel rows on the 320-pixel screen: (320 -
     * 2 * 25) >> 1 = 135.
     */
    private static final int choiceTop = 320 - choiceIndexes.length * 25 >> 1;
    private static int choiceCursor = 0;

    /**
     * Returns a value in [min, max) when max > min, and max itself when they are equal. For
     * example, min 2 and max 5 take the magnitude of a random int modulo 3 and give 2, 3 or 4.
     */
    public static final int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }

            return min + value % (max - min);
        } else {
            return max;
        }
    }

    /**
     * Loads the HP bar image once. Later calls keep the cached image, and a failure leaves it
     * null.
     */
    public static final void loadHpBar() {
        if (hpBarImage == null) {
            try {
                hpBarImage = loadSeedImage("/anim/hpbar.seed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    // Approximates the length of the vector (dx, dy) without a square root.
    public static final int approxLength(int dx, int dy) {
        // Octagonal estimate: the sum of the magnitudes minus about 5/8 of the smaller one. For dx
        // 30 and dy 40 the smaller is 30, so 70 - 15 - 7 + 3 = 51, against an exact 50.
        if (dx == 0 && dy == 0) {
            return 0;
        } else {
            if (dx < 0) {
                dx = -dx;
            }

            if (dy < 0) {
                dy = -dy;
            }

            int min = dx > dy ? dy : dx;
            return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
        }
    }

    // Seed files hold PNG data without the fixed signature/IHDR header and IEND trailer;
    // the first four bytes give the length of the complete PNG.
    public static final Image loadSeedImage(String path) {
        // Returns null when the resource is missing or any read or decode step throws.
        Image image = null;

        try {
            InputStream in;
            if ((in = GameScreen.class.getResourceAsStream(path)) != null) {
                byte[] lengthBytes = new byte[4];
                new java.io.DataInputStream(in).readFully(lengthBytes);
                // Big-endian length of the whole assembled image, including the 16 header bytes
                // and 8 trailer bytes that the file leaves out.
                int pngLength = (lengthBytes[0] & 0xff) << 24 | (lengthBytes[1] & 0xff) << 16 | (lengthBytes[2] & 0xff) << 8 | lengthBytes[3] & 0xff;
                int bodyLength;
                // The body is the total minus 24. For a length of 1000, 976 bytes are read into
                // offsets 16 to 991, and the trailer fills 992 to 999.
                byte[] png = new byte[(bodyLength = pngLength - 16 - 8) + 16 + 8];
                new java.io.DataInputStream(in).readFully(png, 16, bodyLength);
                System.arraycopy(pngHeader, 0, png, 0, 16);
                System.arraycopy(pngFooter, 0, png, bodyLength + 16, 8);
                in.close();
                image = Image.createImage(png, 0, png.length);
                System.gc();
            }

            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only when the mask bit is set this frame, this frame's mask equals the last non-zero
     * mask seen at an earlier frame start, and fewer than 5 paints have passed since that mask was
     * recorded. This detects the same key being pressed again shortly after.
     */
    public static final boolean isKeyJustPressed(int mask) {
        if ((keyState & mask) != 0 && keyState == lastKeyState && idleFrames < 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests a repaint and then sleeps 40 ms. repaint is asynchronous, so the method does not
     * wait for paint to finish.
     */
    public final void repaintAndWait() {
        this.repaint();

        try {
            Thread.sleep(40L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public final void showCanvas() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Stops and frees the music, then sets screenState to -1. The run loop sees this at its next
     * check and calls destroyApp.
     */
    public static void exitGame() {
        if (GameState.musicPlayer != null) {
            GameState.musicPlayer.stop();
            GameState.musicPlayer.release();
            GameState.musicPlayer = null;
        }

        screenState = -1;
    }

    public final void hideNotify() {
        this.pauseGame();
    }

    /**
     * On title menu 12 only the music stops, and no pause screen is shown. Otherwise paused halts
     * frame pacing in run, and while nothing is loading the pause screen replaces the current one.
     * In the game screen, states 0 and 1 and an open dialog are left in place rather than paused.
     */
    public final void pauseGame() {
        if (screenState == 1 && this.titleScreen.currentMenu == 12) {
            if (GameState.musicPlayer != null) {
                GameState.musicPlayer.stop();
            }
        } else {
            paused = true;
            if (!LoadingScreen.busy) {
                if (screenState == 2 && !GameState.dialogOpen) {
                    if (GameState.state == 0 || GameState.state == 1) {
                        if (GameState.state == 1) {
                            GameState.menuRedraw = true;
                        }
                    } else {
                        // Remembering the screen lets the pause screen hand control back to it on
                        // the next key.
                        previousScreenState = screenState;
                        screenState = 4;
                        pauseFrames = 0;
                    }
                } else if (screenState != 4) {
                    GameState.menuRedraw = true;
                    previousScreenState = screenState;
                    screenState = 4;
                    pauseFrames = 0;
                }
            }

            if (GameState.musicPlayer != null) {
                GameState.musicPlayer.stop();
            }

        }
    }

    /**
     * Mirror of pauseGame. On title menu 12 only the network timeout restarts. Otherwise
     * full-screen mode is restored and key state is cleared, so presses made around the
     * interruption are not acted on.
     */
    public final void resumeGame() {
        if (screenState == 1 && this.titleScreen.currentMenu == 12) {
            requestStartTime = System.currentTimeMillis();
        } else {
            if (paused) {
                paused = false;
                this.setFullScreenMode(true);
            }

            // In game state 0 the game is moved to state 1 with a redraw. If loading was paused at
            // stage 2, the loading overlay is ended first. If loading is at any other stage, the
            // music is resumed instead.
            if (screenState == 2 && GameState.state == 0) {
                if (!LoadingScreen.busy) {
                    GameState.menuRedraw = true;
                    GameState.state = 1;
                } else if (LoadingScreen.stage == 2) {
                    LoadingScreen.fading = false;
                    LoadingScreen.busy = false;
                    GameState.menuRedraw = true;
                    GameState.state = 1;
                } else {
                    GameState.musicPlayer.play();
                }
            }

            clearKeyState();
        }
    }

    public final void showNotify() {
        this.resumeGame();
    }

    /**
     * Reads the text tables and splits them into the arrays other classes use, loads the frame
     * images and title music, shows the canvas, and starts the game thread before the network
     * layer exists. textRenderer and store must be created first because every later step uses
     * them.
     */
    public GameScreen(JJSeedKuba app) {
        midlet = app;
        textRenderer = new TextPager();
        store = new DataStore();
        this.overlay = new LoadingScreen(this);
        dialog = new DialogPage(this);
        shareState = new SmsGate();
        screenState = 0;
        this.introSequence = new StageSequence();
        taskLoader = new StageDialog(this);
        systemStrings = store.readTextLines("System.dat", 29);
        helpStrings = store.readTextLines("help.dat", 2);
        DialogPage.iconKeys = textRenderer.splitByStar(systemStrings[10]);
        buttonLabels = textRenderer.splitByStar(systemStrings[7]);
        GameState.shopTexts = store.readTextLines("item.dat", 34);
        GameState.statLabels = textRenderer.splitByStar(systemStrings[12]);
        StageDialog.stageTexts = store.readTextLines("taskinfo.dat", 45);
        GameState.areaNames = textRenderer.splitByStar(systemStrings[11]);
        MenuScreen.labels = textRenderer.splitByStar(systemStrings[8]);
        StageDialog.strings = textRenderer.splitByStar(systemStrings[9]);
        // The raw entries just split are dropped, and entries 1 and 3 with them. Later code must
        // not read these indexes of systemStrings.
        systemStrings[1] = null;
        systemStrings[3] = null;
        systemStrings[9] = null;
        systemStrings[8] = null;
        systemStrings[11] = null;
        systemStrings[12] = null;
        systemStrings[7] = null;
        systemStrings[10] = null;
        LoadingScreen.loadingTexts = new String[9][];

        // Entries 15 to 23 become the nine loading texts, each wrapped to 200 pixels.
        for(int i = 0; i < 9; ++i) {
            LoadingScreen.loadingTexts[i] = textRenderer.wrapText(systemStrings[i + 15], 200);
        }

        try {
            arrowImage = loadSeedImage("/surface/arrow.seed");
            edgeImage = loadSeedImage("/surface/edge.seed");
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameState.musicPlayer = new MusicPlayer();
        GameState.musicPlayer.load("/audio/title.mid");
        Display.getDisplay(midlet).setCurrent(this);
        (new Thread(this)).start();
        this.initNetwork();
    }

    /**
     * Key bookkeeping runs before any drawing, so every screen sees the same keyState for the
     * whole frame. frameDone is set on both the normal and the exception path, so run never waits
     * forever on a failed frame.
     */
    public final void paint(Graphics g) {
        try {
            currentGraphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
            textRenderer.applyFont(g);
            // While the loading overlay is up, all presses are discarded, and only the overlay is
            // drawn because of its check at the end.
            if (LoadingScreen.busy) {
                keyState = 0;
                pressedKeys = 0;
                pressedNow = 0;
            } else {
                // The previous frame's mask is kept in lastKeyState before keyState is replaced.
                // idleFrames thus counts from the last frame that had a key.
                if (keyState != 0) {
                    lastKeyState = keyState;
                    idleFrames = 0;
                    Actor.waitCounter = 0;
                }

                ++idleFrames;
                pressedKeys = keysDown;
                keyState = pressedNow;
                pressedNow = 0;
                // Releases are cleared each frame, and keyReleased has already removed them from
                // keysDown.
                releasedKeys = 0;
            }

            Graphics graphics = g;
            GameScreen screen = this;
            if (!LoadingScreen.fading) {
                switch(screenState) {
                case 0: {
                    StageSequence sequence = screen.introSequence;
                    fillScreen(0, graphics);
                    switch(sequence.currentStage) {
                    case 0:
                        fillScreen(0, graphics);
                        // Each animation step lasts as many frames as its part value. When the
                        // timer passes it, the next step's frame id is fetched.
                        if (sequence.logoTimer > sequence.logoAnim.getPartValue(0, sequence.logoStep)) {
                            ++sequence.logoStep;
                            sequence.logoTimer = 0;
                            sequence.logoFrame = sequence.logoAnim.getPartId(0, sequence.logoStep);
                        }

                        // A negative frame id ends the logo animation: the counters reset and the
                        // sequence advances.
                        if (sequence.logoFrame < 0) {
                            sequence.logoFrame = 0;
                            sequence.logoTimer = 0;
                            sequence.logoStep = 0;
                            sequence.advance();
                        } else {
                            sequence.logoAnim.drawPart(80, 160, false, false, sequence.logoFrame, graphics);
                            ++sequence.logoTimer;
                        }
                        break;
                    case 1:
                        if (sequence.stageImage != null) {
                            fillScreen(16753152, graphics);
                            graphics.drawImage(sequence.stageImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                            // The image stays for 30 frames, about two seconds at the 66 ms
                            // pacing.
                            if (sequence.stageTimer < 30) {
                                ++sequence.stageTimer;
                            } else {
                                sequence.advance();
                            }
                        }
                        break;
                    case 2:
                        graphics.setColor(16777215);
                        drawSoftKeys(systemStrings[6], 2, 3, graphics);
                        // 393216 is the sum of the bits that mapKeyCode gives codes 6 and 7.
                        // Either key leaves the prompt, and only the code-6 key turns sound on.
                        if (isKeyPressed(393216)) {
                            if (isKeyPressed(131072)) {
                                soundOn = true;
                            } else {
                                soundOn = false;
                            }

                            sequence.advance();
                        }
                    }
                    break;
                }
                case 1:
                    screen.titleScreen.paint(graphics);
                    break;
                case 2:
                    screen.townView.paint(graphics);
                    break;
                case 3:
                    drawBackground(graphics);
                    graphics.setColor(12706301);
                    switch(stageStep) {
                    // After a GameController purchase, this step waits for a reply or the
                    // 12-second timeout. A reply with status "0" applies the purchase, and any
                    // other reply returns to the method menu.
                    case -2:
                        if (networkFailed) {
                            graphics.setColor(12706301);
                            textRenderer.drawAlignedString(graphics, "支付失?", 120, 160, 33);
                            drawSoftKeyLabels((String)null, buttonLabels[6], graphics);
                            if (isKeyPressed(262144)) {
                                stageStep = -1;
                            }
                        } else if (waitingNetwork) {
                            graphics.setColor(12706301);
                            textRenderer.drawAlignedString(graphics, "?网中...", 120, 160, 33);
                            if (System.currentTimeMillis() - requestStartTime >= 12000L) {
                                waitingNetwork = false;
                                networkFailed = true;
                            }
                        } else {
                            graphics.setColor(12706301);
                            textRenderer.drawAlignedString(graphics, networkResult[1], 120, 160, 33);
                            drawSoftKeyLabels((String)null, buttonLabels[6], graphics);
                            if (isKeyPressed(262144)) {
                                if (networkResult[0].equals("0")) {
                                    onStageConfirm();
                                } else {
                                    stageStep = -1;
                                }
                            }
                        }
                        break;
                    case -1:
                        graphics.setColor(8829414);
                        textRenderer.drawAlignedString(graphics, "???方式", 240 - textRenderer.measureWidth("???方式") >> 1, 22 + TextPager.lineHeight, 0);

                        for(int i = 0; i < choiceIndexes.length; ++i) {
                            if (choiceCursor == i) {
                                graphics.setColor(3702457);
                                // The clip and fill cover exactly the centred label width and one
                                // text line, highlighting only the selected option.
                                graphics.setClip(240 - textRenderer.measureWidth(choiceLabels[i]) >> 1, choiceTop + i * 25, textRenderer.measureWidth(choiceLabels[i]), TextPager.lineHeight);
                                graphics.fillRect(240 - textRenderer.measureWidth(choiceLabels[i]) >> 1, choiceTop + i * 25, textRenderer.measureWidth(choiceLabels[i]), TextPager.lineHeight);
                            }

                            graphics.setColor(12706301);
                            textRenderer.drawAlignedString(graphics, choiceLabels[i], 240 - textRenderer.measureWidth(choiceLabels[i]) >> 1, choiceTop + i * 25, 0);
                        }

                        drawSoftKeyLabels(buttonLabels[4], buttonLabels[6], graphics);
                        // The code-6 key starts the chosen method. Option 0 sends through
                        // shareState and moves to step 0. Option 1 opens a GameController dialog
                        // whose first argument combines the ids with "0" plus the upgrade slot or
                        // "05", then waits in step -2.
                        if (isKeyPressed(131072)) {
                            switch(choiceIndexes[choiceCursor]) {
                            case 0:
                                shareState.reset();
                                startSendRequest();
                                stageStep = 0;
                                break;
                            case 1:
                                switch(stageType) {
                                case 0:
                                    GameController.showDialog(SmsGate.appIdText + SmsGate.cid + "0" + (GameState.upgradeCursor + 1), "20", Integer.parseInt(SmsGate.cid), Integer.parseInt(SmsGate.appIdText), screen);
                                    break;
                                case 1:
                                    GameController.showDialog(SmsGate.appIdText + SmsGate.cid + "05", "10", Integer.parseInt(SmsGate.cid), Integer.parseInt(SmsGate.appIdText), screen);
                                }

                                requestStartTime = System.currentTimeMillis();
                                waitingNetwork = true;
                                networkFailed = false;
                                stageStep = -2;
                            }
                        } else if (isKeyPressed(262144)) {
                            stageStep = 0;
                            stageType = 0;
                            stageTotal = 0;
                            screenState = 2;
                        } else if (isKeyPressed(4100)) {
                            if (choiceCursor < 1) {
                                choiceCursor = choiceIndexes.length - 1;
                            } else {
                                --choiceCursor;
                            }
                        } else if (isKeyPressed(8448)) {
                            if (choiceCursor < choiceIndexes.length - 1) {
                                ++choiceCursor;
                            } else {
                                choiceCursor = 0;
                            }
                        }
                        break;
                    case 0:
                        // While a message is in flight, this step only shows progress. The counter
                        // shows shareStep + 1 because the current message is not yet counted, and
                        // it is hidden when only one message is needed.
                        if (shareState.sending) {
                            graphics.setColor(12706301);
                            textRenderer.drawAlignedString(graphics, "?送中...", 240 - textRenderer.measureWidth("?送中...") >> 1, (320 - TextPager.lineHeight >> 1) - TextPager.lineHeight, 0);
                            if (stageTotal != 1) {
                                textRenderer.drawAlignedString(graphics, shareStep + 1 + " / " + stageTotal, 240 - textRenderer.measureWidth(shareStep + 1 + " / " + stageTotal) >> 1, 320 - TextPager.lineHeight >> 1, 0);
                            }
                            break;
                        }

                        // Once sending ends, the step moves to the result, and only a successful
                        // result adds to shareStep.
                        ++stageStep;
                        if (shareState.lastResult == 0) {
                            ++shareStep;
                        }
                        break;
                    case 1:
                        // Both purchase types set stageTotal to 1, so one successful send moves
                        // straight on to step 2.
                        if (shareStep >= stageTotal) {
                            ++stageStep;
                        } else {
                            if (stageTotal != 1) {
                                textRenderer.drawAlignedString(graphics, shareStep + " / " + stageTotal, 240 - textRenderer.measureWidth(shareStep + " / " + stageTotal) >> 1, (320 - TextPager.lineHeight >> 1) + TextPager.lineHeight, 0);
                            }

                            if (shareState.lastResult == 0) {
                                graphics.setColor(12706301);
                                textRenderer.drawAlignedString(graphics, "百分网ByFen.com分享", 240 - textRenderer.measureWidth("百分网ByFen.com分享") >> 1, (320 - TextPager.lineHeight >> 1) - TextPager.lineHeight, 0);
                                textRenderer.drawAlignedString(graphics, "????送", 240 - textRenderer.measureWidth("????送") >> 1, 320 - TextPager.lineHeight >> 1, 0);
                                drawSoftKeyLabels(buttonLabels[7], (String)null, graphics);
                            } else {
                                graphics.setColor(12706301);
                                textRenderer.drawAlignedString(graphics, "?送失?", 240 - textRenderer.measureWidth("?送失?") >> 1, (320 - TextPager.lineHeight >> 1) - TextPager.lineHeight, 0);
                                drawSoftKeyLabels("重?", buttonLabels[5], graphics);
                                // On failure, the code-7 key abandons the purchase. Type 2 returns
                                // to the title screen and every other type to the game. The code-6
                                // key below retries from step 0.
                                if (isKeyPressed(262144)) {
                                    shareState.reset();
                                    stageStep = 0;
                                    if (stageType == 2) {
                                        screenState = 1;
                                    } else {
                                        screenState = 2;
                                    }
                                }
                            }

                            if (isKeyPressed(131072)) {
                                shareState.reset();
                                startSendRequest();
                                stageStep = 0;
                            }
                        }
                        break;
                    // Final confirmation. For types 0 and 1 the code-7 key calls onStageConfirm,
                    // which grants the purchase and returns to the game.
                    case 2:
                        if (stageType == 2) {
                            graphics.setColor(12706301);
                            textRenderer.drawAlignedString(graphics, "恭喜您，", 240 - textRenderer.measureWidth("恭喜您，") >> 1, (320 - TextPager.lineHeight >> 1) - TextPager.lineHeight, 0);
                            textRenderer.drawAlignedString(graphics, "?分已成功上?！", 240 - textRenderer.measureWidth("?分已成功上?！") >> 1, 320 - TextPager.lineHeight >> 1, 0);
                            drawSoftKeyLabels((String)null, buttonLabels[6], graphics);
                            if (isKeyPressed(262144)) {
                                onStageConfirm();
                            }
                        } else {
                            graphics.setColor(12706301);
                            textRenderer.drawAlignedString(graphics, "百分网ByFen.com分享", 240 - textRenderer.measureWidth("百分网ByFen.com分享") >> 1, (320 - TextPager.lineHeight >> 1) - TextPager.lineHeight, 0);
                            textRenderer.drawAlignedString(graphics, "?注意保存", 240 - textRenderer.measureWidth("?注意保存") >> 1, 320 - TextPager.lineHeight >> 1, 0);
                            drawSoftKeyLabels((String)null, buttonLabels[6], graphics);
                            if (isKeyPressed(262144)) {
                                onStageConfirm();
                            }
                        }
                    }
                    break;
                case 4:
                    fillScreen(0, graphics);
                    textRenderer.drawOutlinedString(graphics, "游??停", 16777215, 120, 120, 140, Graphics.BOTTOM | Graphics.HCENTER, false);
                    // The prompt is drawn while bit 2 of the counter is clear: shown for four
                    // frames, hidden for four.
                    if ((pauseFrames & 4) == 0) {
                        textRenderer.drawOutlinedString(graphics, "按任意?返回游?", 16777215, 0, 120, 180, Graphics.BOTTOM | Graphics.HCENTER, false);
                    }

                    ++pauseFrames;
                    // Any held key resumes. Music restarts only on the title in state 1 with no
                    // menu open, or in game state 0 with no dialog image.
                    if (keysDown != 0) {
                        screenState = previousScreenState;
                        if (screenState == 1 && screen.titleScreen.state == 1 && !screen.titleScreen.menuOpen || screenState == 2 && GameState.state == 0 && dialog.image == null) {
                            GameState.musicPlayer.play();
                        }
                    }
                    break;
                case 29:
                    drawBackground(graphics);
                    // Submission result screen. Failure or timeout calls showScoreScreen(true) and
                    // returns to the game. Success shows the reply text laid out by
                    // handleRankResponse, and the code-6 key also opens page 28.
                    if (networkFailed) {
                        graphics.setColor(12706301);
                        textRenderer.drawAlignedString(graphics, "上?失?", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                        drawSoftKeyLabels((String)null, buttonLabels[6], graphics);
                        if (isKeyPressed(262144)) {
                            GameState.showScoreScreen(true);
                            screenState = 2;
                        }
                    } else if (waitingNetwork) {
                        graphics.setColor(12706301);
                        textRenderer.drawAlignedString(graphics, "?网中...", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                        if (System.currentTimeMillis() - requestStartTime >= 12000L) {
                            waitingNetwork = false;
                            networkFailed = true;
                        }
                    } else {
                        graphics.setColor(12706301);
                        textRenderer.drawLines(graphics, 2, -1, 12706301);
                        drawSoftKeyLabels("更多挑?", buttonLabels[6], graphics);
                        if (isKeyPressed(262144)) {
                            GameState.showScoreScreen(false);
                            screenState = 2;
                        } else if (isKeyPressed(131072)) {
                            screen.setPage(28);
                            GameState.showScoreScreen(false);
                            screenState = 2;
                        }
                    }
                }
            }

            if (LoadingScreen.busy) {
                screen.overlay.paint(graphics);
            }

            currentGraphics = null;
            directGraphics = null;
            frameDone = true;
        } catch (Exception e) {
            currentGraphics = null;
            directGraphics = null;
            frameDone = true;
        }

    }

    /**
     * Paces frames to at least 66 ms: request a repaint, poll every 10 ms until paint sets
     * frameDone, then yield for the rest of the period. While paused, no repaint is requested. The
     * save is synchronised once before the first frame.
     */
    public final void run() {
        GameState.syncSave(false);

        while(screenState != -1) {
            if (!paused) {
                frameStartTime = System.currentTimeMillis();
                frameDone = false;
                this.repaint();

                while(!frameDone) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                }

                while((frameElapsed = System.currentTimeMillis() - frameStartTime) > 0L && frameElapsed < 66L) {
                    Thread.yield();
                }
            }
        }

        midlet.destroyApp(true);
    }

    public static final boolean isKeyPressed(int mask) {
        if ((keyState & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears every key mask, including held keys, so nothing pressed before the call acts
     * afterwards.
     */
    public static final void clearKeyState() {
        keysDown = 0;
        keyState = 0;
        pressedKeys = 0;
        pressedNow = 0;
        releasedKeys = 0;
    }

    /**
     * Adds the key to the held and pressed masks. keyState picks it up at the next paint.
     */
    public final void keyPressed(int keyCode) {
        pressedNow = mapKeyCode(keyCode);
        keysDown |= pressedNow;
        pressedKeys |= pressedNow;
    }

    /**
     * releasedKeys keeps every release since the last paint, so clearing it from keysDown also
     * clears keys released earlier in the same frame.
     */
    public final void keyReleased(int keyCode) {
        releasedKeys |= mapKeyCode(keyCode);
        keysDown &= ~releasedKeys;
    }

    /**
     * Negative codes are negated first, so -6 and 6 give the same bit. Codes 1 to 7 map to bits
     * 4096 to 262144, number keys 0 to 9 to bits 1 to 512, star to 1024 and pound to 2048.
     * Unlisted codes give 0 and are ignored.
     */
    private static int mapKeyCode(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }

        switch(keyCode) {
        case 1:
            return 4096;
        case 2:
            return 8192;
        case 3:
            return 16384;
        case 4:
            return 32768;
        case 5:
            return 65536;
        case 6:
            return 131072;
        case 7:
            return 262144;
        case KEY_POUND:
            return 2048;
        case KEY_STAR:
            return 1024;
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 4;
        case KEY_NUM3:
            return 8;
        case KEY_NUM4:
            return 16;
        case KEY_NUM5:
            return 32;
        case KEY_NUM6:
            return 64;
        case KEY_NUM7:
            return 128;
        case KEY_NUM8:
            return 256;
        case KEY_NUM9:
            return 512;
        default:
            return 0;
        }
    }

    /**
     * Draws through currentGraphics, so it may only be called during paint. Directions 0 and 1
     * clip to 16x10 and directions 2 and 3 to 10x16. Each case shifts or transforms the image so
     * the wanted part falls inside that clip.
     */
    public static final void drawArrow(int x, int y, int direction) {
        if (arrowImage == null) {
            try {
                arrowImage = loadSeedImage("/surface/arrow.seed");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int height;
        int width;
        if (direction < 2) {
            width = 16;
            height = 10;
        } else {
            width = 10;
            height = 16;
        }

        currentGraphics.setClip(x, y, width, height);
        switch(direction) {
        case 0:
            currentGraphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 1, x, y, 0);
            break;
        case 1:
            // Shifting the image up 17 pixels places its rows 17 to 26 inside the 10-pixel clip.
            currentGraphics.drawImage(arrowImage, x, y - 17, 0);
            break;
        case 2:
            currentGraphics.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, x - 5, y, 0);
            break;
        case 3:
            currentGraphics.drawImage(arrowImage, x - 1, y, 0);
        }

    }

    public static final void fillScreen(int color, Graphics g) {
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    public static final void fillBlackBar(Graphics g, int y, int height) {
        g.setColor(0);
        g.setClip(0, y, 240, height);
        g.fillRect(0, y, 240, height);
    }

    /**
     * Draws the optional centre text and then the soft-key labels by buttonLabels index, with
     * outlines. An index of -2 draws a HUD sprite part instead, but only in game state 0 with no
     * dialog, stage end or save prompt. The sprite on the right side is also chosen by leftLabel
     * being -2.
     */
    public static final void drawSoftKeys(String text, int leftLabel, int rightLabel, Graphics g) {
        if (text != null) {
            g.drawString(text, 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // The clip covers the bottom two text lines, so later drawing is limited to that band
        // until it is reset.
        currentGraphics.setClip(0, 320 - (TextPager.lineHeight << 1), 240, TextPager.lineHeight << 1);
        if (leftLabel >= 0) {
            drawOutlinedText(buttonLabels[leftLabel], 4, 320 - textRenderer.getCharWidth() - 4, 16777215);
        } else if (leftLabel == -2 && screenState == 2 && GameState.hudSprite != null && GameState.state == 0 && !GameState.dialogOpen && !StageDialog.stageDone && !GameState.savePromptShowing) {
            GameState.hudSprite.sprite.drawPart(2, 318, false, false, 1, g);
        }

        if (rightLabel >= 0) {
            drawOutlinedText(buttonLabels[rightLabel], 236 - textRenderer.measureWidth(buttonLabels[rightLabel]), 320 - textRenderer.getCharWidth() - 4, 16777215);
        } else if (leftLabel == -2 && screenState == 2 && GameState.hudSprite != null && GameState.state == 0 && !GameState.dialogOpen && !StageDialog.stageDone && !GameState.savePromptShowing) {
            GameState.hudSprite.sprite.drawPart(190, 318, false, false, 3, g);
        }

    }

    /**
     * Draws the text in black one pixel left, right, up and down, then in colour on top, giving a
     * 1-pixel outline.
     */
    public static final void drawOutlinedText(String text, int x, int y, int color) {
        currentGraphics.setColor(0);
        currentGraphics.drawString(text, x + 1, y, 0);
        currentGraphics.drawString(text, x - 1, y, 0);
        currentGraphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        currentGraphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        currentGraphics.setColor(color);
        currentGraphics.drawString(text, x, y, 0);
    }

    /**
     * Steps an index through items with wrap-around. 4100 and 16400 (code 1 or 3, or the 2 or 4
     * key) move back, and 8448 and 32832 (code 2 or 4, or the 8 or 6 key) move forward. For a
     * length of 3, forward from 2 gives 0. A null array returns the index unchanged.
     */
    public static final byte cycleIndex(byte[] items, byte index) {
        if (items != null) {
            if (!isKeyPressed(4100) && !isKeyPressed(16400)) {
                if (isKeyPressed(8448) || isKeyPressed(32832)) {
                    if (index > items.length - 2) {
                        index = 0;
                    } else {
                        ++index;
                    }
                }
            } else if (index < 1) {
                index = (byte)(items.length - 1);
            } else {
                --index;
            }
        }

        return index;
    }

    /**
     * Grows a 23x21 box from the centre of the target rectangle, first vertically and then
     * horizontally, and draws the frame around it each call. When it reaches full size it sets
     * animDone, and from then on the full frame is drawn. resetAnimState must be called before the
     * animation can play again.
     */
    public final void drawAnimatedFrame(int x, int y, int width, int height, int style, Graphics g) {
        if (!this.animDone) {
            switch(this.slideState) {
            case 0:
                this.slideW = 23;
                this.slideH = 21;
                // For a rectangle at 0,0 of 240x100 the box starts at (108, 39). With divX 5 and
                // divY 2, the steps are 108 / 5 = 21 and 39 / 2 = 19.
                this.slideX = (width - this.slideW) / 2 + x;
                this.slideY = (height - this.slideH) / 2 + y;
                if (style == -1) {
                    this.stepX = (this.slideX - x) / 2;
                    this.stepY = (this.slideY - y) / 2;
                } else {
                    this.stepX = (this.slideX - x) / this.divX;
                    this.stepY = (this.slideY - y) / this.divY;
                }

                this.slideFlagDone = false;
                ++this.slideState;
                break;
            case 1:
                if (this.slideFlagDone) {
                    if (this.slideX - this.stepX > x && this.slideW + (this.stepX << 1) < width) {
                        this.slideX -= this.stepX;
                        this.slideW += this.stepX << 1;
                    } else {
                        this.slideX = x;
                        this.slideW = width;
                        this.animDone = true;
                        this.slideState = 0;
                    }
                } else if (this.slideY - this.stepY > y && this.slideH + (this.stepY << 1) < height) {
                    this.slideY -= this.stepY;
                    this.slideH += this.stepY << 1;
                } else {
                    this.slideY = y;
                    this.slideH = height;
                    this.slideFlagDone = true;
                }
            }

            drawFrameBorder(this.slideX, this.slideY, this.slideW, this.slideH, style, g);
        } else {
            drawFrameBorder(x, y, width, height, style, g);
        }

    }

    public final void resetColorStep() {
        this.fadeColor = 0;
    }

    /**
     * Adds 2236962 per call until the value is above 14540253, then holds white. From 0, the
     * seventh call gives 15658734 and the eighth gives 16777215.
     */
    public final void stepColor(Graphics g) {
        this.fadeColor = this.fadeColor > 14540253 ? 16777215 : this.fadeColor + 2236962;
        g.setColor(this.fadeColor);
    }

    public final void resetAnimState() {
        this.slideX = 0;
        this.slideY = 0;
        this.slideW = 0;
        this.slideH = 0;
        this.stepX = 0;
        this.stepY = 0;
        this.fadeColor = 0;
        this.animDone = false;
    }

    /**
     * Only style 0 (or any negative style) draws. If the edge image is not loaded yet, this call
     * loads it and draws nothing. The rectangle is clamped to the 240x320 screen, the inside is
     * filled, and the edges are tiled in 41-pixel pieces between 23x21 corners, which are drawn
     * last over the tile ends.
     */
    public static void drawFrameBorder(int x, int y, int width, int height, int style, Graphics g) {
        switch(style < 0 ? 0 : style) {
        case 0:
            if (edgeImage == null) {
                try {
                    edgeImage = loadSeedImage("/surface/edge.seed");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            } else {
                if (x < 0) {
                    x = 0;
                }

                if (y < 0) {
                    y = 0;
                }

                if (x + width > 240) {
                    width = width - (x + width - 240);
                }

                if (y + height > 320) {
                    height = height - (y + height - 320);
                }

                g.setClip(x, y, width, height);
                g.setColor(3582133);
                g.fillRect(x + 7, y + 7, width - 14, height - 14);
                // Pieces needed for the top and bottom edges. For a width of 200: (200 - 46) / 41
                // + 1 = 4 pieces at offsets 23, 64, 105 and 146. The last one is clipped to 31
                // pixels so it stops at width - 23.
                int columns = (width - 46) / 41 + 1;

                int i;
                for(i = 0; i < columns; ++i) {
                    if (41 + i * 41 > width - 46) {
                        g.setClip(x + 23 + i * 41, y, x + (width - 23) - (x + 23 + i * 41), 16);
                    } else {
                        g.setClip(x + 23 + i * 41, y, 41, 16);
                    }

                    g.drawImage(edgeImage, x + 23 + i * 41 - 16, y, 0);
                }

                for(i = 0; i < columns; ++i) {
                    if (41 + i * 41 > width - 46) {
                        g.setClip(x + 23 + i * 41, y + height - 16, x + (width - 23) - (x + 23 + i * 41), 16);
                    } else {
                        g.setClip(x + 23 + i * 41, y + height - 16, 41, 16);
                    }

                    g.drawRegion(edgeImage, 16, 0, 41, 16, 1, x + 23 + i * 41, y + height - 16, 0);
                }

                // The same tiling for the left and right edges, between 21-pixel corners.
                int rows = (height - 42) / 41 + 1;

                for(i = 0; i < rows; ++i) {
                    if (41 + i * 41 > height - 42) {
                        g.setClip(x, y + 21 + i * 41, 16, y + (height - 21) - (y + 21 + i * 41));
                    } else {
                        g.setClip(x, y + 21 + i * 41, 16, 41);
                    }

                    g.drawImage(edgeImage, x, y + 21 + i * 41, 0);
                }

                for(i = 0; i < rows; ++i) {
                    if (41 + i * 41 > height - 42) {
                        g.setClip(x + width - 16, y + 21 + i * 41, 16, y + (height - 21) - (y + 21 + i * 41));
                    } else {
                        g.setClip(x + width - 16, y + 21 + i * 41, 16, 41);
                    }

                    g.drawRegion(edgeImage, 0, 0, 16, 41, 2, x + width - 16, y + 21 + i * 41, 0);
                }

                g.setClip(x, y, 23, 21);
                g.drawImage(edgeImage, x - 16, y - 16, 0);
                g.setClip(x + (width - 23), y, 23, 21);
                g.drawRegion(edgeImage, 16, 16, 23, 21, 2, x + (width - 23), y, 0);
                g.setClip(x, y + (height - 21), 23, 21);
                g.drawRegion(edgeImage, 39, 16, 23, 23, 2, x, y + (height - 21), 0);
                g.setClip(x + (width - 23), y + (height - 21), 23, 21);
                g.drawImage(edgeImage, x + (width - 23) - 39, y + (height - 21) - 16, 0);
            }
        }

    }

    /**
     * Opens the purchase screen at the method menu for the given type.
     */
    public static final void openPurchase(int type) {
        stageType = type;
        stageStep = -1;
        screenState = 3;
    }

    /**
     * Grants what was bought and returns to the game. Type 0 enables the selected upgrade, saves,
     * and fills the gauge to 100 when slot 3 was bought. Type 1 adds the selected item. Other
     * types do nothing.
     */
    private static void onStageConfirm() {
        switch(stageType) {
        case 0:
            GameState.setUpgrade(GameState.upgradeCursor, (byte)2);
            GameState.upgradeEnabled[GameState.upgradeCursor] = true;
            GameState.applyUpgrade(GameState.upgradeCursor, GameState.upgradeEnabled[GameState.upgradeCursor]);
            GameState.saveRecord(true);
            GameState.confirmShowing = false;
            GameState.updateShopText(true);
            if (GameState.upgradeCursor == 3) {
                GameState.gauge = 100;
            }

            shareStep = 0;
            resetStage();
            break;
        case 1:
            GameState.addReward(1, GameState.ITEM_BITS[GameState.itemCursor]);
            GameState.updateShopText(false);
            GameState.confirmShowing = false;
            shareStep = 0;
            resetStage();
        }

    }

    /**
     * Clears the send state and all stage counters, and switches to the game screen.
     */
    private static void resetStage() {
        shareState.reset();
        stageStep = 0;
        stageType = 0;
        stageTotal = 0;
        screenState = 2;
    }

    /**
     * Prepares one message for the current type and starts it. Type 0 puts the slot in the text,
     * so slot 2 gives "03", and calls send in mode 1. Type 1 uses fixed codes and calls retry in
     * mode 0.
     */
    private static void startSendRequest() {
        switch(stageType) {
        case 0:
            SmsGate.prepareMessage(2, "04", "0" + (GameState.upgradeCursor + 1));
            stageTotal = 1;
            SmsGate.setMode(1);
            shareState.send();
            break;
        case 1:
            SmsGate.prepareMessage(1, "03", "05");
            stageTotal = 1;
            SmsGate.setMode(0);
            shareState.retry();
        }

    }

    /**
     * Index 0 and indexes 1 to 3 first read an application property, where index 2 reads "Tj2Url".
     * Any index without a property, such as 4, uses platformUrls. A successful request exits the
     * game. If the request throws, the game keeps running.
     */
    public static void openPlatformUrl(int index) {
        String url = null;
        switch(index) {
        case 0:
            url = midlet.getAppProperty("QQGameUrl");
            break;
        case 1:
        case 2:
        case 3:
            url = midlet.getAppProperty("Tj" + index + "Url");
        }

        if (url == null) {
            url = platformUrls[index];
        }

        try {
            midlet.platformRequest(url);
            exitGame();
        } catch (Exception e) {
        }

    }

    /**
     * Fills the screen with a 22-pixel checkerboard and draws colour bands at top and bottom. Odd
     * rows are shifted right by 22. The 6x16 pair loop covers 264x352, more than the screen, so no
     * edge gap remains.
     */
    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(backgroundColors[0]);
        g.fillRect(0, 0, 240, 320);
        g.setColor(backgroundColors[1]);

        int column;
        int row;
        for(column = 0; column < 6; ++column) {
            for(row = 0; row < 16; ++row) {
                if ((row & 1) == 0) {
                    g.fillRect(column * 22 << 1, row * 22, 22, 22);
                } else {
                    g.fillRect(22 + (column * 22 << 1), row * 22, 22, 22);
                }
            }
        }

        g.setColor(70433);
        g.fillRect(0, 13, 240, 8);
        g.fillRect(0, 309, 240, 11);
        g.setColor(2111563);
        g.fillRect(0, 2, 240, 11);
        g.fillRect(0, 298, 240, 11);
        g.setColor(6985920);
        g.drawLine(0, 1, 240, 1);
        g.drawLine(0, 297, 240, 297);
        g.setColor(202277);
        g.drawLine(0, 0, 240, 0);
        g.drawLine(0, 296, 240, 296);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Resets the clip to the whole screen so earlier clipping cannot hide the labels. The left
     * label is drawn at x 4 and the right label ends at x 236.
     */
    private static void drawSoftKeyLabels(String left, String right, Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(8829414);
        if (left != null) {
            textRenderer.drawAlignedString(g, left, 4, 320 - TextPager.lineHeight - 2, 0);
        }

        if (right != null) {
            textRenderer.drawAlignedString(g, right, 236 - textRenderer.measureWidth(right), 320 - TextPager.lineHeight - 2, 0);
        }

    }

    /**
     * The soft-key codes -6 and -7 and the screen size go to GameController. The ids are parsed
     * from text, so a non-numeric id throws here.
     */
    private void initNetwork() {
        network = new GameController(midlet, Display.getDisplay(midlet), this, -6, -7, 240, 320);
        GameController.init(Integer.parseInt(SmsGate.cid), Integer.parseInt(SmsGate.appIdText), "");
        networkResult = new String[]{"", ""};
    }

    /**
     * Records the page so handleRankResponse knows how to parse the reply, then starts the
     * matching request. Pages 12 and 29 arm the 12-second timeout, and page 29 also switches to
     * its result screen. networkFailed is cleared for every page.
     */
    public final void setPage(int page) {
        pageId = page;
        if (network == null) {
            this.initNetwork();
        }

        switch(page) {
        case 9:
            GameController.startGame();
            break;
        case 12:
            GameController.showRanking(Integer.parseInt(SmsGate.cid), Integer.parseInt(SmsGate.appIdText), this);
            requestStartTime = System.currentTimeMillis();
            waitingNetwork = true;
            this.titleScreen.menuOpen = true;
            break;
        case 28:
            GameController.showAward(Integer.parseInt(SmsGate.cid), Integer.parseInt(SmsGate.appIdText));
            break;
        case 29:
            GameController.submitScore(String.valueOf(GameState.getSurvivalScore()), "", "", "", Integer.parseInt(SmsGate.cid), Integer.parseInt(SmsGate.appIdText), this);
            screenState = 29;
            waitingNetwork = true;
            requestStartTime = System.currentTimeMillis();
        }

        networkFailed = false;
    }

    public final void onResult() {
        handleRankResponse();
    }

    /**
     * Status "0" stores the reply unless the request already timed out: page 12 splits it into
     * rankNames, and page 29 lays it out as paged text 192 pixels wide at (24, 24). Status "-1"
     * restarts the timer and polls again, so the wait goes on. An empty status just stops waiting.
     * Any other status stops waiting without a failure, and the screens then show the reply text.
     */
    public static void handleRankResponse() {
        networkResult = GameController.pollResult();
        if (networkResult[0].equals("0")) {
            if (!networkFailed) {
                if (!networkResult[1].equals("null")) {
                    if (pageId == 12) {
                        rankNames = textRenderer.splitByDelimiter(networkResult[1], rankSeparators);
                    } else if (pageId == 29) {
                        textRenderer.setContent(networkResult[1], 24, 24, 192, textRenderer.getLinesForHeight(272));
                    }
                }

                waitingNetwork = false;
            }
        } else if (networkResult[0].equals("-1")) {
            requestStartTime = System.currentTimeMillis();
            networkFailed = false;
            networkResult = GameController.pollResult();
        } else if (networkResult[0].equals("")) {
            waitingNetwork = false;
        } else {
            networkFailed = false;
            waitingNetwork = false;
        }

    }

    /**
     * Draws the ranking page from the network state. A failure offers a retry on the code-6 key. A
     * wait times out after 12 seconds, retrying once automatically. A non-"0" reply shows its
     * text, a "null" body shows the empty-ranking message, and otherwise a three-column table is
     * drawn.
     */
    public final void drawRankingScreen(Graphics g) {
        drawBackground(g);
        g.setColor(12706301);
        textRenderer.drawAlignedString(g, "?分榜?", 120, 22 + (TextPager.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        if (networkFailed) {
            g.setColor(12706301);
            textRenderer.drawAlignedString(g, "?接超?", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            drawSoftKeyLabels("重?", buttonLabels[6], g);
            if (isKeyPressed(131072)) {
                this.setPage(12);
            }
        } else if (waitingNetwork) {
            g.setColor(12706301);
            textRenderer.drawAlignedString(g, "?网中...", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            if (System.currentTimeMillis() - requestStartTime >= 12000L) {
                if (firstRankRequest) {
                    firstRankRequest = false;
                    this.setPage(12);
                } else {
                    waitingNetwork = false;
                    networkFailed = true;
                }
            }
        } else if (!networkResult[0].equals("0")) {
            g.setColor(12706301);
            textRenderer.drawAlignedString(g, networkResult[1], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (networkResult[1].equals("null")) {
            g.setColor(12706301);
            textRenderer.drawAlignedString(g, "?有排名?\ue19d", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            drawSoftKeyLabels((String)null, buttonLabels[6], g);
        } else {
            g.setColor(8829414);
            textRenderer.drawAlignedString(g, "排名", 30, 55, 0);
            textRenderer.drawAlignedString(g, "分?", 85, 55, 0);
            textRenderer.drawAlignedString(g, "昵?", 140, 55, 0);
            g.setColor(12706301);

            // Entries come in pairs: score, then nickname.
            for(int i = 0; i < rankNames.length; i += 2) {
                // Pair i becomes rank i / 2 + 1 on row i / 2, one line below the header. For i = 4
                // that is rank 3 at y 55 plus three line advances.
                textRenderer.drawAlignedString(g, String.valueOf(i / 2 + 1), 30, 55 + textRenderer.getLineAdvance() * (i >> 1) + textRenderer.getLineAdvance(), 0);
                textRenderer.drawAlignedString(g, rankNames[i], 85, 55 + textRenderer.getLineAdvance() * (i >> 1) + textRenderer.getLineAdvance(), 0);
                textRenderer.drawAlignedString(g, rankNames[i + 1], 140, 55 + textRenderer.getLineAdvance() * (i >> 1) + textRenderer.getLineAdvance(), 0);
            }

            drawSoftKeyLabels("挑???", buttonLabels[6], g);
            // The code-6 key opens page 28 from the filled table.
            if (isKeyPressed(131072)) {
                this.setPage(28);
            }
        }

    }
}
