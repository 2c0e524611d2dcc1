/*
 * Keeps percent listeners and sends each a PercentEvent when a percentage is reported; the
 * one-argument form skips unchanged values.
 */
package hr.draralia.skytrack.java.maintenance;

import java.util.Vector;

public class PercentObject {

	private Vector percentListeners_ =
			new Vector();

		/**
		 * Last value sent by notifyPercentChanged(int); it starts at 0, so a first report of 0
		 * sends nothing.
		 */
		private int old=0;
		public synchronized void addPercentListener(
				PercentListener listener) {
			percentListeners_.addElement(listener);
			}
		public synchronized void removePercentListener(
				PercentListener listener) {
			percentListeners_.removeElement(listener);
			}
		protected void notifyPercentChanged(int oldPct,int newPct) {
			Vector          thisList;
			PercentEvent thisEvent;
			int  elem;
			thisEvent = new PercentEvent(this,oldPct,newPct);
			// Listeners run on a copy taken under the lock, so they may add or remove listeners
			// meanwhile.
			synchronized (this) {	thisList = (Vector) percentListeners_.clone();
				}
			for (elem = 0; elem < thisList.size(); elem++) {
				((PercentListener) thisList.elementAt(elem)).
					percentChanged(thisEvent);
				}
			}
		protected void notifyPercentChanged(int newPct) {
			if (newPct!=old) {
			Vector          thisList;
			PercentEvent thisEvent;
			int  elem;
			thisEvent = new PercentEvent(this,old,newPct);
			synchronized (this) {	thisList = (Vector) percentListeners_.clone();
				}
			for (elem = 0; elem < thisList.size(); elem++) {
				((PercentListener) thisList.elementAt(elem)).
					percentChanged(thisEvent);
				}
			// Not reached if a listener throws.
			old=newPct;
			}
			}

		}
