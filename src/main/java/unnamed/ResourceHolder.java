/*
 * Abstract base whose nested ReleaseGuard checks a volatile flag before release.
 */
package unnamed;

public abstract class ResourceHolder {

  public static final class ReleaseGuard extends ResourceHolder {

    public volatile boolean wasReleased;

    /**
     * Returns quietly while wasReleased is false; once it is true, reports "Already released"
     * through StateErrors.fail.
     */
    public final void release() {
      if (!this.wasReleased) {
        return;
      }

      StateErrors.fail("Already released");
    }
  }
}
