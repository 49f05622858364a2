/*
 * On click, rebuilds the activity's drugs spinner from the shared drug-name list, selects the
 * stored position, marks a custom drug as selected and dismisses the dialog.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import cyralix.medlist.AccountsActivity;

// Reloads the drugs spinner and selects the given position
public final class DrugsSpinnerClickListener implements View.OnClickListener {
	public final AccountsActivity activity;
	public final int position;
	public final androidx.appcompat.app.AlertDialog dialog;

	public DrugsSpinnerClickListener(final AccountsActivity activity,
								   final int position,
								   final androidx.appcompat.app.AlertDialog dialog) {
		this.position = position;
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
        Log.i("", "drugsSpinnerSelected in custom: "+position);
        // A fresh adapter is built on each click, so the spinner shows whatever the static
        // drugNames list holds at that moment.
        ArrayAdapter dataAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, AccountsActivity.drugNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        activity.drugsSpinner.setAdapter(dataAdapter);
        // Cleared before setSelection, so any spinner callback fired by that selection sees events
        // as no longer ignored.
        AccountsActivity.ignoreSpinnerEvents = false;
        activity.drugsSpinner.setSelection(position);
        AccountsActivity.customDrugSelected = true;
        activity.drugSelected=true;
        AccountsActivity.dismissDialog(dialog);
    }
}
