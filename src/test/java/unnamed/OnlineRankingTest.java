/*
 * Checks the online ranking page against a local PortalServer. Each test starts the server on a
 * free port, posts scores to it over HTTP, and opens the ranking from the title menu or the
 * in-game menu. It then reads the game's static network state (waitingNetwork, networkResult,
 * rankNames, firstRankRequest, networkFailed) through GameDriver.field. The first test depends on
 * the order of its steps: an empty ranking, then two uploads, then the server stopped to reach the
 * time-out and its second try, then a restart on the same port so the retry key finds it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import portal.PortalServer;

/**
 * Online ranking from the title menu: 'connecting', then the uploaded scores best first, 'no
 * ranking' when there are none, and with the server down the time-out and retry; from the in-game
 * menu, the same list over the paused scene.
 */
public class OnlineRankingTest {
    private PortalServer portal;
    private GameDriver d;

    @After
    public void tearDown() {
        // The null checks cover a test that fails before the driver or the server is assigned; the
        // game is stopped before the server it talks to.
        if (d != null) d.stop();
        if (portal != null) portal.stop();
    }

    // a score as a finished challenge run uploads it (the stand-in's /score)
    private void upload(int score, String name) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + portal.port() + "/portal/score").openConnection();
        // With output enabled, writing a body makes HttpURLConnection send a POST instead of a
        // GET.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Sends a form body, for example upload(120, "ann") sends "id1=120&id2=ann". The name
            // is not URL-encoded, so only plain names fit.
            out.write(("id1=" + score + "&id2=" + name).getBytes("UTF-8"));
        }
        // Reading the response code waits for the reply, so the upload has finished before the
        // ranking is opened.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private void openTitleRanking() {
        // Entry 12 of the title menu opens the ranking, and menuOpen turning true marks its page.
        d.selectMenu(12);
        d.h.waitUntil("ranking page", 5000, () -> d.game().titleScreen.menuOpen);
    }

    private void closeTitleRanking() {
        d.h.key(GameDriver.SOFT_RIGHT);
        // Waiting for the page to close keeps the next openTitleRanking from seeing the old page
        // as open.
        d.h.waitUntil("ranking closed", 5000, () -> !d.game().titleScreen.menuOpen);
    }

    private String[] rankNames() {
        // The target is null because rankNames is static. The array holds score and name pairs in
        // one flat list.
        return GameDriver.field(GameScreen.class, null, "rankNames");
    }

    @Test
    public void rankingListsUploadedScoresSaysNoneOrTimesOutAndRetries() throws Exception {
        // Port 0 lets the server pick a free port. The number is kept so the server can later
        // restart on the port the game was given.
        portal = PortalServer.start(0);
        final int port = portal.port();
        d = GameDriver.start(port).toTitle(false);

        openTitleRanking();
        d.h.waitUntil("answer", 10000, () -> !GameScreen.waitingNetwork);
        assertArrayEquals("none uploaded: 'no ranking'", new String[] { "0", "null" }, PortalSteps.networkResult());
        closeTitleRanking();

        upload(120, "ann");
        upload(300, "bob");
        openTitleRanking();
        d.h.waitUntil("answer", 10000, () -> !GameScreen.waitingNetwork);
        assertEquals("0", PortalSteps.networkResult()[0]);
        // bob's 300 comes before ann's 120 although it was uploaded second, so the list is ordered
        // by score, highest first.
        assertArrayEquals("score and name, best first", new String[] { "300", "bob", "120", "ann" }, rankNames());
        closeTitleRanking();

        portal.stop();
        // Cleared so tearDown does not stop the server a second time.
        portal = null;
        openTitleRanking();
        d.h.pause(500);
        assertTrue("'connecting' while the server does not answer", GameScreen.waitingNetwork);
        // firstRankRequest turns false at the first time-out, and the game then asks once more, so
        // it is still waiting and has not yet failed.
        d.h.waitUntil("the first time-out", 20000, () -> !GameDriver.<Boolean>field(GameScreen.class, null, "firstRankRequest"));
        assertTrue("the first time-out asks once more", GameScreen.waitingNetwork && !PortalSteps.networkFailed());
        // The second time-out sets networkFailed and ends the wait.
        d.h.waitUntil("time-out", 15000, () -> PortalSteps.networkFailed());
        assertFalse(GameScreen.waitingNetwork);
        d.h.pause(200);
        d.h.saveScreenshot("target/screenshots/ranking-timeout.png");

        portal = PortalServer.start(port);
        upload(90, "cat");
        d.h.key(GameDriver.SOFT_LEFT);  // retry
        d.h.waitUntil("answer after retry", 10000, () -> !GameScreen.waitingNetwork && !PortalSteps.networkFailed());
        // Only the upload made after the restart is listed, so the restarted server has none of
        // the earlier scores.
        assertArrayEquals(new String[] { "90", "cat" }, rankNames());
        d.h.saveScreenshot("target/screenshots/ranking-title.png");
    }

    @Test
    public void inGameMenuRankingListsTheUploadedScores() throws Exception {
        portal = PortalServer.start(0);
        upload(250, "dan");
        d = GameDriver.start(portal.port()).newGame();
        d.h.key(GameDriver.SOFT_LEFT);
        d.h.waitUntil("in-game menu", 5000, () -> GameState.state == 1);
        // Presses DOWN up to 8 times until menuItem reads 12. The 150 ms pause lets the game take
        // each press before the field is read again.
        for (int i = 0; i < 8 && GameDriver.<Byte>field(GameState.class, null, "menuItem") != 12; i++) {
            d.h.key(GameDriver.DOWN);
            d.h.pause(150);
        }
        d.h.key(GameDriver.FIRE);
        // menuPageOpen is read from the townView instance, unlike the static fields above.
        d.h.waitUntil("ranking page", 5000, () -> GameDriver.<Boolean>field(GameState.class, d.game().townView, "menuPageOpen"));
        d.h.waitUntil("answer", 10000, () -> !GameScreen.waitingNetwork);
        assertArrayEquals(new String[] { "250", "dan" }, rankNames());
        d.h.pause(300);
        d.h.saveScreenshot("target/screenshots/ranking-in-game.png");
    }
}
