/*
 * Shows a fleet of vehicles on a mapsforge map, fetched from a tracking server through Protocol,
 * along with objects read from a local SQLite table and one vehicle's trip for a chosen date. Each
 * refresh runs on a worker thread. The thread builds a fresh list of OverlayItems, swaps it into
 * the synchronized car list, then calls saveData and DrawCars, while trip fetches replace the
 * MoveData list that DrawWays renders as dashed segments. Car markers, map centre, zoom and the
 * trip are kept in default SharedPreferences as text, with "÷÷" between records and "¤¤" between
 * fields; onCreate restores them and onPause, onSaveInstanceState and each fetch save them. The
 * groups to fetch are per-group booleans keyed "G" plus the group id, edited in a tree dialog. A
 * non-stop mode keeps one connection open and polls once a second until onDestroy or an error
 * clears its flag.
 */
package hr.draralia.skytrack.pm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import hr.draralia.skytrack.java.protocol.commands.CarDetailData;
import hr.draralia.skytrack.java.protocol.commands.CarTripData;
import hr.draralia.skytrack.java.protocol.commands.CommandCarDetail;
import hr.draralia.skytrack.java.protocol.commands.CommandSingleTrip;
import hr.draralia.skytrack.java.protocol.commands.MoveData;
import hr.draralia.skytrack.protocol.text.Protocol;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.mapsforge.android.maps.MapController;
import org.mapsforge.android.maps.MapScaleBar;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.mapgenerator.MapGeneratorFactory;
import org.mapsforge.android.maps.mapgenerator.MapGeneratorInternal;
import org.mapsforge.android.maps.mapgenerator.TileCache;
import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;
import org.mapsforge.android.maps.overlay.ArrayWayOverlay;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.android.maps.overlay.OverlayWay;
import org.mapsforge.core.GeoPoint;

/**
 * State is shared between the UI thread and the fetch threads through synchronized getters and
 * setters, which swap whole lists rather than editing them.
 */
public class SkyTrackViewerActivity extends SherlockMapActivity {

    private final String TAG = "hr.draralia.skytrack.pm.SkyTrackViewer";

    private MapView mapView;

    private PowerManager.WakeLock wakeLock;

    private MapController mapController;
    private MapGeneratorInternal mapGeneratorInternal;

    /**
     * Marker list for vehicles, replaced whole by SetCarLoc and the fetch threads, and read by
     * DrawCars, GetCarloc, the search dialog and initializeIconsDrawable.
     */
    private ArrayList<OverlayItem> mCarsOverlayItems = new ArrayList<OverlayItem>();

    /**
     * Object markers, refilled by GetAndDrawObjects and given new markers by
     * initializeIconsDrawable when icon sizes change.
     */
    private ArrayList<OverlayItem> mObjectsOverlayItems = new ArrayList<OverlayItem>();
    /**
     * Trip points in travel order; as SetCarTrip fills them, Y holds latitude and X holds
     * longitude, both in degrees.
     */
    List<MoveData> mMoveData = new ArrayList<MoveData>();

    /**
     * Group ids in the same order as the rows GetKids builds for the groups dialog, so a row index
     * from the dialog maps straight to its group id.
     */
    private ArrayList<Integer> grups = new ArrayList<Integer>();
    /**
     * Static, yet reassigned by every onCreate; all database reads in this class go through it.
     */
    private static DatabaseOP db;
    private ProgressDialog mProgressDialog = null;
    /**
     * Volatile so the polling thread sees the flag cleared by onDestroy on the UI thread, even
     * though its loop test takes no lock.
     */
    private volatile boolean nonStopRefreshMode = false;

    public synchronized ProgressDialog getMProgressDialog() {
	return mProgressDialog;
    }

    /**
     * Creates and shows a new indeterminate dialog on every call; DisplayProgressDialogFromThread
     * posts it to the UI thread, where dialogs must be created.
     */
    public synchronized void setMProgressDialog(String message) {
	mProgressDialog = ProgressDialog.show(this, "", message, true);
    }

    // returns true only if the non-stop mode was not already active
    private synchronized boolean setNonStopRefreshMode() {
	// The test and the set happen under the activity lock, so two GetCarsAlways calls cannot both
	// start a polling thread.
	boolean r = false;
	if (nonStopRefreshMode == true)
	    r = false;
	else {
	    nonStopRefreshMode = true;
	    r = true;
	}
	return r;
    }

    private synchronized void exitNonStopRefreshMode() {
	nonStopRefreshMode = false;
    }

    /**
     * Replaced in onCreate by the device id, "@", and the upper-cased manufacturer plus model, and
     * sent to Protocol on every connect.
     */
    private String IMEI = "MOBILE";

    /**
     * Returns the live list, not a copy; GetCarloc sorts it in place and initializeIconsDrawable
     * changes its markers.
     */
    private synchronized ArrayList<OverlayItem> getcarsOverlayItems() {
	return mCarsOverlayItems;
    }

    private synchronized void setcarsOverlayItems(ArrayList<OverlayItem> mcarsOverlayItems) {
	this.mCarsOverlayItems = mcarsOverlayItems;
    }

    private synchronized ArrayList<OverlayItem> getObjectsOverlayItems() {
	return mObjectsOverlayItems;
    }

    private synchronized void setObjectsOverlayItems(ArrayList<OverlayItem> mobjectsOverlayItems) {
	this.mObjectsOverlayItems = mobjectsOverlayItems;
    }

    public synchronized List<MoveData> getWayOverlayItems() {
	return mMoveData;
    }

    public synchronized void setWayOverlayItems(List<MoveData> MoveData) {
	this.mMoveData = MoveData;
    }

    /**
     * Default and maximum are both 100, so onResume caps any stored "cacheSize" at 100 tiles.
     */
    public static final int FILE_SYSTEM_CACHE_SIZE_DEFAULT = 100;
    public static final int FILE_SYSTEM_CACHE_SIZE_MAX = 100;
    public static final int MOVE_SPEED_DEFAULT = 10;

    /**
     * Created while the activity is constructed on the main thread, so timerRunnable, and with it
     * GetCars, runs on the UI thread.
     */
    protected Handler timerHandler = new Handler();

