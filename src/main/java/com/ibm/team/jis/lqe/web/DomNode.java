/*
 * Abstract base for HTML nodes built in code: subclasses give a tag name, or null for a node that
 * is no element, and render their markup through toString.
 */
package com.ibm.team.jis.lqe.web;

/**
 * A node of an HTML document built in code; {@link #toString()} gives its markup.
 */
public abstract class DomNode {

    /**
     * @return the element's tag name, or <code>null</code> for a node that is no element
     */
    public abstract String getTagName();

    @Override
    public abstract String toString();
}
