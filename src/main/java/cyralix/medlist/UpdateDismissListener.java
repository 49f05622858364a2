/*
 * When a patient dialog closes, reads the entered patient and compares it with the stored one.
 * Unchanged or unchecked input closes the dialog. Changes reopen it and ask Discard, Save or
 * Cancel through listeners that use this object's activity, dialog and button.
 */
package cyralix.medlist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

class UpdateDismissListener implements DialogInterface.OnDismissListener
{
	final AccountsActivity activity;
	final Dialog dialog;
	final AccountsActivity.Patient patient;
	final boolean checkUnsaved;
	final Button button;

	UpdateDismissListener(AccountsActivity activity, Dialog dialog, AccountsActivity.Patient patient, boolean checkUnsaved, Button button) {
		this.activity = activity;
		this.dialog = dialog;
		this.patient = patient;
		this.checkUnsaved = checkUnsaved;
		this.button = button;
	}

	@Override
	public void onDismiss(DialogInterface dlg) {
		AccountsActivity.Patient extractedPatient = activity.readPatient(dialog);
		// The read copy takes the stored id. A stored createdTime of 0 is filled from the read
		// copy, which changes patient itself.
		extractedPatient.id = patient.id;
		if (patient.createdTime == 0)
			patient.createdTime = extractedPatient.createdTime;
		if (!checkUnsaved || extractedPatient.sameAs(patient)) {
			activity.closeDialog(dialog);
			boolean useBiometric = AccountsActivity.prefs.getBoolean("use_biometric_authentication", false);
			// Closing also finishes the activity only when checkUnsaved is off, the user is not
			// authenticated and the biometric preference is on.
			if (!checkUnsaved && !activity.isAuthenticated() && useBiometric)
				activity.finish();
		} else {
			try {
				dialog.show();
			} catch (Throwable e) {
				Log.e("Rou", e.toString(), e);
			}
			new AlertDialog.Builder(activity.context)
					.setTitle(R.string.warning)
					.setMessage(R.string.unsaved_updating)
					.setPositiveButton(activity.getString(R.string.discard), new UpdateDiscardClickListener(UpdateDismissListener.this))
					.setNeutralButton(activity.getString(R.string.save), new UpdateSaveClickListener(UpdateDismissListener.this))
					.setNegativeButton(activity.getString(R.string.cancel), new UpdateCancelClickListener(UpdateDismissListener.this))
					.show();
		}
	}
}
