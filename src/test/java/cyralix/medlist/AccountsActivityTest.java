/*
 * Robolectric tests of the main screen against a freshly reset database. They cover which patient
 * and drugs it shows, how the banner ad is placed, and what shows when there is no patient.
 */
package cyralix.medlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest
{
	@Before
	public void freshDatabase() throws Exception {
		TestData.freshDatabase();
	}

	@Test
	public void startShowsTheCurrentPatientAndTheirDrugs() {
		// Bob is made current even though Ann exists and has her own drug, so a single drug row
		// proves the list is filtered by patient.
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
		// The strength "100" with the index arguments 1 and 0 is shown as "100 mg, tablet".
		assertEquals("100 mg, tablet", ((TextView) drugs.getChildAt(0).findViewById(R.id.drugDetails)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.emptyDrugs).getVisibility());
	}

	@Test
	public void theBannerLoadsIntoItsContainerUnlessAdsAreRemoved() {
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		// The banner is loaded by posted work, so the looper must run before the checks.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		ViewGroup container = activity.findViewById(R.id.adContainer);
		assertSame(activity.adView, container.getChildAt(0));
		assertTrue(activity.adShown);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adviewCushion).getVisibility());

		// Only create runs here, and adsRemoved is set before the looper idles, so the posted load
		// already sees the flag and adds nothing.
		AccountsActivity noAds = Robolectric.buildActivity(AccountsActivity.class).create().get();
		noAds.adsRemoved = true;
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, ((ViewGroup) noAds.findViewById(R.id.adContainer)).getChildCount());
		assertFalse(noAds.adShown);

		// Turning logging off must not stop the banner; finally puts the static flag back so later
		// tests are not affected.
		MyApplication.loggingEnabled = false;
		try {
			AccountsActivity quiet = Robolectric.buildActivity(AccountsActivity.class).setup().get();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertTrue(quiet.adShown);
		} finally {
			MyApplication.loggingEnabled = true;
		}
	}

	@Test
	public void startWithNoPatientShowsTheEmptyState() {
		// No patient is inserted, so the drug area shows the no_patient text instead of rows.
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();

		TextView empty = activity.findViewById(R.id.emptyDrugs);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(activity.getString(R.string.no_patient), empty.getText().toString());
	}
}
