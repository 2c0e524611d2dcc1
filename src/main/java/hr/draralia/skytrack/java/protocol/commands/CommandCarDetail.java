/*
 * Carries the car detail exchange in a single command. It holds the car group IDs given at
 * construction and a list of CarDetailData that addData and setData fill in. Two flags record
 * whether drivers and temperatures are wanted.
 */
package hr.draralia.skytrack.java.protocol.commands;

import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.CommandType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommandCarDetail implements Command, Serializable {

	private static final long serialVersionUID = 1L;

	private List<CarDetailData> data = new ArrayList<CarDetailData>();
	private List<Integer> carGroups = new ArrayList<Integer>();
		
	private boolean getDrivers = false;
	private boolean getTemperatures = false;
	
	public CommandCarDetail(List<Integer> carGroups) {
		this.carGroups = carGroups;
	}
	
	public CommandCarDetail(List<CarDetailData> data, List<Integer> carGroups) {
		this.data = data;
		this.carGroups = carGroups;
	}

	@Override
	public CommandType getType() {
		return CommandType.CAR_DETAIL;
	}

	@Override
	public Object getData() {
		// Chooses which list to hand out: with carGroups [3, 5] and no details it returns [3, 5];
		// after one addData it returns the one-element detail list instead.
		return this.data.size() > 0 ? this.data : this.carGroups;
	}
	
	/**
	 * Empties only the detail list, so the next getData falls back to the group IDs.
	 */
	public void clearData() {
		this.data.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setData(Object data) throws Exception {
		this.data = (List<CarDetailData>)data;
	}

	@Override
	public void addData(Object item) throws Exception {
		this.data.add((CarDetailData)item);
	}

	/**
	 * The flags can only be switched on, never off; the accessors are synchronized so a flag set
	 * in one thread is seen by another.
	 */
	public synchronized boolean isGetDrivers() {
		return getDrivers;
	}

	public synchronized void setGetDrivers() {
		getDrivers = true;
	}

	public synchronized boolean isGetTemperatures() {
		return getTemperatures;
	}

	public synchronized void setGetTemperatures() {
		getTemperatures = true;
	}
}
