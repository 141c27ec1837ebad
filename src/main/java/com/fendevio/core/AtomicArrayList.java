/*
 * Implements a List over an Object array held in an AtomicReference, with the element count kept
 * in an AtomicInteger. All changes to the array and the count happen while locked on the
 * AtomicReference object, which stays the same even when a larger array replaces the one inside
 * it. Reads such as get, size, indexOf, toArray and the iterators take no lock and read the count
 * and the array separately. The array grows in steps of the capacity given at construction. One
 * ListIteratorImpl class serves both iterator() and listIterator() and hands every change back to
 * the list's own methods.
 */
package com.fendevio.core;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class AtomicArrayList<E> implements Iterable<E>, Collection<E>, List<E>
{
    private static final int DEFAULT_CAPACITY = 100;
    /**
     * The lock object for every mutator; it is assigned only in the constructor, so locking on it
     * stays valid when the array inside is replaced.
     */
    AtomicReference<Object[]> array;
    /**
     * Number of live elements; slots from this index onward are not part of the list.
     */
    AtomicInteger count;
    /**
     * Both the initial array length and the step by which the array grows.
     */
    int capacity;

    /**
     * The cursor sits between elements: index is the element next() returns, and lastRet is the
     * one last returned by next or previous, or -1 after remove or add.
     */
    private class ListIteratorImpl implements ListIterator<E>
    {
        int index;
        int lastRet = -1;

        ListIteratorImpl(int index) {
            this.index = index;
        }

        @Override
        public boolean hasNext() {
            // Reads the live count, so elements appended during iteration are visited.
            return this.index < count.get();
        }

        @Override
        public E next() {
            return get(this.lastRet = this.index++);
        }

        @Override
        public boolean hasPrevious() {
            return this.index > 0;
        }

        @Override
        public E previous() {
            return get(this.lastRet = --this.index);
        }

        @Override
        public int nextIndex() {
            return this.index;
        }

        @Override
        public int previousIndex() {
            return this.index-1;
        }

        /**
         * After next(), lastRet is below index, so the cursor steps back to stay in front of the
         * same following element; example: next() at 2 leaves index 3, and remove() sets it to 2.
         * After previous(), lastRet equals index and no shift is needed.
         */
        @Override
        public void remove() {
            removeAt(this.lastRet);
            if (this.lastRet < this.index)
                this.index--;
            this.lastRet = -1;
        }

        @Override
        public void set(E e) {
            AtomicArrayList.this.set(this.lastRet, e);
        }

        @Override
        public void add(E e) {
            // Inserts before the cursor and moves past it, so a following next() returns the
            // element that was next before the insert.
            AtomicArrayList.this.add(this.index++, e);
            this.lastRet = -1;
        }

    }

    public AtomicArrayList() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Allocates the full capacity up front; size stays 0 until elements are added.
     */
    public AtomicArrayList(int capacity) {
        this.capacity = capacity;
        this.array = new AtomicReference<Object[]>(new Object[this.capacity]);
        this.count = new AtomicInteger();
    }

    @Override
    public boolean add(E e)
    {
        synchronized(this.array) {
            Object[] _array = this.array.get();
            int cur = this.count.get();
            // Grows by exactly one capacity step; the count is raised only after the slot has been
            // written.
            if (cur >= _array.length) {
                _array = Arrays.copyOf(_array, _array.length+this.capacity);
                this.array.set(_array);
            }
            _array[cur] = e;
            this.count.incrementAndGet();
            return true;
        }
    }

    @Override
    public int size()
    {
        return this.count.get();
    }

    @Override
    public void clear()
    {
        synchronized(this.array) {
            this.count.set(0);
            this.array.set(new Object[this.capacity]);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index)
    {
        // Unlocked read; the only bound enforced is the length of the current array, not size().
        return ((E[])this.array.get())[index];
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(int index, Collection<? extends E> cs)
    {
        synchronized(this.array) {
            Object[] _array = this.array.get();
            int cur = this.count.get();
            int addsize = cs.size();
            int targetsize = cur+addsize;
            if (targetsize > _array.length) {
                // Rounds up to a multiple of capacity. Example: capacity 100, 100 elements and 5
                // more give targetsize 105 and a new length of (105+99)/100*100 = 200.
                _array = Arrays.copyOf(_array, ((targetsize+this.capacity-1)/this.capacity)*this.capacity);
                this.array.set(_array);
            }
            // Shifts the tail right by addsize, working backwards from the end so nothing is
            // overwritten; the loop leaves i at index-1, and the pre-increment writes the new
            // elements from index onward. Example: 3 elements, index 1, two added: slots 2 and 1
            // move to 4 and 3, then slots 1 and 2 are filled. The collection must yield exactly
            // cs.size() elements.
            int i=cur-1;
            for (; i>=index; i--)
                _array[i+addsize] = _array[i];
            for (E val : cs)
                _array[++i] = val;
            this.count.addAndGet(addsize);
            return true;
        }
    }

    @Override
    public E set(int index, E element)
    {
        synchronized(this.array) {
            Object[] _array = this.array.get();
            @SuppressWarnings("unchecked")
            E prev = (E)_array[index];
            _array[index] = element;
            return prev;
        }
    }

    @Override
    public void add(int index, E element)
    {
        synchronized(this.array) {
            Object[] _array = this.array.get();
            int cur = this.count.get();
            int targetsize = cur+1;
            if (targetsize > _array.length) {
                _array = Arrays.copyOf(_array, ((targetsize+this.capacity-1)/this.capacity)*this.capacity);
                this.array.set(_array);
            }
            // The same backward shift by one; after the loop i is index-1, so the element lands at
            // index.
            int i=cur-1;
            for (; i>=index; i--)
                _array[i+1] = _array[i];
            _array[i+1] = element;
            this.count.addAndGet(1);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public E remove(int index)
    {
        synchronized(this.array) {
            Object[] _array = this.array.get();
            int cur = this.count.get();
            E oldval = (E)_array[index];
            for (int i=index+1; i<cur; i++)
                _array[i-1] = _array[i];
            this.count.decrementAndGet();
            return oldval;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public int indexOf(Object o)
    {
        // Checks == first, which also matches null against a null slot, then equals on non-null
        // pairs.
        int _count = this.count.get();
        Object[] _array = this.array.get();
        for (int i=0; i<_count; i++) {
            if (o == _array[i]) return i;
            else if ((o != null)&&(_array[i] != null)&&(o.equals(_array[i])))
                return i;
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o)
    {
        int _count = this.count.get();
        Object[] _array = this.array.get();
        for (int i=_count-1; i>=0; i--) {
            if (o == _array[i]) return i;
            else if ((o != null)&&(_array[i] != null)&&(o.equals(_array[i])))
                return i;

        }
        return -1;
    }

    @Override
    public ListIterator<E> listIterator()
    {
        return new ListIteratorImpl(0);
    }

    @Override
    public ListIterator<E> listIterator(int index)
    {
        return new ListIteratorImpl(index);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        return this.count.get() == 0;
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public Object[] toArray() {
        int _count = this.count.get();
        return Arrays.copyOfRange(this.array.get(), 0, _count);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T[] toArray(T[] a) {
        int _count = this.count.get();
        Object[] _array = this.array.get();
        // An array that is too small is replaced by a new one of the same component type and exact
        // size; a larger one is filled from the start, and its slots past the count are left as
        // they were.
        if (a.length < _count)
            a = (T[])Array.newInstance(a.getClass().getComponentType(), _count);
        for (int i=0; i<_count; i++)
            a[i] = (T)_array[i];
        return a;
    }

    /**
     * Always returns true, which remove(Object) and removeAll pass on.
     */
    public boolean removeAt(int index) {
        synchronized(this.array) {
            int _count = this.count.get();
            Object[] _array = this.array.get();
            for (int i=index; i<_count-1; i++)
                _array[i] = _array[i+1];
            this.count.addAndGet(-1);
            return true;
        }
    }

    @Override
    public boolean remove(Object o) {
        // Holds the lock across both the search and the removal so that no other mutator can shift
        // the found index in between; the lock is reentrant, so removeAt can take it again.
        synchronized(this.array) {
            int i = indexOf(o);
            if (i < 0)
                return false;
            return removeAt(i);
        }
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
            if (indexOf(o) < 0)
                return false;
        }
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // Appends at the current count, which is read before addAll takes the lock.
        return addAll(this.count.get(), c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result = false;
        synchronized(this.array) {
            for (Object obj : c) {
                int i;
                // Repeats the search until the element is gone, so every occurrence is removed,
                // not only the first.
                while ((i = indexOf(obj)) >= 0) {
                    if (removeAt(i))
                        result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<E> iterator() {
        return new ListIteratorImpl(0);
    }
}