    /**
     * Posted by onResume and again at the end of each normal refresh, which is what chains the
     * auto refresh; onPause removes it.
     */
    protected Runnable timerRunnable = new Runnable() {

	public void run() {
	    GetCars();
	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

	// Markers and trip are restored from preferences before the map view is set up; they reach the
	// map only later, through DrawCars and DrawWays in onResume.
	super.onCreate(savedInstanceState);

	setContentView(R.layout.main);

	db = new DatabaseOP(getBaseContext());

	Log.d(TAG, "main:onCreate");

	LanguageManager.loadLocale(this);

	SharedPreferences.Editor edit;
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	if (pref.contains("cars")) {
	    SetCarLoc(pref.getString("cars", ""));
	}
	if (pref.contains("cartrip")) {
	    SetCarTrip(pref.getString("cartrip", ""));
	}

	mapView = (MapView) findViewById(R.id.mapview);

	configureMapView();

	MapScaleBar mapScaleBar = this.mapView.getMapScaleBar();
	mapScaleBar.setShowMapScaleBar(true);
	mapScaleBar.setImperialUnits(false);

	mapController = this.mapView.getController();

	// Zoom saved by saveData, or 10 on first start.
	this.mapController.setZoom(pref.getInt("mapZoom", 10));

	GeoPoint p;

	// saveData stores the centre as integer microdegrees (latitudeE6, longitudeE6), hence the int
	// constructor here, while the fallback point uses the double-degrees constructor.
	if (pref.contains("mapLat")) {

	    p = new GeoPoint(pref.getInt("mapLat", 0), pref.getInt("mapLng", 0));

	}
	else {
	    p = new GeoPoint(45.8209076, 15.9377432);
	}

	this.mapView.getController().setCenter(p);

	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

	this.IMEI = telephonyManager.getDeviceId() + "@" + Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL;

	edit = pref.edit();
	edit.putString("imei", this.IMEI);

	PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	// Created here but held only while the "wakeLock" preference is on: onResume acquires it and
	// onPause releases it.
	this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AMV");
	// On first start, with no "wizard" key yet, the preferences screen opens once and the key is
	// committed so later starts skip it.
	if (pref.contains("wizard") == false) {
	    this.getWizard();
	    edit = pref.edit();
	    edit.putBoolean("wizard", true);
	    edit.commit();
	}
	// Seeds the date picker with today; dt_month is 0-based, like Calendar.MONTH.
	final Calendar c = Calendar.getInstance();
	dt_year = c.get(Calendar.YEAR);
	dt_month = c.get(Calendar.MONTH);
	dt_day = c.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * Enables touch panning and the built-in zoom buttons, sets metric scale-bar labels, and
     * caches the map controller.
     */
    private void configureMapView() {

	this.mapView.setClickable(true);
	this.mapView.setBuiltInZoomControls(true);
	this.mapView.setFocusable(true);

	MapScaleBar mapScaleBar = this.mapView.getMapScaleBar();
	mapScaleBar.setText(MapScaleBar.TextField.KILOMETER, "Km");
	mapScaleBar.setText(MapScaleBar.TextField.METER, "m");
	mapScaleBar.setShowMapScaleBar(true);
	mapController = mapView.getController();
    }

    @Override
    protected void onPause() {

	// Persists markers, map centre, zoom and trip so that onCreate can restore them.
	saveData();
	super.onPause();
	// A timed refresh waiting to run is dropped; onResume schedules the next one.
	timerHandler.removeCallbacks(timerRunnable);
	if (this.wakeLock.isHeld()) {
	    this.wakeLock.release();
	}
    }

    @Override
    protected void onStart() {
	super.onStart();
    }

    @Override
    protected void onDestroy() {
	// Ends the non-stop polling thread and its connection after its current pass.
	exitNonStopRefreshMode();
	super.onDestroy();
    }

    /**
     * Reapplies everything the preferences screen can change, in this order: wake lock, map
     * generator, map file, text scale, tile cache, icon sizes and object layer. It then redraws
     * cars and trip, and starts auto refresh if it is enabled.
     */
    @Override
    protected void onResume() {

	super.onResume();

	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	if (preferences.getBoolean("wakeLock", false) && !this.wakeLock.isHeld()) {
	    this.wakeLock.acquire();
	}

	MapScaleBar mapScaleBar = this.mapView.getMapScaleBar();
	mapScaleBar.setShowMapScaleBar(true);

	boolean reload = false;

	// "mapFix" remembers the generator name last used; when it differs, reload is set so that an
	// offline generator with an existing file restarts through SplashScreen instead of loading the
	// file here.
	String mapFix = preferences.getString("mapFix", "");
	// MAPNIK is used when no "mapGenerator" is stored; otherwise the stored name is taken.
	String name = MapGeneratorInternal.MAPNIK.name();
	if (preferences.contains("mapGenerator")) {
	    name = preferences.getString("mapGenerator", MapGeneratorInternal.DATABASE_RENDERER.name());
	}

	if (mapFix.compareTo(name) != 0) {

	    SharedPreferences.Editor editor = preferences.edit();
	    reload = true;
	    editor.putString("mapFix", name);
	    editor.commit();
	}

	MapGeneratorInternal mapGeneratorInternalNew;
	// A stored name that matches no enum constant falls back to MAPNIK.
	try {
	    mapGeneratorInternalNew = MapGeneratorInternal.valueOf(name);

	}
	catch (IllegalArgumentException e) {
	    mapGeneratorInternalNew = MapGeneratorInternal.MAPNIK;
	}

	// The generator is replaced only when the choice changed, so an ordinary resume keeps the
	// current one.
	if (mapGeneratorInternalNew != this.mapGeneratorInternal) {
	    MapGenerator mapGenerator = MapGeneratorFactory.createMapGenerator(mapGeneratorInternalNew);
	    this.mapView.setMapGenerator(mapGenerator);
	    this.mapGeneratorInternal = mapGeneratorInternalNew;
	}

	String mapFile = preferences.getString("mapFile", "");

	File Fmapfile = new File(mapFile);

	// An offline generator with no map path, or a path to a missing file, is swapped for MAPNIK.
	if (!this.mapView.getMapGenerator().requiresInternetConnection()) {
	    if ((mapFile == "") || Fmapfile.exists() == false) {

		mapGeneratorInternalNew = MapGeneratorInternal.MAPNIK;
		if (mapGeneratorInternalNew != this.mapGeneratorInternal) {
		    MapGenerator mapGenerator = MapGeneratorFactory.createMapGenerator(mapGeneratorInternalNew);
		    this.mapView.setMapGenerator(mapGenerator);
		    this.mapGeneratorInternal = mapGeneratorInternalNew;
		}
	    }
	}

	// Checked again after the possible swap; only an offline generator still in use needs a map
	// file and the Northwind/maps folder on external storage.
	if (!this.mapView.getMapGenerator().requiresInternetConnection()) {
	    File sdCard = Environment.getExternalStorageDirectory();
	    File dir = new File(sdCard.getAbsolutePath() + "/Northwind/maps");
	    dir.mkdirs();

	    if (Fmapfile.exists()) {
		// With a changed generator and an existing file, the activity hands over to SplashScreen
		// and finishes, so nothing below runs on this pass.
		if (reload == true) {
		    Intent intent = new Intent();
		    intent.setClass(this, SplashScreen.class);
		    startActivity(intent);
		    this.finish();
		    return;
		}
		this.mapView.setMapFile(Fmapfile);

	    }
	    else {
		DisplayToast(this.getString(R.string.file_does_not_exist_on_SD_Card));
	    }
	}

	// The text scale is stored as a string; a value that does not parse gives scale 1.
	try {
	    String textScaleDefault = getString(R.string.preferences_text_scale_default);
	    this.mapView.setTextScale(Float.parseFloat(preferences.getString("textScale", textScaleDefault)));

	}
	catch (NumberFormatException e) {
	    this.mapView.setTextScale(1);
	}

	// For example, a stored 250 gives min(250, 100) = 100.
	int capacity = Math.min(preferences.getInt("cacheSize", FILE_SYSTEM_CACHE_SIZE_DEFAULT), FILE_SYSTEM_CACHE_SIZE_MAX);

	boolean persistent = true;

	TileCache fileSystemTileCache = this.mapView.getFileSystemTileCache();
	fileSystemTileCache.setPersistent(persistent);
	fileSystemTileCache.setCapacity(capacity);

	// Icons are rebuilt only when a stored size differs from the last applied one; both fields
	// start at 0, so the first resume builds them unless both stored sizes are 0.
	int size = preferences.getInt("preferences_car_scale", 64);
	int sizeObj = preferences.getInt("preferences_object_scale", 32);
	if ((size != this.carPixelSize)||(sizeObj != this.objectPixelSize)) {
	    this.carPixelSize = size;
	    this.objectPixelSize = sizeObj;
	    initializeIconsDrawable(size, sizeObj);
	}
	if (preferences.getBoolean("show_objects", false)) {
	    GetAndDrawObjects();
	}
	else {
	    HideObjects();
	}

	DrawCars();
	DrawWays();

	// Posting with delay 0 runs GetCars at once; each later run is scheduled when a normal refresh
	// ends.
	boolean autorefresh = preferences.getBoolean("auto_refresh", false);
	if (autorefresh) {
	    timerHandler.postDelayed(timerRunnable, 0);
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	saveData();
    }

    /**
     * Four spaces per tree level, for example level 2 gives eight spaces of indent in the groups
     * dialog.
     */
    private String GetHeader(final int size) {
	StringBuilder s = new StringBuilder();
	for (int i = 0; i < size; i++) {
	    s.append("    ");
	}
	return s.toString();
    }

    /**
     * Walks the car-type group tree depth first, each group followed by its children and siblings
     * sorted by DBGroupName. Each visited group takes slot checked.size() in items, is appended to
     * grups and to checked, so the three stay aligned row by row.
     */
    private void GetKids(final SharedPreferences pref, final ArrayList<Boolean> checked, CharSequence[] items, final String ParentID, final int level) {
	SQLiteDatabase data = db.getReadableDatabase();

	Cursor result = data.rawQuery("select * from dbgroups where ParentID = " + ParentID + " AND DBType='C'  order by DBGroupName", null);
	if (result.moveToFirst()) {
	    do {

		// The count of rows added so far is this group's dialog row.
		final int i = checked.size();
		items[i] = GetHeader(level) + renameStr_r(result.getString(result.getColumnIndex("DBGroupName")));
		grups.add(result.getInt(result.getColumnIndex("DBGroupID")));
		String ID = result.getString(result.getColumnIndex("DBGroupID"));
		// A group with no stored "G" key starts unchecked.
		checked.add(pref.getBoolean("G" + ID, false));

		GetKids(pref, checked, items, ID, level + 1);

	    } while (result.moveToNext());
	}
	result.close();

    }

    /**
     * Builds a multi-choice dialog of car groups, indented by depth, whose ticks are the "G"
     * preferences; ticking a group also ticks or unticks all its descendants.
     */
    private void getGroupsMenu() {

	grups.clear();

	SQLiteDatabase data = db.getReadableDatabase();

	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	// The array length is the number of car-type groups; GetKids fills it starting from the root
	// parent id "0".
	Cursor result = data.rawQuery("select count(*) as count from dbgroups where DBType='C'", null);
	result.moveToFirst();
	CharSequence[] items = new CharSequence[result.getInt(result.getColumnIndex("count"))];
	final ArrayList<Boolean> checked = new ArrayList<Boolean>();
	result.close();

	GetKids(pref, checked, items, "0", 0);

	data.close();

	// The dialog takes a plain boolean array; the listener below keeps it in step when it changes
	// descendants.
	final boolean[] b = new boolean[checked.size()];

	for (int i = 0; i < b.length; i++) {
	    b[i] = checked.get(i);
	}

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(this.getString(R.string.select_visible_vehicle_groups));
	builder.setMultiChoiceItems(items, b, new DialogInterface.OnMultiChoiceClickListener() {

	    // Stores the tapped group's state, then pushes the same state down to every descendant
	    // both in the list view and in preferences.
	    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("G" + grups.get(which).toString(), isChecked);
		editor.commit();

		GetGroupsmenuSetCheckedRecursive(dialog, grups.get(which), isChecked);

	    }

	    // For each child of ParentID, finds its row by scanning grups, sets the row and its "G"
	    // key, then recurses. For example, ticking group 5 with child 7 and grandchild 9 ticks the
	    // rows for 7 and 9 and stores G7 and G9 as true.
	    private void GetGroupsmenuSetCheckedRecursive(DialogInterface dialog, final Integer ParentID, final boolean isChecked) {

		SQLiteDatabase data = db.getReadableDatabase();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Cursor result = data.rawQuery("select * from dbgroups where ParentID = " + ParentID + " AND DBType='C'  order by DBGroupName", null);
		if (result.moveToFirst()) {
		    SharedPreferences.Editor editor = pref.edit();
		    do {

			int GroupID = result.getInt(result.getColumnIndex("DBGroupID"));

			AlertDialog alert = (AlertDialog) dialog;
			ListView v = alert.getListView();
			for (int i = 0; i < grups.size(); i++) {
			    // The Integer from grups is unboxed against the int GroupID, so the ids are
			    // compared by value.
			    if (grups.get(i) == GroupID) {
				v.setItemChecked(i, isChecked);
				b[i] = isChecked;
				editor.putBoolean("G" + GroupID, isChecked);
				editor.commit();

			    }
			}

			GetGroupsmenuSetCheckedRecursive(dialog, GroupID, isChecked);
			if (!result.moveToNext()) {
			    editor.commit();
			    break;
			}
		    } while (true);
		}
		result.close();
	    }

	});

	// OK starts a refresh, and GetVisibleGroups reads the ticks just stored.
	builder.setPositiveButton(" OK ", new DialogInterface.OnClickListener() {

	    public void onClick(DialogInterface dialog, int which) {
		GetCars();

	    }
	});

	final AlertDialog alert = builder.create();
	alert.show();

    }

    private void getWizard() {

	Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
	startActivity(settingsActivity);

    }

    /**
     * Also called by the fetch threads when they finish, so the stored markers and trip follow
     * each fetch.
     */
    private void saveData() {

	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	SharedPreferences.Editor editor = pref.edit();

	// GetCarloc sorts the live car list by title as a side effect.
	editor.putString("cars", GetCarloc());

	editor.putInt("mapLng", mapView.getMapPosition().getMapCenter().longitudeE6);
	editor.putInt("mapLat", mapView.getMapPosition().getMapCenter().latitudeE6);
	editor.putInt("mapZoom", mapView.getMapPosition().getZoomLevel());

	editor.putString("cartrip", GetCarTripString());

	editor.commit();

    }

    /**
     * Rebuilds car markers from the saved text. A record such as "lat¤¤lng¤¤title¤¤snippet"
     * becomes one item at integer microdegrees. Java's split drops the trailing empty string after
     * the final "÷÷", so no empty record is produced. The marker variant is chosen by position i
     * and by the icon id inside the snippet.
     */
    private void SetCarLoc(String data) {
	if (data.length() == 0) {
	    return;
	}

	String[] cars = data.split("÷÷");
	ArrayList<OverlayItem> carsOverlayItems = new ArrayList<OverlayItem>();
	for (int i = 0; i < cars.length; i++) {

	    String[] car = cars[i].split("¤¤");

	    OverlayItem oi = new OverlayItem(new GeoPoint(Integer.parseInt(car[0]), Integer.parseInt(car[1])), car[2], car[3]);

	    Drawable marker = getDrawableIcon(i, getSnippetIconId(car[3]));
	    oi.setMarker(ItemizedOverlay.boundCenter(marker));

	    carsOverlayItems.add(oi);
	}

	setcarsOverlayItems(carsOverlayItems);

    }

    /**
     * The second ÷-field of a car's snippet is its icon id. If it is missing or not numeric, the
     * id is 0.
     */
    private static int getSnippetIconId(String snippet) {
	// For example, a snippet ending "…÷3÷77" splits into three parts, and part 1, "3", gives icon
	// id 3.
	try {
	    return Integer.parseInt(snippet.split("÷")[1]);
	}
	catch (Exception e) {
	    return 0;
	}
    }

    /**
     * Writes the format SetCarLoc reads: latitudeE6, longitudeE6, title and snippet, joined by
     * "¤¤", with each record ending in "÷÷".
     */
    private String GetCarloc() {
	ArrayList<OverlayItem> x = getcarsOverlayItems();

	Collections.sort(x, new CustomComparatorOverlayItem());
	StringBuilder s = new StringBuilder();

	for (int i = 0; i < x.size(); i++) {
	    s.append(x.get(i).getPoint().latitudeE6);
	    s.append("¤¤");
	    s.append(x.get(i).getPoint().longitudeE6);
	    s.append("¤¤");
	    s.append(x.get(i).getTitle());
	    s.append("¤¤");
	    s.append(x.get(i).getSnippet());
	    s.append("÷÷");
	}
	return s.toString();

    }

    /**
     * Converts each trip point from degrees to microdegrees through GeoPoint and writes
     * "lat¤¤lng÷÷" per point; an empty trip gives an empty string.
     */
    private String GetCarTripString() {
	List<MoveData> x = getWayOverlayItems();
	if (x.size() != 0) {
	    StringBuilder s = new StringBuilder();
	    for (int i = 0; i < x.size(); i++) {

		MoveData moveData1 = x.get(i);
		GeoPoint geoPoint1 = new GeoPoint(moveData1.Y, moveData1.X);

		s.append(geoPoint1.latitudeE6);
		s.append("¤¤");
		s.append(geoPoint1.longitudeE6);

		s.append("÷÷");
	    }

	    return s.toString();
	}

	return "";
    }

    /**
     * Reverses GetCarTripString: each "lat¤¤lng" pair in microdegrees goes back to degrees in a
     * MoveData.
     */
    private void SetCarTrip(String data) {

	if (data.length() == 0) {
	    return;
	}

	String[] points = data.split("÷÷");
	List<MoveData> moveDataList = new ArrayList<MoveData>();
	for (int i = 0; i < points.length; i++) {

	    String[] point = points[i].split("¤¤");

	    MoveData m = new MoveData();
	    GeoPoint p = new GeoPoint(Integer.parseInt(point[0]), Integer.parseInt(point[1]));
	    m.Y = (float) p.getLatitude();
	    m.X = (float) p.getLongitude();

	    moveDataList.add(m);
	}
	setWayOverlayItems(moveDataList);

    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {

	// The two items added here have no ids, so onMenuItemSelected recognises them by their
	// localized titles; the menu XML adds the rest.
	MenuInflater inflater = getSupportMenuInflater();

	MenuItem search = menu.add(this.getString(R.string.vehicles));
	search.setIcon(R.drawable.ic_search);
	search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	MenuItem refresh = menu.add(this.getString(R.string.refresh));
	refresh.setIcon(R.drawable.ic_refresh);
	refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

	inflater.inflate(R.menu.main_menu, menu);
	return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

	boolean ret = true;
	// Items from the XML menu are matched by id; anything else is compared with the refresh and
	// vehicles titles, and an unmatched item returns false.
	switch (item.getItemId()) {
	case R.id.menu_visible_groups:
	    getGroupsMenu();
	    break;
	case R.id.menu_options:

	    Intent settingsActivity = new Intent(getBaseContext(), Preferences.class);
	    startActivity(settingsActivity);

	    break;
	case R.id.menu_about:
	    getAboutBox();
	    break;
	default:

	    if (item.getTitle().toString().compareTo(this.getString(R.string.refresh)) == 0) {
		GetCars();
	    }
	    else {
		if (item.getTitle().toString().compareTo(this.getString(R.string.vehicles)) == 0) {
		    getSelectMenu();
		}

		else {
		    ret = false;
		}

	    }

	    break;
	}
	return ret;
    }

    private void getAboutBox() {

	final Dialog dialog = new Dialog(this);
	dialog.setContentView(R.layout.about);
	dialog.setTitle(this.getString(R.string.about));

	TextView text = (TextView) dialog.findViewById(R.id.about_version);
	try {
	    // If the package lookup fails, the version text keeps whatever the layout gives it.
	    PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	    text.setText(this.getString(R.string.version) + " : " + pInfo.versionName);
	}
	catch (PackageManager.NameNotFoundException e) {

	    e.printStackTrace();
	}

	Button b = (Button) dialog.findViewById(R.id.button_about_dialog);
	b.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

		dialog.hide();

	    }
	});

	dialog.show();

    }

