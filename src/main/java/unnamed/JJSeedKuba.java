package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the game screen, which makes itself current and starts
 * its loop. pauseApp pauses the game as hideNotify does, and a later startApp resumes it as
 * showNotify does: the game stays current meanwhile. destroyApp ends the MIDlet.
 */
public final class JJSeedKuba extends MIDlet {
    private GameScreen screen = null;

    public JJSeedKuba() {
    }

    protected final void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen(this);
        } else {
            this.screen.resumeGame();
        }
    }

    protected final void pauseApp() {
        if (this.screen != null) {
            this.screen.pauseGame();
        }
    }

    protected final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
