/*
 * Checks three parts of PritadexApplication under Robolectric. First, that the settings editors it
 * hands out write into the preference files named by the string resources. Second, that
 * sendCubeRequest and sendClientCommand go through the bound service to fill the house and to flag
 * an expired session. Third, that LocaleDataConnectionService turns a request without a response
 * into the static ConnectionStatus error. ConnectionStatus is static across tests, so each test
 * that raises an error clears it at its end.
 */
package de.calmenix.sph.mobile;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.calmenix.sph.StandIn;
import de.calmenix.sph.connection.ConnectionStatus;
import de.calmenix.sph.io.soap.LoginSoapRequest;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.services.LocaleDataConnectionService;
import de.pritadex.soltau.R;

@RunWith(RobolectricTestRunner.class)
public class PritadexApplicationTest {

	@Test
	public void theManifestsApplicationKeepsItsSettingsInTheNamedFiles() {
		PritadexApplication application = (PritadexApplication) RuntimeEnvironment.getApplication();
		// commit writes synchronously, unlike apply, so the reads below already see both values.
		application.getUserSettings().edit().putString("Username", "anna").commit();
		application.getAppSettings().edit().putInt("RequestTimeInterval", 60000).commit();

		// Reading back through getSharedPreferences with the resource file names shows that the
		// accessors are backed by exactly those files.
		assertEquals("anna", application.getSharedPreferences(
				application.getString(R.string.APP_USER_SETTINGS_FILENAME), Context.MODE_PRIVATE)
				.getString("Username", ""));
		assertEquals(60000, application.getSharedPreferences(
				application.getString(R.string.APP_SERVER_SETTINGS_FILENAME), Context.MODE_PRIVATE)
				.getInt("RequestTimeInterval", 0));
	}

	@Test
	public void theBoundServiceRunsTheRequestsAndUpdatesTheHouse() throws Exception {
		StandIn.start();
		PritadexApplication application = (PritadexApplication) RuntimeEnvironment.getApplication();
		StandIn login = new StandIn();
		LoginSoapRequest request = new LoginSoapRequest();
		request.setListener(login);
		// The next line reads login.success at once, so the test relies on init having delivered
		// the login answer by the time it returns; the token in that answer becomes the stored
		// session.
		request.init(application, application, "anna", "geheim");
		application.getUserSettings().edit()
				.putString("SessionToken", login.success.getResponseMessage()).commit();
		application.setLastPingDateInApp(new Date(0));

		application.sendCubeRequest();
		assertEquals(4711, application.getHouse().getId());
		assertEquals(1, application.getHouse().getSmartRooms().size());
		assertTrue(application.getCubeDataUpdated());

		ConnectionStatus.setSessionValidation(true);
		// An unknown token makes the next command fail authentication, which must both clear
		// session validation and leave NOT_AUTHENTICATED as the error type.
		application.getUserSettings().edit().putString("SessionToken", "expired").commit();
		application.sendClientCommand("<x/>");
		assertFalse(ConnectionStatus.getSessionValidation());
		assertEquals(ErrorType.NOT_AUTHENTICATED, ConnectionStatus.getErrorType());
		ConnectionStatus.setErrorAccured(false);
	}

	@Test
	public void aRequestWithoutResponseRaisesTheErrorThatTheScreensShow() {
		ConnectionStatus.setErrorAccured(false);
		// Calling the handler straight on a created service, with nothing sent, tests only the
		// step from a missing response to the ConnectionStatus flags.
		Robolectric.buildService(LocaleDataConnectionService.class).create().get()
				.requestFailedWithNoResponse(SoapRequestType.CUBE_SOAP_REQUEST, ErrorType.SERVER_NOT_AVAILABLE);
		assertTrue(ConnectionStatus.getErrorAccured());
		assertEquals(ErrorType.SERVER_NOT_AVAILABLE, ConnectionStatus.getErrorType());
		ConnectionStatus.setErrorAccured(false);
	}
}
