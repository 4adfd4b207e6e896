package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/**
 * Job 13: another screen taking the display (as an incoming call does) pauses the game through
 * hideNotify; getting it back resumes through showNotify.
 */
public class PauseTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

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
        GameScreen game = d.game();
        Display.getDisplay(d.h.midlet()).setCurrent(new Form("call"));
        d.h.waitUntil("hidden", 5000, PauseTest::paused);
        d.h.pause(300);
        Display.getDisplay(d.h.midlet()).setCurrent(game);
        d.h.waitUntil("shown", 5000, () -> !paused());
    }

    @Test
    public void pauseShowsThePauseScreenOnTheTitleAndTheGameMenuInPlay() {
        d = GameDriver.start().toMainMenu();
        EmulatorHarness h = d.h;
        interrupt();
        h.pause(500);
        assertEquals("the title waits on the pause screen", 4, GameScreen.screenState);
        h.press(GameDriver.FIRE);  // the pause screen looks at the keys held at a frame
        h.waitUntil("title again", 5000, () -> GameScreen.screenState == 1);
        h.release(GameDriver.FIRE);
        assertEquals("the key only ends the pause", 1, d.game().mapView.currentMenu);

        d.startNewGame();
        interrupt();
        h.waitUntil("in-game menu", 5000, () -> GameState.state == 1);
        assertEquals("play resumes into its menu, not a pause screen", 2, GameScreen.screenState);
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("play again", 5000, () -> GameState.state == 0);
    }
}
