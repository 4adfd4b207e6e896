package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import app.core.PortalView;
import portal.PortalServer;

/**
 * Score upload after a challenge run: the server's text shows, and 'more challenges' opens the award page;
 * with the server down the game's own upload failure shows.
 */
public class ScoreUploadTest {
    private PortalServer portal;
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
        if (portal != null) portal.stop();
    }

    /** A challenge run to its end, the score kept and the free upload chosen; back on screen 29. */
    private void upload(int portalPort) {
        d = GameDriver.start(portalPort).toTitle(false);
        PortalSteps.toChallengePlay(d);

        // the run ends at wave 3 (25 points a wave) the way the game ends one: loading mode 13
        GameState.wave = 3;
        LoadingScreen.begin((byte) 13);
        d.h.waitUntil("score screen", 10000, () -> GameState.state == 6 && !LoadingScreen.busy);
        d.h.key(GameDriver.SOFT_LEFT);
        d.h.waitUntil("upload offer", 5000, () -> GameState.state == 7);
        d.h.key(GameDriver.SOFT_LEFT);

        PortalSteps.resume(d);
        assertEquals(29, GameScreen.screenState);
    }

    @Test
    public void uploadShowsTheServersTextAndMoreChallengesOpensTheAwardPage() throws Exception {
        portal = PortalServer.start(0);
        upload(portal.port());
        d.h.waitUntil("upload answer", 10000, () -> !GameScreen.waitingNetwork);
        assertArrayEquals(new String[] { "0", "上传成功!*成绩: 75*排名: 第1名" }, PortalSteps.networkResult());
        String[] lines = GameDriver.field(TextPager.class, GameScreen.textRenderer, "lines");
        assertArrayEquals("the server's text, broken at '*'", new String[] { "上传成功!", "成绩: 75", "排名: 第1名" }, lines);
        d.h.saveScreenshot("target/screenshots/upload-result.png");

        d.h.key(GameDriver.SOFT_LEFT);  // more challenges
        d.h.waitUntil("award page", 10000, PortalView::pageShown);
        assertEquals("更多挑战", PortalView.title());
        assertTrue(PortalView.rows().toString(), PortalView.rows().contains("最高分: 75"));
        d.h.saveScreenshot("target/screenshots/upload-award.png");
    }

    @Test
    public void uploadWithTheServerDownEndsOnTheGamesUploadFailure() throws Exception {
        PortalServer gone = PortalServer.start(0);
        gone.stop();
        upload(gone.port());
        d.h.waitUntil("upload failure", 30000, PortalSteps::networkFailed);
        assertFalse(GameScreen.waitingNetwork);
        d.h.key(GameDriver.SOFT_RIGHT);
        d.h.waitUntil("back to the score screen", 5000, () -> GameScreen.screenState == 2);
    }
}
