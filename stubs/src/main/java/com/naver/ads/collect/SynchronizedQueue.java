// Stand-in for the base library's SynchronizedQueue (com.naver.ads.collect): written from the callers in this project.
package com.naver.ads.collect;

import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;

/**
 * A queue whose operations hold the given lock. Iterating is not guarded: callers iterate while
 * holding the lock themselves.
 */
public class SynchronizedQueue<E> implements Queue<E> {

    private final Queue<E> queue;
    private final Object lock;

    public SynchronizedQueue(Queue<E> queue, Object lock) {
        this.queue = queue;
        this.lock = lock;
    }

    @Override public boolean add(E e) { synchronized (lock) { return queue.add(e); } }
    @Override public boolean offer(E e) { synchronized (lock) { return queue.offer(e); } }
    @Override public E remove() { synchronized (lock) { return queue.remove(); } }
    @Override public E poll() { synchronized (lock) { return queue.poll(); } }
    @Override public E element() { synchronized (lock) { return queue.element(); } }
    @Override public E peek() { synchronized (lock) { return queue.peek(); } }
    @Override public int size() { synchronized (lock) { return queue.size(); } }
    @Override public boolean isEmpty() { synchronized (lock) { return queue.isEmpty(); } }
    @Override public boolean contains(Object o) { synchronized (lock) { return queue.contains(o); } }
    @Override public Iterator<E> iterator() { return queue.iterator(); }
    @Override public Object[] toArray() { synchronized (lock) { return queue.toArray(); } }
    @Override public <T> T[] toArray(T[] a) { synchronized (lock) { return queue.toArray(a); } }
    @Override public boolean remove(Object o) { synchronized (lock) { return queue.remove(o); } }
    @Override public boolean containsAll(Collection<?> c) { synchronized (lock) { return queue.containsAll(c); } }
    @Override public boolean addAll(Collection<? extends E> c) { synchronized (lock) { return queue.addAll(c); } }
    @Override public boolean removeAll(Collection<?> c) { synchronized (lock) { return queue.removeAll(c); } }
    @Override public boolean retainAll(Collection<?> c) { synchronized (lock) { return queue.retainAll(c); } }
    @Override public void clear() { synchronized (lock) { queue.clear(); } }
    @Override public String toString() { synchronized (lock) { return queue.toString(); } }
}
