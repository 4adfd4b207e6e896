/*
 * Drives one game from launch to the main menu through GameDriver and its EmulatorHarness. At each
 * step it waits on the game's static state (GameScreen, LoadingScreen, the intro and title
 * objects) or on screenshot pixels, so the steps must pass in the order written. tearDown stops
 * the driver even when a wait or an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** Job 1: splash, logo animation, sound prompt, loading screen with a tip, title opening, main menu. */
public class StartTest {
    private GameDriver d;

    @After
    public void tearDown() {
        // d stays null when GameDriver.start() throws before the assignment, so the check keeps
        // tearDown from failing as well.
        if (d != null) d.stop();
    }

    /** True when some pixel in rows y0..y1 is bright (light text on the dark loading screen). */
    private static boolean brightRows(BufferedImage img, int y0, int y1) {
        // Scans rows y0 up to y1 (y1 excluded) over the first 240 columns, so the image must be at
        // least 240 wide. A pixel counts when both its blue byte and its green byte exceed 0x80,
        // and red is not checked: 0x00C0C0 counts, 0xFF0000 does not.
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < 240; x++)
                if ((img.getRGB(x, y) & 0xFF) > 0x80 && (img.getRGB(x, y) >> 8 & 0xFF) > 0x80) return true;
        return false;
    }

    @Test
    public void startRunsSplashLogoSoundPromptLoadingTipOpeningAndMenu() throws Exception {
        d = GameDriver.start();
        EmulatorHarness h = d.h;
        h.waitUntil("splash", 10000, () -> GameScreen.screenState == 0 && d.game().introSequence.currentStage == 1);
        // The mask drops the alpha byte, so only the RGB of pixel (2,2) is compared.
        h.waitUntil("splash on orange", 10000, () -> (h.screenshot().getRGB(2, 2) & 0xFFFFFF) == 0xFFA200);
        h.waitUntil("logo animation", 10000, () -> d.game().introSequence.currentStage == 0);
        d.toSoundPrompt();
        assertEquals("the prompt waits for an answer", 2, d.game().introSequence.currentStage);
        h.key(GameDriver.SOFT_LEFT);
        assertTrue("yes turns the sound on", GameScreen.soundOn);
        h.waitUntil("loading screen", 10000, () -> LoadingScreen.busy && LoadingScreen.stage == 1);
        // stage >= 1 lets the tip be seen in later loading stages too. Rows 60 to 199 are scanned
        // for light text.
        h.waitUntil("tip shown", 10000, () -> LoadingScreen.busy && LoadingScreen.stage >= 1 && brightRows(h.screenshot(), 60, 200));
        h.waitUntil("title opening", 20000, () -> GameScreen.screenState == 1 && d.game().titleScreen != null
                && d.game().titleScreen.state == 0 && !LoadingScreen.busy);
        h.waitUntil("main menu", 30000, () -> d.game().titleScreen.state == 1);
        assertEquals("the cursor starts on 'new game' with no save", 1, d.game().titleScreen.currentMenu);
        assertTrue("sound still on", GameScreen.soundOn);
    }
}
