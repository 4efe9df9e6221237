/*
 * Runs the real SOAP request classes end to end inside Robolectric. Most tests go against
 * ControlCentreStub, started fresh before each test; scripted or broken replies come from a small
 * local HttpServer instead. Each request reports to a StandIn, whose fields are read right after
 * init returns. The helpers log in, obtain a session token and build client commands from raw
 * templates, and they reuse the envelope builders of ResponseParserTest.
 */
package de.calmenix.sph.io.soap;

import static de.calmenix.sph.io.soap.ResponseParserTest.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.calmenix.sph.StandIn;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.House;
import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.mobile.PritadexApplication;
import de.calmenix.sph.utilities.Utilities;
import de.pritadex.soltau.R;

@RunWith(RobolectricTestRunner.class)
public class SoapRequestTest {

	private PritadexApplication application;

	@Before
	public void startStandIn() throws Exception {
		StandIn.start();
		application = (PritadexApplication) RuntimeEnvironment.getApplication();
	}

	private StandIn login(String username, String password) {
		StandIn result = new StandIn();
		LoginSoapRequest request = new LoginSoapRequest();
		request.setListener(result);
		request.init(application, application, username, password);
		return result;
	}

	/** A server that answers each post with the next of the given replies; its SOAP URL. */
	private static String serve(String... replies) throws Exception {
		// Replies are handed out in order; a post after the last one makes next() throw inside the
		// handler, so that exchange gets no answer.
		Iterator<String> next = Arrays.asList(replies).iterator();
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request body is drained before answering, whatever it contains.
			exchange.getRequestBody().readAllBytes();
			byte[] reply = next.next().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// Any path works, since the context at / catches all of them.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/soap";
	}

	private StandIn login(String url) {
		StandIn result = new StandIn();
		// Overriding getSoapURL sends both posts of a login to the given server instead of the
		// configured one.
		LoginSoapRequest request = new LoginSoapRequest() {
			@Override
			public String getSoapURL(android.content.Context cxt) {
				return url;
			}
		};
		request.setListener(result);
		request.init(application, application, "anna", "geheim");
		return result;
	}

	private String token() {
		// The session token arrives as the response message of the successful login.
		return login("anna", "geheim").success.getResponseMessage();
	}

	private StandIn command(String token, String roomCommand, int roomId, String temperature) throws Exception {
		// The named raw resource gets its #ROOMID# and #TEMPERATURE# filled in, for example with 1
		// and "18.5", and is then pasted into cmd_template at #CLIENTCOMMANDS#.
		String command = Utilities.readInputStream(application.getResources().openRawResource(R.raw.cmd_template))
				.replace("#CLIENTCOMMANDS#", Utilities.readInputStream(application.getResources().openRawResource(
						application.getResources().getIdentifier(roomCommand, "raw", application.getPackageName())))
						.replace("#ROOMID#", String.valueOf(roomId)).replace("#TEMPERATURE#", temperature));
		StandIn result = new StandIn();
		ClientCommandSoapRequest request = new ClientCommandSoapRequest();
		request.setListener(result);
		request.init(application, token, command);
		return result;
	}

	@Test
	public void loginGivesATokenAndStoresTheSmartRoomIds() {
		// Cleared first, so the assertion below can pass only if this login stored the ids.
		application.setSmartRoomIds(null);
		StandIn result = login("anna", "geheim");
		assertNotNull(result.success.getResponseMessage());
		assertEquals(Arrays.asList(5), application.getSmartRoomIds());
	}

	@Test
	public void loginRefusesAWrongPasswordAndAnUnknownUser() {
		assertTrue(login("anna", "falsch").failure.getErrorMessage().contains("Authentication Failed"));
		assertTrue(login("carla", "geheim").failure.getErrorMessage().contains("Unknown user"));
	}

	@Test
	public void aSmartRoomFaultOnceKeepsNoLaterLoginFromStoringTheIds() throws Exception {
		application.setSmartRoomIds(null);
		// Each login posts twice, first the login and then the smart-room query: the first login
		// gets t1 and a fault, and the second gets t2 and a list.
		String url = serve(reply("t1"), fault("AuthenticationException", "Subject is not authenticated"),
				reply("t2"), reply("%5B%7B%22id%22%3A3%2C%22isSR%22%3Atrue%7D%5D"));
		assertEquals("t1", login(url).success.getResponseMessage());
		// Nothing is stored after the fault, yet the next login still stores its ids.
		assertNull(application.getSmartRoomIds());
		login(url);
		assertEquals(Arrays.asList(3), application.getSmartRoomIds());
	}

