/*
 * Dismisses the dialog it was given whenever the attached view is clicked; EmailDialogOpener uses
 * it for the cancel button of the dialog it builds.
 */
package cyralix.medlist;

import android.app.Dialog;
import android.view.View;

class EmailDialogCancelListener implements View.OnClickListener{
    final EmailDialogOpener opener;
    final Dialog dialog;
    EmailDialogCancelListener(EmailDialogOpener opener, Dialog dialog){
        this.opener = opener;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
