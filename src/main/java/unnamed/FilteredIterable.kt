/*
 * Wraps an ItemSequence in a lazy iterator that looks one item ahead, so hasNext and next can be
 * called in any order.
 */
package unnamed

// Yields source items up to, not including, the first one that fails the predicate.
class FilteredIterable<T>(
    val source: ItemSequence<T>,
    val predicate: (T) -> Boolean
) : ItemSequence<T> {
    override fun iterator(): Iterator<T> = FilteredIterator()

    private inner class FilteredIterator : Iterator<T> {
        private val iterator = source.iterator()
        // -1 means the next item is not fetched yet, 1 means nextItem holds an accepted item, and
        // 0 means finished, which stays 0 because nothing resets it.
        private var state = -1
        private var nextItem: T? = null

        private fun advance() {
            if (iterator.hasNext()) {
                val item = iterator.next()
                if (predicate(item)) {
                    state = 1
                    nextItem = item
                    return
                }
            }
            state = 0
        }

        override fun hasNext(): Boolean {
            if (state == -1) advance()
            return state == 1
        }

        override fun next(): T {
            if (state == -1) advance()
            if (state == 0) throw NoSuchElementException()
            val result = nextItem
            nextItem = null
            // Setting -1 makes the next call fetch again; with source 1, 2, 5, 3 and a predicate
            // of "below 4", this yields 1 and 2.
            state = -1
            return result as T
        }
    }
}
