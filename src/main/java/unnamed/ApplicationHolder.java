/*
 * Wraps an Android Application in a final field so it can be passed along.
 */
package unnamed;

import android.app.Application;

public final class ApplicationHolder {
  public final Application application;

  public ApplicationHolder(Application app) {
    this.application = app;
  }
}
