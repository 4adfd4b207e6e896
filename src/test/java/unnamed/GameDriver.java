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
        h.waitUntil("sound prompt", 20000, () -> GameScreen.screenState == 0 && game().menu.currentStage == 2);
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
        GameScreen.screenState = -1;
        h.waitUntil("game loop ended", 5000, h::destroyed);
        h.stop();
    }

    /** From the start to the title's main menu (sound off), the opening over and no page open. */
    GameDriver toMainMenu() {
        return toMainMenu(false);
    }

    GameDriver toMainMenu(boolean sound) {
        toTitle(sound);
        h.waitUntil("main menu", 20000, () -> game().mapView.state == 1 && !game().mapView.menuOpen);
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
        for (int i = 0; i < 10 && game().mapView.currentMenu != 1; i++) h.key(UP);
        h.key(FIRE);
        if (GameState.saveExists) {
            h.waitUntil("new-game confirm", 10000, () -> game().mapView.menuOpen && game().animDone);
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
}
