/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps.mapgenerator;

public class TileCache {
	private int capacity;
	private boolean persistent;

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
}
