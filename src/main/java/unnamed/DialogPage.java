/*
 * Runs the game's dialog box in two modes, and render chooses between them on each frame. A talk
 * begins with loadScript, which picks a slice of npc.dat or task.dat lines from the script id and
 * a byte descriptor. A scripted page begins with setPage, which copies a fixed task.dat slice,
 * gathers actors from GameState.sprites, and then steps a per-page state machine in render. Both
 * modes go through setText, which wraps one line into a speaker label and body rows, and drawText,
 * which types those rows into a bottom box one character per call and moves on when a key is
 * pressed. The script values waiting for a talk to end, and the page steps, work through static
 * GameState, StageDialog, LoadingScreen and Actor fields, so only one talk is tracked at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPage
{
    /**
     * Id of the talk that loadScript started. When a scripted talk ends, render passes it to
     * taskLoader.advance. After a generic talk, render sets it back to 0. It is static, so every
     * DialogPage instance shares the same value.
     */
    private static int scriptId = 0;
    /**
     * Holds the wrapped row that is being typed out. Each frame, drawText copies its first
     * revealedChars characters into charBuf, and it is refilled whenever typing moves to the next
     * row.
     */
    private StringBuffer textBuffer = null;
    /**
     * loadScript sets this, and render clears it on the first frame the talk's dialog is inactive.
     * While it is true, render runs talk mode and skips the page branch for pageId completely.
     */
    private boolean dirty = false;
    /**
     * Chooses which scripted page setPage prepares and which branch of render's page mode runs. An
     * id with no case prepares nothing, but setPage still marks the dialog open.
     */
    public int pageId = 0;
    /**
     * The 32 lines read from npc.dat. A generic talk reads index scriptId * 3 + variant, and some
     * scripted pairings pick single lines from it.
     */
    private String[] npcTexts = null;
    /**
     * The 115 lines read from task.dat. Every setPage case other than 15, and most scripted
     * pairings in loadScript, copy a half-open slice of it.
     */
    public String[] taskTexts = null;
    /**
     * The current slice of source lines, one entry per box. lineIndex walks through it, and
     * drawText sets it to null when the last line is dismissed.
     */
    public String[] lines = null;
    /**
     * Output of wrapText for the current line. Element 0 is the speaker label, and elements 1
     * onward are the body rows that get typed out.
     */
    private String[] wrappedLines = null;
    /**
     * The array the talk slice is copied from, either npcTexts or taskTexts. It is static, so it
     * keeps its last value when loadScript matches no pairing.
     */
    private static String[] currentSource;
    /**
     * Speaker label taken from wrappedLines[0]. A single space means drawText draws no portrait
     * and no name plate.
     */
    private String speaker = null;
    /**
     * Scratch array for the typed prefix. With a size of 100, a wrapped row must stay within 100
     * characters for drawText's getChars call to fit.
     */
    private char[] charBuf = null;
    /**
     * Set by setText to 1 or 2 body rows. It decides the box height and which screen rows drawText
     * uses.
     */
    private int visibleLines = 0;
    /**
     * Last valid index of wrappedLines. setText only reads it to choose visibleLines.
     */
    private int lastIndex = 0;
    /**
     * 0 while typing into the first row of the box. 1 once typing has moved to the second row,
     * with the previous row kept in full above it.
     */
    private int continuation = 0;
    /**
     * Index into lines of the line on screen. setPage and loadScript show lines[lineIndex] without
     * resetting it, so it must already be 0. drawText puts it back to 0 when a dialog finishes,
     * and page 13 raises it to 1 for its title.
     */
    public int lineIndex = 0;
    /**
     * Index into wrappedLines of the row being typed. It starts at 1 because index 0 is the
     * speaker label, and both setText and reset depend on that.
     */
    public int subLineIndex = 0;
    /**
     * How many characters of the current row are visible. It grows by one per drawText call, or
     * jumps near the end when a key is pressed while typing.
     */
    private int revealedChars = 0;
    /**
     * Rotates through 0, 1 and 2 after each generic talk, so that repeated talks with the same id
     * show the three npc lines in turn.
     */
    private int variant = 0;
    /**
     * Start of the half-open range [startIndex, endIndex) copied into lines, so the line count is
     * endIndex - startIndex.
     */
    public int startIndex = 0;
    public int endIndex = 0;
    /**
     * Becomes true once the box is full or the last row has finished typing. While it is true a
     * key press advances the dialog instead of skipping ahead.
     */
    private boolean lineDone = false;
    /**
     * Page scripts set this to hide the box while a blink or a walk plays. The dialog keeps its
     * line and row position while hidden, and key handling in drawText is blocked.
     */
    public boolean hidden = false;
    /**
     * True while a dialog is on screen. drawText draws only when it is set and clears it after the
     * last line is dismissed, and that change is what talk mode and most page steps wait for.
     */
    public boolean active = false;
    /**
     * Position in the current page's state machine. Each page case in render moves it forward as
     * its conditions are met, setPage sets it to 0 (or -1 for page 13), and loadScript sets it
     * back to 0.
     */
    public int step = 0;
    /**
     * The owning screen. Its drawAnimatedFrame and animDone control the box opening, and
     * resetAnimState restarts that opening so nothing is drawn until it completes again.
     */
    private GameScreen panel;
    /**
     * loadPending, pendingStage and pendingState carry loadScript's array[1] and array[2] until render
     * consumes them once the talk ends.
     */
    private static boolean loadPending = false;
    private static byte pendingStage = 0;
    private static byte pendingState = 0;
    /**
     * Speaker labels that drawText compares with to choose a portrait. When no earlier entry
     * matches, indices 0 through 12 are all read, so it needs at least 13 entries.
     */
    public static String[] iconKeys;
    /**
     * Actors that a page script watches, collected from GameState.sprites in setPage by category,
     * kind and sometimes flags[0]. When several sprites match one slot, the last one in array
     * order is kept.
     */
    public Actor[] actors;
    /**
     * Frame counter for the 24-frame blink drawn above an actor, and for the arrow jitter on page
     * 13's last screen. Pages set it to 0 before they use it.
     */
    private int frame;
    /**
     * Picture that init loads. Page 13's final screen draws it top-centred when it is not null.
     */
    public Image image;
    /**
     * Text that page 15 scrolls in the large panel.
     */
    private static String hintText = "\u6b64??\u7f51\u6311?\u6a21\u5f0f\uff0c\u60a8????\u963b\u6b6240\u6ce2?\u4eba?\u53d6\u3010\u90e8\u843d??\u3011\uff0c\u60a8\u7684???\u8d8a\u9ad8\uff0c\u5c31\u53ef\u4ee5?\u5f97\u8d8a\u9ad8\u7684\u5206?\u3002\u6700\u540e\u60a8\u53ef\u4ee5\u4e0a?\u6311??\u5206\uff0c\u548c\u5176\u4ed6\u73a9\u5bb6?\u884cPK\u6311?\u3002";
    
    /**
     * Reads both text files once. Fixed indices used later reach taskTexts[114] and npcTexts[31],
     * which matches the counts of 115 and 32 requested here.
     */
    public DialogPage(final GameScreen gameScreen) {
        this.panel = gameScreen;
        this.npcTexts = GameScreen.store.readTextLines("npc.dat", 32);
        this.taskTexts = GameScreen.store.readTextLines("task.dat", 115);
        this.textBuffer = new StringBuffer();
        // A 100-char scratch array, shared by every line this page shows, since drawText reuses it
        // on each call.
        this.charBuf = new char[100];
    }
    
    /**
     * Prepares a scripted page. Most cases copy a fixed task.dat slice into lines, show
     * lines[lineIndex] through setText, set step to 0 and record the actors that render later
     * checks by distance. Flags raised here are the ones the matching render case waits on or
     * releases. For example, Actor.fireHeld set here is cleared once the player gets close to an
     * actor. Pages that leave active unset start the text from render.
     */
    public final void setPage(final int pageId) {
        this.pageId = pageId;
        // Restarts the box animation, so nothing is drawn until animDone is true again.
        this.panel.resetAnimState();
        switch (this.pageId) {
            case 15: {
                // The hint scrolls in a 170-wide column at x 35, starting 20 px under LARGE_PANEL_Y.
                // Its line count is whatever fits in LARGE_PANEL_HEIGHT - 32 - one line advance.
                GameScreen.textRenderer.setScrollingText(DialogPage.hintText, 35, GameState.LARGE_PANEL_Y + 16 + 4, 170, GameScreen.textRenderer.fitToLines(GameState.LARGE_PANEL_HEIGHT - 32 - GameScreen.textRenderer.getLineAdvance()));
                GameState.exitRequested = false;
                break;
            }
            case 0: {
                // Page 0 shows taskTexts[82] to [86], five lines. render hides the box for a blink
                // once the second line is reached.
                this.subLineIndex = 1;
                this.startIndex = 82;
                this.endIndex = 87;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int i = 0; i < this.endIndex - this.startIndex; ++i) {
                    this.lines[i] = this.taskTexts[this.startIndex + i];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.actors = new Actor[2];
                // Scans every sprite. Category 4 goes into actors[0] and category 1 into
                // actors[1], and each one found gets flags[3] set. If no category 1 sprite exists,
                // actors[1] stays null, and render step 2 reads it.
                for (int j = 0; j < GameState.sprites.length; ++j) {
                    if (GameState.sprites[j] != null) {
                        if (GameState.sprites[j].category == 4) {
                            GameState.sprites[j].flags[3] = true;
                            this.actors[0] = GameState.sprites[j];
                        }
                        else if (GameState.sprites[j].category == 1) {
                            GameState.sprites[j].flags[3] = true;
                            this.actors[1] = GameState.sprites[j];
                        }
                    }
                }
                // Clears the player's flags[0]. Pages 14, 7, 9 and 12 use the player or an actor
                // flag the other way, setting it true.
                GameState.player.flags[0] = false;
                // Resets the counter that render step 1 uses for the 24-frame blink.
                this.frame = 0;
                this.active = true;
                break;
            }
            case 2: {
                // Page 2 is the single line taskTexts[87], with no actors, and it ends as soon as
                // that line is dismissed.
                this.subLineIndex = 1;
                this.startIndex = 87;
                this.endIndex = 88;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int k = 0; k < this.endIndex - this.startIndex; ++k) {
                    this.lines[k] = this.taskTexts[this.startIndex + k];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.active = true;
                break;
            }
            case 3: {
                this.subLineIndex = 1;
                // The line depends on GameState.stage[0]. For example, stage 3 shows
                // taskTexts[91]. render clears areaFlags for that same stage index when the line
                // is dismissed.
                this.startIndex = 88 + GameState.stage[0];
                this.endIndex = this.startIndex + 1;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int l = 0; l < this.endIndex - this.startIndex; ++l) {
                    this.lines[l] = this.taskTexts[this.startIndex + l];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.active = true;
                break;
            }
            case 5: {
                // Page 5 shows taskTexts[31] to [35]. The blink starts once the third line is
                // reached, and the camera shake below runs alongside the text.
                this.subLineIndex = 1;
                this.startIndex = 31;
                this.endIndex = 36;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n = 0; n < this.endIndex - this.startIndex; ++n) {
                    this.lines[n] = this.taskTexts[this.startIndex + n];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.active = true;
                this.frame = 0;
                this.actors = new Actor[1];
                // Every category 13 sprite gets flags[3], but only the one of kind 16 becomes
                // actors[0], which step 2 measures against the player.
                for (int n2 = 0; n2 < GameState.sprites.length; ++n2) {
                    if (GameState.sprites[n2] != null && GameState.sprites[n2].category == 13) {
                        GameState.sprites[n2].flags[3] = true;
                        if (GameState.sprites[n2].kind == 16) {
                            this.actors[0] = GameState.sprites[n2];
                        }
                    }
                }
                GameState.player.flags[0] = false;
                // cameraShakeYTicks of 80 is set together with the page. Case 10 sets it the same way.
                GameState.cameraShakeYTicks = 80;
                break;
            }
            case 14: {
                // Page 14 loads taskTexts[105] to [110] but does not set active. render makes the
                // dialog active only after the player is near actors[0] and the blink has played.
                this.subLineIndex = 1;
                this.startIndex = 105;
                this.endIndex = 111;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n3 = 0; n3 < this.endIndex - this.startIndex; ++n3) {
                    this.lines[n3] = this.taskTexts[this.startIndex + n3];
                }
                this.setText(this.lines[this.lineIndex]);
                this.actors = new Actor[2];
                // Category 15 goes to actors[0], and category 5 of kind 16 goes to actors[1]. Both
                // get flags[3].
                for (int n4 = 0; n4 < GameState.sprites.length; ++n4) {
                    if (GameState.sprites[n4] != null) {
                        if (GameState.sprites[n4].category == 15) {
                            this.actors[0] = GameState.sprites[n4];
                            GameState.sprites[n4].flags[3] = true;
                        }
                        else if (GameState.sprites[n4].category == 5 && GameState.sprites[n4].kind == 16) {
                            this.actors[1] = GameState.sprites[n4];
                            GameState.sprites[n4].flags[3] = true;
                        }
                    }
                }
                this.step = 0;
                this.frame = 0;
                // Player flags[0] and Actor.fireHeld stay set until render step 0 finds the player
                // within 120 units of actors[0], measured after the >> 8 shift.
                GameState.player.flags[0] = true;
                Actor.fireHeld = true;
                break;
            }
            case 1: {
                // Page 1 shows taskTexts[16] to [25], ten lines, with no actors or blink. When it
                // ends, render resets it and calls LoadingScreen.begin with 9.
                this.subLineIndex = 1;
                this.startIndex = 16;
                this.endIndex = 26;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n5 = 0; n5 < this.endIndex - this.startIndex; ++n5) {
                    this.lines[n5] = this.taskTexts[this.startIndex + n5];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.active = true;
                break;
            }
            case 7: {
                // Page 7 shows taskTexts[43] and [44]. It starts a LoadingScreen here, and
                // render's case 7 does nothing until that load is no longer busy. Then it waits
                // for the player to come within 65 units of actors[0] before the text appears.
                this.subLineIndex = 1;
                this.startIndex = 43;
                this.endIndex = 45;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n6 = 0; n6 < this.endIndex - this.startIndex; ++n6) {
                    this.lines[n6] = this.taskTexts[this.startIndex + n6];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.actors = new Actor[1];
                for (int n7 = 0; n7 < GameState.sprites.length; ++n7) {
                    if (GameState.sprites[n7] != null && GameState.sprites[n7].category == 4) {
                        this.actors[0] = GameState.sprites[n7];
                    }
                }
                GameState.player.flags[0] = true;
                LoadingScreen.begin((byte)9);
                break;
            }
            case 9: {
                // Page 9 shows taskTexts[98] to [102]. The category 4 sprite becomes both
                // actors[0] and GameState.focusActor, and render step 3 clears focusActor again.
                this.subLineIndex = 1;
                this.startIndex = 98;
                this.endIndex = 103;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n8 = 0; n8 < this.endIndex - this.startIndex; ++n8) {
                    this.lines[n8] = this.taskTexts[this.startIndex + n8];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.active = true;
                this.actors = new Actor[1];
                for (int n9 = 0; n9 < GameState.sprites.length; ++n9) {
                    if (GameState.sprites[n9] != null && GameState.sprites[n9].category == 4) {
                        this.actors[0] = GameState.sprites[n9];
                        GameState.sprites[n9].flags[3] = true;
                        GameState.focusActor = GameState.sprites[n9];
                    }
                }
                this.frame = 0;
                GameState.player.flags[0] = true;
                break;
            }
            case 10: {
                // Page 10 shows taskTexts[103] and [104] with the same starting shake as page 5.
                // It clears focusActor, and render re-arms the shake until the dialog ends.
                this.subLineIndex = 1;
                this.startIndex = 103;
                this.endIndex = 105;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n10 = 0; n10 < this.endIndex - this.startIndex; ++n10) {
                    this.lines[n10] = this.taskTexts[this.startIndex + n10];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.active = true;
                this.actors = new Actor[1];
                for (int n11 = 0; n11 < GameState.sprites.length; ++n11) {
                    if (GameState.sprites[n11] != null && GameState.sprites[n11].category == 4) {
                        this.actors[0] = GameState.sprites[n11];
                        GameState.sprites[n11].flags[3] = true;
                    }
                }
                GameState.cameraShakeYTicks = 80;
                GameState.focusActor = null;
                break;
            }
            case 13: {
                // Page 13 copies taskTexts[111] to [114] but does not call setText. Render step -1
                // shows lines[0] alone as a centred title, and the dialog proper starts from
                // lines[1] after a key press.
                this.subLineIndex = 1;
                this.startIndex = 111;
                this.endIndex = 115;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n12 = 0; n12 < this.endIndex - this.startIndex; ++n12) {
                    this.lines[n12] = this.taskTexts[this.startIndex + n12];
                }
                this.step = -1;
                GameState.cameraShakeYTicks = 80;
                GameState.cameraShakeXTicks = 30;
                // The title frame drawn in render step -1 waits for animDone, so the opening
                // restarts after the shake and flag changes above.
                this.panel.resetAnimState();
                GameState.cutsceneActive = false;
                GameState.screen.resetColorStep();
                break;
            }
            case 4: {
                // Page 4 shows taskTexts[26] to [30] and writes StageDialog state directly: input
                // is disabled and stage 4 is marked done and complete. active is not set here.
                this.subLineIndex = 1;
                this.startIndex = 26;
                this.endIndex = 31;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n13 = 0; n13 < this.endIndex - this.startIndex; ++n13) {
                    this.lines[n13] = this.taskTexts[this.startIndex + n13];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.actors = new Actor[2];
                for (int n14 = 0; n14 < GameState.sprites.length; ++n14) {
                    if (GameState.sprites[n14] != null) {
                        if (GameState.sprites[n14].category == 4) {
                            this.actors[0] = GameState.sprites[n14];
                        }
                        else if (GameState.sprites[n14].category == 5 && GameState.sprites[n14].kind == 16) {
                            this.actors[1] = GameState.sprites[n14];
                        }
                    }
                }
                GameState.inputEnabled = false;
                StageDialog.writeTableByte(4, 255, (byte)16);
                StageDialog.stageDone = true;
                StageDialog.stageComplete = true;
                StageDialog.stage = 4;
                break;
            }
            case 8: {
                // Page 8 shows taskTexts[94] to [97]. actors[0] is the last category 4 sprite
                // found, and unlike the other pages no flags are set on it.
                this.subLineIndex = 1;
                this.startIndex = 94;
                this.endIndex = 98;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n15 = 0; n15 < this.endIndex - this.startIndex; ++n15) {
                    this.lines[n15] = this.taskTexts[this.startIndex + n15];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.active = true;
                this.actors = new Actor[1];
                for (int n16 = 0; n16 < GameState.sprites.length; ++n16) {
                    if (GameState.sprites[n16] != null && GameState.sprites[n16].category == 4) {
                        this.actors[0] = GameState.sprites[n16];
                    }
                }
                break;
            }
            case 11: {
                // Page 11 sorts five actors: category 5 kind 23 into slot 0, category 13 kind 10
                // split by flags[0] into slots 1 and 2, and category 15 split by flags[0] into
                // slots 3 and 4. The else-if chain places each sprite in at most one slot.
                this.subLineIndex = 1;
                this.startIndex = 56;
                this.endIndex = 62;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n17 = 0; n17 < this.endIndex - this.startIndex; ++n17) {
                    this.lines[n17] = this.taskTexts[this.startIndex + n17];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.actors = new Actor[5];
                for (int n18 = 0; n18 < GameState.sprites.length; ++n18) {
                    if (GameState.sprites[n18] != null) {
                        if (GameState.sprites[n18].category == 5 && GameState.sprites[n18].kind == 23) {
                            this.actors[0] = GameState.sprites[n18];
                        }
                        else if (GameState.sprites[n18].category == 13 && GameState.sprites[n18].kind == 10 && GameState.sprites[n18].flags[0]) {
                            this.actors[1] = GameState.sprites[n18];
                        }
                        else if (GameState.sprites[n18].category == 13 && GameState.sprites[n18].kind == 10 && !GameState.sprites[n18].flags[0]) {
                            this.actors[2] = GameState.sprites[n18];
                        }
                        else if (GameState.sprites[n18].category == 15 && GameState.sprites[n18].flags[0]) {
                            this.actors[3] = GameState.sprites[n18];
                        }
                        else if (GameState.sprites[n18].category == 15 && !GameState.sprites[n18].flags[0]) {
                            this.actors[4] = GameState.sprites[n18];
                        }
                    }
                }
                this.frame = 0;
                // This load must finish before render step 0 plays the blink, because that step
                // checks LoadingScreen.busy first.
                LoadingScreen.begin((byte)9);
                break;
            }
            case 12: {
                // Page 12 shows taskTexts[62] to [64]. The category 4 sprite gets flags[3] and
                // flags[0] here, and render step 1 clears its flags[0] when the second line
                // arrives.
                this.subLineIndex = 1;
                this.startIndex = 62;
                this.endIndex = 65;
                this.lines = new String[this.endIndex - this.startIndex];
                for (int n19 = 0; n19 < this.endIndex - this.startIndex; ++n19) {
                    this.lines[n19] = this.taskTexts[this.startIndex + n19];
                }
                this.setText(this.lines[this.lineIndex]);
                this.step = 0;
                this.actors = new Actor[1];
                for (int n20 = 0; n20 < GameState.sprites.length; ++n20) {
                    if (GameState.sprites[n20] != null && GameState.sprites[n20].category == 4) {
                        this.actors[0] = GameState.sprites[n20];
                        GameState.sprites[n20].flags[3] = true;
                        GameState.sprites[n20].flags[0] = true;
                    }
                }
                Actor.fireHeld = true;
                this.frame = 0;
                break;
            }
            default:
                break;
        }
        // Reached on every call, including page 15 and ids with no case, so the dialog is always
        // marked open after setPage.
        GameState.dialogOpen = true;
    }
    
    /**
     * Called once per frame. When dirty is set, it runs the talk started by loadScript. Otherwise
     * it runs the page script for pageId. A loadScript call in the middle of a page replaces lines
     * and sets step to 0, and the page branch does not run again until that talk ends.
     */
    public final void render(final Graphics graphics) {
        if (this.dirty) {
            if (this.active) {
                // drawText clears active after the last line. The next frame then goes into the
                // else branch below and finishes the talk.
                this.drawText(graphics);
            }
            else {
                if (DialogPage.loadPending) {
                    // advance's result becomes stageDone, but stageComplete forces it to true. For
                    // example, scriptId 5 with bytes {1, 3, 1} calls advance(5, 3, 1).
                    StageDialog.stageDone = GameScreen.taskLoader.advance(DialogPage.scriptId, DialogPage.pendingStage, DialogPage.pendingState);
                    if (StageDialog.stageComplete) {
                        StageDialog.stageDone = true;
                    }
                    // Clearing this makes the advance call run once per scripted talk. The next
                    // generic talk then takes the variant-rotating branch.
                    DialogPage.loadPending = false;
                }
                else {
                    DialogPage.scriptId = 0;
                    // cycles through the three generic npc lines
                    this.variant = ((this.variant > 1) ? 0 : (this.variant + 1));
                }
                // From the next frame, render goes back to page mode for pageId, and dialogOpen is
                // cleared for this talk.
                this.dirty = false;
                GameState.dialogOpen = false;
                // A stage panel can open only when stageDone is set and stageComplete is not. It
                // is the large panel when the stage's table byte is not -1, otherwise the small
                // panel when the stage's label is not a single space.
                if (StageDialog.stageDone) {
                    // pendingStage 9 is treated as 10 for the lookups below.
                    if (DialogPage.pendingStage == 9) {
                        DialogPage.pendingStage = 10;
                    }
                    if (!StageDialog.stageComplete) {
                        // With a line advance of 16, the large panel text starts 32 px below
                        // LARGE_PANEL_Y and is LARGE_PANEL_HEIGHT - 64 tall, in a 170-wide column
                        // at x 35.
                        if (StageDialog.readTableByte(DialogPage.pendingStage, (byte)16) != -1) {
                            StageDialog.showStage(DialogPage.pendingStage, 35, GameState.LARGE_PANEL_Y + 16 + GameScreen.textRenderer.getLineAdvance(), 170, GameState.LARGE_PANEL_HEIGHT - 32 - (GameScreen.textRenderer.getLineAdvance() << 1));
                        }
                        else if (!StageDialog.getLabel(DialogPage.pendingStage).equals(" ")) {
                            // The small panel uses a 150-wide column at x 45, starting two line
                            // advances plus one line height below SMALL_PANEL_Y.
                            StageDialog.showStage(DialogPage.pendingStage, 45, GameState.SMALL_PANEL_Y + (GameScreen.textRenderer.getLineAdvance() << 1) + TextPager.lineHeight, 150, GameState.SMALL_PANEL_HEIGHT - (GameScreen.textRenderer.getLineAdvance() << 1) + TextPager.lineHeight);
                        }
                    }
                    // Restarts the frame opening, so any panel or box opened next starts its
                    // animation from the beginning.
                    this.panel.resetAnimState();
                }
            }
        }
        else {
            switch (this.pageId) {
                case 15: {
                    // The hint panel is 200 wide at x 20. The text column from setPage (x 35,
                    // width 170) therefore sits 15 px inside each edge.
                    this.panel.drawAnimatedFrame(20, GameState.LARGE_PANEL_Y, 200, GameState.LARGE_PANEL_HEIGHT, 0, graphics);
                    if (this.panel.animDone) {
                        GameScreen.textRenderer.drawLines(graphics, 2, 16777215, 31360);
                        // The clip is set back to the whole 240 x 320 screen before the arrows and
                        // the label are drawn.
                        graphics.setClip(0, 0, 240, 320);
                        GameScreen.textRenderer.drawScrollArrows(40, GameState.LARGE_PANEL_Y + GameState.LARGE_PANEL_HEIGHT - 20);
                        // The label is right-aligned, with its right edge 16 px inside the panel's
                        // right edge at x 220, just above the panel's bottom margin.
                        GameScreen.textRenderer.drawOutlinedString(graphics, "?\u59cb", 16768842, 0, 220 - GameScreen.textRenderer.measureWidth("?\u59cb") - 16, GameState.LARGE_PANEL_Y + GameState.LARGE_PANEL_HEIGHT - 16 - TextPager.lineHeight, 0, true);
                        // Only the first matching key test acts on a given frame. Leaving clears
                        // dialogOpen, sets exitRequested and shows the wave banner. The other two
                        // masks scroll the text up or down.
                        if (GameScreen.isKeyPressed(262144)) {
                            GameState.dialogOpen = false;
                            GameState.exitRequested = true;
                            GameState.showWaveBanner();
                        }
                        else if (GameScreen.isKeyPressed(4100)) {
                            GameScreen.textRenderer.scrollUp(false);
                        }
                        else if (GameScreen.isKeyPressed(8448)) {
                            GameScreen.textRenderer.scrollDown(false);
                        }
                        // When no key is held, the pending scroll state is cleared.
                        if (GameScreen.pressedKeys == 0) {
                            GameScreen.textRenderer.clearScrollPending();
                        }
                    }
                    break;
                }
                case 0: {
                    switch (this.step) {
                        case 0: {
                            // Step 0 waits until the second line (lineIndex 1) is on screen, then
                            // hides the box while the blink plays.
                            if (this.lineIndex > 0) {
                                this.hidden = true;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // Blink: the part is drawn for 24 frames, but only while frame % 8 is
                            // below 5. Frames 0-4, 8-12 and 16-20 show it (15 of 24), and the rest
                            // are gaps. Then frame goes back to 0 and the step moves on.
                            if (this.frame < 24) {
                                if (this.frame % 8 < 5) {
                                    // posX >> 8 minus cameraX gives the screen x. The blink sits
                                    // 20 px right of and 50 px above the player.
                                    GameState.anims[6].drawPart((GameState.player.posX >> 8) - GameState.cameraX + 20, (GameState.player.posY >> 8) - GameState.cameraY - 50, false, false, 38, graphics);
                                }
                                ++this.frame;
                                break;
                            }
                            this.frame = 0;
                            ++this.step;
                            break;
                        }
                        case 2: {
                            // fireHeld is set again on every frame of step 2, not just once, until
                            // the distance check below releases it.
                            Actor.fireHeld = true;
                            // Signed distance in units after the >> 8 shift. It passes when
                            // actors[1] is at most 60 to the right of the player, or anywhere to
                            // the left. For example, an actor at 300 and a player at 250 gives 50
                            // and passes.
                            if ((this.actors[1].posX >> 8) - (GameState.player.posX >> 8) <= 60) {
                                Actor.fireHeld = false;
                                this.hidden = false;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            // Ends the page once the dialog is finished and no load is running:
                            // per-line state is reset, a LoadingScreen with 9 begins, and fire is
                            // released.
                            if (!this.active && !LoadingScreen.busy) {
                                this.reset();
                                LoadingScreen.begin((byte)9);
                                Actor.releaseFire();
                                break;
                            }
                            break;
                        }
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 1: {
                    // Page 1 has no steps. It waits for the dialog to finish and for no load to be
                    // busy, then resets and starts loading.
                    if (!this.active && !LoadingScreen.busy) {
                        this.reset();
                        LoadingScreen.begin((byte)9);
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 2: {
                    // Page 2 ends as soon as its single line is dismissed, with no load, and
                    // closes the dialog.
                    if (!this.active) {
                        this.reset();
                        GameState.dialogOpen = false;
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (!this.active) {
                        this.reset();
                        // Clears the area flag for the same stage[0] that chose the line in
                        // setPage.
                        GameState.areaFlags[GameState.stage[0]] = false;
                        GameState.dialogOpen = false;
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 4: {
                    switch (this.step) {
                        case 0: {
                            // Step 0 starts a load only while stageDone is false. setPage set it
                            // to true, so this step waits until stageDone turns false.
                            if (!StageDialog.stageDone) {
                                LoadingScreen.begin((byte)9);
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // lineIndex > lines.length - 2 means the last line is on screen. With
                            // page 4's five lines, that is lineIndex 4. The box then hides and a
                            // second load begins.
                            if (!LoadingScreen.busy && this.lineIndex > this.lines.length - 2) {
                                this.hidden = true;
                                ++this.step;
                                LoadingScreen.begin((byte)9);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (!LoadingScreen.busy) {
                                this.hidden = false;
                                // After the second load the box comes back. Once the dialog is
                                // over, per-line state resets, a table byte for stage 5 is written
                                // and dialogOpen is cleared.
                                if (!this.active) {
                                    this.reset();
                                    StageDialog.writeTableByte(5, 1, (byte)16);
                                    GameState.dialogOpen = false;
                                }
                            }
                            break;
                        }
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 5: {
                    switch (this.step) {
                        case 0: {
                            // Page 5 waits for the third line (lineIndex 2) before hiding the box,
                            // one line later than pages 0, 9 and 12.
                            if (this.lineIndex > 1) {
                                this.hidden = true;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.frame < 24) {
                                if (this.frame % 8 < 5) {
                                    GameState.anims[6].drawPart((GameState.player.posX >> 8) - GameState.cameraX + 20, (GameState.player.posY >> 8) - GameState.cameraY - 50, false, false, 38, graphics);
                                }
                                ++this.frame;
                                break;
                            }
                            this.frame = 0;
                            // fireHeld is set once at the end of the blink and stays set until the
                            // distance check in step 2.
                            Actor.fireHeld = true;
                            ++this.step;
                            break;
                        }
                        case 2: {
                            // Signed distance under 65: actors[0] must be less than 65 units to
                            // the right of the player, or anywhere to its left.
                            if ((this.actors[0].posX >> 8) - (GameState.player.posX >> 8) < 65) {
                                Actor.fireHeld = false;
                                this.hidden = false;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (!this.active && !LoadingScreen.busy) {
                                this.reset();
                                LoadingScreen.begin((byte)9);
                                break;
                            }
                            break;
                        }
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 14: {
                    switch (this.step) {
                        case 0: {
                            // Absolute distance, so the actor can be on either side. At 120 units,
                            // the range is wider than the 65 used by pages 7 and 9.
                            if (Math.abs((this.actors[0].posX >> 8) - (GameState.player.posX >> 8)) < 120) {
                                Actor.fireHeld = false;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.frame < 24) {
                                if (this.frame % 8 < 5) {
                                    // This blink is drawn over actors[0], 30 px right and 65 px
                                    // up, rather than over the player as on page 0.
                                    GameState.anims[6].drawPart((this.actors[0].posX >> 8) - GameState.cameraX + 30, (this.actors[0].posY >> 8) - GameState.cameraY - 65, false, false, 38, graphics);
                                }
                                ++this.frame;
                                break;
                            }
                            this.frame = 0;
                            // The dialog becomes active only after the blink, so drawText begins
                            // typing the first line from this frame.
                            this.active = true;
                            ++this.step;
                            break;
                        }
                        case 2: {
                            if (!this.active) {
                                this.reset();
                                // Step back to 0 and inputEnabled true end the page, undoing the
                                // input change made before the page began.
                                this.step = 0;
                                GameState.dialogOpen = false;
                                GameState.inputEnabled = true;
                                break;
                            }
                            break;
                        }
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 7: {
                    // The whole page, including the text, waits while the load begun in setPage is
                    // busy.
                    if (!LoadingScreen.busy) {
                        switch (this.step) {
                            case 0: {
                                if (Math.abs((this.actors[0].posX >> 8) - (GameState.player.posX >> 8)) < 65) {
                                    Actor.fireHeld = false;
                                    this.active = true;
                                    ++this.step;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if (!this.active) {
                                    this.reset();
                                    this.step = 0;
                                    GameState.dialogOpen = false;
                                    GameState.inputEnabled = true;
                                    break;
                                }
                                break;
                            }
                        }
                        // Because drawText sits inside the busy check, the box is not drawn on any
                        // frame where a load is running.
                        if (this.active && !this.hidden) {
                            this.drawText(graphics);
                        }
                    }
                    break;
                }
                case 8: {
                    switch (this.step) {
                        case 0: {
                            // On the last line, with no load running, a load begins and the box
                            // hides. This branch does not change step.
                            if (this.lineIndex == this.lines.length - 1 && !LoadingScreen.busy) {
                                LoadingScreen.begin((byte)9);
                                this.hidden = true;
                            }
                            break;
                        }
                        case 1: {
                            // Step 1 shows the box again once the load finishes, then moves to the
                            // end-of-dialog check in step 2.
                            if (!LoadingScreen.busy) {
                                this.hidden = false;
                                ++this.step;
                            }
                            break;
                        }
                        case 2: {
                            if (!this.active) {
                                GameState.dialogOpen = false;
                                GameState.inputEnabled = false;
                                // The table write comes before unlockArea and reset, all in the
                                // same frame the dialog ends.
                                StageDialog.writeTableByte(8, 3, (byte)16);
                                GameState.unlockArea(5);
                                this.reset();
                                this.step = 0;
                            }
                            break;
                        }
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 9: {
                    switch (this.step) {
                        case 0: {
                            // Page 9 hides the box once its second line is reached, then plays the
                            // blink.
                            if (this.lineIndex > 0) {
                                this.hidden = true;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.frame < 24) {
                                if (this.frame % 8 < 5) {
                                    // This blink sits 20 px to the left of the player, instead of
                                    // the 20 px to the right used on pages 0, 5 and 11.
                                    GameState.anims[6].drawPart((GameState.player.posX >> 8) - GameState.cameraX - 20, (GameState.player.posY >> 8) - GameState.cameraY - 50, false, false, 38, graphics);
                                }
                                ++this.frame;
                                break;
                            }
                            this.frame = 0;
                            Actor.fireHeld = true;
                            ++this.step;
                            break;
                        }
                        case 2: {
                            // Absolute distance under 65 units to actors[0], which is also the
                            // camera focus set in setPage.
                            if (Math.abs((this.actors[0].posX >> 8) - (GameState.player.posX >> 8)) < 65) {
                                Actor.fireHeld = false;
                                this.hidden = false;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (!this.active) {
                                this.reset();
                                this.step = 0;
                                GameState.dialogOpen = false;
                                GameState.inputEnabled = true;
                                // Clears the focus actor set in setPage and zeroes frame, leaving
                                // no page state behind.
                                GameState.focusActor = null;
                                this.frame = 0;
                                break;
                            }
                            break;
                        }
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 10: {
                    switch (this.step) {
                        case 0: {
                            // While this step runs, the vertical shake is re-armed to 12 ticks,
                            // with 30 horizontal ticks, each time it reaches 0. setPage started it
                            // at 80.
                            if (GameState.cameraShakeYTicks == 0) {
                                GameState.cameraShakeYTicks = 12;
                                GameState.cameraShakeXTicks = 30;
                            }
                            // When the dialog ends, both shakes stop, a LoadingScreen with 9
                            // begins, and step 1 waits for it.
                            if (!this.active && !LoadingScreen.busy) {
                                this.reset();
                                GameState.cameraShakeYTicks = 0;
                                GameState.cameraShakeXTicks = 0;
                                LoadingScreen.begin((byte)9);
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // active is still false after the reset above, so this branch runs as
                            // soon as the load is no longer busy.
                            if (!this.active && !LoadingScreen.busy) {
                                this.reset();
                                this.step = 0;
                                GameState.dialogOpen = false;
                                // Two table bytes are written and stageDone is set before
                                // showStage(9). This opens the large panel with the same geometry
                                // as render's talk mode.
                                StageDialog.writeTableByte(8, 255, (byte)16);
                                StageDialog.writeTableByte(9, 3, (byte)16);
                                StageDialog.stageDone = true;
                                StageDialog.showStage(9, 35, GameState.LARGE_PANEL_Y + 16 + GameScreen.textRenderer.getLineAdvance(), 170, GameState.LARGE_PANEL_HEIGHT - 32 - (GameScreen.textRenderer.getLineAdvance() << 1));
                                break;
                            }
                            break;
                        }
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 13: {
                    switch (this.step) {
                        // Title box: as wide as lines[0] plus 32 and two line advances tall,
                        // centred on the 240 x 320 screen. For example, text 120 wide with an
                        // advance of 16 gives a 152 x 32 box at (44, 144).
                        case -1: {
                            this.panel.drawAnimatedFrame(240 - GameScreen.textRenderer.measureWidth(this.lines[0]) - 32 >> 1, 320 - (GameScreen.textRenderer.getLineAdvance() << 1) >> 1, GameScreen.textRenderer.measureWidth(this.lines[0]) + 32, GameScreen.textRenderer.getLineAdvance() << 1, 0, graphics);
                            if (this.panel.animDone) {
                                // The title's x is (240 - width) >> 1. For the 120-wide example
                                // that is 60, which is 16 px inside the box's left edge at 44.
                                GameScreen.textRenderer.drawOutlinedString(graphics, this.lines[0], 16777215, 31360, 240 - GameScreen.textRenderer.measureWidth(this.lines[0]) >> 1, 320 - TextPager.getLineHeight() >> 1, 0, true);
                                // On the 196640 mask, the page moves to step 0 and the dialog
                                // starts at lines[1]. reset runs before setText, so subLineIndex
                                // is back at 1 and the old rows are cleared.
                                if (GameScreen.isKeyPressed(196640)) {
                                    ++this.step;
                                    ++this.lineIndex;
                                    this.reset();
                                    this.setText(this.lines[this.lineIndex]);
                                    this.active = true;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case 0: {
                            // Step 0 re-arms the shake in the same way as page 10 while the dialog
                            // plays.
                            if (GameState.cameraShakeYTicks == 0) {
                                GameState.cameraShakeYTicks = 12;
                                GameState.cameraShakeXTicks = 30;
                            }
                            // After the dialog, a load begins. This branch does not advance step.
                            if (!this.active && !LoadingScreen.busy) {
                                LoadingScreen.begin((byte)9);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // Final screen: a black fill, the image from init drawn top-centred,
                            // and the scrolling text. drawScrolling uses the last setScrollingText
                            // call, so init must run after any page 15 setup for taskTexts[66] to
                            // be the text shown.
                            GameScreen.fillScreen(0, graphics);
                            if (this.image != null) {
                                graphics.drawImage(this.image, 120, 20, Graphics.TOP | Graphics.HCENTER);
                            }
                            graphics.setColor(16777215);
                            GameScreen.textRenderer.drawScrolling(graphics, 2, -1, -1);
                            // The arrow's x cycles through 220, 221 and 222 as frame % 3 changes.
                            GameScreen.drawArrow(220 + this.frame % 3, 300, 3);
                            if (!LoadingScreen.busy) {
                                // While no load is busy, the 8448 mask turns on fast scrolling and
                                // releasing all keys turns it off. The 262144 mask begins a
                                // LoadingScreen with 2.
                                if (GameScreen.isKeyPressed(8448)) {
                                    TextPager.enableFastScroll();
                                }
                                else if (GameScreen.pressedKeys == 0) {
                                    TextPager.disableFastScroll();
                                }
                                if (GameScreen.isKeyPressed(262144)) {
                                    LoadingScreen.begin((byte)2);
                                }
                            }
                            ++this.frame;
                            break;
                        }
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 11: {
                    switch (this.step) {
                        // The blink waits for the load started in setPage to finish, then fireHeld
                        // is set until the player reaches actors[1].
                        case 0: {
                            if (!LoadingScreen.busy) {
                                if (this.frame < 24) {
                                    if (this.frame % 8 < 5) {
                                        GameState.anims[6].drawPart((GameState.player.posX >> 8) - GameState.cameraX + 20, (GameState.player.posY >> 8) - GameState.cameraY - 50, false, false, 38, graphics);
                                    }
                                    ++this.frame;
                                    break;
                                }
                                this.frame = 0;
                                Actor.fireHeld = true;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // actors[1] is the category 13, kind 10 sprite with flags[0] set.
                            // Coming within 45 units of it, on either side, starts the dialog.
                            if (Math.abs((this.actors[1].posX >> 8) - (GameState.player.posX >> 8)) < 45) {
                                Actor.fireHeld = false;
                                this.active = true;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (!this.active) {
                                // After the dialog, fireHeld is set again until the player is
                                // within 5 units of actors[0] in step 3.
                                Actor.fireHeld = true;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            // The check needs both a distance under 5 units to the category 5 kind
                            // 23 actor and no load busy.
                            if (Math.abs((this.actors[0].posX >> 8) - (GameState.player.posX >> 8)) < 5 && !LoadingScreen.busy) {
                                Actor.fireHeld = false;
                                this.reset();
                                this.step = 0;
                                GameState.dialogOpen = false;
                                // Beginning a LoadingScreen with 11 ends the page, and step goes
                                // back to 0.
                                LoadingScreen.begin((byte)11);
                                break;
                            }
                            break;
                        }
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
                case 12: {
                    switch (this.step) {
                        case 0: {
                            // Within 120 units of actors[0], on either side, fire is released and
                            // the dialog starts.
                            if (Math.abs((this.actors[0].posX >> 8) - (GameState.player.posX >> 8)) < 120) {
                                Actor.fireHeld = false;
                                this.active = true;
                                ++this.step;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.lineIndex > 0) {
                                this.hidden = true;
                                ++this.step;
                                // The actor's flags[0], set in setPage, is cleared when the second
                                // line arrives, just before the blink.
                                this.actors[0].flags[0] = false;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.frame < 24) {
                                if (this.frame % 8 < 5) {
                                    // Blink over actors[0], 20 px left and 50 px up. The box comes
                                    // back after it.
                                    GameState.anims[6].drawPart((this.actors[0].posX >> 8) - GameState.cameraX - 20, (this.actors[0].posY >> 8) - GameState.cameraY - 50, false, false, 38, graphics);
                                }
                                ++this.frame;
                                break;
                            }
                            this.frame = 0;
                            this.hidden = false;
                            ++this.step;
                            break;
                        }
                        case 3: {
                            if (!this.active) {
                                this.reset();
                                // step moves to 4, which has no branch, so the page stays idle.
                                // Focus, input and dialogOpen are released, and timerPaused is
                                // set.
                                ++this.step;
                                GameState.focusActor = null;
                                GameState.inputEnabled = true;
                                GameState.dialogOpen = false;
                                GameState.timerPaused = true;
                                break;
                            }
                            break;
                        }
                    }
                    if (this.active && !this.hidden) {
                        this.drawText(graphics);
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * scriptId is kept in the static field of the same name, and this.step is reset to 0.
     * When array[0] is 1, array must hold at least three bytes. Only a listed array[1]/array[2]
     * pairing sets a range; any other pairing leaves the previous startIndex, endIndex and
     * currentSource in place.
     */
    public final void loadScript(final int scriptId, final byte[] array) {
        // Restarts the box opening and sets step to 0, which drops any page step in progress while
        // the talk is shown.
        this.panel.resetAnimState();
        this.step = 0;
        DialogPage.scriptId = scriptId;
        DialogPage.loadPending = false;
        // subLineIndex 1 makes setText below start typing at the first row after the speaker
        // label.
        this.subLineIndex = 1;
        // array[0] == 1 picks scripted lines by array[1] and array[2], otherwise a generic npc line
        if (array[0] == 1) {
            // Example: scriptId 5 with bytes {1, 3, 1} picks taskTexts[11] to [13], three lines,
            // and stores stage 3 and state 1 for render to pass to advance.
            switch (scriptId) {
                case 0: {
                    if (array[1] == 0) {
                        if (array[2] == 1) {
                            this.startIndex = 0;
                            this.endIndex = 4;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        if (array[2] == 2) {
                            this.startIndex = 25;
                            this.endIndex = 26;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        if (array[2] == 3) {
                            this.startIndex = 5;
                            this.endIndex = 6;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 2) {
                        if (array[2] == 1) {
                            this.startIndex = 8;
                            this.endIndex = 10;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        if (array[2] == 2) {
                            this.startIndex = 28;
                            this.endIndex = 29;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        if (array[2] == 3) {
                            this.startIndex = 10;
                            this.endIndex = 11;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else {
                        if (array[1] == 9) {
                            if (array[2] == 3) {
                                this.startIndex = 48;
                                this.endIndex = 54;
                                DialogPage.currentSource = this.taskTexts;
                                break;
                            }
                            break;
                        }
                        else {
                            if (array[1] == 10) {
                                if (array[2] == 2) {
                                    this.startIndex = 31;
                                    this.endIndex = 32;
                                    DialogPage.currentSource = this.npcTexts;
                                    break;
                                }
                                if (array[2] == 3) {
                                    this.startIndex = 54;
                                    this.endIndex = 56;
                                    DialogPage.currentSource = this.taskTexts;
                                    break;
                                }
                                break;
                            }
                            else {
                                break;
                            }
                        }
                    }
                }
                case 1: {
                    if (array[1] == 0) {
                        if (array[2] == 2) {
                            this.startIndex = 4;
                            this.endIndex = 5;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 1) {
                        if (array[2] == 2) {
                            this.startIndex = 27;
                            this.endIndex = 28;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 13) {
                        if (array[2] == 1) {
                            this.startIndex = 73;
                            this.endIndex = 75;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        if (array[2] == 2) {
                            // Same as the generic talk: one npcTexts line at scriptId * 3 + variant.
                            // loadPending is still set, so variant does not rotate afterwards.
                            this.startIndex = scriptId * 3 + this.variant;
                            this.endIndex = scriptId * 3 + 1 + this.variant;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        if (array[2] == 3) {
                            this.startIndex = 75;
                            this.endIndex = 76;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 2: {
                    if (array[1] == 0) {
                        if (array[2] == 2) {
                            this.startIndex = 7;
                            this.endIndex = 8;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 14) {
                        if (array[2] == 1) {
                            this.startIndex = 76;
                            this.endIndex = 78;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        if (array[2] == 2) {
                            this.startIndex = scriptId * 3 + this.variant;
                            this.endIndex = scriptId * 3 + 1 + this.variant;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        if (array[2] == 3) {
                            this.startIndex = 78;
                            this.endIndex = 79;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 3: {
                    if (array[1] == 0) {
                        if (array[2] == 2) {
                            this.startIndex = 10;
                            this.endIndex = 11;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 11) {
                        if (array[2] == 1) {
                            this.startIndex = 67;
                            this.endIndex = 69;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        if (array[2] == 2) {
                            this.startIndex = scriptId * 3 + this.variant;
                            this.endIndex = scriptId * 3 + 1 + this.variant;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        if (array[2] == 3) {
                            this.startIndex = 69;
                            this.endIndex = 70;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 4: {
                    if (array[1] == 0) {
                        if (array[2] == 2) {
                            this.startIndex = 12;
                            this.endIndex = 13;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 1) {
                        if (array[2] == 1) {
                            this.startIndex = 6;
                            this.endIndex = 7;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        if (array[2] == 2) {
                            this.startIndex = 26;
                            this.endIndex = 27;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        if (array[2] == 3) {
                            this.startIndex = 7;
                            this.endIndex = 8;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 6) {
                        if (array[2] == 1) {
                            this.startIndex = 38;
                            this.endIndex = 40;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        if (array[2] == 2) {
                            this.startIndex = 30;
                            this.endIndex = 31;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        if (array[2] == 3) {
                            this.startIndex = 40;
                            this.endIndex = 42;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 5: {
                    if (array[1] == 0) {
                        if (array[2] == 2) {
                            this.startIndex = 15;
                            this.endIndex = 16;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 3) {
                        if (array[2] == 1) {
                            this.startIndex = 11;
                            this.endIndex = 14;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        if (array[2] == 2) {
                            this.startIndex = 29;
                            this.endIndex = 30;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        if (array[2] == 3) {
                            this.startIndex = 14;
                            this.endIndex = 16;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 7) {
                        if (array[2] == 1) {
                            this.startIndex = 79;
                            this.endIndex = 81;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        if (array[2] == 2) {
                            this.startIndex = scriptId * 3 + this.variant;
                            this.endIndex = scriptId * 3 + 1 + this.variant;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        if (array[2] == 3) {
                            this.startIndex = 81;
                            this.endIndex = 82;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 6: {
                    if (array[1] == 0) {
                        if (array[2] == 2) {
                            this.startIndex = 18;
                            this.endIndex = 19;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 5) {
                        if (array[2] == 3) {
                            this.startIndex = 36;
                            this.endIndex = 38;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else if (array[1] == 12) {
                        if (array[2] == 1) {
                            this.startIndex = 70;
                            this.endIndex = 72;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        if (array[2] == 2) {
                            this.startIndex = scriptId * 3 + this.variant;
                            this.endIndex = scriptId * 3 + 1 + this.variant;
                            DialogPage.currentSource = this.npcTexts;
                            break;
                        }
                        if (array[2] == 3) {
                            this.startIndex = 72;
                            this.endIndex = 73;
                            DialogPage.currentSource = this.taskTexts;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
            // Stored even when no pairing matched, so render still calls advance with these bytes
            // when the talk ends.
            DialogPage.pendingStage = array[1];
            DialogPage.pendingState = array[2];
            DialogPage.loadPending = true;
        }
        else {
            // A generic talk is one npcTexts line, e.g. id 4 with variant 2 gives npcTexts[14].
            // scriptId * 3 + 2 must stay below 32.
            this.startIndex = scriptId * 3 + this.variant;
            this.endIndex = scriptId * 3 + 1 + this.variant;
            DialogPage.currentSource = this.npcTexts;
        }
        // Copies endIndex - startIndex lines from currentSource. The range must be non-empty for
        // lines[lineIndex] below to exist.
        this.lines = new String[this.endIndex - this.startIndex];
        for (int i = 0; i < this.endIndex - this.startIndex; ++i) {
            this.lines[i] = DialogPage.currentSource[this.startIndex + i];
        }
        // Relies on lineIndex already being 0, as left by drawText at the end of the previous
        // dialog.
        this.setText(this.lines[this.lineIndex]);
        this.active = true;
        // dirty sends render into talk mode until this dialog is dismissed.
        this.dirty = true;
        GameState.dialogOpen = true;
    }
    
    /**
     * Draws the box for the current line and advances the typing by one character per call. Once a
     * row is complete it either waits for a key or moves typing into the second row. Key presses
     * skip ahead, open the next wrapped row, load the next line through setText, or end the dialog
     * by clearing active.
     */
    private void drawText(final Graphics graphics) {
        if (this.active) {
            // Box geometry: it spans the full 240 width and sits on the bottom edge. With an
            // advance of 16 and two rows, it starts at y 256 and is 64 tall.
            this.panel.drawAnimatedFrame(0, 320 - GameScreen.textRenderer.getLineAdvance() * this.visibleLines - 32, 240, GameScreen.textRenderer.getLineAdvance() * this.visibleLines + 32, 0, graphics);
            if (this.panel.animDone) {
                // The portrait is chosen by matching the speaker with iconKeys. Keys 1 and 10
                // share frame 29, keys 3 and 12 share frame 31, and key 11 selects the separate
                // anims[8] drawing.
                if (!this.speaker.equals(" ")) {
                    int n = -1;
                    if (this.speaker.equals(DialogPage.iconKeys[0])) {
                        n = 28;
                    }
                    else if (this.speaker.equals(DialogPage.iconKeys[1]) || this.speaker.equals(DialogPage.iconKeys[10])) {
                        n = 29;
                    }
                    else if (this.speaker.equals(DialogPage.iconKeys[2])) {
                        n = 30;
                    }
                    else if (this.speaker.equals(DialogPage.iconKeys[3]) || this.speaker.equals(DialogPage.iconKeys[12])) {
                        n = 31;
                    }
                    else if (this.speaker.equals(DialogPage.iconKeys[4])) {
                        n = 32;
                    }
                    else if (this.speaker.equals(DialogPage.iconKeys[5])) {
                        n = 33;
                    }
                    else if (this.speaker.equals(DialogPage.iconKeys[6])) {
                        n = 34;
                    }
                    else if (this.speaker.equals(DialogPage.iconKeys[7])) {
                        n = 35;
                    }
                    else if (this.speaker.equals(DialogPage.iconKeys[8])) {
                        n = 36;
                    }
                    else if (this.speaker.equals(DialogPage.iconKeys[9])) {
                        n = 37;
                    }
                    else if (this.speaker.equals(DialogPage.iconKeys[11])) {
                        n = 100;
                    }
                    // n stays -1 when nothing matched, and then no portrait is drawn.
                    if (n > 0) {
                        if (n == 100) {
                            if (GameState.anims[8] != null) {
                                // This portrait's top is 49 px above the row where anims[1]
                                // portraits are drawn.
                                final int portraitTop = 320 - GameScreen.textRenderer.getLineAdvance() * this.visibleLines - 16 - 49;
                                GameState.anims[8].drawClipped(4, 0, portraitTop, false, false, graphics);
                            }
                        }
                        else if (GameState.anims[1] != null) {
                            GameState.anims[1].drawPart(0, 320 - GameScreen.textRenderer.getLineAdvance() * this.visibleLines - 16, false, false, n, graphics);
                        }
                    }
                }
                graphics.setColor(16777215);
                if (!this.speaker.equals(" ")) {
                    // The name plate is right-aligned on the screen: its width is the speaker text
                    // plus 32, and its height is one advance plus 32.
                    final int n3 = GameScreen.textRenderer.measureWidth(this.speaker) + 32;
                    final int n4 = GameScreen.textRenderer.getLineAdvance() + 32;
                    final int n5 = 240 - n3;
                    // Example with an advance of 16 and two rows: the box top is 256, and the
                    // plate is 48 tall at y 221. It therefore overlaps the box top by 13 px.
                    final int n6 = 320 - GameScreen.textRenderer.getLineAdvance() * this.visibleLines - 32 - n4 + 16 - 3;
                    GameScreen.drawFrameBorder(n5, n6, n3, n4, 0, graphics);
                    graphics.setClip(0, 0, 240, 320);
                    GameScreen.textRenderer.drawOutlinedString(graphics, this.speaker, 16777215, 31360, n5 + (n3 - GameScreen.textRenderer.measureWidth(this.speaker)) / 2, n6 + (n4 - TextPager.lineHeight) / 2, 0, true);
                }
                // Copies the typed prefix. revealedChars must stay within both the buffer length
                // and charBuf's 100 slots.
                this.textBuffer.getChars(0, this.revealedChars, this.charBuf, 0);
                graphics.setColor(16777215);
                // A one-row box types on the lower row. A two-row box types on the upper row
                // first.
                if (this.visibleLines == 1) {
                    if (this.textBuffer != null) {
                        TextPager.drawOutlinedChars(graphics, this.charBuf, this.revealedChars, 320 - GameScreen.textRenderer.getLineAdvance() - 16, 16777215);
                    }
                }
                else if (this.continuation == 0) {
                    // Two-row box, first row still typing: the prefix is drawn on the upper row at
                    // 320 - 2 * advance - 16.
                    TextPager.drawOutlinedChars(graphics, this.charBuf, this.revealedChars, 320 - (GameScreen.textRenderer.getLineAdvance() << 1) - 16, 16777215);
                }
                else {
                    // Second row typing: the previous wrapped row is drawn in full above it, and
                    // the current prefix below.
                    GameScreen.textRenderer.drawOutlinedString(graphics, this.wrappedLines[this.subLineIndex - 1], 16777215, 31360, 20, 320 - (GameScreen.textRenderer.getLineAdvance() << 1) - 16, 0, true);
                    TextPager.drawOutlinedChars(graphics, this.charBuf, this.revealedChars, 320 - GameScreen.textRenderer.getLineAdvance() - 16, 16777215);
                }
                if (!this.lineDone) {
                    // Example for wrappedLines [name, a, b, c]: row a types in the upper row, then
                    // b in the lower row. The box is then full and lineDone is set. A key opens c
                    // alone in the upper row, and since c is last, lineDone follows.
                    if (this.revealedChars < this.wrappedLines[this.subLineIndex].length()) {
                        ++this.revealedChars;
                    }
                    else if (this.continuation == 1 || this.subLineIndex == this.wrappedLines.length - 1) {
                        // Typing stops when the second row is full or the last wrapped row is
                        // finished. A key press is then needed.
                        this.lineDone = true;
                    }
                    else {
                        ++this.subLineIndex;
                        ++this.continuation;
                        this.revealedChars = 0;
                        this.textBuffer.delete(0, this.textBuffer.length());
                        this.textBuffer.append(this.wrappedLines[this.subLineIndex]);
                    }
                }
                // hidden also blocks key handling here. This matters in talk mode, where render
                // calls drawText without checking hidden.
                if (this.active && !this.hidden && GameScreen.isKeyPressed(196640)) {
                    if (this.lineDone) {
                        // If more wrapped rows remain, the next one starts a fresh box on the
                        // upper row with continuation at 0.
                        if (this.subLineIndex < this.wrappedLines.length - 1) {
                            this.continuation = 0;
                            this.revealedChars = 0;
                            ++this.subLineIndex;
                            this.textBuffer.delete(0, this.textBuffer.length());
                            this.textBuffer.append(this.wrappedLines[this.subLineIndex]);
                        }
                        else if (this.lineIndex < this.lines.length - 1) {
                            // reset runs before ++lineIndex and setText, so the old rows are
                            // cleared and subLineIndex is 1 again.
                            this.reset();
                            ++this.lineIndex;
                            this.setText(this.lines[this.lineIndex]);
                        }
                        else {
                            // After the last line: the range is cleared, lineIndex goes back to 0
                            // for the next dialog, and active becomes false, which render and the
                            // page steps wait for.
                            this.lines = null;
                            this.startIndex = 0;
                            this.endIndex = 0;
                            this.lineIndex = 0;
                            this.active = false;
                            this.reset();
                        }
                        this.lineDone = false;
                    }
                    else {
                        // Skip ahead to one short of the full row. The next call's increment shows
                        // the last character, and the call after that sets lineDone or moves to
                        // the second row.
                        this.revealedChars = this.wrappedLines[this.subLineIndex].length() - 1;
                    }
                }
            }
        }
    }
    
    /**
     * Splits one source line with wrapText at width 200. Element 0 becomes the speaker, and the
     * rest are rows. The result needs at least two elements, and callers must leave subLineIndex
     * at 1 because the buffer is filled from that index.
     */
    public final void setText(final String currentLine) {
        this.textBuffer.delete(0, this.textBuffer.length());
        this.wrappedLines = GameScreen.textRenderer.wrapText(currentLine, 200);
        this.speaker = this.wrappedLines[0];
        this.revealedChars = 0;
        this.continuation = 0;
        // For example, [name, r1, r2, r3] gives lastIndex 3 and two visible rows, while [name, r1]
        // gives lastIndex 1 and one row.
        this.lastIndex = this.wrappedLines.length - 1;
        if (this.lastIndex >= 2) {
            this.visibleLines = 2;
        }
        else {
            this.visibleLines = 1;
        }
        // The box height can change with visibleLines, so its opening restarts for each new line.
        this.panel.resetAnimState();
        this.textBuffer.append(this.wrappedLines[this.subLineIndex]);
    }
    
    /**
     * Clears the per-line typing state and restarts the box opening, but leaves lines, lineIndex,
     * active and step as they are. subLineIndex goes back to 1, so a following setText starts
     * after the speaker.
     */
    private void reset() {
        this.lineDone = false;
        this.wrappedLines = null;
        this.speaker = null;
        this.textBuffer.delete(0, this.textBuffer.length());
        this.continuation = 0;
        this.lastIndex = 0;
        this.visibleLines = 0;
        this.revealedChars = 0;
        this.subLineIndex = 1;
        this.panel.resetAnimState();
    }
    
    /**
     * Prepares page 13's final screen. Call it before that page reaches step 1, because step 1
     * draws image and the scrolling text set up here.
     */
    public final void init() {
        this.frame = 0;
        this.image = GameScreen.loadSeedImage("/surface/4.seed");
        // The column is as wide as the image and centred, and it starts 20 px below the image,
        // which is drawn at y 20. For example, a 100 x 60 image gives x 70, y 100, and a height of
        // 220 minus one line height.
        GameScreen.textRenderer.setScrollingText(this.taskTexts[66], 240 - this.image.getWidth() >> 1, 40 + this.image.getHeight(), this.image.getWidth(), 320 - (40 + this.image.getHeight() + TextPager.lineHeight));
    }
}
