/*
 * Shows the smart rooms of the application's house model as a list and keeps it current by sending
 * cube SOAP requests on a repeating Timer. onResume registers a connectivity receiver, may send
 * one request at once on a background thread, builds the view through setViewStates and starts the
 * looped timer. onPause unregisters the receiver, works out how much of the current delay is left
 * and cancels the timer. The request callbacks only set flags, the application's house and the
 * static ConnectionStatus. The refreshView runnable, posted to cubeRequestHandler after each
 * request or skipped request, rebuilds the list and shows an error alert when ConnectionStatus
 * holds an error.
 */
package de.calmenix.sph.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import de.calmenix.sph.connection.ConnectionStatus;
import de.calmenix.sph.io.soap.CubeSoapRequest;
import de.calmenix.sph.io.soap.RequestListener;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;
import de.calmenix.sph.receivers.ConnectionBroadcastReceiver;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class represents the Smart Room View and handles all actions for that view.
 */
public class DashboardZwischenstecker extends PritadexActivity implements AdapterView.OnItemClickListener, 
													  					   View.OnClickListener,
													  					   RequestListener{

	/* Member list */
	
	/* Misc. variables */
	private PritadexApplication application;
	/**
	 * Built once in initializeView and reused each time the FAQ button is clicked.
	 */
	private AlertDialog 		 faqAlert;
	/**
	 * Rebuilt on every showErrorAlert call and kept so that setViewStates can check isShowing
	 * before it opens another one.
	 */
	private AlertDialog 		 errorAlert;
	
	/* View components */
	private ListView 					smartRoomList;
	private SmartRoomListAdapter 		listAdapter;
	private ImageView 					ivLoadingSpinner;
	private Button						faqButton;
	
	/* Broadcast receiver */
	private ConnectionBroadcastReceiver mBroadcastReceiver;
	/**
	 * Matches connectivity change broadcasts; the receiver is registered with it in onResume.
	 */
	private final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	
	/* Update functionality */
	private Date 			   viewStartDate;
	/**
	 * Set at creation and by refreshView after each request cycle; onPause measures the elapsed
	 * time from here once the timer has already run.
	 */
	private Date 			   lastCubeRequestDate;
	private Timer 			   cubeRequestTimer;
	private TimerTask 		   cubeRequestTask;
	/**
	 * Interval in milliseconds, because it is passed straight to Timer.schedule as the period.
	 */
	private int 			   cubeRequestRefreshDelay;
	/**
	 * Delay in milliseconds before the next timer run; onResume replaces a value of 0 with the
	 * full interval, whether it was never set or was clamped to 0 by onPause.
	 */
	private int 			   firstRequestTimeDelay;
	/**
	 * Set by the cube request callbacks and cleared together with requestWasSend in setViewStates
	 * once both are true.
	 */
	private boolean 		   cubeRequestSuccessful;
	/**
	 * Marks that a request cycle finished, whether it was sent or skipped; refreshView then
	 * restarts the delay bookkeeping from the current time.
	 */
	private boolean			   requestWasSend;
	/**
	 * The Handler is created with the activity, so runnables posted from the timer thread or the
	 * startup thread run on the thread that created the activity.
	 */
	private Handler 		   cubeRequestHandler = new Handler();
	
	
	/******************************************************************************
	 *                                                                            *
	 *                          		   Methods		                              *
	 *                                                                            *
	 ******************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = this.getPritadexApplication();
        // Clears the application's update-timer flag while this view is open; onPause starts the
        // update timer again.
        application.setUpdateTimerRunning(false);
        // The layout is looked up by name at runtime; getIdentifier returns 0 when no resource of
        // that name exists.
        int resourceId = this.getResources().getIdentifier("dashboard_zwischenstecker",
        												   "layout", 
        												   this.getPackageName());
        this.setContentView(resourceId);
        initializeView();
    }
    
    /**
	 * This method initializes all activity specific components.
	 */
	private void initializeView() {	
		mBroadcastReceiver = new ConnectionBroadcastReceiver();
		// Gives onPause a baseline time even before the first request has finished.
		lastCubeRequestDate = new Date(System.currentTimeMillis());
		// Uses the stored "RequestTimeInterval" setting when present, otherwise the application's
		// fallback interval.
		cubeRequestRefreshDelay = application.getAppSettings().getInt("RequestTimeInterval", 
				application.getFallbackRequestInterval());
		smartRoomList = (ListView) findViewById(this.getResources().getIdentifier("lv_zwischenstecker_rooms", 
																				 "id", 
																				 this.getPackageName()));
		faqButton = (Button) findViewById(this.getResources().getIdentifier("bt_zwischenstecker_detail_faq",
																			"id", 
																			this.getPackageName()));
		// The activity is the click listener, and onClick tells the FAQ button apart by object
		// identity.
		faqButton.setOnClickListener(this);
		ivLoadingSpinner   = (ImageView) this.findViewById(this.getResources().getIdentifier("iv_loading_icon",
																							   "id", 
																							   this.getPackageName()));
		AlertDialog.Builder faqAlertBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so only the positive button closes the FAQ dialog.
		faqAlertBuilder.setCancelable(false);
		faqAlertBuilder.setPositiveButton(this.getResources().getText(this.getResources().getIdentifier("faq_button_text",
																		 "string", 
																		 this.getPackageName())), 
																						      new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		faqAlertBuilder.setMessage(this.getResources().getText(this.getResources().getIdentifier("zwischenstecker_dashboard_faq_text",
																								 "string",
																								 this.getPackageName())));
		faqAlert = faqAlertBuilder.create();
	}
    
    /**
	 * This method sets all view components for the Smart Room View.
	 */
	private void setViewStates() {
		// Once a successful request has reached the view, both flags are reset so that the next
		// cycle starts from false.
		if(requestWasSend && cubeRequestSuccessful) {
			cubeRequestSuccessful = false;
			requestWasSend = false;
		}
		// A new adapter is made on each refresh because requestSuccessfulWithResponse may replace
		// the house object with a new one.
		listAdapter = new SmartRoomListAdapter(this, application.getHouse().getSmartRooms());
		smartRoomList.setDivider(null);
		smartRoomList.setDividerHeight(0);
		smartRoomList.setSelector(this.getResources().getIdentifier("custom_list_item_pressed_blank_bg",
																	"drawable",
																	this.getPackageName()));
		smartRoomList.setAdapter(listAdapter);
		smartRoomList.setOnItemClickListener(this);
		// While the data-changed flag is set the spinner keeps rotating; it is hidden, and both
		// flags are cleared, only once the cube-updated flag is also set.
		if(application.getDataChanged()) {
			if(ivLoadingSpinner.getVisibility() != View.VISIBLE) {
				ivLoadingSpinner.setVisibility(View.VISIBLE);
				ivLoadingSpinner.startAnimation(AnimationUtils.loadAnimation(this, 
						this.getResources().getIdentifier("rotate_infinite", 
								"anim",
								this.getPackageName())));
			} else {
				// The spinner is already visible here, so only its rotation is restarted.
				ivLoadingSpinner.startAnimation(AnimationUtils.loadAnimation(this, 
																			this.getResources().getIdentifier("rotate_infinite", 
																											  "anim",
																											  this.getPackageName())));
			}
			if(application.getCubeDataUpdated()) {
				ivLoadingSpinner.setAnimation(null);
				ivLoadingSpinner.setVisibility(View.GONE);
				application.setDataChanged(false);
				application.setCubeDataUpdated(false);
			}
		} else {
			ivLoadingSpinner.setVisibility(View.GONE);
		}	
		// While the error flag stays set, the looped task sends no requests. Only the alert
		// buttons clear it, so an alert that is still showing is not shown a second time.
		if(ConnectionStatus.getErrorAccured() && (errorAlert == null || !errorAlert.isShowing())) {
			showErrorAlert();
		}
	}
	
    /**
	 * This method loads the error specific alert.
	 */
	private void showErrorAlert() {
		// The default branch leaves these empty, so an error type without a case shows an alert
		// with no title or text.
		String alertText = "";
		String title = "";
		
		AlertDialog.Builder errorAlertBuilder = new AlertDialog.Builder(this);
		
		switch(ConnectionStatus.getErrorType()) {
		case NO_NETWORK_AVAILABLE:
			title = this.getResources()
			.getText(this.getResources().getIdentifier("connectio_loss_title",
					"string",
					this.getPackageName())).toString();
			alertText = this.getResources()
					.getText(this.getResources().getIdentifier("connectio_loss_text",
									   "string",
									   this.getPackageName())).toString();			
			break;
			
		case SERVER_NOT_AVAILABLE:
			title = this.getResources()
			.getText(this.getResources().getIdentifier("server_not_reachable_title",
					"string",
					this.getPackageName())).toString();
			alertText = this.getResources()
							.getText(this.getResources().getIdentifier("server_not_reachable_text",
																	   "string",
																	   this.getPackageName())).toString();
			break;
			
		case NOT_AUTHENTICATED:
			title = this.getResources()
			.getText(this.getResources().getIdentifier("session_token_not_valid_title",
					"string",
					this.getPackageName())).toString();
			alertText = this.getResources()
							.getText(this.getResources().getIdentifier("session_token_not_valid_text",
																	"string",
																	this.getPackageName())).toString();
			break;
			
		case ROOM_HAS_NO_THERMOSTAT:
			title = this.getResources()
			.getText(this.getResources().getIdentifier("clientCommand_error_no_room_with_thermostat_title",
					"string",
					this.getPackageName())).toString();
			alertText = this.getResources()
							.getText(this.getResources().getIdentifier("clientCommand_error_no_room_with_thermostat_text",
																	"string",
																	this.getPackageName())).toString();
			break;
			
		case NO_ROOM_WITH_GIVEN_ID:
			title = this.getResources()
			.getText(this.getResources().getIdentifier("clientCommand_error_no_room_with_id_title",
					"string",
					this.getPackageName())).toString();
			alertText = this.getResources()
							.getText(this.getResources().getIdentifier("clientCommand_error_no_room_with_id_text",
																	"string",
																	this.getPackageName())).toString();
			break;
			
		case DATE_PARSING_ERROR:
			title = this.getResources()
			.getText(this.getResources().getIdentifier("date_parsing_error_title",
					"string",
					this.getPackageName())).toString();
			alertText = this.getResources()
							.getText(this.getResources().getIdentifier("date_parsing_error_text",
																	   "string",
																	   this.getPackageName())).toString();
			break;	
			
		default:
			break;
		}		
		errorAlertBuilder.setTitle(title);
		errorAlertBuilder.setIcon(this.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
		errorAlertBuilder.setMessage(alertText);
		errorAlertBuilder.setCancelable(false);
			
		// Authentication and date-parsing errors send the user back to the splash screen; every
		// other error only closes the alert.
		if(ConnectionStatus.getErrorType() == ErrorType.NOT_AUTHENTICATED ||
		   ConnectionStatus.getErrorType() == ErrorType.DATE_PARSING_ERROR) {
			errorAlertBuilder.setPositiveButton(this.getResources().getText(this.getResources().getIdentifier(
																			"alert_button_label_confirm", 
																			"string", 
																			this.getPackageName())),
																			new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the error flag lets the looped task send requests again.
					ConnectionStatus.setErrorAccured(false);
					loadSplashscreenView();
					dialog.cancel();
				}
			});	
		} else {
			errorAlertBuilder.setNeutralButton(this.getResources().getText(this.getResources().getIdentifier(
																		   "alert_button_label_neutral", 
																		   "string", 
																		   this.getPackageName())),
																		   new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only clears the error, so the looped task resumes while this view stays
					// open.
					ConnectionStatus.setErrorAccured(false);
					dialog.cancel();
				}
			});	
		}
		errorAlert = errorAlertBuilder.create();
		errorAlert.show();
	}
    
	@Override
	protected void onResume() {		
		super.onResume();
		// A request is sent at once only when the application reports that an update is due and
		// test data mode is off; otherwise the application's update timer is cancelled.
		if(application.isUpdateTime() && !application.isInTestDataModus()) {
			// Manual cube request
			Thread cubeUpdateThread = new Thread() {
				@Override
				public void run() {
					// With an error pending or no connection, nothing is sent, but requestWasSend
					// is still set so refreshView restarts the delay.
					if(((!ConnectionStatus.getErrorAccured()) && ConnectionStatus.getConnectionAvailable())) {
						application.sendCubeRequest();
					} else {
						requestWasSend = true;
					}
					// Posted instead of called directly so that the view is changed from the
					// handler's thread and not from this worker thread.
					cubeRequestHandler.post(refreshView);
				}
			};
			cubeUpdateThread.start();		
			// Run time counter reset
			if(cubeRequestTask != null) {
				cubeRequestTimer.cancel();
				cubeRequestTask.cancel();
				// A request was just sent, so the next timer run waits a full interval.
				firstRequestTimeDelay = cubeRequestRefreshDelay;
			}				
		} else {
			// Canceling of timer (no update due or in test data modus)
			application.cancelUpdateTimer();
		}	
		// Registration of broadcast receiver
		registerReceiver(mBroadcastReceiver, intentFilter);
		// Without a house model there is nothing to list, so the receiver is removed again and the
		// splash screen is loaded.
		if(application.getHouse() != null) {
			// Start time that onPause uses while the timer has not yet fired.
			viewStartDate = new Date(System.currentTimeMillis());
			this.setViewStates();
			// Repeated cube request in data modus only
			if(this.firstRequestTimeDelay == 0) {
				// For example, an interval of 60000 gives a first timer run 60 seconds after
				// resuming.
				this.firstRequestTimeDelay = this.cubeRequestRefreshDelay;
			}
			if(!application.isInTestDataModus()) {
				// The repeating request runs only outside test data mode.
				loopedCubeDataRequest();
			}		
		} else {
			// onPause leaves the receiver alone without a house, so it is unregistered here.
			unregisterReceiver(mBroadcastReceiver);
			loadSplashscreenView();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The application's update timer runs while this view is paused; onResume cancels it
		// unless an update is due.
		application.startUpdateTimer();		
		if(application.getHouse() != null) {
			// Unregistering of broadcast receiver on pause
			unregisterReceiver(mBroadcastReceiver);
		}
		// Run time counter cancellation
		if(cubeRequestTask != null) {
			// A zero scheduled time is treated as the timer never having fired, so the time is
			// measured from viewStartDate; otherwise it is measured from the last request.
			if(cubeRequestTask.scheduledExecutionTime() == 0) {
				// For example, a 60000 ms delay paused 20000 ms after the view started leaves
				// 40000 ms for the next resume.
				firstRequestTimeDelay = (int) (firstRequestTimeDelay - 
						(System.currentTimeMillis() - viewStartDate.getTime()));
			} else {
				firstRequestTimeDelay = (int) (firstRequestTimeDelay - 
						(System.currentTimeMillis() - lastCubeRequestDate.getTime()));
			}	
			// A pause longer than the remaining delay gives a negative value, so it is clamped to
			// 0; onResume then turns 0 into the full interval.
			if(firstRequestTimeDelay < 0) {
				firstRequestTimeDelay = 0;
			}
			cubeRequestTimer.cancel();
			cubeRequestTask.cancel();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the application's update timer that onPause started.
		application.cancelUpdateTimer();
	}
	
	// Runnable for repeated updating of the view
	private Runnable refreshView = new Runnable() {
		@Override
		public void run() {
			// After a finished or skipped cycle the remaining delay starts over from now at the
			// full interval.
			if(requestWasSend) {
				lastCubeRequestDate = new Date(System.currentTimeMillis());
				firstRequestTimeDelay = cubeRequestRefreshDelay;				
			}
			setViewStates();
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent activityIntent = new Intent(getApplicationContext(), ZwischensteckerDetail.class);
		// The clicked row's position is passed as "SelectionNumber" and matches the index in the
		// house's smart room list that the adapter was built from.
		activityIntent.putExtra("SelectionNumber", position);
		this.startActivity(activityIntent);
	}

	@Override
	public void onClick(View v) {
		if(v == faqButton) {
			faqAlert.show();
		}
	}
	
	 /**
	 * This method sets a sendRequest task which automatically sends a CubeRequest every cubeRequestRefreshDelay milliseconds.
	 */
	private void loopedCubeDataRequest() {
		// Cleared so that only a new cycle can set it again.
		requestWasSend = false;
		cubeRequestTask = new TimerTask() {
			@Override
			public void run() {
				if(((!ConnectionStatus.getErrorAccured()) && ConnectionStatus.getConnectionAvailable())) {
					sendCubeRequest();
				} else {
					requestWasSend = true;
				}
				cubeRequestHandler.post(refreshView);
			}
		};
		cubeRequestTimer = new Timer();
		// Fixed-delay scheduling: the first run comes after firstRequestTimeDelay, then one every
		// cubeRequestRefreshDelay milliseconds, all on the Timer's own background thread.
		cubeRequestTimer.schedule(cubeRequestTask, this.firstRequestTimeDelay, this.cubeRequestRefreshDelay);
	}
	
	/**
	 * This method handles the transition to the SplashscreenView. 
	 */
	private void loadSplashscreenView() {
		// Finishing after the start keeps this view off the back stack.
		Intent loginIntent = new Intent(this.getApplicationContext(), SplashscreenView.class);
		this.startActivity(loginIntent);
		this.overridePendingTransition(this.getResources().getIdentifier("fade_in", "anim", this.getPackageName()), 
				   					   this.getResources().getIdentifier("fade_out","anim", this.getPackageName()));
		this.finish();
	}
	
	/**
	 * Sends a CubeRequest.
	 */
	private void sendCubeRequest() {
		CubeSoapRequest cubeRequest = new CubeSoapRequest();
		cubeRequest.setListener(this);	
		// The session token comes from the user settings and defaults to an empty string; the
		// results come back through the RequestListener methods below.
		cubeRequest.init(application, this.getApplicationContext(), application.getUserSettings().getString("SessionToken" , ""));
	}

	/************************************************************************************
	 *                                                                                  *
	 *                     	  Overridden RequestListener methods                        *
	 *                                                                                  *
	 ************************************************************************************/

	@Override
	public void requestSuccessfulWithResponse(SoapResponse response,SoapRequestType requestType) {
		// A response is used only for cube requests and only when more than
		// TIME_SERVER_NEEDS_TO_UPDATE_CUBE milliseconds have passed since the application's last
		// send; otherwise it is dropped and the flags stay as they are.
		if (requestType == SoapRequestType.CUBE_SOAP_REQUEST && ((System.currentTimeMillis()-application.getLastSendDate())>PritadexApplication.TIME_SERVER_NEEDS_TO_UPDATE_CUBE)) {
			requestWasSend = true;
			cubeRequestSuccessful = true;
			application.setHouse(response.getHouse());
			// Cube data counts as updated only when the house's last ping date is later than the
			// last one the application recorded; setViewStates then hides the spinner.
			if(application.getHouse().getLastPingDate().after(application.getLastPingDateInApp())) {
				application.setLastPingDateInApp(application.getHouse().getLastPingDate());
				application.setCubeDataUpdated(true);
			} else {
				application.setCubeDataUpdated(false);
			}			
		}
	}

	@Override
	public void requestFailedWithResponse(SoapResponse response,SoapRequestType requestType) {
		if (requestType == SoapRequestType.CUBE_SOAP_REQUEST) {
			requestWasSend = true;
			cubeRequestSuccessful = false;
			ConnectionStatus.setErrorAccured(true);
			
			// User is not authenticated
			if(response.getErrorMessage().contains("Subject is not authenticated")) {
				ConnectionStatus.setErrorType(ErrorType.NOT_AUTHENTICATED);
				ConnectionStatus.setSessionValidation(false);
			} else {
				ConnectionStatus.setErrorType(ErrorType.SERVER_NOT_AVAILABLE);
			}
		}
	}

	@Override
	public void requestFailedWithNoResponse(SoapRequestType requestType,ErrorType errorType) {
		if (requestType == SoapRequestType.CUBE_SOAP_REQUEST) {
			requestWasSend = true;
			cubeRequestSuccessful = false;
		}
		// Unlike the other failure callback, the error is recorded for every request type, not
		// only cube requests.
		ConnectionStatus.setErrorAccured(true);
		ConnectionStatus.setErrorType(errorType);
	}
}
