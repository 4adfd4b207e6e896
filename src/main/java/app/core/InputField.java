/*
 * Input box widget that turns a numeric input type into a TextField constraint, keeps the entered
 * value with its display form, and paints itself. setText fits the value to the box width and
 * masks it for the password type. paint picks one of three looks: white while editing, the pressed
 * colour while focused but not editing, and hover colours when another widget has focus.
 */
package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * 输入框
 *
 */
final class InputField extends Widget {

	/** 显示内容 */
	String text;
	/** 原始内容 */
	String rawText;
	/** 显示文本 */
	String displayText;
	/** 焦点 */
	boolean focused;
	/** 最大长度 */
	int maxLength;
	/** 位置 */
	int groupId = -1;
	/** 输入类型 */
	private int inputType = 0;
	/** 标志 */
	int order = 0;

	/**
	 * 构造输入框, 高度取自界面的标题高度
	 */
	InputField(int focusedIndex, int index,  byte kind,
			int inputType, int order, GameScreen gs) {
		super(true,  focusedIndex,  index, kind);
		height = gs.titleHeight;
		focused = false;
		this.inputType = inputType;
		this.order = order;
	}

	/** 标志 */
	final int getFlags() {
		int flags = 0;
		// Codes 1 to 7 map to single constraints; any other code gives 0, which equals
		// TextField.ANY.
		switch (inputType) {
		case 1:
			flags = TextField.NUMERIC;
			break;
		case 2:
			flags = TextField.PASSWORD;
			break;
		case 3:
			flags = TextField.DECIMAL;
			break;
		case 4:
			flags = TextField.PHONENUMBER;
			break;
		case 5:
			flags = TextField.EMAILADDR;
			break;
		case 6:
			flags = TextField.URL;
			break;
		case 7:
			flags = TextField.UNEDITABLE;
			break;
		default:
			// nothing..
		}
		return flags;
	}

	/**
	 * 设置输入内容并生成显示文本, 密码类型以星号显示
	 */
	final void setText(String value) {
		rawText = value;
		// Text is fitted to the width at call time, leaving room for the 3-pixel left inset used
		// in paint; a later width change does not refit it.
		displayText = NetUtil.fitText(rawText, width - 4);
		// mask password
		// 输入框的密码字段的输入处理..
		if (getFlags() == TextField.PASSWORD) {
			// For passwords the stored raw text becomes the encoded bytes of the value, so a null
			// value throws here.
			rawText = ByteEncoder.encode(rawText.getBytes());
			// The star count follows the fitted text, so a value shortened by fitText shows fewer
			// stars than it has characters.
			int len = displayText.length();
			displayText = "";
			for (int ii = 0; ii < len; ii++) {
				displayText += "*";
			}
		}
	}

	final int getWidth() {
		return width;
	}

	final int getHeight() {
		// Two pixels more than the drawn box.
		return height + 2;
	}

	/**
	 * Paints the InputField onto a given canvas at a given y position.
	 * 
	 * @param canvasYOffset
	 */
	final void paint(int canvasYOffset, int focus, Graphics g) {
		// fill and draw TextField bounds
		if (focusedIndex == focus) {
			
			if (focused == false) {
				g.setColor(GameController.pressedColor);
				g.fillRect(posX, canvasYOffset,
						width, height);
				g.setColor(GameController.focusBorderColor);
				// drawRect spans width+1 pixels, hence width-1 for the outer border and width-3
				// for the inner one, one pixel in.
				g.drawRect(posX, canvasYOffset,
						width - 1, height - 1);
				g.setColor(0x028ffa);
				g.drawRect(posX + 1, canvasYOffset + 1,
						width - 3, height - 3);
				g.setColor(GameController.titleColor);
			} else {
				g.setColor(0xFFFFFF);
				g.fillRect(posX, canvasYOffset,
						width, height);
				g.setColor(GameController.focusBorderColor);
				g.drawRect(posX, canvasYOffset,
						width - 1, height - 1);
				g.setColor(0x028ffa);
				g.drawRect(posX + 1, canvasYOffset + 1,
						width - 3, height - 3);
				g.setColor(GameController.titleColor);
			}

		} else {
			g.setColor(GameController.hoverColor);
			g.fillRect(posX, canvasYOffset,
					width, height);
			g.setColor(GameController.dimColor);
			g.drawRect(posX, canvasYOffset,
					width - 1, height - 1);
			g.setColor(GameController.disabledColor);
		}

		// draw the display text.
		if (displayText != null) {
			g.drawString(
					displayText,
					posX + 3,
					canvasYOffset,
					Graphics.TOP | Graphics.LEFT);

		}
	}

}
