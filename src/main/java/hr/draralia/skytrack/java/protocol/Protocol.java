package hr.draralia.skytrack.java.protocol;

import hr.draralia.skytrack.java.protocol.commands.CommandExit;
import hr.draralia.skytrack.java.protocol.commands.CommandLogin;
import hr.draralia.skytrack.java.protocol.commands.CommandLoginResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Protocol class used to connect/login to GeoSkyTrackServer.
 * 
 * 
 */
public class Protocol {
	ObjectInput in;

	ObjectOutput out;

	Socket s;

	long lastMessageTime = System.currentTimeMillis();

	/**
	 * Used to store IP address
	 */
	String mIP;

	/**
	 * Used to store Port
	 */
	int mPort;

	/**
	 * Used to store IMEI
	 */
	String iMEI;

	/**
	 * Used to store Username
	 */
	String mUserName;

	/**
	 * Used to store Password
	 */
	String mPassword;

	/**
	 * Used to set parameters before login
	 * 
	 * 
	 * 
	 */

	public Protocol(String mIP, int mPort, String iMEI, String mUserName,
			String mPassword) {

		this.mIP = mIP;
		this.mPort = mPort;
		this.iMEI = iMEI;
		this.mUserName = mUserName;
		this.mPassword = mPassword;

	}

	/**
	 * Used to connect to GeoSkyTrack server. 
	 * @return Date GMT when Connected to Server.
	 * @throws Exception
	 *             the error of the last try when all tries failed.
	 */

	public long Connect() throws Exception {

		int n = 0;
		int max = 20;
		boolean stop = false;

		while (n < max && stop == false) {
			n++;

			try {
				
				ConnectTry();
				stop = true;
			} catch (Exception e) {
				if (s != null)
					s.close();
				if (n == max)
					throw e;
				try {
					Thread.sleep(20);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw e;
				}
			}

		}

		return System.currentTimeMillis();
	}

	private void ConnectTry() throws Exception {

		s = new Socket(mIP, mPort);
		Thread.sleep(20);

		OutputStream outputStream = s.getOutputStream();
		PrintWriter outputpr = new PrintWriter(outputStream, true);
		BufferedReader inputb = new BufferedReader(new InputStreamReader(s
				.getInputStream()));
		Thread.sleep(20);

		// skip the server greeting up to the "." line
		String st = inputb.readLine();
		while (st != null && st.compareTo(".") != 0) {

			st = inputb.readLine();
		}

		outputpr.print("device");
		outputpr.flush();

		Login(iMEI, mUserName, mPassword);

	}

	private void Login(String IMEI, String mUserName, String mPassword)
			throws Exception
				 {
		out = new ObjectOutputStream(s.getOutputStream());
		in = new ObjectInputStream(s.getInputStream());
		Thread.sleep(20);
		CommandLoginResponse lr;
		CommandLogin cl = new CommandLogin(IMEI, mUserName, mPassword, 1);

		out.writeObject(cl);
		out.flush();
		lr = (CommandLoginResponse) in.readObject();
		Thread.sleep(20);
		if (!((Boolean) lr.getData()))
			throw new Exception("login refused");

	}

	private void Login2(String IMEI, String mUserName, String mPassword)
			throws Exception {

		out = new ObjectOutputStream(s.getOutputStream());
		in = new ObjectInputStream(s.getInputStream());
		Thread.sleep(20);
		CommandLoginResponse lr;
		CommandLogin cl = new CommandLogin(IMEI, mUserName, mPassword, 1);

		out.writeObject(cl);
		out.flush();
		lr = (CommandLoginResponse) in.readObject();
		Thread.sleep(20);
		if (!((Boolean) lr.getData()))
			throw new Exception("login refused");

	}

	/**
	 * Used to send command to GeoSkyTrack server.
	 * 
	 * @param c
	 *            instance of any Command implementation.
	 * @return Date GMT when Command send to Server.
	 * @throws Exception
	 *             throws Exception.
	 * @see Protocol#Protocol( mIP, mPort, iMEI, mUserName, mPassword)
	 */

	public long WriteCommand(Command c) throws Exception {
		out.writeObject(c);
		out.flush();

		return System.currentTimeMillis();
	}

	/**
	 * Used to read response written to GeoSkyTrack server when GeoSkyTrack
	 * server recive Command.
	 * 
	 * @return Command instance.
	 * @throws Exception
	 *             throws Exception.
	 * 
	 */
	public Command ReadCommand() throws Exception {
		return (Command) in.readObject();
	}

	

	/**
	 * Used to exit from GeoSkyTrack server.
	 * 
	 * 
	 * @throws Exception
	 *             throws Exception.
	 * @see Protocol#Protocol( mIP, mPort, iMEI, mUserName, mPassword).
	 */

	public void Exit() throws Exception {
		try {
			WriteCommand(new CommandExit());
		} finally {
			s.close();
		}
	}
}
