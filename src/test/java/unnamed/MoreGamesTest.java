/*
 * Checks 'more games': the harness is built by hand to add the Tj1Url property, the cursor is
 * moved to entry 7, and the platform requests the harness records are read before and after the
 * left soft key. The test expects exactly the Tj1Url value to be requested, followed by the MIDlet
 * being destroyed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Job 2: 'more games' shows its page, asks the phone to open the link from the JAD, then exits. */
public class MoreGamesTest {
    /**
     * Passed as Tj1Url and then expected back as the one platform request.
     */
    private static final String URL = "http://127.0.0.1:8765/more";
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    @Test
    public void moreGamesRequestsTheLinkAndExits() {
        // The same portal properties as GameDriver.start(), plus Tj1Url.
        d = new GameDriver(new EmulatorHarness(JJSeedKuba.class)
                .property("PortalUrl", "http://127.0.0.1:8765/portal")
                .property("PortalProxy", "127.0.0.1:8765")
                .property("Tj1Url", URL).start()).toMainMenu();
        EmulatorHarness h = d.h;
        MenuScreen menu = d.game().titleScreen;
        // Two UP presses go from entry 1 to 8 with wrapping, then to 7.
        h.key(GameDriver.UP);
        h.key(GameDriver.UP);
        assertEquals(7, menu.currentMenu);
        h.key(GameDriver.FIRE);
        h.waitUntil("more-games page", 5000, () -> menu.menuOpen);
        assertTrue("nothing requested before the key", h.platformRequests().isEmpty());
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("MIDlet destroyed", 5000, h::destroyed);
        // Exactly one request, equal to the Tj1Url value.
        assertEquals(Arrays.asList(URL), h.platformRequests());
    }
}
