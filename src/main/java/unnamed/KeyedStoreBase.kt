/*
 * Holds a mutable store field that the final store() override returns.
 */
package unnamed

abstract class KeyedStoreBase<K, T> : KeyedStore<K, T>() {
    @JvmField
    var store: Store<T>? = null

    final override fun store(): Store<T>? {
        return store
    }
}
