package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

/**
 * Job 11: in the timed scene (2,1) the talk at the boss starts a countdown (dialog page 12 sets
 * timerPaused); at zero the run ends on the continue prompt.
 */
public class TimedSceneTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    private static Field timerField(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void countdownEndsTheRunAtZero() throws Exception {
        d = GameDriver.start().newGame();
        EmulatorHarness h = d.h;
        // Put the player in (2,1) through the game's own load for it (loading mode 11, which
        // dialog page 11 starts after its cutscene).
        Display.getDisplay(h.midlet()).callSerially(() -> LoadingScreen.begin((byte) 11));
        h.waitUntil("load starts", 5000, () -> LoadingScreen.busy);
        h.waitUntil("timed scene", 30000, () -> !LoadingScreen.busy && GameState.stage[0] == 2 && GameState.stage[1] == 1);
        h.pause(500);
        assertFalse("no countdown before the talk", GameState.timerRunning);

        h.press(GameDriver.RIGHT);                                      // walk into event zone 12
        h.waitUntil("talk at the boss", 10000, () -> GameState.dialogOpen && GameScreen.dialog.pageId == 12);
        h.release(GameDriver.RIGHT);
        for (int i = 0; i < 40 && !GameState.timerRunning; i++) {
            h.pause(200);
            h.key(GameDriver.FIRE);
        }
        h.waitUntil("countdown runs", 5000, () -> GameState.timerRunning);
        Field timeLeft = timerField("timeLeft");
        h.waitUntil("counting down", 4000, () -> {
            try {
                return timeLeft.getLong(null) < 60;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("play goes on while counting", 0, GameState.state);

        // Skip the rest of the minute: the countdown subtracts the elapsed seconds from the limit, so
        // a limit of the seconds already elapsed reaches zero on the next frame. Set between frames.
        // What the first look between frames after the countdown stopped sees: loading, and 0 s left.
        Field timeLimit = timerField("timeLimit");
        long[] atEnd = { -1, -1 };  // loading (1 or 0), seconds left
        h.waitUntil("time up", 15000, () -> {
            d.onGameThread(() -> {
                try {
                    if (GameState.timerRunning) timeLimit.setLong(null, timeLimit.getLong(null) - timeLeft.getLong(null));
                    else if (atEnd[0] < 0) {
                        atEnd[1] = timeLeft.getLong(null);
                        atEnd[0] = LoadingScreen.busy ? 1 : 0;
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            });
            return atEnd[0] >= 0;
        });
        assertEquals("the run ends through the loading screen", 1, atEnd[0]);
        assertEquals(0L, atEnd[1]);
        assertTrue("ended by the clock, not by a hit", GameState.player.stats[6] > 0);
        h.waitUntil("continue prompt", 10000, () -> GameState.state == 5);
        assertEquals("a new countdown starts from 60 s", 60L, timeLimit.getLong(null));
    }
}
