package camera;

import cyralix.medlist.common.GraphicOverlay;

import java.nio.ByteBuffer;

/**
 * Takes the newest preview frame from CameraSource's processing loop and runs the detection on it.
 * The loop starts one only while no frame is being processed.
 */
public abstract class FrameProcessorBase {
    public ByteBuffer latestImage;
    public FrameMetadata latestMetadata;
    public ByteBuffer processingImage;
    public FrameMetadata processingMetadata;

    public synchronized void processLatestImage(GraphicOverlay graphicOverlay) {
        processingImage = latestImage;
        processingMetadata = latestMetadata;
        latestImage = null;
        latestMetadata = null;
        try {
            detectInImage(processingImage, processingMetadata);
        } finally {
            processingImage = null;
            processingMetadata = null;
        }
    }

    protected abstract void detectInImage(ByteBuffer image, FrameMetadata metadata);
}
