/*
 * A mutable record of one page element's layout settings and the request it sends, with defaults
 * set in the constructor. buildRequestData fills requestData in three steps. First, each name in
 * keys is mapped to its value in GameController.resourceTable, or to "" when absent. Second, a
 * non-empty backAction is added under "ba". Third, for kind 2 with content set, each input field
 * kept by the button's filterItems is added under its text with rawText as the value.
 */
package app.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RequestData {
	boolean enabled;
	byte kind;
	boolean selected;
	int index;
	String title;
	String url;
	int parentId;
	String backAction;
	Vector keys;
	short layout;
	int spacing;
	int weight;
	int originX;
	int originY;
	int width;
	int height;
	int paddingX;
	int paddingY;
	int marginTop;
	int marginBottom;
	int backgroundColor;
	int rowCount;
	int focusIndex;
	Widget content;
	Hashtable requestData;
	String requestName;
	String requestValue;
	String requestUrl;

	RequestData() {
		this.enabled = false;
		this.kind = 0;
		this.selected = false;
		this.index = 0;
		this.title = "";
		this.url = "";
		this.parentId = -1;
		this.backAction = "";
		this.layout = 1;
		this.spacing = 0;
		this.weight = 1;
		this.originX = -1;
		this.originY = -1;
		this.width = -1;
		this.height = 0;
		this.paddingX = 0;
		this.paddingY = 0;
		this.marginTop = 0;
		this.marginBottom = 0;
		this.backgroundColor = -16777216;
		this.rowCount = -1;
		this.focusIndex = -1;
		this.content = null;
		this.requestData = null;
		this.requestName = "";
		this.requestValue = "";
		this.requestUrl = "";
	}

	public final void buildRequestData() {
		// An existing table is reused, so entries from earlier calls stay unless the same key
		// overwrites them.
		if (this.requestData == null) {
			this.requestData = new Hashtable();
		}
		if (this.keys == null) {
			this.keys = new Vector();
		}
		final Enumeration<String> elements = (Enumeration<String>) this.keys.elements();
		while (elements.hasMoreElements()) {
			final String key = elements.nextElement();
			// Missing keys map to "" because a Hashtable cannot hold null values.
			this.requestData.put(key, GameController.resourceTable.containsKey(key)
					? ((String) GameController.resourceTable.get(key)) : "");
		}
		if (!this.backAction.equals("")) {
			this.requestData.put("ba", this.backAction);
		}
		// For kind 2, content must be a ButtonWidget whose filterItems has already run, since
		// filteredItems is read directly.
		if (this.kind == 2 && this.content != null) {
			final ButtonWidget buttonWidget = (ButtonWidget) this.content;
			for (int i = 0; i < buttonWidget.filteredItems.size(); ++i) {
				final InputField inputField = (InputField) buttonWidget.filteredItems.elementAt(i);
				// Each field's text is the parameter name; fields sharing the same text overwrite
				// one another, and the last one wins.
				this.requestData.put(inputField.text, inputField.rawText);
			}
		}
	}
}
