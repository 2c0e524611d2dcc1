/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;

public abstract class ItemizedOverlay extends Overlay {
	/**
	 * Centres the marker's bounds on its point.
	 */
	public static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return marker;
	}

	public abstract int size();

	protected abstract OverlayItem createItem(int index);

	/**
	 * The entry that the renderer calls on a touch: the item standing at the touched point gets
	 * onTap(int).
	 */
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		for (int i = 0; i < size(); i++) {
			GeoPoint point = createItem(i).getPoint();
			if (point.latitudeE6 == geoPoint.latitudeE6 && point.longitudeE6 == geoPoint.longitudeE6) {
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
