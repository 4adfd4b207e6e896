/*
 * Holds the head of an ElementList chain, null until assigned.
 */
package app.core;

public final class ListHolder
{
    ElementList head;
    
    public ListHolder() {
        head = null;
    }
}
