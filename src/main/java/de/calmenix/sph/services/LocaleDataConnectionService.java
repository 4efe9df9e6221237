/*
 * Lets bound clients start SOAP requests and records their outcome. A client binds, gets the
 * MessageLocalBinder and calls its send methods. Each method builds a request object, registers
 * this service as its listener and calls init. The three RequestListener callbacks then write
 * results into the application object or the static ConnectionStatus. The callback handler is
 * static: it is set through the binder and cleared in onDestroy.
 */
package de.calmenix.sph.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import de.calmenix.sph.connection.ConnectionStatus;
import de.calmenix.sph.io.soap.ClientCommandSoapRequest;
import de.calmenix.sph.io.soap.CubeSoapRequest;
import de.calmenix.sph.io.soap.GlobalParameterRequest;
import de.calmenix.sph.io.soap.LoginSoapRequest;
import de.calmenix.sph.io.soap.RequestListener;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;
import de.calmenix.sph.mobile.PritadexApplication;

/**
 * The service to send SOAP requests to the web services
 */
public class LocaleDataConnectionService extends Service implements
		RequestListener {
	private static final String TAG = LocaleDataConnectionService.class
			.getSimpleName();
	/**
	 * The same binder is returned to every client; its getService hands callers this service
	 * instance directly.
	 */
	private final IBinder messageLocalBinder = new MessageLocalBinder();
	private PritadexApplication application;

	/** Handler that receives the messages sent by this service **/
	private static Handler callbackHandler = new Handler();

	@Override
	public void onCreate() {
		// The result is cached because the binder's sendLoginRequest and sendClientCommand read
		// this field.
		application = getPritadexApplication();

		Log.e(TAG, "Service Started");

	}

	@Override
	public void onDestroy() {

		// With the handler cleared, sendResultToHandler keeps waiting until a new handler is set.
		callbackHandler = null;
		Log.e(TAG, "Service Stopped");

	}

	@Override
	public IBinder onBind(Intent intent) {
		return messageLocalBinder;
	}

	/**
	 * Sends a result message to the callback handler, waiting until a
	 * handler is set.
	 */
	private void sendResultToHandler() {
		Message message = new Message();

		Bundle bundle = new Bundle();
		bundle.putString("messageType", "CubeRequest");
		bundle.putBoolean("downloadSuccess", true);
		message.setData(bundle);

		// Without a handler, this polls every 50 ms and blocks the calling thread until
		// setCallbackHandler supplies one.
		if (callbackHandler == null) {
			boolean handlerAvailable = false;

			while (!handlerAvailable) {
				try {
					Thread.sleep(50);

				} catch (Exception e) {
				}

				if (callbackHandler != null)
					handlerAvailable = true;
			}
		}

		callbackHandler.sendMessage(message);
	}

	protected PritadexApplication getPritadexApplication() {
		return (PritadexApplication) getApplication();
	}

	public class MessageLocalBinder extends Binder {
		public LocaleDataConnectionService getService() {
			return LocaleDataConnectionService.this;
		}

		/**
		 * Unlike the other send methods, this one uses the application object passed in, not the
		 * cached field.
		 */
		public void sendCubeRequest(PritadexApplication application,
				Context cxt, String sessionToken) {
			CubeSoapRequest request = new CubeSoapRequest();
			request.setListener(getService());
			request.init(application, cxt, sessionToken);

		}

		public void sendLoginRequest(Context cxt, String username,
				String password) {
			LoginSoapRequest request = new LoginSoapRequest();
			request.setListener(getService());
			request.init(application, cxt, username, password);
		}

		public void sendClientCommand(String requestData) {
			ClientCommandSoapRequest request = new ClientCommandSoapRequest();
			request.setListener(getService());
			// The session token comes from user settings under "SessionToken"; if the key is
			// absent, an empty string is used.
			request.init(
					getPritadexApplication().getApplicationContext(),
					application.getUserSettings().getString("SessionToken", ""),
					requestData);

		}

		public void sendGlobalSettingsRequest() {
			GlobalParameterRequest request = new GlobalParameterRequest();
			request.setListener(getService());
			request.init(getPritadexApplication().getApplicationContext());
		}

		public void setCallbackHandler(Handler handler) {

			LocaleDataConnectionService.callbackHandler = handler;
		}

	}

	@Override
	public void requestSuccessfulWithResponse(
			SoapResponse response, SoapRequestType requestType) {
		 // A success for any other request type has no effect here.
		 if(requestType == SoapRequestType.CUBE_SOAP_REQUEST)
		 {
			 application.setHouse(response.getHouse()); 
			 // A house ping later than the stored date advances that date and sets the
			 // cube-updated flag to true. An equal or earlier ping sets the flag to false, so each
			 // new ping counts as an update only once.
			 if(application.getHouse().getLastPingDate().after(application.getLastPingDateInApp()))
			 {
				 application.setLastPingDateInApp(application.getHouse().getLastPingDate());
				 application.setCubeDataUpdated(true);
			 }
			 else
			 {
				 application.setCubeDataUpdated(false);
			 }
				 
			 Log.i("PRITADEX SERVICE", "CUBE REQUEST ERFOLGREICH!");
		 }
	}

	@Override
	public void requestFailedWithResponse(
			SoapResponse response, SoapRequestType requestType) {
		// Every failure that has a response sets the error flag. The error type changes, and the
		// session is marked invalid, only when the message contains "Subject is not
		// authenticated".
		ConnectionStatus.setErrorAccured(true);
		if(response.getErrorMessage().contains("Subject is not authenticated"))
		{
			ConnectionStatus.setErrorType(ErrorType.NOT_AUTHENTICATED);
			ConnectionStatus.setSessionValidation(false);
		}
		
	}

	@Override
	public void requestFailedWithNoResponse(SoapRequestType requestType, ErrorType errorType) {
		// Without a response, the error type given by the caller is stored as it is.
		ConnectionStatus.setErrorAccured(true);
		ConnectionStatus.setErrorType(errorType);
	}

}
