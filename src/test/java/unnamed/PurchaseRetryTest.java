/*
 * Buys an item by SMS from the item collection with too little money, first unpaid and then paid.
 * SmsBilling.setPaid decides whether a send succeeds. It is static, so tearDown turns it off again
 * for later tests. The unpaid send must leave the item bit and defense as they were. After paying,
 * the retry key on the failure screen must grant the item, raise defense and leave money as it
 * was.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.SmsBilling;

/**
 * Job 9, money by SMS: the item shop without enough money offers an SMS; unpaid the send fails and
 * grants nothing, and after paying, "retry" on the failure screen sends again and grants the item.
 */
public class PurchaseRetryTest {
    private GameDriver d;

    @After
    public void tearDown() {
        SmsBilling.setPaid(false);
        if (d != null) d.stop();
    }

    /**
     * Reads a static field as an int: a boolean becomes 1 or 0, an int[] gives its element at
     * index, and any other Number gives intValue with index ignored. For example, ("playerData",
     * 1) gives playerData[1].
     */
    private static int field(Class<?> c, String name, int index) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(null);
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        return v instanceof int[] ? ((int[]) v)[index] : ((Number) v).intValue();
    }

    private static boolean failureShown() {
        try {
            // The failure screen is screen state 3 with stageStep 1 and a last result of 1.
            return GameScreen.screenState == 3 && field(GameScreen.class, "stageStep", 0) == 1
                    && GameScreen.shareState.lastResult == 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void itemBySmsRetriedAfterPayingIsGranted() throws Exception {
        d = GameDriver.start().newGame();
        EmulatorHarness h = d.h;
        h.key(GameDriver.SOFT_RIGHT);                                   // sub-menu
        h.waitUntil("sub-menu", 5000, () -> GameState.state == 2);
        // Two DOWNs and FIRE open the item collection, which the wait confirms by subMenuItem 12.
        h.keys(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);      // item collection
        h.waitUntil("item screen", 5000, () -> {
            try {
                return field(GameState.class, "subMenuOpen", 0) == 1 && field(GameState.class, "subMenuItem", 0) == 12;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        h.pause(300);
        // Money and defense are recorded before buying so the later assertions can compare against
        // them.
        int money = field(GameState.class, "playerData", 0);
        int defense = GameState.player.stats[1];
        h.key(GameDriver.FIRE);                                         // buy item 0
        h.waitUntil("not-enough-money offer", 5000, () -> GameState.confirmShowing);
        h.key(GameDriver.SOFT_LEFT);                                    // buy money by SMS
        h.waitUntil("payment method choice", 5000, () -> GameScreen.screenState == 3);
        h.key(GameDriver.SOFT_LEFT);                                    // SMS
        h.waitUntil("failure screen", 10000, PurchaseRetryTest::failureShown);
        // playerData[1] holds owned-item bits, and ITEM_BITS[0] masks item 0.
        assertEquals("unpaid: no item", 0, field(GameState.class, "playerData", 1) & GameState.ITEM_BITS[0]);
        assertEquals(defense, GameState.player.stats[1]);

        // Payment is switched on before the retry, so only the resent SMS succeeds.
        SmsBilling.setPaid(true);
        h.key(GameDriver.SOFT_LEFT);                                    // retry
        h.waitUntil("success screen", 10000, () -> {
            try {
                return field(GameScreen.class, "stageStep", 0) == 2;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("back in the item shop", 5000, () -> GameScreen.screenState == 2 && !GameState.confirmShowing);
        assertTrue("paid: item owned", (field(GameState.class, "playerData", 1) & GameState.ITEM_BITS[0]) != 0);
        // The expected gain is defense / 10 but at least 1. For example, defense 25 becomes 27,
        // and defense 5 becomes 6 because 5 / 10 is 0.
        assertEquals("item 0 raises defense by a tenth", defense + Math.max(1, defense / 10), GameState.player.stats[1]);
        // The SMS bought the item itself, so the money read before buying is unchanged.
        assertEquals("money untouched", money, field(GameState.class, "playerData", 0));
    }
}
