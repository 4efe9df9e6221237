/*
 * The callbacks through which a request reports its outcome: success with a parsed response,
 * failure with a response the server sent, or failure with no usable response plus an error type.
 * Each callback carries the request type, so one listener can serve several kinds of request.
 */
package de.calmenix.sph.io.soap;

import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;

public interface RequestListener {
	
	public void requestSuccessfulWithResponse(SoapResponse response,
			SoapRequestType requestType);
	
	public void requestFailedWithResponse(SoapResponse response,
			SoapRequestType requestType);
	
	/**
	 * Used when no usable reply arrived, such as a transport error or an unexpected status line.
	 */
	public void requestFailedWithNoResponse(SoapRequestType requestType,
			ErrorType errorType);
	
}
