package unnamed;

import java.lang.reflect.Field;

/** Steps the portal tests share: the title menu, the challenge mode, and the game's network state. */
final class PortalSteps {
    private PortalSteps() {
    }


    /** From the title: starts the challenge mode (entry 10) and waits for play. */
    static void toChallengePlay(GameDriver d) {
        d.selectMenu(10);
        d.h.waitUntil("challenge play", 30000,
                () -> GameScreen.screenState == 2 && !LoadingScreen.busy && GameState.state == 0);
    }

    /** Holds a key over a few frames, as the pause screen's "any key" needs. */
    static void hold(GameDriver d, int key) {
        d.h.press(key);
        d.h.pause(250);
        d.h.release(key);
        d.h.pause(100);
    }

    /** Leaves the pause screen that the game shows after the SDK's screen gave the display back. */
    static void resume(GameDriver d) {
        d.h.waitUntil("game shown again", 10000, () -> d.h.current() instanceof GameScreen);
        d.h.waitUntil("pause screen", 5000, () -> GameScreen.screenState == 4);
        hold(d, GameDriver.FIRE);
        d.h.waitUntil("resumed", 5000, () -> GameScreen.screenState != 4);
    }


    /** The last {code, text} the game read from the SDK. */
    static String[] networkResult() {
        return GameDriver.field(GameScreen.class, null, "networkResult");
    }

    static boolean networkFailed() {
        return GameDriver.<Boolean>field(GameScreen.class, null, "networkFailed");
    }
}
