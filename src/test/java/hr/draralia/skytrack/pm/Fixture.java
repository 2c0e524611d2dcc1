package hr.draralia.skytrack.pm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.TrackingServer;

/**
 * The tracking server stand-in on 127.0.0.1:20015 with a copy of its sample data and its maps, and
 * the app's connection settings pointing at it.
 */
public class Fixture {
	public static final File MAPS = new File("stubs/server/maps");
	public final File data;
	public final TrackingServer server;

	public Fixture() throws IOException {
		data = File.createTempFile("tracking", ".txt");
		Files.copy(new File("stubs/server/sample-data.txt").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = new TrackingServer(data, MAPS, 20015);
		server.start();
		settings().edit().putString("ip", "127.0.0.1").putString("port", "20015").putString("username", "demo").putString("password", "demo123")
				.putBoolean("wizard", true).commit();
	}

	public static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A tap on the settings entry's row of the settings list. */
	public static void click(PreferenceActivity settings, String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int row = 0; row < list.getAdapter().getCount(); row++) {
			if (list.getAdapter().getItem(row) == preference) {
				list.performItemClick(null, row, row);
				return;
			}
		}
		throw new AssertionError(key + " has no row");
	}

	/** A tap on the row of a settings entry's list, which then closes. */
	public static void pick(AlertDialog list, int row) {
		list.getListView().performItemClick(null, row, row);
		// the list closes itself through a post on its window, which Robolectric's dialog window never runs
		list.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sample's vehicle groups as the groups fetch stores them, the given ones visible. */
	public static void groups(int... visible) {
		new DatabaseOP(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
				"INSERT INTO dbgroups VALUES (1,'Zagreb',0,'C'),(2,'Dostava -2-rnomerec',1,'C'),(3,'Servis -6-itnjak',1,'C'),(4,'Split',0,'C'),(5,'Luka',4,'C')");
		SharedPreferences.Editor editor = settings().edit();
		for (int group : visible) {
			editor.putBoolean("G" + group, true);
		}
		editor.commit();
	}

	/** The first column of the first row that the query gives on the app's database. */
	public static String value(String sql) {
		Cursor c = new DatabaseOP(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
		c.moveToFirst();
		String v = c.getString(0);
		c.close();
		return v;
	}

	public static File phoneMaps() {
		File dir = new File(Environment.getExternalStorageDirectory(), "Northwind/maps");
		dir.mkdirs();
		return dir;
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Idles the main looper until a toast with the text has shown. */
	public static void untilToast(final String text) throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	public void close() throws IOException {
		server.close();
	}
}
