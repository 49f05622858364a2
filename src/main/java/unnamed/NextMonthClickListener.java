/*
 * Click handler that reads the adapter position of the view the calendar's LinearLayoutManager
 * returns from T0. It hands that position plus one, mapped through the month adapter, to the
 * calendar's g method.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class NextMonthClickListener implements View.OnClickListener {
    public final com.google.android.material.datepicker.c calendar;
    public final com.google.android.material.datepicker.i monthAdapter;

    public NextMonthClickListener(com.google.android.material.datepicker.c calendar, com.google.android.material.datepicker.i monthAdapter) {
        this.calendar = calendar;
        this.monthAdapter = monthAdapter;
    }

    @Override
    public final void onClick(View view) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) calendar.j.getLayoutManager();
        View firstVisible = layoutManager.T0(0, layoutManager.x(), false, true);
        // If no view is found the position is -1, so position 0 is requested; a view at position 4
        // leads to 5.
        int position = firstVisible == null ? -1 : RecyclerView.m.N(firstVisible);
        monthAdapter.p = 2;
        calendar.g(monthAdapter.a(position + 1));
    }
}
