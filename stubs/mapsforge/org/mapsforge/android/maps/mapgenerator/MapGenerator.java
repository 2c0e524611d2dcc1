/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps.mapgenerator;

public class MapGenerator {
	private final MapGeneratorInternal source;

	MapGenerator(MapGeneratorInternal source) {
		this.source = source;
	}

	/**
	 * Only the offline renderer reads a map file; the others fetch tiles.
	 */
	public boolean requiresInternetConnection() {
		return source != MapGeneratorInternal.DATABASE_RENDERER;
	}
}
