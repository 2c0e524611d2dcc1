/*
 * Stand-in for the device: starts the tracking server stand-in with its sample data, points the
 * app's settings at it on 127.0.0.1, runs the launcher activity SplashScreen under Robolectric,
 * touches it, starts the activity that it asks for and prints what shows.
 * Run: mvn -q test -Dtest=Launcher
 */
package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import hr.draralia.skytrack.pm.SplashScreen;
import stub.server.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		TrackingServer server = new TrackingServer(new File("stubs/server/sample-data.txt"), new File("stubs/server/maps"), 20015);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ip", "127.0.0.1")
				.putString("username", "demo").putString("password", "demo123").commit();

		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		System.out.println("shows: " + splash.getClass().getSimpleName() + " \"" + splash.getTitle() + "\"");
		// Calls onTouchEvent directly, unlike a device, where dispatchTouchEvent first offers the
		// touch to the window's views.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent next = null;
		long end = System.currentTimeMillis() + 10000;
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			next = shadowOf(splash).getNextStartedActivity();
		}
		Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(nextClass, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("shows: " + main.getClass().getSimpleName() + " \"" + main.getTitle() + "\"");
		Menu menu = new RoboMenu(main);
		// Only onCreateOptionsMenu runs, unlike a device, which also calls onPrepareOptionsMenu
		// before it shows the menu.
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("  menu: " + menu.getItem(i).getTitle());
		}
		Intent started;
		while ((started = shadowOf(main).getNextStartedActivity()) != null) {
			System.out.println("  started: " + started.getComponent().getShortClassName());
		}
		if (!shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().isEmpty()) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		server.close();
	}
}
