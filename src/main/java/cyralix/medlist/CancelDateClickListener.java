/*
 * Closes the shared date dialog without changing any diary state, so whatever was picked in it is
 * discarded.
 */
package cyralix.medlist;

import android.view.View;

class CancelDateClickListener implements View.OnClickListener
{
    final DatePickerDialogRunnable runnable;

    CancelDateClickListener(DatePickerDialogRunnable runnable)
    {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View view)
    {
        runnable.clickListener.diary.dateTimeDialog.dismiss();
    }
}
