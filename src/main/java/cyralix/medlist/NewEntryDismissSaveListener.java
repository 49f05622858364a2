/*
 * Handles the Save choice of the new-patient dialog's warning by replaying a click on the stored
 * button, which runs that button's own listener.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class NewEntryDismissSaveListener implements DialogInterface.OnClickListener{
    final NewEntryDismissListener listener;
    NewEntryDismissSaveListener(NewEntryDismissListener listener){
        this.listener= listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.button.performClick();
    }
}
