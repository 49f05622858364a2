/*
 * Holds one shared ConfigState that is created when the class loads.
 */
package unnamed;

public final class ConfigHolder {
    public static final ConfigState INSTANCE = new ConfigState();
}
