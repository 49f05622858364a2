/*
 * Save choice of the unsaved-update prompt: performs a click on the owner's button, so that
 * button's own click handler runs.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class UpdateSaveClickListener implements DialogInterface.OnClickListener
{
	final UpdateDismissListener owner;

	UpdateSaveClickListener(UpdateDismissListener updateDismissListener) {
		this.owner = updateDismissListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.button.performClick();
	}
}
