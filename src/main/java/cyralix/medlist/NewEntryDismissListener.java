/*
 * Runs when the new-patient dialog is dismissed. It reads a Patient from the dialog and compares
 * it with a newly constructed one. Any difference reopens the dialog and raises a
 * Discard/Save/Cancel warning whose listeners use this object's activity, dialog and button. No
 * difference lets the activity close the dialog.
 */
package cyralix.medlist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Button;

class NewEntryDismissListener implements DialogInterface.OnDismissListener{
    final AccountsActivity activity;
    final Dialog dialog;
    final Button button;
    NewEntryDismissListener(AccountsActivity activity, Dialog dialog, Button button){
        this.activity=activity;
        this.dialog=dialog;
        this.button=button;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Anything entered differs from a blank patient: reopen the dialog and ask what to do
        if (!activity.readPatient(this.dialog).sameAs(new AccountsActivity.Patient())) {
            try {
                // Showing again undoes the dismissal so the typed values are not lost; a failure
                // is only logged, and the warning is still built.
                this.dialog.show();
            } catch (Throwable e) {
                Log.e("Rou", e.toString(), e);
            }
            new androidx.appcompat.app.AlertDialog.Builder(activity.context)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.unsaved_adding)
                    .setPositiveButton(activity.getString(R.string.discard), new NewEntryDismissDiscardListener(this))
                    .setNeutralButton(activity.getString(R.string.save), new NewEntryDismissSaveListener(this))
                    .setNegativeButton(activity.getString(R.string.cancel), new NewEntryDismissCancelListener(this))
                    .show();
        } else {
            activity.closeDialog(this.dialog);
        }
    }
}
