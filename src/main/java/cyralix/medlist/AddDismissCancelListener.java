/*
 * Handles the Cancel button of the warning that the add dialog raises when it is closed with
 * unsaved input.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class AddDismissCancelListener implements DialogInterface.OnClickListener{
    final AddDismissListener2 listener;
    AddDismissCancelListener(AddDismissListener2 listener){
        this.listener= listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Doing nothing lets the alert close on its own, which leaves the reopened add dialog on
        // screen.
        return;
    }
}
