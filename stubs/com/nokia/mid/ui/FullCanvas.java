/*
 * Stand-in for the Nokia UI API's FullCanvas, which is not served for MicroEmulator.
 * A MIDP Canvas in full-screen mode, as a FullCanvas always is.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
