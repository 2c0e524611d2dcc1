/*
 * Routes the map activity's lifecycle, title, content-view and native menu calls into one lazily
 * made ActionBarSherlock delegate. That delegate calls back the onCreatePanelMenu, onPreparePanel
 * and onMenuItemSelected listeners. Subclasses build menus by overriding the Sherlock-typed
 * onCreateOptionsMenu(Menu), because the native menu methods are final.
 */
package hr.draralia.skytrack.pm;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.ActionBarSherlock.OnCreatePanelMenuListener;
import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.ActionBarSherlock.OnPreparePanelListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.mapsforge.android.maps.MapActivity;

/**
 * A map activity with ActionBarSherlock's action bar: the native menu calls are handed to
 * ActionBarSherlock, which calls back the Sherlock menu methods below.
 */
public abstract class SherlockMapActivity extends MapActivity implements OnCreatePanelMenuListener, OnPreparePanelListener, OnMenuItemSelectedListener {
	private ActionBarSherlock mSherlock;

	protected final ActionBarSherlock getSherlock() {
		// Made on first use, so whichever lifecycle or content-view call comes first creates it,
		// and every later call shares that instance.
		if (mSherlock == null) {
			mSherlock = ActionBarSherlock.wrap(this, ActionBarSherlock.FLAG_DELEGATE);
		}
		return mSherlock;
	}

	public MenuInflater getSupportMenuInflater() {
		return getSherlock().getMenuInflater();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		getSherlock().dispatchConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		getSherlock().dispatchPostCreate(savedInstanceState);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		// Unlike the other hooks, the superclass runs before ActionBarSherlock here; keep each
		// hook's order as it stands.
		super.onPostResume();
		getSherlock().dispatchPostResume();
	}

	@Override
	protected void onPause() {
		getSherlock().dispatchPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		getSherlock().dispatchStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getSherlock().dispatchDestroy();
		super.onDestroy();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		getSherlock().dispatchTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Final, so every options menu passes through ActionBarSherlock, and its result decides
		// whether the menu is shown.
		return getSherlock().dispatchCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return getSherlock().dispatchPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return getSherlock().dispatchOptionsItemSelected(item);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		// Only the options panel gets a menu: for any other feature id, && stops early and
		// onCreateOptionsMenu is never called. The call binds to the Sherlock Menu overload below,
		// not to the final native one.
		return featureId == Window.FEATURE_OPTIONS_PANEL && onCreateOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Default true, so an empty options menu still counts as created; subclasses replace this
		// to inflate items.
		return true;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return featureId == Window.FEATURE_OPTIONS_PANEL;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// False reports every item as unhandled unless a subclass overrides this.
		return false;
	}

	@Override
	public void setContentView(int layoutResId) {
		getSherlock().setContentView(layoutResId);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getSherlock().setContentView(view, params);
	}
}
