/*
 * Drives the DashboardZwischenstecker list and its ZwischensteckerDetail and
 * ZwischensteckerDiagramView screens after a real sign-in, through a Host that follows each newly
 * started activity. signIn reaches the list from the Dashboard tile before every test, and leave
 * resets the shared error flag and the data-changed state after it. The views are compared with
 * the application's house, while commands are checked against the room that StandIn.cube returns.
 * Host.await is used wherever a change appears only after the send interval.
 */
package de.calmenix.sph.mobile;

import static de.calmenix.sph.mobile.HeatingTest.image;
import static de.calmenix.sph.mobile.HeatingTest.row;
import static de.calmenix.sph.mobile.HeatingTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.calmenix.sph.Host;
import de.calmenix.sph.StandIn;
import de.calmenix.sph.connection.ConnectionStatus;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;
import de.calmenix.sph.utilities.Utilities;
import de.pritadex.soltau.R;

@RunWith(RobolectricTestRunner.class)
public class SmartPlugTest {

	private PritadexApplication application;
	/**
	 * JUnit builds a new instance for each test, so every test starts with a fresh Host.
	 */
	private Host host = new Host();
	private DashboardZwischenstecker plugs;

	@Before
	public void signIn() throws Exception {
		StandIn.start();
		application = (PritadexApplication) RuntimeEnvironment.getApplication();
		StartTest.startToDashboard(host).findViewById(R.id.v_gridview_item_main_activty_zwischenstecker)
				.findViewById(R.id.rl_icon_gridview_item).performClick();
		// Shortens SendTimeInterval to 300, down from the 3000 that the sign-in stores (see
		// StartTest); the 600 ms sleep in the switching test counts on a send falling within that
		// time.
		application.getAppSettings().edit().putInt("SendTimeInterval", 300).commit();
		plugs = (DashboardZwischenstecker) host.follow();
	}

	@After
	public void leave() {
		host.leave();
		// Both flags outlive a single screen, so without this reset the next test would start with
		// an error or a pending change.
		ConnectionStatus.setErrorAccured(false);
		application.setDataChanged(false);
	}

	private Room standInPlug() {
		// The tests compare this room, not application.getHouse(), to see that a change actually
		// left the app.
		return StandIn.cube(application).getSmartRooms().get(0);
	}

	private ZwischensteckerDetail detail() throws Exception {
		ListView rooms = (ListView) plugs.findViewById(R.id.lv_zwischenstecker_rooms);
		// Clicks the row view at position 0 with id 0, the only room the list holds.
		rooms.performItemClick(row(plugs, R.id.lv_zwischenstecker_rooms, 0), 0, 0);
		return (ZwischensteckerDetail) host.follow();
	}

