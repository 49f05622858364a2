/*
 * Opens the camera with the wanted facing and sets its preview size, frame rate, rotation and
 * focus. It then feeds NV21 preview frames to a text recognition processor on a separate thread.
 * start opens the camera and launches that thread; stopCamera, and release which calls it, stop
 * the thread before releasing the camera. Each callback array is wrapped once in a ByteBuffer kept
 * in bufferMap. PreviewFrameCallback parks the newest frame in the loop's pendingBuffer, and
 * FrameProcessingLoop hands it to frameDetector under lock and then gives the array back to the
 * camera.
 */
package camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import cyralix.medlist.CameraLauncher;
import cyralix.medlist.TextRecognitionProcessor;
import cyralix.medlist.common.GraphicOverlay;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public final class CameraSource {
    public final CameraLauncher launcher;
    public final GraphicOverlay graphicOverlay;
    /**
     * Guards frameDetector and the hand-off of each frame to it; setProcessor, release and the
     * processing loop all take it.
     */
    public final Object lock = new Object();
    /**
     * Maps each callback array to its ByteBuffer wrapper. The camera passes back the same array
     * object, so a lookup by identity finds the wrapper.
     */
    public final IdentityHashMap<byte[], ByteBuffer> bufferMap = new IdentityHashMap<>();
    public Camera camera;
    public TextRecognitionProcessor frameDetector;
    public Thread processingThread;
    public final FrameProcessingLoop processingLoop;
    /**
     * Tells stopCamera whether to clear a preview texture or a preview display.
     */
    public boolean usingSurfaceTexture;
    public ImageSize previewSize;
    /**
     * Rotation in quarter turns, from 0 to 3, sent with every frame's metadata.
     */
    public int displayRotation;
    /**
     * 0 is the back-facing value of Camera.CameraInfo; openCamera picks the first camera with this
     * facing.
     */
    public int cameraFacing = 0;

    public CameraSource(CameraLauncher launcher, GraphicOverlay graphicOverlay) {
        this.launcher = launcher;
        this.graphicOverlay = graphicOverlay;
        graphicOverlay.clear();
        this.processingLoop = new FrameProcessingLoop();
        // With exactly one camera its facing is used, so a device whose only camera faces front
        // still finds a match in openCamera.
        if (Camera.getNumberOfCameras() == 1) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);
            this.cameraFacing = cameraInfo.facing;
        }
    }

    /**
     * Returns the first candidate, in the candidates' order, that supportedValues contains. It
     * returns null when none match or supportedValues is null. Example: candidates torch then on,
     * with off and on supported, gives on.
     */
    public static String chooseSupportedValue(String[] candidates, List<String> supportedValues) {
        Log.i("AppTag: MIDemoApp:CameraSource", "Supported values: " + supportedValues);
        String chosen = null;
        if (supportedValues != null) {
            int length = candidates.length;
            int index = 0;
            while (true) {
                if (index >= length) {
                    break;
                }
                String candidate = candidates[index];
                if (supportedValues.contains(candidate)) {
                    chosen = candidate;
                    break;
                }
                index++;
            }
        }
        Log.i("AppTag: MIDemoApp:CameraSource", "Settable value: " + chosen);
        return chosen;
    }

    /**
     * Returns null, after reporting through ErrorReporter, when no camera has the facing, or no
     * preview size or frame rate range is found; start turns that null into an IOException. As
     * side effects it sets previewSize and displayRotation, which the loop reads for each frame's
     * metadata.
     */
    public final Camera openCamera() throws IOException {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int degrees = 0;
        int cameraId = 0;
        while (true) {
            // Runs past the last camera only when none has the wanted facing; -1 marks that case.
            if (cameraId >= Camera.getNumberOfCameras()) {
                cameraId = -1;
                break;
            }
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == this.cameraFacing) {
                break;
            }
            cameraId++;
        }
        if (cameraId == -1) {
            ErrorReporter.report("Could not find requested camera.");
            return null;
        }
        Camera openedCamera = Camera.open(cameraId);
        Camera.Parameters cameraParameters = openedCamera.getParameters();
        List<Camera.Size> supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        List<Camera.Size> supportedPictureSizes = cameraParameters.getSupportedPictureSizes();
        ArrayList<SizePair> sizePairs = new ArrayList<>();
        // Pairs each preview size with the first picture size whose aspect ratio is within 0.01.
        // Example: 640x480, ratio 1.333, pairs with 1280x960. A preview size with no match is left
        // out.
        for (Camera.Size preview : supportedPreviewSizes) {
            float previewAspectRatio = (float) preview.width / preview.height;
            for (Camera.Size picture : supportedPictureSizes) {
                if (Math.abs(previewAspectRatio - (float) picture.width / picture.height) < 0.01f) {
                    sizePairs.add(new SizePair(preview, picture));
                    break;
                }
            }
        }
        // With no pairs at all, every preview size is kept with a null picture size, and no
        // picture size is set below.
        if (sizePairs.size() == 0) {
            Log.w("AppTag: MIDemoApp:CameraSource", "No preview sizes have a corresponding same-aspect-ratio picture size");
            for (Camera.Size preview : supportedPreviewSizes) {
                sizePairs.add(new SizePair(preview, null));
            }
        }
        SizePair selectedPair = null;
        int minSizeDiff = Integer.MAX_VALUE;
        for (SizePair pair : sizePairs) {
            ImageSize candidateSize = pair.previewSize;
            // The score is the sum of the width and height distances from 480x360. 640x480 scores
            // 280 and 352x288 scores 200, so 352x288 wins. Strict less-than keeps the first of
            // equal scores.
            int sizeDiff = Math.abs(candidateSize.width - 480) + Math.abs(candidateSize.height - 360);
            if (sizeDiff < minSizeDiff) {
                selectedPair = pair;
                minSizeDiff = sizeDiff;
            }
        }
        if (selectedPair == null) {
            ErrorReporter.report("Could not find suitable preview size.");
            return null;
        }
        ImageSize pictureSize = selectedPair.pictureSize;
        this.previewSize = selectedPair.previewSize;
        int minFpsDiff = Integer.MAX_VALUE;
        int[] selectedFpsRange = null;
        for (int[] fpsRange : openedCamera.getParameters().getSupportedPreviewFpsRange()) {
            // Range values are frames per second times 1000, so this looks for the range nearest
            // 20 to 20 fps. [15000, 30000] scores 15000, while [20000, 20000] scores 0.
            int fpsDiff = Math.abs(20000 - fpsRange[0]) + Math.abs(20000 - fpsRange[1]);
            if (fpsDiff < minFpsDiff) {
                selectedFpsRange = fpsRange;
                minFpsDiff = fpsDiff;
            }
        }
        if (selectedFpsRange == null) {
            ErrorReporter.report("Could not find suitable preview frames per second range.");
            return null;
        }
        Camera.Parameters parameters = openedCamera.getParameters();
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        parameters.setPreviewSize(this.previewSize.width, this.previewSize.height);
        parameters.setPreviewFpsRange(selectedFpsRange[0], selectedFpsRange[1]);
        // NV21 must match createPreviewBuffer, which sizes every callback buffer for this format.
        parameters.setPreviewFormat(ImageFormat.NV21);
        int rotation = ((WindowManager) this.launcher.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Maps the display rotation constant to degrees; an unknown value is logged and treated as
        // 0.
        if (rotation != Surface.ROTATION_0) {
            if (rotation != Surface.ROTATION_90) {
                if (rotation == Surface.ROTATION_180) {
                    degrees = 180;
                } else if (rotation != Surface.ROTATION_270) {
                    Log.e("AppTag: MIDemoApp:CameraSource", "Bad rotation value: " + rotation);
                } else {
                    degrees = 270;
                }
            } else {
                degrees = 90;
            }
        }
        Camera.CameraInfo selectedInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, selectedInfo);
        int angle;
        int displayAngle;
        // For the front camera the display angle is the reverse of the rotation angle. Example:
        // orientation 270 with display at 90 degrees gives angle 0 and display angle 0. For other
        // cameras both use the same angle: orientation 90 with rotation 0 gives 90.
        if (selectedInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (selectedInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = ((selectedInfo.orientation - degrees) + 360) % 360;
            displayAngle = angle;
        }
        // Back camera example: orientation 90 with display rotation 90 gives angle 0, so
        // displayRotation is 0.
        this.displayRotation = angle / 90;
        openedCamera.setDisplayOrientation(displayAngle);
        // setRotation sets the rotation for captured pictures, while setDisplayOrientation above
        // turns the on-screen preview.
        parameters.setRotation(angle);
        String focusMode = "continuous-video";
        if (parameters.getSupportedFocusModes().contains("continuous-video")) {
            parameters.setFocusMode(focusMode);
        } else {
            Log.i("AppTag: MIDemoApp:CameraSource", "Camera auto focus is not supported on this device.");
        }
        openedCamera.setParameters(parameters);
        // With buffered callbacks, a frame is delivered only into an array queued by
        // addCallbackBuffer. Four are queued here. Each is queued again after the loop is done
        // with it, or when the callback drops it.
        openedCamera.setPreviewCallbackWithBuffer(new PreviewFrameCallback());
        openedCamera.addCallbackBuffer(createPreviewBuffer(this.previewSize));
        openedCamera.addCallbackBuffer(createPreviewBuffer(this.previewSize));
        openedCamera.addCallbackBuffer(createPreviewBuffer(this.previewSize));
        openedCamera.addCallbackBuffer(createPreviewBuffer(this.previewSize));
        return openedCamera;
    }

    /**
     * Allocates one callback array sized for an NV21 frame and records its wrapper in bufferMap.
     * NV21 uses 12 bits per pixel, so 480x360 gives 480 * 360 * 12 / 8 = 259200 bytes, plus one
     * extra byte. The product is a long, so large sizes do not overflow int.
     */
    public final byte[] createPreviewBuffer(ImageSize size) {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        int bufferSize = (int) Math.ceil((long) size.height * size.width * bitsPerPixel / 8.0d);
        byte[] buffer = new byte[bufferSize + 1];
        ByteBuffer wrappedBuffer = ByteBuffer.wrap(buffer);
        // The array must back the wrapper, because the loop returns frame.array() to the camera
        // and the callback looks that array up in bufferMap.
        if (!wrappedBuffer.hasArray() || wrappedBuffer.array() != buffer) {
            ErrorReporter.report("Failed to create valid buffer for camera source.");
            return null;
        }
        this.bufferMap.put(buffer, wrappedBuffer);
        return buffer;
    }

    public final void release() {
        // The camera and its processing thread stop first, outside the lock, since the thread may
        // be waiting for it. The lock the loop takes per frame is then held, so the detector is
        // not closed while a frame is being handed to it.
        stopCamera();
        synchronized (this.lock) {
            this.graphicOverlay.clear();
            TextRecognitionProcessor processor = this.frameDetector;
            if (processor != null) {
                processor.detector.close();
            }
        }
    }

    /**
     * Swapping under lock means a frame already being handed over finishes with the processor it
     * started with.
     */
    public final void setProcessor(TextRecognitionProcessor processor) {
        synchronized (this.lock) {
            this.frameDetector = processor;
        }
    }

    /**
     * Does nothing when no camera is open. Turning on prefers torch and falls back to on. If no
     * listed mode fits, the parameters go back unchanged, and a failure from setParameters is
     * logged rather than thrown.
     */
    public final void setTorch(boolean on) {
        String flashMode;
        Camera camera = this.camera;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (on) {
            flashMode = chooseSupportedValue(new String[]{"torch", "on"}, parameters.getSupportedFlashModes());
        } else {
            flashMode = chooseSupportedValue(new String[]{"off"}, parameters.getSupportedFlashModes());
        }
        Log.i("AppTag", "Actual setTorch called: " + flashMode);
        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
        }
        try {
            this.camera.setParameters(parameters);
        } catch (Throwable t) {
            Log.e("AppTag", t.toString(), t);
        }
    }

    /**
     * Synchronized on this object like stopCamera, so a start and a stop do not interleave; a
     * second start while a camera is open does nothing.
     */
    public final synchronized void start() throws IOException {
        if (this.camera != null) {
            return;
        }
        Camera openedCamera = openCamera();
        if (openedCamera == null) {
            throw new IOException("Could not open camera.");
        }
        this.camera = openedCamera;
        // Frames reach the buffered callback; the texture only gives the preview a target and is
        // not kept by this class.
        SurfaceTexture surfaceTexture = new SurfaceTexture(100);
        openedCamera.setPreviewTexture(surfaceTexture);
        this.usingSurfaceTexture = true;
        openedCamera.startPreview();
        Thread thread = new Thread(this.processingLoop);
        this.processingThread = thread;
        FrameProcessingLoop frameProcessingLoop = this.processingLoop;
        // running is set back to true before the thread starts, because an earlier stopCamera
        // leaves it false and the loop would exit at once.
        synchronized (frameProcessingLoop.lock) {
            frameProcessingLoop.running = true;
            frameProcessingLoop.lock.notifyAll();
        }
        thread.start();
    }

    /**
     * The loop is told to stop and joined before the camera is released, because the loop passes
     * buffers back to the camera. Each step checks for null, so calling this when nothing was
     * started just sets running to false and clears bufferMap.
     */
    public final void stopCamera() {
        synchronized (this) {
            FrameProcessingLoop frameProcessingLoop = this.processingLoop;
            synchronized (frameProcessingLoop.lock) {
                frameProcessingLoop.running = false;
                frameProcessingLoop.lock.notifyAll();
            }
            Thread thread = this.processingThread;
            if (thread != null) {
                try {
                    // An interrupt during the join is logged, and the thread reference is still
                    // dropped.
                    thread.join();
                } catch (InterruptedException e) {
                    Log.d("AppTag: MIDemoApp:CameraSource", "Frame processing thread interrupted on release.");
                }
                this.processingThread = null;
            }
            Camera camera = this.camera;
            if (camera != null) {
                camera.stopPreview();
                this.camera.setPreviewCallbackWithBuffer(null);
                try {
                    if (this.usingSurfaceTexture) {
                        this.camera.setPreviewTexture(null);
                    } else {
                        this.camera.setPreviewDisplay(null);
                    }
                } catch (Throwable t) {
                    Log.e("AppTag: MIDemoApp:CameraSource", "Failed to clear camera preview: " + t);
                }
                this.camera.release();
                this.camera = null;
            }
            this.bufferMap.clear();
        }
    }

    /**
     * Runs on processingThread: it waits for a pending frame, passes it to frameDetector, and
     * gives the array back to the camera. It stops once running is false or the wait is
     * interrupted.
     */
    public final class FrameProcessingLoop implements Runnable {
        public final Object lock = new Object();
        public ByteBuffer pendingBuffer;
        public boolean running = true;

        @Override
        public final void run() {
            ByteBuffer frame;
            while (true) {
                synchronized (this.lock) {
                    // Sleeps until a frame is pending or running turns false; notifyAll from the
                    // callback, start or stopCamera wakes it.
                    while (this.running) {
                        ByteBuffer pending = this.pendingBuffer;
                        if (pending != null) {
                            break;
                        }
                        try {
                            this.lock.wait();
                        } catch (InterruptedException e) {
                            Log.d("AppTag: MIDemoApp:CameraSource", "Frame processing loop terminated.", e);
                            return;
                        }
                    }
                    // Stopping wins over a pending frame, which is then never processed.
                    if (!this.running) {
                        return;
                    }
                    frame = this.pendingBuffer;
                    // Clearing pendingBuffer marks the frame as taken, so the callback will not
                    // hand this array back to the camera while it is in use.
                    this.pendingBuffer = null;
                }
                try {
                    synchronized (CameraSource.this.lock) {
                        CameraSource cameraSource = CameraSource.this;
                        FrameProcessorBase processor = cameraSource.frameDetector;
                        ImageSize size = cameraSource.previewSize;
                        FrameMetadata metadata = new FrameMetadata(size.width, size.height, cameraSource.displayRotation, cameraSource.cameraFacing);
                        GraphicOverlay overlay = cameraSource.graphicOverlay;
                        // The frame always becomes latestImage with its metadata. Processing
                        // starts here only when the processor has no image and no metadata in
                        // progress; otherwise this frame only replaces the latest one.
                        synchronized (processor) {
                            processor.latestImage = frame;
                            processor.latestMetadata = metadata;
                            if (processor.processingImage == null && processor.processingMetadata == null) {
                                processor.processLatestImage(overlay);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // A failure in the hand-off is logged and the array still goes back to the
                    // camera, so the camera keeps its four buffers.
                    try {
                        Log.e("AppTag: MIDemoApp:CameraSource", "Exception thrown from receiver.", t);
                    } finally {
                        CameraSource.this.camera.addCallbackBuffer(frame.array());
                    }
                    continue;
                }
                CameraSource.this.camera.addCallbackBuffer(frame.array());
            }
        }
    }

    /**
     * Called for each delivered frame. A frame still pending is given back to the camera and
     * replaced, so at most one frame waits and the loop gets the newest. An array not found in
     * bufferMap is logged and skipped.
     */
    public final class PreviewFrameCallback implements Camera.PreviewCallback {
        @Override
        public final void onPreviewFrame(byte[] data, Camera camera) {
            FrameProcessingLoop frameProcessingLoop = CameraSource.this.processingLoop;
            synchronized (frameProcessingLoop.lock) {
                ByteBuffer pending = frameProcessingLoop.pendingBuffer;
                if (pending != null) {
                    camera.addCallbackBuffer(pending.array());
                    frameProcessingLoop.pendingBuffer = null;
                }
                if (!CameraSource.this.bufferMap.containsKey(data)) {
                    Log.e("AppTag: MIDemoApp:CameraSource", "Skipping frame. Could not find ByteBuffer associated with the image data from the camera.");
                } else {
                    frameProcessingLoop.pendingBuffer = CameraSource.this.bufferMap.get(data);
                    frameProcessingLoop.lock.notifyAll();
                }
            }
        }
    }

    public static final class SizePair {
        public final ImageSize previewSize;
        /**
         * Null when the preview size had no picture size with the same ratio.
         */
        public ImageSize pictureSize;

        public SizePair(Camera.Size preview, Camera.Size picture) {
            this.previewSize = new ImageSize(preview.width, preview.height);
            if (picture != null) {
                this.pictureSize = new ImageSize(picture.width, picture.height);
            }
        }
    }
}
