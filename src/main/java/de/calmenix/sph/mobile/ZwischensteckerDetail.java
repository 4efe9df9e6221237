/*
 * Shows and controls one smart room, picked by the list index passed as "SelectionNumber": its
 * auto or manual mode, whether its Zwischenstecker is on or off, the next profile period, and its
 * devices. Taps change only the local fields and start or cancel a delayed TimerTask, so quick
 * back-and-forth taps are merged and a change undone in time is never sent. The task builds a SOAP
 * client command from raw text templates and sends it. The callbacks then write the sent state
 * into the shared room model or record an error in ConnectionStatus. Errors appear as a dialog the
 * next time setViewStates runs, which happens on resume or after a send.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

public class ZwischensteckerDetail extends PritadexActivity implements View.OnClickListener, RequestListener
{
	/**
	 * Which changes the scheduled task still holds: only the mode, only the plug, or both. A null
	 * taskIsBeforeStarting means nothing is pending.
	 */
	private enum TaskBeforeStartingStates
	{
		PROFILE, ZWISCHENSTECKER, BOTH
	};

	/**
	 * Set points sent for off and on. Each sits on the matching side of the 20 degree split in
	 * setViewStates, so a room updated after a send shows what was sent: 4.5 reads as off and 30.5
	 * as on.
	 */
	private static final float ZWISCHENSTECKER_OFF_TEMPERATURE = 4.5f;
	private static final float ZWISCHENSTECKER_ON_TEMPERATURE = 30.5f;

	/**
	 * State shown on screen, which may be ahead of the server until the pending task sends it.
	 */
	private boolean isAutoMode = true;
	private boolean zwischensteckerIsOn = true;
	/**
	 * Daemon timer, so its thread does not keep the process alive. The send task runs on this
	 * thread, not on the UI thread.
	 */
	private Timer timer = new Timer(true);
	private TimerTask task;

	private ImageView profileButtonAutomatic;
	private ImageView profileButtonManuell;
	private ImageView setZwischensteckerButton;
	private TextView zwischensteckerNextProfileWhen;
	private TextView zwischensteckerNextProfileStatus;
	private TextView zwischensteckerDetailHeader;
	private ImageButton diagramButton;
	private ListView deviceList;
	private Button faqButton;
	private AlertDialog faqAlert;
	private AlertDialog errorAlert;

	private DeviceListAdapter listAdapter;

	/**
	 * Index into the house's smart room list; it stays 0 when the extra is missing.
	 */
	private int selection;

	private ConnectionBroadcastReceiver mBroadcastReceiver;
	private final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	/**
	 * Created with the activity on the main thread, so refreshView posted from the timer thread
	 * runs on the UI thread.
	 */
	private Handler handler = new Handler();
	private Runnable refreshView = new Runnable()
	{
		@Override
		public void run()
		{
			setViewStates();
		}
	};

	/**
	 * viewInitialized stays false until setViewStates first fills the screen, so taps before then
	 * change the buttons but schedule no send.
	 */
	private boolean viewInitialized;
	private boolean viewDataChanged;
	private TaskBeforeStartingStates taskIsBeforeStarting;
	private String clientCommand;
	private PritadexApplication application;
	/**
	 * commandWasSend is set when any answer to the client command comes back and reset when a new
	 * task is made. leavingView stops the task from posting a refresh once onPause has begun.
	 */
	private boolean commandWasSend;
	private boolean leavingView;
	/**
	 * The mode and plug state of the command last built, which its success callback stores.
	 */
	private boolean autoModeSent, zwischensteckerOnSent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		application = getPritadexApplication();

		setContentView(getResources().getIdentifier("zwischenstecker_detail", "layout", this.getPackageName()));

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("SelectionNumber"))
		{
			selection = extras.getInt("SelectionNumber");
		}
		// Only finds views and wires listeners; the room data is filled in by setViewStates from
		// onResume.
		initializeView();
	}

	private void initializeView()
	{
		mBroadcastReceiver = new ConnectionBroadcastReceiver();
		leavingView = false;
		viewInitialized = false;
		profileButtonAutomatic = ((ImageView) findViewById(getResources().getIdentifier("iv_room_zwischenstecker_state_automatic", "id",
				this.getPackageName())));
		profileButtonAutomatic.setOnClickListener(this);
		profileButtonManuell = ((ImageView) findViewById(getResources().getIdentifier("iv_room_zwischenstecker_state_manuell", "id",
				this.getPackageName())));
		profileButtonManuell.setOnClickListener(this);
		setZwischensteckerButton = ((ImageView) findViewById(getResources().getIdentifier("iv_zwischenstecker_state_control", "id",
				this.getPackageName())));
		setZwischensteckerButton.setOnClickListener(this);
		zwischensteckerNextProfileWhen = ((TextView) findViewById(getResources().getIdentifier("tv_zwischenstecker_state_next_profile_when", "id",
				this.getPackageName())));
		zwischensteckerNextProfileStatus = ((TextView) findViewById(getResources().getIdentifier("tv_zwischenstecker_state_next_profile", "id",
				this.getPackageName())));
		diagramButton = ((ImageButton) findViewById(getResources().getIdentifier("ib_diagramm", "id", this.getPackageName())));
		zwischensteckerDetailHeader = ((TextView) findViewById(getResources().getIdentifier("tv_zwischen_detail_header", "id", this.getPackageName())));

		diagramButton.setOnClickListener(this);

		faqButton = (Button) findViewById(getResources().getIdentifier("bt_zwischenstecker_detail_faq", "id", this.getPackageName()));
		AlertDialog.Builder faqAlertBuilder = new AlertDialog.Builder(this);
		// The FAQ dialog is built once here and reused on every tap of its button.
		faqAlertBuilder.setCancelable(false);
		faqAlertBuilder.setPositiveButton(getResources().getText(getResources().getIdentifier("faq_button_text", "string", this.getPackageName())),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		faqAlertBuilder.setMessage(getResources().getText(
				getResources().getIdentifier("zwischenstecker_detail_faq_text", "string", this.getPackageName())));

		faqAlert = faqAlertBuilder.create();
		faqButton.setOnClickListener(this);

		deviceList = (ListView) findViewById(getResources().getIdentifier("lv_zwischenstecker_detail_devices", "id", this.getPackageName()));
	}

	/**
	 * Redraws everything from the room model and overwrites the local mode and plug fields with
	 * the model's values. Runs on each resume and after each send.
	 */
	private void setViewStates()
	{
		// The isShowing check keeps repeated refreshes from stacking error dialogs.
		if (ConnectionStatus.getErrorAccured() && (errorAlert == null || !errorAlert.isShowing()))
		{
			showErrorAlert();
		}

		leavingView = false;
		Room room = application.getHouse().getSmartRooms().get(selection);

		if (room.getControlMode().equalsIgnoreCase("Auto"))
		{
			setAutoMode();
		}
		else
		{
			setManuellMode();
		}

		// A set point of 20.0 or more counts as on; anything lower counts as off.
		if (room.getPointTemperature() < 20.0f)
		{
			setZwischensteckerOff();
		}
		else
		{
			setZwischensteckerOn();
		}

		zwischensteckerNextProfileWhen.setText(Utilities.getNextProfilePeriodFromTo(application, room));
		float nextProfileTemperature = Utilities.getNextProfileTemperature(application, room);
		zwischensteckerNextProfileStatus.setText(Utilities.getFormatedSmartroomStateByTemperature(nextProfileTemperature));

		zwischensteckerDetailHeader.setText(room.getName());

		// A new adapter is made on each call, so the list shows the room's current devices.
		listAdapter = new DeviceListAdapter(ZwischensteckerDetail.this, room.getDevices());

		deviceList.setDivider(null);
		deviceList.setDividerHeight(0);
		deviceList.setSelector(getResources().getIdentifier("custom_list_item_pressed_blank_bg", "drawable", this.getPackageName()));
		deviceList.setAdapter(listAdapter);

		viewInitialized = true;
	}

	@Override
	public void onClick(View v)
	{
		if (v == profileButtonAutomatic)
		{
			// Tapping the mode that is already selected does nothing. Every
			// checkForChanges(PROFILE) call therefore means the mode really flipped, which the
			// undo logic there relies on.
			if (!isAutoMode)
			{
				setAutoMode();
				if (viewInitialized)
				{
					checkForChanges(TaskBeforeStartingStates.PROFILE);
				}
			}
		}
		else if (v == profileButtonManuell)
		{
			if (isAutoMode)
			{
				setManuellMode();
				if (viewInitialized)
				{
					checkForChanges(TaskBeforeStartingStates.PROFILE);
				}

			}
		}
		else if (v == setZwischensteckerButton)
		{
			// The plug button always flips, so two taps bring it back to where it started.
			if (zwischensteckerIsOn)
			{
				setZwischensteckerOff();
			}
			else
			{
				setZwischensteckerOn();
			}
			if (viewInitialized)
			{
				checkForChanges(TaskBeforeStartingStates.ZWISCHENSTECKER);
			}
		}
		else if (v == diagramButton)
		{
			Intent diagramIntent = new Intent(getApplicationContext(), ZwischensteckerDiagramView.class);
			// Passes the same room index on, so the diagram shows this room.
			diagramIntent.putExtra("SelectionNumber", selection);

			startActivity(diagramIntent);
		}
		else if (v == faqButton)
		{
			faqAlert.show();
		}
	}

	private void hideZwischensteckerNextProfile()
	{
		zwischensteckerNextProfileWhen.setVisibility(View.INVISIBLE);
		zwischensteckerNextProfileStatus.setVisibility(View.INVISIBLE);
	}

	private void setZwischensteckerOn()
	{
		setZwischensteckerButton.setImageResource(getResources().getIdentifier("zwischenstecker_button_on", "drawable", this.getPackageName()));
		zwischensteckerIsOn = true;
	}

	private void setZwischensteckerOff()
	{
		setZwischensteckerButton.setImageResource(getResources().getIdentifier("zwischenstecker_button_off", "drawable", this.getPackageName()));
		zwischensteckerIsOn = false;
	}

	private void setManuellMode()
	{
		profileButtonAutomatic.setImageResource(getResources().getIdentifier("mode_automatic_off", "drawable", this.getPackageName()));
		profileButtonManuell.setImageResource(getResources().getIdentifier("mode_manuell_on", "drawable", this.getPackageName()));
		isAutoMode = false;
		// INVISIBLE keeps the layout space, so the screen does not shift between modes.
		hideZwischensteckerNextProfile();

	}

	private void setAutoMode()
	{
		profileButtonAutomatic.setImageResource(getResources().getIdentifier("mode_automatic_on", "drawable", this.getPackageName()));
		profileButtonManuell.setImageResource(getResources().getIdentifier("mode_manuell_off", "drawable", this.getPackageName()));
		isAutoMode = true;
		showZwischensteckerNextProfile();
	}

	private void showZwischensteckerNextProfile()
	{
		zwischensteckerNextProfileWhen.setVisibility(View.VISIBLE);
		zwischensteckerNextProfileStatus.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		registerReceiver(mBroadcastReceiver, intentFilter); // --- register
															// connection
															// broadcast
															// receiver
		setViewStates();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(mBroadcastReceiver); // --- connection broadcast
												// receiver should only be used
												// for application in foreground
		leavingView = true;

		// A change still waiting on the timer is sent at once rather than lost. run() executes
		// here on the UI thread with leavingView already true, so it posts no refresh, and
		// cancel() stops the timer from sending it a second time. viewDataChanged is false once
		// the task has run, so a change that was already sent is not repeated.
		if (viewDataChanged && task != null && !commandWasSend)
		{
			task.run();
			task.cancel();
		}
	}

	/**
	 * Merges taps into at most one pending send. With nothing pending, a task is scheduled for the
	 * given change, and repeating the pending kind means that change was undone, so the task is
	 * cancelled. Example: a plug tap schedules ZWISCHENSTECKER, a mode tap makes it BOTH, a second
	 * plug tap leaves PROFILE, and a second mode tap matches PROFILE and cancels, since both are
	 * back at the start. Only the first tap sets the delay; later taps reuse the task, which reads
	 * the fields when it fires.
	 */
	private void checkForChanges(TaskBeforeStartingStates state)
	{
		if (taskIsBeforeStarting == null)
		{
			viewDataChanged = true;

			if (task != null)
			{
				// The old task has either run or been cancelled by now, so this cancel only guards
				// against a second firing.
				task.cancel();
			}
			newClientCommand(state);
		}
		else if (taskIsBeforeStarting == state)
		{
			viewDataChanged = false;

			if (task != null)
			{
				task.cancel();
			}
			taskIsBeforeStarting = null;
		}
		else if (taskIsBeforeStarting == TaskBeforeStartingStates.BOTH)
		{
			taskIsBeforeStarting = state == TaskBeforeStartingStates.ZWISCHENSTECKER ? TaskBeforeStartingStates.PROFILE
					: TaskBeforeStartingStates.ZWISCHENSTECKER;
		}
		else
		{
			taskIsBeforeStarting = TaskBeforeStartingStates.BOTH;
		}

	}

	private void newClientCommand(TaskBeforeStartingStates state)
	{
		commandWasSend = false;
		// Runs on the timer thread after the delay, or directly on the UI thread from onPause.
		task = new TimerTask()
		{
			@Override
			public void run()
			{
				// Cleared first, so a tap arriving while the command is built starts a new task
				// instead of folding into this one.
				taskIsBeforeStarting = null;
				// The change is on its way, so leaving the screen does not send it again.
				viewDataChanged = false;
				clientCommand = buildClientCommand();
				sendClientCommand(clientCommand);
				// After a send from onPause the screen is going away, so no redraw is posted.
				if (!leavingView)
				{
					handler.post(refreshView);
				}
			}
		};

		// Delay in milliseconds, taken from the app settings or else from the application's
		// fallback value.
		int sendTimeInterval = application.getAppSettings().getInt("SendTimeInterval", application.getFallbackSendTimer());
		timer.schedule(task, sendTimeInterval);

		// Recorded after scheduling, so the next tap is compared against this change.
		taskIsBeforeStarting = state;
	}

	private void showErrorAlert()
	{
		String alertTitle = "";
		String alertText = "";
		AlertDialog.Builder errorAlertBuilder = new AlertDialog.Builder(this);

		// Any other error type keeps the empty title and text.
		switch (ConnectionStatus.getErrorType())
		{
		case NO_NETWORK_AVAILABLE:
			alertTitle = getResources().getText(getResources().getIdentifier("connectio_loss_title", "string", this.getPackageName())).toString();
			alertText = getResources().getText(getResources().getIdentifier("connectio_loss_text", "string", this.getPackageName())).toString();
			break;
		case SERVER_NOT_AVAILABLE:
			alertTitle = getResources().getText(getResources().getIdentifier("server_not_reachable_title", "string", this.getPackageName())).toString();
			alertText = getResources().getText(getResources().getIdentifier("server_not_reachable_text", "string", this.getPackageName())).toString();
			break;
		case NOT_AUTHENTICATED:
			alertTitle = getResources().getText(getResources().getIdentifier("session_token_not_valid_title", "string", this.getPackageName()))
					.toString();
			alertText = getResources().getText(getResources().getIdentifier("session_token_not_valid_text", "string", this.getPackageName()))
					.toString();
			break;
		case ROOM_HAS_NO_THERMOSTAT:
			alertTitle = getResources().getText(
					getResources().getIdentifier("clientCommand_error_no_room_with_thermostat_title", "string", this.getPackageName())).toString();
			alertText = getResources().getText(
					getResources().getIdentifier("clientCommand_error_no_room_with_thermostat_text", "string", this.getPackageName())).toString();
			break;
		case NO_ROOM_WITH_GIVEN_ID:
			alertTitle = getResources()
					.getText(getResources().getIdentifier("clientCommand_error_no_room_with_id_title", "string", this.getPackageName())).toString();
			alertText = getResources().getText(getResources().getIdentifier("clientCommand_error_no_room_with_id_text", "string", this.getPackageName()))
					.toString();
			break;
		default:
			break;
		}

		errorAlertBuilder.setTitle(alertTitle);
		errorAlertBuilder.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
		errorAlertBuilder.setMessage(alertText);
		errorAlertBuilder.setCancelable(false);

		// An invalid session cannot be cleared here, so its button returns to the splash screen
		// and closes this activity. Other errors only clear the flag.
		if (ConnectionStatus.getErrorType() == ErrorType.NOT_AUTHENTICATED)
		{
			errorAlertBuilder.setPositiveButton(getResources().getText(
					getResources().getIdentifier("alert_button_label_confirm", "string", this.getPackageName())), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					ConnectionStatus.setErrorAccured(false);
					loadSplashscreenView();
					dialog.cancel();
				}
			});
		}
		else
		{
			errorAlertBuilder.setNeutralButton(getResources().getText(
					getResources().getIdentifier("alert_button_label_neutral", "string", this.getPackageName())), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					ConnectionStatus.setErrorAccured(false);
					dialog.cancel();
				}
			});
		}
		errorAlert = errorAlertBuilder.create();
		errorAlert.show();
	}

	private void loadSplashscreenView()
	{
		Intent loginIntent = new Intent(getApplicationContext(), SplashscreenView.class);
		startActivity(loginIntent);
		finish();
	}

	/**
	 * Builds the command in two steps. The mode picks a raw template for the room command and
	 * fills its #ROOMID# and #TEMPERATURE#, then that text replaces #CLIENTCOMMANDS# in
	 * cmd_template. If reading the first template fails, the outer template gets an empty command;
	 * if the second fails, the result is an empty string.
	 */
	private String buildClientCommand()
	{
		String roomControlEntityContent = "";
		String roomCommand = "";
		int resourceId;
		String currentCommand;
		// Snapshots are taken here rather than read at callback time, so the model is updated with
		// what was actually sent, even if taps have changed the fields since.
		autoModeSent = isAutoMode;
		zwischensteckerOnSent = zwischensteckerIsOn;
		if (autoModeSent)
		{
			currentCommand = "cmd_set_room_auto_mode";
		}
		else
		{
			currentCommand = "cmd_set_room_permanent_mode";
		}

		try
		{
			Room room = application.getHouse().getSmartRooms().get(selection);

			resourceId = getResources().getIdentifier(currentCommand, "raw", getApplicationContext().getPackageName());
			roomCommand = Utilities.readInputStream(getApplicationContext().getResources().openRawResource(resourceId));
			roomCommand = roomCommand.replace("#ROOMID#", String.valueOf(room.getId()));
			if (zwischensteckerOnSent)
			{
				roomCommand = roomCommand.replace("#TEMPERATURE#", String.valueOf(ZWISCHENSTECKER_ON_TEMPERATURE));
			}
			else
			{
				roomCommand = roomCommand.replace("#TEMPERATURE#", String.valueOf(ZWISCHENSTECKER_OFF_TEMPERATURE));
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			resourceId = getResources().getIdentifier("cmd_template", "raw", getApplicationContext().getPackageName());
			roomControlEntityContent = Utilities.readInputStream(getApplicationContext().getResources().openRawResource(resourceId));
			roomControlEntityContent = roomControlEntityContent.replace("#CLIENTCOMMANDS#", roomCommand);
			// The assembled text is trimmed before it becomes the request body.
			roomControlEntityContent = roomControlEntityContent.trim();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return roomControlEntityContent;
	}

	private void sendClientCommand(String clientCommand)
	{
		ClientCommandSoapRequest commandRequest = new ClientCommandSoapRequest();
		commandRequest.setListener(this);
		// The session token comes from the user settings and is empty if none is stored. The
		// answer arrives through the three callbacks below.
		commandRequest.init(this.getApplicationContext(), application.getUserSettings().getString("SessionToken", ""), clientCommand);
	}

	@Override
	public void requestSuccessfulWithResponse(SoapResponse response, SoapRequestType requestType)
	{
		if (requestType == SoapRequestType.CLIENT_COMMAND_REQUEST)
		{
			// Flags the application's data as changed and notes when this send succeeded.
			application.setDataChanged(true);
			application.setLastSendDate(System.currentTimeMillis());

			// Ends the pending send, so onPause will not run the task again.
			commandWasSend = true;
			Room room = application.getHouse().getSmartRooms().get(selection);
			// Keeps the local room model in step with what was sent, so the next setViewStates
			// shows the new state without a reload, even when a refresh reloaded the fields while
			// the command was on its way. "Permanently" fails the "Auto" check and shows as manual
			// mode.
			room.setControlMode(autoModeSent ? "Auto" : "Permanently");
			if (zwischensteckerOnSent)
			{
				room.setPointTemperature(ZWISCHENSTECKER_ON_TEMPERATURE);
			}
			else
			{
				room.setPointTemperature(ZWISCHENSTECKER_OFF_TEMPERATURE);
			}
		}
	}

	@Override
	public void requestFailedWithResponse(SoapResponse response, SoapRequestType requestType)
	{
		if (requestType == SoapRequestType.CLIENT_COMMAND_REQUEST)
		{
			// An error answer also ends the pending send, so onPause does not retry it.
			commandWasSend = true;
			ConnectionStatus.setErrorAccured(true);
			// Error messages are matched by their text. A message matching none of them sets the
			// error flag but leaves the previous error type in place.
			if (response.getErrorMessage().contains("Subject is not authenticated"))
			{
				ConnectionStatus.setErrorType(ErrorType.NOT_AUTHENTICATED);
				// Also marks the stored session as invalid.
				ConnectionStatus.setSessionValidation(false);
			}
			else if (response.getErrorMessage().contains("No Room with given id"))
			{
				ConnectionStatus.setErrorType(ErrorType.NO_ROOM_WITH_GIVEN_ID);
			}
			else if (response.getErrorMessage().contains("Room does not have any thermostat"))
			{
				ConnectionStatus.setErrorType(ErrorType.ROOM_HAS_NO_THERMOSTAT);
			}

		}
	}

	@Override
	public void requestFailedWithNoResponse(SoapRequestType requestType, ErrorType errorType)
	{
		// commandWasSend is set only for client command requests.
		if (requestType == SoapRequestType.CLIENT_COMMAND_REQUEST)
		{
			commandWasSend = true;
		}
		// Unlike the callbacks above, this records the error for any request type.
		ConnectionStatus.setErrorAccured(true);
		ConnectionStatus.setErrorType(errorType);
	}

}
