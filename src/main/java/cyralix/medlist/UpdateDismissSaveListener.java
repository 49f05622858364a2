/*
 * Handles the Save choice of the edit dialog's warning by replaying a click on the stored button,
 * which runs that button's own listener.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class UpdateDismissSaveListener implements DialogInterface.OnClickListener{
    final UpdateDismissListener2 listener;
    UpdateDismissSaveListener(UpdateDismissListener2 listener){
        this.listener= listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.button.performClick();
    }
}
