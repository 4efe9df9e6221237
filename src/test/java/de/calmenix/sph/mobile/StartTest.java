/*
 * Tests the way from the launcher SplashscreenView through sign-in to the Dashboard, along with
 * the login alerts, the settings screen's checks, the Dashboard tiles, the impressum page and the
 * connectivity toasts and alert. startStandIn runs before each test and leave after it. Every test
 * therefore begins with the connection marked available and ends with the host left and the error
 * flag cleared. startToDashboard is package-level so that SmartPlugTest can reach the Dashboard by
 * the same sign-in.
 */
package de.calmenix.sph.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.calmenix.sph.Host;
import de.calmenix.sph.StandIn;
import de.calmenix.sph.connection.ConnectionStatus;
import de.pritadex.soltau.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private PritadexApplication application;
	private Host host = new Host();

	@Before
	public void startStandIn() throws Exception {
		StandIn.start();
		application = (PritadexApplication) RuntimeEnvironment.getApplication();
		ConnectionStatus.setConnectionAvailable(true);
	}

	@After
	public void leave() {
		host.leave();
		ConnectionStatus.setErrorAccured(false);
	}

	/**
	 * Fills both fields and clicks save but asserts nothing, so each caller checks the outcome
	 * itself, such as the empty-field alert.
	 */
	static void signIn(UserSettingView settings, String username, String password) {
		((EditText) settings.findViewById(R.id.et_user)).setText(username);
		((EditText) settings.findViewById(R.id.et_pass)).setText(password);
		settings.findViewById(R.id.bt_settings_safe).performClick();
	}

	/** Signs in from the launcher as a user would and returns the Dashboard. */
	static Dashboard startToDashboard(Host host) throws Exception {
		// With no stored credentials the splash screen opens the settings; after saving, the
		// splash screen comes up again and then hands over to the Dashboard, so the three follows
		// must happen in this order.
		host.launch(SplashscreenView.class);
		signIn((UserSettingView) host.follow(), "anna", "geheim");
		assertTrue(host.follow() instanceof SplashscreenView);
		return (Dashboard) host.follow();
	}

	private AlertDialog alertOfStart(String username, String password) {
		// With credentials already stored, the splash screen signs in by itself, so a wrong or
		// unknown login shows its alert without any typing.
		application.getUserSettings().edit().putString("Username", username).putString("Password", password).commit();
		host.launch(SplashscreenView.class);
		// Waits because the alert appears only once the login answer has arrived.
		assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void withoutCredentialsTheStartSignsInThroughTheSettingsToTheDashboard() throws Exception {
		Dashboard dashboard = startToDashboard(host);
		assertEquals("anna", application.getUserSettings().getString("Username", ""));
		assertEquals(60000, application.getAppSettings().getInt("RequestTimeInterval", 0));
		assertEquals(3000, application.getAppSettings().getInt("SendTimeInterval", 0));
		assertEquals(3, application.getHouse().getRooms().size());
		assertEquals("Heizung", ((TextView) dashboard.findViewById(R.id.v_gridview_item_main_activty_heizung)
				.findViewById(R.id.tv_label_gridview_item)).getText().toString());
	}

	@Test
	public void aWrongPasswordShowsItsAlertWhoseButtonOpensTheSettings() throws Exception {
		AlertDialog alert = alertOfStart("anna", "falsch");
		assertEquals(application.getString(R.string.login_wrong_password_text), message(alert));
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(host.follow() instanceof UserSettingView);
	}

	@Test
	public void leavingTheStartWhileItSignsInOpensNoScreenLater() {
		application.getUserSettings().edit().putString("Username", "anna").putString("Password", "geheim").commit();
		host.launch(SplashscreenView.class);
		// Leaving right after launch, before the sign-in answer, must keep the later answer from
		// starting any screen; host.current is set to null after this explicit leave, before
		// @After calls leave again.
		host.leave();
		host.current = null;
		assertNull(shadowOf(application).getNextStartedActivity());
	}

	@Test
	public void anUnknownUserShowsItsAlert() throws Exception {
		assertEquals(application.getString(R.string.login_unknown_user_text), message(alertOfStart("carla", "geheim")));
	}

	@Test
	public void savingAnEmptyFieldShowsTheAlertAndStoresNothing() throws Exception {
		UserSettingView settings = host.launch(UserSettingView.class);
		signIn(settings, "anna", "");
		assertEquals(application.getString(R.string.empty_login_text), message(ShadowAlertDialog.getLatestAlertDialog()));
		// Even after the screen is paused, nothing of the half-filled credentials may have been
		// stored.
		host.current.pause();
		assertEquals("", application.getUserSettings().getString("Username", ""));
		assertNull(shadowOf(application).getNextStartedActivity());

		settings.findViewById(R.id.bt_usersettings_faq).performClick();
		assertEquals(application.getString(R.string.user_settings_faq_text), message(ShadowAlertDialog.getLatestAlertDialog()));
		settings.findViewById(R.id.bt_impressum).performClick();
		assertEquals(ImpressumView.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theDashboardTilesOpenTheirScreens() {
		Dashboard dashboard = host.launch(Dashboard.class);
		int[] tiles = { R.id.v_gridview_item_main_activty_heizung, R.id.v_gridview_item_main_activty_zwischenstecker,
				R.id.v_gridview_item_main_activty_impressum, R.id.v_gridview_item_main_activty_einstellung };
		Class<?>[] screens = { DashboardHeizung.class, DashboardZwischenstecker.class, ImpressumView.class,
				UserSettingView.class };
		for (int i = 0; i < tiles.length; i++) {
			dashboard.findViewById(tiles[i]).findViewById(R.id.rl_icon_gridview_item).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass reads exactly the
			// intent started by the click just before.
			assertEquals(screens[i].getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void theImpressumLoadsItsPage() {
		ImpressumView impressum = host.launch(ImpressumView.class);
		// Robolectric's WebView only records the URL passed to it, so this checks that the page
		// asked for is the url_impressum resource.
		assertEquals(application.getString(R.string.url_impressum),
				shadowOf((android.webkit.WebView) impressum.findViewById(R.id.ww_impressum)).getLastLoadedUrl());
	}

	/**
	 * Sends the system connectivity broadcast with EXTRA_NO_CONNECTIVITY set to lost, followed by
	 * a Host.await whose condition is true at once, before the caller reads the toasts or alerts.
	 */
	private void connectivity(boolean lost) {
		application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost));
		Host.await(() -> true);
	}

	@Test
	public void theNetworkWatchToastsOnlyChanges() {
		host.launch(Dashboard.class);
		// The second loss repeats the first, so exactly one toast may appear: only a change of
		// state is toasted, not every broadcast.
		connectivity(true);
		connectivity(true);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Netzwerkverbindung verloren!", ShadowToast.getTextOfLatestToast());
		connectivity(false);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Netzwerkverbindung wieder verf\u00fcgbar", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSplashScreenShowsTheConnectionLossAlert() {
		host.launch(SplashscreenView.class);
		connectivity(true);
		assertEquals(application.getString(R.string.connectio_loss_text), message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
