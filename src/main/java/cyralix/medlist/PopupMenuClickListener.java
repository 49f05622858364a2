/*
 * Opens a themed popup menu anchored at button for one reading and adjusts its items to that
 * reading before showing it. Items are hidden or retitled, and their icons are tinted white;
 * clicks go to a PopupMenuItemClickListener that reads reading and container from this object.
 */
package cyralix.medlist;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;

import java.lang.reflect.Method;

class PopupMenuClickListener implements View.OnClickListener
{
	final AccountsActivity activity;
	final ImageButton button;
	final AccountsActivity.Drug reading;
	final ViewGroup container;

	PopupMenuClickListener(AccountsActivity activity, ImageButton button, AccountsActivity.Drug reading, ViewGroup container) {
		this.activity = activity;
		this.button = button;
		this.reading = reading;
		this.container = container;
	}

	@Override
	public void onClick(View view) {
		ContextThemeWrapper themedContext = new ContextThemeWrapper(activity.context, R.style.MyPopupMenuStyle);
		PopupMenu popup = new PopupMenu(themedContext, button);
		// make the menu show icons next to its items
		try {
			// Forces icons to show by calling a hidden menu method through reflection; if that
			// fails, the error is logged and the menu shows without icons.
			Method m = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
			m.setAccessible(true);
			m.invoke(popup.getMenu(), true);
		} catch (Throwable e) {
			Log.e("Rou", e.toString(), e);
		}
		popup.inflate(R.menu.popup_menu_options);
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			// Items are found by their displayed title, so each check depends on the string
			// resources; setup_reminders is hidden when category is 12.
			if (item.getTitle().equals(activity.getString(R.string.setup_reminders)))
				item.setVisible(reading.category != 12);
			if (reading.measurementType > 0 && item.getTitle().equals(activity.getString(R.string.take_one_now))) {
				item.setTitle(activity.getString(R.string.take_measurement));
				item.setIcon(R.drawable.pulse);
			}
			if (item.getTitle().equals(activity.getString(R.string.view_photo)))
				item.setVisible(!TextUtils.isEmpty(reading.photoPath));

			Drawable icon = item.getIcon();
			if (icon != null) {
				// The cast requires each menu icon to be a BitmapDrawable; the white tint is
				// applied to the copy that copyIcon returns.
				Drawable tintedIcon = activity.copyIcon((BitmapDrawable) icon);
				tintedIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
				item.setIcon(tintedIcon);
			}
		}
		popup.setOnMenuItemClickListener(new PopupMenuItemClickListener(PopupMenuClickListener.this));
		popup.show();
	}
}
