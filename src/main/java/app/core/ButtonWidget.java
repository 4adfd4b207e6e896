/*
 * A button widget of kind 2 that draws a rounded, gradient-filled box with a centered label. It
 * starts 48 pixels wide and one font line tall, and it widens to fit its label. Its groupId
 * selects which InputField elements filterItems keeps. RequestData.buildRequestData later sends
 * each kept field's text and rawText. Whether it is drawn as focused depends on whether
 * focusedIndex equals the focus value passed to paint.
 */
package app.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ButtonWidget extends Widget {
	private String label;
	int groupId = -1;
	Vector filteredItems;

	ButtonWidget(final int focusedIndex, final int index) {
		super(true, focusedIndex, index, (byte) 2);
		super.height = NetUtil.font.getHeight();
		// This width is the minimum; setLabel can only make it wider.
		super.width = 48;
	}

	final void setLabel(final String label) {
		this.label = label;
		final int stringWidth = NetUtil.font.stringWidth(label);
		// The width only grows. A shorter label set later keeps the wider box.
		if (super.width < stringWidth) {
			super.width = stringWidth;
		}
	}

	/**
	 * Replaces the list with the elements whose groupId equals this button's. Every element must be
	 * an InputField.
	 */
	final void filterItems(final Vector fields) {
		// Each call builds a new list and drops the previous one. With the default groupId of -1,
		// the fields kept are those whose groupId is also -1.
		this.filteredItems = new Vector();
		for (int i = 0; i < fields.size(); ++i) {
			if (((InputField) fields.elementAt(i)).groupId == this.groupId) {
				this.filteredItems.addElement(fields.elementAt(i));
			}
		}
	}

	final void paint(final int pos, final int focus, final Graphics g) {
		// The focused look is chosen only when this widget's focusedIndex equals the focus value
		// passed in.
		if (super.focusedIndex == focus) {
			GameController.fillGradient(g, super.posX, pos, super.width, super.height, GameController.focusGradient);
			g.setColor(80737);
			g.drawRoundRect(super.posX, pos, super.width, super.height, 3, 3);
			g.setColor(GameController.textColor);
		} else {
			GameController.fillGradient(g, super.posX, pos, super.width, super.height, GameController.normalGradient);
			g.setColor(GameController.highlightColor);
			g.setColor(80737);
			g.drawRoundRect(super.posX, pos, super.width, super.height, 3, 3);
			g.setColor(GameController.accentColor);
		}
		if (this.label != null) {
			// The label is centered horizontally, one pixel below the top.
			g.drawString(this.label, super.posX + (super.width >> 1), pos + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
