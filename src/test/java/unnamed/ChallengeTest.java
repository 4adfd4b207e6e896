package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * Job 12: challenge mode from the title: monsters come in waves at the guard, a monster that gets
 * past x 900 ends the run on the score screen, and the best score is stored.
 */
public class ChallengeTest {
    private GameDriver d;

    @After
    public void tearDown() {
        if (d != null) d.stop();
    }

    /** The best challenge score in the stored save record ("/kuba.sav" record 1, bytes 71..74). */
    static int storedBest() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("/kuba.sav", true);
        try {
            if (rs.getNumRecords() == 0) return 0;
            byte[] b = rs.getRecord(1);
            return (b[71] & 0xff) << 24 | (b[72] & 0xff) << 16 | (b[73] & 0xff) << 8 | b[74] & 0xff;
        } finally {
            rs.closeRecordStore();
        }
    }

    static Actor[] waveEnemies() {
        try {
            Field f = GameState.class.getDeclaredField("waveEnemies");
            f.setAccessible(true);
            return (Actor[]) f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Actor firstWaveEnemy() {
        for (Actor a : waveEnemies()) if (a != null) return a;
        return null;
    }


    /** From the title menu: the challenge entry (third), its hint page, then the first wave. */
    static void startChallenge(GameDriver d) {
        EmulatorHarness h = d.h;
        d.selectMenu(10);
        h.waitUntil("challenge hint", 30000, () -> GameScreen.screenState == 2 && !LoadingScreen.busy
                && GameState.dialogOpen && GameScreen.dialog.pageId == 15);
        h.waitUntil("hint shown", 5000, () -> d.game().animDone);
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("first monster at the guard", 5000, () -> !GameState.dialogOpen && firstWaveEnemy() != null);
    }

    /** Lets the first monster of the wave through (it walks right; past x 900 the run is lost). */
    static void loseRun(GameDriver d) {
        EmulatorHarness h = d.h;
        d.onGameThread(() -> firstWaveEnemy().posX = 880 << 8);
        h.waitUntil("score screen", 20000, () -> GameState.state == 6 && !LoadingScreen.busy);
    }

    /** Score screen: LSK keeps the score (and the upload offer shows), RSK, RSK: back to the title. */
    static void leaveScoreScreen(GameDriver d) {
        EmulatorHarness h = d.h;
        h.key(GameDriver.SOFT_LEFT);
        h.waitUntil("upload offer", 5000, () -> GameState.state == 7);
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("level-up advice", 5000, () -> GameState.state == 8);
        h.key(GameDriver.SOFT_RIGHT);
        h.waitUntil("title", 30000, () -> GameScreen.screenState == 1 && !LoadingScreen.busy && d.game().titleScreen.state == 1);
    }

    @Test
    public void wavesAtTheGuardEndOnTheScoreScreenAndStoreTheBest() throws Exception {
        d = GameDriver.start().toTitle(false);
        EmulatorHarness h = d.h;
        startChallenge(d);
        assertTrue(GameState.heroMode);
        // between two frames just after a spawn (spawn timer back at 0) the new monster stands at the guard
        int[] atGuard = { -1 };
        h.waitUntil("a frame just after a spawn", 10000, () -> {
            d.onGameThread(() -> {
                if (GameDriver.<Integer>field(GameState.class, null, "spawnTimer") == 0) {
                    atGuard[0] = 0;
                    for (Actor a : waveEnemies()) if (a != null && a.posX >> 8 == 64) atGuard[0]++;
                }
            });
            return atGuard[0] >= 0;
        });
        assertTrue("spawned at the guard", atGuard[0] > 0);
        Actor first = firstWaveEnemy();
        int x = first.posX >> 8;
        h.waitUntil("it walks right", 5000, () -> first.posX >> 8 > x);
        h.waitUntil("more of the wave at the guard", 5000, () -> {
            int n = 0;
            for (Actor a : waveEnemies()) if (a != null) n++;
            return n >= 2;
        });

        d.onGameThread(() -> GameState.killCount = 20);                // 20 kills end a wave
        h.waitUntil("second wave", 5000, () -> GameState.wave == 1 && StageDialog.popupActive);
        assertEquals("the new wave starts empty", 0, GameState.killCount);
        h.waitUntil("second wave at the guard", 5000, () -> firstWaveEnemy() != null);

        loseRun(d);
        assertEquals("25 points a wave", 25, GameState.getSurvivalScore());
        assertEquals(0, storedBest());
        leaveScoreScreen(d);
        assertEquals("best score stored", 25, storedBest());
    }
}
