/*
 * A command of type EMPTY with no payload: getData returns null and the setters ignore their
 * input.
 */
package hr.draralia.skytrack.java.protocol.commands;

import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.CommandType;

import java.io.Serializable;

public class CommandEmpty implements Command, Serializable {
	
	private static final long serialVersionUID = 1L;

	@Override
	public CommandType getType() {
		return CommandType.EMPTY;
	}

	@Override
	public Object getData() throws Exception {
		return null;
	}

	@Override
	public void setData(Object data) throws Exception {
	}

	@Override
	public void addData(Object item) throws Exception {
	}
}
