/*
 * On detach, unregisters itself, releases the holder, clears the holder's target and listener, and
 * removes the owner's map entry for viewKey; attaching does nothing.
 */
package unnamed;

import android.view.View;

import java.util.LinkedHashMap;

public final class ViewDetachListener implements View.OnAttachStateChangeListener {

  public final View view;
  public final ViewHolder holder;
  public final ViewCache owner;
  public final int viewKey;

  public ViewDetachListener(View view, ViewHolder holder, ViewCache owner, int viewKey) {
    this.view = view;
    this.holder = holder;
    this.owner = owner;
    this.viewKey = viewKey;
  }

  @Override
  public final void onViewAttachedToWindow(View v) {
    // no-op
  }

  @Override
  public final void onViewDetachedFromWindow(View v) {
    // Unregistering first means this listener handles at most one detach per registration.
    view.removeOnAttachStateChangeListener(this);

    holder.release();
    holder.target = null;
    holder.listener = null;
    ((LinkedHashMap) owner.entries).remove(Integer.valueOf(viewKey));
  }
}
