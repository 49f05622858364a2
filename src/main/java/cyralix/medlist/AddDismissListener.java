/*
 * Handles closing of the add-reading dialog: onDismiss reads the entered reading through the
 * activity and either saves it and closes the dialog, or reopens the dialog and shows a Discard,
 * Save or Cancel prompt. The prompt's listeners hold this object and act through its activity,
 * dialog and button fields.
 */
package cyralix.medlist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

class AddDismissListener implements DialogInterface.OnDismissListener
{
	final AccountsActivity activity;
	final AccountsActivity.Patient patient;
	final Dialog dialog;
	final Button button;

	AddDismissListener(AccountsActivity activity, AccountsActivity.Patient patient, Dialog dialog, Button button) {
		this.activity = activity;
		this.patient = patient;
		this.dialog = dialog;
		this.button = button;
	}

	/**
	 * Saves only when the current patient is still this listener's patient and no reading with the
	 * same name, time and measurementType exists; otherwise it returns without saving.
	 */
	final void saveNewMeasurement(AccountsActivity.Drug newReading) {
		AccountsActivity.Patient currentPatient = AccountsActivity.getCurrentPatient();
		if (patient.id != currentPatient.id)
		{
			Log.e("Rou", "checkMeasurementExistsForReminders(): patient has changed!");
			return;
		}
		AccountsActivity.Drug oldReading = AccountsActivity.findReading(patient, newReading.name, newReading.time, newReading.measurementType);
		if (oldReading == null)
		{
			// Rebuilds the shared chart map with empty series under keys 0, 1 and 2 before
			// fillChartValues fills it; the save below needs series 0 to be non-empty afterwards.
			ChartActivity.chartValues = new HashMap<>();
			ChartActivity.chartValues.put(0, new ArrayList<>());
			ChartActivity.chartValues.put(1, new ArrayList<>());
			ChartActivity.chartValues.put(2, new ArrayList<>());
			activity.fillChartValues(patient, newReading,
					ChartActivity.chartValues);
			if (ChartActivity.chartValues.get(0).size() > 0)
			{
				activity.saveReading(newReading, patient, false);
				boolean hasNoPhoto = TextUtils.isEmpty(newReading.photoPath);
				activity.refreshReadings(hasNoPhoto);
				activity.onDataChanged();
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dlg) {
		AccountsActivity.Drug newReading = activity.readReading(patient, dialog);
		if (newReading.isBlank()) {
			saveNewMeasurement(newReading);
			activity.closeDialog(dialog);
		} else {
			try {
				// Reopens the dialog that just closed, so Discard can close it, Save can resubmit
				// it through button, and Cancel leaves it open; a failure to show is only logged.
				dialog.show();
			} catch (Throwable e) {
				Log.e("Rou", e.toString(), e);
			}
			new AlertDialog.Builder(activity.context)
					.setTitle(R.string.warning)
					.setMessage(R.string.unsaved_adding)
					.setPositiveButton(activity.getString(R.string.discard), new AddDiscardClickListener(AddDismissListener.this, newReading))
					.setNeutralButton(activity.getString(R.string.save), new AddSaveClickListener(AddDismissListener.this))
					.setNegativeButton(activity.getString(R.string.cancel), new AddCancelClickListener(AddDismissListener.this))
					.show();
		}
	}
}
