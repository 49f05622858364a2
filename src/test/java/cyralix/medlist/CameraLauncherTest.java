/*
 * Robolectric tests of the scan screen on a shadow camera. Frames with text go in through the
 * camera's preview callback, are processed off the main thread, and are then delivered to the
 * screen. When a line matches a known drug name, the screen fills AccountsActivity.nameInput and
 * reports the match with a tone and a vibration.
 */
package cyralix.medlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import camera.CameraSource;

@RunWith(RobolectricTestRunner.class)
public class CameraLauncherTest
{
	ActivityController<CameraLauncher> controller;
	CameraLauncher activity;
	Camera camera;

	/** A phone with one back camera that can focus and has a torch; the scan screen opened on it. */
	@Before
	public void openScanner() {
		// A default CameraInfo faces the back, so the device has one back camera, with id 0.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera.Parameters parameters = Camera.open(0).getParameters();
		shadowOf(parameters).setSupportedFocusModes("continuous-video");
		shadowOf(parameters).setSupportedFlashModes("off", "torch");
		// The permissions are granted before the activity is built, so it starts the camera
		// without asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.INTERNET);
		// The screen matches against knownNames and writes into nameInput; both are static fields,
		// so they must be set before setup.
		AccountsActivity.knownNames = Arrays.asList("Aspirin", "Vitamin D3");
		AccountsActivity.nameInput = new EditText(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(CameraLauncher.class).setup();
		activity = controller.get();
		// cameraSource is private, so reflection is used to reach the shadow camera whose callback
		// buffers scan uses.
		camera = ((CameraSource) ReflectionHelpers.getField(activity, "cameraSource")).camera;
	}

	@After
	public void close() {
		// A full teardown stops the camera so the next test can open it again.
		controller.pause().stop().destroy();
	}

	/** Shows the camera a frame with this text and waits until the screen has handled it. */
	void scan(String text) throws InterruptedException {
		List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
		// A finished frame adds a buffer back, so the list growing past this count signals that
		// the frame was handled.
		int handedBack = buffers.size();
		byte[] frame = buffers.get(0);
		// The text plus a NUL is copied over the start of the first buffer.
		byte[] bytes = (text + "\0").getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, frame, 0, bytes.length);
		shadowOf(camera).invokePreviewCallback(frame);
		// Polls every 10 ms for up to 500 tries, about 5 seconds, then runs the main looper so the
		// result posted by runOnUiThread is handled.
		for (int i = 0; i < 500 && buffers.size() == handedBack; i++)
			Thread.sleep(10);
		ShadowLooper.idleMainLooper();
	}

	String message() {
		return ((TextView) activity.findViewById(R.id.resultsMessageTv)).getText().toString();
	}

	@Test
	public void aKnownDrugNameOnTheBoxFillsTheNameField() throws Exception {
		// Blank lines, extra spaces and a different case still match "Vitamin D3", which gives
		// RESULT_OK, one tone and a 100 ms vibration.
		scan("Bayer\n\n500 mg\n  VITAMIN   d3 ");

		assertEquals("Vitamin D3", AccountsActivity.nameInput.getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(activity.getString(R.string.results_found), message());
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void textMatchingNoKnownNameChangesNothing() throws Exception {
		AccountsActivity.nameInput.setText("Asp");
		// Neither "Aspirin Plus" nor "Asp" equals "Aspirin", so the field keeps its text, the
		// result stays cancelled and no tone plays.
		scan("Aspirin Plus\nAsp");

		assertEquals("Asp", AccountsActivity.nameInput.getText().toString());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("", message());
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
	}

	@Test
	public void theTorchButtonSwitchesTheTorch() {
		ToggleButton torch = activity.findViewById(R.id.torch_button);
		torch.performClick();
		assertEquals("torch", camera.getParameters().getFlashMode());
		torch.performClick();
		assertEquals("off", camera.getParameters().getFlashMode());
	}

	@Test
	public void noCameraWithTheFacingAskedFailsTheStart() {
		CameraSource source = (CameraSource) ReflectionHelpers.getField(activity, "cameraSource");
		// The running camera is stopped first; since only a back camera was added, asking for the
		// front one makes start fail with IOException.
		source.stopCamera();
		source.cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		assertThrows(IOException.class, source::start);
	}
}
