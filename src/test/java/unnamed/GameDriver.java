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

    void stop() {
        h.stop();
    }

    /** Starts the game with its portal settings pointing at a stand-in on 127.0.0.1:portalPort. */
    static GameDriver start(int portalPort) {
        return new GameDriver(new EmulatorHarness(JJSeedKuba.class)
                .property("PortalUrl", "http://127.0.0.1:" + portalPort + "/portal")
                .property("PortalProxy", "127.0.0.1:" + portalPort).start());
    }
}
