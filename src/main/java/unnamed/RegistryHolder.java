/*
 * Holds a mutable HashMap and an inner RegistryEntry component type with no members.
 */
package unnamed;

import java.util.HashMap;

public final class RegistryHolder {
    public final HashMap map = new HashMap();

    public RegistryHolder(ServiceRegistry.Config config) {
    }

    public final class RegistryComponent implements RegistryEntry {
    }
}
