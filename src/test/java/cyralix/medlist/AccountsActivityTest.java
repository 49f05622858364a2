package cyralix.medlist;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest
{
	@Before
	public void freshDatabase() throws Exception {
		TestData.freshDatabase();
	}

	@Test
	public void startShowsTheCurrentPatientAndTheirDrugs() {
		long ann = TestData.insertPatient("Ann");
		long bob = TestData.insertPatient("Bob");
		TestData.insertDrug(bob, "Aspirin", "100", 1, 0);
		TestData.insertDrug(ann, "Metformin", "500", 1, 0);
		TestData.setCurrentPatient(bob);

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
