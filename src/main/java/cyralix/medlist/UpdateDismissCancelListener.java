/*
 * Handles the Cancel button of the edit dialog's unsaved-changes warning, which keeps the edit
 * dialog open.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class UpdateDismissCancelListener implements DialogInterface.OnClickListener{
    final UpdateDismissListener2 listener;
    UpdateDismissCancelListener(UpdateDismissListener2 listener){
        this.listener= listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The alert closes by itself after the click, leaving the reopened edit dialog on screen.
        return;
    }
}
