/*
 * Runs the startup sequence behind the splash layout: a login that stores a session token, a
 * global-settings request that stores polling intervals, and a cube request that loads the house
 * into the application, each sent from its own thread. startProcedure picks the first step not yet
 * performed, and test-data mode skips the first two. A watcher thread waits for
 * procedureStepFinished, holds about a second longer, then chains into the next step, opens the
 * dashboard or login screen, or shows an error alert. The three RequestListener callbacks set the
 * performed/successful flag pairs and the error flag and type kept in ConnectionStatus, which the
 * watcher and setViewStates read. A connectivity receiver can raise a no-network error at any
 * time.
 */
package de.calmenix.sph.mobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.calmenix.sph.connection.ConnectionStatus;
import de.calmenix.sph.io.soap.CubeSoapRequest;
import de.calmenix.sph.io.soap.GlobalParameterRequest;
import de.calmenix.sph.io.soap.LoginSoapRequest;
import de.calmenix.sph.io.soap.RequestListener;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;

/**
 * @description Splashscreen View sets application essetial data from server 
 * 		and login to back-end when not already performed
 */
public class SplashscreenView extends PritadexActivity implements RequestListener{
	
	private ProgressBar pbDataLoading;
	private TextView tvStatus;

	// Polled by the watcher thread, set by the request threads and the UI thread.
	private volatile boolean threadActive;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * watcher thread run on the UI thread, where the views can be touched.
	 */
	private Handler procedureStepHandler = new Handler();
	/**
	 * Set by the request callbacks, or by performLogin when no credentials are stored. The watcher
	 * only starts counting its hold time once this is true, and startProcedure clears it for each
	 * new step.
	 */
	private volatile boolean procedureStepFinished;
	/**
	 * Milliseconds the watcher keeps waiting after a step finishes, counted in 100 ms ticks.
	 */
	private int procedureStepTime;
	/**
	 * Current step: 1 is login, 2 is global settings, 3 is cube. refreshView picks the status text
	 * from it.
	 */
	private int procedureStep;
	
	/**
	 * Each request has a performed/successful pair. In startProcedure, performed decides whether
	 * the step still has to run; in the watcher, successful decides whether to move on.
	 */
	private boolean loginPerformed;
	private boolean loginSuccessful;
	private boolean settingsRequestPerformed;
	private boolean settingsRequestSuccessful;
	private boolean cubeRequestPerformed;
	private boolean cubeRequestSuccessful;
	
	private AlertDialog.Builder errorAlertBuilder;
	/**
	 * Kept so setViewStates can tell whether an alert is already showing and avoid opening a
	 * second one.
	 */
	private AlertDialog errorAlert;
	
	private PritadexApplication application;
	
	private ConnectionBroadcastReceiver mBroadcastReceiver;
	/**
	 * Connectivity change broadcasts carry EXTRA_NO_CONNECTIVITY, which the receiver reads.
	 */
	private final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.application = getPritadexApplication();
        
        // This resource and the others below are looked up by name at run time through
        // getIdentifier, not through generated R constants.
        setContentView(getResources().getIdentifier("splashscreen", "layout", getPackageName()));
        
        mBroadcastReceiver = new ConnectionBroadcastReceiver();
        // Registered before the procedure starts, so a connection loss during the first request
        // already raises the alert.
        registerReceiver(mBroadcastReceiver, intentFilter);
        
