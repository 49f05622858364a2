/*
 * Sends an ad view its on-screen position and its shown state as named events with JSON params,
 * and hands an ad unit to a loader. runBlock just runs the block in the given scope.
 */
package unnamed

import dramerex.jy1
import dramerex.r31
import dramerex.t32
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope

class AdPositionCoroutine {
    suspend fun runBlock(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit) {
        block(scope)
    }

    suspend fun reportDefaultPosition(owner: jy1, adView: r31) {
        val context = owner.a
        val positionArray = IntArray(2)
        adView.getLocationOnScreen(positionArray)
        // Status bar height is the first inset value, or 0 when owner.b.g() is null, so y is
        // measured from below it.
        val statusBarHeight = owner.b.g()?.let { (DisplayUtils.insets(it).first as Number).toInt() } ?: 0
        val x = positionArray[0]
        val y = positionArray[1] - statusBarHeight
        // Only width and height are turned into dp, so 1050 px at density 2.625 gives 400, while x
        // and y stay in pixels.
        val pixelsToDp = { pixels: Int -> MathUtils.roundToInt(pixels / context.resources.displayMetrics.density) }
        val params = JsonParams()
        params.put(x, "x")
        params.put(y, "y")
        params.put(pixelsToDp(adView.width), "width")
        params.put(pixelsToDp(adView.height), "height")
        adView.a(params, "onDefaultPositionReceived")
    }

    suspend fun reportShown(adView: r31, params: JsonParams) {
        adView.a(params, "onshow")
    }

    suspend fun loadAd(loader: t32, container: ViewGroup?) {
        val visible = container != null
        val state = loader.c
        // Goes on only when state.j is set and state.a equals 6; the flag passed on is whether a
        // container was given.
        if (state.j != null && state.a == 6) {
            val adUnitId = loader.g.getAdUnitId()
            if (adUnitId != null) {
                loader.f.a(adUnitId, visible)
            }
        }
    }
}
