/*
 * Stand-in for the Nokia UI API's DirectUtils, which is not served for MicroEmulator.
 * Draws the manipulations the game passes (0x2000 horizontal flip, 0x4000 vertical flip,
 * 90, 180 and 270 counter-clockwise rotation, a horizontal flip before a quarter turn) through
 * MIDP 2 Graphics.drawRegion over the whole image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                if (manipulation == 0x2000) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (manipulation == 0x4000) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                } else if (manipulation == 180) {
                    transform = Sprite.TRANS_ROT180;
                } else if (manipulation == 90) {
                    transform = Sprite.TRANS_ROT270;
                } else if (manipulation == 270) {
                    transform = Sprite.TRANS_ROT90;
                } else if (manipulation == (0x2000 | 90)) {
                    transform = Sprite.TRANS_MIRROR_ROT270;
                } else if (manipulation == (0x2000 | 270)) {
                    transform = Sprite.TRANS_MIRROR_ROT90;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
