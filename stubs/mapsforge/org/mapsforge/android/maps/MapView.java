/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mapsforge.android.maps.mapgenerator.MapGenerator;
import org.mapsforge.android.maps.mapgenerator.TileCache;
import org.mapsforge.android.maps.overlay.Overlay;

public class MapView extends ViewGroup {
	private final MapController mapController = new MapController(this);
	private final MapPosition mapPosition = new MapPosition();
	private final MapScaleBar mapScaleBar = new MapScaleBar();
	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final TileCache fileSystemTileCache = new TileCache();
	private MapGenerator mapGenerator;
	private File mapFile;
	private float textScale = 1;

	/**
	 * Unlike mapsforge's MapView, which rejects a context that is not a MapActivity, this stub
	 * accepts any context.
	 */
	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setBackgroundColor(Color.rgb(238, 238, 230));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}

	public MapController getController() {
		return mapController;
	}

	public MapPosition getMapPosition() {
		return mapPosition;
	}

	public MapScaleBar getMapScaleBar() {
		return mapScaleBar;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public TileCache getFileSystemTileCache() {
		return fileSystemTileCache;
	}

	public MapGenerator getMapGenerator() {
		return mapGenerator;
	}

	public void setMapGenerator(MapGenerator mapGenerator) {
		this.mapGenerator = mapGenerator;
	}

	public File getMapFile() {
		return mapFile;
	}

	public void setMapFile(File mapFile) {
		this.mapFile = mapFile;
	}

	public float getTextScale() {
		return textScale;
	}

	public void setTextScale(float textScale) {
		this.textScale = textScale;
	}

	/**
	 * Ignores its argument in this stub, so no zoom controls ever appear; mapsforge shows them
	 * when passed true.
	 */
	public void setBuiltInZoomControls(boolean showZoomControls) {
	}
}
