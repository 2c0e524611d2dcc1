/*
 * Settings screen that inflates its preference tree from XML, attaches click and change listeners
 * to named entries, and runs the server-backed actions those entries start. Each network action
 * reads ip, username and password from the default shared preferences, opens a Protocol, calls
 * Connect, executes one command and then calls Exit. Map lists are fetched in AsyncTasks whose
 * onPostExecute builds multi-choice dialogs, while object and group downloads run on plain threads
 * that replace rows in the objects or dbgroups tables inside one transaction. The worker threads
 * touch the UI only through the *FromThread helpers, which post to runOnUiThread and share the
 * single mProgressDialog field. Map files in a maps folder on external storage feed the
 * mapGenerator and mapFile lists through scanFomMapFiles, which runs again after deletes and after
 * MapsDownloadActivity returns.
 */
package hr.draralia.skytrack.pm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import hr.draralia.skytrack.java.SimpleCrypto;
import hr.draralia.skytrack.java.protocol.commands.CarGroupsData;
import hr.draralia.skytrack.java.protocol.commands.CommandCarGroups;
import hr.draralia.skytrack.java.protocol.commands.CommandMapList;
import hr.draralia.skytrack.java.protocol.commands.CommandObjectDetail;
import hr.draralia.skytrack.java.protocol.commands.ObjectDetailData;
import hr.draralia.skytrack.protocol.text.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Preferences extends PreferenceActivity {
	Context						context;
	/**
	 * Static, so each onCreate replaces the value that the worker threads and tasks started from
	 * this screen later read.
	 */
	private static DatabaseOP	db;
	/**
	 * Maps each row of the group dialog to its DBGroupID. GetKids appends here in the same order
	 * it fills items and checked, so index i in all three refers to one group.
	 */
	private ArrayList<Integer>	grups		= new ArrayList<Integer>();
	/**
	 * Default identifier handed to every Protocol: two dots, an @, then the upper-cased
	 * manufacturer, a space and the model. onCreate replaces it with a saved "imei" preference
	 * when one exists.
	 */
	private String				IMEI		= ".." + "@" + Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL;
	/**
	 * Index of the profile record whose connection values match the current preferences, or -1
	 * when none matches; used as the pre-checked row of the profile dialog.
	 */
	private int					selectedProfile	= -1;

	Activity					ac			= null;
	
	/**
	 * Kept so setProfileMenu can write a chosen profile into the edit fields;
	 * EditTextPreference.setText also persists the value to shared preferences.
	 */
	private EditTextPreference pref_ip;	
	private EditTextPreference pref_port;
	private EditTextPreference pref_username;
	private EditTextPreference pref_password;

	/**
	 * Counts taps on the skyExtra entry; the sixth tap opens the code dialog and sets the count
	 * back to 0.
	 */
	private int skyExtraCount = 0;

	/**
	 * Parallel lists filled by scanFomMapFiles: the absolute path of each map file and its display
	 * name sit at the same index.
	 */
	private ArrayList<String> mapFilesLocation;
	private ArrayList<String> mapFilesName;
	
	/**
	 * scanFomMapFiles and CheckExtraOptions look entries up with findPreference, which only finds
	 * them after addPreferencesFromResource has inflated the XML, so both must stay after that
	 * call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LanguageManager.loadLocale(this);
		context = this;
		addPreferencesFromResource(R.xml.preferences);
		ac = this;

		scanFomMapFiles();
		
		db = new DatabaseOP(getBaseContext());

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// A stored "imei" value overrides the default built in the field initializer.
		if (pref.contains("imei"))
			IMEI = pref.getString("imei", "UNKONWON");

		// Every click listener below returns true, which marks the click as handled so no further
		// default handling runs.
		Preference odabirGrupe = findPreference("odabirGrupe");
		odabirGrupe
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						getGroupsMenu();
						return true;
					}
				});
		
		Preference skyExtra = findPreference("skyExtra");
		skyExtra
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						skyExtra();
						return true;
					}
				});
		Preference firstReset = findPreference("firstReset");
		firstReset
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						firstReset();
						return true;
					}
				});

		// The same reset action is also attached to a second entry, firstReset2.
		firstReset = findPreference("firstReset2");
				firstReset
						.setOnPreferenceClickListener(new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference preference) {
								firstReset();
								return true;
							}
						});

		Preference dohvatiObjekte = findPreference("dohvatiObjekte");
		dohvatiObjekte
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						getObjects();
						return true;
					}
				});

		Preference selectProfile = findPreference("selectProfile");
		selectProfile
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						getProfileMenu();
						return true;
					}
				});


		// Returning true accepts every choice, so the ListPreference stores the new value
		// unchanged.
		ListPreference mapSource = (ListPreference) findPreference("mapGenerator");
		mapSource
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,Object newValue) {
						return true;
					}
				});


		Preference selectmapFile = findPreference("mapFile");
		selectmapFile
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				selectMapFile();
				return true;
			}
		});

		// Any exception while starting the MapsChecker task is printed and dropped, and the click
		// still counts as handled.
		Preference mapDownload = findPreference("mapDownload");
		mapDownload
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				try{
					selectFileForDownload();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				return true;
			}
		});
		
		Preference updateMaps = findPreference("updateMaps");
		updateMaps
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				updateMaps();
				return true;
			}
		});
		
		Preference deleteMaps = findPreference("deleteMaps");
		deleteMaps
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				deleteMaps();
				return true;
			}
		});


		// The listener runs before the ListPreference stores the new value, so the locale is saved
		// and the main activity restarted first; returning true then lets the value be stored.
		Preference languagePref = findPreference("language");
		languagePref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						changeLanguageHandler(preference, newValue);
						return true;
					}
				});
		// setProfileMenu writes a selected profile through these four fields.
		pref_ip = (EditTextPreference)findPreference("ip");
		pref_port = (EditTextPreference)findPreference("port");
		pref_username = (EditTextPreference)findPreference("username");
		pref_password = (EditTextPreference)findPreference("password");

		// Runs last so the entries it removes have already been looked up and wired above.
		CheckExtraOptions();
	}
	
	/**
	 * Taps are counted and only every sixth opens a dialog with one text field. Typing the exact
	 * code, compared case-sensitively with compareTo, stores visible_auto_refresh_nonstop as true;
	 * a wrong entry or Cancel changes nothing. The entry shown on screen is not updated here,
	 * because CheckExtraOptions reads the flag only when the screen is built again.
	 */
	protected void skyExtra() {
		skyExtraCount ++;
		// Starting from 0, taps one to five only increment the counter; the sixth makes it 6,
		// passes the test and resets it to 0.
		if (skyExtraCount > 5) {
			skyExtraCount = 0;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("SkyTrack");
			alert.setMessage("");

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (input.getText().toString().compareTo("SKYRFR150")==0){
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("visible_auto_refresh_nonstop", true);
					editor.commit();
					Toast.makeText(Preferences.this,"OK", Toast.LENGTH_LONG).show();
				}
			  }
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    // Canceled.
			  }
			});

			alert.show();
		}
	}

	/**
	 * A new task object is created per click because an AsyncTask instance can be executed only
	 * once.
	 */
	private void updateMaps() {
		MapsUpdater updater = new MapsUpdater();
		updater.execute();		
	}

	/**
	 * Finds installed maps that have a newer server version. onPreExecute records the highest
	 * local version per map name, doInBackground fetches the server list, and onPostExecute keeps
	 * the highest server version per name and offers every map whose server version is above the
	 * phone's.
	 */
	private class MapsUpdater extends AsyncTask<Void, Integer, ArrayList<String>>{
		ProgressDialog progress;
		/**
		 * Map name to highest version seen. Versions are ordered with String.compareTo, character
		 * by character, so "0012" counts as higher than "0003".
		 */
		HashMap<String, String> versionsOnPhone; 
		HashMap<String, String> versionsOnServer;

		/**
		 * mapsForDownload holds names rebuilt with generateMapName for outdated maps; selectedMaps
		 * mirrors the ticked rows of the choice dialog.
		 */
		ArrayList<String> mapsForDownload = new ArrayList<String>();
		ArrayList<String> selectedMaps = new ArrayList<String>();

		/**
		 * Field initializers, evaluated when updateMaps constructs the task on the UI thread.
		 */
		File sdCard = Environment.getExternalStorageDirectory();
		File folder = new File(sdCard.getAbsolutePath() + "/Northwind/maps");
		
		ArrayList<String> mapsOnPhone;
		
		/**
		 * Runs on the UI thread before the background work, so the local folder is listed before
		 * the network request starts.
		 */
		protected void onPreExecute() {
			progress = new ProgressDialog(Preferences.this);
			progress.setTitle(getString(R.string.wait));
			progress.setMessage(getString(R.string.GettingList));
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
			
			versionsOnPhone = new HashMap<String, String>();
			mapsOnPhone = MapsManager.getAvaibleMapsOnPhone(folder);
			
			for (String mapName : mapsOnPhone) {
				String[] parts = MapsManager.parseMapName(mapName);
				String name = parts[0];
				String version = parts[1];
				
				String oldVersion = versionsOnPhone.get(name);
				// Keeps the highest version per name: with local versions "01" and "03" of the
				// same map, "03" remains whichever file is listed first.
				if (oldVersion == null || (oldVersion != null && oldVersion.compareTo(version) < 0)) {
					versionsOnPhone.put(name, version);
				}
			}			
			
		}

		/**
		 * Uses the constant port 20015 and never reads the "port" preference. The cast assumes
		 * getData returns an ArrayList of map file names; any exception leads to a null result,
		 * which onPostExecute reports as an error toast.
		 */
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> avaibleMaps = new ArrayList<String>();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String mUserName = prefs.getString("username", ".");
			String mPassword = prefs.getString("password", ".");
			String mIP = prefs.getString("ip", ".");
			Integer mPort = 20015;

			Log.d("TEST", "početak preuzimanja");

			CommandMapList ml = new CommandMapList();
			Protocol p = null;

			try {
				p = new Protocol(db, prefs, mIP, mPort, IMEI, mUserName, mPassword);
				p.Connect();
				p.ExecuteCommand(ml);
				avaibleMaps = (ArrayList<String>) ml.getData();

				Log.d("TEST", "Kraj preuzimanja");
				Log.d("TEST", "Preuzeto " + avaibleMaps.size() + " mapa");
			} catch (Exception ex) {
				// On any failure the connection is closed and null returned; the finally block
				// below also runs before the method exits.
				try {
					p.Exit();
				} catch (IOException e) {
					Log.d("TEST", "greška kod preuzimanja");
				}
				Log.d("TEST", "greška kod preuzimanja");
				return null;
			}finally {
				try {
					p.Exit();
				} catch (IOException e) {
					Log.d("TEST", "greška kod preuzimanja");
				}
			}

			return avaibleMaps;
		}

		/**
		 * Runs on the UI thread; a null result dismisses the spinner and shows the error toast
		 * without building any dialog.
		 */
		protected void onPostExecute(ArrayList<String> result) {
			if (result == null) {
				progress.dismiss();
				Toast.makeText(Preferences.this, getString(R.string.check_maps_error), Toast.LENGTH_SHORT).show();
				return;
			}

			versionsOnServer = new HashMap<String, String>();
			for (String mapName : result) {
				String[] parts = MapsManager.parseMapName(mapName);
				String name = parts[0];
				String version = parts[1];
				
				String oldVersion = versionsOnServer.get(name);
				if (oldVersion == null || (oldVersion != null && oldVersion.compareTo(version) < 0)) {
					versionsOnServer.put(name, version);
				}
			}
			
			// Uspoređivanje verzija
			if(versionsOnPhone.size() > 0 && versionsOnServer.size() > 0) {
				// Only names known on both sides are compared. Example: phone {A:"02"} and server
				// {A:"03", B:"01"} give one entry, A at "03"; B is skipped because the phone has
				// no copy, and an empty phone folder yields no entries at all.
				for(String country : versionsOnServer.keySet()){
					String vServer = versionsOnServer.get(country);
					String vPhone = versionsOnPhone.get(country);

					if(vPhone != null && vServer != null) {
						if(vPhone.compareTo(vServer) < 0){
							mapsForDownload.add(MapsManager.generateMapName(country, vServer));
						}
					}
				}
			}

			progress.dismiss();

			// With nothing newer, a message with a single OK button is shown instead of the choice
			// list.
			if (mapsForDownload == null || mapsForDownload.size() == 0) {
				AlertDialog.Builder listBuilder = new AlertDialog.Builder(Preferences.this);
				listBuilder.setMessage(R.string.check_maps_zero);
				listBuilder.setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				listBuilder.show();
				return;
			}

			final AlertDialog.Builder listBuilder = new AlertDialog.Builder(Preferences.this);
			listBuilder.setTitle(R.string.dialog_choose_map_download);

			// Sorted before copying into mapsList, the array that both the dialog rows and the
			// checkbox listener index into.
			Collections.sort(mapsForDownload);
			final CharSequence[] mapsList = new CharSequence[mapsForDownload.size()];
			for (int i = 0; i < mapsForDownload.size(); i++) {
				mapsList[i] = mapsForDownload.get(i);
			}

			// Passing null as the checked array starts every row unticked; selectedMaps gains a
			// name on tick and loses it on untick.
			listBuilder.setMultiChoiceItems(mapsList, null,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							if (isChecked) {
								selectedMaps.add((String) mapsList[which]);
							} else if (selectedMaps
									.contains(mapsList[which])) {
								selectedMaps.remove(mapsList[which]);
							}
						}
					});

			// Download opens a second confirmation; only Continue there starts
			// MapsDownloadActivity with the ticked names, the extra "update" and the request code
			// that onActivityResult checks.
			listBuilder.setPositiveButton(R.string.download,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							
							final AlertDialog.Builder warningBuilder = new AlertDialog.Builder(Preferences.this);
							warningBuilder.setMessage(getString(R.string.warning_message_download_maps));
							warningBuilder.setPositiveButton(
									getString(R.string.Continue),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											Intent intent = new Intent (getApplicationContext(), MapsDownloadActivity.class);
											// With no row ticked, an empty array is still sent.
											String[] maps = selectedMaps.toArray(new String[selectedMaps.size()]);
											intent.putExtra("maps", maps);
											intent.putExtra("extra", "update");
											startActivityForResult(intent, 11021990);
										}
							});
							warningBuilder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
							});
							AlertDialog warningDialog = warningBuilder.create();
							warningDialog.show();

						}
					});

			listBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog dialog = listBuilder.create();
			dialog.show();

		}
	}
	
	
	/**
	 * Starts a MapsChecker, which offers server maps whose exact file names are not yet on the
	 * phone.
	 */
	private void selectFileForDownload() throws Exception {
		MapsChecker task = new MapsChecker();
		task.execute();
	}
	
	/**
	 * The field initializers run when the task is constructed on the UI thread, so the credentials
	 * are read at click time, before doInBackground starts.
	 */
	private class MapsChecker extends AsyncTask<Integer, Integer, ArrayList<String>> {
		final AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
		final List<String>	selectedMaps		= new ArrayList<String>();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final String mUserName = prefs.getString("username", ".");
		final String mPassword = prefs.getString("password", ".");
		final String mIP = prefs.getString("ip", ".");
		final Integer mPort = 20015;
		ProgressDialog progress = null;

		protected void onPreExecute() {
			progress = new ProgressDialog(Preferences.this);
			progress.setTitle(getString(R.string.wait));
			progress.setMessage(getString(R.string.GettingList));
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.show();
		}

		/**
		 * Same fetch as in MapsUpdater: constant port 20015, and null on any exception.
		 */
		@Override
		protected ArrayList<String> doInBackground(Integer... params) {
			ArrayList<String> avaibleMaps = new ArrayList<String>();

			Log.d("TEST", "početak preuzimanja");

			CommandMapList ml = new CommandMapList();
			Protocol p = null;

			try {
				p = new Protocol(db, prefs, mIP, mPort, IMEI, mUserName, mPassword);
				p.Connect();
				p.ExecuteCommand(ml);
				avaibleMaps = (ArrayList<String>) ml.getData();

				Log.d("TEST", "Kraj preuzimanja");
				Log.d("TEST", "Preuzeto " + avaibleMaps.size() + " mapa");
			} catch (Exception ex) {
				try {
					p.Exit();
				} catch (IOException e) {
					Log.d("TEST", "greška kod preuzimanja");
				}
				Log.d("TEST", "greška kod preuzimanja");
				return null;
			}finally {
				try {
					p.Exit();
				} catch (IOException e) {
					Log.d("TEST", "greška kod preuzimanja");
				}
				
			}

			return avaibleMaps;
		}
		
		/**
		 * A null result means the fetch failed and an empty list means the server offered no maps.
		 * Otherwise files already on the phone are removed by exact name before listing: a local
		 * file named exactly like a server entry hides it, while a local file with an older
		 * version in its name does not hide the newer one.
		 */
		protected void onPostExecute(ArrayList<String> result) {
			progress.dismiss();
			
			if(result == null){
				Toast.makeText(Preferences.this, getString(R.string.check_maps_error), Toast.LENGTH_SHORT).show();
			}else{
				if (result.size() == 0) {
					Toast.makeText(Preferences.this, getString(R.string.check_maps_zero), Toast.LENGTH_SHORT).show();
				} else {
					
					builder.setTitle(R.string.dialog_choose_map_download);
					
					//micanje onih koji su već skinuti
					File sdCard = Environment.getExternalStorageDirectory();
					File folder = new File(sdCard.getAbsolutePath() + "/Northwind/maps");
					ArrayList<String> mapsOnPhone = MapsManager.getAvaibleMapsOnPhone(folder);
					// List.remove(Object) removes the first equal string, so one copy per local
					// file is dropped.
					for (String map : mapsOnPhone) {
						if (result.contains(map)) {
							result.remove(map);
						}
					}

					Collections.sort(result);
					final CharSequence[] mapsList = new CharSequence[result.size()];
					for(int i = 0; i < result.size(); i++) {
						mapsList[i] = result.get(i);
					}
					
					builder.setMultiChoiceItems(mapsList, null, new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							if(isChecked){
								selectedMaps.add((String) mapsList[which]);
							}else if(selectedMaps.contains(mapsList[which])){
								selectedMaps.remove(mapsList[which]);
							}
						}
					});

					builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							
							final AlertDialog.Builder warningBuilder = new AlertDialog.Builder(Preferences.this);
							warningBuilder.setMessage(getString(R.string.warning_message_download_maps));
							warningBuilder.setPositiveButton(
									getString(R.string.Continue),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											Intent intent = new Intent (getApplicationContext(), MapsDownloadActivity.class);
											String[] maps = selectedMaps.toArray(new String[selectedMaps.size()]);
											intent.putExtra("maps", maps);
											// "download" tells onActivityResult to skip the
											// old-version cleanup that "update" runs.
											intent.putExtra("extra", "download");
											startActivityForResult(intent, 11021990);
										}
							});
							warningBuilder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
							});
							AlertDialog warningDialog = warningBuilder.create();
							warningDialog.show();
						}
					});
					
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					
					AlertDialog dialog = builder.create();
					dialog.show();

				}
			}
		}
		
	}

	/**
	 * Saves the chosen locale and starts SkyTrackViewerActivity with FLAG_ACTIVITY_CLEAR_TOP; if
	 * that activity is already in the task, the activities above it, this screen included, are
	 * finished.
	 */
	private void changeLanguageHandler(Preference preference, Object newValue) {
		Log.d(TAG, "changeLanguageHandler: " + newValue);
		LanguageManager.saveLocale((String) newValue, this);
		Intent intent = new Intent(getApplicationContext(),SkyTrackViewerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Lists the files of the maps folder in a multi-choice dialog. On Delete each ticked file is
	 * removed unless it is the one currently selected in the mapFile list; that one gets its own
	 * warning dialog and the loop moves on. scanFomMapFiles then rebuilds both map lists.
	 */
	private void deleteMaps() {
		File sdCard = Environment.getExternalStorageDirectory();
		final File folder = new File(sdCard.getAbsolutePath() + "/Northwind/maps");
		
		ArrayList<String> maps = MapsManager.getAvaibleMapsOnPhone(folder);
		// A null or empty listing shows a message with a single OK button and returns before any
		// dialog is built.
		if(maps != null  && maps.size() > 0) {
			Log.d(TAG, "avaible maps: " + maps.size());
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_files);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			builder.show();
			return;
		}
		
		// Ako ima mapa na telefonu diže se novi dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Names are copied into a CharSequence array because setMultiChoiceItems takes an array;
		// mapsForDelete mirrors the ticked rows.
		builder.setTitle(R.string.preferences_deleteMaps_desc);
		final CharSequence[] mapsList = new CharSequence[maps.size()];
		for (int i = 0; i < maps.size(); i++) {
			mapsList[i] = maps.get(i);
		}
		 
		final ArrayList<String>	mapsForDelete		= new ArrayList<String>();
		builder.setMultiChoiceItems(mapsList, null, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if(isChecked){
					mapsForDelete.add((String) mapsList[which]);
				}else if(mapsForDelete.contains(mapsList[which])){
					mapsForDelete.remove(mapsList[which]);
				}
			}
		});
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// provjeriti ako je mapa u upotrebi
				String offlineMap = null;
				// offlineMap stays null when the list is disabled, which scanFomMapFiles does when
				// it found no map files.
				ListPreference offlineMaps = (ListPreference) findPreference("mapFile");
				if(offlineMaps.isEnabled()){
					String mapFileValue = offlineMaps.getValue();
					// The list value is an absolute path, so only the part after the last '/' is
					// compared with the ticked names; "/x/maps/a.map" gives "a.map".
					offlineMap = mapFileValue.substring(mapFileValue.lastIndexOf('/') + 1); 
					
					Log.d(TAG, "TEST: " + offlineMap);
				}
				for (String map : mapsForDelete) {
					Log.d(TAG, "TEST: " + map);
					Log.d(TAG, "TEST: " + offlineMap);
					if(offlineMaps.isEnabled()){
						if(offlineMap != null && offlineMap.equals(map)) {
							AlertDialog.Builder mapInUseWarrning = new AlertDialog.Builder(Preferences.this);
							mapInUseWarrning.setTitle(R.string.error);
							mapInUseWarrning.setMessage(map+": " + getString(R.string.map_in_use_warrning));
							mapInUseWarrning.setNeutralButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
							});
							mapInUseWarrning.show();
							// Skips only the file in use; the other ticked maps are still deleted.
							continue;
						}
					}
					
					// The file is resolved inside the maps folder, so the dialog names must be
					// bare file names.
					File mapFile = new File(folder, map);
					boolean deleted = mapFile.delete();
					if(!deleted) {
						Toast.makeText(Preferences.this,R.string.map_delete_error, Toast.LENGTH_LONG).show();
					}
				}
				
				// Rescanning removes the deleted files from the mapFile entries and the
				// mapGenerator options.
				scanFomMapFiles();
				
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Creates the maps folder if needed and collects every file whose absolute path ends in
	 * ".map". With at least one file, mapGenerator offers a database-renderer option first and
	 * mapFile is enabled with display names as entries and paths as values. With none, only the
	 * two online sources remain and mapFile is disabled.
	 */
	private void scanFomMapFiles() {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + "/Northwind/maps");
		dir.mkdirs();
		
		mapFilesLocation = new ArrayList<String>();
		mapFilesName = new ArrayList<String>();
		
		FileFilter filter = new FileFilter() {
			public boolean accept(File file) {
				// String.matches has to cover the whole path, so "a.map" passes and "a.map.tmp"
				// does not.
				return file.getAbsolutePath().matches(".*\\.map");
			}
		};
		
		File[] files = dir.listFiles(filter);
		for(int i=0;i<files.length;i++){
			mapFilesLocation.add(files[i].getAbsolutePath());
			// The name up to ".map": for "zagreb.map" the first part is "zagreb".
			String[] s = files[i].getName().split("\\.map");
			mapFilesName.add(s[0]);
		}
		
		ListPreference mapGenerator = (ListPreference)findPreference("mapGenerator");
		ListPreference mapFile = (ListPreference)findPreference("mapFile");
		
		if(mapFilesLocation.size() > 0){
			// Entries and entry values are parallel arrays: the first label pairs with
			// DATABASE_RENDERER and the next two with the online sources.
			mapGenerator.setEntries(new String[] {"SD kartica","Mapnik (online)","OpenCycleMap (online)"});
			mapGenerator.setEntryValues(new String[] {"DATABASE_RENDERER","MAPNIK","OPENCYCLEMAP"});
			mapFile.setEnabled(true);
			
			// Copied into arrays because ListPreference takes arrays; index i in names and
			// location still points to one file.
			String[] names = new String[mapFilesLocation.size()];
			String[] location = new String[mapFilesLocation.size()];
			for (int i=0; i<mapFilesLocation.size(); i++){
				names[i] = mapFilesName.get(i);
				location[i] = mapFilesLocation.get(i);
			}
			
			mapFile.setEntries(names);
			mapFile.setEntryValues(location);
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// With no saved choice, the first file found becomes the selected map, also as the
			// list's own value, which deleteMaps reads.
			if(preferences.getString("mapFile", "").compareTo("") == 0){
				SharedPreferences.Editor e = preferences.edit();
				e.putString("mapFile",location[0]);
				e.commit();
				mapFile.setValue(location[0]);
			}
		}else{
			mapGenerator.setEntries(new String[] {"Mapnik (online)","OpenCycleMap (online)"});
			mapGenerator.setEntryValues(new String[] {"MAPNIK","OPENCYCLEMAP"});
			mapFile.setEnabled(false);
		}
	}


	private void selectMapFile() {		
	}

	/**
	 * Shows or removes two optional entries each time the screen is built. selectProfile stays
	 * only when postavke.txt exists in the app folder on external storage, and
	 * auto_refresh_nonstop stays only once skyExtra has set its visibility flag. On API levels
	 * above ECLAIR_MR1 (7) an entry is removed through its category, otherwise through the root
	 * screen.
	 */
	private void CheckExtraOptions() {
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + "/Northwind");
		// mkdirs creates any missing folders and leaves existing ones untouched.
		dir.mkdirs();

		File file = new File(dir, "postavke.txt");

		if (file.exists()) {
			Preference p = findPreference("selectProfile");
			p.setEnabled(true);
		} else {
			Preference p = findPreference("selectProfile");
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				PreferenceCategory notificationsCategory = (PreferenceCategory) findPreference("profile_category");
				notificationsCategory.removePreference(p);
			} else {
				getPreferenceScreen().removePreference(p);
			}
		}

		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		boolean visible = prefs.getBoolean("visible_auto_refresh_nonstop", false );

		if(visible)
		{
			Preference p = findPreference("auto_refresh_nonstop");
			p.setEnabled(true);
			
		}else{
			Preference p = findPreference("auto_refresh_nonstop");
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				PreferenceCategory notificationsCategory = (PreferenceCategory) findPreference("auto_refresh_category");
				notificationsCategory.removePreference(p);
			} else {
				getPreferenceScreen().removePreference(p);
			}


		}
	}


	/**
	 * Handles results only from MapsDownloadActivity, which must return "result" set to its own
	 * name, under the request code used when starting it. For "update" runs, every map whose
	 * downloadok flag is true has its older local versions deleted; if a deleted file was the
	 * selected offline map, the selection moves to the new file and its row label is rewritten.
	 * The lists are rescanned after both kinds of run.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		String activity = data.getStringExtra("result");
		
		if(activity != null && activity.equals("MapsDownloadActivity")){
			if(requestCode == 11021990){
				String extra = data.getStringExtra("extra");
				
				if(extra.equals("update")){
					String[] mapsForDownload = data.getStringArrayExtra("maps");
					boolean[] downloadedMaps = data.getBooleanArrayExtra("downloadok");
					
					File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Northwind/maps");
					
					// downloadok is parallel to maps: downloadedMaps[i] tells whether
					// mapsForDownload[i] was downloaded.
					for(int i=0; i < downloadedMaps.length; i++) {
						if(downloadedMaps[i]) {
							String[] parts = MapsManager.parseMapName(mapsForDownload[i]);
							String name = parts[0];
							String version = parts[1];

							// The folder is listed again for each downloaded map, so files deleted
							// for an earlier map are no longer seen.
							ArrayList<String> mapsOnPhone = MapsManager.getAvaibleMapsOnPhone(folder);
							for(String str : mapsOnPhone){
								String[] partsOld = MapsManager.parseMapName(str);
								String nameOld = partsOld[0];
								String versionOld = partsOld[1];
								
								// Example: new map A at "03" with local files of A at "01" and
								// "03": only "01" compares lower and is deleted.
								if(name.equals(nameOld) && version.compareTo(versionOld) > 0){
									File old = new File(folder, MapsManager.generateMapName(nameOld, versionOld));
									String oldName = old.getAbsolutePath();
									
									String newName = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Northwind/maps/" + mapsForDownload[i];
									
									ListPreference offlineMaps = (ListPreference)findPreference("mapFile");
									if(offlineMaps.isEnabled()){
										String value = offlineMaps.getValue();
										// List values are absolute paths, so the old file's
										// absolute path is compared directly.
										if(value != null && value.equals(oldName)){
											int index = offlineMaps.findIndexOfValue(value);
											CharSequence[] entries = offlineMaps.getEntries();
											// The new label is the downloaded name up to its last
											// '.', so "name.map" shows as "name".
											entries[index] = mapsForDownload[i].substring(0, mapsForDownload[i].lastIndexOf('.'));
											offlineMaps.setEntries(entries);
											// setValue both selects the new path and persists it
											// as the mapFile preference.
											offlineMaps.setValue(newName);
										}
									}

									old.delete();
								}
							}
						}
					}
				}
				// Runs after both "update" and "download" results so new files show up in the
				// mapFile list.
				scanFomMapFiles();
			}
		}

	}


	/**
	 * Opens a horizontal progress dialog, then on a new thread downloads every object with
	 * CommandObjectDetail and replaces the objects table in one transaction, moving the bar once
	 * per row. The dialog is rebuilt once the object count is known, since it starts with a
	 * maximum of 0. A toast reports the count or a connection error, and the dialog is hidden at
	 * the end either way.
	 */
	protected void getObjects() {
		ConfigureProgressDialog(getString(R.string.dohvatiObjekte)+"\n"+getString(R.string.process_may_take_a_while),0);
		try {
			Thread.sleep(1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		Log.i("SKY", "getObjects");

		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		final String mUserName = pref.getString("username", ".");
		final String mPassword = pref.getString("password", ".");
		final String mIP = pref.getString("ip", ".");
		// A port preference that is not a number leaves 20015: "abc" makes parseInt throw, and the
		// empty catch keeps the default.
		Integer portValue = 20015;
		try {
			portValue = Integer.parseInt(pref.getString("port", "20015"));
		} catch (Exception e) {
		}
		final Integer mPort = portValue;

		// A named reference to the activity for the anonymous Runnable to pass to the *FromThread
		// helpers.
		final Preferences preferences=this;
		new Thread(new Runnable() {
			public void run() {
				Protocol p = null;
				try {
					p = new Protocol(db, pref, mIP, mPort,
							IMEI, mUserName, mPassword);
					p.Connect();

					CommandObjectDetail cd = new CommandObjectDetail();
					CommandObjectDetail odata = (CommandObjectDetail) p
							.ExecuteCommand(cd);
					ArrayList<ObjectDetailData> objects = (ArrayList<ObjectDetailData>) odata
							.getData();
					
					// Replaces the first dialog with one whose maximum is the object count, so the
					// per-row updates below have a real range.
					ConfigureProgressDialogFromThread(preferences,getString(R.string.dohvatiObjekte)+"\n"+getString(R.string.process_may_take_a_while),objects.size());
					Thread.sleep(1);
					
					SQLiteDatabase data = db.getWritableDatabase();
					data.beginTransaction();
					// The delete and all inserts share one transaction and are committed together
					// by setTransactionSuccessful and endTransaction.
					data.execSQL("DELETE FROM objects");
					
					for (int i = 0; i < objects.size(); i++){
						ObjectDetailData obj = objects.get(i);
						
						String query = "INSERT INTO objects (ObjectID,ObjectGroupID,ObjectName,ObjectIconID,ObjectX,ObjectY,ObjectSize,ObjectIsLDC) VALUES (?,?,?,?,?,?,?,?);";
						// Values go in as bind arguments; ObjectIsLDC is stored as the text "Y" or
						// "N".
						data.execSQL(query, new Object[] { obj.objectID, obj.ObjectGroupID, obj.ObjectName, obj.ObjectIconID, obj.ObjectX, obj.ObjectY, obj.ObjectSize, (obj.ObjectIsLDC ? "Y" : "N") });
						// Posts one Runnable per row to the UI queue: 500 objects queue 500
						// progress updates.
						ChangeProgressDialogFromThread(preferences,i);
					}
					
					data.setTransactionSuccessful();
					data.endTransaction();
					
					data.close();

					p.Exit();
					int count = objects.size();
					DisplayToastFromThread(preferences,getString(R.string.retrieved)+" "+count+" "+getString(R.string.objects));
					Log.i("SKY", "dohvat uspješan");
				} catch (Exception e) {
					// an error after connecting still ends the connection
					try {
						// p is still null if the Protocol constructor threw, and then this call
						// throws a NullPointerException rather than an IOException.
						p.Exit();
					} catch (IOException e2) {
					}
					DisplayToastFromThread(preferences,getString(R.string.errorDBConnect));
					Log.i("SKY", "greška kod spajanja");
					e.printStackTrace();
				}
				// The progress dialog is dismissed after both success and failure.
				HideProgressDialogFromThread(preferences);
			}
		}).start();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * On a worker thread, fetches groups with CommandCarGroups and, only when at least one
	 * arrives, replaces the dbgroups rows with DBType 'C' in one transaction. A toast reports the
	 * count, and a nonzero count opens the group dialog on the UI thread. Connection values come
	 * from the preferences at call time, so getProfileMenu calls this after writing a chosen
	 * profile.
	 */
	protected void firstReset() {

		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		final String mUserName = pref.getString("username", ".");
		final String mPassword = pref.getString("password", ".");
		final String mIP = pref.getString("ip", ".");
		Integer portValue = 20015;
		try {
			portValue = Integer.parseInt(pref.getString("port", "20015"));
		} catch (Exception e) {
		}
		final Integer mPort = portValue;

		// firstReset runs on the UI thread, where runOnUiThread runs the task at once. So the
		// dialog exists before the worker later posts its dismiss.
		DisplayProgressDialogFromThread(this,getString(R.string.fetching_data_in_progress));

		Log.i("SKY", "dohvat grupa");
		final Preferences preferences=this;
		
		new Thread(new Runnable() {
			public void run() {
				Protocol p = null;
				try {
					p = new Protocol(db, pref, mIP, mPort, IMEI, mUserName,mPassword);
					p.Connect();

					CommandCarGroups cd = new CommandCarGroups();
					CommandCarGroups odata = (CommandCarGroups) p.ExecuteCommand(cd);
					ArrayList<CarGroupsData> groups = (ArrayList<CarGroupsData>) odata.getData();
					
					// An empty reply keeps the groups already stored instead of clearing the
					// table.
					if (groups.size() >0)
					{
						SQLiteDatabase data = db.getWritableDatabase();
						data.beginTransaction();
						data.execSQL("DELETE FROM dbgroups WHERE DBType = 'C'");

						for (int i = 0; i < groups.size(); i++)
						{
							CarGroupsData obj = groups.get(i);

							// DBType is the literal 'C', the same filter GetKids and getGroupsMenu
							// query by.
							String query = "INSERT INTO dbgroups (DBGroupID,DBGroupName,ParentID,DBType) VALUES (?,?,?,'C');";
							data.execSQL(query, new Object[] { obj.DBGroupID, String.valueOf(obj.DBGroupName), obj.ParentID });
						}
						data.setTransactionSuccessful();
						data.endTransaction();
						data.close();		
					}
					
					p.Exit();
					
					int count = groups.size();

					DisplayToastFromThread(preferences,getString(R.string.retrieved)+" "+count+" "+getString(R.string.groups));
					if (count>0) {
						// The dialog is built from the rows just committed above.
						getGroupsMenuFromThread(preferences);
					}
					Log.i("SKY", "dohvat uspješan");

				} catch (Exception e1) {
					// an error after connecting still ends the connection
					try {
						p.Exit();
					} catch (IOException e2) {
					}
					DisplayToastFromThread(preferences,getString(R.string.errorDBConnect));
					Log.i("SKY", "greška kod spajanja");
					e1.printStackTrace();
				}
				HideProgressDialogFromThread(preferences);
			}
		}).start();
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * The single progress dialog shared by all helpers below. Each show or configure call replaces
	 * the reference, and hide dismisses whatever it holds when the posted Runnable runs.
	 */
	private ProgressDialog mProgressDialog;
			
	public Preferences(){
		mProgressDialog=null;
	}	
	
	public synchronized ProgressDialog getMProgressDialog() {
		return mProgressDialog;
	}
	
	/**
	 * Shows an indeterminate, non-cancelable spinner and stores it; unlike ConfigureProgressDialog
	 * it does not dismiss a dialog the field already holds.
	 */
	public synchronized void setMProgressDialog(String text) {
		mProgressDialog=ProgressDialog.show(this, "",text,true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(text);
		mProgressDialog.setCancelable(false);
	}
	
	/**
	 * Dismisses any showing dialog and replaces it with a fresh horizontal one at progress 0.
	 */
	public synchronized void ConfigureProgressDialog(String text,int max) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) 
			mProgressDialog.dismiss();
		mProgressDialog=new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(text);
		mProgressDialog.setCancelable(false);
        // A maximum of 0, as in getObjects' first call, leaves the bar empty until a later call
        // sets the real count.
        mProgressDialog.setMax(max);
        mProgressDialog.setProgress(0);
		mProgressDialog.show();
	}
	
	/**
	 * Requires mProgressDialog to be set, as ConfigureProgressDialog does.
	 */
	public synchronized void ChangeProgressDialog(int value) {
        mProgressDialog.setProgress(value);
	}
	
	/**
	 * The lock only guards the posting; the Runnable runs later on the UI thread, where
	 * setMProgressDialog takes the same lock again.
	 */
	public synchronized void DisplayProgressDialogFromThread(Activity activity,final String text) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
        		setMProgressDialog(text);
            }
        });			
	}
		
	public synchronized void ConfigureProgressDialogFromThread(Activity activity,final String text,final int value) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	ConfigureProgressDialog(text,value);
            }
        });			
	}
		
	public synchronized void ChangeProgressDialogFromThread(Activity activity,final int value) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
        		ChangeProgressDialog(value);
            }
        });			
	}

	/**
	 * Dismisses the dialog the field holds when the Runnable runs, not the one it held when this
	 * method was called.
	 */
	public synchronized void HideProgressDialogFromThread(Activity activity) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
        		getMProgressDialog().dismiss();
            }
        });			
	}

	public synchronized void DisplayToastFromThread(Activity activity,final String text) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
        		DisplayToast(text);
            }
        });			
	}

	/**
	 * Shows an AlertDialog that was already built, on the UI thread.
	 */
	public synchronized void DisplayAlertFromThread(Activity activity,final AlertDialog alert) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
            	alert.show();
            }
        });			
	}
	
	/**
	 * Posts getGroupsMenu to the UI thread; the 10 ms sleep inside the Runnable runs on the UI
	 * thread itself.
	 */
	public synchronized void getGroupsMenuFromThread(Activity activity) {
		activity.runOnUiThread(new Runnable() {
            public void run() {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            	getGroupsMenu();
            }
        });			
	}

	/**
	 * Must run on the UI thread; worker code reaches it through DisplayToastFromThread.
	 */
	public synchronized void DisplayToast(String text) {
		Toast.makeText(this, text,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Turns the dash codes in stored group names back into č, ć, ž, š, đ, their capitals and '&'.
	 * "-1-" needs a dash right after the 1, so it never touches "-10-" or "-11-": "-10-ak" becomes
	 * "Đak".
	 */
	public String renameStr_r(String text) {
		return text.replace("-1-", "č").replace("-2-", "Č")
				.replace("-3-", "ć").replace("-4-", "Ć")
				.replace("-5-", "ž").replace("-6-", "Ž")
				.replace("-7-", "š").replace("-8-", "Š")
				.replace("-9-", "đ").replace("-10-", "Đ")
				.replace("-11-", "&");
	}

	/**
	 * Inverse of renameStr_r: "Šuma & more" becomes "-8-uma -11- more".
	 */
	public String renameStr(String text) {
		return text.replace("č", "-1-").replace("Č", "-2-")
				.replace("ć", "-3-").replace("Ć", "-4-")
				.replace("ž", "-5-").replace("Ž", "-6-")
				.replace("š", "-7-").replace("Š", "-8-")
				.replace("đ", "-9-").replace("Đ", "-10-")
				.replace("&", "-11-");
	}
	
	@SuppressWarnings("unused")
	private void getGroupsMenuTest() {
		grups.clear();
		SQLiteDatabase data = db.getReadableDatabase();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		Cursor result = data.rawQuery(
				"select * from dbgroups order by DBGroupName", null);

		CharSequence[] items = new CharSequence[result.getCount()];
		int i = 0;
		ArrayList<Boolean> checked = new ArrayList<Boolean>();
		if (result.moveToFirst()) {
			do {
				items[i] = renameStr_r(result.getString(result
						.getColumnIndex("DBGroupName")));
				grups.add(result.getInt(result.getColumnIndex("DBGroupID")));
				checked.add(pref.getBoolean(
						"G"
								+ result.getString(result
										.getColumnIndex("DBGroupID")), false));
				i++;
			} while (result.moveToNext());
		}
		result.close();
		data.close();

		final boolean b[] = new boolean[i];
		for (i = 0; i < b.length; i++)
			b[i] = checked.get(i).booleanValue();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_visible_vehicle_groups));
		builder.setMultiChoiceItems(items, b,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("G" + grups.get(which).toString(),
								isChecked);
						editor.commit();
					}
				});
		Dialog dialog = new Dialog(this);
		dialog.show();
	}

	/**
	 * Four spaces per level indent child rows: level 2 gives eight spaces.
	 */
	private String GetHeader(int size) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < size; i++)
			s.append("    ");
		return s.toString();
	}

	/**
	 * Depth-first walk from ParentID. For each child, ordered by name, it writes the indented
	 * label at index checked.size(), records the id in grups and the stored "G"+id flag in
	 * checked, then recurses one level deeper before the next sibling. Since checked grows by one
	 * per row, it serves as the shared write position in items. Example: root 0 with A(1) and
	 * B(2), where A has C(3), gives rows A, "    C", B.
	 */
	private void GetKids(final SharedPreferences pref,
			final ArrayList<Boolean> checked, final CharSequence[] items,
			String ParentID, int level) {

		SQLiteDatabase data = db.getReadableDatabase();

		Cursor result = data
				.rawQuery(
						"select * from dbgroups where ParentID = "
								+ ParentID
								+ " AND DBType='C'  order by DBGroupName",
						null);

		if (result.moveToFirst()) {
			do {
				int i = checked.size();
				items[i] = GetHeader(level)
						+ renameStr_r(result.getString(result
								.getColumnIndex("DBGroupName")));
				grups.add(result.getInt(result.getColumnIndex("DBGroupID")));
				String ID = result.getString(result.getColumnIndex("DBGroupID"));
				checked.add(pref.getBoolean("G" + ID, false));
				GetKids(pref, checked, items, ID, level + 1);
			} while (result.moveToNext());
		}
		result.close();
	}

	/**
	 * Builds the group visibility dialog: items is sized by the count of DBType 'C' rows, filled
	 * by GetKids from root "0", and each row shows its stored checkbox. Ticking a row saves "G"+id
	 * and gives every descendant the same checkbox and stored flag through
	 * GetGroupsmenuSetCheckedRecursive. Each click is saved at once, so OK only closes the dialog.
	 */
	private void getGroupsMenu() {
		// Cleared before GetKids appends, so row indices start at 0.
		grups.clear();
		final SQLiteDatabase data = db.getReadableDatabase();
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		Cursor result = data
				.rawQuery(
						"select count(*) as count from dbgroups where DBType='C'",
						null);

		// A count(*) query always returns exactly one row, so moveToFirst finds it.
		result.moveToFirst();

		CharSequence[] items = new CharSequence[result.getInt(result
				.getColumnIndex("count"))];

		final ArrayList<Boolean> checked = new ArrayList<Boolean>();
		result.close();

		GetKids(pref, checked, items, "0", 0);
		data.close();
		// Only the groups reachable from the root are listed, so the rows match checked.
		items = Arrays.copyOf(items, checked.size());

		// b is handed to setMultiChoiceItems as the initial ticks and later updated by the
		// recursive helper.
		final boolean b[] = new boolean[checked.size()];
		for (int i = 0; i < b.length; i++)
			b[i] = checked.get(i).booleanValue();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.select_visible_vehicle_groups));

		builder.setMultiChoiceItems(items, b,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("G" + grups.get(which).toString(),
								isChecked);
						editor.commit();
						GetGroupsmenuSetCheckedRecursive(dialog, grups.get(which), isChecked);
					}

					// For each child of ParentID, finds its row by scanning grups, ticks or
					// unticks it in the dialog's ListView, updates b and the stored flag, then
					// descends. Example: unticking A, whose child C has child D, clears C and then
					// D.
					private void GetGroupsmenuSetCheckedRecursive(
							DialogInterface dialog, Integer ParentID,
							boolean isChecked) {
						SQLiteDatabase data = db.getReadableDatabase();
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());

						Cursor result = data
								.rawQuery(
										"select * from dbgroups where ParentID = "
												+ ParentID
												+ " AND DBType='C'  order by DBGroupName",
										null);

						if (result.moveToFirst()) {
							SharedPreferences.Editor editor = pref.edit();

							do {
								int GroupID = result.getInt(result
										.getColumnIndex("DBGroupID"));
								AlertDialog alert = (AlertDialog) dialog;

								ListView v = alert.getListView();

								for (int i = 0; i < grups.size(); i++)
									if (grups.get(i) == GroupID) {
										v.setItemChecked(i, isChecked);
										b[i] = isChecked;
										editor.putBoolean("G" + GroupID,
												isChecked);
										editor.commit();
									}

								GetGroupsmenuSetCheckedRecursive(dialog,
										GroupID, isChecked);
							} while (result.moveToNext());

							editor.commit();
						}
						result.close();
					}
				});

		// OK has no listener; it only closes the dialog.
		builder.setPositiveButton(" OK ", null);

		AlertDialog alert = builder.create();
		alert.show();

	}
	
	/**
	 * Reads postavke.txt as records of five lines (name, ip, port, username, password), each line
	 * decrypted with SimpleCrypto, and lists the names in a single-choice dialog. The record that
	 * matches the current connection preferences is pre-selected. Choosing a row loads that record
	 * into the edit fields, closes the dialog and starts firstReset with the new values.
	 */
	private void getProfileMenu() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		final String mUserName = prefs.getString("username", ".");
		final String mPassword = prefs.getString("password", ".");
		final String mIP = prefs.getString("ip", ".");
		// Non-numeric port text keeps the default 20015, as in getObjects.
		Integer portValue = 20015;
		try {
			portValue = Integer.parseInt(prefs.getString("port", "20015"));
		} catch (Exception e) {
		}
		final Integer mPort = portValue;
		
		selectedProfile = -1;
		
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + "/Northwind");
		dir.mkdirs();
		File file = new File(dir, "postavke.txt");

		ArrayList<String> listItems = new ArrayList<String>();
		
		// A missing file or any read or decrypt error ends the loop silently; names read before
		// the error stay listed, so a missing file gives an empty dialog.
		try {
			FileReader fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
			String str;
			
			while((str = in.readLine()) != null){
				String name = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", str);
				String ip = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", in.readLine());
				String port = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", in.readLine());
				String username = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", in.readLine());
				String password = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", in.readLine());
				
				// The parsed port is turned back into text, so a file port with leading zeros
				// never matches. Taking listItems.size() before the add gives this record's index.
				if(ip.compareTo(mIP) == 0 && port.compareTo(mPort.toString()) == 0 && password.compareTo(mPassword) == 0 && username.compareTo(mUserName) == 0)
					selectedProfile = listItems.size();
				
				listItems.add(name);
			}
			
			in.close();
		} catch (Exception e){
		}
		
		CharSequence[] items = new CharSequence[listItems.size()];
		
		for(int i=0; i < listItems.size(); i++)
			items[i] = listItems.get(i);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.select_profile));
	    builder.setSingleChoiceItems(items, selectedProfile, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	setProfileMenu(item);
	            dialog.cancel();
				// Runs after setProfileMenu has stored the chosen values, which firstReset then
				// reads.
				firstReset();
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}

	/**
	 * Reads the file again and skips whole records until the index-th one; every line of a skipped
	 * record is still read, which keeps the reader on five-line boundaries. The matching values go
	 * into the four edit fields, and a toast shows the name, ip:port and username.
	 */
	private void setProfileMenu(int index){
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + "/Northwind");
		dir.mkdirs();
		File file = new File(dir, "postavke.txt");
		
		try {
			FileReader fr = new FileReader(file);
			BufferedReader in = new BufferedReader(fr);
			String str;
			int i = 0;
			
			while((str = in.readLine()) != null){
				String name = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", str);
				String ip = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", in.readLine());
				String port = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", in.readLine());
				String username = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", in.readLine());
				String password = SimpleCrypto.decrypt("ENCRYPTION_KEY_PLACEHOLDER", in.readLine());
				
				// A record is taken only when its position equals the index chosen in the dialog;
				// an index past the last record changes nothing.
				if(i != index){
					i++;
					continue;
				}else{
					pref_ip.setText(ip);
					pref_port.setText(port);
					pref_username.setText(username);
					pref_password.setText(password);
					
					DisplayToast(name+"\n\n"+ip+":"+port+"\n"+username);
					
					break;
				}
			}
			
			in.close();
		} catch (Exception e){
		}
		
	}

	/**
	 * Log tag used by changeLanguageHandler and deleteMaps; the other methods log under "TEST" and
	 * "SKY".
	 */
	private static final String	TAG	= "hr.draralia.skytrack.pm.preferences";
}
