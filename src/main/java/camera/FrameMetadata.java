package camera;

/** What goes with a preview frame: its size, its rotation in quarter turns and the camera's facing. */
public final class FrameMetadata {
    public final int width;
    public final int height;
    public final int rotation;
    public final int cameraFacing;

    public FrameMetadata(int width, int height, int rotation, int cameraFacing) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.cameraFacing = cameraFacing;
    }
}
