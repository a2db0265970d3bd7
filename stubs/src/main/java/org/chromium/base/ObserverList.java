// Stand-in for the native library's base ObserverList: an iterable list of observers that may
// change while it is being iterated.
package org.chromium.base;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObserverList<E> implements Iterable<E> {
    private final CopyOnWriteArrayList<E> mObservers = new CopyOnWriteArrayList<>();

    /** Adds the observer once; returns false when it was already there. */
    public boolean addObserver(E obs) {
        return mObservers.addIfAbsent(obs);
    }

    public boolean removeObserver(E obs) {
        return mObservers.remove(obs);
    }

    public boolean isEmpty() {
        return mObservers.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return mObservers.iterator();
    }
}
