/*
 * Holds a Vector of nested ElementList nodes. get returns null for an index outside 0..size-1
 * instead of throwing. checkNonNegative rejects negative values with IllegalArgumentException.
 */
package app.core;

import java.util.Vector;

public class ElementList
{
    Vector items;
    
    public ElementList() {
        items = new Vector();
    }
    
    public final void add(final ElementList list) {
        items.addElement(list);
    }
    
    public final ElementList get(final int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return (ElementList)items.elementAt(index);
    }
    
    public static void checkNonNegative(final int value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
    }
}
