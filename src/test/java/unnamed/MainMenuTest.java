/*
 * Checks the title's main menu after the sound prompt is answered with sound off: the order in
 * which DOWN and UP move through the entries, two text pages that open, show their text, scroll
 * down and back up and close, and the sound page turning music on and off. Page state is read from
 * TextPager by reflection, pageStart as a static field and lines on the shared renderer. select()
 * and back() pair up: select waits for a page to open, back waits for the menu to show again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Job 2: the title's main menu, its help, about and sound pages. */
public class MainMenuTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    private static int pageStart() {
        try {
            Field f = TextPager.class.getDeclaredField("pageStart");
            f.setAccessible(true);
            // pageStart is static, so it is read with a null target; it is 0 on a freshly opened
            // page and grows when the page scrolls down.
            return f.getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static String firstLine() throws Exception {
        Field f = TextPager.class.getDeclaredField("lines");
        f.setAccessible(true);
        return ((String[]) f.get(GameScreen.textRenderer))[0];
    }

    private MenuScreen menu() {
        return d.game().titleScreen;
    }

    private void select(int id) {
        // Up to 10 DOWN presses, enough for the ten entries; the assert after it fails when id was
        // not reached.
        for (int i = 0; i < 10 && menu().currentMenu != id; i++) d.h.key(GameDriver.DOWN);
        assertEquals(id, menu().currentMenu);
        d.h.key(GameDriver.FIRE);
        d.h.waitUntil("page " + id, 5000, () -> menu().menuOpen);
    }

    private void back() {
        d.h.key(GameDriver.SOFT_RIGHT);
        d.h.waitUntil("menu again", 5000, () -> !menu().menuOpen);
    }

    /** Opens the page, checks its text is the given one, scrolls it down and up, closes it. */
    private void scrollPage(int id, String text) throws Exception {
        select(id);
        // The page text up to its first '*' must be the whole first wrapped line.
        assertEquals(text.substring(0, text.indexOf('*')), firstLine());
        assertEquals(0, pageStart());
        d.h.key(GameDriver.DOWN);
        d.h.waitUntil("page " + id + " scrolled down", 3000, () -> pageStart() > 0);
        // Lets a scroll still under way finish, so 'down' is the settled position the UP press
        // must go below.
        d.h.pause(300);
        int down = pageStart();
        d.h.key(GameDriver.UP);
        d.h.waitUntil("page " + id + " scrolled up", 3000, () -> pageStart() < down);
        back();
    }

    @Test
    public void menuMovesThroughEntriesAndItsPagesScrollAndToggleSound() throws Exception {
        d = GameDriver.start().toMainMenu(false);
        EmulatorHarness h = d.h;

        // Ten DOWN presses starting on entry 1 record every entry once; the tenth wraps back to 1.
        byte[] seen = new byte[10];
        for (int i = 0; i < 10; i++) {
            h.key(GameDriver.DOWN);
            seen[i] = menu().currentMenu;
        }
        assertArrayEquals("down walks the entries and wraps", new byte[] { 2, 10, 3, 4, 5, 9, 12, 7, 8, 1 }, seen);
        // UP from entry 1 wraps to the last entry, 8; the DOWN after it returns the cursor to 1.
        h.key(GameDriver.UP);
        assertEquals("up from the first entry wraps to the last", 8, menu().currentMenu);
        h.key(GameDriver.DOWN);

        scrollPage(4, GameScreen.helpStrings[0]);
        scrollPage(5, GameScreen.helpStrings[1]);

        // sound page: off from the prompt; left soft key turns the music on, then off again
        select(3);
        // Off because toMainMenu(false) answered the sound prompt with sound off.
        assertFalse(GameScreen.soundOn);
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("sound on", 3000, () -> GameScreen.soundOn);
        assertFalse("music playing", GameState.musicPlayer.paused);
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("sound off", 3000, () -> !GameScreen.soundOn);
        assertTrue("music paused", GameState.musicPlayer.paused);
        back();
        // Closing the sound page leaves the title screen (state 1) in place.
        assertEquals(1, GameScreen.screenState);
    }
}
