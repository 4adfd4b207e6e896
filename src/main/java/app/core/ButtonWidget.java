package app.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Button widget of type 2. RequestData casts kind-2 content to this class. Width starts at 48 and
 * only grows to fit the label.
 */
final class ButtonWidget extends Widget {
	private String label;
	int groupId = -1;
	Vector filteredItems;

	ButtonWidget(final int attrs, final int id) {
		super(true, attrs, id, (byte) 2);
		super.height = NetUtil.font.getHeight();
		super.width = 48;
	}

	final void setLabel(final String label) {
		this.label = label;
		final int stringWidth = NetUtil.font.stringWidth(label);
		if (super.width < stringWidth) {
			super.width = stringWidth;
		}
	}

	/**
	 * Replaces the list with the elements whose anchor equals groupId. Every element must be an
	 * InputField.
	 */
	final void filterItems(final Vector vector) {
		this.filteredItems = new Vector();
		for (int i = 0; i < vector.size(); ++i) {
			if (((InputField) vector.elementAt(i)).anchor == this.groupId) {
				this.filteredItems.addElement(
						(Object) ((InputField) vector.elementAt(i)));
			}
		}
	}

	final void paint(final int pos, final int idx, final Graphics g) {
		if (super.focusedIndex == idx) {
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
			// Anchor 17 centers the label horizontally, one pixel below the top.
			g.drawString(this.label, super.posX + (super.width >> 1), pos + 1, 17);
		}
	}
}
