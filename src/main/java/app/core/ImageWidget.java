/*
 * An image widget of kind 5 that draws a picture from PageAssets.images, selected by a 1-based
 * imageIndex. Horizontal align 2 centers it on the screen, 3 places it 8 pixels from the right
 * edge, and any other value keeps posX. Vertical alignment uses the row's height, taken from
 * consecutive entries of PageAssets.rowOffsets. Selectable widgets get a shadow-colored box when
 * focused and an underline otherwise. With no image, a 40 by 40 outline is drawn in its place.
 */
package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageWidget extends Widget {
	int imageIndex;
	int horizontalAlign;
	int verticalAlign;

	ImageWidget(final boolean selectable, final int focusedIndex, final int index) {
		super(selectable, focusedIndex, index, (byte) 5);
	}

	final void paint(int pos, final int focus, final Graphics g) {
		Image image;
		// imageIndex is 1-based; anything out of range falls back to the default image
		if (this.imageIndex > 0 && this.imageIndex <= PageAssets.images.size()) {
			image = (Image) PageAssets.images.elementAt(this.imageIndex - 1);
		} else {
			image = PageAssets.defaultImage;
		}
		switch (this.horizontalAlign) {
		case 2: {
			// Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2.
			// Example: 240 and 100 give 70. posX keeps this value after painting.
			super.posX = GameController.screenWidth - super.width >> 1;
			break;
		}
		case 3: {
			super.posX = GameController.screenWidth - super.width - 8;
			break;
		}
		}
		int rowHeight = this.height;
		// The last row has no following offset, so its height falls back to the widget's own
		// height.
		if (super.rowIndex < PageAssets.rowOffsets.size() - 1) {
			rowHeight = ((Integer) PageAssets.rowOffsets.elementAt(super.rowIndex + 1)).intValue()
					- ((Integer) PageAssets.rowOffsets.elementAt(super.rowIndex)).intValue();
		}
		switch (this.verticalAlign) {
		case 2: {
			// Centering leaves a 2-pixel allowance. Example: a row height of 30 and widget height
			// of 20 shift the image down by 4.
			pos += (rowHeight - this.height - 2 >> 1);
			break;
		}
		case 3: {
			pos += rowHeight - this.height;
			break;
		}
		}
		if (super.selectable) {
			g.setColor(GameController.shadowColor);
			if (this.focusedIndex == focus) {
				// The focus box extends one pixel beyond the widget on every side.
				g.fillRect(super.posX - 1, pos - 1, super.width + 2, this.height + 2);
			} else {
				g.drawLine(super.posX, pos + this.height + 1, super.posX + super.width, pos + this.height + 1);
			}
		}
		if (image != null) {
			g.drawImage(image, super.posX, pos, Graphics.TOP | Graphics.LEFT);
			return;
		}
		g.drawRect(super.posX, pos, 40, 40);
	}
}
