/*
 * When an edit dialog closes, closes it for good if the activity has no unsaved changes; otherwise
 * reopens it and asks whether to discard the changes or cancel.
 */
package cyralix.medlist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

class UnsavedEditDismissListener implements DialogInterface.OnDismissListener
{
	final AccountsActivity activity;
	final Dialog dialog;

	UnsavedEditDismissListener(AccountsActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onDismiss(DialogInterface dlg) {
		if (activity.hasUnsavedChanges) {
			try {
				// Reopening lets Discard close the dialog through closeDialog and lets Cancel
				// leave it open; a failure to show is only logged.
				dialog.show();
			} catch (Throwable e) {
				Log.e("Rou", e.toString(), e);
			}
			new AlertDialog.Builder(activity.context)
					.setTitle(R.string.warning)
					.setMessage(R.string.unsaved_updating)
					.setPositiveButton(activity.getString(R.string.discard), new EditDiscardClickListener(UnsavedEditDismissListener.this))
					.setNegativeButton(activity.getString(R.string.cancel), new EditCancelClickListener(UnsavedEditDismissListener.this))
					.show();
		} else
			activity.closeDialog(dialog);
	}
}
