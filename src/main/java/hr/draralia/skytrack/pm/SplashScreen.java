/*
 * Shows a splash layout, then a background thread waits up to five seconds before finishing this
 * activity and starting SkyTrackViewerActivity. A touch-down wakes the wait early through
 * notifyAll on the thread object. onDestroy interrupts the thread so that a splash screen already
 * left starts nothing.
 */
package hr.draralia.skytrack.pm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

public class SplashScreen extends Activity {
	private Thread mSplashThread;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    boolean imeiPromjena=false;
		if(imeiPromjena){//disabled preference edit
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor edit=pref.edit();
			edit.commit();	       

		}
	    setContentView(R.layout.splash_screen);

	    final SplashScreen screen=this;
	    mSplashThread =  new Thread() {
	        @Override
	               public void run() {
	            try {
	                // Inside the anonymous Thread, this is the thread object itself, the same
	                // monitor onTouchEvent locks, so its notifyAll ends this wait.
	                synchronized(this){
	                    // Wait given period of time or exit on touch
	                    wait(5000);
	                }
	            }
	            catch(InterruptedException ex){
	                // onDestroy: the splash screen was left, so nothing is started
	                return;
	            }

	            finish();

	            // Run next activity
	            Intent intent = new Intent();
	            // screen is used because this here refers to the thread, not the activity.
	            intent.setClass(screen, SkyTrackViewerActivity.class);
	            startActivity(intent);

	        }
	    };

	    mSplashThread.start();

	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    mSplashThread.interrupt();
	}
	@Override
	public boolean onTouchEvent(MotionEvent evt)
	{
	if(evt.getAction() == MotionEvent.ACTION_DOWN)
	{
	    // notifyAll needs the monitor of mSplashThread held, otherwise it throws
	    // IllegalMonitorStateException.
	    synchronized(mSplashThread){
	        mSplashThread.notifyAll();
	    }
	}
	// Returning true consumes every touch event.
	return true;
	}

}
