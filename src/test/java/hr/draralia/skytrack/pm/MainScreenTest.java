/*
 * Drives SkyTrackViewerActivity under Robolectric against a local tracking server that Fixture
 * starts, with all five sample vehicle groups visible. Each test starts the screen through an
 * ActivityController and picks options menu items the way the action bar would. It then polls the
 * main looper with Fixture.until, because fetches finish on other threads. Results are read from
 * the screen's overlays and marker lists, the toasts and dialogs shown, and the stored settings.
 */
package hr.draralia.skytrack.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Fixture fixture;
	private ActivityController<SkyTrackViewerActivity> controller;
	private SkyTrackViewerActivity main;

	@Before
	public void setUp() throws Exception {
		fixture = new Fixture();
		// Marks groups 1 to 5 visible, so a refresh returns all five sample vehicles.
		Fixture.groups(1, 2, 3, 4, 5);
	}

	@After
	public void tearDown() throws Exception {
		fixture.close();
	}

	private void start() {
		// setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
		// when start returns.
		controller = Robolectric.buildActivity(SkyTrackViewerActivity.class).setup();
		main = controller.get();
	}

	private MapView mapView() {
		return (MapView) main.findViewById(R.id.mapview);
	}

	/** Picks an options menu item by id, or by title for the items that have none. */
	private void select(int id, int title) {
		RoboMenu menu = new RoboMenu(main);
		// RoboMenu is a native android.view.Menu, so these calls reach the final native methods
		// and pass through ActionBarSherlock the way a real menu would.
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// An id of 0 means matching by title; the loop does not stop at the first hit, so
			// every matching item is selected.
			if (id != 0 ? item.getItemId() == id : item.getTitle().equals(main.getString(title))) {
				main.onOptionsItemSelected(item);
			}
		}
	}

	private void refresh() throws Exception {
		select(0, R.string.refresh);
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				// A null overlay means no refresh has finished yet; five items means every vehicle
				// of the visible groups has been drawn.
				return main.carsOverlay != null && main.carsOverlay.size() == 5;
			}
		});
	}

	/** The screen's own list of vehicle or object items behind its overlay. */
	@SuppressWarnings("unchecked")
	private List<OverlayItem> items(String field) throws Exception {
		// Reads a private field by name, so renaming that field breaks this only when the test
		// runs.
		Field f = SkyTrackViewerActivity.class.getDeclaredField(field);
		f.setAccessible(true);
		return (List<OverlayItem>) f.get(main);
	}

	private OverlayItem car(String name) throws Exception {
		for (OverlayItem item : items("mCarsOverlayItems")) {
			if (item.getTitle().equals(name)) {
				return item;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void refreshDrawsAMarkerByTypePerVehicleAndSchedulesTheNext() throws Exception {
		start();
		// Set after the screen starts and before the first refresh, which is then expected to
		// schedule another pass 5 s later.
		Fixture.settings().edit().putBoolean("auto_refresh", true).putString("autorefresh_value", "5").commit();
		refresh();
		assertTrue(mapView().getOverlays().contains(main.carsOverlay));
		Fixture.untilToast("Dohvaćeno 5 vozila");
		// Each marker must be the very drawable object from the list for its vehicle type,
		// compared by identity.
		assertSame(main.carsDrawable.get(0), car("Kombi Čakovec").getMarker());
		assertSame(main.truckDrawable.get(1), car("Kamion Đakovo").getMarker());
		assertSame(main.shipDrawable.get(0), car("Brod Ćiovo").getMarker());
		assertSame(main.trainDrawable.get(0), car("Lokomotiva Žrnovnica").getMarker());
		assertTrue(car("Kamion Đakovo").getSnippet().contains("Vozači:\nĐuro Šimić"));
		assertTrue(car("Kamion Đakovo").getSnippet().contains("Temperature:\nHladnjača -18.5°C"));

		// Clearing the toasts and moving the looper clock 5 s ahead fires the scheduled pass,
		// whose first toast is the fetching notice.
		ShadowToast.reset();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(main.getString(R.string.fetching_data_in_progress), ShadowToast.getTextOfLatestToast());
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				// The pass is done once its result toast has shown and the timer callback is
				// queued again.
				return ShadowToast.showedToast("Dohvaćeno 5 vozila") && main.timerHandler.hasCallbacks(main.timerRunnable);
			}
		});
		controller.pause();
		assertFalse("a paused screen keeps no timed refresh", main.timerHandler.hasCallbacks(main.timerRunnable));
	}

	/** Replaces the server's data file at once, so that the server never reads half of it. */
	private void rewrite(String data) throws Exception {
		// The temporary file sits beside the data file, which ATOMIC_MOVE needs; a move that
		// cannot be atomic throws instead.
		File next = new File(fixture.data.getPath() + ".next");
		Files.write(next.toPath(), data.getBytes("UTF-8"));
		Files.move(next.toPath(), fixture.data.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	@Test
	public void nonStopRefreshRedrawsWhenAVehicleMovesAndStopsOnABrokenReplyOrWithTheScreen() throws Exception {
		Fixture.settings().edit().putBoolean("auto_refresh_nonstop", true).commit();
		start();
		refresh();
		// Kept for an identity check: a redraw replaces the overlay object.
		final ItemizedOverlay first = main.carsOverlay;
		String data = new String(Files.readAllBytes(fixture.data.toPath()), "UTF-8");
		// Changes one vehicle's position line, so the next non-stop pass sees a change and
		// redraws.
		rewrite(data.replace("15.9420 45.8150 42 2026-12-17 07:55:10.000", "15.9500 45.8200 50 2026-12-17 08:00:10.000"));
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				return main.carsOverlay != first;
			}
		});
		// The new line's latitude is 45.8200, which in micro-degrees is 45.8200 × 1 000 000 =
		// 45820000.
		assertEquals(45820000, car("Kombi Čakovec").getPoint().latitudeE6);
		ShadowToast.reset();
		Fixture.untilToast("Dohvaćeno 5 vozila");
		// A time field that is not a timestamp breaks the reply, and the screen must report a
		// failed fetch.
		rewrite(data.replace("2026-12-17 07:55:10.000", "no time"));
		Fixture.untilToast(main.getString(R.string.errorDBConnect));

		// Restores the data and starts a fresh screen, since the broken reply is expected to have
		// ended non-stop refreshing on the old one.
		rewrite(data);
		start();
		refresh();
		Fixture.untilToast("Dohvaćeno 5 vozila");
		controller.pause().stop().destroy();
		ShadowToast.reset();
		// Waits 3.5 s of wall time, because fetches run off the main looper. This gives any pass
		// still running after destroy time to post its toasts.
		long end = System.currentTimeMillis() + 3500;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("at most the pass under way ends after the screen", ShadowToast.shownToastCount() <= 1);
	}

	@Test
	public void searchFiltersAsTypedAndPickCentresAndOpensInfo() throws Exception {
		start();
		refresh();
		// Opens the vehicle search dialog; with all five vehicles loaded, its list starts full.
		select(0, R.string.vehicles);
		Dialog dialog = ShadowDialog.getLatestDialog();
		final ListView list = (ListView) dialog.findViewById(R.id.searchlistView);
		assertEquals(5, list.getAdapter().getCount());
		((EditText) dialog.findViewById(R.id.searchBox)).setText("Kamion");
		// The filtered count is polled rather than read at once, so a filter that applies later
		// still passes.
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		list.performItemClick(null, 1, 1);
		// Row 1 of the filtered list must centre the map on latitude 45.805° (45805000
		// micro-degrees) and open the info dialog showing that vehicle's speed.
		assertEquals(45805000, mapView().getMapPosition().getMapCenter().latitudeE6);
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text);
		assertTrue(text.getText().toString().contains("Brzina: 65.0km/h"));
	}

	@Test
	public void tapOpensInfoAndTripOfAChosenDayIsDrawn() throws Exception {
		start();
		refresh();
		main.carsOverlay.onTap(car("Kombi Čakovec").getPoint(), mapView());
		// The info dialog's trip button opens a date picker, and accepting its preset date should
		// draw a trip of four ways.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_hide_info_dialog_trip).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				return mapView().getOverlays().contains(main.wayOverlay);
			}
		});
		assertEquals(4, main.wayOverlay.getOverlayWays().size());

		main.carsOverlay.onTap(car("Kamion Đakovo").getPoint(), mapView());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_hide_info_dialog_trip).performClick();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Reuses the picker object from the first tap, so this relies on the screen showing the
		// same date dialog again. A day with no records must give the no-activity toast and clear
		// the ways.
		picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(main.getString(R.string.vehicle_no_activity_today)) && main.wayOverlay.getOverlayWays().isEmpty();
			}
		});
	}

	@Test
	public void visibleGroupsTickCarriesToSubGroupsAndOkRefreshes() throws Exception {
		// Every group is hidden first, so any group ticked below comes only from the one tap.
		Fixture.settings().edit().putBoolean("G1", false).putBoolean("G2", false).putBoolean("G3", false).putBoolean("G4", false).putBoolean("G5", false).commit();
		start();
		select(R.id.menu_visible_groups, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A sub-group row is indented by four spaces.
		assertEquals("    Dostava Črnomerec", dialog.getListView().getAdapter().getItem(3).toString());
		// One tap on row 2 must tick groups 1 and 3 together and leave group 5 off; OK then
		// refreshes, giving three vehicles.
		dialog.getListView().performItemClick(null, 2, 2);
		assertTrue(Fixture.settings().getBoolean("G1", false) && Fixture.settings().getBoolean("G3", false));
		assertFalse(Fixture.settings().getBoolean("G5", true));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Fixture.untilToast("Dohvaćeno 3 vozila");
	}

	@Test
	public void objectsAreDrawnAndTapShowsTheirInfo() throws Exception {
		// ObjectX holds the longitude and ObjectY the latitude: the tap below uses
		// GeoPoint(45.813, 15.977), latitude first.
		new DatabaseOP(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("INSERT INTO objects (ObjectID,ObjectGroupID,ObjectName,ObjectX,ObjectY) VALUES (1,1,'Skladi-7-te',15.977,45.813)");
		Fixture.settings().edit().putBoolean("show_objects", true).commit();
		start();
		assertTrue(mapView().getOverlays().contains(main.objectsOverlay));
		main.objectsOverlay.onTap(new GeoPoint(45.813, 15.977), mapView());
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Skladište", info.getWindow().getAttributes().accessibilityTitle.toString());
	}

	@Test
	public void aboutShowsTheVersion() {
		start();
		select(R.id.menu_about, 0);
		assertEquals("Verzija : 1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.about_version)).getText().toString());
	}

	@Test
	public void vehiclesTripCentreAndZoomComeBackAtTheNextStart() throws Exception {
		start();
		refresh();
		// Loads today's trip directly, with the date formatted as yyyy-MM-dd.
		main.GetCarTripThread("101", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
		Fixture.until(new Callable<Boolean>() {
			public Boolean call() {
				return mapView().getOverlays().contains(main.wayOverlay);
			}
		});
		mapView().getController().setCenter(new GeoPoint(45.5, 16.0));
		mapView().getController().setZoom(12);
		// Destroying and restarting the screen must bring back the centre, zoom, vehicles and trip
		// without another refresh.
		controller.pause().stop().destroy();
		start();
		assertEquals(45500000, mapView().getMapPosition().getMapCenter().latitudeE6);
		assertEquals(12, mapView().getMapPosition().getZoomLevel());
		assertEquals(5, main.carsOverlay.size());
		assertEquals(4, main.wayOverlay.getOverlayWays().size());
	}

	@Test
	public void textScaleAndWakeLockFollowTheSettings() {
		Fixture.settings().edit().putString("textScale", "1.5").putBoolean("wakeLock", true).commit();
		start();
		assertEquals(1.5f, mapView().getTextScale(), 0f);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		// The wake lock is held only while the screen is resumed.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Fixture.settings().edit().putString("textScale", "large").commit();
		controller.resume();
		// A value that is not a number falls back to a scale of 1 when the screen resumes.
		assertEquals(1f, mapView().getTextScale(), 0f);
	}

	@Test
	public void vehicleTypeFollowsTheIconId() {
		// Ids below and above the listed ones, -3 and 56, are expected to give TRUCK just as 0 and
		// 1 do.
		assertEquals(SkyTrackViewerActivity.VehicleType.TRUCK, SkyTrackViewerActivity.GetVehicleType(0));
		assertEquals(SkyTrackViewerActivity.VehicleType.TRUCK, SkyTrackViewerActivity.GetVehicleType(1));
		assertEquals(SkyTrackViewerActivity.VehicleType.CAR, SkyTrackViewerActivity.GetVehicleType(35));
		assertEquals(SkyTrackViewerActivity.VehicleType.CAR, SkyTrackViewerActivity.GetVehicleType(17));
		assertEquals(SkyTrackViewerActivity.VehicleType.CAR, SkyTrackViewerActivity.GetVehicleType(53));
		assertEquals(SkyTrackViewerActivity.VehicleType.TRAIN, SkyTrackViewerActivity.GetVehicleType(52));
		assertEquals(SkyTrackViewerActivity.VehicleType.SHIP, SkyTrackViewerActivity.GetVehicleType(55));
		assertEquals(SkyTrackViewerActivity.VehicleType.TRUCK, SkyTrackViewerActivity.GetVehicleType(56));
		assertEquals(SkyTrackViewerActivity.VehicleType.TRUCK, SkyTrackViewerActivity.GetVehicleType(-3));
	}
}
