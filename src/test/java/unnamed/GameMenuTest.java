/*
 * Drives the in-game menu (left soft key) and the sub-menu (right soft key) from the first scene
 * of a fresh new game, each test starting its own run through GameDriver and ending it in
 * tearDown. The game's private state is read by reflection: menu() reads GameState fields on the
 * town view object, sub() reads GameState's static fields, and shownText() joins the lines held by
 * the text renderer. choose() is the one way the tests move a cursor and select an entry, so item
 * ids such as 14, 3, 4, 19 and 10 to 12 are the menus' own entry ids.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 8: the in-game menu (left soft key) and the sub-menu (right soft key) in the first scene. */
public class GameMenuTest {
    /**
     * Stays null when a test fails before start() returns, so tearDown has no run to stop.
     */
    private GameDriver d;

    @After
    public void tearDown() {
        // Waits for the game loop to end before stopping the harness, so no loop of this run
        // carries into the next test.
        if (d != null) d.stop();
    }

    private Object menu(String name) {
        // Instance fields of GameState read on the town view object, such as menuPageOpen.
        return GameDriver.field(GameState.class, d.game().townView, name);
    }

    private static Object sub(String name) {
        // Static fields of GameState, read with a null target.
        return GameDriver.field(GameState.class, null, name);
    }

    /** Moves the cursor of the open menu or sub-menu to item id and selects it. */
    private void choose(String itemField, int id) {
        // At most 8 DOWN presses; the Byte unboxes for the comparison with the int id, and the
        // loop stops as soon as they match.
        for (int i = 0; i < 8 && ((Byte) sub(itemField)) != id; i++) {
            byte before = (Byte) sub(itemField);
            d.h.key(GameDriver.DOWN);
            // Waiting for the cursor to change makes each press count once; pressing again before
            // the game has handled the last key could step past the wanted item.
            d.h.waitUntil("cursor moved", 3000, () -> (Byte) sub(itemField) != before);
        }
        // Fails when 8 presses did not reach id; the cast to byte makes both sides numbers for the
        // same overload.
        assertEquals(id, (byte) (Byte) sub(itemField));
        d.h.key(GameDriver.FIRE);
    }

    private String shownText() {
        StringBuilder b = new StringBuilder();
        // Lines are joined with no separator, so a startsWith check passes only when the expected
        // text matches the first wrapped line with nothing inserted.
        for (String line : (String[]) GameDriver.field(TextPager.class, GameScreen.textRenderer, "lines")) b.append(line);
        return b.toString();
    }

    @Test
    public void inGameMenuResumesTogglesSoundShowsHelpAndLeavesToTitle() {
        d = GameDriver.start().newGame();
        EmulatorHarness h = d.h;
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("in-game menu", 5000, () -> GameState.state == 1);
        // Opening the menu pauses the music player.
        assertTrue("play music paused", GameState.musicPlayer.paused);
        choose("menuItem", 14);
        h.waitUntil("resumed", 5000, () -> GameState.state == 0);

        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("in-game menu", 5000, () -> GameState.state == 1);
        choose("menuItem", 3);
        h.waitUntil("sound page", 5000, () -> (Boolean) menu("menuPageOpen"));
        // Sound starts off because newGame() answers the sound prompt with sound off.
        assertFalse(GameScreen.soundOn);
        h.key(GameDriver.SOFT_LEFT);
        // The left soft key toggles sound; turning it on also unpauses the scene's music.
        h.waitUntil("sound on, the scene's music plays", 5000, () -> GameScreen.soundOn && !GameState.musicPlayer.paused);
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("sound off", 3000, () -> !GameScreen.soundOn);
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("menu again", 3000, () -> !(Boolean) menu("menuPageOpen"));

        choose("menuItem", 4);
        h.waitUntil("help page", 5000, () -> (Boolean) menu("menuPageOpen"));
        // Only the help text before its first '*' is compared with the start of what is shown.
        assertTrue("help text", shownText().startsWith(GameScreen.helpStrings[0].substring(0, GameScreen.helpStrings[0].indexOf('*'))));
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("menu again", 3000, () -> !(Boolean) menu("menuPageOpen"));

        choose("menuItem", 19);
        h.waitUntil("title", 30000, () -> GameScreen.screenState == 1 && !LoadingScreen.busy && d.game().titleScreen.state == 1);
        // With no save, the title puts the cursor back on 'new game' (entry 1).
        assertEquals("new game again first: nothing saved", 1, d.game().titleScreen.currentMenu);
    }

