/*
 * Overrides bindService so that a bind made through the application builds and creates a
 * LocaleDataConnectionService on the spot. The service's onBind binder is passed to the connection
 * synchronously, before true is returned. Every call builds a new service, so two binds get two
 * separate services, and the flags are ignored.
 */
package de.calmenix.sph.mobile;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import de.calmenix.sph.services.LocaleDataConnectionService;

import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric (which picks this class for the manifest's application by
 * its name): a bindService of the app gets the binder of a real LocaleDataConnectionService, as
 * Android would hand it, instead of Robolectric's null binder.
 */
public class TestPritadexApplication extends PritadexApplication {

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		LocaleDataConnectionService service = Robolectric
				.buildService(LocaleDataConnectionService.class, intent).create().get();
		connection.onServiceConnected(new ComponentName(this, LocaleDataConnectionService.class),
				service.onBind(intent));
		return true;
	}
}
