/*
 * Wraps an item group so that two wrappers can be merged or intersected. Merging joins both groups
 * and skips a side that is empty. Intersecting keeps this wrapper only when both wrappers hold
 * equal items.
 */
package unnamed

class MergeableWrapper(@JvmField val items: ItemGroup) : Mergeable<MergeableWrapper>() {
    override fun merge(other: Mergeable<*>?): MergeableWrapper {
        // A null argument returns this wrapper unchanged. A non-null argument of another Mergeable
        // type fails the cast with ClassCastException.
        val that = other as MergeableWrapper? ?: return this
        val thisItems = this.items
        val thatItems = that.items
        // An empty group is dropped rather than nested inside a CombinedItemGroup.
        val mergedItems = if (thisItems.isEmpty()) {
            thatItems
        } else if (thatItems.isEmpty()) {
            thisItems
        } else {
            CombinedItemGroup(
                thisItems,
                thatItems
            )
        }
        return MergeableWrapper(items = mergedItems)
    }

    override fun getType() = MergeableWrapper::class

    override fun intersectOrNull(other: Mergeable<*>?): MergeableWrapper? {
        // Equality goes through equals, so any wrapper with equal items returns this.
        val that = other as MergeableWrapper?
        return if (that == this) this else null
    }

    override fun equals(other: Any?): Boolean {
        if (other !is MergeableWrapper) return false
        return other.items == items
    }

    override fun hashCode() = items.hashCode()
}
