/*
 * Handles the Discard button of the new-patient dialog's warning by passing the stored dialog to
 * the activity's closeDialog.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class NewEntryDismissDiscardListener implements DialogInterface.OnClickListener{
    final NewEntryDismissListener listener;
    NewEntryDismissDiscardListener(NewEntryDismissListener listener){
        this.listener= listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.activity.closeDialog(listener.dialog);
    }
}
