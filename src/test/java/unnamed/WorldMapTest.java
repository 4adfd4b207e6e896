/*
 * Walks a new game to the world-map door and picks areas on the map with keys. It reads the
 * private cursor, message and banner fields through GameDriver.field. Each helper waits on
 * PlaySteps.windowOpen before sending a key. The test checks the message for the current area, the
 * refusal and the lack of travel for a locked area, the trip to area 1 once it is unlocked, and
 * the trip back through the door of (0,0).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

/** Job 7: the world map, opened by the door at x 840 of (0,7); area 0 is (0,7), area 1 is (0,0). */
public class WorldMapTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    /**
     * areaCursor is static, so no instance is passed. The boxed value is cast to Integer and
     * unboxed.
     */
    private static int cursor() {
        return (Integer) GameDriver.field(GameState.class, null, "areaCursor");
    }

    private String message() {
        // areaMessage is read from the townView object rather than statically.
        return (String) GameDriver.field(GameState.class, d.game().townView, "areaMessage");
    }

    private void move(int key, int area) {
        PlaySteps.windowOpen(d);
        d.h.key(key);
        // Waits until the cursor lands on the expected area. A key that leaves it elsewhere ends
        // the test at the time limit.
        d.h.waitUntil("cursor on area " + area, 5000, () -> cursor() == area);
    }

    private void select() {
        PlaySteps.windowOpen(d);
        d.h.key(GameDriver.FIRE);
    }

    private void closeMessage() {
        PlaySteps.windowOpen(d);
        d.h.key(GameDriver.FIRE);  // any key closes it
        // areaMessageShown is static and boolean; the wait ends once it turns false.
        d.h.waitUntil("message closed", 5000, () -> !(Boolean) GameDriver.field(GameState.class, null, "areaMessageShown"));
    }

    @Test
    public void lockedAreaSaysSoAndAnUnlockedOneIsReached() {
        d = GameDriver.start().newGame();
        // 800 is left of the door at x 840, so walking right reaches it.
        PlaySteps.placePlayer(d, 800);
        PlaySteps.walkRightUntil(d, "world map", () -> GameState.state == 3);
        while (cursor() != 0) move(GameDriver.UP, 0);  // the cursor is kept from an earlier visit

        select();
        d.h.waitUntil("message", 5000, () -> message() != null);
        // Picking the area the player already stands in shows system string 14.
        assertEquals("the current area", GameScreen.systemStrings[14], message());
        closeMessage();

        move(GameDriver.DOWN, 1);  // area 1, locked in a new game
        select();
        // Waits for string 13 itself rather than any message, because areaMessage could still hold
        // the earlier string 14 after the close.
        d.h.waitUntil("message", 5000, () -> GameScreen.systemStrings[13].equals(message()));
        // The pause gives a load time to start before the test checks that none did. The area
        // stays at (0,7).
        d.h.pause(300);
        assertFalse("no travel", LoadingScreen.busy);
        assertEquals(3, GameState.state);
        assertEquals(7, GameState.stage[1]);
        closeMessage();

        GameState.unlockArea(1);  // as the second task's progress does
        select();
        d.h.waitUntil("area 1 loaded", 30000, () -> GameState.stage[0] == 0 && GameState.stage[1] == 0
                && GameState.state == 0 && !LoadingScreen.busy && GameState.player != null);
        assertNotNull("map-name banner of area 1", GameDriver.field(GameState.class, d.game().townView, "mapNameImage"));

        // and back: the map door of (0,0) at x 100, area 0 is open from the start
        PlaySteps.placePlayer(d, 80);
        PlaySteps.walkRightUntil(d, "world map", () -> GameState.state == 3);
        // The cursor is kept from the pick of area 1, so one UP reaches area 0.
        move(GameDriver.UP, 0);
        select();
        d.h.waitUntil("area 0 loaded", 30000, () -> GameState.stage[0] == 0 && GameState.stage[1] == 7
                && GameState.state == 0 && !LoadingScreen.busy);
    }
}
