/*
 * Groups all decoded movement records of one car under its ID.
 */
package hr.draralia.skytrack.java.protocol.commands;

import java.util.ArrayList;
import java.util.List;

public class CarTripData {
	public int CarID;
	public List<MoveData> MoveData = new ArrayList<MoveData>();
}
