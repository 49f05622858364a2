/*
 * Holds ten int slots plus a bitmask of which ones were set; out-of-range writes are ignored, and
 * an unset slot 7 reads as 65535.
 */
package unnamed

public class SparseIntSlots {
    @JvmField
    var presenceMask: Int = 0
    @JvmField
    val values: IntArray = IntArray(10)
    public fun getSeventhOrMax(): Int {
        val seventhBit = 0x80;
        return if ((presenceMask and seventhBit) != 0) values[7] else 65535
    }
    public fun setValue(index:Int,value:Int) {
        if (index in 0..<values.size) {
            presenceMask = presenceMask or (1 shl index)
            values[index] = value
        }
    }
}
