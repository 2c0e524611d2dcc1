/*
 * Stand-in for the mapsforge 0.3 map API, which no registry serves: only the members that the
 * app calls. It keeps its settings and draws no map.
 */
package org.mapsforge.android.maps;

import java.util.EnumMap;

public class MapScaleBar {
	public enum TextField {
		KILOMETER, METER
	}

	private final EnumMap<TextField, String> texts = new EnumMap<TextField, String>(TextField.class);
	private boolean showMapScaleBar;
	private boolean imperialUnits;

	public void setShowMapScaleBar(boolean showMapScaleBar) {
		this.showMapScaleBar = showMapScaleBar;
	}

	public boolean isShowMapScaleBar() {
		return showMapScaleBar;
	}

	public void setImperialUnits(boolean imperialUnits) {
		this.imperialUnits = imperialUnits;
	}

	public void setText(TextField textField, String value) {
		texts.put(textField, value);
	}
}
