/*
 * Checks that losing the display pauses the game and getting it back resumes it, by two routes.
 * interrupt swaps a Form in and then hands the game canvas back through Display.setCurrent.
 * minimise calls pauseApp and then startApp through MicroEmulator's MIDletAccess. Both helpers
 * wait on GameScreen's private static paused flag, read by reflection. The single test runs both
 * routes first on the title and then in play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 13: another screen taking the display (as an incoming call does) pauses the game through
 * hideNotify, and getting it back resumes through showNotify; the phone pausing the MIDlet
 * (pauseApp, then startApp, as the emulator does on minimise and restore) does the same.
 */
public class PauseTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    /**
     * Reflection errors are rethrown unchecked so the method can serve as a BooleanSupplier in
     * waitUntil.
     */
    private static boolean paused() {
        try {
            Field f = GameScreen.class.getDeclaredField("paused");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private void interrupt() {
        // The canvas is kept before the Form replaces it so the same object can be made current
        // again.
        GameScreen game = d.game();
        Display.getDisplay(d.h.midlet()).setCurrent(new Form("call"));
        d.h.waitUntil("hidden", 5000, PauseTest::paused);
        d.h.pause(300);
        Display.getDisplay(d.h.midlet()).setCurrent(game);
        d.h.waitUntil("shown", 5000, () -> !paused());
    }

    private void minimise() {
        MIDletAccess app = MIDletBridge.getMIDletAccess(d.h.midlet());
        app.pauseApp();
        d.h.waitUntil("MIDlet paused", 5000, PauseTest::paused);
        d.h.pause(300);
        try {
            app.startApp();
        } catch (MIDletStateChangeException e) {
            // startApp's checked exception is turned into a test failure.
            throw new AssertionError(e);
        }
        d.h.waitUntil("MIDlet started again", 5000, () -> !paused());
    }

    @Test
    public void pauseShowsThePauseScreenOnTheTitleAndTheGameMenuInPlay() {
        d = GameDriver.start().toMainMenu();
        EmulatorHarness h = d.h;
        for (Runnable pause : new Runnable[] { this::interrupt, this::minimise }) {
            pause.run();
            h.pause(500);
            // Screen state 4 is the pause screen; on the title every resume stops there.
            assertEquals("the title waits on the pause screen", 4, GameScreen.screenState);
            // press, not key: FIRE stays held until the title is back, so the frame that samples
            // held keys sees it.
            h.press(GameDriver.FIRE);  // the pause screen looks at the keys held at a frame
            h.waitUntil("title again", 5000, () -> GameScreen.screenState == 1);
            h.release(GameDriver.FIRE);
            // currentMenu is still 1, so the key that ended the pause did not also move or pick a
            // menu entry.
            assertEquals("the key only ends the pause", 1, d.game().titleScreen.currentMenu);
        }

        d.startNewGame();
        for (Runnable pause : new Runnable[] { this::interrupt, this::minimise }) {
            pause.run();
            h.waitUntil("in-game menu", 5000, () -> GameState.state == 1);
            // In play, resuming opens the in-game menu (GameState.state 1) on screen state 2.
            // SOFT_RIGHT closes it back to play before the next route.
            assertEquals("play resumes into its menu, not a pause screen", 2, GameScreen.screenState);
            h.key(GameDriver.SOFT_RIGHT);
            h.waitUntil("play again", 5000, () -> GameState.state == 0);
        }
    }
}
