/*
 * Holds one car's details: its identifiers, name, icon, colour and status from the constructor,
 * its last position and speed from AddMoveData, and lists of drivers and temperature readings that
 * callers fill in. It is Serializable, so it can be written out as part of a command.
 */
package hr.draralia.skytrack.java.protocol.commands;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CarDetailData implements Serializable {

	private static final long serialVersionUID = 1781813905997041222L;

	public int CarID;
	public int CarGroupID;
	public int CarTypeID;
	public String CarName;
	public String CarIconID;
	public String CarColor;	
	public String CarStatus;
	/**
	 * Position and speed start at zero and MoveTime at null, so a car with no AddMoveData call
	 * reports (0, 0) at speed 0.
	 */
	public Float CarX = Float.valueOf(0.0f);
	public Float CarY = Float.valueOf(0.0f);
	public Float Speed = Float.valueOf(0.0f);
	public Date MoveTime = null;
	
	public List<CarDetailDataDriver> Drivers = new ArrayList<CarDetailDataDriver>();
	public List<CarDetailDataTemperature> Temperatures = new ArrayList<CarDetailDataTemperature>();	

	public CarDetailData(int CarID, int CarGroupID, int CarTypeID, String CarName, String CarIconID, String CarColor, String CarStatus) {
		this.CarID = CarID;
		this.CarGroupID = CarGroupID;
		this.CarTypeID = CarTypeID;
		this.CarName = CarName;
		this.CarIconID = CarIconID;
		this.CarColor = CarColor;
		this.CarStatus = CarStatus;
	}

	/**
	 * Overwrites the previous position, speed and time instead of adding to them, so only the
	 * latest movement is kept.
	 */
	public void AddMoveData(Float X, Float Y, Float Speed, Date MoveTime) {
		this.CarX = X;
		this.CarY = Y;
		this.Speed = Speed; 
		this.MoveTime = MoveTime;
	}
}
