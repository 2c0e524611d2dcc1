/*
 * Exercises the map settings and the map download screen under Robolectric. Files are written into
 * the phone's maps folder, the Preferences activity is opened, and entries are tapped through
 * Fixture.click. The resulting dialogs are polled until the server's list arrives. A download
 * request is not run on its own here, so finishDownload builds MapsDownloadActivity from the
 * request's intent and hands its result back to the settings screen.
 */
package hr.draralia.skytrack.pm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	private Fixture fixture;
	private Preferences settings;
	private File phone;

	@Before
	public void setUp() throws Exception {
		fixture = new Fixture();
		phone = Fixture.phoneMaps();
	}

	@After
	public void tearDown() throws Exception {
		fixture.close();
	}

	private File onPhone(String name) throws IOException {
		File map = new File(phone, name);
		// The file's contents are just its name; these tests look only at names and whether files
		// exist.
		Files.write(map.toPath(), name.getBytes("UTF-8"));
		return map;
	}

	private void open() {
		settings = Robolectric.buildActivity(Preferences.class).setup().get();
	}


	/**
	 * Polls until the latest alert dialog is showing with the given number of rows, since the list
	 * fills only after the server replies.
	 */
	private static AlertDialog untilDialog(final int items) throws Exception {
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && dialog.getListView() != null && dialog.getListView().getAdapter().getCount() == items;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper so that work the click posts has run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Ticks the first offered map, downloads it on the progress screen and hands its result back. */
	private void downloadFirstOffered(int offered) throws Exception {
		AlertDialog list = untilDialog(offered);
		// Row 0 ticks the first map, the first OK accepts the list and the second confirms.
		// Preferences then asks for MapsDownloadActivity with a result.
		list.getListView().performItemClick(null, 0, 0);
		press(list, DialogInterface.BUTTON_POSITIVE);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		finishDownload(request.intent);
	}

	private void finishDownload(Intent intent) throws Exception {
		// It downloads on other threads, so the loop waits until the activity finishes itself.
		final MapsDownloadActivity download = Robolectric.buildActivity(MapsDownloadActivity.class, intent).setup().get();
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				return download.isFinishing();
			}
		});
		// receiveResult delivers the download's result code and intent, so the settings screen's
		// result handling runs.
		shadowOf(settings).receiveResult(intent, shadowOf(download).getResultCode(), shadowOf(download).getResultIntent());
	}

	@Test
	public void downloadOffersServerMapsNotOnThePhoneAndTheMainScreenUsesTheFile() throws Exception {
		onPhone("hrv-v20261201.map");
		open();
		Fixture.click(settings, "mapDownload");
		// Of the server's maps, only the two not already on the phone are offered.
		assertEquals("bih-v20261101.map", untilDialog(2).getListView().getAdapter().getItem(0).toString());
		downloadFirstOffered(2);
		assertTrue(ShadowToast.showedToast(settings.getString(R.string.map_download_ok)));
		assertTrue(new File(phone, "bih-v20261101.map").exists());
		ListPreference mapFile = (ListPreference) settings.findPreference("mapFile");
		assertEquals(2, mapFile.getEntryValues().length);
		assertEquals("DATABASE_RENDERER", ((ListPreference) settings.findPreference("mapGenerator")).getEntryValues()[0]);

		Activity first = Robolectric.buildActivity(SkyTrackViewerActivity.class).setup().get();
		// The first start of the main screen hands over to SplashScreen; only the second one shows
		// the map.
		assertEquals(SplashScreen.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		SkyTrackViewerActivity main = Robolectric.buildActivity(SkyTrackViewerActivity.class).setup().get();
		MapView mapView = (MapView) main.findViewById(R.id.mapview);
		// With a map file present, the map must be rendered from that file rather than fetched
		// over the internet.
		assertFalse(mapView.getMapGenerator().requiresInternetConnection());
		assertEquals(Fixture.settings().getString("mapFile", ""), mapView.getMapFile().getAbsolutePath());
	}

	@Test
	public void updateOffersNewerVersionsAndMovesTheSelectionToTheNewFile() throws Exception {
		File old = onPhone("hrv-v20260101.map");
		onPhone("slo-v20260601.map");
		Fixture.settings().edit().putString("mapFile", old.getAbsolutePath()).commit();
		open();
		Fixture.click(settings, "updateMaps");
		// Only the newer version of the map already in use is offered; the count of 1 shows the
		// other map gets no update.
		assertEquals("hrv-v20261201.map", untilDialog(1).getListView().getAdapter().getItem(0).toString());
		downloadFirstOffered(1);
		// The download replaces the old version: its file is deleted and the saved choice moves to
		// the new file.
		assertFalse(old.exists());
		assertEquals(new File(phone, "hrv-v20261201.map").getAbsolutePath(), Fixture.settings().getString("mapFile", ""));
	}

	@Test
	public void failedUpdateKeepsTheOlderVersion() throws Exception {
		File old = onPhone("hrv-v20260101.map");
		open();
		Intent intent = new Intent(settings, MapsDownloadActivity.class);
		// Asks directly, without the list, for a version the server is expected not to have,
		// marked as an update.
		intent.putExtra("maps", new String[] { "hrv-v20270101.map" });
		intent.putExtra("extra", "update");
		settings.startActivityForResult(intent, 11021990);
		finishDownload(intent);
		assertTrue(ShadowToast.showedToast(settings.getString(R.string.map_download_error)));
		assertTrue(old.exists());
		// A failed update leaves the old file in place and no new file behind.
		assertFalse(new File(phone, "hrv-v20270101.map").exists());
	}

	@Test
	public void deleteRefusesTheMapInUseAndSaysWhenThereAreNone() throws Exception {
		open();
		Fixture.click(settings, "deleteMaps");
		// With no maps on the phone, the dialog is a plain message instead of a list.
		assertEquals(settings.getString(R.string.no_files), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		File first = onPhone("slo-v20260601.map");
		// The settings screen is opened again after each change to the folder or the saved choice.
		open();
		Fixture.click(settings, "deleteMaps");
		AlertDialog list = untilDialog(1);
		list.getListView().performItemClick(null, 0, 0);
		press(list, DialogInterface.BUTTON_POSITIVE);
		assertTrue("with no choice saved, the first map found is the one in use", first.exists());

		File used = onPhone("hrv-v20260101.map");
		File other = onPhone("slo-v20260601.map");
		Fixture.settings().edit().putString("mapFile", used.getAbsolutePath()).commit();
		open();
		Fixture.click(settings, "deleteMaps");
		AlertDialog dialog = untilDialog(2);
		dialog.getListView().performItemClick(null, 0, 0);
		// Both rows are ticked, but only the map not in use may be deleted, and the refusal
		// message names the one kept.
		dialog.getListView().performItemClick(null, 1, 1);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(used.exists());
		assertFalse(other.exists());
		assertEquals(used.getName() + ": " + settings.getString(R.string.map_in_use_warrning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void chosenMapFileAndSourceAreStoredAndUsed() throws Exception {
		onPhone("hrv-v20260101.map");
		File chosen = onPhone("slo-v20260601.map");
		open();
		ListPreference mapGenerator = (ListPreference) settings.findPreference("mapGenerator");
		assertArrayEquals(new CharSequence[] { "DATABASE_RENDERER", "MAPNIK", "OPENCYCLEMAP" }, mapGenerator.getEntryValues());
		mapGenerator.setValue("DATABASE_RENDERER");
		// Counts the dialogs shown so far, so the check below proves that one tap shows exactly
		// one dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		Fixture.click(settings, "mapFile");
		AlertDialog dialog = untilDialog(2);
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		// Rows show names without .map, and the row is looked up by name rather than assumed by
		// position.
		List<String> names = Arrays.asList(dialog.getListView().getAdapter().getItem(0).toString(), dialog.getListView().getAdapter().getItem(1).toString());
		Fixture.pick(dialog, names.indexOf("slo-v20260601"));
		assertEquals(chosen.getAbsolutePath(), Fixture.settings().getString("mapFile", ""));
		Fixture.settings().edit().putString("mapFix", "DATABASE_RENDERER").commit();
		SkyTrackViewerActivity main = Robolectric.buildActivity(SkyTrackViewerActivity.class).setup().get();
		assertEquals(chosen, ((MapView) main.findViewById(R.id.mapview)).getMapFile());
	}

	@Test
	public void terminateOnTheDownloadScreenRemovesThePartialFileAndReturns() throws Exception {
		Intent intent = new Intent();
		intent.putExtra("maps", new String[] { "slo-v20260601.map" });
		// Only create runs here; once allDownloaded is set, tempMap is pointed at a file written
		// below, so that cancelling has a file to remove.
		final MapsDownloadActivity download = Robolectric.buildActivity(MapsDownloadActivity.class, intent).create().get();
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				return download.allDownloaded;
			}
		});
		download.tempMap = "bih-v20261101.map";
		File partial = onPhone(download.tempMap);
		// Back asks for confirmation; OK must finish, delete the file named by tempMap and return
		// the activity's name under "result".
		download.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(download.getString(R.string.cancelDialog), shadowOf(dialog).getMessage());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(download.isFinishing());
		assertFalse(partial.exists());
		assertEquals("MapsDownloadActivity", shadowOf(download).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void mapsOnThePhoneAreFoundAndNamedByTheirPattern() throws Exception {
		onPhone("hrv-v20260101.map");
		onPhone("bosna-i-hercegovina-v20260101.map");
		onPhone("notes.map");
		// Only names made of a map name, -v, an eight-digit version and .map are found, so
		// notes.map and the short version are skipped.
		onPhone("slo-v2026.map");
		List<String> found = MapsManager.getAvaibleMapsOnPhone(phone);
		Collections.sort(found);
		assertEquals(Arrays.asList("bosna-i-hercegovina-v20260101.map", "hrv-v20260101.map"), found);
		// A folder that does not exist gives an empty list rather than an error.
		assertTrue(MapsManager.getAvaibleMapsOnPhone(new File(phone, "none")).isEmpty());
		// Hyphens inside the map name are kept, and generateMapName joins the two parts back into
		// a file name.
		assertArrayEquals(new String[] { "bosna-i-hercegovina", "20260101" }, MapsManager.parseMapName("bosna-i-hercegovina-v20260101.map"));
		assertEquals("hrv-v20261201.map", MapsManager.generateMapName("hrv", "20261201"));
	}

	@Test
	public void unreachableServerEndsTheMapListInAToast() throws Exception {
		open();
		// The server is closed before the tap, so fetching the list fails and must end in a toast.
		fixture.close();
		Fixture.click(settings, "mapDownload");
		Fixture.untilToast(settings.getString(R.string.check_maps_error));
	}
}
