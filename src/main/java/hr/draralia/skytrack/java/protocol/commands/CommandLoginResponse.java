/*
 * Reports a login result as a single boolean, fixed at construction and returned by getData.
 */
package hr.draralia.skytrack.java.protocol.commands;

import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.CommandType;

import java.io.Serializable;

public class CommandLoginResponse implements Command, Serializable {

	private static final long serialVersionUID = -2580627835640702457L;

	private boolean LoginOK = false;

	public CommandLoginResponse(boolean LoginOK) {
		this.LoginOK = LoginOK;
	}

	@Override
	public CommandType getType() {
		return CommandType.LOGIN_RESPONSE;
	}

	@Override
	public Object getData() {
		// The primitive is autoboxed to a Boolean because getData returns Object.
		return this.LoginOK;
	}

	@Override
	public void setData(Object data) throws Exception {
	}

	@Override
	public void addData(Object item) throws Exception {
	}

}
