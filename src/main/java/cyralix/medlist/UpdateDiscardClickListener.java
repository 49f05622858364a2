/*
 * Discard choice of the unsaved-update prompt: closes the owner's patient dialog through the
 * activity, dropping the entered values.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class UpdateDiscardClickListener implements DialogInterface.OnClickListener
{
	final UpdateDismissListener owner;

	UpdateDiscardClickListener(UpdateDismissListener updateDismissListener) {
		this.owner = updateDismissListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.closeDialog(owner.dialog);
	}
}
