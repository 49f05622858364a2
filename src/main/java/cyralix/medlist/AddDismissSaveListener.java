/*
 * Handles the Save choice of the add dialog's warning by replaying a click on the stored button,
 * which runs whatever listener that button carries.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class AddDismissSaveListener implements DialogInterface.OnClickListener{
    final AddDismissListener2 listener;
    AddDismissSaveListener(AddDismissListener2 listener){
        this.listener= listener;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.button.performClick();
    }
}
