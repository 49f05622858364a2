package unnamed;

/**
 * Loading this class also initializes SharedConfig and constructs one IntentAction.
 */
public final class IntentConstants {

    public static final int FLAG_NONE = 0;

    static {
        // Reading the field forces its class to initialize.
        int value = SharedConfig.value;
        new IntentAction<>("android.settings.SETTINGS_EMBED_DEEP_LINK_ACTIVITY");
    }

}
