package app.core;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The shown page's images (ImageWidget.imageIndex 1 is the first) and the top offset of each of
 * its rows (Integer, Widget.rowIndex indexes it). GameScreen replaces both with every page.
 */
final class PageAssets {
	static Vector images = new Vector();
	static Image defaultImage;
	static Vector rowOffsets = new Vector();
}
