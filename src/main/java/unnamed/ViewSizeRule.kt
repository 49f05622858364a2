/*
 * Pairs a minimum width and height with a condition evaluated against Resources.
 */
package unnamed

import android.content.res.Resources

class ViewSizeRule(val minWidth: Int, val minHeight: Int, val condition: (Resources) -> Boolean)
