/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

public class MapPosition {
	GeoPoint center = new GeoPoint(0, 0);
	byte zoomLevel;

	public GeoPoint getMapCenter() {
		return center;
	}

	public byte getZoomLevel() {
		return zoomLevel;
	}
}
