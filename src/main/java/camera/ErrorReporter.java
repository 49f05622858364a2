package camera;

import android.util.Log;

/** Logs a camera set-up failure; the caller then goes on without what failed. */
public final class ErrorReporter {
    public static void report(String message) {
        Log.e("AppTag: MIDemoApp:CameraSource", message);
    }
}
