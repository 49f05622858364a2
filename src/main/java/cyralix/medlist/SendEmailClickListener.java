/*
 * Sends a prescription refill request for the owner's reading. The typed address is lowercased and
 * stored under pharmacy_email, then used as the recipient of an ACTION_SEND email built from the
 * current patient and the reading. The dialog is dismissed whether or not an email app was found.
 */
package cyralix.medlist;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

class SendEmailClickListener implements View.OnClickListener
{
	final EmailDialogOpener owner;
	final EditText input;
	final Dialog dialog;

	SendEmailClickListener(EmailDialogOpener emailDialogOpener, EditText editText, Dialog dialog) {
		this.owner = emailDialogOpener;
		this.input = editText;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		String pharmacyEmail = input.getText().toString().toLowerCase();
		AccountsActivity.prefsEditor.putString("pharmacy_email", pharmacyEmail);
		// commit writes the preference synchronously before the intent is built.
		AccountsActivity.prefsEditor.commit();
		AccountsActivity.Patient patient = AccountsActivity.getCurrentPatient();
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] {pharmacyEmail});
		i.putExtra(Intent.EXTRA_SUBJECT, "Prescription Refill Request");
		// A prescriptionDate of zero or less prints N/A. Strength and unit are joined and then
		// trimmed, so an empty strength with unit mg gives mg alone. The Purpose line is left out
		// when purpose is empty.
		i.putExtra(Intent.EXTRA_TEXT,
				"Hello, \n\nPlease refill the following prescription:\n\n" +
						"Patient Name: " + patient.name + "\n\n" +
						"Prescription No.: " + owner.reading.prescriptionNumber + "\n\n" +
						"Prescription Date: " + (owner.reading.prescriptionDate <= 0 ? "N/A" :
						DateFormatter.format(owner.activity.context, owner.reading.prescriptionDate, true, false,
								true)) + "\n\n" +
						"Medication: " + owner .reading.name + " (" +
						(owner .reading.strength + " " + AccountsActivity.unitNames.get(owner.reading.unitIndex)).trim() + ", " +
						AccountsActivity.formNames.get(owner.reading.formIndex) + ", " +
							owner .activity.getScheduleText(owner.reading) + ")" +
						(TextUtils.isEmpty(owner .reading.purpose) ? "" :
						("\n\nPurpose: " + owner .reading.purpose)) +
						"\n\nCreated by MedList Pro:\n\n" +
						"https://play.google.com/store/apps/details?id=" +
							owner.activity.getPackageName() +
						"\n\nThanks.");
		try {
			owner.activity.startActivity(Intent.createChooser(i, "Sending email..."));
		} catch (ActivityNotFoundException ex) {
			owner.activity.showMessage("There are no email clients installed.");
		}
		dialog.dismiss();
	}
}
