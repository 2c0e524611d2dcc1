package hr.draralia.skytrack.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import hr.draralia.skytrack.java.maintenance.MD5Checksum;
import hr.draralia.skytrack.java.maintenance.PercentEvent;
import hr.draralia.skytrack.java.maintenance.PercentListener;
import hr.draralia.skytrack.java.maintenance.PercentObject;
import hr.draralia.skytrack.java.protocol.commands.CarDetailData;
import hr.draralia.skytrack.java.protocol.commands.CarGroupsData;
import hr.draralia.skytrack.java.protocol.commands.CarTripData;
import hr.draralia.skytrack.java.protocol.commands.CommandCarDetail;
import hr.draralia.skytrack.java.protocol.commands.CommandCarGroups;
import hr.draralia.skytrack.java.protocol.commands.CommandMapList;
import hr.draralia.skytrack.java.protocol.commands.CommandObjectDetail;
import hr.draralia.skytrack.java.protocol.commands.MoveData;
import hr.draralia.skytrack.java.protocol.commands.ObjectDetailData;
import hr.draralia.skytrack.protocol.text.Protocol;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	/**
	 * Made fresh for each test and closed in tearDown.
	 */
	private Fixture fixture;
	private DatabaseOP db;
	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		fixture = new Fixture();
		pref = Fixture.settings();
		db = new DatabaseOP(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		fixture.close();
	}

	/**
	 * Every text-client connection uses the same host, port, device string and user; only the
	 * password varies. Connect() throws when the login is refused.
	 */
	private Protocol connect(String password) throws Exception {
		Protocol p = new Protocol(db, pref, "127.0.0.1", 20015, "IMEI", "demo", password);
		p.Connect();
		return p;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void loginThenGroupsObjectsAndMapList() throws Exception {
		Protocol p = connect("demo123");
		// getData() is cast to the expected list type; the @SuppressWarnings above covers that
		// unchecked cast.
		List<CarGroupsData> groups = (List<CarGroupsData>) p.ExecuteCommand(new CommandCarGroups()).getData();
		assertEquals(5, groups.size());
		assertEquals("Dostava -2-rnomerec", groups.get(1).DBGroupName);
		// The second group's parent is group 1.
		assertEquals(1, groups.get(1).ParentID);
		List<ObjectDetailData> objects = (List<ObjectDetailData>) p.ExecuteCommand(new CommandObjectDetail()).getData();
		assertEquals(3, objects.size());
		// Coordinates are floats, so they are compared within 0.00001.
		assertEquals(45.8130f, objects.get(0).ObjectY, 0.00001f);
		assertEquals("Skladi-7-te -2-rnomerec", objects.get(0).ObjectName);
		// The map list comes back as names in this exact order, three files.
		assertEquals(Arrays.asList("bih-v20261101.map", "hrv-v20261201.map", "slo-v20260601.map"), p.ExecuteCommand(new CommandMapList()).getData());
		p.Exit();
	}

	/**
	 * The timeout makes a refused login that blocks fail the test instead of stalling the run.
	 */
	@Test(timeout = 60000)
	public void wrongPasswordIsRefusedWithoutHanging() throws Exception {
		try {
			connect("wrong");
			fail("the text login is refused");
		} catch (Exception e) {
			// The two clients report a refusal differently: "login:403" from the text client and
			// "login refused" from the object one.
			assertEquals("login:403", e.getMessage());
		}
		try {
			new hr.draralia.skytrack.java.protocol.Protocol("127.0.0.1", 20015, "IMEI", "demo", "wrong").Connect();
			fail("the object login is refused");
		} catch (Exception e) {
			assertEquals("login refused", e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void carDetailOfVisibleGroupsWithAndWithoutDriversAndTemperatures() throws Exception {
		// After Fixture.groups(2, 5), the visible group list is expected to read "2,5".
		Fixture.groups(2, 5);
		Protocol p = connect("demo123");
		assertEquals("2,5", p.GetVisibleCarGroups());

		// With an empty id list and no flags set, four cars come back, each with empty driver and
		// temperature lists; the icon id is the string "0".
		List<CarDetailData> plain = (List<CarDetailData>) p.ExecuteCommand(new CommandCarDetail(new ArrayList<Integer>())).getData();
		assertEquals(4, plain.size());
		assertEquals("Kamion Đakovo", plain.get(1).CarName);
		assertEquals(45.8010f, plain.get(1).CarY, 0.00001f);
		assertEquals("0", plain.get(1).CarIconID);
		assertTrue(plain.get(1).Drivers.isEmpty() && plain.get(1).Temperatures.isEmpty());

		CommandCarDetail both = new CommandCarDetail(new ArrayList<Integer>());
		// With both flags set, the same four cars carry drivers and temperatures; car 1 has two
		// temperatures, the first -18.5.
		both.setGetDrivers();
		both.setGetTemperatures();
		List<CarDetailData> full = (List<CarDetailData>) p.ExecuteCommand(both).getData();
		assertEquals(4, full.size());
		assertEquals("Đuro Šimić", full.get(1).Drivers.get(0).DriverName);
		assertEquals(2, full.get(1).Temperatures.size());
		assertEquals(-18.5f, full.get(1).Temperatures.get(0).TemperatureValue, 0.001f);
		assertEquals("Skladište", full.get(2).Temperatures.get(0).TemperatureName);

		CommandCarDetail temperatures = new CommandCarDetail(new ArrayList<Integer>());
		// Only temperatures are requested here, so drivers stay empty while car 1's second
		// temperature reads 4.0.
		temperatures.setGetTemperatures();
		List<CarDetailData> warm = (List<CarDetailData>) p.ExecuteCommand(temperatures).getData();
		assertEquals(4, warm.size());
		assertTrue(warm.get(0).Drivers.isEmpty());
		assertEquals(4.0f, warm.get(1).Temperatures.get(1).TemperatureValue, 0.001f);
		p.Exit();
	}

	@Test
	public void tripsOfTodayAndOfADate() throws Exception {
		Protocol p = connect("demo123");
		// Today's trip for car 101 has five points.
		List<MoveData> today = ((CarTripData) p.Command_GetTrip("101").getData()).MoveData;
		assertEquals(5, today.size());
		assertEquals(15.91f, today.get(0).X, 0.00001f);
		assertEquals(38, today.get(1).Speed);
		Calendar c = Calendar.getInstance();
		// The date part is taken from the current clock, so the first point is expected at
		// 06:35:00 today.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " 06:35:00",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(today.get(0).Time));

		List<MoveData> old = ((CarTripData) p.Command_GetTripold("101").getData()).MoveData;
		assertEquals(5, old.size());
		assertEquals(45.815f, old.get(4).Y, 0.00001f);

		// Moving the calendar back one day gives yesterday's date as yyyy-MM-dd, for which car 101
		// has three points.
		c.add(Calendar.DAY_OF_MONTH, -1);
		List<MoveData> yesterday = ((CarTripData) p.Command_GetTripDate("101", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime())).getData()).MoveData;
		assertEquals(3, yesterday.size());
		assertEquals(60, yesterday.get(2).Speed);
		// A date without data gives an empty MoveData list rather than an error.
		assertTrue(((CarTripData) p.Command_GetTripDate("104", "2020-01-01").getData()).MoveData.isEmpty());
		p.Exit();
	}

	@Test
	public void mapDownloadWritesCheckedFileAndRefusesOtherFolders() throws Exception {
		File dir = Fixture.phoneMaps();
		Protocol p = connect("demo123");
		// A one-element array, so the anonymous listener can record the last percent it received.
		final int[] percent = { 0 };
		PercentObject po = new PercentObject();
		po.addPercentListener(new PercentListener() {
			public void percentChanged(EventObject event) {
				percent[0] = ((PercentEvent) event).getPercent();
			}
		});
		assertTrue(p.ExecuteDownloadMapCommand("hrv-v20261201.map", po));
		File map = new File(dir, "hrv-v20261201.map");
		// The downloaded file must match the served one by MD5 checksum, and the listener's last
		// value must be 100.
		assertEquals(MD5Checksum.getMD5Checksum(new File(Fixture.MAPS, "hrv-v20261201.map")), MD5Checksum.getMD5Checksum(map));
		assertEquals(100, percent[0]);

		// A name that climbs out of the folder is refused with false, and the connection still
		// answers the map list afterwards.
		assertFalse(p.ExecuteDownloadMapCommand("../x", po));
		assertEquals(3, ((List<?>) p.ExecuteCommand(new CommandMapList()).getData()).size());
		try {
			// For a map the server lacks, the size cannot be parsed, so a NumberFormatException
			// escapes instead of false being returned.
			p.ExecuteDownloadMapCommand("none-v20260101.map", po);
			fail("a name the server lacks gets no size");
		} catch (NumberFormatException e) {
		}
		p.Exit();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void objectProtocolLoginCommandAndExit() throws Exception {
		hr.draralia.skytrack.java.protocol.Protocol p = new hr.draralia.skytrack.java.protocol.Protocol("127.0.0.1", 20015, "IMEI", "demo", "demo123");
		p.Connect();
		// Asking for group 5 alone returns two cars.
		p.WriteCommand(new CommandCarDetail(Arrays.asList(5)));
		List<CarDetailData> cars = (List<CarDetailData>) p.ReadCommand().getData();
		assertEquals(2, cars.size());
		assertEquals("Brod -4-iovo", cars.get(0).CarName);
		p.Exit();
	}
}
