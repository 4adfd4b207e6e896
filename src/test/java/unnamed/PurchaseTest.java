/*
 * Buys upgrade 0 by SMS from the status screen, first with SmsBilling unpaid and then paid. The
 * result is checked in memory (GameState.upgradeEnabled[0]) and in the stored save record through
 * storedByte. The unpaid send must stay on the failure screen, and closing it must leave the
 * upgrade neither on nor stored. The paid send reaches the success step, and closing it returns to
 * the upgrade screen with byte 8 of the record set to 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.SmsBilling;

/** Job 9: an upgrade bought by SMS fails unpaid on the failure screen and grants nothing; paid it grants. */
public class PurchaseTest {
    private GameDriver d;

    @After
    public void tearDown() {
        SmsBilling.setPaid(false);
        if (d != null) d.stop();
    }


    /** Byte i of the stored save record ("/kuba.sav" record 1), 0 when nothing is stored. */
    static int storedByte(int i) throws Exception {
        // Opening with create set to true means a missing store is created and reads as 0 rather
        // than throwing. RecordStore IDs start at 1, so record 1 is the first one.
        RecordStore rs = RecordStore.openRecordStore("/kuba.sav", true);
        try {
            return rs.getNumRecords() == 0 ? 0 : rs.getRecord(1)[i];
        } finally {
            // The store is closed in finally so a failed read does not leave it open.
            rs.closeRecordStore();
        }
    }

    private int step() throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("stageStep");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** From the upgrade screen's confirm popup: LSK opens the payment screen, LSK picks SMS. */
    private void payBySms(EmulatorHarness h) throws Exception {
        h.key(GameDriver.SOFT_LEFT);
        // Requiring stageStep -1 as well makes the second SOFT_LEFT land on the choice page rather
        // than on a screen still changing.
        h.waitUntil("payment method choice", 5000, () -> GameScreen.screenState == 3 && stepIs(-1));
        h.key(GameDriver.SOFT_LEFT);
    }

    /**
     * Checked reflection errors are wrapped so stepIs can be used inside waitUntil lambdas.
     */
    private boolean stepIs(int s) {
        try {
            return step() == s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void smsUpgradeIsGrantedOnlyWhenPaid() throws Exception {
        d = GameDriver.start().newGame();
        EmulatorHarness h = d.h;
        h.key(GameDriver.SOFT_RIGHT);                                   // sub-menu
        h.waitUntil("sub-menu", 5000, () -> GameState.state == 2);
        h.key(GameDriver.FIRE);                                         // status and upgrades
        h.waitUntil("upgrade screen", 5000, () -> d.game().animDone);
        assertEquals(0, GameState.upgradeCursor);
        h.key(GameDriver.SOFT_LEFT);                                    // buy upgrade 0
        h.waitUntil("purchase confirm", 5000, () -> GameState.confirmShowing);

        payBySms(h);
        h.waitUntil("failure screen", 10000, () -> stepIs(1) && GameScreen.shareState.lastResult == 1);
        // After a short wait the screen state is still 3, so the failure screen does not close by
        // itself.
        h.pause(300);
        assertEquals("still on the failure screen", 3, GameScreen.screenState);
        assertFalse(GameState.upgradeEnabled[0]);
        // Byte 8 of the record stays 0 without a paid purchase.
        assertEquals(0, storedByte(8));
        h.key(GameDriver.SOFT_RIGHT);                                   // back to the game
        h.waitUntil("back in the upgrade screen", 5000, () -> GameScreen.screenState == 2);
        h.pause(300);
        assertFalse(GameState.upgradeEnabled[0]);
        assertEquals("unpaid upgrade not stored", 0, storedByte(8));

        SmsBilling.setPaid(true);
        payBySms(h);
        h.waitUntil("success screen", 10000, () -> stepIs(2));
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("upgrade granted", 5000, () -> GameScreen.screenState == 2 && GameState.upgradeEnabled[0]);
        assertFalse(GameState.confirmShowing);
        // 2 in byte 8 is what the save holds for an upgrade that is owned and on.
        assertEquals("paid upgrade stored as owned and on", 2, storedByte(8));
    }
}
