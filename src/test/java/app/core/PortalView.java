package app.core;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** What the SDK's own screen shows now, for the portal tests: its title and the text of its rows. */
public final class PortalView {
    private PortalView() {
    }

    /** True while the SDK's screen is on the display with a page loaded. */
    public static boolean pageShown() {
        return GameController.gameCanvas != null && GameController.display.getCurrent() == GameController.gameCanvas
                && !GameScreen.loading;
    }

    public static String title() {
        return (String) get(GameController.gameScreen, "title");
    }

    /** Each row's text: label, link, input value or button label, top to bottom. */
    public static List<String> rows() {
        final List<String> rows = new ArrayList<String>();
        for (final Object item : (Vector<?>) get(GameController.gameScreen, "items")) {
            final Widget widget = ((RequestData) item).content;
            if (widget instanceof InputField) {
                rows.add(((InputField) widget).rawText);
            } else if (widget instanceof TextLabel || widget instanceof ButtonWidget) {
                rows.add((String) get(widget, "label"));
            }
        }
        return rows;
    }

    /** The focus number of the row that is focused (links, fields and buttons count from 0). */
    public static int focus() {
        return ((Integer) get(GameController.gameScreen, "focus")).intValue();
    }

    /** True while an input field is being edited. */
    public static boolean editing() {
        return get(GameController.gameScreen, "editor") != null;
    }

    private static Object get(final Object owner, final String name) {
        try {
            for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    final Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (final NoSuchFieldException ex) {
                    // look in the superclass
                }
            }
            throw new IllegalArgumentException(name);
        } catch (final IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
