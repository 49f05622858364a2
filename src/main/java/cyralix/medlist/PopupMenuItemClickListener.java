/*
 * Sends a popup menu choice to the activity method for the reading held by the owner; the current
 * patient is fetched once and passed to the actions that need it. Handled ids return true, and any
 * other id returns false so the click is not consumed.
 */
package cyralix.medlist;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

class PopupMenuItemClickListener implements PopupMenu.OnMenuItemClickListener
{
	final PopupMenuClickListener owner;

	PopupMenuItemClickListener(PopupMenuClickListener popupMenuClickListener) {
		this.owner = popupMenuClickListener;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		AccountsActivity.Patient patient = AccountsActivity.getCurrentPatient();
		switch (item.getItemId()) {
			case R.id.action_view_chart: {
				owner.activity.showChart(owner.reading);
				return true;
			}
			case R.id.action_take_one_now: {
				owner.activity.takeOneNow(patient, owner.reading.measurementType,
						owner.reading.name);
				return true;
			}
			case R.id.action_view_photo: {
				owner.activity.showPhoto(owner.reading);
				return true;
			}
			case R.id.action_view_active_reminders: {
				owner.activity.showMessage("Please wait...");
				owner.activity.showActiveReminders(patient, 0, owner.reading.name,
						DateFormatter.now());
				return true;
			}
			case R.id.action_setup_reminders: {
				// The reading is stored on the activity as selectedReading before setupReminders
				// runs.
				owner.activity.selectedReading = owner.reading;
				owner.activity.setupReminders(patient, owner.reading.measurementType,
						true);
				return true;
			}
			case R.id.action_edit: {
				owner.activity.editReading(owner.reading, owner.container);
				return true;
			}
			case R.id.action_delete: {
				owner.activity.deleteReading(owner.reading, owner.container);
				return true;
			}
		}
		return false;
	}
}
