package app.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文本显示类
 *
 */
final class TextLabel extends Widget {


	/** Text content for the label.用户显示的文字 */
	private String label;

	/** Font properties (optional; set to -1 for system default).文字样式 */
	int fontStyle;
	int fontSize;
	int color;


	/**
	 * 构造函数
	 * @param text 显示文字
	 * @param isLink 是否为超链接
	 * @param screenFocusedWidgetIndex 焦点位置
	 * @param elementIndex 当前位置
	 */
	TextLabel(String text, boolean isLink,
			int screenFocusedWidgetIndex, int elementIndex) {

		super(isLink,  screenFocusedWidgetIndex,  elementIndex, (byte)0);
		label = text;
		// Size is measured once with NetUtil.font; fonts chosen later in applyFont do not change
		// width or height.
		width = NetUtil.font.stringWidth(text);
		height = NetUtil.font.getHeight();
	}
	/**
	 * 设置颜色和字体
	 * @param g
	 */
	private void applyFont(Graphics g) {
		// A color of 0xff000000 keeps whatever color the caller already set.
		if(color != 0xff000000) {
			g.setColor(color);
		}
		// Style codes 1..7 combine bold, italic and underline; other codes give plain. Size 1 is
		// large, 2 is medium, anything else is small.
		if (fontStyle != -1 || fontSize != -1) {
			final int styleCode = fontStyle;
			final int sizeCode = fontSize;
			switch (fontStyle) {
			case 1:
				fontStyle = Font.STYLE_BOLD;
				break;
			case 2:
				fontStyle = Font.STYLE_ITALIC;
				break;
			case 3:
				fontStyle = Font.STYLE_BOLD | Font.STYLE_ITALIC;
				break;
			case 4:
				fontStyle = Font.STYLE_UNDERLINED;
				break;
			case 5:
				fontStyle = Font.STYLE_BOLD | Font.STYLE_UNDERLINED;
				break;
			case 6:
				fontStyle = Font.STYLE_ITALIC | Font.STYLE_UNDERLINED;
				break;
			case 7:
				fontStyle = Font.STYLE_BOLD | Font.STYLE_ITALIC
						| Font.STYLE_UNDERLINED;
				break;
			default:
				fontStyle = Font.STYLE_PLAIN;
			}

			switch (fontSize) {
			case 1:
				fontSize = Font.SIZE_LARGE;
				break;
			case 2:
				fontSize = Font.SIZE_MEDIUM;
				break;
			default:
				fontSize = Font.SIZE_SMALL;
			}
			// fontStyle and fontSize hold the Font constants only for this call; the codes are put
			// back, so the next paint maps them again.
			g.setFont(Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize));
			fontStyle = styleCode;
			fontSize = sizeCode;
		}
	}

	final void paint(int canvasYOffset, int focus, Graphics g) {
		// fill and draw text label bounds
		try {
			if (selectable) {
				g.setColor(GameController.focusColor);
				if (this.focusedIndex == focus) {

					g.fillRect(posX, canvasYOffset,
							width, height);
					g.setColor(GameController.backgroundColor);
					applyFont(g);
					g
							.drawString(label, posX, canvasYOffset,
									Graphics.TOP | Graphics.LEFT);
					return;
				}

				// 如果是超链接，添加下划线
				g.drawLine(posX, canvasYOffset
						+ height, posX + width, canvasYOffset + height);
				g.setColor(GameController.borderColor);
				applyFont(g);
				g.drawString(label, posX, canvasYOffset,
						Graphics.TOP | Graphics.LEFT);
				return;
			}

			g.setColor(GameController.labelColor);
			applyFont(g);
			g
					.drawString(label, posX, canvasYOffset,
							Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
		}
	}

}
