package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/** Steps the world-map, menu, save and death tests share inside a scene of (0,7). */
final class PlaySteps {
    private PlaySteps() {
    }


    /** Puts the player on the floor at x (pixels) with the camera on it, as a long walk would. */
    static void placePlayer(GameDriver d, int x) {
        d.onGameThread(() -> {
            GameState.player.posX = x << 8;
            GameState.updateCamera(true);
        });
    }

    /** Holds RIGHT until cond holds. */
    static void walkRightUntil(GameDriver d, String what, java.util.function.BooleanSupplier cond) {
        d.h.press(GameDriver.RIGHT);
        try {
            d.h.waitUntil(what, 20000, cond);
        } finally {
            d.h.release(GameDriver.RIGHT);
        }
    }

    /** Waits until the window the game is opening has finished its animation and takes keys. */
    static void windowOpen(GameDriver d) {
        d.h.waitUntil("window open", 5000, () -> d.game().animDone);
    }

    /** Walks from just before the save point (x 580 in (0,7)) onto it and answers its prompt with yes. */
    static void saveAtSavePoint(GameDriver d) {
        placePlayer(d, 540);
        walkRightUntil(d, "save prompt", () -> GameState.savePromptShowing);
        windowOpen(d);
        d.h.key(GameDriver.SOFT_LEFT);
        d.h.waitUntil("saved", 5000, () -> !GameState.savePromptShowing && GameState.saveExists);
    }

    /** With 1 HP left, walks into the first monster of (0,7) (x 670) until cond holds. */
    static void dieAtMonster(GameDriver d, java.util.function.BooleanSupplier cond) {
        d.onGameThread(() -> GameState.player.stats[6] = 1);
        placePlayer(d, 630);
        walkRightUntil(d, "death", cond);
    }

    static void waitTitle(GameDriver d) {
        d.h.waitUntil("title", 30000, () -> GameScreen.screenState == 1 && !LoadingScreen.busy && d.game().titleScreen.state == 1);
    }

    /** Money as the HUD shows it (GameState.playerData[0]). */
    static int money() {
        return ((int[]) GameDriver.field(GameState.class, null, "playerData"))[0];
    }

}
