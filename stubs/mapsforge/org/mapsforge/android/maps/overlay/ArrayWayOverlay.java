/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class ArrayWayOverlay extends Overlay {
	private final Paint defaultPaintFill;
	private final Paint defaultPaintOutline;
	private final List<OverlayWay> overlayWays = new ArrayList<OverlayWay>();

	public ArrayWayOverlay(Paint defaultPaintFill, Paint defaultPaintOutline) {
		this.defaultPaintFill = defaultPaintFill;
		this.defaultPaintOutline = defaultPaintOutline;
	}

	public synchronized void addWay(OverlayWay overlayWay) {
		overlayWays.add(overlayWay);
	}

	public synchronized List<OverlayWay> getOverlayWays() {
		return new ArrayList<OverlayWay>(overlayWays);
	}
}
