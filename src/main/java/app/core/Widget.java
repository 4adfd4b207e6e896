package app.core;

import javax.microedition.lcdui.Graphics;

/**
 * 界面组件基类
 *
 */
public abstract class Widget {


	/** selectable小部件是一个超链接 */
	boolean selectable;
	int index;
	int posX;
	int posY;
	/** row of the page, an index into PageAssets.rowOffsets */
	int rowIndex;
	int width;
	int height;

	int focusedIndex = -1;

	byte kind;

	/**
	 * focusedIndex defaults to -1 and is compared with the screen's focus by subclasses to decide
	 * whether to draw the focus highlight.
	 */
	protected Widget(boolean selectable, int focusedIndex, int index,byte kind) {
		try {
			
			this.selectable = selectable;
			this.focusedIndex = focusedIndex;
			this.index = index;
			this.kind = kind;
		} catch (Exception e) {
			// nothing.
		}
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	abstract void paint(int canvasYOffset, int focus, Graphics g);
}
