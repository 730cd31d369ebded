/*
 * Wraps an ArrayDeque capped at maxSize: add evicts from the head when the list is full and
 * appends at the tail, so iteration and get run from oldest to newest.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.util.AbstractList;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * A list of bounded size, oldest entry first; adding to a full list drops the oldest entry.
 */
public class CircularFifoList<E> extends AbstractList<E> {

    private final int maxSize;
    private final ArrayDeque<E> elements;

    public CircularFifoList(int maxSize) {
        if (maxSize <= 0) throw new IllegalArgumentException("maxSize must be greater than 0"); //$NON-NLS-1$
        this.maxSize = maxSize;
        this.elements = new ArrayDeque<E>(maxSize);
    }

    @Override
    public boolean add(E e) {
        // Full list: for maxSize 3 holding a, b, c, adding d drops a and leaves b, c, d, so add
        // always succeeds and returns true.
        if (this.elements.size() == this.maxSize) {
            this.elements.removeFirst();
        }
        this.elements.addLast(e);
        return true;
    }

    @Override
    public E get(int index) {
        if (index < 0 || index >= this.elements.size()) throw new IndexOutOfBoundsException(String.valueOf(index));
        // ArrayDeque has no index access, so get walks the iterator index steps and its cost grows
        // with the index.
        final Iterator<E> it = this.elements.iterator();
        for (int i = 0; i < index; i++) {
            it.next();
        }
        return it.next();
    }

    @Override
    public Iterator<E> iterator() {
        return this.elements.iterator();
    }

    @Override
    public int size() {
        return this.elements.size();
    }

    @Override
    public void clear() {
        this.elements.clear();
    }
}
