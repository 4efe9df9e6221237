/*
 * Shows the house's rooms in a list and lets the user switch every room to profile or eco mode,
 * while a timer keeps polling the cube for fresh data. In onResume a java.util.Timer task starts.
 * On each tick it sends a CubeSoapRequest, unless an error is flagged in ConnectionStatus or no
 * connection is available. This activity is the listener for that request and for the
 * client-command request, so their callbacks store the house in the application object and set the
 * flag pairs that refreshView and setViewStates read and reset. Worker threads and the timer post
 * refreshView through Handlers, so the list, spinner and error alert are updated on the UI thread.
 * onPause stores how much of the current delay is left, so the timer that the next onResume
 * creates keeps the same polling rhythm.
 */
package de.calmenix.sph.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import de.calmenix.sph.connection.ConnectionStatus;
import de.calmenix.sph.io.soap.ClientCommandSoapRequest;
import de.calmenix.sph.io.soap.CubeSoapRequest;
import de.calmenix.sph.io.soap.RequestListener;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;
import de.calmenix.sph.receivers.ConnectionBroadcastReceiver;
import de.calmenix.sph.utilities.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own room-click listener and as the RequestListener for every SOAP request it starts,
 * so all results come back through the three callback methods below.
 */
public class DashboardHeizung extends PritadexActivity implements
		AdapterView.OnItemClickListener, RequestListener {

	/**
	 * Set in onCreate; holds the house model, settings, timers and the shared data-changed and
	 * cube-updated flags.
	 */
	private PritadexApplication application;

	private Button profilButton, ecoButton, faqButton;
	private ImageView ivLoadingSpinner;
	private ListView roomList;

	/**
	 * Both Handlers are created with the activity, so they are bound to the UI thread and run
	 * refreshView there even when it is posted from a timer or worker thread.
	 */
	private Handler commandSendHandler = new Handler();
	private Handler cubeRequestHandler = new Handler();

	/**
	 * Profile, eco and FAQ dialogs are built once in initializeView, while errorAlert is rebuilt
	 * on every showErrorAlert call.
	 */
	private AlertDialog profileAlert;
	private AlertDialog.Builder profileAlertBuilder;

	private AlertDialog ecoAlert;
	private AlertDialog.Builder ecoAlertBuilder;

	private AlertDialog errorAlert;
	private AlertDialog.Builder errorAlertBuilder;

	private AlertDialog faqAlert;
	private AlertDialog.Builder faqAlertBuilder;

	/**
	 * Used with mBroadcastReceiver, which is registered in onResume and unregistered in onPause,
	 * so connectivity changes are only received while the dashboard is in the foreground.
	 */
	private final IntentFilter intentFilter = new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION);

	private ConnectionBroadcastReceiver mBroadcastReceiver;

	private RoomListAdapter listAdapter;

	/**
	 * Both values are milliseconds, as Timer.schedule expects: the refresh delay is the polling
	 * period, and the first delay is the wait before the first tick of the next timer.
	 */
	private int cubeRequestRefreshDelay, firstRequestTimeDelay;

	private Timer cubeRequestTimer;
	private TimerTask cubeRequestTask;

	/**
	 * onPause uses viewStartDate if the task has not run yet, and otherwise lastCubeRequestDate,
	 * to measure how much of the delay has passed.
	 */
	private Date lastCubeRequestDate, viewStartDate;

	/**
	 * houseControlCommandModus is "profil" or "eco", set by the dialog buttons; buildClientCommand
	 * and setAllRoomsInHouseControlMode both branch on it.
	 */
	private String clientCommand, houseControlCommandModus;

	/**
	 * The request callbacks and timer task set these flags in pairs, and setViewStates clears a
	 * pair only when both of its flags are true.
	 */
	private boolean commandWasSend, cubeRequestSuccessful, sendDataSuccessful,
			requestWasSend;

	@SuppressWarnings("static-access")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = getPritadexApplication();
		// Clears the application's running flag, since the dashboard runs its own polling timer;
		// onPause hands polling back through startUpdateTimer.
		application.setUpdateTimerRunning(false);
		final int viewID = getResources().getIdentifier("dashboard_heizung",
				"layout", getPackageName());
		setContentView(viewID);
		initializeView();
	}

	/**
	 * This Method is initializing all gui element, which used in this activity.
	 * For initalizing use it the "getResource()" method and set the String
	 * element("id", "string" etc.) depending which kind of object will used.
	 */
	private void initializeView() {
		mBroadcastReceiver = new ConnectionBroadcastReceiver();
		lastCubeRequestDate = new Date(System.currentTimeMillis());
		// Falls back to the application's default interval when no interval is stored in the
		// settings.
		cubeRequestRefreshDelay = application.getAppSettings().getInt(
				"RequestTimeInterval", application.getFallbackRequestInterval());
		faqButton = (Button) findViewById(getResources().getIdentifier(
				"bt_dashboard_faq", "id", getPackageName()));
		profilButton = (Button) findViewById(getResources().getIdentifier(
				"bt_profil", "id", getPackageName()));
		ecoButton = (Button) findViewById(getResources().getIdentifier(
				"bt_eco", "id", getPackageName()));
		ivLoadingSpinner = (ImageView) findViewById(getResources()
				.getIdentifier("iv_loading_icon", "id", getPackageName()));
		// Profil Alertbox
		profileAlertBuilder = new AlertDialog.Builder(this);
		// With cancel disabled, the back key cannot dismiss the dialog, so only the two buttons
		// close it.
		profileAlertBuilder.setCancelable(false);
		profileAlertBuilder.setPositiveButton(getResources().getText(
				getResources().getIdentifier("alert_button_label_confirm",
						"string", getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The mode must be set before newClientCommand, because the worker thread
						// it starts reads the mode while building the command.
						houseControlCommandModus = "profil";
						newClientCommand();
					}
				});
		profileAlertBuilder.setNegativeButton(getResources().getText(
				getResources().getIdentifier("alert_button_label_abort",
						"string", getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Aborting only closes the dialog; no command is built or sent.
						dialog.cancel();
					}
				});
		profileAlert = profileAlertBuilder.create();
		// Eco Alertbox
		ecoAlertBuilder = new AlertDialog.Builder(this);
		ecoAlertBuilder.setCancelable(false);
		ecoAlertBuilder.setPositiveButton(getResources().getText(
				getResources().getIdentifier("alert_button_label_confirm",
						"string", getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						houseControlCommandModus = "eco";
						newClientCommand();
					}
				});
		ecoAlertBuilder.setNegativeButton(getResources().getText(
				getResources().getIdentifier("alert_button_label_abort",
						"string", getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		ecoAlert = ecoAlertBuilder.create();
		// FAQ Alertbox
		faqAlertBuilder = new AlertDialog.Builder(this);
		faqAlertBuilder.setCancelable(false);
		faqAlertBuilder.setPositiveButton(getResources().getText(
				getResources().getIdentifier("faq_button_text", "string",
						getPackageName())),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		faqAlert = faqAlertBuilder.create();
		// OnClickListener
		profilButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The message is set on every click, just before the dialog is shown.
				profileAlert.setMessage(getResources().getText(
						getResources().getIdentifier("alert_text_profil",
								"string", getPackageName())));
				profileAlert.show();
			}
		});
		ecoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ecoAlert.setMessage(getResources().getText(
						getResources().getIdentifier("alert_text_eco",
								"string", getPackageName())));
				ecoAlert.show();
			}
		});
		faqButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				faqAlert.setMessage(getResources().getText(
						getResources().getIdentifier("daschboard_faq_text",
								"string", getPackageName())));
				faqAlert.show();
			}
		});
	}

	/**
	 * This Method decides which GUI elements will be set on the current view
	 * states. It is called from onResume and from the runnable "refreshView",
	 * every time the cube respond or a send request has been completed.
	 */
	private void setViewStates() {
		// Clearing the pair here means a later refresh does not treat the same completed request
		// as new.
		if (commandWasSend && sendDataSuccessful) {
			sendDataSuccessful = false;
			commandWasSend = false;
		}
		if (requestWasSend && cubeRequestSuccessful) {
			cubeRequestSuccessful = false;
			requestWasSend = false;
		}
		roomList = (ListView) findViewById(getResources().getIdentifier(
				"lv_rooms", "id", getPackageName()));
		// A new adapter is built on every refresh, because a successful cube response replaces the
		// house object and its room list.
		listAdapter = new RoomListAdapter(this, application.getHouse()
				.getRooms());
		roomList.setDivider(null);
		roomList.setDividerHeight(0);
		roomList.setSelector(getResources().getIdentifier(
				"custom_list_item_pressed_blank_bg", "drawable",
				getPackageName()));
		roomList.setAdapter(listAdapter);
		roomList.setOnItemClickListener(this);

		// dataChanged is set after a successful client command, and the spinner keeps turning
		// until a cube response reports a newer ping date; only then are the spinner hidden and
		// both flags cleared.
		if (application.getDataChanged()) {
			if (ivLoadingSpinner.getVisibility() != View.VISIBLE) {
				ivLoadingSpinner.setVisibility(View.VISIBLE);
				// The rotation is restarted in both branches, so every refresh during a pending
				// change keeps the spinner animating.
				ivLoadingSpinner.startAnimation(AnimationUtils.loadAnimation(
						this,
						getResources().getIdentifier("rotate_infinite",
								"anim", getPackageName())));
			} else {
				ivLoadingSpinner.startAnimation(AnimationUtils.loadAnimation(
						this,
						getResources().getIdentifier("rotate_infinite",
								"anim", getPackageName())));
			}
			if (application.getCubeDataUpdated()) {
				ivLoadingSpinner.setAnimation(null);
				ivLoadingSpinner.setVisibility(View.GONE);
				application.setDataChanged(false);
				application.setCubeDataUpdated(false);
			}
		} else {
			ivLoadingSpinner.setVisibility(View.GONE);
		}
		// The error alert is shown on a refresh while the error flag stays set and no error alert
		// is showing yet. The flag is cleared only by the alert's button.
		if (ConnectionStatus.getErrorAccured() && (errorAlert == null || !errorAlert.isShowing())) {
			showErrorAlert();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent activityIntent = new Intent(getApplicationContext(),
				RoomDetailView.class);
		// The position matches the index in application.getHouse().getRooms(), because the adapter
		// is built from that list in the same order.
		activityIntent.putExtra("SelectionNumber", position);
		startActivity(activityIntent);
	}

	@SuppressWarnings("static-access")
	@Override
	protected void onResume() {
		super.onResume();
		// When the application says an update is due outside test-data mode, one cube request goes
		// out right away on its own thread, and the timer delay is then reset to a full period.
		if (application.isUpdateTime() && !application.isInTestDataModus()) {
			Thread cubeUpdateThread = new Thread() {
				public void run() {
					if (!ConnectionStatus.getErrorAccured()
							&& ConnectionStatus.getConnectionAvailable()) {
						application.sendCubeRequest();
					} else {
						// Setting the flag without sending makes refreshView record the time and
						// restart the delay, as it would after a real request.
						requestWasSend = true;
					}
					cubeRequestHandler.post(refreshView);
				}
			};
			cubeUpdateThread.start();
			if (cubeRequestTask != null) {
				cubeRequestTimer.cancel();
				cubeRequestTask.cancel();
				firstRequestTimeDelay = cubeRequestRefreshDelay;
			}
		} else {
			application.cancelUpdateTimer();
		}
		registerReceiver(mBroadcastReceiver, intentFilter);
		// Without a loaded house with rooms there is nothing to list, so the splash screen opens
		// instead.
		if (application.getHouse() != null
				&& application.getHouse().getRooms() != null) {
			viewStartDate = new Date(System.currentTimeMillis());
			setViewStates();
			// A delay of 0 means either first use or a remaining time clamped to 0 in onPause;
			// both cases are replaced by the full period.
			if (firstRequestTimeDelay == 0) {
				firstRequestTimeDelay = cubeRequestRefreshDelay;
			}
			if (!application.isInTestDataModus()) {
				loopedCubeDataRequest();
			}
		} else {
			loadSplashscreenView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While the dashboard is not visible, the application's own update timer takes over.
		application.startUpdateTimer();
		unregisterReceiver(mBroadcastReceiver);
		if (cubeRequestTask != null) {
			// A zero scheduledExecutionTime is treated as the task not having run yet, so elapsed
			// time is counted from the resume instead of from the last refresh. For example, with
			// a 60000 ms delay, resumed 20000 ms ago and no tick yet, 40000 ms remain.
			if (cubeRequestTask.scheduledExecutionTime() == 0) {
				firstRequestTimeDelay = (int) (firstRequestTimeDelay - (System
						.currentTimeMillis() - viewStartDate.getTime()));
			} else {
				firstRequestTimeDelay = (int) (firstRequestTimeDelay - (System
						.currentTimeMillis() - lastCubeRequestDate.getTime()));
			}
			// For example, with a 30000 ms delay and the last request 45000 ms ago, the result is
			// -15000 and is clamped to 0; the next onResume then uses the full period.
			if (firstRequestTimeDelay < 0) {
				firstRequestTimeDelay = 0;
			}
			cubeRequestTimer.cancel();
			cubeRequestTask.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the application timer as well, so no polling continues after the dashboard is
		// gone.
		application.cancelUpdateTimer();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = new MenuInflater(getApplicationContext());
		menuInflater.inflate(getResources().getIdentifier("setting_menu",
				"menu", getPackageName()), menu);
		// Installs the factory that gives menu item views a custom background.
		setMenuBackground();
		return true;
	}

	protected void setMenuBackground() {
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				// Only the platform's internal icon menu item view is intercepted; returning null
				// for any other name leaves inflation to the default.
				if (name
						.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						LayoutInflater infater = getLayoutInflater();
						final View view = infater.createView(name, null, attrs);
						// The background is set in a posted runnable, so it is applied after
						// createView has returned the view to the inflater.
						new Handler().post(new Runnable() {
							public void run() {
								view.setBackgroundDrawable(getResources()
										.getDrawable(
												getResources()
														.getIdentifier(
																"custom_menu_bg_pressed",
																"drawable",
																getPackageName())));
							}
						});
						return view;
					} catch (InflateException e) {
					} catch (ClassNotFoundException e) {
					}
				}
				// This is also reached when createView throws, because both catch blocks are
				// empty, so inflation falls back to the default.
				return null;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int menuItemID = item.getItemId();
		// Only the settings item is handled here. The parent name lets the settings screen know
		// which screen opened it, and finish() removes the dashboard from the back stack.
		if (menuItemID == (getResources().getIdentifier("options_settings",
				"id", getPackageName()))) {
			Intent settingIntent = new Intent(getApplicationContext(),
					UserSettingView.class);
			settingIntent.putExtra("ParentSite", DashboardHeizung.class
					.getSimpleName());
			startActivity(settingIntent);
			overridePendingTransition(getResources().getIdentifier("push_up_in",
					"anim", getPackageName()), getResources().getIdentifier(
					"fade_out", "anim", getPackageName()));
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This Method initailize an alert and include a dedicated error. It will
	 * called if an error occurs during a cube request or a send process.
	 */
	private void showErrorAlert() {
		// If the error type matches none of the cases, the title and text stay empty.
		CharSequence errorTitle = "", errorText = "";
		errorAlertBuilder = new AlertDialog.Builder(this);
		switch (ConnectionStatus.getErrorType()) {
		case NO_NETWORK_AVAILABLE:
			errorTitle = getResources().getText(
					getResources().getIdentifier("connectio_loss_title",
							"string", getPackageName()));
			errorText = getResources().getText(
					getResources().getIdentifier("connectio_loss_text",
							"string", getPackageName()));
			break;
		case SERVER_NOT_AVAILABLE:
			errorTitle = getResources().getText(
					getResources().getIdentifier(
							"server_not_reachable_title", "string",
							getPackageName()));
			errorText = getResources().getText(
					getResources().getIdentifier("server_not_reachable_text",
							"string", getPackageName()));
			break;
		case NOT_AUTHENTICATED:
			errorTitle = getResources().getText(
					getResources().getIdentifier(
							"session_token_not_valid_title", "string",
							getPackageName()));
			errorText = getResources().getText(
					getResources().getIdentifier("session_token_not_valid_text",
							"string", getPackageName()));
			break;
		case ROOM_HAS_NO_THERMOSTAT:
			errorTitle = getResources()
					.getText(getResources().getIdentifier(
									"clientCommand_error_no_room_with_thermostat_title",
									"string", getPackageName()));
			errorText = getResources().getText(getResources().getIdentifier(
									"clientCommand_error_no_room_with_thermostat_text",
									"string", getPackageName()));
			break;
		case NO_ROOM_WITH_GIVEN_ID:
			errorTitle = getResources().getText(getResources().getIdentifier("clientCommand_error_no_room_with_id_title",
									"string", getPackageName()));
			errorText = getResources().getText(getResources().getIdentifier("clientCommand_error_no_room_with_id_text",
									"string", getPackageName()));
			break;
		case DATE_PARSING_ERROR:
			errorTitle = getResources().getText(
					getResources().getIdentifier(
							"date_parsing_error_title", "string", getPackageName()));
			errorText = getResources().getText(
					getResources().getIdentifier("date_parsing_error_text",
							"string", getPackageName()));
			break;
		default:
			break;
		}
		
		errorAlertBuilder.setTitle(errorTitle);
		errorAlertBuilder.setIcon(getResources().getDrawable(
				android.R.drawable.ic_dialog_alert));
		errorAlertBuilder.setMessage(errorText);
		errorAlertBuilder.setCancelable(false);
		// Session and date-parsing errors need a fresh start: confirming clears the flag and
		// returns to the splash screen. Every other error only clears the flag.
		if (ConnectionStatus.getErrorType() == ErrorType.NOT_AUTHENTICATED ||ConnectionStatus.getErrorType() == ErrorType.DATE_PARSING_ERROR) { 
			errorAlertBuilder.setPositiveButton(getResources().getText(getResources().getIdentifier(
									"alert_button_label_confirm", "string",
									getPackageName())),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The flag is cleared before the splash screen loads, so the next
							// screen does not start with the old error.
							ConnectionStatus.setErrorAccured(false);
							loadSplashscreenView();
							dialog.cancel();
						}
					});
		} else {
			errorAlertBuilder.setNeutralButton(getResources().getText(getResources().getIdentifier(
									"alert_button_label_neutral", "string",
									getPackageName())),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Once the flag is cleared, the next timer tick sends cube requests
							// again, since the task skips them while an error is flagged.
							ConnectionStatus.setErrorAccured(false);
							dialog.cancel();
						}
					});
		}
		errorAlert = errorAlertBuilder.create();
		errorAlert.show();
	}

	/**
	 * This Method will be executed every time a new command to the soap server
	 * was send
	 */
	private void newClientCommand() {
		// The flag is reset before the send, so only the callback for this command sets it true
		// again.
		commandWasSend = false;
		// Building reads raw resources and the request is started off the UI thread; refreshView
		// is posted after sendClientCommand returns.
		Thread commandSendThread = new Thread() {
			public void run() {
				clientCommand = buildClientCommand();
				sendClientCommand(clientCommand);
				commandSendHandler.post(refreshView);
			}
		};
		commandSendThread.start();
	}

	/**
	 * This Method will be executed every time a new cube request will be send.
	 */
	private void loopedCubeDataRequest() {
		requestWasSend = false;
		// A new task and Timer are created on every call, because a cancelled TimerTask or Timer
		// cannot be scheduled again.
		cubeRequestTask = new TimerTask() {
			@Override
			public void run() {
				if (!ConnectionStatus.getErrorAccured()
						&& ConnectionStatus.getConnectionAvailable()) {
					sendCubeRequest();
				} else {
					// The flag is set even when no request is sent, so refreshView still restarts
					// the delay count.
					requestWasSend = true;
				}
				cubeRequestHandler.post(refreshView);
			}
		};
		cubeRequestTimer = new Timer();
		// Uses fixed-delay scheduling: the first tick comes after firstRequestTimeDelay ms, and
		// later ticks follow cubeRequestRefreshDelay ms after each previous one.
		cubeRequestTimer.schedule(cubeRequestTask, firstRequestTimeDelay,
				cubeRequestRefreshDelay);
	}

	/**
	 * This Method will be called every time a client command is sended. For
	 * every room a command is read from a raw xml resource and its
	 * placeholders are substituted with the room id and the temperature. After
	 * that the command template is read from another raw resource and the
	 * collected room commands are inserted into it.
	 * 
	 * @return the complete client command
	 */
	private String buildClientCommand() {
		String httpHeaderFooter = "";
		String roomCommandBuilder = "";
		List<Room> rooms = application.getHouse().getRooms();
		String commandFile;
		// Any mode other than "profil", in practice "eco", selects the permanent-mode template.
		if (houseControlCommandModus.equalsIgnoreCase("profil")) {
			commandFile = "cmd_set_room_auto_mode";
		} else {
			commandFile = "cmd_set_room_permanent_mode";
		}
		String roomCommand;
		for (Room room : rooms) {
			try {
				// The room template is read again for each room, so every room starts from an
				// unfilled copy.
				int resId = getResources().getIdentifier(commandFile, "raw",
						getApplicationContext().getPackageName());
				InputStream insRoom = getApplicationContext().getResources()
						.openRawResource(resId);
				roomCommand = Utilities.readInputStream(insRoom);
				roomCommand = roomCommand.replace("#ROOMID#",
						String.valueOf(room.getId()));
				roomCommand = roomCommand
						.replace(
								"#TEMPERATURE#",
								String.valueOf(houseControlCommandModus.equalsIgnoreCase("profil") ? Utilities
										.getCurrentProfileTemperature(
												application, rooms.indexOf(room))
										: room.getEcoTemperature()));
				roomCommandBuilder = roomCommandBuilder + roomCommand;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			roomCommandBuilder = roomCommandBuilder.trim();
			int resId = getResources().getIdentifier("cmd_template", "raw",
					getApplicationContext().getPackageName());
			InputStream insHttpHeaderFooter = getApplicationContext()
					.getResources().openRawResource(resId);
			httpHeaderFooter = Utilities.readInputStream(insHttpHeaderFooter);
			// For example, with rooms 3 and 7 in eco mode, two filled permanent-mode snippets are
			// joined and put in place of #CLIENTCOMMANDS#.
			httpHeaderFooter = httpHeaderFooter.replace("#CLIENTCOMMANDS#",
					roomCommandBuilder);
			httpHeaderFooter = httpHeaderFooter.trim();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns an empty string if the outer template could not be read.
		return httpHeaderFooter;
	}

	/**
	 * @param command
	 *            This String object is builded as send String. This Method
	 *            initialize a new object of the request which sends the
	 *            command. The Object will be initialized with the current
	 *            application context and the session token.
	 */
	private void sendClientCommand(String command) {
		ClientCommandSoapRequest request = new ClientCommandSoapRequest();
		request.setListener(this);
		// The session token comes from the user settings and defaults to an empty string; the
		// result arrives through this activity's callbacks.
		request.init(getApplicationContext(), application.getUserSettings()
				.getString("SessionToken", ""), command);
	}

	/**
	 * Initialized a new cube soap request with an application object as
	 * parameter
	 */
	private void sendCubeRequest() {
		CubeSoapRequest request = new CubeSoapRequest();
		request.setListener(this);
		// Same session-token lookup as for commands; the response is handled in
		// requestSuccessfulWithResponse or the failure callbacks.
		request.init(application, getApplicationContext(), application
				.getUserSettings().getString("SessionToken", ""));
	}

	/**
	 * This Method will be executed every time a request has been finished with
	 * success. It sets some boolean values to true and sets the data objects
	 * from cube response, if exist.
	 */
	@SuppressWarnings("static-access")
	@Override
	public void requestSuccessfulWithResponse(SoapResponse response,
			SoapRequestType requestType) {
		if (requestType == SoapRequestType.CUBE_SOAP_REQUEST) {
			// A cube response that arrives within TIME_SERVER_NEEDS_TO_UPDATE_CUBE ms of the last
			// sent command is ignored, leaving the house and flags unchanged.
			if ((System.currentTimeMillis() - application.getLastSendDate()) > PritadexApplication.TIME_SERVER_NEEDS_TO_UPDATE_CUBE) {
				requestWasSend = true;
				cubeRequestSuccessful = true;
				application.setHouse(response.getHouse());
				// cubeDataUpdated is set only when the ping date is newer than the last one seen;
				// that is what stops the spinner in setViewStates.
				if (application.getHouse().getLastPingDate()
						.after(application.getLastPingDateInApp())) {
					application.setLastPingDateInApp(application.getHouse()
							.getLastPingDate());
					application.setCubeDataUpdated(true);
				} else {
					application.setCubeDataUpdated(false);
				}
			}
		} else if (requestType == SoapRequestType.CLIENT_COMMAND_REQUEST) {
			// After a successful command, the spinner is started, the ignore window for cube
			// responses is opened, and the local rooms are updated at once.
			application.setDataChanged(true);
			application.setLastSendDate(System.currentTimeMillis());
			setAllRoomsInHouseControlMode();
			commandWasSend = true;
			sendDataSuccessful = true;
		}
	}

	@Override
	public void requestFailedWithResponse(SoapResponse response,
			SoapRequestType requestType) {
		if (requestType == SoapRequestType.CUBE_SOAP_REQUEST) {
			requestWasSend = true;
			cubeRequestSuccessful = false;
			ConnectionStatus.setErrorAccured(true);
			// Any other message is a fault of the server.
			if (response
					.getErrorMessage()
					.contains("Subject is not authenticated")) {
				ConnectionStatus.setErrorType(ErrorType.NOT_AUTHENTICATED);
				ConnectionStatus.setSessionValidation(false);
			} else {
				ConnectionStatus.setErrorType(ErrorType.SERVER_NOT_AVAILABLE);
			}
		} else if (requestType == SoapRequestType.CLIENT_COMMAND_REQUEST) {
			commandWasSend = true;
			sendDataSuccessful = false;
			ConnectionStatus.setErrorAccured(true);
			// If none of the known error texts match, the error flag is still set, but the error
			// type stays as it was.
			if (response
					.getErrorMessage()
					.contains("Subject is not authenticated")) {
				ConnectionStatus.setErrorType(ErrorType.NOT_AUTHENTICATED);
				ConnectionStatus.setSessionValidation(false);
			} else if (response
							.getErrorMessage()
							.contains("No Room with given id")) {
				ConnectionStatus.setErrorType(ErrorType.NO_ROOM_WITH_GIVEN_ID);
			} else if (response
							.getErrorMessage()
							.contains(
									"Room does not have any thermostat")) {
				ConnectionStatus.setErrorType(ErrorType.ROOM_HAS_NO_THERMOSTAT);
			}
		}
	}

	@Override
	public void requestFailedWithNoResponse(SoapRequestType requestType,
			ErrorType eType) {
		if (requestType == SoapRequestType.CUBE_SOAP_REQUEST) {
			requestWasSend = true;
			cubeRequestSuccessful = false;
		} else if (requestType == SoapRequestType.CLIENT_COMMAND_REQUEST) {
			commandWasSend = true;
			sendDataSuccessful = false;
		}
		// Every failure without a response stores the given error type and sets the flag, which
		// pauses timer requests until the alert's button clears it.
		ConnectionStatus.setErrorAccured(true);
		ConnectionStatus.setErrorType(eType);
	}

	/**
	 * this Method sets all rooms in the current application object, if the
	 * house command was accepted on the server. It initialized a new Temperature
	 * for all rooms and the control mode will be set depending which house
	 * command was send.
	 */
	@SuppressWarnings("static-access")
	private void setAllRoomsInHouseControlMode() {
		List<Room> rooms = application.getHouse().getRooms();
		for (Room room : rooms) {
			// Uses the same temperature rule as buildClientCommand, so the local rooms match what
			// was sent: "Auto" control for profile, "Permanently" otherwise.
			room.setPointTemperature(houseControlCommandModus
					.equalsIgnoreCase("profil") ? Utilities
					.getCurrentProfileTemperature(application,
							rooms.indexOf(room)) : room.getEcoTemperature());
			room.setControlMode(houseControlCommandModus
					.equalsIgnoreCase("profil") ? "Auto" : "Permanently");
		}
	}

	/**
	 * This Method opens the Splashscreen View and callse the superview finish
	 * method for removing it from back stack, so that only one view is active
	 * for example if the session has been failed during the runtime.
	 */
	private void loadSplashscreenView() {
		Intent loginIntent = new Intent(getApplicationContext(),
				SplashscreenView.class);
		startActivity(loginIntent);
		overridePendingTransition(getResources().getIdentifier("fade_in",
				"anim", getPackageName()), getResources().getIdentifier(
				"fade_out", "anim", getPackageName()));
		// finish() removes the dashboard so it cannot be reached again with the back key.
		finish();
	}

	/**
	 * This Method causes a finish of the view, if the back button has been
	 * pressed.
	 */
	@Override
	public void onBackPressed() {
		// Closes only this activity, without starting any other screen.
		finish();
	}

	/**
	 * This runnable causes a refresh on the GUI, if a soap response has pushed
	 * / pulled with success or non success
	 */
	private Runnable refreshView = new Runnable() {
		@Override
		public void run() {
			// After a request cycle, the time is recorded and the delay is reset to a full period,
			// so onPause measures from this refresh.
			if (requestWasSend) {
				lastCubeRequestDate = new Date(System.currentTimeMillis());
				firstRequestTimeDelay = cubeRequestRefreshDelay;
			}
			setViewStates();
		}
	};
}
