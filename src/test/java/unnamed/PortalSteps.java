package unnamed;

import java.lang.reflect.Field;

/** Steps the portal tests share: the title menu, the challenge mode, and the game's network state. */
final class PortalSteps {
    private PortalSteps() {
    }

    /** From the title: waits for the menu, moves the cursor to entry id and selects it. */
    static void selectMenu(GameDriver d, int id) {
        d.h.waitUntil("main menu", 20000, () -> d.game().mapView.state == 1 && !d.game().mapView.menuOpen);
        for (int i = 0; i < 12 && d.game().mapView.currentMenu != id; ++i) {
            d.h.key(GameDriver.DOWN);
            d.h.pause(150);
        }
        if (d.game().mapView.currentMenu != id) throw new AssertionError("menu entry " + id + " not reached");
        d.h.key(GameDriver.FIRE);
    }

    /** From the title: starts the challenge mode (entry 10) and waits for play. */
    static void toChallengePlay(GameDriver d) {
        selectMenu(d, 10);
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

    /** A static field of owner, or with target an instance field. */
    static <T> T field(Class<?> owner, String name) {
        return field(owner, null, name);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> owner, Object target, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last {code, text} the game read from the SDK. */
    static String[] networkResult() {
        return field(GameScreen.class, "networkResult");
    }

    static boolean networkFailed() {
        return PortalSteps.<Boolean>field(GameScreen.class, "networkFailed");
    }
}
