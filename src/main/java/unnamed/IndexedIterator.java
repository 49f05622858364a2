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

    /**
     * Past the end it raises an error rather than returning null.
     */
    @Override
    public final Object next() {
        int current = this.index;
        IndexedList list = this.list;
        int size = list.size();
        int i10 = this.index;
        if (current < size) {
            this.index = i10 + 1;
            return list.get(i10);
        }
        int length = String.valueOf(i10).length();
        // 21 is the length of "Out of bounds index: ", and the digits of the index are added for
        // capacity.
        IndexErrors.raise(MessageText.build(i10, "Out of bounds index: ", new StringBuilder(length + 21)));
        return null;
    }
}
