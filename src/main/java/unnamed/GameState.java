/*
 * Runs the in-game session as shared static state, driven by one paint call per frame. paint
 * switches on state between the play view (0), the pause menu (1), the upgrade, stage-list and
 * item pages (2), the world map (3), the splash story (4), the continue prompt (5) and the
 * survival score screens (6 to 8), updating and drawing as it goes. Scenes load in steps: callers
 * pass a progress number to loadStage or switchScene, each call does one phase and returns a
 * larger number, and initAnims must have allocated the animation tables first. parseScene turns a
 * scene script into the sprites array, spawnStage fills each Actor from the kept bytes and places
 * the player and camera, and releaseStage or releaseActors tear that down again. Player progress
 * lives in playerData and in the 128-byte saveData image, whose fixed offsets are written with
 * writeBits, read with readBits and copied to and from a record store by syncSave and saveRecord.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Built once with its GameScreen. Nearly all fields are static, so other classes read and change
 * them directly. Only the menu arrays, load counters, splash data and map-name banner belong to
 * the instance.
 */
public final class GameState {
    /**
     * The screen paint draws. The constructor sets -1, which paint ignores; resetGame and the end
     * of a scene load set 0. Keys and LoadingScreen steps move it between 1 and 8.
     */
    public static byte state;
    private static SceneRenderer sceneRenderer;
    public static GameScreen screen;
    /**
     * Set by parseScene to the actor whose record has type byte 0, and cleared by releaseActors.
     * Much of paint, the HUD and the camera reads it without a null check, so a loaded scene must
     * contain such a record.
     */
    public static Actor player;
    /**
     * Loaded once, on the first animation phase of loadStage, from its own files. releaseStage
     * does not clear it.
     */
    public static SeedAnimation slashAnim;
    /**
     * When set and within 190 px horizontally and 200 px vertically of the player, updateCamera
     * centres between the two actors instead of on the player. spawnStage and resetGame clear it.
     */
    public static Actor focusActor;
    /**
     * Scene actors in script order, actorCount long. Slots become null when removeSprite runs or
     * when spawnStage moves an actor to deferredActors, so every loop over it checks for null.
     */
    public static Actor[] sprites;
    /**
     * Holds 35 slots indexed like ANIM_PATHS. initAnims allocates it, and loadStage fills the
     * slots marked in animNeeded.
     */
    public static SeedAnimation[] anims;
    /**
     * Pixel position of the top-left corner of the 240x320 view. updateCamera and spawnStage clamp
     * it to the map size.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * While positive, updateCamera pushes the camera by plus or minus 8 px each frame and counts
     * down by one.
     */
    public static int cameraShakeXTicks;
    public static int cameraShakeYTicks;
    /**
     * The camera rectangle grown by 48 px on every side, stored as left, top, right, bottom.
     * updateCamera refreshes it each frame.
     */
    public static int[] viewBounds = new int[4];
    /**
     * Set to 4 by shakeHud; paint's HUD block counts them down while moving the HUD offsets by 2
     * px per frame.
     */
    private static int hudShakeXTicks;
    private static int hudShakeYTicks;
    private static int hudShakeX;
    private static int hudShakeY;
    /**
     * The id held in menuItems at menuIndex. Both are static, but the arrays they index belong to
     * the instance.
     */
    private static byte menuItem = 0;
    private static byte menuIndex = 0;
    /**
     * Ids of the six pause-menu entries, passed to drawMenu. Confirming 14 resumes play, 19 starts
     * loading screen 2, 4 opens the help page, 9 calls setPage, and 3 and 12 open full-screen
     * pages.
     */
    private byte[] menuItems;
    /**
     * True while one of the pause menu's full-screen pages (sound, help or ranking) is shown in
     * place of the menu list.
     */
    private boolean menuPageOpen;
    private static byte subMenuItem = 0;
    private static byte subMenuIndex = 0;
    /**
     * Ids of the three sub-menu entries: 10 shows the upgrade page, 11 the stage list and 12 the
     * item page.
     */
    private byte[] subMenuItems;
    /**
     * True while the chosen sub-menu page is showing; false shows the three-entry list.
     */
    private static boolean subMenuOpen;
    /**
     * Stage indices from StageDialog.collectValidIndices, listed by sub-menu page 11. It is
     * refreshed when the page opens and after a detail view or the stage-done panel closes.
     */
    public int[] stageIndices;
    /**
     * Position in stageIndices; it wraps from the first entry to the last and back.
     */
    private int listCursor = 0;
    /**
     * True while the detail of the picked stage is drawn in place of the list.
     */
    private static boolean stageDetailShown;
    /**
     * While true, the play state draws GameScreen.dialog and skips task ticks and menu keys.
     */
    public static boolean dialogOpen;
    // current chapter and scene
    public static int[] stage = {0, 0};
    // place the player at the matching door once the scene is spawned
    private static boolean placeAtDoor = false;
    public static boolean jumpAllowed = true;
    /**
     * While true, the play state draws the save prompt, holds the player's horizontal speed at
     * zero and waits for the keys 131072 or 262144.
     */
    public static boolean savePromptShowing = false;
    private static Actor mapBodySprite;
    private static Actor mapHeaderSprite;
    /**
     * Drawn with the combo count when comboCount is above 1, and updated when comboCount is
     * nonzero.
     */
    public static Actor comboSprite;
    public static int comboCount;
    public static Actor hudSprite;
    private static Actor statusPortrait;
    /**
     * While true, the HUD draws and updates hpEffectSprite over the HP bar each frame. Scene loads
     * clear it.
     */
    public static boolean hpEffectVisible;
    /**
     * Five rows, each one and a half line heights tall. With a line height of 16 that gives 24 * 5
     * = 120 px, and the panel's Y is (320 - 120) >> 1 = 100, because the shift binds looser than
     * the minus.
     */
    public static final int LARGE_PANEL_HEIGHT = (TextPager.lineHeight + (TextPager.lineHeight >> 1)) * 5;
    public static final int LARGE_PANEL_Y = 320 - GameState.LARGE_PANEL_HEIGHT >> 1;
    /**
     * Three 1.5-line rows plus 16 px: with a line height of 16 that is 88 px, centred at Y 116.
     */
    public static final int SMALL_PANEL_HEIGHT = (TextPager.lineHeight + (TextPager.lineHeight >> 1)) * 3 + 16;
    public static final int SMALL_PANEL_Y = 320 - GameState.SMALL_PANEL_HEIGHT >> 1;
    /**
     * The pause menu box is seven 1.5-line rows tall and centred vertically by menuTop.
     * drawBackdrop darkens exactly this band.
     */
    private static int menuHeight = (TextPager.lineHeight + (TextPager.lineHeight >> 1)) * 7;
    private static int menuTop = 320 - GameState.menuHeight >> 1;
    private static int menuItemHeight = TextPager.lineHeight + (TextPager.lineHeight >> 1);
    /**
     * Centres six item rows inside the menu box. With a line height of 16: menuHeight 168, menuTop
     * 76, item height 24, so the items start at 76 + (168 - 144) / 2 = 88.
     */
    private static int menuItemsTop = GameState.menuTop + (GameState.menuHeight - GameState.menuItemHeight * 6 >> 1);
    /**
     * Indices 0 to 7 are upgrade titles and descriptions in pairs; 8, 9 and 10 are the not-owned,
     * owned-off and on notes; 12 to 23 are item descriptions. 24 and 25 wrap the price, 26 asks to
     * confirm a purchase, 27 to 29 are the not-enough-money text, and 30 is added when sizing the
     * upgrade purchase popup.
     */
    public static String[] shopTexts;
    /**
     * One byte per world-map area, in areaNodes order. A value of 1 means the area can be entered,
     * and the constructor unlocks only area 0.
     */
    public static byte[] areaUnlocked;
    public static String[] areaNames;
    public static boolean lockInput = false;
    public static boolean inputEnabled;
    public static boolean showHud;
    public static boolean finished;
    public static boolean cutsceneActive;
    public static boolean exitRequested;
    public static int timer;
    public static int clearCounter;
    /**
     * Six flags that the constructor sets to true.
     */
    public static boolean[] areaFlags;
    public static MusicPlayer musicPlayer;
    /**
     * Fixed pool of ten actors that collidesWith tests against. addActor fills it and removeActor
     * empties it; paint updates and drawSprites draws each occupied slot.
     */
    private static Actor[] solidActors = new Actor[10];
    /**
     * Fixed pool of fifty effect actors, managed by addEffect and removeEffect and updated and
     * drawn each play frame.
     */
    private static Actor[] effects = new Actor[50];
    /**
     * Save image. Offsets, in bytes: 0 money and 4 item bits (4 bytes each); 8 to 11 one byte per
     * upgrade (0 none, 1 owned and off, 2 on); 13 to 44 eight stats of 4 bytes; 45 experience
     * needed; 49 experience; 53 next item price; 57 chapter and 58 scene (1 byte each); 59 and 63
     * player x and y; 67 a nonzero valid flag; 71 best survival score.
     */
    private static byte[] saveData = new byte[128];
    // [0] money, [1] collected item bits, [2] experience needed, [3] experience
    private static int[] playerData = new int[4];
    /**
     * Shift per byte position. writeBits and readBits walk it from the highest index down, so the
     * first byte of a field takes the highest shift and fields are big-endian.
     */
    private static int[] byteShifts = {0, 8, 16, 24};
    /**
     * True only when the upgrade's save byte is 2, as read by restoreSave or toggled on the
     * upgrade page.
     */
    public static boolean[] upgradeEnabled = new boolean[4];
    /**
     * Set by syncSave after a record is written or read, and cleared by resetProgress or by a
     * loaded record whose valid byte at 67 is 0.
     */
    public static boolean saveExists;
    public static boolean loadPending;
    /**
     * Price of the next item, indexed by how many items are owned. It has thirteen entries, so an
     * itemCount of 12 still finds a value when saveItemPrice runs.
     */
    private static int[] itemPrices = {50, 100, 150, 200, 250, 300, 450, 600, 1000, 1500, 5000, 9999, 9999};
    /**
     * Length of each third of runState's range. It is fixed on the first call of a load and
     * cleared through loadStarted on the last.
     */
    private int loadStep;
    private int loadProgress;
    private boolean loadStarted = false;
    public static boolean continueGame;
    /**
     * Millisecond clock value at which the current countdown run started.
     */
    private static long timerStart;
    private static long timeLeft;
    /**
     * Seconds the countdown runs from. A pause stores the remaining time here, so the next run
     * continues from it; resetTimer puts back 60.
     */
    private static long timeLimit = 60L;
    /**
     * Setting this while the play state shows the timed scene starts or resumes the countdown on
     * the next paint.
     */
    public static boolean timerPaused;
    public static boolean timerRunning;
    private static int timerBlink;
    private static String timeText = "00";
    /**
     * The actor whose startRest is called after the save prompt is confirmed.
     */
    public static Actor savePoint;
    private static boolean particlesInitialized = false;
    private static byte[] particleAnims = new byte[6];
    /**
     * Screen x, y pairs for the six particles drawn by drawParticles.
     */
    private static int[] particlePositions = {23, 256, 74, 264, 184, 262, 52, 297, 115, 284, 139, 236};
    private static int[] particleTicks = new int[6];
    private static int[] particleFrames = new int[6];
    private static boolean flyersInitialized = false;
    /**
     * Horizontal positions of seven flyers, wrapped between -30 and 270 by animateFlyers.
     */
    private static short[] flyerX = new short[7];
    private static short[] flyerY = new short[7];
    /**
     * Pixels per frame, 1 to 6 from randomRange, negated at random; a negative speed also draws
     * the flyer mirrored.
     */
    private static byte[] flyerSpeed = new byte[7];
    private static int[] flyerTicks = new int[7];
    private static int[] flyerFrames = new int[7];
    private static boolean bubblesInitialized = false;
    /**
     * Ten bubble positions in screen pixels, wrapped to 0..240 and 0..320 each frame.
     */
    private static short[] bubbleX = new short[10];
    private static short[] bubbleY = new short[10];
    private static byte[] bubbleAnim = new byte[10];
    private static int[] bubbleTicks = new int[10];
    private static int[] bubbleFrames = new int[10];
    private static byte[] bubbleSpeedY = new byte[10];
    private static byte[] bubbleSpeedX = new byte[10];
    /**
     * The speed a bubble swaps to at random: 0 for bubbles whose first speed was above 2,
     * otherwise 4.
     */
    private static byte[] bubbleAltSpeedX = new byte[10];
    /**
     * Part of anims[13] that animates the bubbles, indexed by chapter 0 to 4.
     */
    private static int[] bubbleAnimIds = {11, 21, 19, 22, 20};
    /**
     * Power gauge from 0 to 100, filled by addGauge and made active by activateGauge. While active
     * it drains by one per frame unless upgrade 3 is on.
     */
    public static int gauge;
    private static int gaugeBlink;
    public static boolean gaugeActive;
    /**
     * Set when the pause menu must redraw its backdrop. paint clears it after drawBackdrop, so the
     * dimmed scene is drawn once and not every frame.
     */
    public static boolean menuRedraw;
    private static Actor moneySprite;
    public static Actor hpEffectSprite;
    /**
     * Index into areaNodes of the highlighted world-map area.
     */
    private static int areaCursor = 0;
    // x, y, then the neighbour reached with up, down, left, right
    private static int[][] areaNodes = {{110, 60, -1, 1, -1, -1}, {142, 116, 0, 3, 2, 5}, {66, 160, 1, 3, -1, 5},
            {113, 201, 1, 6, 2, 4}, {203, 180, 5, -1, 3, -1}, {203, 145, 1, 4, 2, -1}, {66, 268, 3, -1, -1, -1}};
    /**
     * Chapter and scene loaded when travelling to each area. Area 0 is chapter 0 scene 7; every
     * other area opens scene 0 of its chapter.
     */
    private static int[][] areaStages = {{0, 7}, {0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}};
    private static boolean areaMessageShown = false;
    private String areaMessage;
    /**
     * Eight colours that drawFadeLine lays side by side from x 60, using the widths in fadeWidths.
     */
    private static int[] fadeColors = {4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
    /**
     * The widths add to 59, so the gradient and its mirror together span 118 px, from x 60 to 177.
     */
    private static int[] fadeWidths = {5, 12, 5, 5, 6, 5, 4, 17};
    /**
     * shopTexts index of each upgrade's title; the entry after it is that upgrade's description.
     */
    private static int[] upgradeTextIndex = {0, 2, 4, 6};
    /**
     * Six labels for the upgrade page; entries 0 and 2 show pairs (HP over max, damage range), the
     * rest single values.
     */
    public static String[] statLabels;
    public static int upgradeCursor;
    /**
     * Shared by the upgrade page and the item page: true while a purchase popup replaces that
     * page's normal controls.
     */
    public static boolean confirmShowing;
    /**
     * One bit per item, twelve in all. addReward matches a single bit exactly.
     */
    public static final int[] ITEM_BITS = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048};
    /**
     * Stat group each item raises: 0 raises stat 0; 1 raises stat 1; 2 raises stat 6 together with
     * stat 7; any other value raises stat 4 together with stat 5.
     */
    private static final int[] ITEM_STAT_TYPES = {1, 0, 3, 2, 3, 2, 1, 2, 0, 3, 0, 1};
    /**
     * Key masks for each item's cursor slot; only keys in the current slot's mask move the cursor.
     * Bit 0 of the mask changes which direction the key groups move it.
     */
    private static int[] itemNavKeys = {32833, 49233, 49233, 24849, 20502, 49234, 49234, 41282, 36933, 49233, 49233, 16401};
    /**
     * x, y pixel pairs for the twelve item icons and for the cursor sprite, which is placed with
     * the values shifted left by 8.
     */
    private static int[] itemPositions = {66, 87, 99, 64, 137, 67, 174, 83, 161, 121, 123, 129, 86, 145, 58, 175, 72, 212, 110,
            217, 148, 206, 181, 182};
    /**
     * Selected item, 0 to 11, clamped rather than wrapped by the item page's keys.
     */
    public static int itemCursor;
    private static Actor itemCursorSprite;
    /**
     * Number of set bits in playerData[1] among the twelve ITEM_BITS. It is recounted after each
     * item change and picks the next price from itemPrices.
     */
    public static int itemCount;
    /**
     * Scratch list, actorCount long, that drawSprites rebuilds each frame in depth order. It
     * refers to the same actors as sprites.
     */
    private static Actor[] drawList;
    /**
     * Up to ten actors that spawnStage takes out of sprites. paint updates them only while they
     * are on screen, and they are never drawn through drawList.
     */
    public static Actor[] deferredActors;
    private static int deferredCount;
    private static int drawCount;
    /**
     * One flag per ANIM_PATHS slot marking animations the next load must have. initAnims allocates
     * it once, so it must run before loadStage or parseScene.
     */
    private static int[] animNeeded = null;
    /**
     * Resource path of each anims slot, read by loadStage when the matching animNeeded flag is
     * set.
     */
    public static final String[] ANIM_PATHS = {"/anim/a0.bin", "/anim/a1.bin", "/anim/a2.bin", "/anim/a3.bin", "/anim/a4.bin",
            "/anim/a5.bin", "/anim/a6.bin", "/surface/mainmenu.bin", "/anim/a8.bin", "/anim/a9.bin", "/anim/a10.bin",
            "/anim/a11.bin", "/anim/a12.bin", "/anim/a13.bin", "/anim/a14.bin", "/anim/a15.bin", "/anim/a16.bin",
            "/anim/a17.bin", "/anim/a18.bin", "/anim/a19.bin", "/anim/a20.bin", "", "", "", "/anim/a24.bin",
            "/anim/a25.bin", "/anim/a26.bin", "/anim/a27.bin", "/anim/a28.bin", "/anim/a29.bin", "/surface/opening.bin",
            "", "/anim/a32.bin", "/anim/a33.bin", "/anim/a34.bin"};
    /**
     * Next animation slot the loading phase of loadStage looks at. It survives between calls and
     * returns to 0 once all 35 are checked.
     */
    private static int animLoadIndex;
    public static int tickCount;
    /**
     * Banner image for the chapter being entered, set up in the last phase of loadStage and slid
     * across the play view by paint.
     */
    private Image mapNameImage = null;
    private static boolean mapNameShowing;
    private int mapNameX;
    private int mapNameY;
    private int mapNameSpeed;
    /**
     * Banner phase: 0 slides in, 1 shakes and holds, 2 slides out.
     */
    private int mapNamePhase;
    private int mapNameTicks;
    /**
     * Four story images from "/surface/<i>.seed", loaded by initSplash and drawn by paint state 4.
     */
    private Image[] splashImages = null;
    private String[] splashTexts = null;
    private int splashIndex = 0;
    /**
     * Gap above the splash image. The text box starts twice this far down plus the image height.
     */
    private int splashTop = 20;
    private int splashTicks = 0;
    /**
     * Number of actor records in the scene script, taken from its first two bytes by parseScene.
     */
    private static int actorCount;
    /**
     * Byte offset of each actor's record in sceneData. It and sceneData are dropped at the end of
     * spawnStage once every actor has read its record.
     */
    private static int[] actorOffsets;
    private static byte[] sceneData;
    /**
     * Four shorts per actor, read from bytes 10 to 17 of its scene record.
     */
    private static int[][] actorRects;
    /**
     * Survival mode: paint spawns enemy waves from guardActor, draws the radar strip and moves
     * through waves; restoreSave keeps the scene's start position.
     */
    public static boolean heroMode;
    /**
     * Kills in the current wave. Reaching 20 moves paint to the next wave.
     */
    public static int killCount;
    /**
     * Enemies spawned in the current wave, capped at 20.
     */
    private static int spawnedCount;
    /**
     * Current survival wave, from 0. allWavesDone treats 40 as the end, matching the 40-entry wave
     * tables.
     */
    public static int wave;
    /**
     * Frames since the last spawn. A spawn happens when it reaches 15 and resets it to 0, so
     * enemies appear every 16 frames.
     */
    private static int spawnTimer;
    /**
     * Frame counter whose bits 1 and 2 size the radar ring around the player.
     */
    private static int radarBlink;
    public static int survivalCounter;
    /**
     * Live enemies of the current wave, kept apart from sprites. paint updates them and
     * drawSprites draws them when on screen.
     */
    private static Actor[] waveEnemies = new Actor[20];
    /**
     * Survival spawn point: the category 5, kind 23 or 13 actor found last by spawnStage in hero
     * mode.
     */
    private static Actor guardActor;
    /**
     * One level per wave: 2 for waves 0 to 7, rising by 2 every eight waves up to 10.
     */
    public static final byte[] WAVE_LEVELS = {2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6, 6, 6, 6, 8, 8, 8,
            8, 8, 8, 8, 8, 10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * A repeating pattern of -1, -1, 0, 0, 1, 1, 2, 2 across the forty waves.
     */
    public static final byte[] WAVE_OFFSETS = {-1, -1, 0, 0, 1, 1, 2, 2, -1, -1, 0, 0, 1, 1, 2, 2, -1, -1, 0, 0, 1, 1, 2, 2, -1,
            -1, 0, 0, 1, 1, 2, 2, -1, -1, 0, 0, 1, 1, 2, 2};
    /**
     * Kind passed to Actor.create for each wave's enemies, alternating between 6 and 13.
     */
    private static byte[] waveMonsterIds = {6, 13, 6, 13, 6, 13, 6, 13, 6, 13, 6, 13, 6, 13, 6, 13, 6, 13, 6, 13, 6, 13, 6, 13, 6,
            13, 6, 13, 6, 13, 6, 13, 6, 13, 6, 13, 6, 13, 6, 13};
    private static String[] monsterAnimPaths = {"/anim/a21.bin", "/anim/a22.bin", "/anim/a23.bin"};
    private static String[] monsterSeedPaths = {"/anim/MonsterEvil.seed", "/anim/MonsterGod.seed", "/anim/MonsterSea.seed"};
    /**
     * Three monster animations, each loaded from its binary and image paths above.
     * loadMonsterAnims creates and drops them.
     */
    public static SeedAnimation[] monsterAnims = new SeedAnimation[3];

    /**
     * Places the sprite in the first empty of the ten solid slots and returns it. It returns null
     * for a null sprite or when all ten slots are taken, in which case the sprite is not tracked.
     */
    public static final Actor addActor(Actor sprite) {
        if (sprite == null) {
            return null;
        }
        for (int i = 0; i < 10; i++) {
            if (solidActors[i] == null) {
                solidActors[i] = sprite;
                return solidActors[i];
            }
        }
        return null;
    }

    /**
     * Finds the slot holding this exact object, kills the actor and frees the slot. A sprite that
     * is not in the pool is left untouched.
     */
    public static final void removeActor(Actor sprite) {
        if (sprite == null) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (solidActors[i] == sprite) {
                solidActors[i].kill();
                solidActors[i] = null;
                return;
            }
        }
    }

