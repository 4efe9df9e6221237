/*
 * Collects the outcome of one request as a RequestListener: each callback stores its argument in
 * the matching public field, which stays null if that callback never ran. The static helpers start
 * ControlCentreStub and fetch the current house with a CubeSoapRequest.
 */
package de.calmenix.sph;

import de.calmenix.sph.io.soap.CubeSoapRequest;
import de.calmenix.sph.io.soap.RequestListener;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.House;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;
import de.calmenix.sph.mobile.PritadexApplication;

import stubs.ControlCentreStub;

/**
 * Test helper: starts the control centre's stand-in with a fresh house, and records what a
 * request reports.
 */
public class StandIn implements RequestListener {

	public SoapResponse success, failure;
	public ErrorType noResponse;

	public static void start() throws Exception {
		ControlCentreStub.start(ControlCentreStub.DEFAULT_PORT, "stubs/control-centre.xml");
	}

	/**
	 * The house as the stand-in reports it now, asked with the application's session token.
	 */
	public static House cube(PritadexApplication application) {
		StandIn result = new StandIn();
		CubeSoapRequest request = new CubeSoapRequest();
		request.setListener(result);
		request.init(application, application, application.getUserSettings().getString("SessionToken", ""));
		// Read right after init, so the listener must already have been called when init returns;
		// if the request failed, success is still null and this throws a NullPointerException.
		return result.success.getHouse();
	}

	public void requestSuccessfulWithResponse(SoapResponse response, SoapRequestType requestType) {
		success = response;
	}

	public void requestFailedWithResponse(SoapResponse response, SoapRequestType requestType) {
		failure = response;
	}

	public void requestFailedWithNoResponse(SoapRequestType requestType, ErrorType errorType) {
		noResponse = errorType;
	}
}
