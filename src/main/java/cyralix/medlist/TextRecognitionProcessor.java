/*
 * Bridges frame processing and the scan screen: each frame buffer goes to the recognizer, and only
 * the resulting Text crosses over to the activity.
 */
package cyralix.medlist;

import camera.FrameMetadata;
import camera.FrameProcessorBase;

import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

import java.nio.ByteBuffer;

/**
 * Runs the text recognizer on each camera frame and hands the text to CameraLauncher on its main
 * thread.
 */
public class TextRecognitionProcessor extends FrameProcessorBase {
    public final CameraLauncher activity;
    public final TextRecognizer detector = new TextRecognizer();

    public TextRecognitionProcessor(CameraLauncher activity) {
        this.activity = activity;
    }

    @Override
    protected void detectInImage(ByteBuffer image, FrameMetadata metadata) {
        final Text text = detector.process(image);
        // Posting through runOnUiThread keeps onTextRecognized on the main thread, where it can
        // touch views; the tests idle the main looper so this posted call runs.
        activity.runOnUiThread(() -> activity.onTextRecognized(text));
    }
}
