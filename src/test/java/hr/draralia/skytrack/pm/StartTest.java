/*
 * Checks the start-up path. SplashScreen is expected to start nothing for about three seconds and
 * then start the main screen near five seconds, unless it is touched, which starts it at once. A
 * splash screen left with Back is expected to start nothing. The main screen built from the
 * splash's intent is checked for its map view, scale bar, menu and the Preferences screen it
 * starts on first run. next() polls the started intents in real time, so these tests take several
 * seconds.
 */
package hr.draralia.skytrack.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The activity that the splash screen starts within the given milliseconds, or null. */
	private static Intent next(SplashScreen splash, long millis) throws InterruptedException {
		Intent next = null;
		// Polls every 10 ms until an intent appears or the deadline passes, and returns null on
		// timeout.
		long end = System.currentTimeMillis() + millis;
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			next = shadowOf(splash).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void untouchedSplashWaitsFiveSecondsAndOneLeftByBackStartsNothing() throws Exception {
		ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
		// This first splash screen is left with Back and destroyed; the last check below expects
		// it to start nothing.
		left.get().onBackPressed();
		left.pause().stop().destroy();
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// No start within 3 s, then one within the next 4 s, which places the start between 3 and
		// 7 s, around the five-second wait.
		assertNull(next(splash, 3000));
		assertNotNull(next(splash, 4000));
		assertNull("the left splash screen starts nothing", next(splash, 3000));
	}

	@Test
	public void touchedSplashOpensMainScreenWithMapAndMenuAndFirstStartSettings() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// A single ACTION_DOWN is the touch that ends the wait.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent next = next(splash, 3000);
		assertNotNull("a touch ends the 5 s wait", next);
		assertEquals(SkyTrackViewerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		SkyTrackViewerActivity main = Robolectric.buildActivity(SkyTrackViewerActivity.class, next).setup().get();
		assertTrue(main.findViewById(R.id.mapview) instanceof MapView);
		// The main screen turns the map scale bar on.
		assertTrue(((MapView) main.findViewById(R.id.mapview)).getMapScaleBar().isShowMapScaleBar());
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(5, menu.size());
		assertNotNull(menu.findItem(R.id.menu_about));
		// On this first run, building the main screen also starts Preferences.
		assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
