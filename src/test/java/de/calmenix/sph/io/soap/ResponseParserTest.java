/*
 * Feeds hand-built SOAP replies to the shared response parsers and checks what each one extracts.
 * envelope, reply and fault build SOAP 1.2 documents that differ only in the body, and house
 * builds a cube reply with three rooms whose weekly schedules come from profile. Because
 * getInstance returns shared parsers, the tests call clear between parses. The last two tests also
 * exercise the Utilities helpers that filter smart rooms and pick the day profile and switch point
 * for a time.
 */
package de.calmenix.sph.io.soap;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import de.calmenix.sph.io.soap.model.Device;
import de.calmenix.sph.io.soap.model.House;
import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.io.soap.model.RoomProfile;
import de.calmenix.sph.utilities.Utilities;

public class ResponseParserTest {

	private static final String DAYS[] = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday", "Sunday" };

	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<S:Body>" + body + "</S:Body></S:Envelope>";
	}

	static String reply(String content) {
		return envelope("<ns2:reply xmlns:ns2=\"urn:control-centre\"><return>" + content + "</return></ns2:reply>");
	}

	/**
	 * The message goes into both the SOAP Reason text and exceptionMessage, and the type into
	 * exceptionType, so a test can tell which of the two a parser reports.
	 */
	static String fault(String type, String message) {
		return envelope("<S:Fault><S:Reason><S:Text>" + message + "</S:Text></S:Reason><S:Detail>"
				+ "<ns2:ServiceException xmlns:ns2=\"urn:control-centre\"><exceptionType>" + type
				+ "</exceptionType><exceptionMessage>" + message + "</exceptionMessage></ns2:ServiceException>"
				+ "</S:Detail></S:Fault>");
	}

	/**
	 * Takes stop times and temperatures as alternating pairs: "06:00", "17.0" gives one switch
	 * point that stops at 06:00 with 17.0 degrees. An odd number of arguments throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String profile(String day, String... stopAndTemperature) {
		StringBuilder profile = new StringBuilder("<DayTemperatureProfile><dayOfWeek>" + day + "</dayOfWeek>");
		for (int i = 0; i < stopAndTemperature.length; i += 2) {
			profile.append("<TemperatureProfileSwitchPoint><stop>1970-01-01T" + stopAndTemperature[i]
					+ ":00+01:00</stop><temperature>" + stopAndTemperature[i + 1]
					+ "</temperature></TemperatureProfileSwitchPoint>");
		}
		return profile.append("</DayTemperatureProfile>").toString();
	}

	/**
	 * Room 1 has a heating thermostat with a low battery and a window contact with a radio error
	 * and an open window. Room 2 is not temperature controllable. Room 3 is in Temporary mode with
	 * a single thermostat. Every controllable room gets the same week, with four switch points a
	 * day, the last one stopping at 00:00.
	 */
	static String house() {
		StringBuilder week = new StringBuilder();
		for (String day : DAYS) {
			week.append(profile(day, "06:00", "17.0", "09:00", "21.0", "16:00", "19.5", "00:00", "17.0"));
		}
		return "<id>7</id><date>2026-12-16T10:15:00+01:00</date><outdated>false</outdated><rooms>"
				+ "<Room><id>1</id><name>Wohnzimmer</name><comfortTemperature>21.0</comfortTemperature>"
				+ "<ecoTemperature>17.0</ecoTemperature><setPointTemperature>21.0</setPointTemperature>"
				+ "<controlMode>Auto</controlMode><temperatureControllable>true</temperatureControllable><devices>"
				+ "<Device><serialNumber>JEQ0123456</serialNumber><name>Heizung</name><deviceType>HeatingThermostat</deviceType>"
				+ "<batteryLow>true</batteryLow><radioState>Ok</radioState></Device>"
				+ "<Device><serialNumber>JEQ0654321</serialNumber><name>Fenster</name><deviceType>ShutterContact</deviceType>"
				+ "<batteryLow>false</batteryLow><radioState>Error</radioState><windowOpen>true</windowOpen></Device>"
				+ "</devices>" + week + "</Room>"
				+ "<Room><id>2</id><name>Flur</name><comfortTemperature>21.0</comfortTemperature>"
				+ "<temperatureControllable>false</temperatureControllable><devices><Device><name>Haustuer</name>"
				+ "<deviceType>ShutterContact</deviceType><windowOpen>true</windowOpen></Device></devices></Room>"
				+ "<Room><id>3</id><name>Lampe</name><comfortTemperature>30.5</comfortTemperature>"
				+ "<ecoTemperature>4.5</ecoTemperature><setPointTemperature>4.5</setPointTemperature>"
				+ "<controlMode>Temporary</controlMode><temperatureControllable>true</temperatureControllable><devices>"
				+ "<Device><serialNumber>JEQ9000001</serialNumber><name>Stecker</name><deviceType>HeatingThermostat</deviceType>"
				+ "<batteryLow>false</batteryLow><radioState>Ok</radioState></Device></devices>" + week + "</Room>"
				+ "</rooms>";
	}

	@Test
	public void loginParserReadsTokenAndFaultMessageWithoutLeaking() throws Exception {
		// The parser is shared, so each clear here also keeps the fault message from surviving
		// into the later successful parse.
		LoginResponseParser parser = LoginResponseParser.getInstance();
		parser.parse(fault("LoginException", "Unknown user"));
		assertFalse(parser.isSuccessful());
		assertEquals("Unknown user", parser.getResponseMessage());
		parser.clear();
		// An empty return element yields an empty token, not null.
		parser.parse(reply(""));
		assertEquals("", parser.getSessionToken());
		parser.clear();
		parser.parse(reply("token-1"));
		assertTrue(parser.isSuccessful());
		assertEquals("token-1", parser.getSessionToken());
		assertNull(parser.getResponseMessage());
		parser.clear();
	}

	@Test
	public void smartRoomParserDecodesTheJsonIds() throws Exception {
		SmartRoomResponseParser parser = SmartRoomResponseParser.getInstance();
		parser.parse(fault("AuthException", "Subject is not authenticated"));
		assertFalse(parser.isSuccessful());
		parser.clear();
		parser.parse(reply(""));
		assertEquals("", parser.getSmartRoomJson());
		parser.clear();
		// URL-encoded JSON array of room entries; the assertion below expects only the id 3 in the
		// result.
		parser.parse(reply("%5B%7B%22id%22%3A1%2C%22isSR%22%3Afalse%7D%2C%7B%22id%22%3A3%2C%22isSR%22%3Atrue%7D%5D"));
		assertTrue(parser.isSuccessful());
		assertEquals(Arrays.asList(3), SmartRoomJsonParser.getInstance().parse(parser.getSmartRoomJson()));
		// Text that is not JSON gives null instead of an exception.
		assertNull(SmartRoomJsonParser.getInstance().parse("no json"));
		parser.clear();
	}

	@Test
	public void globalParameterParserReadsIntervalsAndFaultType() throws Exception {
		GlobalParameterResponseParser parser = GlobalParameterResponseParser.getInstance();
		parser.parse(fault("FileNotFound", "missing"));
		assertFalse(parser.isSuccessful());
		// Unlike the other parsers, this one is expected to report the exception type, not the
		// exception message.
		assertEquals("FileNotFound", parser.getResponseMessage());
		parser.clear();
		// Parsed without a SOAP envelope, as a bare globalParameters document.
		parser.parse("<globalParameters><getCubeStateInterval>60</getCubeStateInterval>"
				+ "<sendLocalChangesInterval>3</sendLocalChangesInterval></globalParameters>");
		assertTrue(parser.isSuccessful());
		assertEquals(60, parser.getCubeRequestInterval());
		assertEquals(3, parser.getSendChangesInterval());
		parser.clear();
	}

	@Test
	public void clientCommandParserReadsFaultMessage() throws Exception {
		ClientCommandResponseParser parser = ClientCommandResponseParser.getInstance();
		parser.parse(fault("CommandException", "No Room with given id"));
		assertFalse(parser.isSuccessful());
		assertEquals("No Room with given id", parser.getResponseMessage());
		parser.clear();
		parser.parse(reply("OK"));
		assertTrue(parser.isSuccessful());
		assertNull(parser.getResponseMessage());
	}

	@Test(expected = java.io.IOException.class)
	public void aReplyThatIsNoXmlIsAnIoError() throws Exception {
		// The body is never closed, so the SAX parser fails and AbstractResponseParser.parse turns
		// that failure into an IOException.
		ClientCommandResponseParser.getInstance().parse("<html><body>Bad Gateway");
	}

	@Test
	public void cubeParserBuildsTheHouseAndItsProfiles() throws Exception {
		CubeResponseParser parser = CubeResponseParser.getInstance();
		parser.parse(fault("AuthException", "Subject is not authenticated"));
		assertFalse(parser.isSuccessful());
		assertEquals("Subject is not authenticated", parser.getResponseMessage());
		parser.clear();

		parser.parse(reply(house()));
		assertTrue(parser.isSuccessful());
		House house = parser.getHouse();
		// house is still used after clear, so the test expects clear not to empty the House that
		// was already returned.
		parser.clear();
		assertEquals(7, house.getId());
		assertFalse(house.getDataOutDated());
		// Date.getYear counts from 1900, so the expected value is the reply's year minus 1900.
		assertEquals(126, house.getLastPingDate().getYear());
		// the room that is not temperature controllable is left out
		assertEquals(2, house.getRooms().size());
		Room living = house.getRooms().get(0);
		assertEquals("Wohnzimmer", living.getName());
		assertEquals(21.0f, living.getPointTemperature(), 0f);
		assertTrue(living.getHasWindow());
		// Both come from the ShutterContact device, whose windowOpen is true.
		assertTrue(living.getWindowOpen());
		Device heating = living.getDevices().get(0);
		assertEquals("Heizung", heating.getName());
		assertTrue(heating.getBatteryLow());
		// transmitError follows radioState: Ok gives false and Error gives true, as the second
		// device shows.
		assertFalse(heating.getTransmitError());
		assertTrue(living.getDevices().get(1).getTransmitError());
		assertEquals(7, living.getDayProfiles().size());
		// Four switch points a day, matching the four pairs passed to profile in house().
		assertEquals(4, living.getDayProfiles().get(0).getSwitchPoints().size());
		Room lamp = house.getRooms().get(1);
		// The reply says Temporary, yet the room is expected to read Permanently.
		assertEquals("Permanently", lamp.getControlMode());
		// Room 3 has no ShutterContact, so it has no window.
		assertFalse(lamp.getHasWindow());
		assertTrue(lamp.getDevices().get(0).isZwischenstecker());

		// Id 3 moves the lamp room into the smart rooms, and id 9 matches no room and changes
		// nothing, so one ordinary room remains.
		Utilities.setSmartRoomsInHouse(Arrays.asList(3, 9), house);
		assertEquals(1, house.getRooms().size());
		assertSame(lamp, house.getSmartRooms().get(0));
	}

	@Test
	public void dayProfileAndSwitchPointFollowTheClock() throws Exception {
		CubeResponseParser parser = CubeResponseParser.getInstance();
		parser.parse(reply(house()));
		Room living = parser.getHouse().getRooms().get(0);
		parser.clear();

		Calendar wednesday = Calendar.getInstance();
		wednesday.set(2026, Calendar.DECEMBER, 16, 7, 30);
		// The context may be null here; the profile is chosen by the weekday of the given date.
		RoomProfile profile = Utilities.getDayProfile(null, living, wednesday.getTime());
		assertEquals("Wednesday", profile.getDayOfWeek());
		// At 7:30 the running period is the one that stops at 09:00, so the temperature is 21.0.
		assertEquals(21.0f, Utilities.getSwitchPoint(profile, wednesday.getTime()).getTemperature(), 0f);
		// at the stop time itself the period is over
		assertEquals(19.5f, Utilities.getSwitchPoint(profile, at(wednesday, 9, 0)).getTemperature(), 0f);
		// after the last stop before midnight, the period that stops at 0:00 holds
		assertSame(profile.getSwitchPoints().get(3), Utilities.getSwitchPoint(profile, at(wednesday, 23, 10)));
		// At 0:05 the first period, which stops at 06:00, holds.
		assertSame(profile.getSwitchPoints().get(0), Utilities.getSwitchPoint(profile, at(wednesday, 0, 5)));
	}

	private static Date at(Calendar day, int hour, int minute) {
		// Cloned so that the shared calendar keeps 7:30 for the calls that follow this one.
		Calendar time = (Calendar) day.clone();
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, minute);
		return time.getTime();
	}
}
