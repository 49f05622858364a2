/*
 * Save choice of the add prompt: performs a click on the owner's button, so that button's own
 * click handler runs.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class AddSaveClickListener implements DialogInterface.OnClickListener
{
	final AddDismissListener owner;

	AddSaveClickListener(AddDismissListener addDismissListener) {
		this.owner = addDismissListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.button.performClick();
	}
}
