/*
 * Stand-in for the Nokia UI API's DirectGraphics, which is not served for MicroEmulator.
 * Only the call the game makes.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
