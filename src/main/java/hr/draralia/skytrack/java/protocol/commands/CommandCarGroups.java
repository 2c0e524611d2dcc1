/*
 * Carries a list of CarGroupsData in a command. The list starts empty, or is the one passed in,
 * and addData appends to it.
 */
package hr.draralia.skytrack.java.protocol.commands;

import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.CommandType;

import java.io.Serializable;
import java.util.ArrayList;

public class CommandCarGroups implements Command, Serializable {

	private static final long serialVersionUID = 6975448995736203899L;

	private ArrayList<CarGroupsData> data = new ArrayList<CarGroupsData>();

	public CommandCarGroups() {
	}
	
	public CommandCarGroups(ArrayList<CarGroupsData> data) {
		this.data = data;		
	}

	@Override
	public CommandType getType() {
		return CommandType.CAR_GROUPS;
	}

	@Override
	public Object getData() {
		return this.data;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setData(Object data) throws Exception {
		// Replaces the list with the given object; the cast is unchecked, so wrong element types
		// only fail when an element is read.
		this.data = (ArrayList<CarGroupsData>)data;
		
	}

	@Override
	public void addData(Object item) throws Exception {
		// Throws ClassCastException if the item is not a CarGroupsData.
		this.data.add((CarGroupsData)item);		
	}

}
