/*
 * Stores one driver's name and login time for a car's Drivers list. It is Serializable so it can
 * travel inside CarDetailData.
 */
package hr.draralia.skytrack.java.protocol.commands;

import java.io.Serializable;
import java.util.Date;

public class CarDetailDataDriver implements Serializable {
	
	private static final long serialVersionUID = 2169989124126224789L;

	public String DriverName = "";
	public Date DriverLogIn = null;

	public CarDetailDataDriver(String DriverName, Date DriverLogIn) {
		this.DriverName = DriverName;
		this.DriverLogIn = DriverLogIn;
	}

}
