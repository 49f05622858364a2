/*
 * Cancel choice of the unsaved-update prompt; does nothing, leaving on screen the patient dialog
 * that UpdateDismissListener reopened.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class UpdateCancelClickListener implements DialogInterface.OnClickListener
{
	final UpdateDismissListener owner;

	UpdateCancelClickListener(UpdateDismissListener updateDismissListener) {
		this.owner = updateDismissListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
