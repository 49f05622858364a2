/*
 * Opens the diary's date dialog on tap after a 250 ms delay, through DatePickerDialogRunnable.
 * filterText is kept so the later reload reuses the current search text.
 */
package cyralix.medlist;

import android.view.View;

class DatePickerClickListener implements View.OnClickListener
{
    final DiaryActivity diary;
    final String filterText;

    DatePickerClickListener(DiaryActivity diary, String filterText)
    {
        this.diary = diary;
        this.filterText = filterText;
    }

    @Override
    public void onClick(View view)
    {
        // These guards stop a second tap from queuing another dialog, and keep work from being
        // posted to a closing activity.
        if(diary.dateTimeDialog != null && diary.dateTimeDialog.isShowing())
            return;

        if(diary.activity.isFinishing())
            return;

        diary.findViewById(R.id.monthTextView).postDelayed(
                new DatePickerDialogRunnable(this),
                250);
    }
}