    @Test
    public void subMenuShowsStatusAndTasksAndTheShopSellsOnlyForEnoughMoney() {
        d = GameDriver.start().newGame();
        EmulatorHarness h = d.h;
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("sub-menu", 5000, () -> GameState.state == 2);

        choose("subMenuItem", 10);
        h.waitUntil("status page", 5000, () -> (Boolean) sub("subMenuOpen"));
        // Called before reading the status text, as the shown lines are checked only after it
        // returns.
        PlaySteps.windowOpen(d);
        // Only the first character of the first upgrade's text is compared.
        assertTrue("first upgrade described", shownText().startsWith(GameState.shopTexts[0].substring(0, 1)));
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("sub-menu again", 3000, () -> !(Boolean) sub("subMenuOpen"));

        choose("subMenuItem", 11);
        h.waitUntil("task list", 5000, () -> (Boolean) sub("subMenuOpen"));
        // Exactly one task index, the one the opening dialog gave.
        assertEquals("the opening dialog's task is listed", 1, d.game().townView.stageIndices.length);
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("sub-menu again", 3000, () -> !(Boolean) sub("subMenuOpen"));

        choose("subMenuItem", 12);
        h.waitUntil("item shop", 5000, () -> (Boolean) sub("subMenuOpen"));
        // Four bits at offset 53 hold the price of the next item to buy: 50 before anything is
        // bought.
        assertEquals("first item costs 50", 50, GameState.readBits(53, 4));
        assertEquals(0, PlaySteps.money());
        h.key(GameDriver.FIRE);  // the first item, with no money
        // With 0 money, FIRE shows a refusal rather than the buy question.
        h.waitUntil("refusal", 3000, () -> (Boolean) sub("confirmShowing"));
        // The expected line is shopTexts[27] wrapped at width 228, first line only, so it matches
        // however the renderer breaks the rest.
        assertTrue("not enough money", shownText().startsWith(GameScreen.textRenderer.wrapText(GameState.shopTexts[27], 228)[0]));
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("refusal closed", 3000, () -> !(Boolean) sub("confirmShowing"));
        // playerData[1] is a bit set of owned items; 0 means the refusal bought nothing.
        assertEquals("nothing bought", 0, ((int[]) sub("playerData"))[1]);
        assertEquals(2, GameScreen.screenState);

        // Gives 70 money, enough for the 50 price: after buying, 70 - 50 = 20 should remain.
        GameState.addReward(0, 70);  // as coins picked up in play
        h.key(GameDriver.FIRE);
        h.waitUntil("buy confirm", 3000, () -> (Boolean) sub("confirmShowing"));
        assertTrue("buy?", shownText().startsWith(GameScreen.textRenderer.wrapText(GameState.shopTexts[26], 228)[0]));
        // Stat taken before buying, to compare after.
        int stat = GameState.player.stats[1];  // item 1 raises stat 1
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("bought", 3000, () -> !(Boolean) sub("confirmShowing"));
        assertEquals("paid 50", 20, PlaySteps.money());
        // Bit 0 of playerData[1] marks item 1 as owned.
        assertEquals("item 1 owned", 1, ((int[]) sub("playerData"))[1] & 1);
        // The same four bits now give the next item's price, 100.
        assertEquals("next item costs 100", 100, GameState.readBits(53, 4));
        assertTrue("its stat went up", GameState.player.stats[1] > stat);
    }
}
