/*
 * Wraps a provider so its value is computed at most once and then cached, using double-checked
 * locking on volatile fields.
 */
package unnamed;

public final class SingleCheck implements Provider {
  public static final Object UNINITIALIZED = new Object();

  public volatile Provider provider;
  public volatile Object instance;

  public static SingleCheck of(Provider provider) {
    // An existing SingleCheck is returned as is, so wrapping twice never adds a second layer.
    if (provider instanceof SingleCheck) {
      return (SingleCheck) provider;
    }
    SingleCheck scoped = new SingleCheck();
    // A sentinel is used instead of null, so a provider that returns null is cached too.
    scoped.instance = UNINITIALIZED;
    scoped.provider = provider;

    return scoped;
  }

  @Override
  public final Object get() {
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = provider.get();
          // A recursive get made inside provider.get may already have stored a value; the same
          // object is tolerated, but a different one throws.
          Object currentInstance = instance;
          if (currentInstance != UNINITIALIZED && currentInstance != result) {
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning "
                    + "different results: "
                    + currentInstance
                    + " & "
                    + result
                    + ". This is likely due to a "
                    + "circular dependency.");
          }
          instance = result;
          // The provider is dropped once a value is cached, and later calls return at the first
          // unsynchronized read.
          provider = null; // Allows the provider to be GC'd
        }
      }
    }
    return result;
  }
}
