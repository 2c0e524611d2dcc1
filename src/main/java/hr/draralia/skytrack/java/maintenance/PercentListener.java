/*
 * Callback that PercentObject calls, passing its PercentEvent as a plain EventObject.
 */
package hr.draralia.skytrack.java.maintenance;

import java.util.EventListener;
import java.util.EventObject;

public interface PercentListener extends EventListener {
		public void percentChanged(EventObject event);
		}
