// Stand-in for the base library's CircularFifoQueue (com.naver.ads.collect): written from the callers in this project.
package com.naver.ads.collect;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;

/** A queue of fixed capacity: adding to a full queue drops the oldest element. Null is refused. */
public class CircularFifoQueue<E> extends AbstractQueue<E> {

    private final ArrayDeque<E> elements;
    private final int capacity;

    public CircularFifoQueue(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Capacity must be greater than 0.");
        }
        this.capacity = capacity;
        this.elements = new ArrayDeque<>(capacity);
    }

    /** Capacity = the collection's size, filled with its elements. */
    public CircularFifoQueue(Collection<? extends E> collection) {
        this(Math.max(collection.size(), 1));
        addAll(collection);
    }

    @Override
    public boolean offer(E element) {
        if (element == null) {
            throw new NullPointerException("Element must not be null.");
        }
        if (elements.size() == capacity) {
            elements.poll();
        }
        return elements.offer(element);
    }

    @Override
    public E poll() {
        return elements.poll();
    }

    @Override
    public E peek() {
        return elements.peek();
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
