/*
 * Checks that the about screen ends up showing its content and hiding the spinner, with the
 * version in its title.
 */
package cyralix.medlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CrossfadeActivityTest
{
	@Test
	public void aboutScreenFadesItsContentIn() {
		CrossfadeActivity activity = Robolectric.buildActivity(CrossfadeActivity.class).setup().get();
		// One second of looper time lets the fade and any posted steps finish before the views are
		// checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertTrue(activity.getTitle().toString().endsWith("(Ver. 6.56)"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loading_spinner).getVisibility());
	}
}
