/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
