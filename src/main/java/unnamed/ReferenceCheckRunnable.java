/*
 * Wraps a check target, stored at construction, as a Runnable whose run only touches that target.
 */
package unnamed;

public final class ReferenceCheckRunnable
    implements Runnable {

  public final ReferenceChecker.CheckTarget target;

  public ReferenceCheckRunnable(ReferenceChecker.CheckTarget target, long initialDelay) {
    this.target = target;
  }

  @Override
  public final void run() {
    // fails fast when target is null
    target.getClass();
  }
}
