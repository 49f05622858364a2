/*
 * Keeps the camera source passed to start so that a later stop reaches that same source.
 */
package cyralix.medlist.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import camera.CameraSource;

import java.io.IOException;

/** The camera preview's place on screen: starts and stops the camera source given to it. */
public class CameraSourcePreview extends View {
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Failures of cameraSource.start, such as having no camera with the requested facing, reach
     * the caller as IOException; the source is stored first, so stop still reaches it.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        cameraSource.start();
    }

    public void stop() {
        // Before any start there is nothing to stop, so the call does nothing.
        if (cameraSource != null) {
            cameraSource.stopCamera();
        }
    }
}
