package unnamed;

/** Steps of a player's way through the game, shared by the tests. */
final class GameDriver {
    static final int UP = EmulatorHarness.UP, DOWN = EmulatorHarness.DOWN, LEFT = EmulatorHarness.LEFT,
            RIGHT = EmulatorHarness.RIGHT, FIRE = EmulatorHarness.FIRE,
            SOFT_LEFT = EmulatorHarness.SOFT_LEFT, SOFT_RIGHT = EmulatorHarness.SOFT_RIGHT;

    final EmulatorHarness h;

    GameDriver(EmulatorHarness h) {
        this.h = h;
    }

    static GameDriver start() {
        return new GameDriver(new EmulatorHarness(JJSeedKuba.class)
                .property("PortalUrl", "http://127.0.0.1:8765/portal")
                .property("PortalProxy", "127.0.0.1:8765").start());
    }

    GameScreen game() {
        return (GameScreen) h.current();
    }

    /** Waits for the sound prompt after the logos. */
    GameDriver toSoundPrompt() {
        h.waitUntil("sound prompt", 20000, () -> GameScreen.screenState == 0 && game().introSequence.currentStage == 2);
        return this;
    }

    /** Answers the sound prompt, then waits for the title with no load running. */
    GameDriver toTitle(boolean sound) {
        toSoundPrompt();
        h.key(sound ? SOFT_LEFT : SOFT_RIGHT);
        h.waitUntil("title", 20000, () -> GameScreen.screenState == 1 && !LoadingScreen.busy);
        return this;
    }

    /** Ends the game loop as the game's own exit does, so no loop of this run outlives the test. */
    void stop() {
        h.waitUntil("game loop ended", 5000, () -> {
            GameScreen.screenState = -1;  // again, should a load under way have set it back
            return h.destroyed();
        });
        h.stop();
    }

    /** From the start to the title's main menu (sound off), the opening over and no page open. */
    GameDriver toMainMenu() {
        return toMainMenu(false);
    }

    GameDriver toMainMenu(boolean sound) {
        toTitle(sound);
        h.waitUntil("main menu", 20000, () -> game().titleScreen.state == 1 && !game().titleScreen.menuOpen);
        return this;
    }

    /**
     * From the start to the first scene (0,7) of a new game: main menu, 'new game' (confirmed when a
     * save exists), the four intro pages, then the opening dialog paged through and its task panel
     * closed. Ends with the player controllable and no load running.
     */
    GameDriver newGame() {
        return toMainMenu().startNewGame();
    }

    /** newGame() from the main menu on. */
    GameDriver startNewGame() {
        for (int i = 0; i < 10 && game().titleScreen.currentMenu != 1; i++) h.key(UP);
        h.key(FIRE);
        if (GameState.saveExists) {
            h.waitUntil("new-game confirm", 10000, () -> game().titleScreen.menuOpen && game().animDone);
            h.key(SOFT_LEFT);
        }
        for (int page = 0; page < 4; page++) {
            h.waitUntil("intro page " + page, 20000, () -> GameScreen.screenState == 2 && GameState.state == 4 && !LoadingScreen.busy);
            h.key(SOFT_RIGHT);
            h.waitUntil("intro page " + page + " left", 20000, () -> LoadingScreen.busy || GameState.state != 4);
        }
        h.waitUntil("first scene", 30000, () -> GameState.state == 0 && !LoadingScreen.busy && GameState.player != null);
        for (int i = 0; i < 40 && GameScreen.dialog.active; i++) {
            h.key(FIRE);
            h.pause(150);
        }
        h.waitUntil("opening dialog closed", 10000, () -> !GameScreen.dialog.active);
        if (StageDialog.stageDone) {  // the task panel that the opening dialog leaves open
            h.waitUntil("task panel", 10000, () -> game().animDone);
            h.key(SOFT_RIGHT);
            h.waitUntil("task panel closed", 10000, () -> !StageDialog.stageDone);
        }
        return this;
    }

