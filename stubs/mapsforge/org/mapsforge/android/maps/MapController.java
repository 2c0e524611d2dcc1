/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint center) {
		mapView.getMapPosition().center = center;
		mapView.postInvalidate();
	}

	public void setZoom(int zoomLevel) {
		mapView.getMapPosition().zoomLevel = (byte) zoomLevel;
		mapView.postInvalidate();
	}
}
