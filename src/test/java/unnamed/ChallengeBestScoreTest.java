/*
 * Plays two challenge runs with ChallengeTest's helpers. The first reaches the second wave for 25
 * points and stores them; the second is lost in wave 1 for 1 point. The stored best must stay at
 * 25.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Job 12's rule: the stored best challenge score is replaced only by a better one. */
public class ChallengeBestScoreTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    @Test
    public void lowerScoreKeepsTheBest() throws Exception {
        d = GameDriver.start().toTitle(false);
        EmulatorHarness h = d.h;
        ChallengeTest.startChallenge(d);
        // Twenty kills end the first wave and lift the score to 25.
        d.onGameThread(() -> GameState.killCount = 20);
        h.waitUntil("second wave", 5000, () -> GameState.wave == 1);
        h.waitUntil("second wave at the guard", 5000, () -> ChallengeTest.firstWaveEnemy() != null);
        ChallengeTest.loseRun(d);
        ChallengeTest.leaveScoreScreen(d);
        assertEquals(25, ChallengeTest.storedBest());

        ChallengeTest.startChallenge(d);                                // second run, lost in wave 1
        ChallengeTest.loseRun(d);
        assertEquals(1, GameState.getSurvivalScore());
        ChallengeTest.leaveScoreScreen(d);
        assertEquals("the better score stays", 25, ChallengeTest.storedBest());
        // GameState's value read at 71 with 4 must agree with the stored record.
        assertEquals(25, GameState.readBits(71, 4));
    }
}
