/*
 * Discard choice of the unsaved-edit prompt: clears the activity's hasUnsavedChanges flag so the
 * edit counts as dropped, then closes the owner's dialog.
 */
package cyralix.medlist;

import android.content.DialogInterface;

class EditDiscardClickListener implements DialogInterface.OnClickListener
{
	final UnsavedEditDismissListener owner;

	EditDiscardClickListener(UnsavedEditDismissListener unsavedEditDismissListener) {
		this.owner = unsavedEditDismissListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AccountsActivity accountsActivity = owner.activity;
		accountsActivity.hasUnsavedChanges = false;
		accountsActivity.closeDialog(owner.dialog);
	}
}
