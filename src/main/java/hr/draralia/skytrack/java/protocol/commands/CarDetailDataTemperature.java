/*
 * Stores one named temperature reading with its value and time, as an entry in a car's
 * Temperatures list. It is Serializable so it can travel inside CarDetailData.
 */
package hr.draralia.skytrack.java.protocol.commands;

import java.io.Serializable;
import java.util.Date;

public class CarDetailDataTemperature implements Serializable {

	private static final long serialVersionUID = 8727616589394399557L;
	
	public String TemperatureName;	
	public Float TemperatureValue;
	public Date TemperatureTime;
	
	public CarDetailDataTemperature(String TemperatureName, Float TemperatureValue, Date TemperatureTime) {
		this.TemperatureName = TemperatureName;
		this.TemperatureValue = TemperatureValue;
		this.TemperatureTime = TemperatureTime;
	}
	
}
