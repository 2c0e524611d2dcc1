/*
 * Describes one car group: its ID, name, parent group ID and type string. The field defaults are
 * always overwritten by the only constructor.
 */
package hr.draralia.skytrack.java.protocol.commands;

import java.io.Serializable;

public class CarGroupsData implements Serializable {

	private static final long serialVersionUID = 5653452309138190189L;

	public int DBGroupID = 0;
	public String DBGroupName = "";
	public int ParentID = 0;	
	public String DBType = "";
		
	public CarGroupsData(int DBGroupID, String DBGroupName, int ParentID, String DBType) {
		this.DBGroupID = DBGroupID;
		this.DBGroupName = DBGroupName;
		this.ParentID = ParentID;
		this.DBType = DBType;
	}
}
