/*
 * Handles the Discard button of the add dialog's unsaved-input warning by passing the stored add
 * dialog to the activity's closeDialog.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class AddDismissDiscardListener implements DialogInterface.OnClickListener{
    final AddDismissListener2 listener;
    AddDismissDiscardListener(AddDismissListener2 listener){
        this.listener= listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.activity.closeDialog(listener.dialog);
    }
}
