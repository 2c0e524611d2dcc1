/*
 * A command of type EXIT with no payload: getData returns null and setData and addData ignore
 * their arguments.
 */
package hr.draralia.skytrack.java.protocol.commands;

import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.CommandType;

import java.io.Serializable;

public class CommandExit implements Command, Serializable {
	
	private static final long serialVersionUID = -8829092429625243972L;

	@Override
	public CommandType getType() {
		return CommandType.EXIT;
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public void setData(Object data) throws Exception {
	}

	@Override
	public void addData(Object item) throws Exception {
	}

}
