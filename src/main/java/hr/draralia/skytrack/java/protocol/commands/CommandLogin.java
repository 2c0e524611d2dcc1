/*
 * Builds the login command from IMEI, user name, password and program version, stored in a
 * LoginData. The user name and password pass through Translate.renameStr before storage. The
 * crypted flag is set at construction and cleared on the first getData call.
 */
package hr.draralia.skytrack.java.protocol.commands;

import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.CommandType;
import hr.draralia.skytrack.java.protocol.Translate;

import java.io.Serializable;

public class CommandLogin implements Command, Serializable {

	private static final long serialVersionUID = 2671596450910114543L;

	private LoginData data = new LoginData();
	private boolean crypted = false;

	public CommandLogin(String IMEI, String UserName, String Password, int ProgramCodeVersion) throws Exception {
		// User name and password are kept only in their renameStr form; the IMEI and version are
		// stored unchanged.
		this.data.UserName = Translate.renameStr(UserName);
		this.data.Password = Translate.renameStr(Password);
		this.data.IMEI = IMEI;
		this.data.ProgramCodeVersion = ProgramCodeVersion;
		this.crypted = true;
	}

	@Override
	public CommandType getType() {
		return CommandType.LOGIN;
	}

	@Override
	public Object getData() throws Exception {

		// The flag is cleared on the first read, but every call returns the same LoginData.
		if (crypted) {
			this.crypted = false;
		}
		return this.data;
	}

	@Override
	public void setData(Object data) throws Exception {
	}

	@Override
	public void addData(Object item) throws Exception {
	}
}
