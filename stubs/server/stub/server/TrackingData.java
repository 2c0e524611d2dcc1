/*
 * Stand-in for the tracking server (which can't be had here): the data that it serves, read from
 * its data file, one record a line, fields split by single spaces, the last field the rest of the
 * line; # starts a comment. A move's day is counted from today (0 today, -1 yesterday).
 */
package stub.server;

import hr.draralia.skytrack.java.protocol.Translate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackingData {
	/** user name password */
	public static final String USER = "user";
	/** group id parent_id name */
	public static final String GROUP = "group";
	/** car id group type icon longitude latitude speed yyyy-MM-dd HH:mm:ss.SSS name */
	public static final String CAR = "car";
	/** driver car_id yyyy-MM-dd HH:mm:ss.SSS name */
	public static final String DRIVER = "driver";
	/** temp car_id yyyy-MM-dd HH:mm:ss.SSS value name */
	public static final String TEMP = "temp";
	/** object id group longitude latitude name */
	public static final String OBJECT = "object";
	/** move car_id day HH:mm:ss longitude latitude speed */
	public static final String MOVE = "move";

	/** Bytes of one move record. */
	public static final int RECORD = 20;

	private static final String[] KINDS = { USER, GROUP, CAR, DRIVER, TEMP, OBJECT, MOVE };
	private static final int[] FIELDS = { 3, 4, 11, 5, 6, 6, 7 };

	private final Map<String, List<String[]>> rows = new HashMap<String, List<String[]>>();

	public static TrackingData load(File file) throws IOException {
		TrackingData data = new TrackingData();
		for (int i = 0; i < KINDS.length; i++) {
			data.rows.put(KINDS[i], new ArrayList<String[]>());
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				for (int i = 0; i < KINDS.length; i++) {
					if (line.startsWith(KINDS[i] + " ")) {
						data.rows.get(KINDS[i]).add(line.split(" ", FIELDS[i]));
					}
				}
			}
		} finally {
			in.close();
		}
		return data;
	}

	public List<String[]> get(String kind) {
		return rows.get(kind);
	}

	/** The rows of the given kind whose field at index holds value. */
	public List<String[]> get(String kind, int index, String value) {
		List<String[]> result = new ArrayList<String[]>();
		for (String[] row : rows.get(kind)) {
			if (row[index].equals(value)) {
				result.add(row);
			}
		}
		return result;
	}

	/** User name and password as the clients send them, through Translate.renameStr. */
	public boolean checkUser(String userName, String password) {
		for (String[] user : rows.get(USER)) {
			if (Translate.renameStr(user[1]).equals(userName) && Translate.renameStr(user[2]).equals(password)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The car's moves on the day (yyyy-MM-dd) in the data file's order, each as CommandSingleTrip reads it:
	 * time (long), longitude (float), latitude (float), speed (int), big-endian.
	 */
	public byte[] moves(String carId, String day) throws Exception {
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<String[]> moves = get(MOVE, 1, carId);
		ByteBuffer bb = ByteBuffer.allocate(RECORD * moves.size());
		for (String[] move : moves) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(move[2]));
			String moveDay = dayFormat.format(c.getTime());
			if (moveDay.equals(day)) {
				bb.putLong(timeFormat.parse(moveDay + " " + move[3]).getTime());
				bb.putFloat(Float.parseFloat(move[4]));
				bb.putFloat(Float.parseFloat(move[5]));
				bb.putInt(Integer.parseInt(move[6]));
			}
		}
		byte[] result = new byte[bb.position()];
		bb.rewind();
		bb.get(result);
		return result;
	}
}
