/*
 * Robolectric tests of the Preferences screen. Each test may first seed the database or stored
 * settings, then builds the activity with open() and clicks a preference by key. It then checks
 * the dialogs, toasts, table rows, saved settings or started intents that result. A new Fixture is
 * made before each test and closed after it; the group and object counts in the expected toasts (5
 * and 3) come from the data the fetches receive through it. open() replaces the settings field
 * each time, so every assertion reads the screen built most recently.
 */
package hr.draralia.skytrack.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.EditText;

import hr.draralia.skytrack.java.SimpleCrypto;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Built in setUp and closed in tearDown; the last test also closes it partway through to make
	 * the second connection attempt fail.
	 */
	private Fixture fixture;
	/**
	 * The activity built by the latest open() call, which enterHiddenCode also calls.
	 */
	private Preferences settings;

	@Before
	public void setUp() throws Exception {
		fixture = new Fixture();
	}

	@After
	public void tearDown() throws Exception {
		fixture.close();
	}

	private void open() {
		// setup() takes the activity through create, start and resume, so its preferences exist by
		// the time findPreference is called.
		settings = Robolectric.buildActivity(Preferences.class).setup().get();
	}


	/**
	 * Parses the single value that Fixture.value returns for a count(*) query; a result that is
	 * not a number throws NumberFormatException and fails the test.
	 */
	private static int count(String sql) {
		return Integer.parseInt(Fixture.value(sql));
	}

	@Test
	public void opensWithItsPreferencesLessTheHiddenOnes() {
		open();
		for (String key : new String[] { "ip", "port", "username", "password", "firstReset", "firstReset2", "odabirGrupe", "dohvatiObjekte", "mapGenerator",
				"mapFile", "mapDownload", "updateMaps", "deleteMaps", "language", "skyExtra", "wakeLock", "textScale", "show_objects", "auto_refresh" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		// selectProfile is absent here because no profile file was written;
		// chosenProfileSetsTheConnectionAndFetchesGroups writes one before opening and can then
		// click it.
		assertNull(settings.findPreference("selectProfile"));
		assertNull(settings.findPreference("auto_refresh_nonstop"));
	}

	@Test
	public void fetchedGroupsReplaceTheStoredOnesThenTheGroupsDialogOpens() throws Exception {
		// Seeds a stored 'C' group (99) and an 'O' group (98): after the fetch, 99 is gone and
		// there are exactly five 'C' rows, but 98 remains, so only rows of type 'C' are replaced.
		new DatabaseOP(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("INSERT INTO dbgroups VALUES (99,'Old',0,'C'),(98,'Other',0,'O')");
		open();
		Fixture.click(settings, "firstReset2");
		// The fetch completes asynchronously, so the table checks below run only after its toast
		// has appeared.
		Fixture.untilToast("Dohvaćeno 5 grupa");
		assertEquals(5, count("select count(*) from dbgroups where DBType='C'"));
		assertEquals(0, count("select count(*) from dbgroups where DBGroupID=99"));
		assertEquals(1, count("select count(*) from dbgroups where DBGroupID=98"));
		// Polls until the latest dialog lists all five fetched groups; checking straight after the
		// toast could find the dialog missing or still empty.
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.getListView().getAdapter().getCount() == 5;
			}
		});
		assertEquals("Split", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void visibleGroupTickCarriesToSubGroups() {
		Fixture.groups();
		open();
		Fixture.click(settings, "odabirGrupe");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Taps list position 2; with the groups that Fixture.groups() stores, G1, G2 and G3 are
		// expected to be set afterwards and G4 left unset.
		dialog.getListView().performItemClick(null, 2, 2);
		assertTrue(Fixture.settings().getBoolean("G1", false) && Fixture.settings().getBoolean("G2", false) && Fixture.settings().getBoolean("G3", false));
		assertFalse(Fixture.settings().getBoolean("G4", false));
	}

	@Test
	public void fetchedObjectsReplaceTheTableWithAMovingProgressBar() throws Exception {
		// Object 99 is seeded so that its absence afterwards shows the table was replaced rather
		// than added to.
		new DatabaseOP(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("INSERT INTO objects (ObjectID,ObjectName) VALUES (99,'Old')");
		open();
		Fixture.click(settings, "dohvatiObjekte");
		Fixture.untilToast("Dohvaćeno 3 objekata");
		assertEquals(3, count("select count(*) from objects"));
		assertEquals(0, count("select count(*) from objects where ObjectID=99"));
		// For three fetched objects the bar's maximum is 3 while its final progress is 2, one
		// below the maximum.
		assertEquals(3, settings.getMProgressDialog().getMax());
		assertEquals(2, settings.getMProgressDialog().getProgress());
	}

	@Test
	public void chosenProfileSetsTheConnectionAndFetchesGroups() throws Exception {
		// Two profiles of five lines each (name, host, port, username, password), written one
		// encrypted line per row with the same key string; the ten lines give the two entries the
		// dialog lists.
		File dir = new File(Environment.getExternalStorageDirectory(), "Northwind");
		dir.mkdirs();
		FileWriter writer = new FileWriter(new File(dir, "postavke.txt"));
		for (String line : new String[] { "Glavni", "127.0.0.1", "20015", "demo", "demo123", "Vozač", "127.0.0.1", "20015", "šofer", "đurđica" }) {
			writer.write(SimpleCrypto.encrypt("ENCRYPTION_KEY_PLACEHOLDER", line) + "\n");
		}
		writer.close();
		open();
		Fixture.click(settings, "selectProfile");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		// The first profile starts out checked.
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		// Choosing the second profile stores its username and password; the toast shows the name,
		// a blank line, host:port and the username, but not the password.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("šofer", Fixture.settings().getString("username", ""));
		assertEquals("đurđica", Fixture.settings().getString("password", ""));
		assertTrue(ShadowToast.showedToast("Vozač\n\n127.0.0.1:20015\nšofer"));
		// Choosing the profile also triggers a group fetch with the new credentials, which still
		// yields five groups.
		Fixture.untilToast("Dohvaćeno 5 grupa");
	}

	@Test
	public void languageIsSavedAndTheMainScreenStartsInIt() {
		open();
		Fixture.click(settings, "language");
		// The index is looked up from the value "en", so the test does not depend on the order of
		// the language entries.
		Fixture.pick(ShadowAlertDialog.getLatestAlertDialog(), ((ListPreference) settings.findPreference("language")).findIndexOfValue("en"));
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(SkyTrackViewerActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		SkyTrackViewerActivity main = Robolectric.buildActivity(SkyTrackViewerActivity.class, intent).setup().get();
		// The main screen built from that intent resolves R.string.refresh to "Refresh", showing
		// the chosen language is applied.
		assertEquals("Refresh", main.getString(R.string.refresh));
	}

	/** Six taps on the app's name, the code typed into the box that opens and confirmed, then Settings again. */
	private void enterHiddenCode(String code) {
		for (int i = 0; i < 6; i++) {
			Fixture.click(settings, "skyExtra");
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main looper by the confirm button before the screen is
		// rebuilt.
		shadowOf(Looper.getMainLooper()).idle();
		// The result is read from a newly opened screen, not from the one the code was typed into.
		open();
	}

	@Test
	public void hiddenCodeUnlocksNonStopRefreshAndAWrongOneDoesNot() {
		open();
		enterHiddenCode("SKYRFR151");
		assertNull(settings.findPreference("auto_refresh_nonstop"));
		// Only the second code reveals auto_refresh_nonstop; the first one leaves it hidden.
		enterHiddenCode("SKYRFR150");
		assertNotNull(settings.findPreference("auto_refresh_nonstop"));
	}

	@Test
	public void wrongPasswordAndUnreachableServerEndInAToast() throws Exception {
		// The wrong password is stored before opening, so the first attempt uses it.
		Fixture.settings().edit().putString("password", "wrong").commit();
		open();
		Fixture.click(settings, "firstReset");
		Fixture.untilToast(settings.getString(R.string.errorDBConnect));
		// Clears the recorded toasts so the second wait cannot be met by the first error toast.
		ShadowToast.reset();
		// After this early close, the same connection-error toast is expected; tearDown calls
		// close() a second time.
		fixture.close();
		Fixture.click(settings, "firstReset");
		Fixture.untilToast(settings.getString(R.string.errorDBConnect));
	}
}
