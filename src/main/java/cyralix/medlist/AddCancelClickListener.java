/*
 * Cancel choice of the add prompt; its click does nothing, so the add dialog reopened by the owner
 * stays open.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class AddCancelClickListener implements DialogInterface.OnClickListener
{
	final AddDismissListener owner;

	AddCancelClickListener(AddDismissListener addDismissListener) {
		this.owner = addDismissListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
