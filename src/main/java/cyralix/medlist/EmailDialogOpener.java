/*
 * On click, builds a new dialog from the send_email_dialog layout and registers it as the
 * activity's current dialog. It fills the text field with the stored pharmacy_email preference, or
 * an empty string when none is saved. Once the dialog is shown, the search button is wired to the
 * activity's contact picker for email entries. The save and cancel buttons then get listeners that
 * share the same field and dialog.
 */
package cyralix.medlist;

import android.app.Dialog;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

class EmailDialogOpener implements View.OnClickListener{
    final AccountsActivity activity;
    final AccountsActivity.Drug reading;
    EmailDialogOpener(AccountsActivity activity, AccountsActivity.Drug readingSummary){
        this.activity = activity;
        this.reading = readingSummary;
    }
    @Override
    public void onClick(View v) {
        Dialog dialog = new androidx.appcompat.app.AppCompatDialog(activity.context);
        activity.currentDialog = dialog;
        dialog.setContentView(R.layout.send_email_dialog);
        dialog.setTitle(R.string.pharmacy_refill);
        android.widget.EditText editText = dialog.findViewById(R.id.editText);
        android.widget.Button save = dialog.findViewById(R.id.save);
        android.widget.Button cancel = dialog.findViewById(R.id.cancel);
        Button searchContacts = dialog.findViewById(R.id.searchContacts);
        // Prefill with the last saved pharmacy address
        editText.setText(AccountsActivity.preferences.getString("pharmacy_email", ""));
        // Listeners are attached after show, and a failing show is only logged, so the button
        // setup below still runs.
        try {
            dialog.show();
        }catch (Throwable throwable) {
            Log.e("Rou", throwable.toString(), throwable);
        }
        activity.setupContactPicker(searchContacts, editText, ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        save.setOnClickListener(new SendEmailClickListener(this,editText,dialog));
        cancel.setOnClickListener(new EmailDialogCancelListener(this,dialog));
    }
}
