/*
 * Cancel choice of the unsaved-edit prompt; does nothing, so the edit dialog reopened by the owner
 * stays open.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class EditCancelClickListener implements DialogInterface.OnClickListener
{
	final UnsavedEditDismissListener owner;

	EditCancelClickListener(UnsavedEditDismissListener unsavedEditDismissListener) {
		this.owner = unsavedEditDismissListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
