/*
 * Reacts to an autocomplete dropdown closing by recording on its owner delegate that a dismissal
 * happened and when it happened, then marking the popup closed.
 */
package unnamed;

import android.os.SystemClock;
import android.widget.AutoCompleteTextView;

public final class DropdownDismissListener
    implements AutoCompleteTextView.OnDismissListener {

  public final DropdownMenuIconDelegate owner;

  public DropdownDismissListener(DropdownMenuIconDelegate owner) {
    this.owner = owner;
  }

  @Override
  public final void onDismiss() {
    owner.isDropDownClicked = true;
    owner.lastDropDownTouchMillis = SystemClock.uptimeMillis();
    owner.setPopupOpen(false);
  }
}
