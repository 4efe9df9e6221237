/*
 * UI tests of the heating screens under Robolectric, run against ControlCentreStub. Before each
 * test the app is signed in up to the dashboard and the heating tile is clicked, so each test
 * begins with host.follow() to get the DashboardHeizung that the click started. roomDetail and
 * further follow calls walk on into the detail, temperature and diagram screens. Changes made in
 * the UI are checked in the app's house and also by asking the stub again through standInRoom.
 */
package de.calmenix.sph.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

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
import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.utilities.Utilities;
import de.pritadex.soltau.R;

@RunWith(RobolectricTestRunner.class)
public class HeatingTest {

	private PritadexApplication application;
	private Host host = new Host();

	@Before
	public void signIn() throws Exception {
		StandIn.start();
		application = (PritadexApplication) RuntimeEnvironment.getApplication();
		StartTest.startToDashboard(host).findViewById(R.id.v_gridview_item_main_activty_heizung)
				.findViewById(R.id.rl_icon_gridview_item).performClick();
		// a short send interval, so that the delayed commands need not be waited for long
		application.getAppSettings().edit().putInt("SendTimeInterval", 300).commit();
	}

	@After
	public void leave() {
		// The static ConnectionStatus flag and the application's data-changed mark outlive a test,
		// so they are reset here, after the app threads have settled.
		host.leave();
		ConnectionStatus.setErrorAccured(false);
		application.setDataChanged(false);
	}

	/**
	 * Builds the row from the adapter rather than from the list's children, so it works even
	 * before the list is laid out.
	 */
	static View row(Activity activity, int list, int position) {
		ListView listView = (ListView) activity.findViewById(list);
		return listView.getAdapter().getView(position, null, listView);
	}

	/** The view of a screen (an activity) or of a list row. */
	private static View find(Object parent, int id) {
		return parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
	}

	static String text(Object parent, int id) {
		return ((TextView) find(parent, id)).getText().toString();
	}

	static int image(Object parent, int id) {
		// The resource id that the ImageView's drawable was created from, as Robolectric records
		// it, so icons can be compared with R.drawable ids.
		return shadowOf(((ImageView) find(parent, id)).getDrawable()).getCreatedFromResId();
	}

	private Room standInRoom(int index) {
		// Asks the stub afresh each time, so it sees whatever the app has sent so far.
		return StandIn.cube(application).getRooms().get(index);
	}

	private RoomDetailView roomDetail(DashboardHeizung heating, int position) throws Exception {
		ListView rooms = (ListView) heating.findViewById(R.id.lv_rooms);
		// Clicking the row starts RoomDetailView, which follow then brings up.
		rooms.performItemClick(row(heating, R.id.lv_rooms, position), position, 0);
		return (RoomDetailView) host.follow();
	}

