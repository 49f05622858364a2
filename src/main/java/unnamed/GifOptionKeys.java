package unnamed;

public final class GifOptionKeys {
    /**
     * Decode format option for gifs. Defaults to
     * {@link FrameFormat#DEFAULT}
     */
    public static final LoadOption<FrameFormat> DECODE_FORMAT = LoadOption.of(FrameFormat.DEFAULT, "com.bumptech.glide.load.resource.gif.GifOptions.DecodeFormat");
    /**
     * Whether gif animation is disabled. Defaults to {@code false}.
     */
    public static final LoadOption<Boolean> DISABLE_ANIMATION = LoadOption.of(Boolean.FALSE, "com.bumptech.glide.load.resource.gif.GifOptions.DisableAnimation");
}
