/*
 * Runs when the add dialog is dismissed and decides whether it may stay closed. It asks the
 * activity to collect the dialog's input for the patient and both calendars. A non-empty result
 * reopens the dialog and shows a Discard/Save/Cancel warning, and the listeners behind those
 * buttons act only through this object's fields. An empty result passes the dialog straight to
 * closeDialog.
 */
package cyralix.medlist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Button;

import java.util.Calendar;

class AddDismissListener2 implements DialogInterface.OnDismissListener{
    final AccountsActivity activity;
    final AccountsActivity.Patient patient;
    final Dialog dialog;
    final Calendar firstCalendar;
    final Calendar secondCalendar;
    /**
     * Button whose click the Save choice replays through performClick.
     */
    final Button button;
    AddDismissListener2(AccountsActivity activity, AccountsActivity.Patient patient, Dialog dialog, Calendar firstCalendar, Calendar secondCalendar,
                        Button button){
        this.activity = activity;
        this.patient = patient;
        this.dialog = dialog;
        this.firstCalendar = firstCalendar;
        this.secondCalendar = secondCalendar;
        this.button=button;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unsaved input: reopen the dialog and ask whether to discard, save or keep editing
        if (!activity.collectAddDialog(patient, this.dialog,
                firstCalendar, secondCalendar).isEmpty()) {
            try {
                // The dismissal has already happened, so showing the dialog again restores it with
                // its input; a failure here is only logged, and the warning still appears.
                this.dialog.show();
            } catch (Throwable e) {
                Log.e("Rou", e.toString(), e);
            }

            // Built after the reopen so it opens over the restored dialog.
            new androidx.appcompat.app.AlertDialog.Builder(activity.context)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.unsaved_adding)
                    .setPositiveButton(activity.getString(R.string.discard),
                            new AddDismissDiscardListener(this))
                    .setNeutralButton(activity.getString(R.string.save),
                            new AddDismissSaveListener(this))
                    .setNegativeButton(activity.getString(R.string.cancel),
                            new AddDismissCancelListener(this))
                    .show();
        } else {
            activity.closeDialog(this.dialog);
        }
    }
}