	@Test
	public void thePlugListShowsTheSmartRoomsWithTheirState() {
		assertEquals(1, ((ListView) plugs.findViewById(R.id.lv_zwischenstecker_rooms)).getAdapter().getCount());
		assertEquals("Stehlampe", text(row(plugs, R.id.lv_zwischenstecker_rooms, 0), R.id.tv_roomlist_roomname));
		assertEquals("Aus", text(row(plugs, R.id.lv_zwischenstecker_rooms, 0), R.id.tv_roomlist_roomtemperature));
		plugs.findViewById(R.id.bt_zwischenstecker_detail_faq).performClick();
		assertEquals(application.getString(R.string.zwischenstecker_dashboard_faq_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aCubeFaultShowsOneAlertThatNamesTheServerHoweverOftenTheListReturns() {
		ConnectionStatus.setErrorType(ErrorType.NO_NETWORK_AVAILABLE);
		// The failure is fed straight to the list while NO_NETWORK_AVAILABLE is set; the alert
		// must still name the unreachable server. The two pause/resume cycles then check that
		// returning to the screen does not show the alert again.
		plugs.requestFailedWithResponse(new SoapResponse("Bad request", false), SoapRequestType.CUBE_SOAP_REQUEST);
		host.current.pause().resume();
		host.current.pause().resume();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(application.getString(R.string.server_not_reachable_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theDetailShowsThePlugItsNextPeriodAndDevices() throws Exception {
		ZwischensteckerDetail detail = detail();
		Room plug = application.getHouse().getSmartRooms().get(0);
		assertEquals("Stehlampe", text(detail, R.id.tv_zwischen_detail_header));
		// The expected texts come from the same Utilities helpers the screen uses, so this checks
		// the wiring rather than the profile arithmetic.
		assertEquals(Utilities.getNextProfilePeriodFromTo(application, plug),
				text(detail, R.id.tv_zwischenstecker_state_next_profile_when));
		assertEquals(Utilities.getFormatedSmartroomStateByTemperature(Utilities.getNextProfileTemperature(application, plug)),
				text(detail, R.id.tv_zwischenstecker_state_next_profile));
		assertEquals(R.drawable.zwischenstecker_button_off, image(detail, R.id.iv_zwischenstecker_state_control));
		assertEquals(R.drawable.mode_automatic_on, image(detail, R.id.iv_room_zwischenstecker_state_automatic));
		assertEquals(R.drawable.zwischenstecker, image(row(detail, R.id.lv_zwischenstecker_detail_devices, 0), R.id.iv_devicelist_device_icon));
		assertEquals(R.drawable.zwischenstecker_ok, image(row(detail, R.id.lv_zwischenstecker_detail_devices, 0), R.id.iv_devicelist_status_icon));
	}

	@Test
	public void switchingThePlugAndItsModeReachesTheStandInAndSwitchingTwiceSendsNothing() throws Exception {
		ZwischensteckerDetail detail = detail();
		// Two clicks switch the plug on and back off; after waiting longer than the 300 interval,
		// the room must still hold 4.5, so the pair must have sent no change.
		detail.findViewById(R.id.iv_zwischenstecker_state_control).performClick();
		detail.findViewById(R.id.iv_zwischenstecker_state_control).performClick();
		Thread.sleep(600);
		assertEquals(4.5f, standInPlug().getPointTemperature(), 0f);

		// One toggle plus the manual-mode button must arrive as Permanently with 30.5; Host.await
		// is used because the send happens only after the interval.
		detail.findViewById(R.id.iv_zwischenstecker_state_control).performClick();
		detail.findViewById(R.id.iv_room_zwischenstecker_state_manuell).performClick();
		assertTrue(Host.await(() -> standInPlug().getPointTemperature() == 30.5f));
		assertEquals("Permanently", standInPlug().getControlMode());
		assertTrue(Host.await(() -> image(detail, R.id.iv_zwischenstecker_state_control) == R.drawable.zwischenstecker_button_on));
	}

	@Test
	public void theDiagramDrawsTodaysOnOffProfileUnderItsHeader() throws Exception {
		detail().findViewById(R.id.ib_diagramm).performClick();
		ZwischensteckerDiagramView diagram = (ZwischensteckerDiagramView) host.follow();
		// Date.getDay is the deprecated weekday with Sunday as 0; Utilities.getDayString turns it
		// into a resource name, which getIdentifier resolves to the day text expected in the
		// header.
		String day = application.getString(application.getResources().getIdentifier(
				Utilities.getDayString(new Date().getDay()), "string", application.getPackageName()));
		assertEquals("Schaltprofil " + day + ": Stehlampe", text(diagram, R.id.tv_diagram_header));
		RelativeLayout box = (RelativeLayout) diagram.findViewById(R.id.rl_room_diagramm);
		// The diagram is added to the box later, as its second child, so the count is awaited
		// before the child's type is checked.
		assertTrue(Host.await(() -> box.getChildCount() == 2));
		assertTrue(box.getChildAt(1) instanceof ZwischensteckerDiagram);
	}
}
