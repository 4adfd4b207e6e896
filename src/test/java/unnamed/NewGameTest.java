/*
 * Starts a new game from the main menu with no save, checks that each of the four intro pages is
 * shown in order and left with the right soft key, then that the first scene is stage (0,7) with
 * the player placed and the map-name banner showing and then hiding. GameState fields are read by
 * reflection, with a null owner for static fields and the town view object for instance fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Job 3: new game shows four intro pages, then the first scene (0,7) with its map-name banner. */
public class NewGameTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    /**
     * Owner is the object to read from, or null for a static field.
     */
    private static Object field(String name, Object owner) {
        try {
            Field f = GameState.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void newGameShowsFourIntroPagesThenTheFirstSceneWithItsBanner() {
        d = GameDriver.start().toMainMenu();
        EmulatorHarness h = d.h;
        // With nothing saved, the cursor starts on 'new game' (entry 1).
        assertEquals(1, d.game().titleScreen.currentMenu);
        h.key(GameDriver.FIRE);
        for (int page = 0; page < 4; page++) {
            // A final copy of page for the lambda to capture.
            final int p = page;
            h.waitUntil("intro page " + page, 20000, () -> GameScreen.screenState == 2 && GameState.state == 4
                    && !LoadingScreen.busy && (Integer) field("splashIndex", d.game().townView) == p);
            h.key(GameDriver.SOFT_RIGHT);
        }
        h.waitUntil("first scene", 30000, () -> GameState.state == 0 && !LoadingScreen.busy);
        assertEquals(0, GameState.stage[0]);
        assertEquals(7, GameState.stage[1]);
        assertTrue("the player is placed", GameState.player != null);
        // mapNameShowing is static, mapNameImage belongs to the town view object; the banner needs
        // both.
        assertTrue("the map-name banner shows", (Boolean) field("mapNameShowing", null) && field("mapNameImage", d.game().townView) != null);
        h.waitUntil("banner slides away", 10000, () -> !(Boolean) field("mapNameShowing", null));
    }
}
