package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import app.core.PortalView;
import portal.PortalServer;

/**
 * Online challenge from the title menu: the SDK's page opens; a link, the input field (T9 entry) and
 * the form's button work; back returns to the game.
 */
public class OnlineChallengeTest {
    private PortalServer portal;
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
        if (portal != null) portal.stop();
    }

    private void waitPage(String title) {
        d.h.waitUntil(title, 10000, () -> PortalView.pageShown() && title.equals(PortalView.title()));
    }

    @Test
    public void pageLinksFieldAndButtonWorkAndBackReturnsToTheGame() throws Exception {
        portal = PortalServer.start(0);
        d = GameDriver.start(portal.port()).toTitle(false);
        d.selectMenu(9);
        waitPage("在线挑战");
        assertEquals("欢迎, guest!", PortalView.rows().get(0));
        d.h.saveScreenshot("target/screenshots/challenge-start.png");

        // focus 0 is the link 'more challenges'; its page links back to the start page
        assertEquals(0, PortalView.focus());
        d.h.key(GameDriver.FIRE);
        waitPage("更多挑战");
        d.h.key(GameDriver.FIRE);
        waitPage("在线挑战");

        // the nickname field: clear "guest", type "bob" by multi-tap (2 2, 6 6 6, 2 2), end with fire
        d.h.key(GameDriver.DOWN);
        d.h.waitUntil("field focused", 3000, () -> PortalView.focus() == 1);
        d.h.key(GameDriver.FIRE);
        d.h.waitUntil("editing", 3000, PortalView::editing);
        for (int i = 0; i < 5; ++i) d.h.key(GameDriver.LEFT);
        d.h.keys('2', '2', '6', '6', '6', '2', '2');
        d.h.waitUntil("letters committed", 3000, () -> PortalView.rows().contains("bob"));
        d.h.key(GameDriver.FIRE);
        d.h.waitUntil("editing ended", 3000, () -> !PortalView.editing());

        // the form's button posts the field
        d.h.key(GameDriver.DOWN);
        d.h.waitUntil("button focused", 3000, () -> PortalView.focus() == 2);
        d.h.key(GameDriver.FIRE);
        d.h.waitUntil("nickname saved", 10000, () -> PortalView.pageShown() && PortalView.rows().contains("昵称: bob"));
        d.h.key(GameDriver.FIRE);
        waitPage("在线挑战");
        assertEquals("欢迎, bob!", PortalView.rows().get(0));

        d.h.key(GameDriver.SOFT_RIGHT);
        d.h.waitUntil("game shown again", 10000, () -> d.h.current() instanceof GameScreen);
        assertFalse(PortalView.pageShown());
        PortalSteps.resume(d);
        assertEquals(1, GameScreen.screenState);
        assertTrue(d.game().titleScreen.state == 1);
    }
}
