package cyralix.medlist;

import camera.FrameMetadata;
import camera.FrameProcessorBase;

import java.nio.ByteBuffer;

/**
 * Runs the text recognizer on each camera frame and hands the text to CameraLauncher on its main
 * thread.
 */
public class TextRecognitionProcessor extends FrameProcessorBase {
    public final CameraLauncher activity;
    public final ya.TextRecognizer detector = new ya.TextRecognizer();

    public TextRecognitionProcessor(CameraLauncher activity) {
        this.activity = activity;
    }

    @Override
    protected void detectInImage(ByteBuffer image, FrameMetadata metadata) {
        final ya.a_2 text = detector.process(image);
        activity.runOnUiThread(() -> activity.onTextRecognized(text));
    }
}
