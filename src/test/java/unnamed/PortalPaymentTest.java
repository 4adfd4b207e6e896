/*
 * Plays challenge mode against a local PortalServer and opens the shop's upgrade purchase
 * directly. It picks the second payment choice, confirms on the SDK's page, and comes back to the
 * game. It then checks that the unpaid answer, code "1" with the server's text, is shown while
 * upgradeEnabled[0] stays false.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import app.core.PortalView;
import portal.PortalServer;

/** Portal-currency payment from the payment screen: the confirm page, then unpaid; nothing is granted. */
public class PortalPaymentTest {
    private PortalServer portal;
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
        if (portal != null) portal.stop();
    }

    @Test
    public void unpaidShowsTheFailureAndGrantsNothing() throws Exception {
        portal = PortalServer.start(0);
        d = GameDriver.start(portal.port()).toTitle(false);
        PortalSteps.toChallengePlay(d);

        // Opening the purchase on the game thread skips walking through the shop's menus.
        d.onGameThread(() -> GameScreen.openPurchase(0));  // the shop's upgrade purchase (upgradeCursor 0)
        d.h.waitUntil("payment choice", 3000, () -> GameScreen.screenState == 3);
        d.h.key(GameDriver.DOWN);    // the second choice: portal currency
        // Waiting for choiceCursor to read 1 makes sure DOWN was taken before SOFT_LEFT picks the
        // choice.
        d.h.waitUntil("portal choice", 3000, () -> GameDriver.<Integer>field(GameScreen.class, null, "choiceCursor") == 1);
        d.h.key(GameDriver.SOFT_LEFT);

        // The confirm page is recognised by its title and its row text.
        d.h.waitUntil("confirm page", 10000, () -> PortalView.pageShown() && "点券支付".equals(PortalView.title()));
        assertTrue(PortalView.rows().toString(), PortalView.rows().contains("确认支付"));
        d.h.saveScreenshot("target/screenshots/payment-confirm.png");
        d.h.key(GameDriver.FIRE);

        // Confirming hands the display back to the game, which shows its pause screen; resume
        // leaves it.
        PortalSteps.resume(d);
        assertEquals(3, GameScreen.screenState);
        assertFalse(GameScreen.waitingNetwork);
        assertArrayEquals(new String[] { "1", "余额不足, 支付失败" }, PortalSteps.networkResult());
        d.h.saveScreenshot("target/screenshots/payment-unpaid.png");
        d.h.key(GameDriver.SOFT_RIGHT);
        // A stageStep of -1 marks the payment choice page again.
        d.h.waitUntil("back to the choice", 3000, () -> GameDriver.<Integer>field(GameScreen.class, null, "stageStep") == -1);
        assertFalse("nothing granted", GameState.upgradeEnabled[0]);
    }
}
