/*
 * Holds a color picker's settings as plain mutable fields. The listener property discards whatever
 * is assigned to it. Loading the companion object also initializes ColorModel.
 */
package unnamed

import android.content.Context
import android.widget.RelativeLayout

class ColorPickerView(context: Context) : RelativeLayout(context) {

    var currentColor: Int = 0
    var colorModel: ColorModel? = null
    var colorModelSwitchEnabled: Boolean = false
    var actionOkRes: Int = 0
    var actionCancelRes: Int = 0

    // The listener is not kept; reads always return null.
    var onSwitchColorModelListener: ColorModelSwitchListener?
        get() = null
        set(value) {}

    companion object {
        /**
         * Exposed as a static field to Java callers.
         */
        @JvmField
        val DEFAULT_MODE: Int = 0

        init {
            // Forces ColorModel initialization.
            ColorModel.HSV
        }
    }

}
