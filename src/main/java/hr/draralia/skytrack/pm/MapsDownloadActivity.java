/*
 * Downloads, one at a time on an AsyncTask, the map files named in the "maps" string-array extra.
 * bar1 and text1/text2 show overall progress, and bar2 shows the percent of the current map. Each
 * map gets its own Protocol connection, built from the default SharedPreferences (ip, port,
 * username, password) and the device id. It reports percent through a PercentListener and is
 * closed afterwards. Per-map success goes into downloadOkArray. Both the end of the loop and a
 * confirmed back-press finish with RESULT_CANCELED, carrying the map names, that array and any
 * "extra" string passed in. tempMap lets onDestroy, the cancel dialog and onCancelled delete a
 * partly written file.
 */
package hr.draralia.skytrack.pm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hr.draralia.skytrack.java.maintenance.PercentEvent;
import hr.draralia.skytrack.java.maintenance.PercentListener;
import hr.draralia.skytrack.java.maintenance.PercentObject;
import hr.draralia.skytrack.protocol.text.Protocol;

import java.io.File;
import java.io.IOException;
import java.util.EventObject;

/**
 * Shows progress bars and downloads maps.
 * It shows current map and percent at which a map is downloaded.
 */

public class MapsDownloadActivity extends Activity {
	private final String TAG = "hr.draralia.skytrack.pm.MapsDownloadActivity";
	/**
	 * Connection for the map in progress, replaced for each map; it is kept as a field so
	 * onCancelled can close it.
	 */
	Protocol p;
	/**
	 * Static, so it is reassigned by every onCreate and shared by all instances; it is handed to
	 * each Protocol.
	 */
	private static DatabaseOP db;
	private String IMEI;
	/**
	 * Each entry is both the name requested from the server and the local file name in the maps
	 * folder.
	 */
	private String[] maps;
	ProgressBar bar1, bar2;
	TextView text1, text2;
	boolean allDownloaded=false;//set when the download loop in doInBackground() has finished.
	Thread taskThread;
	Intent receivedIntent, returnIntent;
	/**
	 * Written on the background thread and read on the UI thread by onDestroy, the cancel dialog
	 * and onCancelled.
	 */
	String tempMap;//stores currently fetching map
	MapsDownLoader task;
	boolean[] downloadOkArray;//array for download result of every map from String[] maps
	public MapsDownloadActivity() {
		// Default device id made from manufacturer and model; onCreate replaces it with the saved
		// "imei" preference when one exists.
		IMEI = "..@" + Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	LanguageManager.loadLocale(this);

		Log.d(TAG, "oncreate.start");
		setContentView(R.layout.activity_maps_download);
		
		Log.d(TAG, "oncreate.gui");
		
		receivedIntent = getIntent();
		this.maps = receivedIntent.getStringArrayExtra("maps");
		// The caller must supply the "maps" extra; without it maps is null and this line throws.
		this.downloadOkArray=new boolean[maps.length];//saves state of every download. 
		for(int i=0;i<downloadOkArray.length;i++){
			downloadOkArray[i]=false;//signals that a map was not downloaded
		}
		returnIntent=new Intent();
		// The names go back with the result so the caller can pair each one with its
		// downloadOkArray entry.
		returnIntent.putExtra("maps",this.maps);
		
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		bar1 = (ProgressBar) findViewById(R.id.bar1);
		bar2 = (ProgressBar) findViewById(R.id.bar2);
		// bar1 counts finished maps out of maps.length; bar2 shows 0 to 100 percent of the current
		// map.
		bar1.setMax(maps.length);
		bar2.setMax(100);
		db = new DatabaseOP(this.getBaseContext());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (pref.contains("imei")) 
			IMEI = pref.getString("imei", "UNKONWON");
		
		
		
		//task execution---start
		task=new MapsDownLoader();
		// doInBackground receives this same array as params on a background thread.
		task.execute(maps);
		//---end
		
		Log.d(TAG, "oncreate.end");
		

	}

	
	

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// tempMap is non-null only while a map is being fetched, so a file still being written is
		// removed when the activity goes away.
		if (tempMap != null) {
			File sdCard = Environment.getExternalStorageDirectory();
			File f = new File(new File(sdCard.getAbsolutePath() + "/Northwind/maps"), tempMap);
			if (f.exists())
				f.delete();
		}
	}
	@Override
	public void onBackPressed() {
		backButtonHandler();
	}
	
	/**
	 * Confirming cancels the task, interrupts its thread, deletes the partial map, and returns the
	 * results gathered so far.
	 */
	public void backButtonHandler() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(getString(R.string.cancelDialog));
		alertDialog.setPositiveButton(getString(R.string.terminate), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// cancel(true) makes isCancelled true, which ends the loop after the current map,
				// and onCancelled then runs instead of onPostExecute.
				if(task!=null)
					task.cancel(true);
				if(taskThread!=null)taskThread.interrupt();
				if (tempMap != null) {
					File sdCard = Environment.getExternalStorageDirectory();
					File f = new File(new File(sdCard.getAbsolutePath() + "/Northwind/maps"), tempMap);
					if (f.exists())
						f.delete();
				}
				// Maps not reached keep false in downloadOkArray.
				setResult();
				finish();
				
			}
		});
		alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}
	/**
	 * Builds the reply. "result" names this activity, and "extra" is returned unchanged when the
	 * caller sent it.
	 */
	private void setResult() {
		returnIntent.putExtra("result", "MapsDownloadActivity");
		returnIntent.putExtra("downloadok", downloadOkArray);
		String extra=receivedIntent.getStringExtra("extra");
		if(extra!=null){
			returnIntent.putExtra("extra", extra);
		}
		// The result code is the same on every path, so the caller learns which maps succeeded
		// only from "downloadok".
		setResult(RESULT_CANCELED,returnIntent);
		
		
	}

	/**
	 * Params are map names, progress values are Integers, and there is no result value.
	 */
	private class MapsDownLoader extends AsyncTask<String, Integer, Void> {

		
		@Override
		protected Void doInBackground(String...params ) {
			// Stored so the back-button dialog can interrupt a download that blocks.
			taskThread=Thread.currentThread();
			Log.d(TAG, "task.doInBackground.start");
			for (int i = 0; i < params.length; i++) {
				// Two-value form: the index of the map, and 0 percent. The index also equals the
				// number of maps done. For example, with 3 maps the second shows 1/3 and bar2
				// resets.
				publishProgress(i,0);
				tempMap=maps[i];
				Log.d(TAG,"preuzimanje mape: " + maps[i]);
				boolean downloadOK=downloadMapFile(i);
				if(downloadOK){
					// Three-value form: only the last value is read, where 1 toasts success and 0
					// toasts an error.
					publishProgress(0,0,1);
					Log.d(TAG,"download ok");
				}else{
					publishProgress(0,0,0);
					Log.d(TAG,"download NOT ok");
				}
				tempMap=null;//for onDestroy()
				downloadOkArray[i]=downloadOK;//signals whether the map at position 'i' was downloaded and checked.
				// Checked only after a map ends, so the map in progress still has its result
				// recorded before the loop stops.
				if(isCancelled())break;
			}
			// Set even when the loop broke on cancel.
			allDownloaded=true;//task is finished.
			Log.d(TAG, "task.doInBackground.end");
			return null;
		}
		/**
		 * publishProgress(<map index>,<percent>) - updates the progress bars and texts
		 * publishProgress(0,0,<download state=0(not ok),1(ok)>) - shows the download result
		 */
		protected void onProgressUpdate(Integer... i) {
			
			// Runs on the UI thread; the number of values picks which form of update it is.
			if(i.length==2){
				bar1.setProgress(i[0]);//progress for 1. ProgressBar
				bar2.setProgress(i[1]);//a progress state on currently downloading map
				// i[0] indexes maps, so every two-value update must carry a valid map index.
				text1.setText(getString(R.string.download_map) + " " + maps[i[0]]);//name of the currently downloading map
				text2.setText(getString(R.string.downloaded) + " " + Integer.toString(i[0]) + "/" + Integer.toString(maps.length));//progress for 1. ProgressBar
			}else if(i.length==3){
				if(i[2]==0){//download failed
					Toast.makeText(MapsDownloadActivity.this,getString(R.string.map_download_error) , Toast.LENGTH_LONG).show();
					
				}else{//download succeeded
					Toast.makeText(MapsDownloadActivity.this,getString(R.string.map_download_ok) , Toast.LENGTH_LONG).show();
				}
			}
			
		}

		/**
		 * Runs only when the task was not cancelled; it fills both bars, then sets the result and
		 * closes the activity.
		 */
		public void onPostExecute(Void result) {
			bar1.setProgress(maps.length);
			bar2.setProgress(100);
			setResult();
			finish();
			
			
		}
		/**
		 * Closes a connection that may still be open and removes the partly written file of the
		 * interrupted map.
		 */
		@Override
		public void onCancelled(){
			Log.d(TAG,"task cancled");
			if(p!=null){
				try {
					p.Exit();
				} catch (IOException e) {
					Log.d(TAG,"unable to close connection");
				}
			}
			if(tempMap!=null){
				File sdCard = Environment.getExternalStorageDirectory();
				File f = new File(new File(sdCard.getAbsolutePath() + "/Northwind/maps"), tempMap);
				if (f.exists())
					f.delete();
			}
		}
		/**
		 * Downloads a map from server.If map downloads well it returnes true;
		 * @param i - identificator for map. fx. maps[i]
		 * @return - true if a map is downloaded, otherwise false;
		 */
		private boolean downloadMapFile(final int i) {//synchron downloading map
			boolean res=false;
			// Server and credentials are read fresh for each map, with "." as the fallback values.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String mUserName = (prefs.getString("username", "."));
			String mPassword = prefs.getString("password", ".");
			String mIP = prefs.getString("ip","." );
			Integer mPort=20015;
				try{
					// A non-numeric value such as "abc" throws NumberFormatException, which is
					// swallowed, so the port stays 20015.
					mPort=Integer.parseInt(prefs.getString("port", "20015"));
				}catch(Exception ex){}
			
			try {
				
				// A new connection for each map, given the database helper and preferences along
				// with the login data.
				p = new Protocol(db,prefs, mIP, mPort, IMEI, mUserName, mPassword);
				p.Connect();
				PercentListener listener=new PercentListener(){

					@Override
					public void percentChanged(EventObject e) {
						PercentEvent pe=(PercentEvent) e;
						int percent=pe.getPercent();
						// Each percent event becomes a two-value update (i, percent), so bar2
						// follows this map.
						MapsDownLoader.this.publishProgress(i,percent);
						
					}
					
				};
				PercentObject po=new PercentObject();
				po.addPercentListener(listener);
				// The returned flag decides whether the file is kept or deleted.
				boolean state=p.ExecuteDownloadMapCommand(maps[i],po);//downloads a map
				// The connection is closed before the outcome is handled, whether the download
				// succeeded or not.
				p.Exit();
				
				if(state){
					res=true;//map is downloaded
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = preferences.edit();
					// A successful download switches the "mapGenerator" preference to
					// DATABASE_RENDERER.
					editor.putString("mapGenerator", "DATABASE_RENDERER");
					editor.commit();
				}else{
					res=false;
					File sdCard = Environment.getExternalStorageDirectory();
					// On failure the file named after the map is removed so no partial map stays
					// in the folder.
					File f = new File(new File(sdCard.getAbsolutePath() + "/Northwind/maps"), maps[i]);
					if (f.exists())
						f.delete();
				}						
			} catch (Exception e) {
				// As after a failed check, the connection is ended and a partial map file deleted.
				res=false;
				try {
					p.Exit();
				} catch (IOException e1) {
					Log.d(TAG,"unable to close connection");
				}
				File sdCard = Environment.getExternalStorageDirectory();
				File f = new File(new File(sdCard.getAbsolutePath() + "/Northwind/maps"), maps[i]);
				if (f.exists())
					f.delete();
			}
			
			// True only when the download state was true and no exception reached the catch.
			return res;
		}

	}

	

}
