/*
 * Runs a line-based text session with a tracking server over one TCP socket and turns the replies
 * into command objects. Connect opens the socket, reads past the server greeting, sends "device"
 * and logs in. After that, ExecuteCommand, the trip methods and the map download each send one
 * request and read the reply until the end of that reply, which is usually a lone "." line. All of
 * them share the same socket, reader and writer, so each call must finish reading its reply before
 * the next one starts. Exit ends the session.
 */
package hr.draralia.skytrack.protocol.text;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import hr.draralia.skytrack.java.SimpleCrypto;
import hr.draralia.skytrack.java.maintenance.ByteTransfer;
import hr.draralia.skytrack.java.maintenance.MD5Checksum;
import hr.draralia.skytrack.java.maintenance.PercentObject;
import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.Translate;
import hr.draralia.skytrack.java.protocol.commands.CarDetailData;
import hr.draralia.skytrack.java.protocol.commands.CarDetailDataDriver;
import hr.draralia.skytrack.java.protocol.commands.CarDetailDataTemperature;
import hr.draralia.skytrack.java.protocol.commands.CarGroupsData;
import hr.draralia.skytrack.java.protocol.commands.CommandCarDetail;
import hr.draralia.skytrack.java.protocol.commands.CommandCarGroups;
import hr.draralia.skytrack.java.protocol.commands.CommandMapList;
import hr.draralia.skytrack.java.protocol.commands.CommandObjectDetail;
import hr.draralia.skytrack.java.protocol.commands.CommandSingleTrip;
import hr.draralia.skytrack.java.protocol.commands.ObjectDetailData;
import hr.draralia.skytrack.pm.DatabaseOP;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Protocol {


	/**
	 * Created by ConnectTry and used by every request method. They stay null until Connect has
	 * run, so each request needs a successful Connect first.
	 */
	Socket socket;
	BufferedReader input;
	PrintWriter output;
	
	long lastMessageTime;

	DatabaseOP db;
	SharedPreferences pref;
	String mIP;
	int mPort;
	String iMEI;
	String mUserName;
	String mPassword;
	/**
	 * Only stores the settings; no network traffic happens until Connect is called.
	 */
	public Protocol(DatabaseOP db,SharedPreferences pref,String IP,int Port,String IMEI,String UserName,String Password)
	{
		lastMessageTime=System.currentTimeMillis();
		this.db=db;
		this.pref=pref;
		mIP=IP;
		mPort=Port;
		iMEI=IMEI;
		mUserName=UserName;
		mPassword=Password;
	}
	
	/**
	 * The loop runs once, so only one attempt is made. A failed attempt closes its socket and its
	 * error is passed on, so a returned time means the connection succeeded.
	 */
	public long Connect() throws Exception
	{
		int ok=1;
		while (ok>0) {
			--ok;
		try {
			ConnectTry();
			break;
		} catch (Exception e1) {
			// a failed attempt closes its socket; the last one passes its error on to the caller
			if (socket!=null) socket.close();
			if (ok==0) throw e1;
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		}


		// The wall-clock time in milliseconds at the moment the login finished.
		return System.currentTimeMillis();
	}	
	
	private void ConnectTry() throws Exception
	{
		socket = new Socket(mIP, mPort);
		output = new PrintWriter(socket.getOutputStream(), true);
		input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		
		Thread.sleep(20);
		// skip the server greeting up to the terminating "."
		String st=input.readLine();
		 while(st !=null && st.compareTo(".")!=0) {
			 st=input.readLine();
	}
		// The order matters here: the greeting is read first, then "device" is sent, then Login
		// reads the next server line, so each reply line is read by the step that expects it.
		output.println("device");
		output.flush();
		Login(iMEI,mUserName,mPassword);
	}
	
	public void Exit() throws IOException
	{
		// a connect that opened no socket leaves nothing to end
		if (socket==null) return;
		// The exit line is written and flushed before the socket closes, so it leaves the buffer
		// first.
		output.println("exit");
		output.flush();
		socket.close();
	}
	
	private void Login(String IMEI , String UserName,String Password) throws Exception
	{
			// the first line from the server is read and ignored
			input.readLine();
		
		String	IV = SimpleCrypto.encrypt(Translate.renameStr(UserName));
		SimpleCrypto.decrypt(IV);

		// The line holds the IMEI, the user name, ".", the password and "." separated by spaces.
		// The user name and password go through Translate.renameStr and then SimpleCrypto.encrypt;
		// the IMEI goes only through encrypt.
		String command=SimpleCrypto.encrypt(IMEI) + " " + SimpleCrypto.encrypt(Translate.renameStr(UserName))  + " . " + SimpleCrypto.encrypt(Translate.renameStr(Password)) + " .";
		// the credentials are sent once; a "login:403" answer refuses them
		output.println(command);
		output.flush();
		// If the server closes the stream here, readLine returns null and startsWith throws, so
		// Connect still fails.
		if (input.readLine().startsWith("login:403")) throw new Exception("login:403");
	}
	
	
	/**
	 * The reader methods fill the object they are given, so the result is the argument itself. A
	 * type without a case in the switch comes back unchanged, and nothing is sent to the server.
	 */
	public Command ExecuteCommand(Command cd) throws Exception
	{
		switch(cd.getType())
		{
		case CAR_GROUPS:
			cd=this.ExecuteCarGroups(cd);
			break;
		case CAR_DETAIL:
			cd=this.ExecuteCarDetail(cd);
			break;
		case OBJECT_DETAIL:
			cd=this.ExecuteObjectDetail(cd);
			break;
		case MAP_LIST:
			cd=this.ExecuteMapList(cd);
			break;
		}
		return cd;
	}
	
	public boolean ExecuteDownloadMapCommand(String mapName,PercentObject po) throws Exception
	{
		File sdCard = Environment.getExternalStorageDirectory();

		String ft = "/Northwind/maps";

		File dir = new File (sdCard.getAbsolutePath() + ft);
		File file = new File(dir,mapName);
		boolean FileOK=false;
		// Canonical paths resolve "..": for example, a map name of "../x" resolves outside the
		// maps folder and returns false before any request is sent, while "a.map" passes.
		if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
		{
			return FileOK;
		}
		InputStream ins=socket.getInputStream();
		output.println("download map " + mapName);
        output.flush();
        // The reply header is two lines: the size in bytes, then a checksum string. The client
        // then sends "data", and the file bytes are read from the raw socket stream ins.
        String m=input.readLine();
        long size=Long.parseLong(m);
        String checksum=input.readLine();
        output.println("data");
        output.flush();
        ByteTransfer.toFile(ins, file, true, po);
        // All three checks must hold. For example, an announced size of 1048576 with a file of
        // 1048575 bytes gives false. The checksum comparison is an exact, case-sensitive string
        // match.
        if (file.exists() && file.length()==size && checksum.compareTo(MD5Checksum.getMD5Checksum(file))==0)
        {
        	FileOK=true;
        }
        
        	return FileOK;
        	
	}
	
	/**
	 * Sends "car trip <id> v2" and logs the first reply line. It then sends "data" and loops while
	 * the server line equals "data0", "data1" and so on. Each such line is echoed back, after
	 * which a binary block is read from the raw stream into setData. For example, the server lines
	 * "data0", "data1", "." give two blocks, and "." ends the loop.
	 */
	public CommandSingleTrip Command_GetTripold(String CarID) throws Exception
	{
		int ok=1;
		InputStream ins=socket.getInputStream();
		CommandSingleTrip cst=null;
		while (ok>0)
		{
			
			cst=null;
          try
          {
        	  output.println("car trip " + CarID + " v2");
        		 output.flush();
        		 String m=input.readLine();
        		 Log.i("SKY", m);
        		 output.println("data");
        		 output.flush();
        		 m=input.readLine();
        		 Log.i("SKY", m);
        		 // A non-numeric CarID throws here after the request has already been sent. With
        		 // ok starting at 1, the catch rethrows every exception on the first attempt.
        		 cst=new CommandSingleTrip(Integer.parseInt(CarID));
        		 int petlja=0;
        		  while (m.compareTo("data" + petlja)==0)
        		  {
        			  output.println("data" + petlja);
        			  ++petlja;
        			  output.flush();
        			  ByteBuffer bb=ByteTransfer.toByteBuffer(ins);
        			  cst.setData(bb);
        			  m=input.readLine();
              		  Log.i("SKY", m);
        		  }
				
        		  Log.i("SKY", m);
        		  ok=0;
          }
          catch (Exception e)
          {
        	   --ok;
	           if (ok==0) throw e;
          }
		}
		return cst;
	}
	
	
	/**
	 * Each reply line up to a lone "." goes through SimpleCrypto.decryptToByte and is appended
	 * with addData. The client answers "data" to ask for the next line. For example, the lines A,
	 * B, "." give two addData calls and two "data" replies.
	 */
	public CommandSingleTrip Command_GetTrip(String CarID) throws Exception
	{
		int ok=1;
		CommandSingleTrip cst=null;
		while (ok>0)
		{
			
			cst=null;
          try
          {
        	  output.println("car trip2 " + CarID + " v2");
        		 output.flush();
        		 String m=input.readLine();
        		 
        		 cst=new CommandSingleTrip(Integer.parseInt(CarID));
        		  // If the stream ends, readLine returns null and compareTo throws, so the call
        		  // fails instead of returning a partial trip.
        		  while (m.compareTo(".")!=0)
        		  {
        			  
        			  byte[] bb=SimpleCrypto.decryptToByte(m);
        			  cst.addData(bb);
        			  Log.i("SKY", m);
        			  output.println("data");
            		  output.flush();
            		  m=input.readLine();
        		  }
        		  Log.i("SKY", m);
        		  
        		  ok=0;
          }
          catch (Exception e)
          {
        	   --ok;
	           if (ok==0) throw e;
          }
		}
		return cst;
	}	
	
	/**
	 * Works like Command_GetTrip but sends "car trip3 <id> <date> v1". The date is passed on
	 * exactly as given and is not checked here.
	 */
	public CommandSingleTrip Command_GetTripDate(String CarID,String date) throws Exception
	{
		int ok=1;
		CommandSingleTrip cst=null;
		while (ok>0)
		{
			
			cst=null;
          try
          {
        	  output.println("car trip3 " + CarID + " " + date + " v1");
        		 output.flush();
        		 String m=input.readLine();
        		 
        		 cst=new CommandSingleTrip(Integer.parseInt(CarID));
        		  while (m.compareTo(".")!=0)
        		  {
        			  
        			  byte[] bb=SimpleCrypto.decryptToByte(m);
        			  cst.addData(bb);
        			  Log.i("SKY", m);
        			  output.println("data");
            		  output.flush();
            		  m=input.readLine();
        		  }
        		  Log.i("SKY", m);
        		  
        		  ok=0;
          }
          catch (Exception e)
          {
        	   --ok;
	           if (ok==0) throw e;
          }
		}
		return cst;
	}	
	
	/**
	 * Each object is two lines: "<int> <int> <float> <float>", then its name. For example, "12 3
	 * 45.8 15.9" followed by "Depot" gives ObjectDetailData(12, 3, "Depot", …, 45.8, 15.9, …). The
	 * other fields are fixed defaults: 0, empty strings, 50 and false.
	 */
	private Command ExecuteObjectDetail(Command cd) throws Exception
	{
		 CommandObjectDetail commandObjectDetail=(CommandObjectDetail)cd;
		output.println("object list");
		output.flush();
		String st=input.readLine();
		// the object count line is only validated, not used
		Integer.parseInt(st);
		Thread.sleep(1);
		st=input.readLine();
		while(st!=null && st.compareTo(".")!=0)
		{
			String[] values=st.split(" ");
			String name=input.readLine();
			ObjectDetailData d=new ObjectDetailData(Integer.parseInt(values[0]),Integer.parseInt(values[1]),name,0,"",Float.parseFloat(values[2]),Float.parseFloat(values[3]),50,"","","","","",false);
			commandObjectDetail.addData(d);
			st=input.readLine();
		}
		
	return commandObjectDetail;
	}
	/**
	 * Each group is two lines: "<id> <int>", then its name. For example, "5 2" followed by
	 * "Trucks" gives CarGroupsData(5, "Trucks", 2, "C"). The "C" is always fixed.
	 */
	private Command ExecuteCarGroups(Command cd) throws Exception
	{
		 CommandCarGroups commandCarGroups=(CommandCarGroups)cd;
		output.println("car groups");
		output.flush();
		String st=input.readLine();
		while(st!=null && st.compareTo(".")!=0)
		{
			String[] values=st.split(" ");
			String name=input.readLine();
			CarGroupsData d=new CarGroupsData(Integer.parseInt(values[0]),name,Integer.parseInt(values[1]),"C");
			commandCarGroups.addData(d);
			st=input.readLine();
		}

		return cd;
	}
	
/**
 * Every line before "." is one map name, stored exactly as read. An empty list is just ".", which
 * adds nothing.
 */
private Command ExecuteMapList(Command cd) throws Exception
{
	 CommandMapList commandMapList=(CommandMapList)cd;
	output.println("map list");
	output.flush();
	String st=input.readLine();
	while(st!=null && st.compareTo(".")!=0)
	{
		commandMapList.addData(st);
		st=input.readLine();
	}

	return cd;
}

/**
 * Scans every row of dbgroups and keeps each id whose preference "G"+id is true; a missing key
 * counts as false. For example, groups 3, 7 and 9 with G3 and G9 set give "3,9". If no group is
 * set, the result is "".
 */
public String GetVisibleCarGroups()
{
	
	 Cursor result=db.getReadableDatabase().rawQuery( "select * from dbgroups",null);
     String r="";
	 if (result.moveToFirst())
     {
         do
         {
        	 int group=result.getInt(result.getColumnIndex("DBGroupID"));
        	 if (pref.getBoolean("G"+group, false))
        	 {
        		if (r.compareTo("")!=0) r=r+",";
        		r=r+group;
        	 }
         } while (result.moveToNext());
     }
	 result.close();
	return r;
}

/**
 * Builds "car detail <groups>" and adds "b" for drivers and "t" for temperatures. For example,
 * groups "3,9" with both flags give "car detail 3,9 bt". With no visible groups, the line ends in
 * "car detail ".
 */
private Command ExecuteCarDetail(Command cd) throws Exception
{
	
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	CommandCarDetail commandCarDetail=(CommandCarDetail)cd;
	 String groups=this.GetVisibleCarGroups();
	 String command="car detail " + groups;
	
	 String flags="";
     if (commandCarDetail.isGetDrivers()) flags=flags+"b";
     if (commandCarDetail.isGetTemperatures()) flags=flags+"t";
     if (flags.length()>0) command=command+" " + flags;
	output.println(command);
	output.flush();
	
	
	String st=input.readLine();
	// A car starts with a header of at least six space-separated fields: three ints, three floats
	// passed to AddMoveData, and an optional seventh field for the icon. Then comes a date line in
	// the sdf format, then the name line. A header with fewer than six fields stops parsing.
	while(st!=null && st.compareTo(".")!=0)
	{
		String[] values=st.split(" ");
		if (values.length<6) break;
		String date=input.readLine();
		Date parsedDate=sdf.parse(date);
		String CarName=Translate.renameStr_r(input.readLine());
		String CarIcon="0";
		if (values.length>6) CarIcon=values[6];
		
		CarDetailData car=new CarDetailData(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]),CarName, CarIcon, "", "");
		car.AddMoveData(Float.parseFloat(values[3]),	 Float.parseFloat(values[4]),Float.parseFloat(values[5]),  parsedDate);
		
		commandCarDetail.addData(car);
		// Each branch reads the line after the name ahead of time. Driver entries are pairs of
		// lines: "b <name>", then a time line whose first two characters are dropped. Temperature
		// entries are triples: "t <name>", then a time line and a value line, each with its first
		// two characters dropped. The first line that fits neither kind ends the block and stays
		// in st as the next header or ".". This is why the outer loop does not read a new line at
		// its bottom.
		if (commandCarDetail.isGetDrivers())
		{
			st=input.readLine();
			while(st.startsWith("b "))
			{
				String dname=Translate.renameStr_r(st.substring(2));
				st=input.readLine();
				String time=st.substring(2);
				parsedDate=sdf.parse(time);
				st=input.readLine();
				CarDetailDataDriver d=new CarDetailDataDriver(dname, parsedDate);
				car.Drivers.add(d);
			}
			if (commandCarDetail.isGetTemperatures())
			{
				while(st.startsWith("t "))
				{
					String dname=Translate.renameStr_r(st.substring(2));
					st=input.readLine();
					String time=st.substring(2);
					parsedDate=sdf.parse(time);
					st=input.readLine();
					String value=st.substring(2);
					
					CarDetailDataTemperature t=new CarDetailDataTemperature(dname, Float.parseFloat(value), parsedDate);
					car.Temperatures.add(t);
					st=input.readLine();
				}
			}
		}
		else if (commandCarDetail.isGetTemperatures())
		{
			st=input.readLine();
			while(st.startsWith("t "))
			{
				String dname=Translate.renameStr_r(st.substring(2));
				st=input.readLine();
				String time=st.substring(2);
				parsedDate=sdf.parse(time);
				st=input.readLine();
				String value=st.substring(2);
				
				CarDetailDataTemperature t=new CarDetailDataTemperature(dname, Float.parseFloat(value), parsedDate);
				car.Temperatures.add(t);
				st=input.readLine();
			}
		}
		else
		{
			// With no extra blocks requested, the next line is the next car header or the closing
			// ".".
			st=input.readLine();
		}
		
	}
	
	
return commandCarDetail;
}


}
