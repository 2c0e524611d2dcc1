/*
 * Stand-in for the tracking server, which can't be had here: it serves the data file and the maps
 * folder to both clients of the app on one port, the text protocol of
 * hr.draralia.skytrack.protocol.text.Protocol and the serialized Commands of
 * hr.draralia.skytrack.java.protocol.Protocol, told apart by what follows "device".
 * Start: TrackingServer <data file> <maps folder> [port, 20015 by default].
 */
package stub.server;

import hr.draralia.skytrack.java.SimpleCrypto;
import hr.draralia.skytrack.java.maintenance.ByteTransfer;
import hr.draralia.skytrack.java.maintenance.MD5Checksum;
import hr.draralia.skytrack.java.protocol.Command;
import hr.draralia.skytrack.java.protocol.Translate;
import hr.draralia.skytrack.java.protocol.commands.CarDetailData;
import hr.draralia.skytrack.java.protocol.commands.CarDetailDataDriver;
import hr.draralia.skytrack.java.protocol.commands.CarDetailDataTemperature;
import hr.draralia.skytrack.java.protocol.commands.CarGroupsData;
import hr.draralia.skytrack.java.protocol.commands.CommandCarDetail;
import hr.draralia.skytrack.java.protocol.commands.CommandLoginResponse;
import hr.draralia.skytrack.java.protocol.commands.LoginData;
import hr.draralia.skytrack.java.protocol.commands.ObjectDetailData;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TrackingServer {
	/** Bytes of the move records that a trip line or block carries. */
	private static final int CHUNK = 4 * TrackingData.RECORD;

	private final File dataFile;
	private final File mapsFolder;
	private final ServerSocket serverSocket;

	public TrackingServer(File dataFile, File mapsFolder, int port) throws IOException {
		this.dataFile = dataFile;
		this.mapsFolder = mapsFolder;
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 20015;
		TrackingServer server = new TrackingServer(new File(args[0]), new File(args[1]), port);
		System.out.println("tracking server stand-in on 127.0.0.1:" + server.getPort());
		server.accept();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Serves on a background thread until close. */
	public void start() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							serve(socket);
						} catch (Exception e) {
							// the client went away or broke the protocol
						} finally {
							try {
								socket.close();
							} catch (IOException e) {
							}
						}
					}
				});
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) throws Exception {
		InputStream rawIn = socket.getInputStream();
		OutputStream rawOut = socket.getOutputStream();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(rawOut, "UTF-8"), true);
		out.println("SkyTrack tracking server stand-in");
		out.println(".");
		byte[] mode = new byte[6];
		new DataInputStream(rawIn).readFully(mode);
		if (!new String(mode, "UTF-8").equals("device")) {
			return;
		}
		int next = rawIn.read();
		if (next == '\r') {
			next = rawIn.read();
		}
		if (next == '\n') {
			serveText(socket, rawIn, out);
		} else if (next >= 0) {
			PushbackInputStream in = new PushbackInputStream(rawIn, 1);
			in.unread(next);
			serveObjects(in, rawOut);
		}
	}

	private void serveText(Socket socket, InputStream rawIn, PrintWriter out) throws Exception {
		OutputStream rawOut = socket.getOutputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(rawIn, "UTF-8"));
		out.println("login");
		// <imei> <user> . <password> . with each field encrypted
		String[] login = in.readLine().split(" ");
		if (login.length < 4 || !load().checkUser(SimpleCrypto.decrypt(login[1]), SimpleCrypto.decrypt(login[3]))) {
			out.println("login:403");
			// end of stream for the client; what it still sends is read, so that the close is no reset
			socket.shutdownOutput();
			socket.setSoTimeout(10000);
			while (in.read() >= 0) {
			}
			return;
		}
		out.println("login:200");
		String line;
		while ((line = in.readLine()) != null && !line.equals("exit")) {
			TrackingData data = load();
			String[] words = line.split(" ");
			if (line.equals("car groups")) {
				for (String[] group : data.get(TrackingData.GROUP)) {
					out.println(group[1] + " " + group[2]);
					out.println(Translate.renameStr(group[3]));
				}
				out.println(".");
			} else if (line.equals("object list")) {
				List<String[]> objects = data.get(TrackingData.OBJECT);
				out.println(objects.size());
				for (String[] object : objects) {
					out.println(object[1] + " " + object[2] + " " + object[3] + " " + object[4]);
					out.println(Translate.renameStr(object[5]));
				}
				out.println(".");
			} else if (line.equals("map list")) {
				for (String name : mapNames()) {
					out.println(name);
				}
				out.println(".");
			} else if (line.startsWith("car detail ")) {
				sendCarDetail(data, line.substring("car detail ".length()), out);
			} else if (words[0].equals("car") && words.length > 2 && words[1].startsWith("trip")) {
				String day = words[1].equals("trip3") ? words[3] : new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				byte[] moves = data.moves(words[2], day);
				if (words[1].equals("trip")) {
					sendTripBlocks(moves, in, rawOut, out);
				} else {
					sendTripLines(moves, in, out);
				}
			} else if (line.startsWith("download map ")) {
				sendMap(line.substring("download map ".length()), in, rawOut, out);
			} else {
				out.println("unknown command");
			}
		}
	}

	/** "<groups>[ <flags>]": the cars of the listed groups; flag b adds drivers, t temperatures. */
	private void sendCarDetail(TrackingData data, String request, PrintWriter out) {
		int space = request.indexOf(' ');
		List<String> groups = Arrays.asList((space < 0 ? request : request.substring(0, space)).split(","));
		String flags = space < 0 ? "" : request.substring(space + 1);
		for (String[] car : data.get(TrackingData.CAR)) {
			if (!groups.contains(car[2])) {
				continue;
			}
			out.println(car[1] + " " + car[2] + " " + car[3] + " " + car[5] + " " + car[6] + " " + car[7] + " " + car[4]);
			out.println(car[8] + " " + car[9]);
			out.println(Translate.renameStr(car[10]));
			if (flags.contains("b")) {
				for (String[] driver : data.get(TrackingData.DRIVER, 1, car[1])) {
					out.println("b " + Translate.renameStr(driver[4]));
					out.println("d " + driver[2] + " " + driver[3]);
				}
			}
			if (flags.contains("t")) {
				for (String[] temp : data.get(TrackingData.TEMP, 1, car[1])) {
					out.println("t " + Translate.renameStr(temp[5]));
					out.println("d " + temp[2] + " " + temp[3]);
					out.println("v " + temp[4]);
				}
			}
		}
		out.println(".");
	}

	/** One encrypted line a chunk, each answered by "data", then ".". */
	private void sendTripLines(byte[] moves, BufferedReader in, PrintWriter out) throws Exception {
		for (int start = 0; start < moves.length; start += CHUNK) {
			out.println(SimpleCrypto.encrypt(Arrays.copyOfRange(moves, start, Math.min(moves.length, start + CHUNK))));
			if (!"data".equals(in.readLine())) {
				return;
			}
		}
		out.println(".");
	}

	/** The record count; after "data", blocks announced data0, data1, ..., each sent once echoed; then ".". */
	private void sendTripBlocks(byte[] moves, BufferedReader in, OutputStream rawOut, PrintWriter out) throws Exception {
		out.println(moves.length / TrackingData.RECORD);
		if (!"data".equals(in.readLine())) {
			return;
		}
		int block = 0;
		for (int start = 0; start < moves.length; start += CHUNK) {
			out.println("data" + block);
			if (!("data" + block).equals(in.readLine())) {
				return;
			}
			ByteTransfer.toStream(Arrays.copyOfRange(moves, start, Math.min(moves.length, start + CHUNK)), rawOut);
			block++;
		}
		out.println(".");
	}

	/** Size, MD5 and, after "data", the file as one block; a name not in the maps folder gets "error". */
	private void sendMap(String name, BufferedReader in, OutputStream rawOut, PrintWriter out) throws Exception {
		if (!mapNames().contains(name)) {
			out.println("error");
			return;
		}
		File map = new File(mapsFolder, name);
		out.println(map.length());
		out.println(MD5Checksum.getMD5Checksum(map));
		if ("data".equals(in.readLine())) {
			ByteTransfer.toStream(Files.readAllBytes(map.toPath()), rawOut);
		}
	}

	private List<String> mapNames() {
		List<String> names = new ArrayList<String>();
		File[] files = mapsFolder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					names.add(file.getName());
				}
			}
		}
		Collections.sort(names);
		return names;
	}

	private void serveObjects(InputStream rawIn, OutputStream rawOut) throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(rawOut);
		out.flush();
		ObjectInputStream in = new ObjectInputStream(rawIn);
		boolean loggedIn = false;
		while (true) {
			Command command = (Command) in.readObject();
			TrackingData data = load();
			switch (command.getType()) {
			case LOGIN:
				LoginData login = (LoginData) command.getData();
				loggedIn = data.checkUser(login.UserName, login.Password);
				command = new CommandLoginResponse(loggedIn);
				break;
			case CAR_GROUPS:
				for (String[] group : data.get(TrackingData.GROUP)) {
					command.addData(new CarGroupsData(Integer.parseInt(group[1]), Translate.renameStr(group[3]), Integer.parseInt(group[2]), "C"));
				}
				break;
			case CAR_DETAIL:
				addCarDetail(data, (CommandCarDetail) command);
				break;
			case OBJECT_DETAIL:
				for (String[] o : data.get(TrackingData.OBJECT)) {
					command.addData(new ObjectDetailData(Integer.parseInt(o[1]), Integer.parseInt(o[2]), Translate.renameStr(o[5]), 0, "", Float.valueOf(o[3]), Float.valueOf(o[4]), 50, "", "", "", "", "", false));
				}
				break;
			case MAP_LIST:
				for (String name : mapNames()) {
					command.addData(name);
				}
				break;
			default:
				return;
			}
			out.writeObject(command);
			out.reset();
			out.flush();
			if (!loggedIn) {
				return;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void addCarDetail(TrackingData data, CommandCarDetail command) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		List<Integer> groups = new ArrayList<Integer>((List<Integer>) command.getData());
		for (String[] car : data.get(TrackingData.CAR)) {
			if (!groups.contains(Integer.valueOf(car[2]))) {
				continue;
			}
			CarDetailData detail = new CarDetailData(Integer.parseInt(car[1]), Integer.parseInt(car[2]), Integer.parseInt(car[3]), Translate.renameStr(car[10]), car[4], "", "");
			detail.AddMoveData(Float.valueOf(car[5]), Float.valueOf(car[6]), Float.valueOf(car[7]), sdf.parse(car[8] + " " + car[9]));
			if (command.isGetDrivers()) {
				for (String[] driver : data.get(TrackingData.DRIVER, 1, car[1])) {
					detail.Drivers.add(new CarDetailDataDriver(Translate.renameStr(driver[4]), sdf.parse(driver[2] + " " + driver[3])));
				}
			}
			if (command.isGetTemperatures()) {
				for (String[] temp : data.get(TrackingData.TEMP, 1, car[1])) {
					detail.Temperatures.add(new CarDetailDataTemperature(Translate.renameStr(temp[5]), Float.valueOf(temp[4]), sdf.parse(temp[2] + " " + temp[3])));
				}
			}
			command.addData(detail);
		}
	}

	private TrackingData load() throws IOException {
		return TrackingData.load(dataFile);
	}
}
