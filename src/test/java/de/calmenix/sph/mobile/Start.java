/*
 * Runs the first start once and prints what each screen shows, using the same Host steps as
 * StartTest: launch, follow to the settings, type and save, then follow through the splash screen
 * to the Dashboard. show prints the class name and then walks the window's decor view depth first,
 * printing every visible TextView it meets. After the screens, the house id, last ping and each
 * room and smart room are printed from the application.
 */
package de.calmenix.sph.mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.calmenix.sph.Host;
import de.calmenix.sph.StandIn;
import de.calmenix.sph.io.soap.model.Room;
import de.pritadex.soltau.R;

/**
 * The start: the control centre's stand-in, then the launcher activity in its host, Robolectric.
 * A first start has no stored credentials, so the settings screen comes up; the user types them
 * in and saves, and the start signs in to the Dashboard. Each screen's texts are printed.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandIn.start();
		Host host = new Host();
		show(host.launch(SplashscreenView.class));
		UserSettingView settings = (UserSettingView) host.follow();
		show(settings);
		((EditText) settings.findViewById(R.id.et_user)).setText("anna");
		((EditText) settings.findViewById(R.id.et_pass)).setText("geheim");
		System.out.println("  (typed anna / geheim, Speichern)");
		settings.findViewById(R.id.bt_settings_safe).performClick();
		// Saving leads back to the splash screen, which signs in; it is printed before the next
		// follow reaches the Dashboard.
		show(host.follow());
		Activity dashboard = host.follow();
		show(dashboard);
		PritadexApplication application = (PritadexApplication) dashboard.getApplication();
		System.out.println("  house " + application.getHouse().getId() + ", last ping "
				+ application.getHouse().getLastPingDate());
		for (Room room : application.getHouse().getRooms()) {
			System.out.println("  room " + room.getName() + ": " + room.getPointTemperature() + " " + room.getControlMode());
		}
		for (Room room : application.getHouse().getSmartRooms()) {
			System.out.println("  smart room " + room.getName() + ": " + room.getPointTemperature());
		}
		Host.settle();
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		texts(activity.getWindow().getDecorView());
	}

	/**
	 * Buttons and EditTexts are TextViews, so their labels and typed texts print too. Visibility
	 * is tested on each view alone: the recursion still enters hidden groups, so a visible
	 * TextView inside a gone parent is printed.
	 */
	private static void texts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
