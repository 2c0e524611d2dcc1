/*
 * Carries a list of strings under the MAP_LIST type. The list starts empty; addData appends one
 * string, and setData swaps in a whole list.
 */
package hr.draralia.skytrack.java.protocol.commands;

import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.CommandType;

import java.io.Serializable;
import java.util.ArrayList;

public class CommandMapList implements Command, Serializable {

	private static final long serialVersionUID = -3414174066768350810L;

	private ArrayList<String> data = new ArrayList<String> ();

	@Override
	public CommandType getType() {
		return CommandType.MAP_LIST;
	}

	@Override
	public Object getData() throws Exception {
		return this.data;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setData(Object data) throws Exception {
		// The cast is unchecked, so a list holding non-String elements fails only when an element
		// is read as a String.
		this.data = (ArrayList<String>)data;
	}

	@Override
	public void addData(Object item) throws Exception {
		this.data.add((String)item);
	}
}
