/*
 * Runs when the dialog that edits an existing drug entry is dismissed. It has the activity build a
 * Drug from the dialog, passing the original readingSummary, the patient and both calendars, and
 * compares that result with the original. A change reopens the dialog and shows a
 * Discard/Save/Cancel warning whose listeners act through this object's fields. No change hands
 * the dialog to closeDialog.
 */
package cyralix.medlist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Button;

import java.util.Calendar;

class UpdateDismissListener2 implements DialogInterface.OnDismissListener{
    final AccountsActivity activity;
    final AccountsActivity.Patient patient;
    /**
     * The entry as it was before editing, used as the baseline for the comparison.
     */
    final AccountsActivity.Drug readingSummary;
    final android.app.Dialog dialog;
    final java.util.Calendar firstCalendar;
    final java.util.Calendar secondCalendar;
    /**
     * Button that the Save choice clicks through performClick.
     */
    final android.widget.Button button;
    UpdateDismissListener2(AccountsActivity activity, AccountsActivity.Drug readingSummary, AccountsActivity.Patient patient, Dialog dialog, Calendar firstCalendar, Calendar secondCalendar,
                           Button button){
        this.activity = activity;
        this.readingSummary = readingSummary;
        this.patient    =patient;
        this.dialog     =dialog;
        this.firstCalendar  =firstCalendar;
        this.secondCalendar =secondCalendar;
        this.button     =button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AccountsActivity.Drug tempSummary = activity.collectUpdateDialog(readingSummary,
                patient, this.dialog, firstCalendar, secondCalendar);
        // Edited values differ from the original: reopen the dialog and ask what to do
        if (!readingSummary.sameAs(tempSummary)) {
            try {
                // Showing again undoes the dismissal so the edits are kept on screen; a failure is
                // only logged, and the warning still appears.
                this.dialog.show();
            } catch (Throwable t) {
                Log.e("Rou", t.toString(), t);
            }
            // Uses the updating message, not the adding one shown by the add and new-entry
            // listeners.
            new androidx.appcompat.app.AlertDialog.Builder(activity.context)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.unsaved_updating)
                    .setPositiveButton(activity.getString(R.string.discard),
                            new UpdateDismissDiscardListener(this))
                    .setNeutralButton(activity.getString(R.string.save),
                            new UpdateDismissSaveListener(this))
                    .setNegativeButton(activity.getString(R.string.cancel),
                            new UpdateDismissCancelListener(this))
                    .show();
        } else {
            activity.closeDialog(this.dialog);
        }
    }
}
