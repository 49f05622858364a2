package cyralix.medlist;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest
{
	SQLiteDatabase db;

	@Before
	public void freshDatabase() throws Exception {
		// The helper is a singleton: each test's app gets its own database file.
		Field instance = ReminderDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		db = ReminderDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	long insertPatient(String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		return db.insert("patients", null, v);
	}

	long insertDrug(long patient, String name, String strength, int unitIndex, int formIndex) {
		ContentValues v = new ContentValues();
		v.put("patient", patient);
		v.put("name", name);
		v.put("strength", strength);
		v.put("unitIndex", unitIndex);
		v.put("formIndex", formIndex);
		return db.insert("drugs", null, v);
	}

	@Test
	public void startShowsTheCurrentPatientAndTheirDrugs() {
		long ann = insertPatient("Ann");
		long bob = insertPatient("Bob");
		insertDrug(bob, "Aspirin", "100", 1, 0);
		insertDrug(ann, "Metformin", "500", 1, 0);
		RuntimeEnvironment.getApplication().getSharedPreferences("user_input", 0).edit()
				.putLong("current_patient", bob).commit();

		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();

		assertEquals("Bob", ((TextView) activity.findViewById(R.id.patientName)).getText().toString());
		ViewGroup drugs = activity.findViewById(R.id.drugsContainer);
		assertEquals(1, drugs.getChildCount());
		assertEquals("Aspirin", ((TextView) drugs.getChildAt(0).findViewById(R.id.drugName)).getText().toString());
		assertEquals("100 mg, tablet", ((TextView) drugs.getChildAt(0).findViewById(R.id.drugDetails)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.emptyDrugs).getVisibility());
	}

	@Test
	public void startWithNoPatientShowsTheEmptyState() {
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();

		TextView empty = activity.findViewById(R.id.emptyDrugs);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(activity.getString(R.string.no_patient), empty.getText().toString());
	}
}
