/*
 * Keeps the paused state of moveEventsToDestination between suspensions. The fields hold its
 * iterators, records and storage, and label records where it stopped. invokeSuspend stores the
 * incoming result and calls the method again with this frame so that it resumes.
 */
package unnamed

@DebugMetadata(
    f = "AndroidStorageMigration.kt",
    l = [24, 32, 38, 47],
    c = "com.amplitude.android.migration.AndroidStorageMigration",
    m = "moveEventsToDestination"
)
class MoveEventsContinuation(owner: AndroidStorageMigration, `continuation`: ContinuationFrame) :
    ContinuationFrame(`continuation`) {

    @JvmField
    val owner = owner

    @JvmField
    var result: Any? = null

    @JvmField
    var label: Int = 0

    @JvmField
    var migration: AndroidStorageMigration? = null

    @JvmField
    var sourceIterator: Iterator<*>? = null

    @JvmField
    var name: String? = null

    @JvmField
    var storage: MigrationStorage? = null

    @JvmField
    var items: List<*>? = null

    @JvmField
    var itemIterator: Iterator<*>? = null

    @JvmField
    var current: EventRecord? = null

    override fun invokeSuspend(obj: Any?): Any? {
        result = obj
        // Setting the sign bit flags the frame as resuming, while the low bits keep the resume
        // point.
        label = label or Integer.MIN_VALUE
        return this.owner.moveEventsToDestination(this)
    }
}
