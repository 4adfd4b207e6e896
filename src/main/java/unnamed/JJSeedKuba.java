package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the game screen, which makes itself current and starts
 * its loop; a later startApp (after a pause) shows it again. destroyApp ends the MIDlet.
 */
public final class JJSeedKuba extends MIDlet {
    private GameScreen screen = null;

    public JJSeedKuba() {
    }

    protected final void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen(this);
        } else {
            this.screen.showCanvas();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
