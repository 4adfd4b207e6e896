/*
 * Stand-in for the Nokia UI API's FullCanvas, which is not served for MicroEmulator.
 * A plain MIDP Canvas: the game switches it to full-screen mode itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
    }
}
