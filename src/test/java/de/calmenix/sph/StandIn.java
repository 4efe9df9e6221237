package de.calmenix.sph;

import de.calmenix.sph.io.soap.RequestListener;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;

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
