/*
 * Cancel button of the date dialog: dismisses the activity's shared dateDialog without changing
 * the owner's calendar or button.
 */
package cyralix.medlist;

import android.view.View;

class DateDialogCancelClickListener implements View.OnClickListener
{
	final SetDateClickListener owner;

	DateDialogCancelClickListener(SetDateClickListener setDateClickListener) {
		this.owner = setDateClickListener;
	}

	@Override
	public void onClick(View btn) {
		owner.activity.dateDialog.dismiss();
	}
}
