/*
 * Builds one patient's diary from fixed doses and checks the report flow behind the send-email
 * menu item. That flow covers the WebView preview filtered by two chips, the email carrying two
 * CSV files served through the app's content provider, the export into a folder chosen with the
 * document-tree picker, and printing. The setup writes two aspirin doses and two blood-pressure
 * readings for today, one taken and one missed of each, then starts the diary and idles so its
 * rows load. Each test opens the report dialog first, since all of its buttons live there. Nested
 * shadows and a DocumentsProvider take the place of the platform parts that export and printing
 * reach.
 */
package cyralix.medlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The diary report: its preview, the email with the CSV files, their export and the print. */
@RunWith(RobolectricTestRunner.class)
public class DiaryReportTest
{
	/**
	 * Zeroes the last six digits of now, its hhmmss, so today + 80000 is 08:00:00 today.
	 */
	private final long today = DateFormatter.now() / 1000000 * 1000000;
	private DiaryActivity diary;

	/** Ann took one aspirin and missed one; her blood pressure was measured once and missed once. */
	@Before
	public void patientWithTakenMissedAndMeasuredDoses() throws Exception {
		TestData.freshDatabase();
		AccountsActivity.Patient ann = TestData.patient("Ann");
		TestData.insertDrug(ann.id, "Aspirin", "100", 1, 0);
		// The second drug gets measurementType 1. The export test expects its rows in
		// measurements.csv, not in the intake history.
		TestData.set("drugs", TestData.insertDrug(ann.id, "Blood pressure", "", 0, 0), "measurementType", 1);
		dose(ann, "Aspirin", 80000, 80500);
		// A negative takenAt records the second aspirin dose as missed.
		dose(ann, "Aspirin", 120000, -121000);
		long measured = dose(ann, "Blood pressure", 70000, 70200);
		// Readings are set only on the taken blood-pressure dose, so the missed one reports empty
		// readings.
		TestData.set("reminders", measured, "measurement1", 120);
		TestData.set("reminders", measured, "measurement2", 80);
		dose(ann, "Blood pressure", 190000, -190500);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiaryActivity.class).putExtra("Patient", ann);
		// Starts the diary after all rows exist, so it loads the full set.
		diary = Robolectric.buildActivity(DiaryActivity.class, intent).setup().get();
		idle();
	}

	/** A dose due today at hhmmss, recorded at takenAt (negative: missed). */
	private long dose(AccountsActivity.Patient patient, String drug, long hhmmss, long takenAt) {
		// The reminder is due at today + hhmmss with a repeat interval of 0.
		long id = TestData.insertReminder(patient.id, drug, today + hhmmss, 0);
		// Keeps the sign on the full time. With takenAt -121000, hasTaken becomes -today - 121000,
		// which is -(today + 121000); with 80500 it becomes today + 80500.
		TestData.set("reminders", id, "hasTaken", Long.signum(takenAt) * today + takenAt);
		TestData.set("reminders", id, "missed", takenAt < 0 ? 1 : 0);
		return id;
	}

	private static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private String time(long time) {
		// Formats a stored time as the diary does. The report text carries it with its commas
		// removed, so the tests strip them too.
		return DateFormatter.format(diary, time, true, true, false);
	}

	private AppCompatDialog openReport() {
		// The email menu item opens the report dialog. Idling lets it show before it is read as
		// the latest dialog.
		shadowOf(diary).clickMenuItem(R.id.menuSendEmail);
		idle();
		return (AppCompatDialog) ShadowDialog.getLatestDialog();
	}

	private static String preview(AppCompatDialog report) {
		idle();
		// Idles first so the WebView has loaded the newest HTML, then returns that HTML.
		return shadowOf((WebView) report.findViewById(R.id.webview)).getLastLoadData().data;
	}

	/** The user allows what the app asks for: Android grants it only when the manifest asks for it. */
	private void allow(String permission) throws Exception {
		// Reads the permissions the manifest requests, so a grant the app never asks for is not
		// given.
		String[] declared = diary.getPackageManager().getPackageInfo(diary.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (Arrays.asList(declared).contains(permission))
			shadowOf(diary.getApplication()).grantPermissions(permission);
	}

	@Test
	public void previewShowsTheDosesAndTheMeasurementsOfEachChipThatIsOn() {
		AppCompatDialog report = openReport();
		// With both chips on, the preview lists taken and missed doses and the reading of 120. The
		// missed dose appears at today + 121000, the absolute value of its stored time.
		String both = preview(report);
		assertTrue(both.contains("Took") && both.contains("Missed") && both.contains("120.0"));
		assertTrue(both.contains(time(today + 121000).replace(",", "")));

		// The chips toggle: switching off the medication chip leaves only the measurements.
		report.findViewById(R.id.medicationChip).performClick();
		String measurements = preview(report);
		assertFalse(measurements.contains("Aspirin"));
		assertTrue(measurements.contains("120.0"));

		// With both chips off, neither drug appears.
		report.findViewById(R.id.measurementChip).performClick();
		String none = preview(report);
		assertFalse(none.contains("Blood pressure") || none.contains("Aspirin"));

		// Switching the medication chip back on shows the doses without the measurements.
		report.findViewById(R.id.medicationChip).performClick();
		String doses = preview(report);
		assertTrue(doses.contains("Took") && doses.contains("Missed"));
		assertFalse(doses.contains("Blood pressure"));
	}

	@Test
	public void emailSendsTheDiaryWithBothCsvFilesReadableThroughTheProvider() throws Exception {
		// The saved address is what the email dialog starts with.
		diary.getSharedPreferences("user_input", 0).edit().putString("email_address", "doc@example.com").commit();
		openReport().findViewById(R.id.save).performClick();
		AppCompatDialog email = (AppCompatDialog) ShadowDialog.getLatestDialog();
		allow(Manifest.permission.READ_CONTACTS);
		email.findViewById(R.id.searchContacts).performClick();
		// The contact picker's result URI ends in 7. The provider behind it supplies the second
		// address, which is appended after a semicolon.
		Robolectric.setupContentProvider(TestData.Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(diary).receiveResult(shadowOf(diary).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
		assertEquals("doc@example.com;nurse@example.com", ((EditText) email.findViewById(R.id.editText)).getText().toString());
		// Sending the report needs this grant when the manifest declares it.
		allow(Manifest.permission.READ_MEDIA_IMAGES);
		email.findViewById(R.id.save).performClick();

		// The system hands the intent on to the email app in a parcel.
		Intent chooser = shadowOf(diary).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Writing the chooser to a parcel and reading it back checks that the wrapped send intent
		// and its extras survive parceling.
		Parcel parcel = Parcel.obtain();
		chooser.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent send = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("doc@example.com;nurse@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The body gives the last intake as a missed dose at its formatted time, followed by a
		// newline.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Last took: (Missed dose) " + time(today + 121000) + "\n"));
		List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
		assertEquals(2, files.size());
		for (Uri uri : files) {
			// Each URI's last segment names a file in the cache directory, so reading through the
			// resolver must return the same bytes.
			byte[] bytes = Files.readAllBytes(new File(diary.getCacheDir(), uri.getLastPathSegment()).toPath());
			// Left open: closing a descriptor needs java.io opened to Robolectric.
			assertEquals(new String(bytes), new String(diary.getContentResolver().openInputStream(uri).readAllBytes()));
			// Asking for name, size and MIME type returns exactly those columns, in that order.
			try (Cursor c = diary.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME,
					OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
				assertTrue(c.moveToFirst());
				assertEquals(uri.getLastPathSegment(), c.getString(0));
				assertEquals(bytes.length, c.getLong(1));
				assertEquals("text/csv", c.getString(2));
			}
			// A null projection still yields a size column, looked up by name.
			try (Cursor c = diary.getContentResolver().query(uri, null, null, null, null)) {
				assertTrue(c.moveToFirst());
				assertEquals(bytes.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
			}
			// A reader's descriptor takes no writes.
			FileDescriptor fd = diary.getContentResolver().openFileDescriptor(uri, "r").getFileDescriptor();
			// The descriptor is opened with mode "r", so writing a byte throws IOException.
			assertThrows(IOException.class, () -> new FileOutputStream(fd).write('x'));
			assertEquals("text/csv", diary.getContentResolver().getType(uri));
		}
		// The measurements file is attached first and the intake history second.
		assertEquals(Arrays.asList("measurements.csv", "intake_history.csv"),
				Arrays.asList(files.get(0).getLastPathSegment(), files.get(1).getLastPathSegment()));
	}

	@Test
	@Config(shadows = UriGrants.class)
	public void exportWritesBothCsvFilesToThePickedFolder() throws Exception {
		// Storage.dir is static and must be set before the provider is built. The folder is named
		// "root" so that document ids resolve against its parent.
		Storage.dir = Files.createTempDirectory("storage").resolve("root").toFile();
		Storage.dir.mkdir();
		ProviderInfo info = new ProviderInfo();
		// Registering under the external storage authority, with MANAGE_DOCUMENTS for reads and
		// writes, makes DocumentsContract calls on tree URIs reach Storage.
		info.authority = "com.android.externalstorage.documents";
		info.exported = info.grantUriPermissions = true;
		info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(Storage.class).create(info);
		allow(Manifest.permission.READ_MEDIA_IMAGES);

		// The export button asks for confirmation first. Its positive button launches the folder
		// picker.
		openReport().findViewById(R.id.exportReports).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult picker = shadowOf(diary).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		// Returns the tree URI of "root" as the picked folder. With UriGrants active, writing
		// succeeds only if the app keeps this grant.
		shadowOf(diary).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(DocumentsContract.buildTreeDocumentUri(info.authority, "root")));
		idle();

		String meds = new String(Files.readAllBytes(new File(Storage.dir, "intake_history.csv").toPath()));
		String measurements = new String(Files.readAllBytes(new File(Storage.dir, "measurements.csv").toPath()));
		// Each file splits into three lines, one of them per reminder of its drug.
		assertEquals(3, meds.split("\n").length);
		assertEquals(3, measurements.split("\n").length);
		try (Cursor c = TestData.db().query("reminders", null, null, null, null, null, null)) {
			while (c.moveToNext()) {
				String name = c.getString(c.getColumnIndexOrThrow("drug"));
				long taken = c.getLong(c.getColumnIndexOrThrow("hasTaken"));
				// A row starts with the name, the due time and the absolute taken time, commas
				// removed. Aspirin rows then give the status, the strength with form, and 1.0;
				// blood-pressure rows leave one column empty and then give 120.0,80.0 or nothing.
				String row = (name + "," + time(c.getLong(c.getColumnIndexOrThrow("date"))).replace(",", "") + ","
						+ time(Math.abs(taken)).replace(",", "") + ",");
				if (name.equals("Aspirin"))
					assertTrue(row, meds.contains("\n" + row + (taken > 0 ? "Took" : "Missed") + ",100 mg tablet,1.0,"));
				else
					assertTrue(row, measurements.contains("\n" + row + "," + (taken > 0 ? "120.0,80.0" : ",") + "\n"));
			}
		}
	}

	@Test
	@Config(shadows = RenderedWebView.class)
	public void printHandsTheReportToThePrintManager() {
		List<Object[]> jobs = new ArrayList<>();
		// The proxy records the arguments of every print call and returns null for every method.
		ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, IPrintManager.class, (IPrintManager) Proxy.newProxyInstance(
				IPrintManager.class.getClassLoader(), new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
					if (method.getName().equals("print"))
						jobs.add(args);
					return null;
				}));
		// The feature is switched on so the print path is not turned away.
		shadowOf(diary.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
		// On a device, the context of an activity's services is the activity itself.
		ReflectionHelpers.callInstanceMethod(diary.getBaseContext(), "setOuterContext",
				ReflectionHelpers.ClassParameter.from(Context.class, diary));

		openReport().findViewById(R.id.printReport).performClick();
		idle();
		// The print path renders its own WebView, which is kept in the activity's webView field.
		WebView page = ReflectionHelpers.getField(diary, "webView");
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Ann") && html.contains("Missed") && html.contains("120.0"));
		// Printing starts only when the page finishes loading, so this call makes the one job. Its
		// first argument is the job name.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		assertEquals(1, jobs.size());
		assertEquals(diary.getString(R.string.app_name) + " Document", jobs.get(0)[0]);
	}

	/** Android's URI grants: the app may use a folder once it has kept the folder picker's grant. */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class UriGrants extends ShadowContextImpl
	{
		@Implementation
		protected int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
			// Grants access only when the URI equals one that has been kept as a persisted grant;
			// every other check is denied.
			for (UriPermission grant : getContentResolver().getPersistedUriPermissions())
				if (grant.getUri().equals(uri))
					return PackageManager.PERMISSION_GRANTED;
			return PackageManager.PERMISSION_DENIED;
		}
	}

	/** The WebView's engine, as far as printing goes: it hands out a print adapter for its page. */
	@Implements(WebView.class)
	public static class RenderedWebView extends ShadowWebView
	{
		@Implementation
		protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
			// Returns an adapter whose layout and write do nothing, enough for the print manager
			// to be handed a job.
			return new PrintDocumentAdapter() {
				@Override
				public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
						LayoutResultCallback callback, Bundle extras) {
				}

				@Override
				public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
						WriteResultCallback callback) {
				}
			};
		}
	}

	/** The device's storage as the folder picker offers it: the folder "root" is Storage.dir. */
	public static class Storage extends DocumentsProvider
	{
		/**
		 * Static because the platform builds the provider and the test has to reach the folder.
		 */
		static File dir;

		private static File file(String id) {
			// Document ids are paths below dir's parent, so "root" is dir and
			// "root/intake_history.csv" is a file inside it.
			return new File(dir.getParentFile(), id);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor queryRoots(String[] projection) {
			// Offers no roots: the test reaches the folder only through the tree URI it returns.
			return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
		}

		@Override
		public Cursor queryDocument(String id, String[] projection) {
			MatrixCursor c = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
					Document.COLUMN_MIME_TYPE});
			// A directory reports the directory MIME type; any other document is a CSV file.
			c.addRow(new Object[] {id, file(id).getName(), file(id).isDirectory() ? Document.MIME_TYPE_DIR : "text/csv"});
			return c;
		}

		@Override
		public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
			return null;
		}

		@Override
		public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
				throws FileNotFoundException {
			// The mode text, such as "w" or "rw", is turned into open flags for the file.
			return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
			try {
				// Creates an empty file and returns parent + "/" + name as its id, which file()
				// maps back into dir.
				new File(file(parent), name).createNewFile();
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
			return parent + "/" + name;
		}

		@Override
		public boolean isChildDocument(String parent, String id) {
			// A document belongs to a folder when its id starts with that folder's id and a slash.
			return id.startsWith(parent + "/");
		}
	}
}