    /**
     * True if any pooled solid overlaps the box of the given sprite at its current position. The
     * sprite itself must not be null.
     */
    public static final boolean collidesWith(Actor sprite) {
        for (int i = 0; i < 10; i++) {
            if (solidActors[i] != null && solidActors[i].overlapsBox(sprite.posX, sprite.posY, sprite.getBounds())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as addActor but over the fifty effect slots: first free slot, or null when full.
     */
    public static final Actor addEffect(Actor sprite) {
        if (sprite == null) {
            return null;
        }
        for (int i = 0; i < 50; i++) {
            if (effects[i] == null) {
                effects[i] = sprite;
                return effects[i];
            }
        }
        return null;
    }

    /**
     * Kills the effect and frees its slot. An effect of kind 2 and category 6 is first detached
     * from the last scene actor whose owner it is, so that actor no longer points at a dead
     * effect.
     */
    public static final void removeEffect(Actor sprite) {
        if (sprite == null) {
            return;
        }
        for (int i = 0; i < 50; i++) {
            if (effects[i] == sprite) {
                if (sprite.kind == 2 && sprite.category == 6) {
                    // Walks from the end of sprites and clears only the first owner link found.
                    for (int j = actorCount - 1; j >= 0; j--) {
                        if (sprites[j] != null && sprites[j].owner != null && sprites[j].owner == sprite) {
                            sprites[j].owner = null;
                            break;
                        }
                    }
                }
                effects[i].kill();
                effects[i] = null;
                return;
            }
        }
    }

    /**
     * Experience needed for the next level: 40 for each level above the first, plus
     * GameScreen.randomRange(30, 60). For level 3 that is 80 plus the random part.
     */
    private static int expForLevel(int level) {
        return (level - 1) * 40 + GameScreen.randomRange(30, 60);
    }

    /**
     * Writes the eight player stats into bytes 13 to 44, four bytes each, and sets byte 67 to 1.
     * syncSave and the continue prompt read byte 67 as the sign that a usable save is present.
     */
    private static void saveStats() {
        writeBits(player.stats[0], 13, 4);
        writeBits(player.stats[1], 17, 4);
        writeBits(player.stats[2], 21, 4);
        writeBits(player.stats[3], 25, 4);
        writeBits(player.stats[4], 29, 4);
        writeBits(player.stats[5], 33, 4);
        writeBits(player.stats[6], 37, 4);
        writeBits(player.stats[7], 41, 4);
        writeBits(1, 67, 1);
    }

    /**
     * Stores the price of the next item at bytes 53 to 56. itemCount must already be recounted and
     * lie between 0 and 12.
     */
    private static void saveItemPrice() {
        writeBits(itemPrices[itemCount], 53, 4);
    }

    /**
     * With allStats, rebuilds stats, money, items, upgrade flags and experience from saveData,
     * recounting itemCount from the item bits. Outside hero mode it also restores the saved
     * position and closes any save prompt. Without allStats only the four upgrade flags are read
     * back.
     */
    public static final void restoreSave(boolean allStats) {
        if (allStats) {
            player.stats[0] = readBits(13, 4);
            player.stats[1] = readBits(17, 4);
            player.stats[2] = readBits(21, 4);
            player.stats[3] = readBits(25, 4);
            player.stats[4] = readBits(29, 4);
            player.stats[5] = readBits(33, 4);
            player.stats[6] = readBits(37, 4);
            player.stats[7] = readBits(41, 4);
            playerData[0] = readBits(0, 4);
            playerData[1] = readBits(4, 4);
            itemCount = 0;
            for (int i = 0; i < 12; i++) {
                if ((playerData[1] & ITEM_BITS[i]) != 0) {
                    itemCount++;
                }
            }
            // A byte of 1 means owned but switched off, so only 2 turns the upgrade on.
            upgradeEnabled[0] = readBits(8, 1) == 2;
            upgradeEnabled[1] = readBits(9, 1) == 2;
            upgradeEnabled[2] = readBits(10, 1) == 2;
            upgradeEnabled[3] = readBits(11, 1) == 2;
            playerData[2] = readBits(45, 4);
            playerData[3] = readBits(49, 4);
            // Hero mode keeps the position spawnStage gave the player; story mode moves it to the
            // saved spot and sets Actor.grabbed.
            if (!heroMode) {
                player.posX = readBits(59, 4);
                player.posY = readBits(63, 4);
                savePromptShowing = false;
                Actor.grabbed = true;
                return;
            }
        } else {
            upgradeEnabled[0] = readBits(8, 1) == 2;
            upgradeEnabled[1] = readBits(9, 1) == 2;
            upgradeEnabled[2] = readBits(10, 1) == 2;
            upgradeEnabled[3] = readBits(11, 1) == 2;
        }
    }

    /**
     * Owned means the save byte is 1 or 2; unknown indices count as not owned.
     */
    private static boolean isUpgradeOwned(int upgrade) {
        switch (upgrade) {
            case 0:
                if (saveData[8] > 0) {
                    return true;
                }
                return false;
            case 1:
                if (saveData[9] > 0) {
                    return true;
                }
                return false;
            case 2:
                if (saveData[10] > 0) {
                    return true;
                }
                return false;
            case 3:
                if (saveData[11] > 0) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Writes the raw upgrade byte at offsets 8 to 11. drawUpgradeScreen passes 1 for off and 2 for
     * on; other indices are ignored.
     */
    public static final void setUpgrade(int upgrade, byte value) {
        switch (upgrade) {
            case 0:
                saveData[8] = value;
                return;
            case 1:
                saveData[9] = value;
                return;
            case 2:
                saveData[10] = value;
                return;
            case 3:
                saveData[11] = value;
                break;
            default:
                break;
        }
    }

    /**
     * Adds a reward of the given type. Type 0 adds money capped at 9999, type 1 ORs in an item bit
     * and raises a stat, type 3 adds experience and may level up, and any other index is only
     * added. For an item, a value that is not exactly one ITEM_BITS entry is ORed in but gives no
     * stat bonus and no save write.
     */
    public static final void addReward(int type, int value) {
        if (type == 1) {
            playerData[type] |= value;
            int index = 0;
            int found;
            while (true) {
                if (index >= 12) {
                    found = -1;
                    break;
                }
                if (ITEM_BITS[index] == value) {
                    found = index;
                    break;
                }
                index++;
            }
            int itemIndex = found;
            if (found != -1) {
                int statIndex;
                switch (ITEM_STAT_TYPES[itemIndex]) {
                    case 0:
                        statIndex = 0;
                        break;
                    case 1:
                        statIndex = 1;
                        break;
                    case 2:
                        statIndex = 6;
                        break;
                    default:
                        statIndex = 4;
                        break;
                }
                int bonus;
                // Bonus is a tenth of the stat, at least 1. Stat 25 gains 2 and becomes 27; stat 7
                // gains 1.
                if ((bonus = player.stats[statIndex] / 10) == 0) {
                    bonus = 1;
                }
                player.stats[statIndex] += bonus;
                // HP (stat 6) also raises its maximum (stat 7), and stat 4 also raises stat 5, so
                // each pair grows together.
                if (statIndex == 6) {
                    player.stats[7] += bonus;
                } else if (statIndex == 4) {
                    player.stats[5] += bonus;
                }
                // Stats, item bits and money are written to the save image at once, so the record
                // on the next saveRecord or syncSave already holds the purchase.
                saveStats();
                writeBits(playerData[1], 4, 4);
                writeBits(playerData[0], 0, 4);
            }
            // Recounted from all twelve bits rather than incremented, so a bit that was already
            // owned does not raise the count.
            itemCount = 0;
            for (int i = 0; i < 12; i++) {
                if ((playerData[1] & ITEM_BITS[i]) != 0) {
                    itemCount++;
                }
            }
            saveItemPrice();
            return;
        }
        // Money (0) and the two experience fields (2 and 3) accumulate in playerData.
        playerData[type] += value;
        if (type == 0) {
            if (playerData[type] >= 9999) {
                playerData[type] = 9999;
                return;
            }
        } else if (type == 3 && player != null) {
            // Stat 2 mirrors the experience shown on the upgrade page.
            player.setStats(2, value, true, null);
            // level up
            if (playerData[type] >= playerData[2]) {
                // On level up, experience restarts at 0 and the threshold is rebuilt for the new
                // level, so any surplus is dropped: with 65 of 70 needed, gaining 10 reaches 75,
                // levels up and leaves 0.
                Actor hero;
                (hero = player).setStats(3, 1, true, null);
                // Attack gains GameScreen.randomRange(1, 4); while upgrade 0 is on the gain is
                // multiplied by 4 by the shift.
                int attackBonus = GameScreen.randomRange(1, 4);
                if (upgradeEnabled[0]) {
                    attackBonus <<= 2;
                }
                hero.setStats(0, attackBonus, true, null);
                hero.setStats(1, GameScreen.randomRange(1, 5), true, null);
                hero.setStats(4, 1, true, null);
                hero.setStats(5, 1, true, null);
                hero.setStats(6, 5, true, null);
                hero.setStats(7, 5, true, null);
                player.spawn(32, 32, 2, player.posX, player.posY);
                Actor.scratch.flags[0] = false;
                playerData[3] = 0;
                playerData[2] = expForLevel(player.stats[3]);
                return;
            }
        }
    }

    /**
     * Despite its name this writes whole bytes: the low `length` bytes of value, big-endian, from
     * offset. For example 0x01020304 with length 4 at offset 0 stores 1, 2, 3, 4; length 1 keeps
     * only the low eight bits.
     */
    private static void writeBits(int value, int offset, int length) {
        int last;
        for (int i = last = length - 1; i >= 0; i--) {
            saveData[offset + last - i] = (byte) (value >> byteShifts[i]);
        }
    }

    /**
     * Inverse of writeBits. Each byte is masked to 0..255 before shifting, so a one-byte field
     * reads 0 to 255, and a four-byte field with its top bit set comes back negative.
     */
    public static final int readBits(int offset, int length) {
        int value = 0;
        int last;
        for (int i = last = length - 1; i >= 0; i--) {
            value |= (saveData[offset + last - i] & 0xff) << byteShifts[i];
        }
        return value;
    }

    /**
     * Multiplier of 3 while upgrade 2 is on, otherwise 1.
     */
    public static final int getBonusFactor() {
        if (upgradeEnabled[2]) {
            return 3;
        }
        return 1;
    }

    /**
     * Wipes the whole save image in memory but keeps the four upgrade bytes, so bought upgrades
     * survive a new game. It then zeroes playerData, sets the level 1 experience target and stores
     * the first item price (50); the record store is not written here.
     */
    public static final void resetProgress() {
        int upgrade0 = readBits(8, 1);
        int upgrade1 = readBits(9, 1);
        int upgrade2 = readBits(10, 1);
        int upgrade3 = readBits(11, 1);
        for (int i = 0; i < 128; i++) {
            saveData[i] = 0;
        }
        writeBits(upgrade0, 8, 1);
        writeBits(upgrade1, 9, 1);
        writeBits(upgrade2, 10, 1);
        writeBits(upgrade3, 11, 1);
        for (int i = 0; i < playerData.length; i++) {
            playerData[i] = 0;
        }
        itemCount = 0;
        playerData[2] = expForLevel(1);
        saveItemPrice();
        saveExists = false;
    }

    /**
     * With store, writes the buffer to record 1, adding the record if the store is empty. Without
     * it, reads record 1 into the buffer and sets saveExists only when byte 67 is nonzero. Loading
     * from an empty store leaves both the buffer and saveExists as they were.
     */
    public static final void syncSave(boolean store) {
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore("/kuba.sav", true)).getNumRecords() <= 0) {
                if (!store) {
                    rs.closeRecordStore();
                    return;
                }
                rs.addRecord(saveData, 0, 128);
                saveExists = true;
            } else if (store) {
                rs.setRecord(1, saveData, 0, 128);
                saveExists = true;
            } else {
                saveExists = true;
                rs.getRecord(1, saveData, 0);
                if (readBits(67, 1) == 0) {
                    saveExists = false;
                }
            }
            rs.closeRecordStore();
            return;
        } catch (Exception ex) {
            System.out.println("ERROR during RecordStore " + (store ? "save" : "load"));
            try { rs.closeRecordStore(); } catch (Exception notOpen) {}
            return;
        }
    }

    /**
     * Writes saveData to record 1 of the same store, adding the record when none exists, without
     * touching saveExists.
     */
    public static final void saveRecord(boolean store) {
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore("/kuba.sav", true)).getNumRecords() <= 0) {
                rs.addRecord(saveData, 0, 128);
            } else {
                rs.setRecord(1, saveData, 0, 128);
            }
            rs.closeRecordStore();
            return;
        } catch (Exception ex) {
            System.out.println("ERROR during RecordStore " + "save");
            try { rs.closeRecordStore(); } catch (Exception notOpen) {}
            return;
        }
    }

    /**
     * Creates the scene renderer, resets both menus to their first entry, unlocks only the first
     * map area and sets every areaFlags entry. It marks a load as pending with an empty gauge.
     */
    public GameState(GameScreen gameScreen) {
        GameScreen.clearKeyState();
        state = -1;
        screen = gameScreen;
        sceneRenderer = new SceneRenderer();
        this.menuItems = new byte[]{14, 3, 4, 9, 12, 19};
        menuIndex = 0;
        menuItem = this.menuItems[menuIndex];
        this.menuPageOpen = false;
        this.subMenuItems = new byte[]{10, 11, 12};
        subMenuIndex = 0;
        subMenuItem = this.subMenuItems[subMenuIndex];
        subMenuOpen = false;
        areaUnlocked = new byte[7];
        for (int i = 0; i < areaUnlocked.length; i++) {
            areaUnlocked[i] = 0;
        }
        areaUnlocked[0] = 1;
        areaFlags = new boolean[6];
        for (int i = 0; i < areaFlags.length; i++) {
            areaFlags[i] = true;
        }
        StageDialog.init();
        loadPending = true;
        continueGame = false;
        gauge = 0;
        gaugeActive = false;
        gaugeBlink = 0;
    }

    /**
     * Maps one load onto the progress range offset..80 in three equal thirds. The first third runs
     * loadStage, and the other two jump straight to their ends. With offset 20: loadStep is 20,
     * loadStage carries progress from 0 to 20 over many calls, then 40, then 60, and the result is
     * 80. Callers repeat the call until it returns 80.
     */
    public final int runState(int[] target, int offset) {
        if (!loadStarted) {
            // loadStage divides its range into seven phases by integer division, so a loadStep
            // below 7 (an offset above 59) gives zero-length phases and goes straight to the last
            // one.
            loadStep = (80 - offset) / 3;
            loadProgress = 0;
            loadStarted = true;
        }
        if (loadProgress < loadStep) {
            loadProgress = loadStage(target, loadProgress, 0, loadStep);
        } else if (loadProgress < loadStep << 1) {
            loadProgress = loadStep << 1;
        } else if (loadProgress < 80 - offset) {
            loadProgress = 80 - offset;
            // Cleared so the next load computes loadStep again from its own offset.
            loadStarted = false;
        }
        return loadProgress + offset;
    }

    /**
     * Returns to a clean play state: drops the stage and every loaded animation, clears both waves
     * and the guard, unloads the monster animations and stage dialog, and resets flags and menus.
     */
    public final void resetGame() {
        releaseStage();
        if (anims != null) {
            for (int i = 0; i < anims.length; i++) {
                if (anims[i] != null) {
                    anims[i].image = null;
                    anims[i] = null;
                }
            }
        }
        resetWave(true);
        loadMonsterAnims(false);
        StageDialog.release();
        jumpAllowed = true;
        savePromptShowing = false;
        dialogOpen = false;
        lockInput = false;
        focusActor = null;
        menuIndex = 0;
        menuItem = this.menuItems[menuIndex];
        this.menuPageOpen = false;
        subMenuIndex = 0;
        subMenuItem = this.subMenuItems[subMenuIndex];
        subMenuOpen = false;
        state = 0;
        System.gc();
    }

    /**
     * Loads the scene target (chapter, scene) in seven phases over start..end, one phase per call,
     * and returns the new progress. Phases: release and mark shared animations; parse the
     * chapter's base script; load the map; parse the target script; load the needed animations one
     * per call; spawn actors; reset menus, set up the banner and resume music. With start 0 and
     * end 20 the step is 2, so the phases begin at 0, 2, 4, 6, 8, 10 and 12.
     */
    public final int loadStage(int[] target, int progress, int start, int end) {
        int step = (end - start) / 7;
        if (progress < step + start) {
            musicPlayer.stop();
            releaseStage();
            for (int i = 0; i < 35; i++) {
                animNeeded[i] = 0;
            }
            // Marks the animations every scene uses, besides those the scripts add through
            // parseScene.
            animNeeded[6] = 1;
            animNeeded[8] = 1;
            animNeeded[9] = 1;
            animNeeded[10] = 1;
            animNeeded[11] = 1;
            animNeeded[34] = 1;
            animNeeded[12] = 1;
            animNeeded[32] = 1;
            animNeeded[5] = 1;
            animNeeded[13] = 1;
            animNeeded[14] = 1;
            animNeeded[33] = 1;
            progress += step;
        } else if (progress < (step << 1) + start) {
            // The base script (scene 7 for chapter 0 scene 7, otherwise scene 0) is parsed first,
            // marking its actors' animations.
            if (target[0] == 0 && target[1] == 7) {
                loadScript(target[0], 7);
            } else {
                loadScript(target[0], 0);
            }
            progress += step;
        } else if (progress < step * 3 + start) {
            SceneRenderer.loadScene(target[0], target[1]);
            progress += step;
        } else if (progress < (step << 2) + start) {
            // Targets that are themselves a base script were parsed in the previous phase, so this
            // phase only moves on, by step / 3 + 1 per call; with a step of 2 that is two calls of
            // 1. Other scenes parse their own script here, which replaces the arrays filled from
            // the base script.
            if (target[0] == 0 && target[1] == 7 || target[1] == 0) {
                if (progress < (step << 2) + start) {
                    progress += step / 3 + 1;
                } else {
                    progress = (step << 2) + start;
                }
            } else {
                loadScript(target[0], target[1]);
                progress += step;
            }
        } else if (progress < step * 5 + start) {
            // one animation per call
            if (animLoadIndex < 35) {
                // Only marked, not-yet-loaded slots are read. A failed load leaves a partly built
                // SeedAnimation in the slot, and the loop moves on.
                if (animNeeded[animLoadIndex] != 0 && anims[animLoadIndex] == null) {
                    try {
                        anims[animLoadIndex] = new SeedAnimation();
                        anims[animLoadIndex].load(ANIM_PATHS[animLoadIndex]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (slashAnim == null) {
                    (slashAnim = new SeedAnimation()).loadDisabled = true;
                    try {
                        slashAnim.load("/anim/Slash.bin");
                        slashAnim.loadImage("/anim/kubaSlash.seed");
                    } catch (Exception ex) {}
                }
                // Progress stays put until all 35 slots are checked, so this phase takes at least
                // 36 calls.
                animLoadIndex++;
            } else {
                animLoadIndex = 0;
                progress += step;
            }
        } else if (progress < step * 6 + start) {
            try {
                // Failures here are dropped and progress still advances, so the load finishes even
                // if spawning throws.
                spawnStage();
                createMapSprites();
            } catch (Exception ex) {}
            progress += step;
        } else if (progress < end) {
            menuIndex = 0;
            menuItem = this.menuItems[menuIndex];
            this.menuPageOpen = false;
            subMenuIndex = 0;
            subMenuItem = this.subMenuItems[subMenuIndex];
            subMenuOpen = false;
            comboCount = 0;
            hpEffectVisible = false;
            state = 0;
            int mapIndex = 0;
            int showName = 0;
            // The banner shows on scene 0 of any chapter and on chapter 0 scene 7. Chapter 0 scene
            // 0 shows image 1, chapter 0 scene 7 image 0, and chapter n scene 0 image n + 1.
            if (target[0] == 0) {
                if (target[1] == 0) {
                    mapIndex = target[0] + 1;
                    showName = 1;
                } else if (target[1] == 7) {
                    mapIndex = target[0];
                    showName = 1;
                }
            } else if (target[1] == 0) {
                mapIndex = target[0] + 1;
                showName = 1;
            }
            if (showName != 0) {
                try {
                    this.mapNameImage = GameScreen.loadSeedImage("/surface/mapname/" + mapIndex + ".seed");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.mapNameSpeed = 30;
                // Starts just past the right edge, vertically centred, moving 30 px per frame.
                this.mapNameX = 240;
                this.mapNameY = 320 - this.mapNameImage.getHeight() >> 1;
                this.mapNamePhase = 0;
                this.mapNameTicks = 0;
                mapNameShowing = true;
            }
            progress = end;
            // Balances the musicPlayer.stop() made in the first phase.
            musicPlayer.play();
        } else {
            progress++;
        }
        return progress;
    }

    /**
     * Faster scene change within the loaded stage: five phases of 20 progress points, one per
     * call, until 100. It releases only the actors and keeps the animations and music. Calls past
     * 100 just add one.
     */
    public final int switchScene(int chapter, int scene, int progress) {
        if (progress < 20) {
            releaseActors();
            progress += 20;
        } else if (progress < 40) {
            SceneRenderer.loadScene(chapter, scene);
            progress += 20;
        } else if (progress < 60) {
            loadScript(chapter, scene);
            progress += 20;
        } else if (progress < 80) {
            spawnStage();
            createMapSprites();
            progress += 20;
        } else if (progress < 100) {
            menuIndex = 0;
            menuItem = this.menuItems[menuIndex];
            this.menuPageOpen = false;
            subMenuIndex = 0;
            subMenuItem = this.subMenuItems[subMenuIndex];
            subMenuOpen = false;
            comboCount = 0;
            hpEffectVisible = false;
            state = 0;
            progress = 100;
        } else {
            progress++;
        }
        return progress;
    }

    /**
     * Draws and advances one frame of the current state; see the overview for what each state is.
     * It is also where play keys, the pause menus' keys and the timed-scene countdown are handled.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 0: {
                // Actors update only while no stage-done panel is up; otherwise the player's kind
                // is forced to 0 once.
                if (!StageDialog.stageDone) {
                    // Off-screen actors are skipped except category 4. The player leaving the
                    // screen starts loading screen 10, guarded by LoadingScreen.busy so it starts
                    // once.
                    for (int i = actorCount - 1; i >= 0; i--) {
                        Actor actor;
                        if ((actor = sprites[i]) != null) {
                            if (actor.isOnScreen()) {
                                actor.updateState();
                            } else if (actor.category == 4) {
                                actor.updateState();
                            } else if (actor == player && !LoadingScreen.busy) {
                                LoadingScreen.begin((byte) 10);
                            }
                        }
                    }
                    // Hero mode: update the wave's enemies, then spawn one every 16 frames at the
                    // guard's position until 20 have been spawned this wave.
                    if (heroMode) {
                        for (int i = 0; i < 20; i++) {
                            if (waveEnemies[i] != null) {
                                waveEnemies[i].updateState();
                            }
                        }
                        if (spawnedCount < 20) {
                            if (spawnTimer >= 15) {
                                // Actor.scratch is configured after create: fresh stats from the
                                // chapter's preset, plus wave * 100 health, so wave 3 adds 300.
                                Actor.create(3, 3, waveMonsterIds[wave], guardActor.posX, guardActor.posY);
                                Actor.scratch.flags[0] = true;
                                Actor.scratch.stats = new int[8];
                                Actor.scratch.setStats(0, 10, false, Actor.presetTable[stage[0]]);
                                Actor.scratch.addHealth(wave * 100);
                                Actor spawned;
                                if ((spawned = Actor.scratch) != null) {
                                    // If all twenty slots are taken the new enemy is not tracked
                                    // here, but spawnedCount still counts it.
                                    for (int i = 0; i < 20; i++) {
                                        if (waveEnemies[i] == null) {
                                            waveEnemies[i] = spawned;
                                            break;
                                        }
                                    }
                                }
                                spawnedCount++;
                                spawnTimer = 0;
                            } else {
                                spawnTimer++;
                            }
                        }
                        // Twenty kills end a wave. After the fortieth, loading screen 13 starts in
                        // place of a banner.
                        if (!allWavesDone() && killCount >= 20) {
                            wave++;
                            if (!allWavesDone()) {
                                resetWave(false);
                                showWaveBanner();
                            } else {
                                LoadingScreen.begin((byte) 13);
                            }
                        }
                    }
                    // Deferred actors are updated only while on screen.
                    for (int i = 0; i < 10; i++) {
                        if (deferredActors[i] != null && deferredActors[i].isOnScreen()) {
                            deferredActors[i].updateState();
                        }
                    }
                } else if (player.kind != 0) {
                    Actor.curKind = 0;
                    Actor.nextKind = 0;
                    player.kind = 0;
                }
                // The pools keep updating even while the stage-done panel freezes the scene
                // actors.
                for (int i = 0; i < 10; i++) {
                    if (solidActors[i] != null) {
                        solidActors[i].updateState();
                    }
                }
                for (int i = 0; i < 50; i++) {
                    if (effects[i] != null) {
                        effects[i].updateState();
                    }
                }
                if (comboCount != 0 && comboSprite != null) {
                    comboSprite.updateState();
                }
                // While a loading screen is busy the camera snaps to its target instead of easing.
                updateCamera(LoadingScreen.busy);
                sceneRenderer.render(cameraX, cameraY, graphics);
                drawSprites(graphics);
                // Bubbles are drawn outside chapter 2; animateFlyers draws only in chapter 5, and
                // here only flyers 0 to 3.
                if (!isChapterTwo()) {
                    animateBubbles();
                }
                animateFlyers(0, 4);
                // survival radar
                if (heroMode) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(4144959);
                    graphics.fillRect(20, 270, 200, 10);
                    // Scale maps world x (pixels shifted left by 8, map width in 16 px tiles) onto
                    // a 200 px strip. A 100-tile map is 1600 px wide, so scale is 1600 * 256 / 200
                    // = 2048, and an actor at 800 px sits 100 px along the strip.
                    int scale = (SceneRenderer.mapWidth << 4 << 8) / 200;
                    for (int i = 0; i < actorCount; i++) {
                        Actor actor;
                        // Other actors show as white ticks, skipping the player, guard and
                        // categories 16, 5 and 24; category 18 kind 8 gets a wider orange mark.
                        if ((actor = sprites[i]) != null && actor != player && actor != guardActor && actor.category != 16
                                && actor.category != 5 && actor.category != 24) {
                            graphics.setColor(16777215);
                            if (actor.category == 18 && actor.kind == 8) {
                                graphics.setColor(16759296);
                                graphics.fillRect(20 + sprites[i].posX / scale, 270, 5, 10);
                            } else {
                                graphics.fillRect(20 + sprites[i].posX / scale, 270, 1, 10);
                            }
                        }
                    }
                    graphics.setColor(65280);
                    graphics.fillRect(20 + player.posX / scale, 275, 5, 5);
                    graphics.fillRect(20 + guardActor.posX / scale, 275, 5, 5);
                    graphics.setColor(16711680);
                    for (int i = 0; i < 20; i++) {
                        if (waveEnemies[i] != null) {
                            graphics.fillRect(20 + waveEnemies[i].posX / scale, 275, 5, 5);
                        }
                    }
                    graphics.setColor(-1);
                    graphics.drawRect(19, 270, 200, 10);
                    // Radius follows bits 1 and 2 of the counter: counter values 1 to 8 give
                    // radius 2, 4, 4, 6, 6, 8, 8, 2, so the ring pulses over eight frames.
                    int radius = 2 + (++radarBlink & 6);
                    graphics.setColor(16753920);
                    graphics.drawArc(20 + player.posX / scale - radius, 275 - radius, radius << 1, radius << 1, 0, 360);
                    graphics.drawArc(20 + player.posX / scale - radius - 1, 275 - radius - 1, (radius << 1) + 2,
                            (radius << 1) + 2, 0, 360);
                }
                if (hudSprite != null) {
                    if (hudSprite.kind != 0) {
                        hudSprite.updateState();
                    }
                    // The HUD shakes for four frames, alternating -2 and +2 so the offset returns
                    // to 0; the offset is forced to 0 when the count ends.
                    if (hudShakeYTicks > 0) {
                        hudShakeY += hudShakeYTicks % 2 != 1 ? -2 : 2;
                        if (--hudShakeYTicks <= 0) {
                            hudShakeYTicks = 0;
                            hudShakeY = 0;
                        }
                    }
                    if (hudShakeXTicks > 0) {
                        hudShakeX += hudShakeXTicks % 2 != 1 ? -2 : 2;
                        if (--hudShakeXTicks <= 0) {
                            hudShakeXTicks = 0;
                            hudShakeX = 0;
                        }
                    }
                    hudSprite.draw(-hudShakeX, -hudShakeY, graphics);
                    anims[13].drawPart(110, 24, false, false, 25, graphics);
                    // Level digits come from anims[8] parts 9 to 18 (digit + 9), 15 px apart.
                    String level = "" + player.stats[3];
                    for (int i = 0; i < level.length(); i++) {
                        char digit = level.charAt(i);
                        anims[8].drawPart(130 + i * 15, 32, false, false, Integer.parseInt(String.valueOf(digit)) + 9,
                                graphics);
                    }
                    anims[5].drawPart(82, 318, false, false, 19, graphics);
                    anims[13].drawPart(112, 308, false, false, 25, graphics);
                    String money = "" + playerData[0];
                    for (int i = 0; i < money.length(); i++) {
                        char digit = money.charAt(i);
                        anims[8].drawPart(134 + i * 15, 316, false, false, Integer.parseInt(String.valueOf(digit)) + 9,
                                graphics);
                    }
                    if (player != null) {
                        // HP bar clip width is hp * 108 / max: 30 of 120 HP shows 27 px of the
                        // full-bar image.
                        int width = player.stats[6] * 108 / player.stats[7];
                        graphics.setClip(67 + hudShakeX, 31 + hudShakeY, width, 25);
                        graphics.drawImage(GameScreen.hpBarImage, 67 + hudShakeX, 31 + hudShakeY, Graphics.TOP | Graphics.LEFT);
                        if (hpEffectVisible) {
                            hpEffectSprite.draw(0, 0, graphics);
                            hpEffectSprite.updateState();
                        }
                    }
                    // The active gauge drains one point per frame unless upgrade 3 is on, and
                    // turns off on reaching 0.
                    if (gaugeActive) {
                        if (!upgradeEnabled[3]) {
                            gauge--;
                        }
                        gaugeBlink++;
                        if (gauge <= 0) {
                            gauge = 0;
                            gaugeActive = false;
                        }
                    }
                    if (gauge > 0) {
                        // 100 points fill 66 px. While active the bar alternates between orange
                        // and white each frame.
                        int width = gauge * 66 / 100;
                        int color;
                        if (!gaugeActive) {
                            graphics.setClip(8, 62, width, 2);
                            color = 16620546;
                        } else {
                            graphics.setClip(8, 62, width, 2);
                            color = (gaugeBlink & 1) == 0 ? 16620546 : 16777215;
                        }
                        graphics.setColor(color);
                        graphics.fillRect(8, 62, width, 2);
                    }
                }
                // map name slides in, shakes, then slides out
                if (mapNameShowing && !LoadingScreen.busy && this.mapNameImage != null) {
                    graphics.setClip(this.mapNameX, this.mapNameY, this.mapNameImage.getWidth(), this.mapNameImage.getHeight());
                    graphics.drawImage(this.mapNameImage, this.mapNameX, this.mapNameY, 0);
                    // Phase 0 moves left 30 px a frame until the image is centred. Phase 1 nudges
                    // it by 5 px down and up for six ticks, holds it centred until the tick count
                    // passes 20, then phase 2 moves it off the left edge and resets it for the
                    // next scene.
                    switch (this.mapNamePhase) {
                        case 0:
                            if (this.mapNameX - this.mapNameSpeed > 240 - this.mapNameImage.getWidth() >> 1) {
                                this.mapNameX -= this.mapNameSpeed;
                                break;
                            }
                            this.mapNameX = 240 - this.mapNameImage.getWidth() >> 1;
                            this.mapNamePhase++;
                            break;
                        case 1:
                            if (this.mapNameTicks > 20) {
                                this.mapNamePhase++;
                                this.mapNameTicks = 0;
                                break;
                            }
                            if (this.mapNameTicks <= 5) {
                                if (this.mapNameTicks % 2 == 0) {
                                    this.mapNameY += 5;
                                } else {
                                    this.mapNameY -= 5;
                                }
                                this.mapNameTicks++;
                                break;
                            }
                            this.mapNameY = 320 - this.mapNameImage.getHeight() >> 1;
                            this.mapNameTicks++;
                            break;
                        case 2:
                            if (this.mapNameX >= 0 - this.mapNameImage.getWidth()) {
                                this.mapNameX -= this.mapNameSpeed;
                                break;
                            }
                            mapNameShowing = false;
                            this.mapNameX = 240;
                            this.mapNamePhase = 0;
                            this.mapNameTicks = 0;
                            break;
                        default:
                            break;
                    }
                }
                // The task panel is drawn every frame but ticks only when no dialog, stage-done
                // panel or save prompt is up.
                GameScreen.taskLoader.render(graphics);
                if (!dialogOpen && !StageDialog.stageDone && !savePromptShowing) {
                    GameScreen.taskLoader.tick();
                    GameScreen.drawSoftKeys(null, -2, -2, graphics);
                    // Key 131072 opens the main menu (state 1) and key 262144 the sub menu (state
                    // 2). musicPlayer is paused until the menu calls play().
                    if (GameScreen.isKeyPressed(131072)) {
                        musicPlayer.pause();
                        this.menuPageOpen = false;
                        menuIndex = 0;
                        menuItem = this.menuItems[menuIndex];
                        menuRedraw = true;
                        state = 1;
                    } else if (GameScreen.isKeyPressed(262144)) {
                        musicPlayer.pause();
                        subMenuOpen = false;
                        subMenuIndex = 0;
                        subMenuItem = this.subMenuItems[subMenuIndex];
                        state = 2;
                    }
                } else if (dialogOpen) {
                    GameScreen.dialog.render(graphics);
                } else if (savePromptShowing) {
                    player.setVelocityX(0);
                    // The prompt box is two line advances plus 32 px tall, centred vertically, 150
                    // px wide from x 45.
                    int top = 320 - ((GameScreen.textRenderer.getLineAdvance() << 1) + 32) >> 1;
                    int height = (GameScreen.textRenderer.getLineAdvance() << 1) + 32;
                    screen.drawAnimatedFrame(45, top, 150, height, 0, graphics);
                    // Text and keys wait until the frame's opening animation is done.
                    if (screen.animDone) {
                        GameScreen.textRenderer.drawOutlinedString(graphics, GameScreen.systemStrings[24], 16768842, 0,
                                45 + (150 - GameScreen.textRenderer.measureWidth(GameScreen.systemStrings[24])) / 2,
                                top + height / 2 - TextPager.lineHeight, 0, true);
                        GameScreen.textRenderer.drawOutlinedString(graphics, GameScreen.buttonLabels[2], 16768842, 0, 61,
                                top + height - 16 - TextPager.lineHeight, 0, true);
                        GameScreen.textRenderer.drawOutlinedString(graphics, GameScreen.buttonLabels[3], 16768842, 0,
                                179 - GameScreen.textRenderer.measureWidth(GameScreen.buttonLabels[3]),
                                top + height - 16 - TextPager.lineHeight, 0, true);
                        // Confirming writes every progress field into saveData, stores it, calls
                        // DataStore.saveGame and closes the prompt. Chapter and scene get one byte
                        // each, so they must fit in 0..255.
                        if (GameScreen.isKeyPressed(131072)) {
                            saveStats();
                            writeBits(playerData[0], 0, 4);
                            writeBits(playerData[1], 4, 4);
                            writeBits(playerData[2], 45, 4);
                            writeBits(playerData[3], 49, 4);
                            // The upgrade bytes are read and written back unchanged.
                            writeBits(readBits(8, 1), 8, 1);
                            writeBits(readBits(9, 1), 9, 1);
                            writeBits(readBits(10, 1), 10, 1);
                            writeBits(readBits(11, 1), 11, 1);
                            writeBits(stage[0], 57, 1);
                            writeBits(stage[1], 58, 1);
                            writeBits(player.posX, 59, 4);
                            writeBits(player.posY, 63, 4);
                            syncSave(true);
                            DataStore.saveGame();
                            savePoint.startRest(9, 0);
                            savePromptShowing = false;
                        } else if (GameScreen.isKeyPressed(262144)) {
                            savePromptShowing = false;
                        }
                    }
                }
                if (StageDialog.stageDone) {
                    player.setVelocityX(0);
                    // The large panel is used while the stage table's byte 16 is not -1 and the
                    // stage is not yet complete; otherwise the small one.
                    if (StageDialog.readTableByte(StageDialog.stage, (byte) 16) != -1 && !StageDialog.stageComplete) {
                        GameScreen.taskLoader.drawPanel(20, LARGE_PANEL_Y, 200, LARGE_PANEL_HEIGHT, graphics);
                    } else {
                        GameScreen.taskLoader.drawPanel(30, SMALL_PANEL_Y, 180, SMALL_PANEL_HEIGHT, graphics);
                    }
                    graphics.setColor(16777215);
                    // Key 262144 dismisses the panel and refreshes the stage list for the
                    // sub-menu.
                    if (GameScreen.isKeyPressed(262144)) {
                        StageDialog.stageDone = false;
                        StageDialog.stageComplete = false;
                        this.stageIndices = StageDialog.collectValidIndices();
                    }
                }
                break;
            }
            case 1: {
                // A full-screen page is shown instead of the menu list until key 262144 closes it
                // and asks for the backdrop again.
                if (this.menuPageOpen) {
                    GameScreen.fillScreen(0, graphics);
                    switch (menuItem) {
                        case 3:
                            screen.titleScreen.paintSoundSettings(graphics);
                            break;
                        case 4:
                            screen.titleScreen.paintHelp(graphics);
                            break;
                        case 12:
                            screen.drawRankingScreen(graphics);
                            break;
                        default:
                            break;
                    }
                    if (GameScreen.isKeyPressed(262144)) {
                        menuRedraw = true;
                        this.menuPageOpen = false;
                    }
                    break;
                }
                if (menuRedraw) {
                    drawBackdrop(graphics);
                    menuRedraw = false;
                }
                screen.titleScreen.drawMenu(this.menuItems, 120, menuItemsTop, menuItemHeight, menuIndex, graphics);
                graphics.setColor(16777215);
                GameScreen.drawSoftKeys(null, 4, 6, graphics);
                // 196640 includes the 131072 bit, so either soft-key confirm or the other bits in
                // the mask choose the highlighted entry.
                if (GameScreen.isKeyPressed(196640)) {
                    menuRedraw = true;
                    // Entry 14 resumes play and music; 19 starts loading screen 2. 4 opens help on
                    // its tab, 9 only changes the GameScreen page, and the rest open their
                    // full-screen page.
                    if ((menuItem = this.menuItems[menuIndex]) == 14) {
                        this.menuPageOpen = false;
                        menuIndex = 0;
                        menuItem = this.menuItems[menuIndex];
                        musicPlayer.play();
                        state = 0;
                    } else if (menuItem == 19) {
                        LoadingScreen.begin((byte) 2);
                    } else if (menuItem == 4) {
                        screen.titleScreen.selectTab(menuItem);
                        this.menuPageOpen = true;
                    } else if (menuItem == 9) {
                        screen.setPage(menuItem);
                        menuRedraw = true;
                    } else {
                        if (menuItem == 12) {
                            screen.setPage(menuItem);
                        }
                        this.menuPageOpen = true;
                    }
                    screen.resetColorStep();
                    break;
                }
                // Backing out resets both menus and resumes the music paused when the menu opened.
                if (GameScreen.isKeyPressed(262144)) {
                    this.menuPageOpen = false;
                    menuIndex = 0;
                    menuItem = this.menuItems[menuIndex];
                    subMenuOpen = false;
                    subMenuIndex = 0;
                    subMenuItem = this.subMenuItems[subMenuIndex];
                    musicPlayer.play();
                    state = 0;
                    break;
                }
                // cycleIndex moves the selection from the keys; any key press redraws the
                // backdrop.
                menuIndex = GameScreen.cycleIndex(this.menuItems, menuIndex);
                if (GameScreen.keyState != 0) {
                    menuRedraw = true;
                }
                menuItem = this.menuItems[menuIndex];
                break;
            }
            case 2: {
                GameScreen.fillScreen(0, graphics);
                // Pages of the sub-menu: 10 upgrades, 11 stage list, 12 items.
                if (subMenuOpen) {
                    switch (subMenuItem) {
                        case 10:
                            drawUpgradeScreen(graphics);
                            break;
                        case 11:
                            if (anims[12] != null) {
                                drawMenuHeader(graphics, 27);
                                if (stageDetailShown) {
                                    GameScreen.taskLoader.drawDetail(120, 65 - GameScreen.textRenderer.getLineAdvance(), graphics);
                                    GameScreen.drawSoftKeys(null, -1, 6, graphics);
                                    if (GameScreen.isKeyPressed(262144)) {
                                        stageDetailShown = false;
                                        this.stageIndices = StageDialog.collectValidIndices();
                                    }
                                } else {
                                    GameScreen.taskLoader.drawList(this.stageIndices, 40, 260,
                                            GameScreen.textRenderer.getLineAdvance() + 5, this.listCursor, graphics);
                                    GameScreen.drawSoftKeys(null, 10, 6, graphics);
                                    if (this.stageIndices != null) {
                                        if (GameScreen.isKeyPressed(4100)) {
                                            // The list wraps: up from the first entry goes to the
                                            // last, and down from the last goes to the first.
                                            if (this.listCursor < 1) {
                                                this.listCursor = this.stageIndices.length - 1;
                                            } else {
                                                this.listCursor--;
                                            }
                                        } else if (GameScreen.isKeyPressed(8448)) {
                                            if (this.listCursor > this.stageIndices.length - 2) {
                                                this.listCursor = 0;
                                            } else {
                                                this.listCursor++;
                                            }
                                        } else if (GameScreen.isKeyPressed(196640)) {
                                            StageDialog.showStage(this.stageIndices[this.listCursor], 57,
                                                    65 + (TextPager.lineHeight >> 1), 125,
                                                    190 - (GameScreen.textRenderer.getLineAdvance() << 1) - (TextPager.lineHeight >> 1));
                                            stageDetailShown = true;
                                        }
                                    }
                                    if (GameScreen.isKeyPressed(262144)) {
                                        subMenuOpen = false;
                                        this.listCursor = 0;
                                    }
                                }
                            }
                            break;
                        case 12:
                            drawItemScreen(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                drawSubMenu(graphics);
                graphics.setColor(16777215);
                GameScreen.drawSoftKeys(null, 4, 6, graphics);
                // Entering a page prepares it: page 11 refreshes its list, page 10 selects the
                // first upgrade and loads its text, page 12 places the cursor sprite on item 0 in
                // fixed point (pixels shifted left by 8).
                if (GameScreen.isKeyPressed(196640)) {
                    if ((subMenuItem = this.subMenuItems[subMenuIndex]) == 11) {
                        this.stageIndices = StageDialog.collectValidIndices();
                    } else if (subMenuItem == 10) {
                        upgradeCursor = 0;
                        updateShopText(true);
                    } else if (subMenuItem == 12) {
                        itemCursor = 0;
                        itemCursorSprite.setPosition(itemPositions[itemCursor << 1] << 8, itemPositions[(itemCursor << 1) + 1] << 8);
                        updateShopText(false);
                    }
                    subMenuOpen = true;
                } else if (GameScreen.isKeyPressed(262144)) {
                    subMenuOpen = false;
                    subMenuIndex = 0;
                    subMenuItem = this.subMenuItems[subMenuIndex];
                    musicPlayer.play();
                    state = 0;
                }
                // The selection is cycled after the key checks, so an entry chosen this frame is
                // the one under the cursor before the move.
                subMenuIndex = GameScreen.cycleIndex(this.subMenuItems, subMenuIndex);
                subMenuItem = this.subMenuItems[subMenuIndex];
                break;
            }
            case 3:
                drawWorldMap(graphics);
                break;
            case 4: {
                GameScreen.fillScreen(0, graphics);
                // Story page: the current image is centred at the top, with scrolling text below
                // it.
                graphics.drawImage(this.splashImages[this.splashIndex], 120, this.splashTop, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(16777215);
                GameScreen.textRenderer.drawScrolling(graphics, 2, -1, -1);
                // The arrow shifts 0 to 2 px to the right as splashTicks runs.
                GameScreen.drawArrow(220 + this.splashTicks % 3, 300, 3);
                if (!LoadingScreen.busy) {
                    // Key 8448 speeds up scrolling while held; with no key down the speed returns
                    // to normal.
                    if (GameScreen.isKeyPressed(8448)) {
                        TextPager.enableFastScroll();
                    } else if (GameScreen.pressedKeys == 0) {
                        TextPager.disableFastScroll();
                    }
                    if (GameScreen.isKeyPressed(262144)) {
                        // Key 262144 leaves the story through loading screen 5 on the first three
                        // images and loading screen 6 on the last.
                        if (this.splashIndex < 3) {
                            LoadingScreen.begin((byte) 5);
                        } else {
                            LoadingScreen.begin((byte) 6);
                        }
                    }
                }
                this.splashTicks++;
                break;
            }
            case 5:
                // The continue prompt shows only when the save image's valid byte at 67 is set;
                // otherwise loading screen 2 starts straight away.
                if (readBits(67, 1) > 0) {
                    GameScreen.fillScreen(0, graphics);
                    graphics.setColor(16777215);
                    GameScreen.textRenderer.drawLines(graphics, 2, -1, 0);
                    GameScreen.drawSoftKeys(null, 2, 3, graphics);
                    if (GameScreen.isKeyPressed(131072)) {
                        // Continuing flags a pending load of the saved game before loading screen
                        // 3 begins.
                        continueGame = true;
                        loadPending = true;
                        LoadingScreen.begin((byte) 3);
                        break;
                    }
                    if (GameScreen.isKeyPressed(262144)) {
                        LoadingScreen.begin((byte) 2);
                    }
                    break;
                }
                if (!LoadingScreen.busy) {
                    LoadingScreen.begin((byte) 2);
                }
                break;
            case 6:
                drawScoreScreen(graphics);
                break;
            case 7: {
                GameScreen.fillScreen(0, graphics);
                drawMenuHeader(graphics, -1);
                GameScreen.textRenderer.drawLines(graphics, 2, 16747017, 2164480);
                GameScreen.textRenderer.drawOutlinedString(graphics, "\u514d?\u4e0a?", 16777215, 0, 4,
                        320 - GameScreen.textRenderer.getCharWidth() - 4, 0, true);
                GameScreen.textRenderer.drawOutlinedString(graphics, "\u8fd4\u56de\u6e38?", 16777215, 0,
                        236 - GameScreen.textRenderer.measureWidth("\u8fd4\u56de\u6e38?"),
                        320 - GameScreen.textRenderer.getCharWidth() - 4, 0, false);
                // 393216 is 131072 plus 262144, so either key passes; 131072 goes to page 29, the
                // other to the follow-up text of state 8.
                if (GameScreen.isKeyPressed(393216)) {
                    if (GameScreen.isKeyPressed(131072)) {
                        screen.setPage(29);
                        break;
                    }
                    showScoreScreen(false);
                }
                break;
            }
            case 8: {
                GameScreen.fillScreen(0, graphics);
                drawMenuHeader(graphics, -1);
                GameScreen.textRenderer.drawLines(graphics, 2, 16747017, 2164480);
                GameScreen.textRenderer.drawOutlinedString(graphics, "\u56de\u4e3b\u83dc?", 16777215, 0,
                        236 - GameScreen.textRenderer.measureWidth("\u56de\u4e3b\u83dc?"),
                        320 - GameScreen.textRenderer.getCharWidth() - 4, 0, true);
                // The only way out of this page is loading screen 2.
                if (GameScreen.isKeyPressed(262144)) {
                    LoadingScreen.begin((byte) 2);
                }
                break;
            }
            default:
                break;
        }
        // countdown for the timed scene
        if (stage[0] == 2 && stage[1] == 1) {
            if (state != 0) {
                if (timerRunning) {
                    timerPaused = true;
                    timerRunning = false;
                    timeLimit = timeLeft;
                    return;
                }
            } else {
                if (timerRunning) {
                    // Remaining time is worked out from the wall clock each frame, so the
                    // countdown does not depend on the frame rate. Reaching zero starts loading
                    // screen 10 once.
                    if ((timeLeft = timeLimit - (System.currentTimeMillis() - timerStart) / 1000L) <= 0L) {
                        timeLeft = 0L;
                        timerRunning = false;
                        if (!LoadingScreen.busy) {
                            LoadingScreen.begin((byte) 10);
                        }
                    }
                    // Pads to two digits: 7 seconds shows as "07".
                    if (timeLeft < 10L) {
                        timeText = "0" + timeLeft;
                    } else {
                        timeText = String.valueOf(timeLeft);
                    }
                    // The clock is drawn while timerBlink is under 5 and hidden from 5 to 10, then
                    // the count restarts, so it blinks every eleven frames.
                    if (timerBlink < 5) {
                        GameScreen.textRenderer.drawOutlinedString(graphics, "00 : " + timeText, 16777215, 16711680,
                                240 - GameScreen.textRenderer.measureWidth("00 : " + timeText), 32, Graphics.BOTTOM | Graphics.RIGHT, true);
                    } else if (timerBlink > 10) {
                        timerBlink = 0;
                    }
                    timerBlink++;
                    return;
                }
                // A countdown starts only when timerPaused is set while the play state shows this
                // scene; this branch stamps the start time.
                if (timerPaused) {
                    timerStart = System.currentTimeMillis();
                    timerPaused = false;
                    timerRunning = true;
                }
            }
        }
    }

    /**
     * Kills and clears the matching scene slot; actorCount stays the same, so loops over sprites
     * must skip null entries.
     */
    public static final void removeSprite(Actor actor) {
        if (actor == null) {
            return;
        }
        for (int i = 0; i < actorCount; i++) {
            if (sprites[i] != null && sprites[i] == actor) {
                sprites[i].kill();
                sprites[i] = null;
                return;
            }
        }
    }

    /**
     * Puts the countdown back to an idle 60 s with no run or pause pending.
     */
    public static final void resetTimer() {
        timerStart = 0L;
        timeLeft = 0L;
        timeLimit = 60L;
        timerPaused = false;
        timerRunning = false;
        timerBlink = 0;
        timeText = "00";
    }

    /**
     * Draws six looping particles from anims[17] at fixed spots. Each picks one of its animations
     * 5 to 8 on the first call, and moves to its next frame once its tick count passes that
     * frame's value.
     */
    public static final void drawParticles() {
        if (anims[17] == null) {
            return;
        }
        if (!particlesInitialized) {
            for (int i = 0; i < 6; i++) {
                particleTicks[i] = 0;
                particleFrames[i] = 0;
                particleAnims[i] = (byte) GameScreen.randomRange(5, 8);
            }
            particlesInitialized = true;
        }
        for (int i = 0; i < 6; i++) {
            particleTicks[i]++;
            if (particleTicks[i] > anims[17].getPartValue(particleAnims[i], particleFrames[i])) {
                particleFrames[i]++;
                if (particleFrames[i] >= anims[17].getPartCount(particleAnims[i])) {
                    particleFrames[i] = 0;
                }
                particleTicks[i] = 0;
            }
            anims[17].drawPart(particlePositions[i << 1], particlePositions[(i << 1) + 1], false, false,
                    anims[17].getPartId(particleAnims[i], particleFrames[i]), GameScreen.currentGraphics);
        }
    }

    /**
     * Chapter 5 only: moves and draws flyers from index `from` up to `to`, setting up all seven on
     * the first call. A flyer past x 270 wraps to the left (272 becomes 2), past -30 to the right,
     * and takes a new random height either way.
     */
    public static final void animateFlyers(int from, int to) {
        if (stage[0] == 5 && anims[17] != null) {
            if (!flyersInitialized) {
                for (int i = 0; i < 7; i++) {
                    flyerX[i] = (short) (i << 4);
                    // randomRange(0, 100) * 320 / 100 turns a percentage into a screen row.
                    flyerY[i] = (short) (GameScreen.randomRange(0, 100) * 320 / 100);
                    flyerTicks[i] = 0;
                    flyerFrames[i] = 0;
                    flyerSpeed[i] = (byte) (1 + GameScreen.randomRange(0, 5));
                    if (GameScreen.randomRange(0, 2) == 0) {
                        flyerSpeed[i] = (byte) -flyerSpeed[i];
                    }
                }
                flyersInitialized = true;
            }
            for (int i = from; i < to; i++) {
                flyerX[i] += flyerSpeed[i];
                while (flyerX[i] > 270) {
                    flyerX[i] -= 270;
                    flyerY[i] = (short) (GameScreen.randomRange(0, 100) * 320 / 100);
                }
                while (flyerX[i] < -30) {
                    flyerX[i] += 270;
                    flyerY[i] = (short) (GameScreen.randomRange(0, 100) * 320 / 100);
                }
                flyerTicks[i]++;
                // A call covering all seven flyers animates them with part 14; any other range
                // uses part 0.
                int animId = to == 7 ? 14 : 0;
                if (flyerTicks[i] > anims[17].getPartValue(animId, flyerFrames[i])) {
                    flyerFrames[i]++;
                    if (flyerFrames[i] >= anims[17].getPartCount(animId)) {
                        flyerFrames[i] = 0;
                    }
                    flyerTicks[i] = 0;
                }
                anims[17].drawPart(flyerX[i], flyerY[i], flyerSpeed[i] < 0, false, anims[17].getPartId(animId, flyerFrames[i]),
                        GameScreen.currentGraphics);
            }
            return;
        }
    }

    public static final boolean isChapterFive() {
        if (stage[0] == 5) {
            return true;
        }
        return false;
    }

    public static final boolean isChapterTwo() {
        if (stage[0] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Drifts and draws the ambient bubbles. In the pause menu (state 1) they are only redrawn
     * where they stand with part 11, so they freeze under the menu. Chapters 4 and 5 use all ten
     * bubbles and send them upward; other chapters use five that sink.
     */
    public static final void animateBubbles() {
        if (state == 1) {
            for (int i = 0; i < 10; i++) {
                anims[13].drawPart(bubbleX[i], bubbleY[i], false, false, anims[13].getPartId(11, bubbleFrames[i]),
                        GameScreen.currentGraphics);
            }
            return;
        }
        if (!bubblesInitialized) {
            for (int i = 0; i < 10; i++) {
                bubbleX[i] = (short) (i << 4);
                bubbleY[i] = (short) (GameScreen.randomRange(0, 100) * 320 / 100);
                bubbleAnim[i] = (byte) GameScreen.randomRange(15, 18);
                bubbleTicks[i] = 0;
                bubbleFrames[i] = 0;
                bubbleSpeedY[i] = (byte) (1 + GameScreen.randomRange(0, 2));
                bubbleSpeedX[i] = (byte) (0 + GameScreen.randomRange(0, 5));
                // Bubbles starting faster than 2 px may switch to standing still, the others to 4
                // px; the swap happens when randomRange(0, 300) returns 0.
                if (bubbleSpeedX[i] > 2) {
                    bubbleAltSpeedX[i] = 0;
                } else {
                    bubbleAltSpeedX[i] = 4;
                }
                if (GameScreen.randomRange(0, 2) == 0) {
                    bubbleSpeedX[i] = (byte) -bubbleSpeedX[i];
                }
            }
            bubblesInitialized = true;
        }
        int chapter;
        for (int i = 0; i < 10 - ((chapter = stage[0]) != 5 && chapter != 4 ? 5 : 0); i++) {
            bubbleY[i] += stage[0] >= 4 ? -bubbleSpeedY[i] : (int) bubbleSpeedY[i];
            bubbleX[i] += bubbleSpeedX[i];
            if (GameScreen.randomRange(0, 300) == 0) {
                byte speed = bubbleSpeedX[i];
                bubbleSpeedX[i] = bubbleAltSpeedX[i];
                bubbleAltSpeedX[i] = speed;
            }
            // In chapter 5 a bubble leaving the screen picks a new look before wrapping.
            if (isChapterFive() && (bubbleY[i] < 0 || bubbleY[i] > 320 || bubbleX[i] > 240 || bubbleX[i] < 0)) {
                bubbleAnim[i] = (byte) GameScreen.randomRange(15, 18);
            }
            // Wraps to the opposite edge: y -3 becomes 317 and x 243 becomes 3.
            while (bubbleY[i] < 0) {
                bubbleY[i] += 320;
            }
            while (bubbleY[i] > 320) {
                bubbleY[i] -= 320;
            }
            while (bubbleX[i] > 240) {
                bubbleX[i] -= 240;
            }
            while (bubbleX[i] < 0) {
                bubbleX[i] += 240;
            }
            // Chapters 0 to 4 animate with their bubbleAnimIds part of anims[13]; chapter 5 draws
            // a still frame of anims[17].
            if (!isChapterFive()) {
                bubbleTicks[i]++;
                if (bubbleTicks[i] > anims[13].getPartValue(bubbleAnimIds[stage[0]], bubbleFrames[i])) {
                    bubbleFrames[i]++;
                    if (bubbleFrames[i] >= anims[13].getPartCount(bubbleAnimIds[stage[0]])) {
                        bubbleFrames[i] = 0;
                    }
                    bubbleTicks[i] = 0;
                }
                anims[13].drawPart(bubbleX[i], bubbleY[i], false, false,
                        anims[13].getPartId(bubbleAnimIds[stage[0]], bubbleFrames[i]), GameScreen.currentGraphics);
            } else if (anims[17] != null) {
                anims[17].drawPart(bubbleX[i], bubbleY[i], false, false, anims[17].getPartId(bubbleAnim[i], 0),
                        GameScreen.currentGraphics);
            }
        }
    }

    /**
     * Ignored while the gauge is active, so it can fill only between uses; the total is clamped at
     * 100.
     */
    public static final void addGauge(int amount) {
        if (gaugeActive) {
            return;
        }
        if ((gauge += amount) >= 100) {
            gauge = 100;
        }
    }

    /**
     * Starts the active gauge only from a full gauge.
     */
    public static final void activateGauge() {
        if (!gaugeActive && gauge >= 100) {
            gaugeActive = true;
            gaugeBlink = 0;
        }
    }

    public static final void shakeHud() {
        hudShakeXTicks = 4;
        hudShakeYTicks = 4;
    }

    /**
     * Camera step toward a target delta, given the player's speed in pixels. A distance no larger
     * than the speed is covered in one jump. Otherwise the speed, if it points the same way, is
     * taken off, the rest moves 1, 2 or 4 px (under 8, under 32, larger), and the speed is added
     * back. With delta 50 and speed 3: 47 left, so 4 + 3 = 7 px; with delta -20 and speed 0 the
     * step is -2.
     */
    private static int dampStep(int delta, int velocity) {
        if (Math.abs(delta) > Math.abs(velocity)) {
            if (velocity != 0 && delta / velocity > 0) {
                delta -= velocity;
            }
            if (delta > 0) {
                if (delta < 8) {
                    delta = 1;
                } else if (delta < 32) {
                    delta = 2;
                } else {
                    delta = 4;
                }
                if (velocity > 0) {
                    delta += velocity;
                }
            } else {
                if (delta > -8) {
                    delta = -1;
                } else if (delta > -32) {
                    delta = -2;
                } else {
                    delta = -4;
                }
                if (velocity < 0) {
                    delta += velocity;
                }
            }
        }
        return delta;
    }

    /**
     * Moves the camera toward its target and rebuilds viewBounds. The target normally puts the
     * player at (120, 210) on screen, shifted by Actor.offsetX and offsetY. snap jumps there at
     * once; otherwise dampStep eases in unless Actor.moved is set, and pending shakes are added.
     */
    public static final void updateCamera(boolean snap) {
        int dx = -1;
        int dy = -1;
        if (focusActor != null) {
            int distX = player.posX - focusActor.posX >> 8;
            int distY = player.posY - focusActor.posY >> 8;
            if (distX < 0) {
                distX = -distX;
            }
            if (distY < 0) {
                distY = -distY;
            }
            // Near the focus actor, the x target is the midpoint of the two actors minus 130 and
            // the y target puts the player 136 px down the screen.
            if (distX < 190 && distY <= 200) {
                dx = ((player.posX + focusActor.posX) / 2 >> 8) - 120 - cameraX - 10;
                dy = (player.posY >> 8) - 136 + (Actor.offsetY - cameraY);
            } else {
                dx = -1;
                dy = -1;
            }
        }
        // -1 in both deltas is the sign that no focus target was taken.
        if (dx == -1) {
            int targetX = (player.posX >> 8) - 120;
            int targetY = (player.posY >> 8) - 210;
            dx = targetX + (Actor.offsetX - cameraX);
            dy = targetY + (Actor.offsetY - cameraY);
        }
        if (snap) {
            cameraX += dx;
            cameraY += dy;
        } else if (!Actor.moved) {
            cameraX += dampStep(dx, player.velX >> 8);
            cameraY += dampStep(dy, player.velY >> 8);
            if (cameraShakeYTicks > 0) {
                // Each shake frame moves by plus or minus 8 depending on whether the count is odd.
                cameraY += cameraShakeYTicks % 2 != 1 ? -8 : 8;
                cameraShakeYTicks--;
            }
            if (cameraShakeXTicks > 0) {
                cameraX += cameraShakeXTicks % 2 != 1 ? -8 : 8;
                cameraShakeXTicks--;
            }
        }
        // Clamped to the map, whose size is in 16 px tiles: a 30-tile-wide map allows x from 0 to
        // 480 - 240 = 240.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > (SceneRenderer.mapWidth << 4) - 240) {
            cameraX = (SceneRenderer.mapWidth << 4) - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > (SceneRenderer.mapHeight << 4) - 320) {
            cameraY = (SceneRenderer.mapHeight << 4) - 320;
        }
        viewBounds[0] = cameraX - 48;
        viewBounds[1] = cameraY - 48;
        viewBounds[2] = cameraX + 240 + 48;
        viewBounds[3] = cameraY + 320 + 48;
    }

    /**
     * Redraws the scene as it stands and lays a two-pixel black grid over the menu band so the
     * game shows dimmed behind the menu. Black bars at least one line tall cover top and bottom,
     * edged with grey lines.
     */
    private void drawBackdrop(Graphics graphics) {
        sceneRenderer.render(cameraX, cameraY, graphics);
        drawSprites(graphics);
        animateBubbles();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        for (int i = 0; i < 121; i++) {
            graphics.drawLine(0 + (i << 1), menuTop, 0 + (i << 1), menuTop + menuHeight);
        }
        for (int i = 0; i < menuHeight / 2 + 1; i++) {
            graphics.drawLine(0, menuTop + (i << 1), 240, menuTop + (i << 1));
        }
        int barHeight;
        if ((barHeight = menuTop) < GameScreen.textRenderer.getLineAdvance()) {
            barHeight = GameScreen.textRenderer.getLineAdvance();
        }
        GameScreen.fillBlackBar(graphics, 0, barHeight);
        GameScreen.fillBlackBar(graphics, 320 - barHeight, barHeight);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(4144959);
        graphics.drawLine(0, barHeight, 240, barHeight);
        graphics.drawLine(0, barHeight - 2, 240, barHeight - 2);
        graphics.drawLine(0, 320 - barHeight, 240, 320 - barHeight);
        graphics.drawLine(0, 320 - barHeight + 2, 240, 320 - barHeight + 2);
        graphics.setColor(10132122);
        graphics.drawLine(0, barHeight - 1, 240, barHeight - 1);
        graphics.drawLine(0, 320 - barHeight + 1, 240, 320 - barHeight + 1);
    }

    /**
     * World map: locked areas get their overlay part from anims[33], a marker sits on the selected
     * node and a label box names it. Keys follow the node's neighbour columns, and confirm
     * travels, or reports the area as current or locked.
     */
    private void drawWorldMap(Graphics graphics) {
        mapHeaderSprite.draw(0, 0, graphics);
        mapBodySprite.draw(0, 0, graphics);
        for (int i = 0; i < areaNodes.length; i++) {
            if (areaUnlocked[i] != 1) {
                anims[33].drawPart(119, 159, false, false, i, graphics);
                // Areas 4 and 5 draw extra overlay parts one pixel higher, and area 4 also draws
                // part 5.
                if (i == 4 || i == 5) {
                    anims[33].drawPart(119, 158, false, false, i, graphics);
                    if (i == 4) {
                        anims[33].drawPart(119, 158, false, false, i + 1, graphics);
                    }
                }
            }
        }
        anims[13].drawPart(areaNodes[areaCursor][0], areaNodes[areaCursor][1], false, false, 24, graphics);
        if (areaMessageShown) {
            screen.drawAnimatedFrame(240 - GameScreen.textRenderer.measureWidth(this.areaMessage) - 32 >> 1,
                    320 - GameScreen.textRenderer.getLineAdvance() * 3 >> 1,
                    GameScreen.textRenderer.measureWidth(this.areaMessage) + 32, GameScreen.textRenderer.getLineAdvance() * 3,
                    -1, graphics);
            if (screen.animDone) {
                GameScreen.textRenderer.drawOutlinedString(graphics, this.areaMessage, 16777215, 0, 120, 160,
                        Graphics.VCENTER | Graphics.HCENTER, true);
                // Any key dismisses the message box.
                if (GameScreen.keyState != 0) {
                    areaMessageShown = false;
                    screen.resetAnimState();
                }
            }
        } else {
            int x = areaNodes[areaCursor][0];
            int y = areaNodes[areaCursor][1] + 10;
            // The name box is pushed left to end by x 215 and up to stay above y 320.
            if (x + GameScreen.textRenderer.measureWidth(areaNames[areaCursor]) + 32 > 215) {
                x += 215 - (x + GameScreen.textRenderer.measureWidth(areaNames[areaCursor]) + 32);
            }
            if (y + GameScreen.textRenderer.getLineAdvance() + 32 > 320) {
                y += 320 - (y + GameScreen.textRenderer.getLineAdvance() + 32);
            }
            screen.drawAnimatedFrame(x, y, GameScreen.textRenderer.measureWidth(areaNames[areaCursor]) + 32,
                    GameScreen.textRenderer.getLineAdvance() + 16, -1, graphics);
            if (screen.animDone) {
                GameScreen.textRenderer.drawOutlinedString(graphics, areaNames[areaCursor], 16777215, 0, x + 16,
                        y + (GameScreen.textRenderer.getLineAdvance() + 16 - TextPager.lineHeight >> 1),
                        Graphics.TOP | Graphics.LEFT, true);
                // 4100, 8448, 16400 and 32832 follow the up, down, left and right neighbour
                // columns; -1 leaves the cursor still.
                if (GameScreen.isKeyPressed(4100)) {
                    if (areaNodes[areaCursor][2] != -1) {
                        areaCursor = areaNodes[areaCursor][2];
                        screen.resetAnimState();
                    }
                } else if (GameScreen.isKeyPressed(8448)) {
                    if (areaNodes[areaCursor][3] != -1) {
                        areaCursor = areaNodes[areaCursor][3];
                        screen.resetAnimState();
                    }
                } else if (GameScreen.isKeyPressed(16400)) {
                    if (areaNodes[areaCursor][4] != -1) {
                        areaCursor = areaNodes[areaCursor][4];
                        screen.resetAnimState();
                    }
                } else if (GameScreen.isKeyPressed(32832)) {
                    if (areaNodes[areaCursor][5] != -1) {
                        areaCursor = areaNodes[areaCursor][5];
                        screen.resetAnimState();
                    }
                } else if (GameScreen.isKeyPressed(196640)) {
                    // 0: travel, 1: already here, 2: locked
                    int area = areaCursor;
                    // Area 0 also checks the scene, since it is chapter 0 scene 7; area 1 counts
                    // as a new place while that scene is loaded. A locked area reports 2 whatever
                    // the position.
                    int result;
                    if (stage[0] != areaStages[area][0]) {
                        result = 0;
                    } else if (area == 0 && stage[1] != areaStages[area][1]) {
                        result = 0;
                    } else if (area == 1 && stage[1] == 7) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                    if (areaUnlocked[area] != 1) {
                        result = 2;
                    }
                    if (result == 0) {
                        this.areaMessage = null;
                        stage[0] = areaStages[areaCursor][0];
                        stage[1] = areaStages[areaCursor][1];
                        // Returning to chapter 0 scene 7 puts the player at that scene's door once
                        // spawned.
                        if (stage[0] == 0 && stage[1] == 7) {
                            placeAtDoor = true;
                        }
                        musicPlayer.stop();
                        LoadingScreen.begin((byte) 3);
                    } else if (result == 1) {
                        this.areaMessage = GameScreen.systemStrings[14];
                        areaMessageShown = true;
                        screen.resetAnimState();
                    } else {
                        this.areaMessage = GameScreen.systemStrings[13];
                        areaMessageShown = true;
                        screen.resetAnimState();
                    }
                } else if (GameScreen.isKeyPressed(262144)) {
                    state = 0;
                    musicPlayer.play();
                    screen.resetAnimState();
                }
            }
        }
        GameScreen.drawSoftKeys(null, 4, 5, graphics);
    }

    public static void unlockArea(int area) {
        areaUnlocked[area] = 1;
    }

    /**
     * Draws one 118 px gradient row at y from x 60: the colour steps run outward to the lightest
     * in the middle, then back.
     */
    static final void drawFadeLine(int y, int unused) {
        int x = 60;
        GameScreen.currentGraphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < fadeColors.length; i++) {
            GameScreen.currentGraphics.setColor(fadeColors[i]);
            GameScreen.currentGraphics.drawLine(x, y, x + fadeWidths[i] - 1, y);
            x += fadeWidths[i];
        }
        for (int i = fadeColors.length - 1; i >= 0; i--) {
            GameScreen.currentGraphics.setColor(fadeColors[i]);
            GameScreen.currentGraphics.drawLine(x, y, x + fadeWidths[i] - 1, y);
            x += fadeWidths[i];
        }
    }

    /**
     * Builds a free-standing Actor on one animation with a fixed-point position, so pixels are
     * shifted left by 8: 30464 is x 119 and 40704 is y 159.
     */
    private static Actor createSprite(int animIndex, int animation, int category, int x, int y) {
        Actor sprite;
        (sprite = new Actor()).sprite = getAnim(animIndex);
        sprite.setAnimation(animation, 0);
        sprite.setPosition(x, y);
        sprite.flags[3] = true;
        sprite.category = category;
        return sprite;
    }

    /**
     * Draws the two header parts of anims[12]; an icon of -1 draws no anims[13] icon.
     */
    private static void drawMenuHeader(Graphics graphics, int icon) {
        anims[12].drawPart(119, 159, false, false, 0, graphics);
        anims[12].drawPart(119, 0, false, false, 4, graphics);
        if (icon != -1) {
            anims[13].drawPart(120, 0, false, false, icon, graphics);
        }
    }

    /**
     * Only upgrade 0 changes stats here. Attack is multiplied by 4 and capped at
     * Actor.statCaps[0], or divided by 4 when turned off. The result is written straight to the
     * save buffer.
     */
    public static final void applyUpgrade(int upgrade, boolean enabled) {
        // Attack 60 with a cap of 200 becomes 240, capped to 200, and turning the upgrade off then
        // gives 50, not 60.
        switch (upgrade) {
            case 0:
                if (enabled) {
                    player.stats[0] <<= 2;
                    if (player.stats[0] >= Actor.statCaps[0]) {
                        player.stats[0] = Actor.statCaps[0];
                    }
                } else {
                    player.stats[0] /= 4;
                }
                writeBits(player.stats[0], 13, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Upgrade page: the player's stats in two columns, the status portrait with the selected
     * upgrade's effect over it, four upgrade icons, and a text panel or a purchase popup. Left and
     * right masks pick an upgrade; key 131072 toggles an owned one or opens the purchase text.
     */
    private static void drawUpgradeScreen(Graphics graphics) {
        if (anims[12] == null) {
            return;
        }
        drawMenuHeader(graphics, 26);
        int hp = player.stats[6];
        int maxHp = player.stats[7];
        int attack = player.stats[0];
        int defense = player.stats[1];
        int lowDamage = player.stats[4];
        int highDamage = player.stats[5];
        int level = player.stats[3];
        int exp = player.stats[2];
        // Entries 0 and 2 are -1 because those rows print the HP and damage pairs built below.
        int[] values = {-1, exp, -1, defense, attack, level};
        int action = statusPortrait.frame;
        int portraitX = statusPortrait.posX >> 8;
        int portraitY = statusPortrait.posY >> 8;
        statusPortrait.draw(0, 0, graphics);
        if (upgradeCursor == 0) {
            Actor.shieldFx.sprite.drawPart(portraitX, portraitY, statusPortrait.flags[0], statusPortrait.flags[1], action, graphics);
        } else if (upgradeCursor == 1) {
            Actor.warnFx.sprite.drawPart(portraitX, portraitY, statusPortrait.flags[0], statusPortrait.flags[1], action, graphics);
        } else if (upgradeCursor == 2) {
            Actor.burnFx.sprite.drawPart(portraitX, portraitY, statusPortrait.flags[0], statusPortrait.flags[1], action, graphics);
        } else if (upgradeCursor == 3) {
            Actor.healFx.sprite.drawPart(portraitX, portraitY, statusPortrait.flags[0], statusPortrait.flags[1], action, graphics);
        }
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < statLabels.length; i++) {
            String label = statLabels[i];
            String value;
            if (i != 0 && i != 2) {
                value = String.valueOf(values[i]);
            } else if (i == 0) {
                value = hp + " / " + maxHp;
            } else {
                value = lowDamage + " - " + highDamage;
            }
            int offsetX = 0;
            int offsetY = 0;
            // Labels 3 to 5 move 125 px right and 60 px up, lining up beside labels 0 to 2.
            if (i >= 3) {
                offsetX = 125;
                offsetY = 60;
            }
            GameScreen.drawOutlinedText(label, offsetX + 18, 40 + i * 20 - offsetY, 13992247);
            GameScreen.drawOutlinedText(value, offsetX + 18 + GameScreen.textRenderer.measureWidth(label + " "), 40 + i * 20 - offsetY,
                    16777215);
        }
        for (int i = 0; i < 4; i++) {
            // Icons are parts 20 to 23, 40 px apart; the selected one jitters vertically and gets
            // the marker.
            anims[13].drawPart(60 + i * 40, 220 + (upgradeCursor == i ? GameScreen.randomRange(-2, 2) : 0), false, false, i + 20, graphics);
            if (upgradeCursor == i) {
                anims[13].drawPart(60 + i * 40 + 10, 220, false, false, 24, graphics);
            }
        }
        if (confirmShowing) {
            graphics.setClip(0, 0, 240, 320);
            drawPopup(graphics, null, 7, 6,
                    GameScreen.textRenderer.countLines(shopTexts[upgradeTextIndex[upgradeCursor]] + shopTexts[30], 228));
            GameScreen.textRenderer.drawLines(graphics, 2, 16777215, 7820310);
            // Confirming the popup hands the purchase of upgrade content to
            // GameScreen.openPurchase(0).
            if (GameScreen.isKeyPressed(131072)) {
                GameScreen.openPurchase(0);
                return;
            }
            if (GameScreen.isKeyPressed(262144)) {
                confirmShowing = false;
                updateShopText(true);
                return;
            }
        } else {
            screen.drawAnimatedFrame(0, 230, 240, 90, 0, graphics);
            if (screen.animDone) {
                GameScreen.textRenderer.drawScrolling(graphics, 2, 16777215, 2164480);
                // The left label is 7 for not owned, 8 for owned and off, 9 for on.
                GameScreen.drawSoftKeys(null, isUpgradeOwned(upgradeCursor) ? upgradeEnabled[upgradeCursor] ? 9 : 8 : 7, 6,
                        graphics);
                if (GameScreen.isKeyPressed(16400) || GameScreen.isKeyPressed(32832)) {
                    if (GameScreen.isKeyPressed(16400)) {
                        // Wraps round the four upgrades: left from 0 gives (4 - 1) % 4 = 3, and
                        // right from 3 gives 0.
                        upgradeCursor = (4 + --upgradeCursor) % 4;
                    } else {
                        upgradeCursor = ++upgradeCursor % 4;
                    }
                    updateShopText(true);
                    return;
                }
                if (GameScreen.isKeyPressed(131072)) {
                    if (isUpgradeOwned(upgradeCursor)) {
                        // Toggling also rewrites attack for upgrade 0 and stores byte 1 or 2, so
                        // restoreSave gets the same state back. Turning on upgrade 3 fills the
                        // gauge.
                        upgradeEnabled[upgradeCursor] = !upgradeEnabled[upgradeCursor];
                        applyUpgrade(upgradeCursor, upgradeEnabled[upgradeCursor]);
                        if (!upgradeEnabled[upgradeCursor]) {
                            setUpgrade(upgradeCursor, (byte) 1);
                        } else {
                            setUpgrade(upgradeCursor, (byte) 2);
                            if (upgradeCursor == 3) {
                                gauge = 100;
                            }
                        }
                        updateShopText(true);
                        return;
                    }
                    String text = shopTexts[upgradeTextIndex[upgradeCursor]]
                            + "\u53ea\u9700?\u90011?\u77ed\u4fe1,2\u5143/?,\u51712\u5143(\u4e0d\u542b\u901a\u4fe1?),\u6216\u8005\u652f\u4ed82Q?,\u662f\u5426?\u9001?";
                    GameScreen.textRenderer.setContent(text, 6,
                            320 - GameScreen.textRenderer.countLines(text, 228) * GameScreen.textRenderer.getLineAdvance() >> 1,
                            228, GameScreen.textRenderer.countLines(text, 228));
                    confirmShowing = true;
                    return;
                }
                if (GameScreen.isKeyPressed(262144)) {
                    upgradeCursor = 0;
                    confirmShowing = false;
                    subMenuOpen = false;
                }
            }
        }
    }

    /**
     * Loads the scrolling text for the upgrade page (title, description, then the note for not
     * owned, off or on) or for the item page. Owned items show their description; others show the
     * stored price between shopTexts 24 and 25.
     */
    public static final void updateShopText(boolean upgrades) {
        if (upgrades) {
            String base = shopTexts[upgradeTextIndex[upgradeCursor]] + shopTexts[upgradeTextIndex[upgradeCursor] + 1];
            String text;
            if (isUpgradeOwned(upgradeCursor)) {
                if (upgradeEnabled[upgradeCursor]) {
                    text = base + shopTexts[10];
                } else {
                    text = base + shopTexts[9];
                }
            } else {
                text = base + shopTexts[8];
            }
            GameScreen.textRenderer.setScrollingText(text, 47, 246, 145, 90 - TextPager.lineHeight - 16);
            screen.resetAnimState();
            return;
        }
        String text;
        if ((playerData[1] & ITEM_BITS[itemCursor]) != 0) {
            text = shopTexts[12 + itemCursor];
        } else {
            text = shopTexts[24] + readBits(53, 4) + shopTexts[25];
        }
        GameScreen.textRenderer.setScrollingText(text, 47, 240, 145, 80 - TextPager.lineHeight);
    }

    /**
     * Item page: owned item icons at their spots, the cursor sprite, a text panel between two fade
     * lines, and a purchase flow. The cursor moves only with keys in the selected slot's
     * itemNavKeys mask.
     */
    private static void drawItemScreen(Graphics graphics) {
        if (anims[12] == null) {
            return;
        }
        drawMenuHeader(graphics, 28);
        if (anims[13] != null) {
            anims[13].drawPart(120, 150, false, false, 19, graphics);
        }
        for (int i = 0; i < 12; i++) {
            if ((playerData[1] & ITEM_BITS[i]) != 0) {
                anims[5].drawPart(itemPositions[i << 1], itemPositions[(i << 1) + 1], false, false, i + 1, graphics);
            }
        }
        itemCursorSprite.draw(0, 0, graphics);
        graphics.setClip(0, 240, 240, 80);
        graphics.setColor(4472090);
        graphics.drawLine(45, 240, 195, 240);
        drawFadeLine(240, 60);
        graphics.drawLine(45, 320 - TextPager.lineHeight, 195, 320 - TextPager.lineHeight);
        drawFadeLine(320 - TextPager.lineHeight, 60);
        if (confirmShowing) {
            // The price is the stored next price at bytes 53 to 56, compared with money each
            // frame.
            if (playerData[0] >= readBits(53, 4)) {
                drawPopup(graphics, null, 2, 3, GameScreen.textRenderer.countLines(shopTexts[26], 228));
                GameScreen.textRenderer.drawLines(graphics, 2, 16777215, 7820310);
                if (GameScreen.isKeyPressed(131072)) {
                    // Money is taken before addReward, which then records the item and stores the
                    // next price.
                    playerData[0] -= readBits(53, 4);
                    addReward(1, ITEM_BITS[itemCursor]);
                    updateShopText(false);
                    confirmShowing = false;
                    return;
                }
                if (GameScreen.isKeyPressed(262144)) {
                    confirmShowing = false;
                    updateShopText(false);
                    return;
                }
            } else {
                drawPopup(graphics, null, 7, 6,
                        GameScreen.textRenderer.countLines(shopTexts[27] + shopTexts[28] + shopTexts[29], 228));
                GameScreen.textRenderer.drawLines(graphics, 2, 16777215, 7820310);
                if (GameScreen.isKeyPressed(262144)) {
                    updateShopText(false);
                    confirmShowing = false;
                    return;
                }
                if (GameScreen.isKeyPressed(131072)) {
                    GameScreen.openPurchase(1);
                    return;
                }
            }
        } else {
            GameScreen.textRenderer.drawScrolling(graphics, 2, 16747017, 2164480);
            GameScreen.drawSoftKeys(null, (playerData[1] & ITEM_BITS[itemCursor]) != 0 ? -1 : 12, 6, graphics);
            // 61780 is 20500 plus 41280. 20500 joins 4100 and 16400, and 41280 joins 8448 and
            // 32832, the masks the world map uses for up, left, down and right.
            if (GameScreen.isKeyPressed(61780)) {
                if (GameScreen.isKeyPressed(itemNavKeys[itemCursor])) {
                    if (GameScreen.isKeyPressed(20500)) {
                        // When bit 0 of the slot's mask is clear, 16400 and 8448 step forward and
                        // 4100 and 32832 step back. When it is set, the 20500 keys step back and
                        // the 41280 keys forward. The result is kept between 0 and 11.
                        if ((itemNavKeys[itemCursor] & 1) == 0 && !GameScreen.isKeyPressed(4100)) {
                            if (++itemCursor >= 11) {
                                itemCursor = 11;
                            }
                        } else if (--itemCursor < 0) {
                            itemCursor = 0;
                        }
                    } else if (GameScreen.isKeyPressed(41280)) {
                        if ((itemNavKeys[itemCursor] & 1) == 0 && !GameScreen.isKeyPressed(8448)) {
                            if (--itemCursor < 0) {
                                itemCursor = 0;
                            }
                        } else if (++itemCursor >= 11) {
                            itemCursor = 11;
                        }
                    }
                    updateShopText(false);
                }
                // The cursor sprite is placed again on any navigation key, even if the slot's mask
                // blocked the move.
                itemCursorSprite.setPosition(itemPositions[itemCursor << 1] << 8, itemPositions[(itemCursor << 1) + 1] << 8);
                return;
            }
            if (GameScreen.isKeyPressed(196640)) {
                // Confirming an owned item does nothing; an unowned one opens the confirm popup
                // or, without enough money, the purchase text.
                if ((playerData[1] & ITEM_BITS[itemCursor]) == 0) {
                    if (playerData[0] >= readBits(53, 4)) {
                        GameScreen.textRenderer.setContent(shopTexts[26], 6,
                                320 - GameScreen.textRenderer.countLines(shopTexts[26], 228)
                                        * GameScreen.textRenderer.getLineAdvance() >> 1,
                                228, GameScreen.textRenderer.countLines(shopTexts[26], 228));
                    } else {
                        String text = shopTexts[27] + shopTexts[28]
                                + "\u53ea\u9700?\u90011?\u77ed\u4fe1,1\u5143/?,\u51711\u5143(\u4e0d\u542b\u901a\u4fe1?),\u6216\u8005\u652f\u4ed81Q?,\u662f\u5426?\u9001?";
                        GameScreen.textRenderer.setContent(text, 6,
                                320 - GameScreen.textRenderer.countLines(text, 228) * GameScreen.textRenderer.getLineAdvance() >> 1,
                                228, GameScreen.textRenderer.countLines(text, 228));
                    }
                    confirmShowing = true;
                    return;
                }
            } else if (GameScreen.isKeyPressed(262144)) {
                itemCursor = 0;
                subMenuOpen = false;
            }
        }
    }

    /**
     * Dims a centred band (lines + 1) line advances tall with the same two-pixel grid as the menu,
     * edges it at top and at 320 - top, and puts button labels at its bottom corners; -1 skips a
     * label. Three lines at 20 px each give an 80 px band from 120 to 200.
     */
    private static void drawPopup(Graphics graphics, String text, int leftKey, int rightKey, int lines) {
        int height = (lines + 1) * GameScreen.textRenderer.getLineAdvance();
        int top = 320 - height >> 1;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        for (int i = 0; i < 121; i++) {
            graphics.drawLine(0 + (i << 1), top, 0 + (i << 1), top + height);
        }
        for (int i = 0; i < height / 2 + 1; i++) {
            graphics.drawLine(0, top + 2 * i, 240, top + 2 * i);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(4144959);
        int edge = top;
        graphics.drawLine(0, edge, 240, edge);
        graphics.drawLine(0, edge - 2, 240, edge - 2);
        graphics.drawLine(0, 320 - edge, 240, 320 - edge);
        graphics.drawLine(0, 320 - edge + 2, 240, 320 - edge + 2);
        graphics.setColor(10132122);
        graphics.drawLine(0, edge - 1, 240, edge - 1);
        graphics.drawLine(0, 320 - edge + 1, 240, 320 - edge + 1);
        if (leftKey != -1) {
            GameScreen.textRenderer.drawOutlinedString(graphics, GameScreen.buttonLabels[leftKey], 16777215, 7820310, 4,
                    top + height - TextPager.lineHeight, 0, false);
        }
        if (rightKey != -1) {
            GameScreen.textRenderer.drawOutlinedString(graphics, GameScreen.buttonLabels[rightKey], 16777215, 7820310,
                    240 - GameScreen.textRenderer.measureWidth(GameScreen.buttonLabels[rightKey]) - 4,
                    top + height - TextPager.lineHeight, 0, false);
        }
    }

    /**
     * Draws the three sub-menu entries 24 px apart with a marker on the current one, then the
     * player's money beside a coin sprite made on first use at (82, 130).
     */
    private static void drawSubMenu(Graphics graphics) {
        drawMenuHeader(graphics, -1);
        for (int i = 0; i < 3; i++) {
            if (anims[14] != null) {
                anims[14].drawPart(120, 198 + i * 24, false, false, i, graphics);
                if (i == subMenuIndex) {
                    anims[13].drawPart(165, 198 + i * 24 + 8, false, false, 24, graphics);
                }
            }
        }
        if (moneySprite == null) {
            moneySprite = createSprite(5, 17, 5, 20992, 33280);
        }
        moneySprite.draw(0, 0, graphics);
        anims[13].drawPart(115, 120, false, false, 25, graphics);
        String money = "" + playerData[0];
        for (int i = 0; i < money.length(); i++) {
            char digit = money.charAt(i);
            anims[8].drawPart(145 + i * 15, 128, false, false, Integer.parseInt(String.valueOf(digit)) + 9, graphics);
        }
    }

    /**
     * True when the actor's current frame is one of 30, 33, 34, 38, 39, 40 or 42.
     */
    public static final boolean isSpecialMotion(Actor actor) {
        int action;
        if ((action = actor.frame) != 30 && action != 33 && action != 34 && action != 38 && action != 39 && action != 40
                && action != 42) {
            return false;
        }
        return true;
    }

    /**
     * Same test as isSpecialMotion: true for frames 30, 33, 34, 38, 39, 40 and 42.
     */
    public static final boolean hasSpecialMotion(Actor actor) {
        int action;
        if ((action = actor.frame) != 30 && action != 33 && action != 34 && action != 38 && action != 39 && action != 40
                && action != 42) {
            return false;
        }
        return true;
    }

    /**
     * Draws the frame's world layers in order: scene actors sorted by animId, wave enemies, solid
     * pool, effects, then the combo counter. Each is drawn relative to the camera.
     */
    private static void drawSprites(Graphics graphics) {
        // insertion sort by depth
        drawCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if (sprites[i] != null && ((actor = sprites[i]).isOnScreen() || actor.category == 4)) {
                int pos;
                // The insertion point is the first entry with an equal or larger animId, so among
                // equal ids a later actor goes in front and is drawn first, under earlier ones:
                // A(5) then B(5) draws B, then A.
                for (pos = 0; pos < drawCount && drawList[pos].animId < actor.animId; pos++) {}
                for (int j = drawCount; j > pos; j--) {
                    drawList[j] = drawList[j - 1];
                }
                drawList[pos] = actor;
                drawCount++;
            }
        }
        for (int i = 0; i < drawCount; i++) {
            drawList[i].draw(cameraX, cameraY, graphics);
        }
        if (heroMode) {
            for (int i = 0; i < 20; i++) {
                if (waveEnemies[i] != null) {
                    if (waveEnemies[i].isOnScreen()) {
                        try {
                            waveEnemies[i].draw(cameraX, cameraY, graphics);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // Off-screen wave enemies are still stepped so they keep moving while not
                        // drawn.
                        waveEnemies[i].step();
                    }
                }
            }
        }
        for (int i = 0; i < 10; i++) {
            if (solidActors[i] != null) {
                solidActors[i].draw(cameraX, cameraY, graphics);
            }
        }
        for (int i = 0; i < 50; i++) {
            if (effects[i] != null) {
                effects[i].draw(cameraX, cameraY, graphics);
            }
        }
        // Combo digits are laid right to left, ending 6 px left of the combo sprite and 24 px
        // apart, using parts 27 to 36. They jitter while the player attacks.
        if (comboCount > 1) {
            char[] digits;
            int length = (digits = ("" + comboCount).toCharArray()).length;
            for (int i = 0; i < length; i++) {
                int digit = Integer.parseInt(String.valueOf(digits[i]));
                comboSprite.sprite.drawPart((comboSprite.posX >> 8) - 6 - (length - i) * 24,
                        (comboSprite.posY >> 8) + 8 + (Actor.isAttacking() ? GameScreen.randomRange(-5, 5) : 0), false,
                        false, digit + 27, graphics);
            }
            comboSprite.draw(0, 0, graphics);
        }
    }

    /**
     * animNeeded is made once and kept, but anims is replaced on each call, dropping every loaded
     * animation reference.
     */
    public static final void initAnims() {
        if (animNeeded == null) {
            animNeeded = new int[35];
        }
        anims = new SeedAnimation[35];
    }

    /**
     * Returns null, with a console message, for indices outside 0..34.
     */
    public static final SeedAnimation getAnim(int index) {
        if (index < 35 && index >= 0) {
            return anims[index];
        }
        System.out.println("ERROR : anim index [" + index + "] is out of range");
        return null;
    }

    /**
     * World map sprites: header at (119, 0) and body at (119, 159), in fixed point.
     */
    private static void createMapSprites() {
        mapHeaderSprite = createSprite(12, 1, 12, 30464, 0);
        mapBodySprite = createSprite(12, 0, 12, 30464, 40704);
    }

    /**
     * Fills each Actor from its scene record and sorts out special actors. Category 29 kind 1
     * actors with flags[2] become deferred; in hero mode the last category 5 kind 23 or 13 actor
     * becomes the guard. Then the player is put at a door if one was asked for and the camera is
     * centred on the player. The scene bytes are dropped at the end, so it can run only once per
     * parseScene.
     */
    private static void spawnStage() {
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if ((actor = sprites[i]) != null) {
                // The shared effect, HUD, portrait and item-cursor sprites are rebuilt when the
                // player record is reached, so a scene without a player record leaves them from
                // before.
                if (actor == player) {
                    Actor.warnFx = createSprite(9, 0, 9, 0, 0);
                    Actor.shieldFx = createSprite(10, 0, 10, 0, 0);
                    Actor.burnFx = createSprite(11, 0, 11, 0, 0);
                    Actor.healFx = createSprite(34, 0, 34, 0, 0);
                    comboSprite = createSprite(8, 5, 8, 74240, 30720);
                    hudSprite = createSprite(8, 0, 8, 1024, 1024);
                    statusPortrait = createSprite(0, 0, 0, 30720, 46080);
                    hpEffectSprite = createSprite(8, 6, 8, 0, 0);
                    itemCursorSprite = createSprite(13, 12, 13, itemPositions[0] << 8, itemPositions[1] << 8);
                }
                actor.reset();
                actor.loadFromBytes(sceneData, actorOffsets[i]);
                // Ground-bound categories are snapped vertically with checkWallY before play
                // starts.
                if (actor.category == 0 || actor.category == 3 || actor.category == 15 || actor.category == 1
                        || actor.category == 5 && (actor.kind == 23 || actor.kind == 13)) {
                    actor.checkWallY(1, true);
                }
                if (actor.category == 29 && actor.kind == 1 && actor.flags[2]) {
                    // Past ten, the actor is logged and still removed from sprites.
                    if (deferredCount >= 10) {
                        System.out.println("Out Of Arrary");
                    } else {
                        deferredActors[deferredCount] = actor;
                        deferredCount++;
                    }
                    sprites[i] = null;
                }
                if (heroMode && actor.category == 5 && (actor.kind == 23 || actor.kind == 13)) {
                    if (guardActor != null) {
                        guardActor.kill();
                        guardActor = null;
                    }
                    guardActor = actor;
                }
            }
        }
        actorOffsets = null;
        sceneData = null;
        if (placeAtDoor) {
            for (int i = 0; i < sprites.length; i++) {
                Actor actor;
                if ((actor = sprites[i]) != null) {
                    // In chapter 0 scene 7 the entry door has params 0 and 2. Elsewhere it is the
                    // door with params 0 and 0 whose params[3] is one above the new scene. The
                    // match sets player position and flags, disarms the door so it does not fire
                    // at once, and ends the loop.
                    if (stage[0] == 0 && stage[1] == 7) {
                        if (actor.category == 2 && actor.params[0] == 0 && actor.params[1] == 2) {
                            player.posX = actor.posX;
                            player.posY = actor.posY;
                            player.flags[0] = true;
                            actor.triggered = false;
                            actor.armed = false;
                            placeAtDoor = false;
                            i = sprites.length;
                        }
                    } else if (actor.category == 2 && actor.params[0] == 0 && actor.params[1] == 0
                            && actor.params[3] - stage[1] == 1) {
                        player.posX = actor.posX;
                        player.posY = actor.posY;
                        player.flags[0] = true;
                        actor.triggered = false;
                        actor.armed = false;
                        placeAtDoor = false;
                        i = sprites.length;
                    }
                }
            }
        }
        // Same target as updateCamera without focus or offsets, clamped to the map, so the first
        // frame starts in place.
        int startX = (player.posX >> 8) - 120;
        int startY = (player.posY >> 8) - 210;
        if (startX < 0) {
            startX = 0;
        }
        if (startX > (SceneRenderer.mapWidth << 4) - 240) {
            startX = (SceneRenderer.mapWidth << 4) - 240;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (startY > (SceneRenderer.mapHeight << 4) - 320) {
            startY = (SceneRenderer.mapHeight << 4) - 320;
        }
        cameraX = startX;
        cameraY = startY;
        focusActor = null;
        player.move(true);
        System.gc();
    }

    /**
     * Drops every animation except the slots all scenes share (0, 5, 6, 8 to 12, 19, 20, 32 to
     * 34), unloads the map and releases all actors.
     */
    private static void releaseStage() {
        if (anims != null) {
            for (int i = 0; i < anims.length; i++) {
                // keep the animations shared by every scene
                if (anims[i] != null && i != 19 && i != 20 && i != 12 && i != 33 && i != 0 && i != 8 && i != 6
                        && i != 9 && i != 10 && i != 11 && i != 34 && i != 5 && i != 32) {
                    anims[i].image = null;
                    anims[i] = null;
                }
            }
        }
        SceneRenderer.unload();
        releaseActors();
    }

    /**
     * The player is handed to Actor.swapStats before the array is dropped. Every pool is
     * emptied, and actorCount drops to 0.
     */
    private static void releaseActors() {
        // Done while the player reference is still valid, before the loop below kills it.
        if (player != null) {
            Actor.swapStats(true, player);
        }
        if (sprites != null) {
            for (int i = 0; i < actorCount; i++) {
                if (sprites[i] != null) {
                    sprites[i].kill();
                    sprites[i] = null;
                }
            }
            sprites = null;
        }
        if (drawList != null) {
            // drawList holds the same actors as sprites, so its entries are only cleared, not
            // killed again.
            for (int i = 0; i < drawList.length; i++) {
                if (drawList[i] != null) {
                    drawList[i] = null;
                }
            }
            drawList = null;
        }
        if (deferredActors != null) {
            for (int i = 0; i < deferredActors.length; i++) {
                if (deferredActors[i] != null) {
                    deferredActors[i].kill();
                    deferredActors[i] = null;
                }
            }
            deferredActors = null;
        }
        if (moneySprite != null) {
            moneySprite.kill();
            moneySprite = null;
        }
        player = null;
        comboSprite = null;
        Actor.resetStatics();
        SceneRenderer.releaseTileData();
        actorCount = 0;
        actorOffsets = null;
        sceneData = null;
        if (actorRects != null) {
            for (int i = 0; i < actorRects.length; i++) {
                actorRects[i] = null;
            }
            actorRects = null;
        }
        for (int i = 0; i < 50; i++) {
            if (effects[i] != null) {
                effects[i].kill();
                effects[i] = null;
            }
        }
        for (int i = 0; i < 10; i++) {
            if (solidActors[i] != null) {
                solidActors[i].kill();
                solidActors[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Starts loading screen 7 for a new chapter and scene. Moving to a lower scene in the same
     * chapter asks spawnStage to put the player at a door: from (1, 3) to (1, 2) the player starts
     * at the door to scene 3. Negative values reload the current stage.
     */
    public static final void setStage(int chapter, int scene) {
        if (chapter == stage[0]) {
            if (scene < stage[1]) {
                placeAtDoor = true;
            } else {
                placeAtDoor = false;
            }
        } else {
            placeAtDoor = false;
        }
        if (chapter >= 0 && scene >= 0) {
            stage[0] = chapter;
            stage[1] = scene;
        }
        LoadingScreen.begin((byte) 7);
    }

    /**
     * Loads the four story images and texts and sets the text box under the first image. With a
     * 200x120 image the box starts at x 20, y 160 and is 200 px wide, reaching the bottom less one
     * line height.
     */
    public final void initSplash() {
        this.splashIndex = 0;
        this.splashImages = new Image[4];
        for (int i = 0; i < this.splashImages.length; i++) {
            try {
                this.splashImages[i] = GameScreen.loadSeedImage("/surface/" + i + ".seed");
            } catch (Exception ex) {}
        }
        this.splashTexts = GameScreen.store.readTextLines("splash.dat", 4);
        this.splashTicks = 0;
        GameScreen.textRenderer.setScrollingText(this.splashTexts[this.splashIndex], 240 - this.splashImages[0].getWidth() >> 1,
                (this.splashTop << 1) + this.splashImages[0].getHeight(), this.splashImages[0].getWidth(),
                320 - ((this.splashTop << 1) + this.splashImages[0].getHeight() + TextPager.lineHeight));
    }

    /**
     * Moves to the next text page; callers must stop after index 3, and every page uses the first
     * image's size for its box.
     */
    public final void nextSplash() {
        this.splashIndex++;
        this.splashTicks = 0;
        GameScreen.textRenderer.setScrollingText(this.splashTexts[this.splashIndex], 240 - this.splashImages[0].getWidth() >> 1,
                (this.splashTop << 1) + this.splashImages[0].getHeight(), this.splashImages[0].getWidth(),
                320 - ((this.splashTop << 1) + this.splashImages[0].getHeight() + TextPager.lineHeight));
    }

    /**
     * Drops the story images and texts once the splash screens are over.
     */
    public final void releaseSplashBuffers() {
        if (this.splashImages != null) {
            for (int i = 0; i < this.splashImages.length; i++) {
                if (this.splashImages[i] != null) {
                    this.splashImages[i] = null;
                }
            }
        }
        this.splashImages = null;
        this.splashTicks = 0;
        if (this.splashTexts != null) {
            for (int i = 0; i < this.splashTexts.length; i++) {
                this.splashTexts[i] = null;
            }
            this.splashTexts = null;
        }
        System.gc();
    }

    /**
     * Reads "/scene/<chapter>/c<scene>.script" through GameScreen.store. A failure is printed and
     * leaves whatever the last successful parse set up.
     */
    private void loadScript(int chapter, int scene) {
        try {
            parseScene(GameScreen.store.open("/scene/" + chapter + "/c" + scene + ".script", true));
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Reads the whole script into sceneData and builds fresh arrays for actorCount actors. Each
     * record begins with a two-byte length that does not count itself, so a length of 30 puts the
     * next record 32 bytes on. Byte 2 of a record is its animation index, 0 for the player.
     */
    private static void parseScene(int length) {
        sceneData = new byte[length];
        GameScreen.store.read(sceneData, 0, length);
        actorRects = new int[actorCount = DataStore.readShort(sceneData, 0)][];
        actorOffsets = new int[actorCount];
        sprites = new Actor[actorCount];
        drawList = new Actor[actorCount];
        deferredCount = 0;
        tickCount = 0;
        deferredActors = new Actor[10];
        int offset = 2;
        for (int i = 0; i < actorCount; i++) {
            actorOffsets[i] = offset;
            sprites[i] = new Actor();
            if (sceneData[offset + 2] == 0) {
                player = sprites[i];
            }
            actorRects[i] = new int[4];
            actorRects[i][0] = DataStore.readShort(sceneData, offset + 10);
            actorRects[i][1] = DataStore.readShort(sceneData, offset + 12);
            actorRects[i][2] = DataStore.readShort(sceneData, offset + 14);
            actorRects[i][3] = DataStore.readShort(sceneData, offset + 16);
            offset += 2 + DataStore.readShort(sceneData, offset);
        }
        // Marks each actor's animation for the loading phase. That byte must lie from 0 to 34.
        for (int i = 0; i < actorCount; i++) {
            animNeeded[sceneData[actorOffsets[i] + 2]] = 1;
        }
        GameScreen.store.close();
    }

    /**
     * Returns the last list entry whose type equals id, or null when none does.
     */
    public static final SeedAnimation findAnim(int id, SeedAnimation[] list) {
        SeedAnimation found = null;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && id == list[i].type) {
                found = list[i];
            }
        }
        return found;
    }

    /**
     * Kills the wave's enemies and clears its counters. A full reset also removes the guard and
     * restarts from wave 0 with survivalCounter at 0.
     */
    public static final void resetWave(boolean full) {
        killCount = 0;
        spawnedCount = 0;
        spawnTimer = 0;
        radarBlink = 0;
        for (int i = 0; i < 20; i++) {
            if (waveEnemies[i] != null) {
                waveEnemies[i].kill();
                waveEnemies[i] = null;
            }
        }
        if (full) {
            if (guardActor != null) {
                guardActor.kill();
                guardActor = null;
            }
            wave = 0;
            survivalCounter = 0;
        }
    }

    public static final void removeWaveEnemy(Actor enemy) {
        if (enemy == null) {
            return;
        }
        for (int i = 0; i < 20; i++) {
            if (waveEnemies[i] == enemy) {
                waveEnemies[i].kill();
                waveEnemies[i] = null;
                return;
            }
        }
    }

    /**
     * Starts the shared popup with the one-based wave number. It enters at 240 plus its width and
     * stops 6 px from the right edge, stepping a fifth of the distance: 60 px of text starts at
     * 300, stops at 174 and steps 25 px.
     */
    public static final void showWaveBanner() {
        StageDialog banner = GameScreen.taskLoader;
        StageDialog.popupActive = true;
        banner.popupText = "\u7b2c " + (wave + 1) + " \u6ce2\u5077?";
        banner.popupX = 240 + GameScreen.textRenderer.measureWidth(banner.popupText);
        banner.popupY = 150;
        banner.popupTimer = 0;
        banner.popupTargetX = 240 - GameScreen.textRenderer.measureWidth(banner.popupText) - 6;
        banner.popupStep = (240 + GameScreen.textRenderer.measureWidth(banner.popupText) - banner.popupTargetX) / 5;
    }

    private static boolean allWavesDone() {
        if (wave >= 40) {
            return true;
        }
        return false;
    }

    /**
     * Loads the three monster animations once or drops them. An exception stops the loop, so later
     * entries may stay unloaded.
     */
    public static final void loadMonsterAnims(boolean load) {
        try {
            for (int i = 0; i < 3; i++) {
                if (load) {
                    if (monsterAnims[i] == null) {
                        monsterAnims[i] = new SeedAnimation();
                        monsterAnims[i].loadDisabled = true;
                        monsterAnims[i].load(monsterAnimPaths[i]);
                        monsterAnims[i].loadImage(monsterSeedPaths[i]);
                    }
                } else if (monsterAnims[i] != null) {
                    monsterAnims[i].image = null;
                    monsterAnims[i] = null;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * 25 points per wave reached, with a floor of 1: wave 0 scores 1 and wave 3 scores 75.
     */
    public static final int getSurvivalScore() {
        int score;
        if ((score = wave * 25) == 0) {
            score = 1;
        }
        return score;
    }

    /**
     * Fills the text page for state 7, with the score and the best score at byte 71, or the
     * follow-up text for state 8, and switches to that state.
     */
    public static final void showScoreScreen(boolean submitted) {
        if (submitted) {
            String text = "\u672c\u6b21?\u5206 : " + getSurvivalScore() + "*\u6700\u597d\u6210? : " + readBits(71, 4)
                    + "*\u60a8\u53ef\u4ee5\u514d?\u4e0a?QQ\u6e38??\u5206,?\u4e0e\u6392\u540d\u4e0e\u6e38?\u7684\u5176\u4ed6\u73a9\u5bb6\u548cQQ\u597d\u53cb?\u884c\u6311??\u6709\u673a??\u5f97\u6e38???!?\u5165\u6e38???\u67e5\u770b\u66f4\u591a??PK??";
            GameScreen.textRenderer.setContent(text, 24, 24, 192, GameScreen.textRenderer.getLinesForHeight(272));
            state = 7;
            return;
        }
        GameScreen.textRenderer.setContent(
                "\u60a8\u53ef\u4ee5?\u5165?\u60c5\u6a21\u5f0f,\u63d0\u5347\u89d2\u8272\u7b49?,???\u529b\u6b66\u5668?\u63d0\u5347?\u529b,\u518d?\u6311?\u66f4\u9ad8\u5206?,?\u4e0e?\u7f51PK.",
                24, 24, 192, GameScreen.textRenderer.getLinesForHeight(272));
        state = 8;
    }

    private static void drawScoreScreen(Graphics graphics) {
        drawMenuHeader(graphics, -1);
        String waveLine = "?\u524d??\u6ce2? :  " + wave;
        String scoreLine = "?\u524d\u6311??\u5206 :  " + getSurvivalScore();
        String counterLine = "?\u524d??? :  " + survivalCounter;
        String[] lines = {"\u5206???", waveLine, counterLine, scoreLine};
        for (int i = 0; i < lines.length; i++) {
            int x = 240 - GameScreen.textRenderer.measureWidth(lines[i]) >> 1;
            GameScreen.textRenderer.drawOutlinedString(graphics, lines[i], 16747017, 2164480, x, 40 + i * 24, 0, true);
        }
        GameScreen.drawSoftKeys(null, 4, 6, graphics);
        if (GameScreen.isKeyPressed(393216)) {
            if (GameScreen.isKeyPressed(131072)) {
                int best = readBits(71, 4);
                int score = getSurvivalScore();
                // The best score is written and stored only when beaten, so a lower run leaves the
                // record untouched.
                if (best < score) {
                    writeBits(score, 71, 4);
                    saveRecord(true);
                }
                showScoreScreen(true);
                return;
            }
            showScoreScreen(false);
        }
    }
}
