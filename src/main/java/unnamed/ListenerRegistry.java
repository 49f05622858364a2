/*
 * Registry that accepts listeners, either plainly or paired with an Executor.
 */
package unnamed;

import java.util.concurrent.Executor;

public interface ListenerRegistry {
    void addListener(RegistryListener listener);

    void addListenerOn(Executor executor, RegistryListener listener);
}
