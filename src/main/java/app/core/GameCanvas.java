package app.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    private int pendingKey;
    private static volatile Thread loop;
    
    public GameCanvas() {
        super();
        this.setFullScreenMode(true);
        // Touch support is recorded in GameScreen.touchSupported.
        GameScreen.touchSupported = this.hasPointerEvents();
        GameController.display.setCurrent(this);
        // The transitioning flag allows only one loop thread; clearing it, or starting a newer loop,
        // ends run().
        if (!GameController.transitioning) {
            GameController.transitioning = true;
            (loop = new Thread(this)).start();
        }
    }
    
    public final void run() {
        while (GameController.transitioning && loop == Thread.currentThread()) {
            try {
                // Only the latest key per 50 ms step is handled; a key arriving earlier in the
                // same step is overwritten. The key is taken before it is handled, so one pressed
                // meanwhile waits for the next step.
                final int key;
                synchronized (this) {
                    key = this.pendingKey;
                    this.pendingKey = 0;
                }
                if (key != 0) {
                    GameController.gameScreen.handleKey(key);
                }
                if (GameController.gameScreen != null) {
                    GameController.gameScreen.update();
                    GameController.gameScreen.repaintIfNeeded();
                    GameScreen.frameCount++;
                }
                Thread.sleep(50L);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Only recorded here; handling happens on the loop thread.
     */
    public final synchronized void keyPressed(final int pendingKey) {
        this.pendingKey = pendingKey;
    }
    
    protected final synchronized void pointerPressed(final int n, final int n2) {
        final int softKeyAt;
        if ((softKeyAt = softKeyAt(n, n2)) == -100) {
            return;
        }
        this.pendingKey = softKeyAt;
    }
    
    protected final void pointerReleased(final int n, final int n2) {
        final int softKeyAt;
        if ((softKeyAt = softKeyAt(n, n2)) == -100) {
            return;
        }
        // Release goes straight to keyReleased rather than through pendingKey.
        this.keyReleased(softKeyAt);
    }
    
    // maps a touch in the bottom-left or bottom-right corner to a soft key, -100 if none
    private static int softKeyAt(final int n, final int n2) {
        final int screenHeight = GameScreen.screenHeight;
        final int screenWidth = GameScreen.screenWidth;
        final int menuRowHeight = GameScreen.menuRowHeight;
        int key = -100;
        if (inRect(n, n2, 0, screenHeight - menuRowHeight, menuRowHeight)) {
            key = GameController.leftSoftKey;
        }
        else if (inRect(n, n2, screenWidth - 24, screenHeight - menuRowHeight, menuRowHeight)) {
            key = GameController.rightSoftKey;
        }
        return key;
    }
    
    private static boolean inRect(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Hit areas are 24 pixels wide, and strict comparisons exclude the edges.
        return n > n3 && n < n3 + 24 && n2 > n4 && n2 < n4 + n5;
    }
    
    public final void paint(final Graphics graphics) {
        GameController.gameScreen.paint(graphics);
    }
}
