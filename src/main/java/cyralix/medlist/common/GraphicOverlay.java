/*
 * A plain view whose clear only schedules a redraw.
 */
package cyralix.medlist.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The view drawn over the camera preview; CameraSource clears it when it starts and stops. */
public class GraphicOverlay extends View {
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        // postInvalidate may be called from any thread; the redraw happens later, on the main
        // thread.
        postInvalidate();
    }
}
