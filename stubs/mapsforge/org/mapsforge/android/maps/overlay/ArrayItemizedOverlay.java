/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class ArrayItemizedOverlay extends ItemizedOverlay {
	private final Drawable defaultMarker;
	private final List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

	public ArrayItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	public synchronized void addItem(OverlayItem overlayItem) {
		overlayItems.add(overlayItem);
	}

	@Override
	public synchronized int size() {
		return overlayItems.size();
	}

	@Override
	protected synchronized OverlayItem createItem(int index) {
		return overlayItems.get(index);
	}
}
