/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps.mapgenerator;

public final class MapGeneratorFactory {
	private MapGeneratorFactory() {
	}

	public static MapGenerator createMapGenerator(MapGeneratorInternal mapGeneratorInternal) {
		return new MapGenerator(mapGeneratorInternal);
	}
}
