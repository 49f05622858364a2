package unnamed;

import android.content.Context;

/**
 * Provides a context and its configuration.
 */
public abstract class ContextProvider {

  /**
   * Returns the config for the current instance.
   */
  public abstract ProviderConfig getConfig();

  /**
   * Returns the context for the current instance.
   */
  public abstract Context getContext();
}