    /** Starts the game with its portal settings pointing at a stand-in on 127.0.0.1:portalPort. */
    static GameDriver start(int portalPort) {
        return new GameDriver(new EmulatorHarness(JJSeedKuba.class)
                .property("PortalUrl", "http://127.0.0.1:" + portalPort + "/portal")
                .property("PortalProxy", "127.0.0.1:" + portalPort).start());
    }

    /**
     * Walks the player (holding RIGHT or LEFT) until it stands within 4 px of x. A save prompt met
     * on the way is declined.
     */
    GameDriver walkTo(int x) {
        for (int tries = 0; tries < 4 && Math.abs((GameState.player.posX >> 8) - x) > 4; tries++) {
            int key = (GameState.player.posX >> 8) < x ? RIGHT : LEFT;
            h.press(key);
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end
                    && (key == RIGHT ? (GameState.player.posX >> 8) < x - 3 : (GameState.player.posX >> 8) > x + 3)) {
                if (GameState.savePromptShowing) {
                    h.release(key);
                    h.key(SOFT_RIGHT);
                    h.press(key);
                }
                h.pause(10);
            }
            h.release(key);
            // settled: an entrance answers UP only once standing (kind 0) is the player's current kind
            h.waitUntil("player stands", 5000, () -> GameState.player.velX == 0 && GameState.player.kind == 0 && Actor.curKind == 0);
        }
        return this;
    }

    /**
     * FIRE on the NPC the player stands at, pages the dialog through with FIRE and closes the task
     * panel it may leave. Returns the speaker shown on each page, in order.
     */
    java.util.List<String> talk() {
        java.util.List<String> speakers = new java.util.ArrayList<String>();
        h.key(FIRE);
        h.waitUntil("dialog", 5000, () -> GameScreen.dialog.active);
        for (int i = 0; i < 60 && GameScreen.dialog.active; i++) {
            String speaker = speaker();
            if (speaker != null && (speakers.isEmpty() || !speakers.get(speakers.size() - 1).equals(speaker + "@" + GameScreen.dialog.lineIndex))) {
                speakers.add(speaker + "@" + GameScreen.dialog.lineIndex);
            }
            h.key(FIRE);
            h.pause(100);
        }
        h.waitUntil("dialog closed", 10000, () -> !GameScreen.dialog.active && !GameState.dialogOpen);
        closeTaskPanel();
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (String s : speakers) names.add(s.substring(0, s.lastIndexOf('@')));
        return names;
    }

    /** Closes the task panel (SOFT_RIGHT) if one is showing. */
    GameDriver closeTaskPanel() {
        if (StageDialog.stageDone) {
            h.waitUntil("task panel", 10000, () -> game().animDone);
            h.key(SOFT_RIGHT);
            h.waitUntil("task panel closed", 10000, () -> !StageDialog.stageDone);
        }
        return this;
    }

    /** The name in the dialog's speaker box (the header of the line being typed). */
    static String speaker() {
        try {
            java.lang.reflect.Field f = DialogPage.class.getDeclaredField("speaker");
            f.setAccessible(true);
            return (String) f.get(GameScreen.dialog);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** NPC x positions in scene (0,7): kind k stands at FIRST_NPC_X + k * NPC_STEP. */
    static final int FIRST_NPC_X = 160, NPC_STEP = 40;

    /** Runs r on the emulator's event thread, between two frames, and waits for it. */
    void onGameThread(Runnable r) {
        javax.microedition.lcdui.Display.getDisplay(h.midlet()).callSerially(r);
        h.sync();
    }

    /** From the title: waits for the main menu, moves the cursor to entry id and selects it. */
    void selectMenu(int id) {
        h.waitUntil("main menu", 20000, () -> game().titleScreen.state == 1 && !game().titleScreen.menuOpen);
        for (int i = 0; i < 12 && game().titleScreen.currentMenu != id; ++i) {
            h.key(DOWN);
            h.pause(150);
        }
        if (game().titleScreen.currentMenu != id) throw new AssertionError("menu entry " + id + " not reached");
        h.key(FIRE);
    }

    /** A field of owner that the tests read or watch: static with target null. */
    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> owner, Object target, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
