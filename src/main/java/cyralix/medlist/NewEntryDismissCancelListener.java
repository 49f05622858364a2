/*
 * Handles the Cancel button of the new-patient dialog's unsaved-input warning, which leaves that
 * dialog open for more editing.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class NewEntryDismissCancelListener implements DialogInterface.OnClickListener{
    final NewEntryDismissListener listener;
    NewEntryDismissCancelListener(NewEntryDismissListener listener){
        this.listener= listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The alert closes by itself after the click, and the reopened dialog stays on screen.
        return;
    }
}