        intializeView();
        startProcedure();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The splash screen is finished whenever it loses the foreground, so the receiver
		// registered in onCreate is unregistered exactly once here, and the watcher thread stops
		// without opening another screen.
		unregisterReceiver(mBroadcastReceiver);
		threadActive = false;
		finish();
	}
	
	private void intializeView(){
		this.threadActive = true;
		this.procedureStepFinished = false;
		this.loginPerformed = false;
		this.loginSuccessful = false;
		this.settingsRequestPerformed = false;
		this.settingsRequestSuccessful = false;
		this.cubeRequestPerformed = false;
		this.cubeRequestSuccessful = false;
		// Clears a shared error left from an earlier run; otherwise the first watcher pass would
		// go straight to the alert.
		ConnectionStatus.setErrorAccured(false);
		
		// A 1000 ms hold is ten 100 ms ticks in the watcher loop once a step is finished.
		this.procedureStepTime = 1000;
		
		pbDataLoading = (ProgressBar) findViewById(getResources().getIdentifier("pb_splashscreen", "id", getPackageName()));
		tvStatus = (TextView) findViewById(getResources().getIdentifier("tv_splash_status", "id", getPackageName()));
		
		// Starts with an empty status and a hidden progress bar; refreshView sets the step text
		// once the watcher runs.
		setViewStates("", false);
	}
	
	private void setViewStates(String statusText, boolean isLoading){
		// An error flag overrides the requested text and shows the alert instead, unless one is
		// showing already. This is reached from the receiver and from refreshView.
		if(ConnectionStatus.getErrorAccured()){
			pbDataLoading.setVisibility(View.INVISIBLE);
			tvStatus.setText("");
			if(errorAlert == null || !errorAlert.isShowing())
				showErrorAlert();
		}else{
			pbDataLoading.setVisibility(isLoading?View.VISIBLE:View.INVISIBLE);
			tvStatus.setText(statusText);
		}
	}
	
	private void showErrorAlert(){
		String alertTitle = "";
		String alertText = "";
		// An error type not listed below leaves the title and text empty, but the alert is still
		// shown.
		switch(ConnectionStatus.getErrorType()){
			case NO_NETWORK_AVAILABLE :
				alertTitle = getResources().getText(getResources().getIdentifier("connectio_loss_title","string",getPackageName())).toString();
				alertText = getResources().getText(getResources().getIdentifier("connectio_loss_text","string",getPackageName())).toString();
				break;
			case SERVER_NOT_AVAILABLE :
				alertTitle = getResources().getText(getResources().getIdentifier("server_not_reachable_title","string",getPackageName())).toString();
				alertText = getResources().getText(getResources().getIdentifier("server_not_reachable_text","string",getPackageName())).toString();
				break;
			case FILE_NOT_ON_SERVER :
				alertTitle = getResources().getText(getResources().getIdentifier("file_not_server_title","string",getPackageName())).toString();
				alertText = getResources().getText(getResources().getIdentifier("file_not_server_text","string",getPackageName())).toString();
				break;
			case NOT_AUTHENTICATED :
				alertTitle = getResources().getText(getResources().getIdentifier("session_token_not_valid_title","string",getPackageName())).toString();
				alertText = getResources().getText(getResources().getIdentifier("session_token_not_valid_text","string",getPackageName())).toString();
				break;
			case LOGIN_UNKNOWN_USER :
				alertTitle = getResources().getText(getResources().getIdentifier("login_unknown_user_title","string",getPackageName())).toString();
				alertText = getResources().getText(getResources().getIdentifier("login_unknown_user_text","string",getPackageName())).toString();
				break;
			case LOGIN_WRONG_PASSWORD :
				alertTitle = getResources().getText(getResources().getIdentifier("login_wrong_password_title","string",getPackageName())).toString();
				alertText = getResources().getText(getResources().getIdentifier("login_wrong_password_text","string",getPackageName())).toString();
				break;
			case DATE_PARSING_ERROR :
				alertTitle = getResources().getText(getResources().getIdentifier("date_parsing_error_title","string",getPackageName())).toString();
				alertText = getResources().getText(getResources().getIdentifier("date_parsing_error_text","string",getPackageName())).toString();
				break;
			default:
				break;
		}
		
		errorAlertBuilder = new AlertDialog.Builder(this);
		errorAlertBuilder.setTitle(alertTitle);
		errorAlertBuilder.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
		errorAlertBuilder.setMessage(alertText);
		// Not cancelable, so the neutral button is the only way out, and it always leads to the
		// login screen.
		errorAlertBuilder.setCancelable(false);
		errorAlertBuilder.setNeutralButton(getResources().getText(getResources().getIdentifier("alert_button_label_neutral","string",getPackageName())), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				loadLoginView();
				dialog.cancel();
	    	}
		});
		
		errorAlert =  errorAlertBuilder.create();
		errorAlert.show();
	}
	
	/**
	 * Starts the request for the chosen step, then starts a watcher thread for that step. The
	 * watcher calls this method again to chain steps, so each step gets its own watcher. When
	 * every step is already performed, no request starts and procedureStep keeps its last value.
	 */
	private void startProcedure(){
		// Cleared before the request starts; a fast callback's true would otherwise be
		// overwritten.
		procedureStepFinished = false;
		// when not able perform login -> app is in idle state at startup 
		if(!this.loginPerformed && !application.isInTestDataModus()){
			procedureStep = 1;
			performLogin();
		}else if (!this.settingsRequestPerformed && !application.isInTestDataModus()){
			procedureStep = 2;
			performSettingsRequest();
		}else if (!this.cubeRequestPerformed){
			procedureStep = 3;
			performCubeRequest();
		}
		
		Thread splashTread = new Thread() {        
			@Override
	        public void run() {
	            try {
	                int loopTime=0;
	                // Posted first so the status text for the chosen step appears while the
	                // request runs.
	                procedureStepHandler.post(refreshView);
	                // loopTime only grows after the step is finished, so the loop waits as long as
	                // the request takes and then about 1000 ms more (ten ticks). Leaving the
	                // screen ends it early through threadActive.
	                while((SplashscreenView.this.threadActive) && (loopTime<procedureStepTime)) {
	                    sleep(100);
	                    if(procedureStepFinished)
	                    	loopTime += 100;
	                }
	            } catch(InterruptedException e) {
                } finally {
                	// Any error stops the sequence, and the alert is shown through refreshView
                	// instead of moving on. A screen that was left starts nothing more.
                	if(!SplashscreenView.this.threadActive){
                		this.interrupt();
                	}else if(!ConnectionStatus.getErrorAccured()){
	            		// Cube success is tested first because the login and settings flags stay
	            		// true after their steps. For example, after login alone, loginSuccessful
	            		// sends the sequence back to startProcedure, which now picks step 2. When
	            		// none holds, as when performLogin found no stored credentials, the login
	            		// screen opens without an alert.
	            		if(cubeRequestPerformed && cubeRequestSuccessful){
	            			loadDashboardView();	            			
	            			this.interrupt();
	            		}else if(settingsRequestPerformed && settingsRequestSuccessful)
	            			startProcedure();
	            		else if(loginSuccessful && loginPerformed)
	            			startProcedure();
	            		else
	            			loadLoginView();
	            	}else{
	            		// The alert is raised on the UI thread through refreshView, which calls
	            		// setViewStates while the error flag is set.
	            		procedureStepHandler.post(refreshView);
						this.interrupt();
	            	}
                }
            }
		};
		
		splashTread.start();
	}
	
	/*************************************************************
	 * 
	 *   PERFORM REQUESTS 
	 *  
	 *************************************************************/
	
	/**
	 * When stored user settings are empty -> load login view
	 * otherwise start login to get session token
	 */
	private void performLogin(){
    	// Both the stored username and password must be non-empty; otherwise no request is sent.
    	if(!application.getUserSettings().getString("Username", "").equalsIgnoreCase("") 
    			&& !application.getUserSettings().getString("Password", "").equalsIgnoreCase("")){
	    	Thread loginRequestThread = new Thread() {        
				@Override
		        public void run() {
					sendLoginRequest(application.getUserSettings().getString("Username", ""), application.getUserSettings().getString("Password", ""));
	            }
			};
			loginRequestThread.start();
    	}else{
    		// loginPerformed stays false and no error is flagged, so after the hold the watcher's
    		// last branch opens the login screen.
    		loginSuccessful = false;
	       	procedureStepFinished = true;
    	}
	}
	
	/**
	 * fetch global settings for server request interval
	 */
	private void performSettingsRequest(){
	    Thread settingsRequestThread = new Thread() {        
			@Override
	        public void run() {
				sendGlobalSettingsRequest();
            }
		};
		settingsRequestThread.start();
	}

	/**
	 * start cube request to set current house status and settings
	 */
	private void performCubeRequest(){
		Thread cubeRequestThread = new Thread() {        
			@Override
	        public void run() {
				// Uses the token stored by a successful login. In test-data mode no login runs, so
				// whatever token is already stored is sent, or the default when none is.
				sendCubeRequest(application.getUserSettings().getString("SessionToken", ""));
            }
		};
		cubeRequestThread.start();
	}
	
	private void sendLoginRequest(String username, String password){
    	LoginSoapRequest loginRequest = new LoginSoapRequest();
    	// Set before init, so a result reported while init runs already reaches this activity's
    	// callbacks.
    	loginRequest.setListener(this);
    	loginRequest.init(application, getApplicationContext(), username, password);
    }
	
	private void sendGlobalSettingsRequest(){
    	GlobalParameterRequest paramRequest = new GlobalParameterRequest();
    	paramRequest.setListener(this);
    	paramRequest.init(getApplicationContext());
    }
	
	private void sendCubeRequest(String sessionToken){
		CubeSoapRequest cubeRequest = new CubeSoapRequest();
    	cubeRequest.setListener(this);
    	cubeRequest.init(application, getApplicationContext(), sessionToken);
	}
	
	/***************************************************************
	 * 
	 *   BROADCAST RECEIVER
	 * 
	 ***************************************************************/
	private class ConnectionBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			try{
				// A missing extra counts as online. Only a broadcast reporting no connectivity
				// raises the error, and regaining the connection clears nothing.
				boolean isOffline = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if(isOffline){
					ConnectionStatus.setErrorAccured(true);
					ConnectionStatus.setErrorType(ErrorType.NO_NETWORK_AVAILABLE);
					setViewStates("", false);
		        }
			}catch(Exception e){}
	    }
	 }
	
	private Runnable refreshView = new Runnable() {
		public void run() {
			// Steps outside 1 to 3 leave the view unchanged.
			switch(procedureStep){
				case 1 :
					setViewStates("Login", true);
					break;
				case 2 :
					setViewStates("Lade Globale Einstellungen", true);
					break;
				case 3 :
					setViewStates("Lade Daten der Steuerungszentrale", true);
					break;
			}
		}
	};
	
	private void loadLoginView(){
		// This activity is not finished here; leaving the foreground calls onPause, which finishes
		// it.
		Intent loginIntent = new Intent(getApplicationContext(), UserSettingView.class);
		startActivity(loginIntent);
		overridePendingTransition(getResources().getIdentifier("fade_in","anim",getPackageName()), getResources().getIdentifier("fade_out","anim",getPackageName()));
	}
	
	private void loadDashboardView(){
		Intent dashboardIntent = new Intent(getApplicationContext(), Dashboard.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing Dashboard in the task forward and closes the
		// activities above it, instead of stacking another instance.
		dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(dashboardIntent);
		overridePendingTransition(getResources().getIdentifier("fade_in","anim",getPackageName()), getResources().getIdentifier("fade_out","anim",getPackageName()));
	}
	
	@Override
	public void requestSuccessfulWithResponse(
			SoapResponse response, SoapRequestType requestType) {
		// Each branch sets procedureStepFinished last. As a volatile write, it makes the flags
		// written before it visible to the watcher thread that reads it.
		if(requestType == SoapRequestType.LOGIN_SOAP_REQUEST){
			SharedPreferences.Editor editor = application.getUserSettings().edit();
			// The response message is the session token that the cube request sends later.
			editor.putString("SessionToken", response.getResponseMessage());
			editor.commit();
			this.loginSuccessful = true;
			loginPerformed = true;
			procedureStepFinished = true;
		}else if(requestType == SoapRequestType.GLOBAL_PARAM_REQUEST){
			SharedPreferences.Editor editor = application.getAppSettings().edit();
			// Intervals are stored multiplied by 1000; for example, 30 becomes 30000.
			editor.putInt("RequestTimeInterval", response.getGetDataInterval()*1000);
			editor.putInt("SendTimeInterval",  response.getSendDataInterval()*1000);
			editor.commit();
			settingsRequestSuccessful = true;
			settingsRequestPerformed = true;
			procedureStepFinished = true;
		}else if(requestType == SoapRequestType.CUBE_SOAP_REQUEST){
			this.application.setHouse(response.getHouse());
			// Offset of the server ping time from the device clock in milliseconds; a ping 2000 ms
			// ahead of the device gives +2000.
			PritadexApplication.SERVER_APP_TIME_CORRECTION = (int)(application.getHouse().getLastPingDate().getTime() - System.currentTimeMillis());
        	this.application.setLastPingDateInApp(application.getHouse().getLastPingDate());
			cubeRequestPerformed = true;
			cubeRequestSuccessful = true;
			procedureStepFinished = true;
		}
	}

	/**
	 * Every branch flags an error, so the watcher shows the alert instead of moving on. The error
	 * flag is written after procedureStepFinished, which the watcher reads only after its further
	 * 1000 ms hold.
	 */
	@Override
	public void requestFailedWithResponse(SoapResponse response,	SoapRequestType requestType) {
		if(requestType == SoapRequestType.LOGIN_SOAP_REQUEST){
			this.loginSuccessful = false;
			loginPerformed = true;
			procedureStepFinished = true;
			
			ConnectionStatus.setErrorAccured(true);
			// A login error message matching neither text leaves the error type as it was, so the
			// alert shows whatever type was last set.
			if(response.getErrorMessage().contains("Unknown user")){
				ConnectionStatus.setErrorType(ErrorType.LOGIN_UNKNOWN_USER);
			}else if(response.getErrorMessage().contains("Authentication Failed")){
				ConnectionStatus.setErrorType(ErrorType.LOGIN_WRONG_PASSWORD);
			}
		}else if(requestType == SoapRequestType.GLOBAL_PARAM_REQUEST){
			settingsRequestSuccessful = false;
			settingsRequestPerformed = true;
			procedureStepFinished = true;
			
			ConnectionStatus.setErrorAccured(true);
			ConnectionStatus.setErrorType(ErrorType.FILE_NOT_ON_SERVER);
		}else if(requestType == SoapRequestType.CUBE_SOAP_REQUEST){
			cubeRequestSuccessful = false;
			cubeRequestPerformed = true;
			procedureStepFinished = true;
			
			ConnectionStatus.setErrorAccured(true);
			ConnectionStatus.setErrorType(ErrorType.NOT_AUTHENTICATED);
		}
	}

	/**
	 * Login and cube failures pass the given error type on to the alert. A settings request
	 * without a response is not an error: it counts as successful, so the sequence goes on to the
	 * cube step.
	 */
	@Override
	public void requestFailedWithNoResponse(SoapRequestType requestType, ErrorType eType) {
		if(requestType == SoapRequestType.LOGIN_SOAP_REQUEST){
			this.loginSuccessful = false;
			loginPerformed = true;
			procedureStepFinished = true;
			
			ConnectionStatus.setErrorAccured(true);
			ConnectionStatus.setErrorType(eType);
		}else if(requestType == SoapRequestType.CUBE_SOAP_REQUEST){
			cubeRequestSuccessful = false;
			cubeRequestPerformed = true;
			procedureStepFinished = true;
			
			ConnectionStatus.setErrorAccured(true);
			ConnectionStatus.setErrorType(eType);
		}else if(requestType == SoapRequestType.GLOBAL_PARAM_REQUEST){
			settingsRequestSuccessful = true;
			settingsRequestPerformed = true;
			procedureStepFinished = true;
			
			// set fallback interval
			if(application.getAppSettings().getInt("RequestTimeInterval", 0)==0 && application.getAppSettings().getInt("SendTimeInterval", 0) == 0){
				// Reached only when both stored intervals are missing or 0, so intervals from an
				// earlier successful request are kept.
				SharedPreferences.Editor editor = application.getAppSettings().edit();
				editor.putInt("RequestTimeInterval", application.getFallbackRequestInterval());
				editor.putInt("SendTimeInterval",  application.getFallbackSendTimer());
				editor.commit();
			}
		}
	}
}
