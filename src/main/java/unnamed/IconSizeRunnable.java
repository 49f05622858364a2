/*
 * Stores a button and an icon size at construction, and applies that size to the button each time
 * it runs.
 */
package unnamed;

import com.google.android.material.button.MaterialButton;

public final class IconSizeRunnable
    implements Runnable {

  public final MaterialButton button;
  public final int iconSize;

  public IconSizeRunnable(MaterialButton button, int iconSize) {
    this.button = button;
    this.iconSize = iconSize;
  }

  @Override
  public final void run() {
    int[] states = MaterialButton.O;
    button.setIconSize(iconSize);
  }
}
