/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps.overlay;

import org.mapsforge.core.GeoPoint;

public class OverlayWay {
	private final GeoPoint[][] wayNodes;

	public OverlayWay(GeoPoint[][] wayNodes) {
		this.wayNodes = wayNodes;
	}
}
