/*
 * An Android screen for setting one room's target temperature from the house model held by the
 * application. The user picks the room's profile, comfort or eco temperature, or a custom value
 * from a spinner. onCreate reads the room index from the intent and looks up the views. onResume
 * fills them from the room model and posts a layout measurement so the temperature labels match
 * the spinner's width. A pick that differs from the last value known to the server schedules a
 * one-shot TimerTask, which builds a command from raw text templates and sends it as a SOAP
 * request after a configured delay. The request callbacks either write the value into the room
 * model or record a connection error, which setViewStates then shows as an alert.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.calmenix.sph.connection.ConnectionStatus;
import de.calmenix.sph.io.soap.ClientCommandSoapRequest;
import de.calmenix.sph.io.soap.RequestListener;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;
import de.calmenix.sph.receivers.ConnectionBroadcastReceiver;
import de.calmenix.sph.utilities.Utilities;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RoomTemperatureSettingView extends PritadexActivity implements RequestListener {

	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread. It
	 * carries the spinner measurement and the label width updates.
	 */
	private Handler measurementHandler = new Handler();
	/**
	 * Lets the TimerTask, which normally runs on the timer's thread, hand view work back to the UI
	 * thread.
	 */
	private Handler clientCommandHandler = new Handler();
	
	/**
	 * A daemon timer, so its thread does not keep the process alive. It is cancelled in onDestroy,
	 * and after that it accepts no new tasks.
	 */
	private Timer timer = new Timer(true);
	/**
	 * The single pending send. newClientCommand replaces it, checkForChanges cancels it, and
	 * onPause may run it directly.
	 */
	private TimerTask task;
	
	private PritadexApplication application;

	// UI controls for the dialog view
	private TextView tvViewTitle;
	private Button faqButton;
	private AlertDialog.Builder faqAlertBuilder;
	private AlertDialog faqAlert;
	private TextView tvProfileHeader;
	private RelativeLayout rlProfileTemperatureBox;
	private RelativeLayout rlComfortTemperatureBox;
	private RelativeLayout rlEcoTemperatureBox;
	private RelativeLayout rlCustomTemperatureBox;

	private RadioButton rbProfileTemperature;
	private RadioButton rbComfortTemperature;
	private RadioButton rbEcoTemperature;
	private RadioButton rbCustomTemperature;

	// UI Controls in for the rtsBoxes
	private TextView tvProfileTemperature;
	private TextView tvComfortTemperature;
	private TextView tvEcoTemperature;

	private ImageView ivProfileTemperatureIcon;
	private ImageView ivComfortTemperatureIcon;
	private ImageView ivEcoTemperatureIcon;
	private ImageView ivCustomTemperatureIcon;

	private Spinner spTemperatureSelection;

	private ArrayAdapter<?> spinnerAdapter;

	/**
	 * Measured spinner width in pixels. It is zero until layout, and updateView copies it onto the
	 * three temperature labels.
	 */
	private int spinnerWidth;

	/**
	 * False while the spinner's selection event comes from code rather than from the user. In that
	 * state the item listener only records the parsed value.
	 */
	private boolean dataInitialized = false;

	private ConnectionBroadcastReceiver mBroadcastReceiver;
	private final IntentFilter intentFilter = new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION);

	// Values for the data that is going to be send to the server
	private int selection;
	/**
	 * The temperature currently picked on screen. checkForChanges compares it with
	 * temperatureOnViewStart, which starts at the room's point temperature and moves only when a
	 * send succeeds.
	 */
	private float temperatureInView;
	private float temperatureOnViewStart;
	private float currentProfileTemperature;
	private float selectedSpinnerTemperature;
	/**
	 * Spinner labels from the string array resource. The item listener parses each one into a
	 * float.
	 */
	String[] temperatures;

	private AlertDialog errorAlert;
	private AlertDialog.Builder errorAlertBuilder;

	/**
	 * True while a pick differs from the starting value and the pending task has not started
	 * sending it. onPause uses it to decide whether to send at once.
	 */
	private boolean viewDataChanged = false;
	private String clientCommand;

	/**
	 * Set in onPause and cleared in onResume, so the task does not rebuild the views of a screen
	 * that is no longer shown.
	 */
	private boolean leavingView;
	/**
	 * False from scheduling until any callback for the client-command request arrives. onPause
	 * runs the task only while this is false.
	 */
	private boolean commandWasSend;

	/**
	 * Re-applies spinnerWidth to the labels. It is posted after measuring and after a send that
	 * raised no error.
	 */
	private Runnable updateView = new Runnable() {
		public void run() {
			updateView();
		}
	};

	/**
	 * Rebuilds the whole screen, including the error alert. It is posted after a send when the
	 * error flag is set.
	 */
	private Runnable refreshView = new Runnable() {
		public void run() {
			setViewStates();
		}
	};

	/**
	 * selection must be read before initializeView, because initializeView already reads the room
	 * at that index.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = getPritadexApplication();
		setContentView(getResources().getIdentifier("room_settings", "layout",
				getPackageName()));

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("SelectionNumber")) {
				selection = extras.getInt("SelectionNumber");
			}
		}
		initializeView();
	}

	/**
	 * The receiver is registered here and unregistered in onPause, keeping the two calls paired.
	 * setViewStates rebuilds the spinner adapter on every resume.
	 */
	protected void onResume() {
		super.onResume();
		registerReceiver(mBroadcastReceiver, intentFilter);
		leavingView = false;

		setViewStates();
		initializeMeasurement();
	}

	/**
	 * A change that is still waiting on the timer is sent immediately by calling run() in this
	 * thread. cancel() then keeps the timer from sending it a second time. For example, if the
	 * user picks eco and leaves before the delay ends, the change is sent now instead of being
	 * lost.
	 */
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);

		leavingView = true;

		if (viewDataChanged && task != null && !commandWasSend) {
			task.run();
			task.cancel();
		}
	}

	/**
	 * Discards any still-scheduled task and ends the timer's thread.
	 */
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	/**
	 * The spinner's width is known only after layout. The pre-draw listener captures it on each
	 * draw until the spinner is measured, reapplies a changed width to the labels and returns true
	 * so drawing continues.
	 */
	private void measureSpinnerBox() {
		ViewTreeObserver vto = spTemperatureSelection.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			public boolean onPreDraw() {
				if (spinnerWidth != spTemperatureSelection.getMeasuredWidth()) {
					spinnerWidth = spTemperatureSelection.getMeasuredWidth();
					measurementHandler.post(updateView);
				}
				// measureSpinnerBox is called again on every user pick, which adds a new listener
				// each time. Each listener removes only itself, once the width is positive.
				if (spinnerWidth > 0)
					spTemperatureSelection.getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
	}

	/**
	 * updateView is posted after the listener is registered. When the spinner is already measured
	 * and its width does not change, the listener posts nothing, so this post still applies the
	 * current width to the labels.
	 */
	private void initializeMeasurement() {
		// Posted, so the listener is registered on the UI thread, which owns the view tree.
		Runnable measureTask = new Runnable() {
			public void run() {
				measureSpinnerBox();
				measurementHandler.post(updateView);
			}
		};
		measurementHandler.post(measureTask);
	}

	/**
	 * Resolves every view by resource name through getIdentifier, and must run before
	 * setViewStates uses those fields.
	 */
	private void initializeView() {
		mBroadcastReceiver = new ConnectionBroadcastReceiver();

		tvViewTitle = (TextView) findViewById(getResources().getIdentifier(
				"tv_room_settings_header", "id", this.getPackageName()));
		leavingView = false;
		faqButton = (Button) findViewById(getResources().getIdentifier(
				"bt_room_settings_faq", "id", getPackageName()));
		faqAlertBuilder = new AlertDialog.Builder(this);
		faqAlertBuilder.setCancelable(false);
		faqAlertBuilder
				.setPositiveButton(
						getResources().getText(
								getResources().getIdentifier(
										"faq_button_text", "string",
										getPackageName())),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		faqAlert = faqAlertBuilder.create();

		faqButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				faqAlert.setMessage(getResources().getText(
						getResources().getIdentifier("room_settings_faq_text",
								"string", getPackageName())));
				faqAlert.show();
			}
		});

		currentProfileTemperature = Utilities
				.getCurrentProfileTemperature(application, selection);
		// Start and view values begin equal, so checkForChanges sees no change until the user
		// picks a different temperature.
		temperatureOnViewStart = application.getHouse().getRooms().get(selection).getPointTemperature();
		temperatureInView = application.getHouse().getRooms().get(selection).getPointTemperature();

		
		tvProfileHeader = (TextView) findViewById(getResources().getIdentifier(
				"tv_room_seetings_contentbox_header", "id", getPackageName()));

		rlProfileTemperatureBox = (RelativeLayout) findViewById(getResources()
				.getIdentifier("rl_room_settings_profile_temperature", "id",
						getPackageName()));
		rlComfortTemperatureBox = (RelativeLayout) findViewById(getResources()
				.getIdentifier("rl_room_settings_comfort_temperature", "id",
						getPackageName()));
		rlEcoTemperatureBox = (RelativeLayout) findViewById(getResources()
				.getIdentifier("rl_room_settings_eco_temperature", "id",
						getPackageName()));
		rlCustomTemperatureBox = (RelativeLayout) findViewById(getResources()
				.getIdentifier("rl_room_settings_custom_temperature", "id",
						getPackageName()));

		rbProfileTemperature = (RadioButton) findViewById(getResources()
				.getIdentifier("rb_profile_temperature", "id", getPackageName()));
		rbComfortTemperature = (RadioButton) findViewById(getResources()
				.getIdentifier("rb_comfort_temperature", "id", getPackageName()));
		rbEcoTemperature = (RadioButton) findViewById(getResources()
				.getIdentifier("rb_eco_temperature", "id", getPackageName()));
		rbCustomTemperature = (RadioButton) findViewById(getResources()
				.getIdentifier("rb_custom_temperature", "id", getPackageName()));

		ivProfileTemperatureIcon = (ImageView) findViewById(getResources()
				.getIdentifier(
						"iv_room_settings_profile_temperature_icon", "id",
						getPackageName()));
		ivComfortTemperatureIcon = (ImageView) findViewById(getResources()
				.getIdentifier(
						"iv_room_settings_comfort_temperature_icon", "id",
						getPackageName()));
		ivEcoTemperatureIcon = (ImageView) findViewById(getResources()
				.getIdentifier("iv_room_settings_eco_temperature_icon", "id",
						getPackageName()));
		ivCustomTemperatureIcon = (ImageView) findViewById(getResources()
				.getIdentifier(
						"iv_room_settings_custom_temperature_icon", "id",
						getPackageName()));

		tvProfileTemperature = (TextView) findViewById(getResources()
				.getIdentifier("tv_room_settings_profile_temperature", "id",
						getPackageName()));
		tvComfortTemperature = (TextView) findViewById(getResources()
				.getIdentifier("tv_room_settings_comfort_temperature", "id",
						getPackageName()));
		tvEcoTemperature = (TextView) findViewById(getResources()
				.getIdentifier("tv_room_settings_eco_temperature", "id",
						getPackageName()));

		spTemperatureSelection = (Spinner) findViewById(getResources()
				.getIdentifier("sp_room_settings_custom_temperature", "id",
						getPackageName()));

		temperatures = getResources().getStringArray(
				getResources().getIdentifier("manuel_temperatures", "array",
						getPackageName()));
	}

	/**
	 * Fills titles, texts, icons and click handlers from the room model. It runs on resume and
	 * through refreshView after a failed send.
	 */
	private void setViewStates() {

		tvViewTitle.setText(getResources().getString(
				getResources().getIdentifier("roomsetting_header", "string",
						getPackageName()))
				+ " "
				+ application.getHouse().getRooms().get(selection).getName());

		// The alert is shown only when none is currently visible, so repeated refreshes do not
		// stack dialogs.
		if (ConnectionStatus.getErrorAccured() && (errorAlert == null || !errorAlert.isShowing()))
			showErrorAlert();

		// In "Permanently" mode the profile box and its header are hidden. In every other mode the
		// radio button is made non-clickable, so the surrounding box's MyOnClickListener alone
		// sets the check state and the temperature.
		if (application.getHouse().getRooms().get(selection).getControlMode()
				.equalsIgnoreCase("Permanently")) {
			rlProfileTemperatureBox.setVisibility(RelativeLayout.GONE);
			tvProfileHeader.setVisibility(TextView.GONE);
		} else {
			rbProfileTemperature.setClickable(false);
			tvProfileTemperature.setText(Utilities
					.getFormatedTemperatureString(currentProfileTemperature));
			ivProfileTemperatureIcon
					.setImageResource(Utilities.getTemperatureDrawable(
							application.getApplicationContext(),
							currentProfileTemperature, true));
			rlProfileTemperatureBox
					.setOnClickListener(new MyOnClickListener(
							rbProfileTemperature));
		}

		rbComfortTemperature.setClickable(false);
		tvComfortTemperature.setText(Utilities
				.getFormatedTemperatureString(application.getHouse()
						.getRooms().get(selection).getComfortTemperature()));
		ivComfortTemperatureIcon.setImageResource(Utilities
				.getTemperatureDrawable(application.getApplicationContext(),
						application.getHouse().getRooms().get(selection)
								.getComfortTemperature(), application
								.getHouse().getRooms().get(selection)
								.getControlMode().equalsIgnoreCase("Auto")));
		rlComfortTemperatureBox
				.setOnClickListener(new MyOnClickListener(rbComfortTemperature));

		rbEcoTemperature.setClickable(false);
		tvEcoTemperature.setText(Utilities
				.getFormatedTemperatureString(application.getHouse().getRooms()
						.get(selection).getEcoTemperature()));
		ivEcoTemperatureIcon.setImageResource(Utilities
				.getTemperatureDrawable(application.getApplicationContext(),
						application.getHouse().getRooms().get(selection)
								.getEcoTemperature(), application.getHouse()
								.getRooms().get(selection).getControlMode()
								.equalsIgnoreCase("Auto")));
		rlEcoTemperatureBox
				.setOnClickListener(new MyOnClickListener(rbEcoTemperature));

		rbCustomTemperature.setClickable(false);
		// Selects the icon variant: true only when the control mode equals "Auto", ignoring case.
		boolean isAutoMode = true;
		if (!application.getHouse().getRooms().get(selection).getControlMode()
				.equalsIgnoreCase("Auto")) {
			isAutoMode = false;
		}
		ivCustomTemperatureIcon.setImageResource(Utilities
				.getTemperatureDrawable(application.getApplicationContext(),
						currentProfileTemperature, isAutoMode));
		spinnerAdapter = new MyCustomAdapter(this, getResources()
				.getIdentifier("custom_spinner_row", "layout", getPackageName()),
				temperatures);
		// The selection that the new adapter fires is no pick of the user's.
		dataInitialized = false;
		spTemperatureSelection.setAdapter(spinnerAdapter);
		// Index 31 is the fixed default entry. markBoxForPointTemperature may then move the
		// spinner to the entry matching the room's point temperature.
		spTemperatureSelection.setSelection(31);

		rlCustomTemperatureBox
				.setOnClickListener(new MyOnClickListener(rbCustomTemperature));

		spTemperatureSelection.setOnItemSelectedListener(new MyOnItemSelectedListener());

		// Runs after the adapter is set, because the custom case searches the adapter and moves
		// the spinner.
		markBoxForPointTemperature();
	}

	private void updateView() {
		tvProfileTemperature.setWidth(spinnerWidth);
		tvEcoTemperature.setWidth(spinnerWidth);
		tvComfortTemperature.setWidth(spinnerWidth);
	}

	/**
	 * Picks the checked box by exact float equality, testing in this order: profile (only in Auto
	 * mode), comfort, eco, and finally custom. For example, with point 21.0, comfort 21.0 and eco
	 * 17.0, comfort is checked. A point of 19.5 that matches none checks custom. The spinner then
	 * moves to the label equal to the formatted point temperature, or to entry 0 when no label
	 * matches.
	 */
	private void markBoxForPointTemperature() {

		if (application.getHouse().getRooms().get(selection)
				.getPointTemperature() == currentProfileTemperature
				&& application.getHouse().getRooms().get(selection)
						.getControlMode().equalsIgnoreCase("Auto")) {
			setRadioButtonStates(rbProfileTemperature);
		} else {
			if (application.getHouse().getRooms().get(selection)
					.getPointTemperature() == application.getHouse().getRooms()
					.get(selection).getComfortTemperature()) {
				setRadioButtonStates(rbComfortTemperature);
			} else {
				if (application.getHouse().getRooms().get(selection)
						.getPointTemperature() == application.getHouse()
						.getRooms().get(selection).getEcoTemperature()) {
					setRadioButtonStates(rbEcoTemperature);
				} else {
					setRadioButtonStates(rbCustomTemperature);
					int id = 0;
					for (int i = 0; i < spinnerAdapter.getCount(); i++) {
						if (spinnerAdapter
								.getItem(i)
								.equals(Utilities
										.getFormatedTemperatureString(application
												.getHouse().getRooms()
												.get(selection)
												.getPointTemperature()))) {
							id = i;
							break;
						}
					}
					spTemperatureSelection.setSelection(id);
					ivCustomTemperatureIcon.setImageResource(Utilities
							.getTemperatureDrawable(
									application.getApplicationContext(),
									application.getHouse().getRooms()
											.get(selection)
											.getPointTemperature(), application
											.getHouse().getRooms()
											.get(selection).getControlMode()
											.equalsIgnoreCase("Auto")));
				}
			}
		}
	}

	/**
	 * Checks exactly the button passed in and unchecks the other three, comparing by identity.
	 */
	private void setRadioButtonStates(RadioButton selectedRadioButton) {
		rbProfileTemperature.setChecked(selectedRadioButton == rbProfileTemperature);
		rbComfortTemperature.setChecked(selectedRadioButton == rbComfortTemperature);
		rbEcoTemperature.setChecked(selectedRadioButton == rbEcoTemperature);
		rbCustomTemperature.setChecked(selectedRadioButton == rbCustomTemperature);
	}

	/**
	 * Any change cancels the pending task before scheduling a new one, so rapid picks collapse
	 * into a single send of the latest value. For example, picking 20 and then 21 within the delay
	 * sends only 21. Going back to the starting value cancels the pending send and clears the
	 * changed flag.
	 */
	private void checkForChanges() {
		if (temperatureInView != temperatureOnViewStart) {
			viewDataChanged = true;
			if (task != null)
				task.cancel();
			newClientCommand();
		} else {
			viewDataChanged = false;
			if (task != null)
				task.cancel();
		}
	}

	/**
	 * Chooses the title and message resources by ConnectionStatus.getErrorType(). Error types not
	 * listed in the switch leave both strings empty.
	 */
	private void showErrorAlert() {
		String alertMessageTitle = "";
		String alertMessage = "";
		errorAlertBuilder = new AlertDialog.Builder(this);

		switch (ConnectionStatus.getErrorType()) {

		case NO_NETWORK_AVAILABLE:
			alertMessageTitle = getResources()
					.getText(getResources().getIdentifier(
							"connectio_loss_title", "string",
							this.getPackageName())).toString();
			alertMessage = getResources()
					.getText(getResources().getIdentifier("connectio_loss_text",
							"string", this.getPackageName())).toString();
			break;

		case SERVER_NOT_AVAILABLE:
			alertMessageTitle = getResources()
					.getText(getResources().getIdentifier(
							"server_not_reachable_title", "string",
							this.getPackageName())).toString();
			alertMessage = getResources()
					.getText(getResources().getIdentifier(
							"server_not_reachable_text", "string",
							this.getPackageName())).toString();
			break;

		case NOT_AUTHENTICATED:
			alertMessageTitle = getResources()
					.getText(getResources().getIdentifier(
							"session_token_not_valid_title", "string",
							this.getPackageName())).toString();
			alertMessage = getResources()
					.getText(getResources().getIdentifier(
							"session_token_not_valid_text", "string",
							this.getPackageName())).toString();
			break;

		case ROOM_HAS_NO_THERMOSTAT:
			alertMessageTitle = getResources()
					.getText(getResources().getIdentifier(
							"clientCommand_error_no_room_with_thermostat_title",
							"string", this.getPackageName())).toString();
			alertMessage = getResources()
					.getText(getResources().getIdentifier(
							"clientCommand_error_no_room_with_thermostat_text",
							"string", this.getPackageName())).toString();
			break;

		case NO_ROOM_WITH_GIVEN_ID:
			alertMessageTitle = getResources()
					.getText(getResources().getIdentifier(
							"clientCommand_error_no_room_with_id_title",
							"string", this.getPackageName())).toString();
			alertMessage = getResources()
					.getText(getResources().getIdentifier(
							"clientCommand_error_no_room_with_id_text",
							"string", this.getPackageName())).toString();
			break;
		}

		errorAlertBuilder.setTitle(alertMessageTitle);
		errorAlertBuilder.setIcon(getResources().getDrawable(
				android.R.drawable.ic_dialog_alert));
		errorAlertBuilder.setMessage(alertMessage);
		errorAlertBuilder.setCancelable(false);

		// An authentication error gets a confirm button that clears the error flag and returns to
		// the splash screen. Every other error gets a neutral button that only clears the flag.
		// Clearing the flag keeps setViewStates from reopening the alert.
		if (ConnectionStatus.getErrorType() == ErrorType.NOT_AUTHENTICATED) {
			errorAlertBuilder
					.setPositiveButton(
							getResources()
									.getText(
											getResources()
													.getIdentifier(
															"alert_button_label_confirm",
															"string",
															getPackageName())),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									ConnectionStatus.setErrorAccured(false);
									loadSplashscreenView();
									dialog.cancel();
								}
							});
		} else {
			errorAlertBuilder
					.setNeutralButton(
							getResources().getText(
									getResources().getIdentifier(
											"alert_button_label_neutral",
											"string", getPackageName())),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									ConnectionStatus.setErrorAccured(false);
									dialog.cancel();
								}
							});
		}

		errorAlert = errorAlertBuilder.create();
		errorAlert.show();

	}

	/**
	 * Fills the inner template, chosen by control mode, by replacing #ROOMID# and #TEMPERATURE#,
	 * then inserts it into cmd_template at #CLIENTCOMMANDS#. String.valueOf turns 21f into "21.0"
	 * and 21.5f into "21.5". If reading a template fails, the stack trace is printed and that
	 * string stays empty. A failed inner read inserts nothing, and a failed outer read returns "".
	 */
	private String buildClientCommand() {
		String commandTemplate = "";
		String commandString = "";
		String cmdTemplateName;

		if (application.getHouse().getRooms().get(selection).getControlMode()
				.equalsIgnoreCase("Auto")) {
			cmdTemplateName = "cmd_set_room_auto_mode";
		} else {
			cmdTemplateName = "cmd_set_room_permanent_mode";
		}

		try {
			int resourceId = getResources().getIdentifier(cmdTemplateName, "raw",
					getApplicationContext().getPackageName());
			commandTemplate = Utilities.readInputStream(getApplicationContext()
					.getResources().openRawResource(resourceId));

			commandTemplate = commandTemplate.replace("#ROOMID#", String
					.valueOf(application.getHouse().getRooms().get(selection)
							.getId()));
			commandTemplate = commandTemplate.replace("#TEMPERATURE#",
					String.valueOf(temperatureInView));
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			int templateId = getResources().getIdentifier("cmd_template",
					"raw", getApplicationContext().getPackageName());
			commandString = Utilities.readInputStream(getApplicationContext()
					.getResources().openRawResource(templateId));
			commandString = commandString.replace("#CLIENTCOMMANDS#",
					commandTemplate);
			commandString = commandString.trim();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return commandString;
	}

	/**
	 * Sends the command with the session token stored under "SessionToken", or "" if none is
	 * stored. Results come back through the three listener callbacks below, because this activity
	 * is the request's listener.
	 */
	private void sendClientCommand(String clientCommand) {
		ClientCommandSoapRequest request = new ClientCommandSoapRequest();
		request.setListener(this);
		request.init(
				getApplicationContext(),
				application.getUserSettings().getString("SessionToken", ""),
				clientCommand);
	}

	/**
	 * A successful client command marks the application data as changed and stores the send time.
	 * It also writes the value into the room model and moves the start value, so later picks are
	 * compared against what the server accepted.
	 */
	public void requestSuccessfulWithResponse(SoapResponse response,
			SoapRequestType requestType) {
		if (requestType == SoapRequestType.CLIENT_COMMAND_REQUEST) {

			application.setDataChanged(true);
			application.setLastSendDate(System.currentTimeMillis());
			commandWasSend = true;

			application.getHouse().getRooms().get(selection)
					.setPointTemperature(temperatureInView);

			temperatureOnViewStart = temperatureInView;
		}
	}

	/**
	 * The error type is mapped from substrings of the server's message. A message that matches
	 * none of them sets the error flag but leaves the previous error type in place. An
	 * authentication failure also marks the session as invalid.
	 */
	public void requestFailedWithResponse(SoapResponse response,
			SoapRequestType requestType) {

		if (requestType == SoapRequestType.CLIENT_COMMAND_REQUEST) {
			commandWasSend = true;
			ConnectionStatus.setErrorAccured(true);
			if (response.getErrorMessage().contains("Subject is not authenticated")) {
				ConnectionStatus.setErrorType(ErrorType.NOT_AUTHENTICATED);
				ConnectionStatus.setSessionValidation(false);
			} else {
				if (response.getErrorMessage().contains("No Room with given id"))
					ConnectionStatus.setErrorType(ErrorType.NO_ROOM_WITH_GIVEN_ID);
				else {
					if (response.getErrorMessage().contains("Room does not have any thermostat"))
						ConnectionStatus.setErrorType(ErrorType.ROOM_HAS_NO_THERMOSTAT);
				}
			}
		}
	}

	/**
	 * commandWasSend is updated only for client-command requests, but the error flag and type are
	 * recorded for every request type.
	 */
	public void requestFailedWithNoResponse(SoapRequestType requestTpye, ErrorType eType) {

		if (requestTpye == SoapRequestType.CLIENT_COMMAND_REQUEST) {
			commandWasSend = true;
		}

		ConnectionStatus.setErrorAccured(true);
		ConnectionStatus.setErrorType(eType);
	}

	/**
	 * Resetting commandWasSend marks the new task as unsent for onPause. The delay, in
	 * milliseconds as Timer.schedule expects, is read from "SendTimeInterval", with the
	 * application's fallback value used when the setting is missing.
	 */
	private void newClientCommand() {
		commandWasSend = false;
		task = new TimerTask() {
			@Override
			public void run() {
				// The change is on its way, so leaving the screen does not send it again.
				viewDataChanged = false;
				clientCommand = buildClientCommand();
				sendClientCommand(clientCommand);
				// Checks the error flag as it stands after sending. While the screen is still
				// shown, a set flag rebuilds the views and raises the alert; otherwise only the
				// label widths are reapplied.
				if (ConnectionStatus.getErrorAccured() && !leavingView) {
					clientCommandHandler.post(refreshView);
				} else {
					clientCommandHandler.post(updateView);
				}
			}
		};
		timer.schedule(
				task,
				application.getAppSettings().getInt("SendTimeInterval",
						application.getFallbackSendTimer()));
	}

	/**
	 * Starts the splash screen and finishes this activity, so back navigation does not return
	 * here.
	 */
	private void loadSplashscreenView() {
		Intent intent = new Intent(getApplicationContext(),
				SplashscreenView.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Bound to one radio button. A click on its box checks that button and takes the temperature
	 * from the matching source; custom uses the spinner value parsed most recently. It then hands
	 * the pick to checkForChanges.
	 */
	private class MyOnClickListener implements View.OnClickListener {
		RadioButton currentRadioButton;

		private MyOnClickListener(RadioButton rb) {
			currentRadioButton = rb;
		}

		public void onClick(View v) {
			if (currentRadioButton == rbProfileTemperature) {
				setRadioButtonStates(rbProfileTemperature);
				temperatureInView = currentProfileTemperature;
			} else {
				if (currentRadioButton == rbComfortTemperature) {
					setRadioButtonStates(rbComfortTemperature);
					temperatureInView = application.getHouse().getRooms()
							.get(selection).getComfortTemperature();
				} else {
					if (currentRadioButton == rbEcoTemperature) {
						setRadioButtonStates(rbEcoTemperature);
						temperatureInView = application.getHouse().getRooms()
								.get(selection).getEcoTemperature();
					} else {
						if (currentRadioButton == rbCustomTemperature) {
							setRadioButtonStates(rbCustomTemperature);
							temperatureInView = selectedSpinnerTemperature;
						}
					}
				}
			}
			checkForChanges();
		}
	}

	/**
	 * Finishing still passes through onPause, so a pending change is sent before the screen
	 * closes.
	 */
	@Override
    public void onBackPressed() {
        finish();
    }

	/**
	 * Inflates a new row on every call and ignores convertView. Dropdown rows show the active
	 * radio icon for the entry whose text equals the current selection.
	 */
	private class MyCustomAdapter extends ArrayAdapter<String> {
		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getCustomDropDownView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomDropDownView(int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(getResources().getIdentifier(
					"custom_spinner_row", "layout", getPackageName()), parent,
					false);
			TextView label = (TextView) row.findViewById(getResources()
					.getIdentifier("tv_spinner_temperature", "id",
							getPackageName()));
			label.setText(temperatures[position]);
			ImageView icon = (ImageView) row.findViewById(getResources()
					.getIdentifier("iv_spinner_icon", "id", getPackageName()));

			// Compares the entry with the spinner's selected item, ignoring case, to mark which
			// dropdown row is chosen.
			if (temperatures[position]
					.equalsIgnoreCase(spTemperatureSelection.getSelectedItem()
							.toString())) {
				icon.setImageResource(getResources().getIdentifier(
						"radio_button_active", "drawable", getPackageName()));
			} else {
				icon.setImageResource(getResources().getIdentifier(
						"radio_button_inactive", "drawable", getPackageName()));
			}

			return row;
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater();
			View item = inflater.inflate(getResources().getIdentifier(
					"custom_spinner_item", "layout", getPackageName()), parent,
					false);
			TextView label = (TextView) item.findViewById(getResources()
					.getIdentifier("tv_spinner_item", "id", getPackageName()));
			label.setText(temperatures[position]);

			return item;
		}
	}

	/**
	 * While dataInitialized is false, or while the error flag is set, an event only records the
	 * parsed value and then sets dataInitialized. Any other event is a user pick. It checks
	 * custom, updates the icon, stores the value as the view temperature and passes it to
	 * checkForChanges.
	 */
	private class MyOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			if (!dataInitialized || ConnectionStatus.getErrorAccured()) {
				// "Aus" maps to 4.5 and "An" maps to 30.5. Other labels lose "° C" and are parsed,
				// so "21.5° C" gives 21.5. Float.valueOf throws NumberFormatException if what
				// remains is not a number.
				if (spinnerAdapter.getItem(pos).toString().equals("Aus")) {
					selectedSpinnerTemperature = 4.5f;
				} else {
					if (spinnerAdapter.getItem(pos).toString().equals("An")) {
						selectedSpinnerTemperature = 30.5f;
					} else {
						Log.i("DEBUG", spinnerAdapter.getItem(pos).toString()
								.replace("° C", ""));
						selectedSpinnerTemperature = Float
								.valueOf(spinnerAdapter.getItem(pos)
										.toString().replace("° C", ""));
					}
				}
				dataInitialized = true;
			} else {
				setRadioButtonStates(rbCustomTemperature);

				if (spinnerAdapter.getItem(pos).toString().equals("Aus")) {
					selectedSpinnerTemperature = 4.5f;
				} else {
					if (spinnerAdapter.getItem(pos).toString().equals("An")) {
						selectedSpinnerTemperature = 30.5f;
					} else {
						selectedSpinnerTemperature = Float
								.valueOf(spinnerAdapter.getItem(pos)
										.toString().replace("° C", ""));
					}
				}

				ivCustomTemperatureIcon.setImageResource(Utilities
						.getTemperatureDrawable(
								application.getApplicationContext(),
								selectedSpinnerTemperature, application
										.getHouse().getRooms().get(selection)
										.getControlMode()
										.equalsIgnoreCase("Auto")));
				temperatureInView = selectedSpinnerTemperature;
				checkForChanges();
				// Registers the width listener again and reapplies the label widths after the
				// pick.
				initializeMeasurement();
			}
		}

		public void onNothingSelected(AdapterView parent) {
		}
	}

}
