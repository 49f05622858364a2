/*
 * Iterates an IndexedList by position. It reads the size again on every call, so elements added
 * during iteration are still visited, and stepping past the end passes an out-of-bounds message to
 * IndexErrors.raise.
 */
package unnamed;

import java.util.Iterator;

public final class IndexedIterator implements Iterator {
    public final IndexedList list;
    public int index;

    public IndexedIterator(IndexedList list) {
        this.list = list;
        this.index = 0;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.list.size();
    }

    @Override
    public final Object next() {
        int current = this.index;
        IndexedList list = this.list;
        int size = list.size();
        if (current < size) {
            this.index = current + 1;
            return list.get(current);
        }
        // 21 is the length of "Out of bounds index: ", so index 7 sizes the builder to 22.
        int length = String.valueOf(current).length();
        IndexErrors.raise(MessageText.build(current, "Out of bounds index: ", new StringBuilder(length + 21)));
        return null;
    }
}
