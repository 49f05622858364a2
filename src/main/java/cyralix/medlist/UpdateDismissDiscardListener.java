/*
 * Handles the Discard button of the edit dialog's unsaved-changes warning by passing the stored
 * dialog to the activity's closeDialog.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class UpdateDismissDiscardListener implements DialogInterface.OnClickListener{
    final UpdateDismissListener2 listener;
    UpdateDismissDiscardListener(UpdateDismissListener2 listener){
        this.listener= listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.activity.closeDialog(listener.dialog);
    }
}
