/*
 * A final ElementList subclass that adds no members of its own.
 */
package app.core;

public final class ElementListImpl extends ElementList
{
    
}
