package cyralix.medlist;

import android.content.DialogInterface;

/**
 * Discard choice for the add prompt. It closes the add dialog and drops the reading captured at
 * dismiss.
 */
class AddDiscardClickListener implements DialogInterface.OnClickListener
{
	final AddDismissListener owner;
	final AccountsActivity.Drug newReading;

	AddDiscardClickListener(AddDismissListener addDismissListener, AccountsActivity.Drug newReading) {
		this.owner = addDismissListener;
		this.newReading = newReading;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.activity.closeDialog(owner.dialog);
	}
}
