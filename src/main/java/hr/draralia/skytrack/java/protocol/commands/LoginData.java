/*
 * Holds the login fields: IMEI, user name, password and program code version. CommandLogin
 * overwrites all of them.
 */
package hr.draralia.skytrack.java.protocol.commands;

import java.io.Serializable;

public class LoginData implements Serializable {

	private static final long serialVersionUID = -6309722712168489376L;

	public String IMEI = "***************";
	public String UserName = "";
	public String Password = "";	
	public int ProgramCodeVersion = 0;
}
