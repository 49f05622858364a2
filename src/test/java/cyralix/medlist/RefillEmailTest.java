/*
 * Tests the refill request sent from a drug row's refill button. The button opens a dialog
 * prefilled with the stored pharmacy email and sends a chooser-wrapped ACTION_SEND mail, and a
 * contact picker can fill the address. The @Before seeds a patient, a drug with a prescription
 * number and a daily reminder, then builds the activity. It then stores the pharmacy_email
 * preference and opens the refill dialog, which each test drives.
 */
package cyralix.medlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RefillEmailTest
{
	AccountsActivity activity;
	/**
	 * The refill dialog opened in set-up and shared by every test.
	 */
	Dialog dialog;

	@Before
	public void openTheRefillDialog() throws Exception {
		TestData.freshDatabase();
		AccountsActivity.Patient ann = TestData.patient("Ann");
		long aspirin = TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		TestData.set("drugs", aspirin, "prescriptionNumber", "RX-42");
		TestData.insertReminder(ann.id, "Aspirin", 20260101090000L, 24 * 3600000L);
		// 86400000 ms is one day, the interval that the mail text renders as Daily (Q24H).
		TestData.db().execSQL("UPDATE reminders SET repeatInterval=86400000");
		TestData.setCurrentPatient(ann.id);
		activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		// The preference is written after the activity is built but before the button is clicked,
		// so the dialog still shows it.
		AccountsActivity.prefsEditor.putString("pharmacy_email", "old@pharmacy.example").commit();
		((ViewGroup) activity.findViewById(R.id.drugsContainer)).getChildAt(0).findViewById(R.id.refillButton).performClick();
		dialog = ShadowDialog.getLatestDialog();
	}

	EditText address() {
		// The address field that the dialog prefills and the send reads.
		return dialog.findViewById(R.id.editText);
	}

	@Test
	public void sendMailsTheRefillRequestToThePharmacy() {
		assertEquals("old@pharmacy.example", address().getText().toString());
		address().setText("Shop@Pharmacy.Example");
		dialog.findViewById(R.id.save).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser; the mail itself is its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The typed address is lower-cased before use and saved back as the new pharmacy_email.
		assertArrayEquals(new String[] {"shop@pharmacy.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Patient Name: Ann"));
		assertTrue(text, text.contains("Prescription No.: RX-42"));
		// The time shown is the reminder's time of day taken from its date value: 090000, passed
		// as 90000 to formatTime.
		assertTrue(text, text.contains("Medication: Aspirin (100 mg, tablet, Daily (Q24H) at " + DateFormatter.formatTime(90000) + ")"));
		assertEquals("shop@pharmacy.example", AccountsActivity.preferences.getString("pharmacy_email", ""));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void cancelSendsNothing() {
		dialog.findViewById(R.id.cancel).performClick();

		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void anEmptyAddressLeavesTheRecipientToTheMailApp() {
		address().setText("");
		dialog.findViewById(R.id.save).performClick();

		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// An empty address is still sent, as a one-element array holding an empty string.
		assertArrayEquals(new String[] {""}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void theContactButtonPicksAnEmailAddress() {
		// Registers TestData.Contacts under the contacts authority so the picked URI can be
		// resolved.
		Robolectric.setupContentProvider(TestData.Contacts.class, ContactsContract.AUTHORITY);
		dialog.findViewById(R.id.searchContacts).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE, pick.getType());

		// Returning a data-row URI fills the address field with the email that row resolves to.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/7")));
		assertEquals("nurse@example.com", address().getText().toString());
	}
}
