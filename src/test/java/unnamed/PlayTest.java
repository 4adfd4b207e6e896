package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * Play in the first scene: walk, jump, camera, HUD, entrance teleport, door warp to the scene whose
 * boss switches to the battle music and shoots.
 */
public class PlayTest {
    private final GameDriver d = GameDriver.start();
    private final EmulatorHarness h = d.h;

    @After
    public void stop() {
        d.stop();
    }

    @Test
    public void walkJumpTeleportAndWarpToTheBoss() {
        d.newGame();
        assertArrayEquals(new int[] {0, 7}, GameState.stage);
        assertFalse(battleMusic());
        // HUD: level 1, money 0, a full HP bar (its width is hp * 108 / max)
        assertEquals(1, GameState.player.stats[3]);
        assertTrue("max HP", GameState.player.stats[7] > 0);
        assertEquals(GameState.player.stats[7], GameState.player.stats[6]);
        BufferedImage hud = h.screenshot();
        assertTrue("HP bar drawn", isRed(hud.getRGB(70, 47)) && isRed(hud.getRGB(170, 47)));

        // walk right: the player moves, the camera follows once past the screen's middle
        int x0 = GameState.player.posX >> 8;
        assertEquals(0, GameState.cameraX);
        d.walkTo(200);
        assertTrue("walked", (GameState.player.posX >> 8) > x0 + 100);
        int onScreen = (GameState.player.posX >> 8) - GameState.cameraX;
        assertTrue("camera followed", GameState.cameraX > 0 && onScreen > 0 && onScreen < 240);

        // jump: up and back onto the floor
        int floor = GameState.player.posY;
        h.press(GameDriver.UP);
        h.waitUntil("rising", 3000, () -> GameState.player.posY < floor - (24 << 8));
        h.release(GameDriver.UP);
        h.waitUntil("landed", 5000, () -> GameState.player.posY == floor && GameState.player.velY == 0);

        // the entrance at x 96 leads to its pair at x 990
        d.walkTo(96);
        h.key(GameDriver.UP);
        h.waitUntil("teleported", 10000, () -> !LoadingScreen.busy && (GameState.player.posX >> 8) > 900);
        assertEquals(784, GameState.cameraX);  // the camera stops at the map's right edge (64 columns)

        // the door at x 920 warps to scene (0,0)
        h.press(GameDriver.LEFT);
        h.waitUntil("warp", 10000, () -> LoadingScreen.busy);
        h.release(GameDriver.LEFT);
        h.waitUntil("scene (0,0)", 20000, () -> !LoadingScreen.busy && GameState.state == 0 && GameState.player != null);
        assertArrayEquals(new int[] {0, 0}, GameState.stage);
        assertEquals(GameState.player.stats[7], GameState.player.stats[6]);

        // its boss wakes and switches to the battle music
        h.waitUntil("battle music", 5000, PlayTest::battleMusic);

        // its shot (kind 3, one of the attacks it picks) leaves from the top of its frame box, 36 px
        // above its feet in this art, and flies level
        Actor boss = null;
        for (Actor a : GameState.sprites) if (a != null && a.category == 4) boss = a;
        final Actor b = boss;
        d.onGameThread(() -> b.setAnimation(3, 1));
        final int[] seen = new int[2];
        h.waitUntil("the boss shoots", 10000, () -> {
            d.onGameThread(() -> {
                for (Actor a : (Actor[]) GameDriver.field(GameState.class, null, "effects")) {
                    if (a != null && a.category == 4 && a.kind == 6 && seen[0] == 0) {
                        seen[0] = a.posY >> 8;
                        seen[1] = b.posY >> 8;
                    }
                }
            });
            return seen[0] != 0;
        });
        assertEquals(seen[1] - 36, seen[0]);
    }

    private static boolean battleMusic() {
        try {
            Field f = Actor.class.getDeclaredField("battleMusicOn");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isRed(int rgb) {
        return (rgb >> 16 & 255) > 150 && (rgb >> 8 & 255) < 100 && (rgb & 255) < 100;
    }
}