    /**
     * Lists vehicle titles from the saved "cars" preference rather than from the live list, so it
     * shows what saveData last wrote. Typing filters the list through the adapter's filter, and
     * tapping a title centres the map on that vehicle and opens its info dialog.
     */
    private void getSelectMenu() {

	final Dialog dialog = new Dialog(this);
	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	dialog.setContentView(R.layout.search_box);
	dialog.setTitle("Pretraživanje vozila");

	Button b = (Button) dialog.findViewById(R.id.searchButton);
	b.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

		dialog.hide();

	    }
	});

	final ListView list = (ListView) dialog.findViewById(R.id.searchlistView);
	final EditText txt = (EditText) dialog.findViewById(R.id.searchBox);

	final ArrayList<String> listItems = new ArrayList<String>();
	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);

	if (pref.contains("cars")) {

	    String data = pref.getString("cars", "");

	    String[] cars = data.split("÷÷");

	    // An empty stored value would split into one empty record without a third field, so the
	    // list is filled only when the data is non-empty.
	    if (data.compareTo("") != 0) {

		for (int i=0;i<cars.length;i++) {
		    listItems.add(cars[i].split("¤¤")[2]);
		}
	    }

	    txt.addTextChangedListener(new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		    adapter.getFilter().filter(txt.getText());
		    adapter.notifyDataSetChanged();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {

		}
	    });

	    final SkyTrackViewerActivity activity = this;

	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		    // Re-reads the saved records and stops at the first one whose title equals the tapped
		    // text; with duplicate titles the first match wins, both here and in the live list.
		    String data = pref.getString("cars", "");

		    String[] cars = data.split("÷÷");

		    String who = list.getItemAtPosition(arg2).toString();
		    
		    for (int i=0;i<cars.length;i++) {

			String[] car = cars[i].split("¤¤");

			if (car[2].compareTo(who) == 0) {

			    activity.mapView.getController().setCenter(new GeoPoint(Integer.parseInt(car[0]), Integer.parseInt(car[1])));
			    ArrayList<OverlayItem> it = getcarsOverlayItems();

			    // locate car title
			    for (int k=0;k<it.size();k++) {
				if (it.get(k).getTitle().compareTo(who) == 0) {
				    SetClickInfoDialog(it.get(k));
				    break;
				}
			    }
			    break;

			}

		    }
		    dialog.dismiss();
		}
	    });
	
	}
	adapter.notifyDataSetChanged();
	list.setAdapter(adapter);
	dialog.show();
    }

    private boolean mRefreshButton;
    private boolean mRefreshTemperature;
    private String mUserName;
    private String mPassword;
    private String mIP;
    private int mPort;

    /**
     * Loads the connection settings into fields that the worker thread started right after this
     * call reads.
     */
    private void getPrefs() {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	mRefreshButton = prefs.getBoolean("refresh_button", true);
	mRefreshTemperature = prefs.getBoolean("refresh_temperatures", true);

	mUserName = prefs.getString("username", ".");
	mPassword = prefs.getString("password", ".");
	mIP = prefs.getString("ip", ".");
	// The port is stored as text; a missing or non-numeric value keeps 20015.
	Integer v = 20015;
	try {
	    v = Integer.parseInt(prefs.getString("port", "20015"));

	}
	catch (Exception e) {
	}
	mPort = v;

    }

    /**
     * Reverses renameStr. "-1-" cannot match inside "-10-" or "-11-", because the character after
     * "-1" there is a digit; for example "-10-" becomes "Đ".
     */
    public String renameStr_r(String s) {
	return s.replace("-1-", "č").replace("-2-", "Č").replace("-3-", "ć").replace("-4-", "Ć").replace("-5-", "ž").replace("-6-", "Ž").replace("-7-", "š")
		.replace("-8-", "Š").replace("-9-", "đ").replace("-10-", "Đ").replace("-11-", "&");
    }

    /**
     * Encodes Croatian letters and "&" as numbered tokens, for example "Š&" becomes "-8--11-";
     * renameStr_r turns the tokens back.
     */
    public String renameStr(String s) {
	return s.replace("č", "-1-").replace("Č", "-2-").replace("ć", "-3-").replace("Ć", "-4-").replace("ž", "-5-").replace("Ž", "-6-").replace("š", "-7-")
		.replace("Š", "-8-").replace("đ", "-9-").replace("Đ", "-10-").replace("&", "-11-");
    }

    /**
     * Returns the ids of all groups, of any DBType, whose "G" preference is true, in table order;
     * CommandCarDetail receives this list.
     */
    public List<Integer> GetVisibleGroups() {

	List<Integer> r = new ArrayList<Integer>();

	SQLiteDatabase data = db.getReadableDatabase();

	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	Cursor result = data.rawQuery("select * from dbgroups", null);

	if (result.moveToFirst()) {
	    do {
		int group = result.getInt(result.getColumnIndex("DBGroupID"));
		if (pref.getBoolean("G" + group, false)) {
		    r.add(group);
		}
	    } while (result.moveToNext());
	}
	result.close();

	data.close();

	return r;

    }

    /**
     * Same selection as GetVisibleGroups, joined by commas, for example groups 3 and 7 give "3,7"
     * and no ticked groups give "".
     */
    public String GetVisibleGroupsString() {

	SQLiteDatabase data = db.getReadableDatabase();

	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	Cursor result = data.rawQuery("select * from dbgroups", null);

	String r = "";

	if (result.moveToFirst()) {
	    do {
		int group = result.getInt(result.getColumnIndex("DBGroupID"));
		if (pref.getBoolean("G" + group, false)) {
		    if (r.compareTo("") != 0) {
			r += ",";
		    }
		    r += group;
		}
	    } while (result.moveToNext());
	}
	result.close();

	return r;

    }

    /**
     * The "auto_refresh_nonstop" preference decides between one fetch per call and the persistent
     * polling loop.
     */
    public void GetCars() {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	if (prefs.getBoolean("auto_refresh_nonstop", false)) {
	    GetCarsAlways();
	    return;
	}
	GetCarsNormal();

    }

    /**
     * Reads preferences and visible groups on the calling thread, then a worker thread connects,
     * runs one CommandCarDetail, and builds a new item list. The worker swaps that list in only on
     * success, but always saves, redraws and reschedules auto refresh, so after an error the
     * previous markers stay.
     */
    public void GetCarsNormal() {

	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	DisplayToast(this.getString(R.string.fetching_data_in_progress));

	getPrefs();

	final List<Integer> groups = GetVisibleGroups();

	Log.i("SKY", "refresh start");

	final SkyTrackViewerActivity activity = this;

	new Thread(new Runnable() {

	    public void run() {

		Protocol p = null;
		try {
		    Log.i("SKY", "Connect begin");

		    p = new Protocol(db, pref, mIP, mPort, IMEI, mUserName, mPassword);
		    p.Connect();

		    Log.i("SKY", "login end");

		    CommandCarDetail cd = new CommandCarDetail(groups);

		    // Drivers and temperatures are requested only when their preferences ask for them, and
		    // they appear in the description only then.
		    if (mRefreshTemperature) {
			cd.setGetTemperatures();
		    }
		    if (mRefreshButton) {
			cd.setGetDrivers();
		    }

		    CommandCarDetail cdr = (CommandCarDetail) p.ExecuteCommand(cd);

		    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		    Log.i("SKY", "refresh fetch");

		    List<CarDetailData> car_data = (List<CarDetailData>) cdr.getData();

		    ArrayList<OverlayItem> carsOverlayItems = new ArrayList<OverlayItem>();

		    for (int index = 0; index < car_data.size(); index++) {

			CarDetailData car = car_data.get(index);

			String name = renameStr_r(car.CarName);
			// The description has the last response time and speed, then an optional drivers block
			// and an optional temperatures block, each with its own heading.
			String desc = "\n" + getString(R.string.Last_response) + ":\n     " + sdf.format(car.MoveTime) + "\n" + getString(R.string.speed) + ": " + car.Speed
				+ "km/h\n";

			for (int j = 0; j < car.Drivers.size(); j++) {
			    if (j == 0) {
				desc += "\n" + getString(R.string.drivers) + ":\n";
			    }
			    desc += renameStr_r(car.Drivers.get(j).DriverName) + " (" + sdf.format(car.Drivers.get(j).DriverLogIn) + ")\n";
			}

			for (int j = 0; j < car.Temperatures.size(); j++) {
			    if (j == 0) {
				desc += "\n" + getString(R.string.temperatures) + ":\n";
			    }
			    desc += renameStr_r(car.Temperatures.get(j).TemperatureName) + " " + car.Temperatures.get(j).TemperatureValue + "°C ("
				    + sdf.format(car.Temperatures.get(j).TemperatureTime) + ")\n";
			}

			// Appends "÷icon÷carId", which getSnippetIconId and SetClickInfoDialog split on single
			// "÷"; icon "3" and car "77" give the tail "÷3÷77".
			desc += '÷' + car.CarIconID + '÷' + car.CarID;

			// A non-numeric icon id stays 0. Traced: convertImageTypeToID(0) switches on 1 and
			// gives 33, and GetVehicleType sends 33 to TRUCK, since it is below 43 and not below
			// 29.
			int id = 0;

			try {
			    id = Integer.parseInt(car.CarIconID);
			}
			catch (Exception e) {
			}

			// CarY is used as latitude and CarX as longitude.
			OverlayItem oi = new OverlayItem(new GeoPoint(car.CarY, car.CarX), name, desc);

			// The row index picks the icon variant, so neighbouring vehicles of one type get
			// different icons.
			Drawable marker = getDrawableIcon(index, id);

			oi.setMarker(ItemizedOverlay.boundCenter(marker));

			carsOverlayItems.add(oi);
		    }

		    p.Exit();
		    Log.i("SKY", "refresh end ok");
		    setcarsOverlayItems(carsOverlayItems);
		    int v = car_data.size();
		    DisplayToastFromThread(activity, getString(R.string.retrieved) + " " + v + " " + getString(R.string.vehicles));

		}
		catch (Exception e) {
		    // an error after connecting still ends the connection
		    try {
			p.Exit();
		    }
		    catch (IOException e1) {
		    }
		    DisplayToastFromThread(activity, getString(R.string.errorDBConnect));
		    Log.i("SKY", "refresh end err");
		    e.printStackTrace();
		}

		saveData();
		DrawCars();
		// Posted to the UI thread because timerHandler belongs to it; with the default
		// "autorefresh_value" of "60" the next refresh runs after 60 * 1000 = 60000 ms.
		activity.runOnUiThread(new Runnable() {

		    @Override
		    public void run() {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean autorefresh = preferences.getBoolean("auto_refresh", false);
			if (autorefresh) {
			    String x = preferences.getString("autorefresh_value", "60");

			    timerHandler.postDelayed(timerRunnable, Integer.parseInt(x) * 1000);

			}

		    }
		});

	    }
	}).start();

    }

    /**
     * Starts the polling thread only if non-stop mode was off; a second call while it runs returns
     * at once.
     */
    public void GetCarsAlways() {

	if (this.setNonStopRefreshMode() == false) {
	    return;
	}

	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	DisplayToast(this.getString(R.string.fetching_data_in_progress));

	getPrefs();

	final List<Integer> groups = GetVisibleGroups();

	Log.i("SKY", "refresh start");

	final SkyTrackViewerActivity activity = this;

	new Thread(new Runnable() {

	    public void run() {

		Protocol p = null;
		try {
		    Log.i("SKY", "Connect begin");

		    p = new Protocol(db, pref, mIP, mPort, IMEI, mUserName, mPassword);
		    p.Connect();

		    Log.i("SKY", "login end");

		    CommandCarDetail cd = new CommandCarDetail(groups);
		    // Holds the last MoveTime seen per list position, so changes are detected by index in
		    // the server's order, not by car id.
		    List<Date> last_times = new ArrayList<Date>();

		    // This loop runs while the non-stop mode is on; onDestroy clears it, and the connection
		    // is then ended. A call that throws, for example on a lost connection or an interrupted
		    // sleep, ends it too. The catch block then clears the non-stop flag and saves state.
		    while (nonStopRefreshMode) {

			boolean last_times_change = false;

			CommandCarDetail cdr = (CommandCarDetail) p.ExecuteCommand(cd);

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

			Log.i("SKY", "refresh fetch");

			List<CarDetailData> car_data = (List<CarDetailData>) cdr.getData();

			ArrayList<OverlayItem> carsOverlayItems = new ArrayList<OverlayItem>();

			for (int index = 0; index < car_data.size(); index++) {

			    CarDetailData car = car_data.get(index);

			    // A new slot starts with a fixed placeholder date, so a real MoveTime on the first
			    // pass differs from it and marks a change.
			    if (last_times.size() < index + 1) {
				last_times.add(new Date(2000, 5, 25));
			    }

			    if (last_times.get(index).compareTo(car.MoveTime) != 0) {
				last_times.set(index, car.MoveTime);
				last_times_change = true;

			    }

			    String name = renameStr_r(car.CarName);
			    // Unlike a normal refresh, drivers and temperatures are not listed; the local time
			    // of this poll is appended instead.
			    String desc = "\n" + getString(R.string.Last_response) + ":\n     " + sdf.format(car.MoveTime) + "\n" + getString(R.string.speed) + ": "
				    + car.Speed + "km/h\n" + ":\n " + sdf.format(new Date()) + "\n";

			    desc += '÷' + car.CarIconID + '÷' + car.CarID;

			    int id = 0;

			    try {
				id = Integer.parseInt(car.CarIconID);
			    }
			    catch (Exception e) {
			    }

			    OverlayItem oi = new OverlayItem(new GeoPoint(car.CarY, car.CarX), name, desc);

			    Drawable marker = getDrawableIcon(index, id);

			    oi.setMarker(ItemizedOverlay.boundCenter(marker));

			    carsOverlayItems.add(oi);

			}

			// The shown car list and its markers are replaced only when at least one slot's MoveTime
			// differed from the previous pass. A poll with no movement leaves the current list alone.
			if (last_times_change) {

			    setcarsOverlayItems(carsOverlayItems);
			    DrawCars();
			    int v = car_data.size();
			    DisplayToastFromThread(activity, getString(R.string.retrieved) + " " + v + " " + getString(R.string.vehicles));
			}

			// The fetched data is cleared so the next pass starts with empty lists.
			cdr.clearData();
			car_data.clear();

			// One second between polls; an interruption here throws into the catch block and ends
			// polling.
			Thread.sleep(1000);

			// Shows a count toast on every pass, whether or not anything changed.
			DisplayToastFromThread(activity, getString(R.string.retrieved) + " " + carsOverlayItems.size() + " " + getString(R.string.vehicles));

		    }
		    p.Exit();

		}
		catch (Exception e) {
		    // an error after connecting still ends the connection
		    try {
			p.Exit();
		    }
		    catch (IOException e1) {
		    }
		    DisplayToastFromThread(activity, getString(R.string.errorDBConnect));

		    exitNonStopRefreshMode();

		    Log.i("SKY", "refresh end err");
		    e.printStackTrace();

		    activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

			    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			    boolean autorefresh = preferences.getBoolean("", false);
			    if (autorefresh) {
				String x = preferences.getString("autorefresh_value", "60");

				timerHandler.postDelayed(timerRunnable, Integer.parseInt(x) * 1000);

			    }

			}
		    });

		    // After an error the car list is saved and redrawn as it stood before the failed poll.
		    saveData();
		    DrawCars();
		    exitNonStopRefreshMode();

		    // If auto refresh is on, GetCars runs again after the interval and, with the non-stop
		    // preference still set, starts a new polling thread.
		    activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

			    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			    boolean autorefresh = preferences.getBoolean("auto_refresh", false);
			    if (autorefresh) {
				String x = preferences.getString("autorefresh_value", "60");

				timerHandler.postDelayed(timerRunnable, Integer.parseInt(x) * 1000);

			    }

			}
		    });

		    return;
		}
	    }
	}).start();

    }

    /**
     * Rebuilds the five icon lists at the given pixel sizes: six car variants, six truck variants
     * and one each for train, ship and object. It then gives every existing car and object item a
     * new marker so they show the new sizes.
     */
    protected void initializeIconsDrawable(int size, int sizeObj) {

	Resources res = this.getResources();

	this.carsDrawable.clear();
	this.truckDrawable.clear();
	this.trainDrawable.clear();
	this.shipDrawable.clear();
	this.objectDrawable.clear();

	// Cars
	this.carsDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.cabriolet_1)));
	this.carsDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.cabriolet_2)));
	this.carsDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.cabriolet_3)));
	this.carsDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.cabriolet_4)));
	this.carsDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.cabriolet_5)));
	this.carsDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.cabriolet_6)));

	// Trucks
	this.truckDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.truck_1)));
	this.truckDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.truck_2)));
	this.truckDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.truck_3)));
	this.truckDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.truck_4)));
	this.truckDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.truck_5)));
	this.truckDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.truck_6)));

	// Locomotives
	this.trainDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.steam_locomotive)));

	// Ships
	this.shipDrawable.add(resizeDrawable(size, size, res.getDrawable(R.drawable.sailing_ship)));

	// Objects
	this.objectDrawable.add(resizeDrawable(sizeObj, sizeObj, res.getDrawable(R.drawable.object)));

	ArrayList<OverlayItem> oil = getcarsOverlayItems();

	for (int i = 0; i < oil.size(); i++) {

	    // Existing car items are re-marked by the icon id in their snippet, as SetCarLoc reads it.
	    Drawable marker = getDrawableIcon(i, getSnippetIconId(oil.get(i).getSnippet()));
	    OverlayItem oi = oil.get(i);
	    oi.setMarker(ItemizedOverlay.boundCenter(marker));

	}

	// All objects take variant 0 of the single object icon.
	ArrayList<OverlayItem> oilb = mObjectsOverlayItems;

	
	for (int i = 0; i < oilb.size(); i++) {

	    Drawable marker = getDrawableObject(i, 0);
	    OverlayItem oi = oilb.get(i);
	    oi.setMarker(ItemizedOverlay.boundCenter(marker));

	}

    }

    private Drawable resizeDrawable(int width, int height, Drawable image) {
	return BitmapDrawableResize.resize(width, height, image);
    }

    /**
     * Maps a 0-based icon id through a fixed table. Ids whose 1-based value has no case fall to
     * 34, for example id 1 (case 2) gives 34, while id 35 (case 36) gives 2.
     */
    private static int convertImageTypeToID(int id) {

	int id1 = id + 1; // switch on the 1-based icon index
	int r;
	switch (id1) {
	case 1:
	    r = 33;
	    break;
	case 3:
	    r = 35;
	    break;
	case 4:
	    r = 36;
	    break;
	case 5:
	    r = 37;
	    break;
	case 6:
	    r = 38;
	    break;
	case 7:
	    r = 39;
	    break;
	case 8:
	    r = 40;
	    break;
	case 9:
	    r = 41;
	    break;
	case 10:
	    r = 42;
	    break;
	case 11:
	    r = 43;
	    break;
	case 12:
	    r = 44;
	    break;
	case 13:
	    r = 45;
	    break;
	case 14:
	    r = 46;
	    break;
	case 15:
	    r = 47;
	    break;
	case 16:
	    r = 48;
	    break;
	case 17:
	    r = 49;
	    break;
	case 18:
	    r = 50;
	    break;
	case 19:
	    r = 51;
	    break;
	case 20:
	    r = 52;
	    break;
	case 21:
	    r = 53;
	    break;
	case 22:
	    r = 54;
	    break;

	case 23:
	    r = 31;
	    break;
	case 24:
	    r = 32;
	    break;

	case 25:
	    r = 19;
	    break;
	case 26:
	    r = 20;
	    break;
	case 27:
	    r = 21;
	    break;
	case 28:
	    r = 22;
	    break;
	case 29:
	    r = 23;
	    break;
	case 30:
	    r = 24;
	    break;

	case 31:
	    r = 8;
	    break;
	case 32:
	    r = 9;
	    break;
	case 33:
	    r = 10;
	    break;
	case 34:
	    r = 11;
	    break;
	case 35:
	    r = 12;
	    break;

	case 36:
	    r = 2;
	    break;
	case 37:
	    r = 3;
	    break;
	case 38:
	    r = 4;
	    break;
	case 39:
	    r = 5;
	    break;
	case 40:
	    r = 6;
	    break;
	case 41:
	    r = 1;
	    break;
	case 42:
	    r = 7;
	    break;

	case 43:
	    r = 13;
	    break;
	case 44:
	    r = 14;
	    break;
	case 45:
	    r = 15;
	    break;
	case 46:
	    r = 16;
	    break;
	case 47:
	    r = 17;
	    break;
	case 48:
	    r = 18;
	    break;

	case 49:
	    r = 25;
	    break;
	case 50:
	    r = 26;
	    break;
	case 51:
	    r = 27;
	    break;
	case 52:
	    r = 28;
	    break;
	case 53:
	    r = 29;
	    break;
	case 54:
	    r = 30;
	    break;

	case 55:
	    r = 55;
	    break;
	case 56:
	    r = 56;
	    break;
	case 57:
	    r = 57;
	    break;

	default:
	    r = 34;
	    break;
	}

	return r;

    }

    public static enum VehicleType {
	CAR, TRUCK, SHIP, TRAIN, MOTOR, VAN
    };

    /**
     * Sorts the converted value into ranges: below 19 is CAR, 19 to 28 is TRUCK, 29 is TRAIN, 30
     * is CAR, 31 to 47 is TRUCK, 48 to 54 is CAR, 55 and 56 are SHIP, and the rest are TRUCK. For
     * example, id 52 converts to 29 and gives TRAIN.
     */
    public static VehicleType GetVehicleType(int id) {
	int v = SkyTrackViewerActivity.convertImageTypeToID(id);

	if (v < 19) {
	    return VehicleType.CAR;
	}
	if (v < 29) {
	    return VehicleType.TRUCK;
	}
	if (v == 29) {
	    return VehicleType.TRAIN;
	}
	if (v == 30) {
	    return VehicleType.CAR;
	}
	if (v < 43) {
	    return VehicleType.TRUCK;
	}
	if (v < 45) {
	    return VehicleType.TRUCK;
	}
	if (v < 48) {
	    return VehicleType.TRUCK;
	}
	if (v < 55) {
	    return VehicleType.CAR;
	}
	if (v < 57) {
	    return VehicleType.SHIP;
	}
	if (v == 57) {
	    return VehicleType.TRUCK;
	}

	return VehicleType.TRUCK;
    }

    /**
     * Picks the icon list by vehicle type and the variant by i; any type without its own list uses
     * the car icons.
     */
    protected Drawable getDrawableIcon(int i, int type) {

	Drawable drawableCar = null;

	VehicleType vt = SkyTrackViewerActivity.GetVehicleType(type);

	switch (vt) {
	case CAR:
	    drawableCar = getDrawableCar(i);
	    break;
	case TRUCK:
	    drawableCar = getDrawableTruck(i);
	    break;
	case SHIP:
	    drawableCar = getDrawableShip(i);
	    break;
	case TRAIN:
	    drawableCar = getDrawableTrain(i);
	    break;
	default:
	    drawableCar = getDrawableCar(i);
	    break;
	}

	return drawableCar;
    }

    protected Drawable getDrawableObject(int i, int type) {
	return getDrawableObject(i);
    }

    /**
     * Builds the icons on first use and rebuilds them when either stored size differs from the
     * sizes last applied, then picks variant i modulo the list size, which is always 0 with one
     * object icon.
     */
    protected Drawable getDrawableObject(int i) {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	int size = prefs.getInt("preferences_car_scale", 64);
	int sizeObj = prefs.getInt("preferences_object_scale", 32);

	if (this.objectDrawable.size() == 0) {
	    initializeIconsDrawable(size,sizeObj);
	}

	if ((size != this.carPixelSize)||(sizeObj != this.objectPixelSize)) {
	    this.carPixelSize = size;
	    this.objectPixelSize = sizeObj;
	    initializeIconsDrawable(size,sizeObj);
	}

	return this.objectDrawable.get(i % this.objectDrawable.size());
    }

    /**
     * Sizes last passed to initializeIconsDrawable; 0 until the first build.
     */
    int carPixelSize = 0;
    int objectPixelSize = 0;
    /**
     * Same lazy build and size check as getDrawableObject; with six car icons, for example, i = 7
     * gives 7 % 6 = 1.
     */
    protected Drawable getDrawableCar(int i) {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	int size = prefs.getInt("preferences_car_scale", 64);
	int sizeObj = prefs.getInt("preferences_object_scale", 32);

	if (this.carsDrawable.size() == 0) {
	    initializeIconsDrawable(size,sizeObj);
	}

	if ((size != this.carPixelSize)||(sizeObj != this.objectPixelSize)) {
	    this.carPixelSize = size;
	    this.objectPixelSize = sizeObj;
	    initializeIconsDrawable(size,sizeObj);
	}

	return this.carsDrawable.get(i % this.carsDrawable.size());
    }

    protected Drawable getDrawableTruck(int i) {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	int size = prefs.getInt("preferences_car_scale", 64);
	int sizeObj = prefs.getInt("preferences_object_scale", 32);

	if (this.truckDrawable.size() == 0) {
	    initializeIconsDrawable(size,sizeObj);
	}

	if ((size != this.carPixelSize)||(sizeObj != this.objectPixelSize)) {
	    this.carPixelSize = size;
	    this.objectPixelSize = sizeObj;
	    initializeIconsDrawable(size,sizeObj);
	}

	return this.truckDrawable.get(i % this.truckDrawable.size());
    }

    /**
     * The train and ship lists each hold one icon, so every i gives the same drawable.
     */
    protected Drawable getDrawableTrain(int i) {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	int size = prefs.getInt("preferences_car_scale", 64);
	int sizeObj = prefs.getInt("preferences_object_scale", 32);

	if (this.trainDrawable.size() == 0) {
	    initializeIconsDrawable(size,sizeObj);
	}

	if ((size != this.carPixelSize)||(sizeObj != this.objectPixelSize)) {
	    this.carPixelSize = size;
	    this.objectPixelSize = sizeObj;
	    initializeIconsDrawable(size,sizeObj);
	}

	return this.trainDrawable.get(i % this.trainDrawable.size());
    }

    protected Drawable getDrawableShip(int i) {

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

	int size = prefs.getInt("preferences_car_scale", 64);
	int sizeObj = prefs.getInt("preferences_object_scale", 32);

	if (this.shipDrawable.size() == 0) {
	    initializeIconsDrawable(size,sizeObj);
	}

	if ((size != this.carPixelSize)||(sizeObj != this.objectPixelSize)) {
	    this.carPixelSize = size;
	    this.objectPixelSize = sizeObj;
	    initializeIconsDrawable(size,sizeObj);
	}

	return this.shipDrawable.get(i % this.shipDrawable.size());
    }

    List<Drawable> carsDrawable = new ArrayList<Drawable>();
    List<Drawable> truckDrawable = new ArrayList<Drawable>();
    List<Drawable> trainDrawable = new ArrayList<Drawable>();
    List<Drawable> shipDrawable = new ArrayList<Drawable>();
    List<Drawable> objectDrawable = new ArrayList<Drawable>();
    /**
     * Kept so the next draw can remove the previous overlay from the map before adding a new one.
     */
    ArrayItemizedOverlay carsOverlay;
    ArrayItemizedOverlay objectsOverlay;

    ArrayWayOverlay wayOverlay;

    public synchronized void DisplayProgressDialogFromThread(Activity a, final String message) {
	a.runOnUiThread(new Runnable() {
	    public void run() {
		setMProgressDialog(message);
	    }
	});
    }

    public synchronized void HideProgressDialogFromThread(Activity a) {
	a.runOnUiThread(new Runnable() {
	    public void run() {

		getMProgressDialog().hide();

	    }
	});
    }

    /**
     * Toasts are posted to the UI thread because the fetch threads that call this have no looper
     * of their own.
     */
    public synchronized void DisplayToastFromThread(Activity a, final String message) {
	a.runOnUiThread(new Runnable() {
	    public void run() {
		DisplayToast(message);
	    }
	});
    }

    public synchronized void DisplayToast(final String message) {
	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public class CustomComparatorOverlayItem implements Comparator<OverlayItem> {
	@Override
	public int compare(OverlayItem oi1, OverlayItem oi2) {

	    // String.compareTo orders by UTF-16 code units, so upper-case titles sort before
	    // lower-case ones.
	    return oi1.getTitle().compareTo(oi2.getTitle());

	}
    }

    /**
     * Splits the snippet on single "÷": part 0 is the text shown and part 2 is the car id. A
     * snippet without that tail leaves the id empty, and the trip button then only shows a toast.
     */
    private void SetClickInfoDialog(final OverlayItem oi) {

	final Dialog dialog = new Dialog(this);

	dialog.setContentView(R.layout.info_dialog);
	dialog.setTitle(oi.getTitle());

	TextView text = (TextView) dialog.findViewById(R.id.text);

	String[] snip = oi.getSnippet().split("÷");

	text.setText(snip[0] + "\n");
	
	String carid = "";
	if (snip.length > 2) {
	    carid = snip[2];
	}
	
	final String carid_ = carid;

	Button b = (Button) dialog.findViewById(R.id.button_hide_info_dialog);
	b.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

		dialog.hide();

	    }
	});

	Button trip = (Button) dialog.findViewById(R.id.button_hide_info_dialog_trip);
	trip.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		
		if (carid_.length() == 0) {
		    DisplayToast("Molim osvježite situaciju prije dohvata puta ");
		}
		else {
		    // Stores the car id and opens the date picker; the fetch starts from pickerListener
		    // once a date is set.
		    GetCarTrip(carid_);
		}
		dialog.hide();

	    }
	});

	dialog.show();
    }

    private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
	// Builds a "year-MM-dd" string from the 0-based month; for example selectedMonth 2 and day 5
	// give "-03-05" after the year.
	public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
	    dt_year = selectedYear;
	    dt_month = selectedMonth;
	    int month = dt_month + 1;
	    dt_day = selectedDay;
	    String dt = dt_year + "-";
	    if (month < 10) {
		dt += "0";
	    }
	    dt += month + "-";
	    if (dt_day < 10) {
		dt += "0";
	    }
	    dt += dt_day;

	    GetCarTripThread(dt_CarID, dt);

	}
    };

    private int dt_year, dt_month, dt_day;
    static final int DATE_PICKER_ID = 1111;
    private String dt_CarID;

    /**
     * Activity.showDialog calls this only the first time for an id and then reuses the dialog, so
     * the dt_ fields seed only the first picker.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

	switch (id) {
	case DATE_PICKER_ID:
	    return new DatePickerDialog(this, pickerListener, dt_year, dt_month, dt_day);
	default:
	    return null;
	}
    }

    public void GetCarTrip(String CarID) {

	dt_CarID = CarID;

	showDialog(DATE_PICKER_ID);

    }

    /**
     * A worker thread fetches one car's trip for the "year-MM-dd" date and replaces the trip
     * points. It then always saves and redraws the trip. Fewer than two points draw no segment,
     * which is why that case gets the no-activity toast.
     */
    public void GetCarTripThread(final String CarID, final String date) {

	DisplayToast(this.getString(R.string.fetching_data_in_progress));

	getPrefs();

	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

	Log.i("SKY", "refresh start");

	final SkyTrackViewerActivity activity = this;

	new Thread(new Runnable() {

	    public void run() {

		Protocol p = null;
		try {
		    Log.i("SKY", "Connect begin");

		    p = new Protocol(db, pref, mIP, mPort, IMEI, mUserName, mPassword);
		    p.Connect();

		    CommandSingleTrip trip = p.Command_GetTripDate(CarID, date);

		    CarTripData carTripData = (CarTripData) trip.getData();

		    Log.i("SKY", "login end");

		    p.Exit();
		    Log.i("SKY", "refresh end ok");
		    setWayOverlayItems(carTripData.MoveData);
		    if (carTripData.MoveData.size() > 1) {
			DisplayToastFromThread(activity, getString(R.string.vehicle_trip_retrieved));
		    }
		    else {
			DisplayToastFromThread(activity, getString(R.string.vehicle_no_activity_today));
		    }
		}
		catch (Exception e) {
		    // an error after connecting still ends the connection
		    try {
			p.Exit();
		    }
		    catch (IOException e1) {
		    }
		    DisplayToastFromThread(activity, getString(R.string.errorDBConnect));
		    Log.i("SKY", "refresh end err");
		    e.printStackTrace();
		}

		saveData();
		DrawWays();
	    }
	}).start();
    }

    /**
     * Object items have an empty snippet from GetAndDrawObjects, so part 0 shows as an empty line.
     */
    private void SetClickInfoDialogObjects(final OverlayItem oi) {

	final Dialog dialog = new Dialog(this);

	dialog.setContentView(R.layout.info_dialog_objects);
	dialog.setTitle(oi.getTitle());

	TextView text = (TextView) dialog.findViewById(R.id.text);

	String[] snip = oi.getSnippet().split("÷");

	text.setText(snip[0] + "\n");

	Button b = (Button) dialog.findViewById(R.id.button_hide_info_dialog);
	b.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {

		dialog.hide();

	    }
	});

	dialog.show();
    }

    /**
     * An empty car list returns early and leaves whatever overlay is on the map.
     */
    private synchronized void DrawCars() {

	if (getcarsOverlayItems().size() == 0) {
	    return;
	}

	mapView.getOverlays().remove(carsOverlay);
	mapView.getOverlays().remove(wayOverlay);
	final ArrayList<OverlayItem> oi = getcarsOverlayItems();

	// onTap indexes the list captured at draw time, which matches the order items were added
	// below.
	carsOverlay = new ArrayItemizedOverlay(null) {
	    protected boolean onTap(int index) {
		SetClickInfoDialog(oi.get(index));
		return super.onTap(index);
	    }
	};

	for (int i = 0; i < oi.size(); i++) {
	    carsOverlay.addItem(oi.get(i));
	}

	mapView.getOverlays().add(carsOverlay);
	mapView.postInvalidate();

    }

    /**
     * Draws the trip as one two-point way per pair of consecutive points, so n points give n − 1
     * segments; for example three points give two. An empty trip leaves the old overlay removed
     * and adds nothing.
     */
    private synchronized void DrawWays() {

	Paint wayDefaultPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	wayDefaultPaintFill.setStyle(Paint.Style.STROKE);

	wayDefaultPaintFill.setColor(Color.BLUE);
	wayDefaultPaintFill.setAlpha(160);
	wayDefaultPaintFill.setStrokeWidth(7);
	wayDefaultPaintFill.setStrokeJoin(Paint.Join.ROUND);
	// The fill is dashed, 20 px on and 20 px off, over a solid outline of the same width.
	wayDefaultPaintFill.setPathEffect(new DashPathEffect(new float[] { 20, 20 }, 0));

	// draw way outline
	Paint wayDefaultPaintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
	wayDefaultPaintOutline.setStyle(Paint.Style.STROKE);

	wayDefaultPaintOutline.setColor(Color.BLUE);
	wayDefaultPaintOutline.setAlpha(128);
	wayDefaultPaintOutline.setStrokeWidth(7);
	wayDefaultPaintOutline.setStrokeJoin(Paint.Join.ROUND);

	mapView.getOverlays().remove(wayOverlay);

	wayOverlay = new ArrayWayOverlay(wayDefaultPaintFill, wayDefaultPaintOutline);

	List<MoveData> ow = getWayOverlayItems();
	if (ow.size() != 0) {
	    for (int i = 0; i < ow.size() - 1; i++) {
		MoveData moveData1 = ow.get(i);
		MoveData moveData2 = ow.get(i + 1);
		GeoPoint geoPoint1 = new GeoPoint(moveData1.Y, moveData1.X);
		GeoPoint geoPoint2 = new GeoPoint(moveData2.Y, moveData2.X);
		OverlayWay way1 = new OverlayWay(new GeoPoint[][] { { geoPoint1, geoPoint2 } });
		wayOverlay.addWay(way1);

	    }

	    mapView.getOverlays().add(wayOverlay);
	    mapView.postInvalidate();
	}
    }

    /**
     * Clears the stored object items and removes the old overlay, then reads every row of the
     * objects table. ObjectY is used as latitude and ObjectX as longitude, and the names are
     * decoded with renameStr_r.
     */
    private synchronized void GetAndDrawObjects() {

	getObjectsOverlayItems().clear();
	mapView.getOverlays().remove(objectsOverlay);

	SQLiteDatabase data = db.getReadableDatabase();

	Cursor result = data.rawQuery("select * from objects", null);
	

	OverlayItem oit;
	final ArrayList<OverlayItem> oi = new ArrayList<OverlayItem>();

	objectsOverlay = new ArrayItemizedOverlay(null) {
	    protected boolean onTap(int index) {
		SetClickInfoDialogObjects(oi.get(index));
		return super.onTap(index);
	    }
	};

	
	
	if (result.moveToFirst()) {
	    int i=0;
	    do {

		oit = new OverlayItem(new GeoPoint(result.getDouble(result.getColumnIndex("ObjectY")), result.getDouble(result.getColumnIndex("ObjectX"))), renameStr_r(result.getString(result.getColumnIndex("ObjectName"))), "");
		Drawable marker = getDrawableObject(i, 0);
		oit.setMarker(ItemizedOverlay.boundCenter(marker));
		oi.add(oit);
		i++;

	    } while (result.moveToNext());
	}
	result.close();
	data.close();
	
	for (int j = 0; j < oi.size(); j++) {
	    objectsOverlay.addItem(oi.get(j));
	    
	    mObjectsOverlayItems.add(oi.get(j));
	    
	}

	mapView.getOverlays().add(objectsOverlay);
	mapView.postInvalidate();
    }

    /**
     * Removes the object overlay; any exception from the removal is ignored.
     */
    private synchronized void HideObjects() {
	try {
	    mapView.getOverlays().remove(objectsOverlay);
	}
	catch (Exception e) {
	}

    }
    
}