	@Test
	public void aLoginReplyWithoutATokenIsNoSuccess() throws Exception {
		// A loginResponse with no return element: instead of a success, the listener gets
		// requestFailedWithNoResponse.
		StandIn result = login(serve(envelope("<ns2:loginResponse xmlns:ns2=\"urn:control-centre\"/>"), reply("%5B%5D")));
		assertNull(result.success);
		assertEquals(ErrorType.SERVER_NOT_AVAILABLE, result.noResponse);
	}

	@Test
	public void globalParametersGiveTheIntervalsInSeconds() {
		StandIn result = new StandIn();
		GlobalParameterRequest request = new GlobalParameterRequest();
		request.setListener(result);
		request.init(application);
		// The stub's global parameters give 60 and 3, which are passed on as seconds.
		assertEquals(60, result.success.getGetDataInterval());
		assertEquals(3, result.success.getSendDataInterval());
	}

	@Test
	public void cubeRequestGivesTheHouseWithTheSmartRoomsSplitOff() {
		// StandIn.cube reads the token from the SessionToken user setting, so it is stored there
		// first.
		application.getUserSettings().edit().putString("SessionToken", token()).commit();
		House house = StandIn.cube(application);
		assertEquals(4711, house.getId());
		// the hall has no thermostat and is left out, the lamp is a smart room
		assertEquals(3, house.getRooms().size());
		assertEquals("Stehlampe", house.getSmartRooms().get(0).getName());
		Room living = house.getRooms().get(0);
		assertEquals(3, living.getDevices().size());
		assertEquals(7, living.getDayProfiles().size());
	}

	@Test
	public void aClientCommandChangesTheRoomThatTheNextCubeShows() throws Exception {
		String token = token();
		// Sets room 1 permanently to 18.5; the next cube must show both that temperature and that
		// mode.
		assertNotNull(command(token, "cmd_set_room_permanent_mode", 1, "18.5").success);
		application.getUserSettings().edit().putString("SessionToken", token).commit();
		Room living = StandIn.cube(application).getRooms().get(0);
		assertEquals(18.5f, living.getPointTemperature(), 0f);
		assertEquals("Permanently", living.getControlMode());

		// Id 99 matches no room, room 4 has no thermostat, and a made-up token is not
		// authenticated; each one is a failure that comes with a response.
		assertTrue(command(token, "cmd_set_room_auto_mode", 99, "20.0").failure.getErrorMessage()
				.contains("No Room with given id"));
		assertTrue(command(token, "cmd_set_room_auto_mode", 4, "20.0").failure.getErrorMessage()
				.contains("Room does not have any thermostat"));
		assertTrue(command("no-token", "cmd_set_room_auto_mode", 1, "20.0").failure.getErrorMessage()
				.contains("Subject is not authenticated"));
	}

	@Test
	public void anUnreachableServerIsReportedWithoutResponse() throws Exception {
		StandIn result = new StandIn();
		ClientCommandSoapRequest request = new ClientCommandSoapRequest() {
			@Override
			public String getSoapURL(android.content.Context cxt) {
				// Port 1 on localhost normally has no listener, so the connection is refused and
				// the request reports that there is no response.
				return "http://localhost:1/soap";
			}
		};
		request.setListener(result);
		request.init(application, token(), "<x/>");
		assertEquals(ErrorType.SERVER_NOT_AVAILABLE, result.noResponse);
	}

	@Test
	public void asyncSoapRequestReturnsTheReplyText() throws Exception {
		String body = Utilities.readInputStream(application.getResources().openRawResource(R.raw.cube));
		String reply = new AsyncSoapRequest()
				.execute(application.getString(R.string.url_soap_request), body, token()).get();
		assertTrue(reply.contains("<name>Wohnzimmer</name>"));
		// An unreachable server gives null rather than an exception.
		assertNull(new AsyncSoapRequest().execute("http://localhost:1/soap", body, token()).get());
	}
}