	@Test
	public void theHeatingListShowsEveryRoomWithItsTemperatureAndIcons() throws Exception {
		DashboardHeizung heating = (DashboardHeizung) host.follow();
		// Three rooms, the same count that the cube request gives.
		assertEquals(3, ((ListView) heating.findViewById(R.id.lv_rooms)).getAdapter().getCount());
		View living = row(heating, R.id.lv_rooms, 0);
		assertEquals("Wohnzimmer", text(living, R.id.tv_roomlist_roomname));
		// The set point 21.0 is shown without decimals, followed by a degree sign, a space and C.
		assertEquals("21\u00b0 C", text(living, R.id.tv_roomlist_roomtemperature));
		assertEquals(R.drawable.temperature_icon_auto_yellow, image(living, R.id.iv_roomlist_temperature_icon));
		assertEquals(R.drawable.window_open_icon, image(living, R.id.iv_roomlist_window_icon));
		View children = row(heating, R.id.lv_rooms, 1);
		// The long room name is cut to its first 14 characters, followed by three dots.
		assertEquals("Kinderzimmer m...", text(children, R.id.tv_roomlist_roomname));
		assertEquals(R.drawable.temperature_icon_manuel_light_blue, image(children, R.id.iv_roomlist_temperature_icon));
		// A room without a window contact gets the no_window icon; the third room has a closed
		// window.
		assertEquals(R.drawable.no_window, image(children, R.id.iv_roomlist_window_icon));
		assertEquals(R.drawable.window_closed_icon, image(row(heating, R.id.lv_rooms, 2), R.id.iv_roomlist_window_icon));

		heating.findViewById(R.id.bt_dashboard_faq).performClick();
		assertEquals(application.getString(R.string.daschboard_faq_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(heating).clickMenuItem(R.id.options_settings);
		// The settings menu item starts UserSettingView; the test checks only the intent and does
		// not follow it.
		assertEquals(UserSettingView.class.getName(),
				shadowOf(application).getNextStartedActivity().getComponent().getClassName());
	}

	private void houseMode(int button) throws Exception {
		DashboardHeizung heating = (DashboardHeizung) host.follow();
		heating.findViewById(button).performClick();
		// The house-wide buttons ask for confirmation first, and the positive button applies the
		// mode.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The change is first marked on the application and then the loading icon appears; the
		// result of the second await is checked by the assertion below it.
		assertTrue(Host.await(() -> application.getDataChanged()));
		Host.await(() -> heating.findViewById(R.id.iv_loading_icon).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, heating.findViewById(R.id.iv_loading_icon).getVisibility());
	}

	@Test
	public void profilPutsEveryRoomBackOnItsProfile() throws Exception {
		houseMode(R.id.bt_profil);
		List<Room> rooms = application.getHouse().getRooms();
		for (int i = 0; i < rooms.size(); i++) {
			Room room = standInRoom(i);
			assertEquals("Auto", room.getControlMode());
			// Each room must now run at the temperature its profile gives for the present moment,
			// both at the stub and in the app's house.
			assertEquals(Utilities.getCurrentProfileTemperature(application, i), room.getPointTemperature(), 0f);
			assertEquals("Auto", rooms.get(i).getControlMode());
		}
	}

	@Test
	public void ecoPutsEveryRoomPermanentlyOnItsEcoTemperature() throws Exception {
		houseMode(R.id.bt_eco);
		for (int i = 0; i < 3; i++) {
			Room room = standInRoom(i);
			assertEquals("Permanently", room.getControlMode());
			// Each room's set point must equal its own eco temperature, both read back from the
			// stub.
			assertEquals(room.getEcoTemperature(), room.getPointTemperature(), 0f);
		}
	}

	@Test
	public void theRoomDetailShowsTheRoomAndItsDevicesProblemsFirst() throws Exception {
		RoomDetailView detail = roomDetail((DashboardHeizung) host.follow(), 0);
		assertEquals("Wohnzimmer", text(detail, R.id.tv_room_detail_header));
		assertEquals("21\u00b0 C", text(detail, R.id.tv_current_temperature));
		Room living = application.getHouse().getRooms().get(0);
		// For example 9:00 - 16:00 matches the pattern below: hours with one or two digits and
		// minutes with two.
		assertEquals(Utilities.getNextProfilePeriodFromTo(application, living), text(detail, R.id.tv_next_temperature_time));
		assertTrue(text(detail, R.id.tv_next_temperature_time).matches("\\d{1,2}:\\d\\d - \\d{1,2}:\\d\\d"));
		assertEquals(R.drawable.mode_automatic_on, image(detail, R.id.iv_room_control_state_automatic));
		// Devices with something to report come first: the open window contact, then a device with
		// the half-full battery icon, then the heating thermostat.
		assertEquals("Fensterkontakt", text(row(detail, R.id.lv_room_devices, 0), R.id.tv_devicelist_device_name));
		assertEquals(R.drawable.window_open_icon, image(row(detail, R.id.lv_room_devices, 0), R.id.iv_devicelist_status_icon));
		assertEquals(R.drawable.battery_half_full, image(row(detail, R.id.lv_room_devices, 1), R.id.iv_devicelist_status_icon));
		assertEquals(R.drawable.wandthermostat, image(row(detail, R.id.lv_room_devices, 1), R.id.iv_devicelist_device_icon));
		assertEquals(R.drawable.heizung, image(row(detail, R.id.lv_room_devices, 2), R.id.iv_devicelist_device_icon));

		// The temperature row starts RoomTemperatureSettingView; following into it is left to the
		// later tests.
		detail.findViewById(R.id.rl_roomtemperature_child2).performClick();
		assertEquals(RoomTemperatureSettingView.class.getName(),
				shadowOf(application).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theModeToggleReachesTheStandInAfterTheSendIntervalAndTwoTapsSendNothing() throws Exception {
		RoomDetailView detail = roomDetail((DashboardHeizung) host.follow(), 0);
		// Manual followed by automatic within the short send interval set in signIn cancel each
		// other out, so after 600 ms the stub still shows Auto.
		detail.findViewById(R.id.iv_room_control_state_manuell).performClick();
		detail.findViewById(R.id.iv_room_control_state_automatic).performClick();
		Thread.sleep(600);
		assertEquals("Auto", standInRoom(0).getControlMode());

		detail.findViewById(R.id.iv_room_control_state_manuell).performClick();
		// The manual icon switches at once, before anything reaches the stub.
		assertEquals(R.drawable.mode_manuell_on, image(detail, R.id.iv_room_control_state_manuell));
		assertTrue(Host.await(() -> "Permanently".equals(standInRoom(0).getControlMode())));
		// Switching to manual keeps the current 21.0 as the permanent temperature.
		assertEquals(21.0f, standInRoom(0).getPointTemperature(), 0f);
	}

	@Test
	public void leavingTheRoomDetailSendsThePendingChange() throws Exception {
		// A 60000 interval keeps the timer from sending during the test, so only leaving the
		// screen can send the change.
		application.getAppSettings().edit().putInt("SendTimeInterval", 60000).commit();
		RoomDetailView detail = roomDetail((DashboardHeizung) host.follow(), 0);
		detail.findViewById(R.id.iv_room_control_state_manuell).performClick();
		// Pausing alone must send the change at once, which is checked directly afterwards.
		host.current.pause();
		assertEquals("Permanently", standInRoom(0).getControlMode());
		// Resumed again, so the leave in the @After step pauses an activity that is resumed.
		host.current.resume();
	}

	@Test
	public void theTemperatureScreenChecksTheMatchingBoxAndSendsANewChoice() throws Exception {
		RoomDetailView detail = roomDetail((DashboardHeizung) host.follow(), 1);
		detail.findViewById(R.id.rl_roomtemperature_child2).performClick();
		RoomTemperatureSettingView settings = (RoomTemperatureSettingView) host.follow();
		assertEquals("Temperatur Kinderzimmer mit Spielecke", text(settings, R.id.tv_room_settings_header));
		// The matching box here is eco; the stub's set point of 16.0 is checked further down.
		assertTrue(((RadioButton) settings.findViewById(R.id.rb_eco_temperature)).isChecked());
		assertFalse(((RadioButton) settings.findViewById(R.id.rb_comfort_temperature)).isChecked());
		assertEquals(View.GONE, settings.findViewById(R.id.rl_room_settings_profile_temperature).getVisibility());
		assertEquals("22\u00b0 C", text(settings, R.id.tv_room_settings_comfort_temperature));
		// the labels take the spinner's width once it is laid out
		assertTrue(Host.await(() -> settings.findViewById(R.id.tv_room_settings_comfort_temperature).getWidth()
				== settings.findViewById(R.id.sp_room_settings_custom_temperature).getWidth()));
		assertTrue(settings.findViewById(R.id.tv_room_settings_comfort_temperature).getWidth() > 0);
		// coming back to the screen keeps the box and sends nothing
		host.current.pause().resume();
		Host.await(() -> !settings.findViewById(R.id.sp_room_settings_custom_temperature).isLayoutRequested());
		Host.await(() -> true);
		Thread.sleep(600);
		assertTrue(((RadioButton) settings.findViewById(R.id.rb_eco_temperature)).isChecked());
		assertEquals(16.0f, standInRoom(1).getPointTemperature(), 0f);

		// Clicking the comfort row checks its box and sends the comfort temperature of 22.0
		// permanently.
		settings.findViewById(R.id.rl_room_settings_comfort_temperature).performClick();
		assertTrue(((RadioButton) settings.findViewById(R.id.rb_comfort_temperature)).isChecked());
		assertTrue(Host.await(() -> standInRoom(1).getPointTemperature() == 22.0f));
		assertEquals("Permanently", standInRoom(1).getControlMode());
	}

	@Test
	public void theCustomTemperatureIsPickedFromTheSpinner() throws Exception {
		RoomDetailView detail = roomDetail((DashboardHeizung) host.follow(), 1);
		detail.findViewById(R.id.rl_roomtemperature_child2).performClick();
		RoomTemperatureSettingView settings = (RoomTemperatureSettingView) host.follow();
		android.widget.Spinner spinner = (android.widget.Spinner) settings.findViewById(R.id.sp_room_settings_custom_temperature);
		assertEquals("20\u00b0 C", spinner.getSelectedItem());
		// Position 34 is expected to hold 21.5; selecting it sends that value and checks the
		// custom box.
		spinner.setSelection(34);
		assertTrue(Host.await(() -> standInRoom(1).getPointTemperature() == 21.5f));
		assertTrue(((RadioButton) settings.findViewById(R.id.rb_custom_temperature)).isChecked());
	}

	@Test
	public void theDiagramDrawsTodaysProfileUnderItsHeader() throws Exception {
		RoomDetailView detail = roomDetail((DashboardHeizung) host.follow(), 0);
		detail.findViewById(R.id.ib_diagramm).performClick();
		RoomDiagramView diagram = (RoomDiagramView) host.follow();
		// Today's weekday index becomes a string resource name through getDayString, and that
		// resource gives the day name in the header.
		String day = application.getString(application.getResources().getIdentifier(
				Utilities.getDayString(new Date().getDay()), "string", application.getPackageName()));
		assertEquals("Tagesprofil " + day + ": Wohnzimmer", text(diagram, R.id.tv_diagram_header));
		RelativeLayout box = (RelativeLayout) diagram.findViewById(R.id.rl_room_diagramm);
		// Once laid out, the layout holds two children, and the second is the drawn RoomDiagram.
		assertTrue(Host.await(() -> box.getChildCount() == 2));
		assertTrue(box.getChildAt(1) instanceof RoomDiagram);
	}

	@SuppressWarnings("unchecked")
	private static int boxes(RoomDiagram diagram) throws Exception {
		// Reads the private timeFrameRects list by reflection, one entry for each drawn time box.
		Field rects = RoomDiagram.class.getDeclaredField("timeFrameRects");
		rects.setAccessible(true);
		return ((List<Object>) rects.get(diagram)).size();
	}

	@Test
	public void aManualChangeSplitsTheCurrentBoxOfTheDiagram() throws Exception {
		Room living = application.getHouse().getRooms().get(0);
		int points = Utilities.getDayProfile(application, living, new Date()).getSwitchPoints().size();
		// With the set point equal to the profile's current temperature, the diagram draws one box
		// for each of today's switch points.
		living.setPointTemperature(Utilities.getCurrentProfileTemperature(application, 0));
		assertEquals(points, boxes(new RoomDiagram(application, application, living, 960, 480, true)));
		// 29.5 differs from the profile, so the current box is split and one more box appears;
		// four switch points, for example, give five boxes.
		living.setPointTemperature(29.5f);
		assertEquals(points + 1, boxes(new RoomDiagram(application, application, living, 960, 480, true)));
		// With false as the last argument, the same room gives a single box.
		assertEquals(1, boxes(new RoomDiagram(application, application, living, 960, 480, false)));
	}

	@Test
	public void aSessionErrorFromTheStandInLeadsBackToTheStart() throws Exception {
		// A 200 interval makes the dashboard refresh soon, and the expired token makes that
		// refresh fail.
		application.getAppSettings().edit().putInt("RequestTimeInterval", 200).commit();
		application.getUserSettings().edit().putString("SessionToken", "expired").commit();
		host.follow();
		assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(application.getString(R.string.session_token_not_valid_text), shadowOf(alert).getMessage().toString());
		// later refreshes show no second alert
		Thread.sleep(600);
		Host.await(() -> true);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the alert leads back to SplashscreenView.
		assertTrue(host.follow() instanceof SplashscreenView);
	}
}
