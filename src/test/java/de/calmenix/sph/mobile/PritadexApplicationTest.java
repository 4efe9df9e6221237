package de.calmenix.sph.mobile;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.pritadex.soltau.R;

@RunWith(RobolectricTestRunner.class)
public class PritadexApplicationTest {

	@Test
	public void theManifestsApplicationKeepsItsSettingsInTheNamedFiles() {
		PritadexApplication application = (PritadexApplication) RuntimeEnvironment.getApplication();
		application.getUserSettings().edit().putString("Username", "anna").commit();
		application.getAppSettings().edit().putInt("RequestTimeInterval", 60000).commit();

		assertEquals("anna", application.getSharedPreferences(
				application.getString(R.string.APP_USER_SETTINGS_FILENAME), Context.MODE_PRIVATE)
				.getString("Username", ""));
		assertEquals(60000, application.getSharedPreferences(
				application.getString(R.string.APP_SERVER_SETTINGS_FILENAME), Context.MODE_PRIVATE)
				.getInt("RequestTimeInterval", 0));
	}
}
