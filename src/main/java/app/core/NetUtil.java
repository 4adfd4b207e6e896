package app.core;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * The font the page widgets are measured with, and the portal settings read through the MIDlet.
 */
final class NetUtil {
	static Font font;

	/**
	 * Sets the font and reads the application properties PortalUrl (base URL of the portal pages)
	 * and PortalProxy (host:port of the WAP gateway); a property that is absent keeps the default.
	 * The returned table holds the values that pages send, empty until GameController.init.
	 */
	static Hashtable loadResources() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		String value = GameController.midlet.getAppProperty("PortalUrl");
		if (value != null) {
			GameScreen.portalUrl = value;
		}
		value = GameController.midlet.getAppProperty("PortalProxy");
		if (value != null) {
			HttpCommunicator.proxyAddress = value;
		}
		return new Hashtable();
	}

	// The longest tail of text that fits in width, so the end being typed stays in view.
	static String fitText(final String text, final int width) {
		int start = 0;
		while (start < text.length() && font.stringWidth(text.substring(start)) > width) {
			++start;
		}
		return text.substring(start);
	}
}
