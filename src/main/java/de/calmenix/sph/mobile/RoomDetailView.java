/*
 * Shows one room from the application's house model, chosen by the "SelectionNumber" intent extra,
 * and lets the user switch the room between automatic and manual control. A mode toggle does not
 * send anything at once: checkForChanges schedules a TimerTask on a daemon Timer, and toggling
 * back before it fires cancels the task. When the task fires, it builds a SOAP client command from
 * raw templates and hands it to ClientCommandSoapRequest, whose callbacks update the room model or
 * the shared ConnectionStatus error state. onPause runs a still-pending task synchronously, so a
 * change is sent even when the user leaves early. setViewStates rebuilds the whole screen from the
 * model on every resume and after each timed send.
 */
package de.calmenix.sph.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calmenix.sph.connection.ConnectionStatus;
import de.calmenix.sph.io.soap.ClientCommandSoapRequest;
import de.calmenix.sph.io.soap.RequestListener;
import de.calmenix.sph.io.soap.model.Device;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.SoapRequestType;
import de.calmenix.sph.io.soap.model.SoapResponse;
import de.calmenix.sph.receivers.ConnectionBroadcastReceiver;
import de.calmenix.sph.utilities.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class RoomDetailView extends PritadexActivity implements RequestListener, View.OnClickListener
{
	/**
	 * Rebuilt with a fresh instance on every setViewStates call, over the room's device list after
	 * it has been sorted.
	 */
	private DeviceListAdapter listAdapter;
	private ImageButton diagramButton;
	private Button faqButton;
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's Looper, and
	 * posted runnables such as refreshView run on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Daemon timer that runs the delayed client command tasks. It is cancelled only in onDestroy,
	 * so scheduling must not happen after that.
	 */
	private Timer timer = new Timer(true);
	/**
	 * The most recently scheduled send task. It may be already run or cancelled, so callers only
	 * cancel or run it.
	 */
	private TimerTask task;
	/**
	 * Mirrors which mode button currently shows "on". buildClientCommand chooses its template from
	 * it and the success callback writes it back to the room.
	 */
	private boolean isAutoMode;
	/**
	 * True between onPause and the next setViewStates. It stops a send task that runs while
	 * leaving from posting a view refresh.
	 */
	private boolean leavingView;
	/**
	 * Set false when a task is scheduled, and true by any client-command callback, success or
	 * failure. onPause uses it so that it does not run a task whose request already got an answer.
	 */
	private boolean commandWasSend;
	private String clientCommand;
	/**
	 * Index into the house's room list. It stays 0 when the intent carries no "SelectionNumber"
	 * extra.
	 */
	private int selection;
    private AlertDialog.Builder errorAlertBuilder;
    private AlertDialog.Builder faqAlertBuilder;
	private AlertDialog errorAlert;
	private AlertDialog faqAlert;
	private ConnectionBroadcastReceiver mBroadcastReceiver;
	/**
	 * Connectivity-change broadcasts for mBroadcastReceiver. The receiver is registered in
	 * onResume and unregistered in onPause, and the two calls must stay paired.
	 */
	private final IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
	private RelativeLayout nextTimeRowLayout;
	private RelativeLayout currentTemperatureLayout;
	private ImageView profileButtonAutomatic;
	private ImageView profileButtonManuell;
	
	private ImageView ivNextTemperature;
	private ImageView ivCurrentTemperature;
	private TextView tvViewTitle;
	private TextView tvNextTime;
	private TextView tvNextTemperature;
	private TextView tvPointTemperature;
	private ListView deviceList;
	/**
	 * Auto flag of the room as last confirmed, read from the model in setViewStates and updated
	 * after a successful send. It is compared with toggleStateInView to detect unsent changes.
	 */
	private boolean toggleStateOnViewStart;
	/**
	 * Auto flag the user has currently selected. It is only written by onClick once
	 * viewInitialized is true.
	 */
	private boolean toggleStateInView;
	/**
	 * False until the first setViewStates finishes. This keeps the programmatic
	 * setAutoMode/setManuellMode calls during setup from counting as user changes.
	 */
	private boolean viewInitialized; 
	/**
	 * True while a toggle differs from the confirmed state and its send task has not started.
	 * onPause reads it to decide whether to flush the pending change.
	 */
	private boolean viewDataChanged;
	
	PritadexApplication application;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.application = getPritadexApplication();
		
		// Layout and all view ids are looked up by name at runtime through getIdentifier, not
		// through generated R constants.
		setContentView(this.getResources().getIdentifier("room_detail", "layout", this.getPackageName()));
		Bundle intentExtras = getIntent().getExtras();
		if ( intentExtras != null )
		{
			if ( intentExtras.containsKey("SelectionNumber") )
			{
				this.selection = intentExtras.getInt("SelectionNumber");
			}
		}
		// Only wires views and listeners here. Room data is filled in onResume via setViewStates,
		// so the view is refreshed every time the activity comes back.
		this.initializeView();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
        registerReceiver(mBroadcastReceiver, intentFilter);
		this.setViewStates();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Marking the view as leaving before running the task keeps the task from posting
		// refreshView to an activity that is going away.
		unregisterReceiver(mBroadcastReceiver);
		this.leavingView = true;

		if ( this.viewDataChanged )
		{
			// The task is run directly on the main thread instead of waiting for the timer.
			// Cancelling it afterwards keeps the timer from sending the same command a second
			// time. Running it also clears viewDataChanged.
			if ( this.task != null && !this.commandWasSend )
			{
				this.task.run();
				this.task.cancel();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the daemon timer thread. Any task still scheduled is dropped.
		this.timer.cancel();
	}
	
	private void initializeView()
	{
		// A new receiver instance is created per onCreate, and onResume/onPause register and
		// unregister it.
		this.mBroadcastReceiver = new ConnectionBroadcastReceiver();
		this.leavingView = false;
		this.viewInitialized = false;
		
		this.nextTimeRowLayout = (RelativeLayout) this.findViewById(this.getResources().getIdentifier("rl_roomtemperature_child3", "id", this.getPackageName()));
		this.currentTemperatureLayout = (RelativeLayout) this.findViewById(this.getResources().getIdentifier("rl_roomtemperature_child2", "id", this.getPackageName()));

		this.faqButton = (Button) this.findViewById(this.getResources().getIdentifier("bt_room_detail_faq", "id", this.getPackageName()));
		// The FAQ dialog is built once and reused. Only its message is set again on each click,
		// and its single button just closes it.
		this.faqAlertBuilder = new AlertDialog.Builder(this);
		this.faqAlertBuilder.setCancelable(false);
		this.faqAlertBuilder.setPositiveButton(this.getResources().getText(this.getResources().getIdentifier("faq_button_text", "string", this.getPackageName())),  
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							});
		this.faqAlert = this.faqAlertBuilder.create();
		this.faqButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	faqAlert.setMessage(getResources().getText(getResources().getIdentifier("roomdetail_faq_text", "string", getPackageName())));
		    	faqAlert.show();
		    }
		});
		
		this.profileButtonAutomatic = (ImageView) this.findViewById(this.getResources().getIdentifier("iv_room_control_state_automatic", "id", this.getPackageName()));
		this.profileButtonAutomatic.setOnClickListener(this);
		this.profileButtonManuell = (ImageView) this.findViewById(this.getResources().getIdentifier("iv_room_control_state_manuell", "id", this.getPackageName()));
		this.profileButtonManuell.setOnClickListener(this);
		
		this.tvViewTitle = (TextView) this.findViewById(this.getResources().getIdentifier("tv_room_detail_header", "id", this.getPackageName()));
		this.tvNextTemperature = (TextView) this.findViewById(this.getResources().getIdentifier("tv_next_temperature", "id", this.getPackageName()));
		this.tvNextTime = (TextView) this.findViewById(this.getResources().getIdentifier("tv_next_temperature_time", "id", this.getPackageName()));
		this.tvPointTemperature = (TextView) this.findViewById(this.getResources().getIdentifier("tv_current_temperature", "id", this.getPackageName()));
		this.ivNextTemperature = (ImageView) this.findViewById(this.getResources().getIdentifier("iv_next_temperature_icon", "id", this.getPackageName()));
		this.ivCurrentTemperature = (ImageView) this.findViewById(this.getResources().getIdentifier("iv_current_temperature_icon", "id", this.getPackageName()));

		// Both navigation targets receive the same "SelectionNumber", so they show the same room
		// as this view.
		this.currentTemperatureLayout.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v)
		    {
		        // Switch view to temperature settings view:
		    	Intent activityIntent = new Intent(getApplicationContext(), RoomTemperatureSettingView.class);
		        activityIntent.putExtra("SelectionNumber", selection);
		        startActivity(activityIntent);
		    }
		});
		
		this.diagramButton = (ImageButton) this.findViewById(this.getResources().getIdentifier("ib_diagramm", "id", this.getPackageName()));
		this.diagramButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		        // Switch view to temperature diagram:
		    	Intent activityIntent = new Intent(getApplicationContext(), RoomDiagramView.class);
		        activityIntent.putExtra("SelectionNumber", selection);
		        startActivity(activityIntent);
		}
		});
	}

	/**
	 * Fills every widget from the current room model and resets the toggle baseline. It runs on
	 * each resume and, via refreshView, after a timed send that happened while the view stayed
	 * open. The error alert is shown only if the ConnectionStatus flag is set and no error dialog
	 * is already on screen, which avoids stacking duplicates.
	 */
	private void setViewStates()
	{
	    // if an error was recognized:
		if ( ConnectionStatus.getErrorAccured() && ( this.errorAlert == null || !this.errorAlert.isShowing() ) )
		{
			this.showErrorAlert();
		}
		
		// Re-entering the view re-enables the refresh that send tasks post.
		this.leavingView = false;
		
		
		// Both flags are set to the model's mode here, so any toggle made before this point is
		// treated as unchanged from now on. The comparison is case-insensitive against "Auto", so
		// every other mode string, such as "Permanently", counts as manual.
		this.toggleStateOnViewStart = this.application.getHouse().getRooms().get(this.selection).getControlMode().equalsIgnoreCase("Auto");
		this.toggleStateInView = this.application.getHouse().getRooms().get(this.selection).getControlMode().equalsIgnoreCase("Auto");
		
		this.tvViewTitle.setText(this.application.getHouse().getRooms().get(this.selection).getName());

		this.deviceList = (ListView) this.findViewById(this.getResources().getIdentifier("lv_room_devices", "id", this.getPackageName()));
		// Sorting must happen before the adapter is created, because the adapter is given the same
		// list object that sortDevices reorders in place.
		this.sortDevices();
		this.listAdapter = new DeviceListAdapter(this, this.application.getHouse().getRooms().get(this.selection).getDevices());
		this.deviceList.setDivider(null);
		this.deviceList.setDividerHeight(0);
		this.deviceList.setSelector(this.getResources().getIdentifier("custom_list_item_pressed_blank_bg", "drawable", this.getPackageName()));
		this.deviceList.setAdapter(this.listAdapter);
		
		if ( this.application.getHouse().getRooms().get(this.selection).getControlMode().equalsIgnoreCase("Auto") )
		{
			// set "room control automatic" button to "on" and "room control manuell" to "off" state:
			this.setAutoMode();
		}
		else
		{
			// set "room control automatic" button to "off" and "room control manuell" to "on" state:
			this.setManuellMode();
		}
		
		// The current temperature icon uses the auto flag, while the next-profile icon below
		// always passes true.
		this.ivCurrentTemperature.setImageResource(Utilities.getTemperatureDrawable(this.application.getApplicationContext(), this.application.getHouse().getRooms().get(this.selection).getPointTemperature(), this.application.getHouse().getRooms().get(this.selection).getControlMode().equalsIgnoreCase("Auto")));
		this.tvPointTemperature.setText(Utilities.getFormatedTemperatureString(this.application.getHouse().getRooms().get(this.selection).getPointTemperature()));
		this.tvNextTime.setText(Utilities.getNextProfilePeriodFromTo(this.application, this.application.getHouse().getRooms().get(this.selection)));
		this.ivNextTemperature.setImageResource(Utilities.getTemperatureDrawable(this.application.getApplicationContext(), Utilities.getNextProfileTemperature(this.application, this.application.getHouse().getRooms().get(this.selection)), true));
		this.tvNextTemperature.setText(Utilities.getFormatedTemperatureString(Utilities.getNextProfileTemperature(this.application, this.application.getHouse().getRooms().get(this.selection))));
				 
		
		// From here on, clicks on the mode buttons are treated as user changes.
		this.viewInitialized = true;
	}
	
	/**
	 * Updates only the buttons, isAutoMode and the next-profile row. It sends nothing, so onClick
	 * must follow it with checkForChanges.
	 */
	private void setManuellMode()
	{
		// set "room control automatic" button to "off" and "room control manuell" to "on" state:
		this.profileButtonAutomatic.setImageResource(this.getResources().getIdentifier("mode_automatic_off", "drawable", this.getPackageName()));
		this.profileButtonManuell.setImageResource(this.getResources().getIdentifier("mode_manuell_on", "drawable", this.getPackageName()));
		this.isAutoMode = false;
		this.hideNextProfile();
	}
	
	/**
	 * With the next-profile row gone, the current temperature row becomes the last visible row and
	 * switches to the "list_item_pressed_bottom" background. Its icon is redrawn with the manual
	 * flag.
	 */
	private void hideNextProfile()
	{
		// set visibility for "Naechste Absenkstufe" / "Naechste Eco-Zeiten" to "off":
		this.nextTimeRowLayout.setVisibility(View.GONE);
		
    	// change background for current temperature layout:
		this.currentTemperatureLayout.setBackgroundResource(this.getResources().getIdentifier("list_item_pressed_bottom", "drawable", this.getPackageName()));
		
    	// get reference to temperature icon "Aktuelle Temperatur":
        ImageView ivCurrentTemperature = (ImageView) this.findViewById(this.getResources().getIdentifier("iv_current_temperature_icon", "id", this.getPackageName()));
    	// set temperature icon:
        ivCurrentTemperature.setImageResource(Utilities.getTemperatureDrawable(this.application.getApplicationContext(), this.application.getHouse().getRooms().get(this.selection).getPointTemperature(), false));	
	}

	private void setAutoMode()
	{
		// set "room control automatic" button to "on" and "room control manuell" to "off" state:
		this.profileButtonAutomatic.setImageResource(this.getResources().getIdentifier("mode_automatic_on", "drawable", this.getPackageName()));
		this.profileButtonManuell.setImageResource(this.getResources().getIdentifier("mode_manuell_off", "drawable", this.getPackageName()));
		this.isAutoMode = true;
		this.showNextProfile();
	}

	/**
	 * Reverses hideNextProfile: the row below is shown again, the background goes back to
	 * "list_item_pressed", and the icon uses the auto flag.
	 */
	private void showNextProfile()
	{
		// set visibility for "Naechste Absenkstufe" / "Naechste Eco-Zeiten" to "on":
		this.nextTimeRowLayout.setVisibility(View.VISIBLE);
		
    	// change background for current temperature layout:
		this.currentTemperatureLayout.setBackgroundResource(this.getResources().getIdentifier("list_item_pressed", "drawable", this.getPackageName()));
    	
    	// get reference to temperature icon "Aktuelle Temperatur":
        ImageView ivCurrentTemperature = (ImageView) this.findViewById(this.getResources().getIdentifier("iv_current_temperature_icon", "id", this.getPackageName()));
    	// set temperature icon:
        ivCurrentTemperature.setImageResource(Utilities.getTemperatureDrawable(this.application.getApplicationContext(), this.application.getHouse().getRooms().get(this.selection).getPointTemperature(), true));	
	}
	
	/**
	 * Builds a new non-cancelable dialog each time, with title and text chosen by the stored
	 * ConnectionStatus error type. Any type not listed falls to default and gets an empty title
	 * and message.
	 */
	private void showErrorAlert()
	{
        String alertTitle = "";
        String alertText = "";
       
    	this.errorAlertBuilder = new AlertDialog.Builder(this);
    	
        switch ( ConnectionStatus.getErrorType() )
        {
        	case NO_NETWORK_AVAILABLE:
        	{
	       		alertTitle = this.getResources().getText(this.getResources().getIdentifier("connectio_loss_title", "string", this.getPackageName())).toString();
	        	alertText = this.getResources().getText(this.getResources().getIdentifier("connectio_loss_text", "string", this.getPackageName())).toString();
        		break;
        	}
        	case SERVER_NOT_AVAILABLE:
        	{
	       		alertTitle = this.getResources().getText(this.getResources().getIdentifier("server_not_reachable_title", "string", this.getPackageName())).toString();
	        	alertText = this.getResources().getText(this.getResources().getIdentifier("server_not_reachable_text", "string", this.getPackageName())).toString();
        		break;
        	}
        	case NOT_AUTHENTICATED:
        	{
	       		alertTitle = this.getResources().getText(this.getResources().getIdentifier("session_token_not_valid_title", "string", this.getPackageName())).toString();
	        	alertText = this.getResources().getText(this.getResources().getIdentifier("session_token_not_valid_text", "string", this.getPackageName())).toString();
	        	break;
        	}
        	case ROOM_HAS_NO_THERMOSTAT:
        	{
        		alertTitle = this.getResources().getText(this.getResources().getIdentifier("clientCommand_error_no_room_with_thermostat_title", "string", this.getPackageName())).toString();
        		alertText = this.getResources().getText(this.getResources().getIdentifier("clientCommand_error_no_room_with_thermostat_text", "string", this.getPackageName())).toString();
	        	break;
        	}
        	case NO_ROOM_WITH_GIVEN_ID:
        	{
        		alertTitle = this.getResources().getText(this.getResources().getIdentifier("clientCommand_error_no_room_with_id_title", "string", this.getPackageName())).toString();
        		alertText = this.getResources().getText(this.getResources().getIdentifier("clientCommand_error_no_room_with_id_text", "string", this.getPackageName())).toString();
	        	break;
        	}
        	default:
        		break;
        }
        this.errorAlertBuilder.setTitle(alertTitle);
        this.errorAlertBuilder.setIcon(this.getResources().getDrawable(android.R.drawable.ic_dialog_alert));
    	this.errorAlertBuilder.setMessage(alertText);
    	this.errorAlertBuilder.setCancelable(false);
    	// An authentication error needs a new session, so its only button clears the error flag
    	// and restarts at the splash screen. Every other error only clears the flag and closes the
    	// dialog.
    	if ( ConnectionStatus.getErrorType() == ErrorType.NOT_AUTHENTICATED )
    	{
    		this.errorAlertBuilder.setPositiveButton(this.getResources().getText(this.getResources().getIdentifier("alert_button_label_confirm", "string", this.getPackageName())),  
				    				new DialogInterface.OnClickListener() 
				    				{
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
    		this.errorAlertBuilder.setNeutralButton(this.getResources().getText(this.getResources().getIdentifier("alert_button_label_neutral", "string", this.getPackageName())),  
				    				new DialogInterface.OnClickListener() 
				    				{
				    					public void onClick(DialogInterface dialog, int id)
				    					{
				    						ConnectionStatus.setErrorAccured(false);
				    						dialog.cancel();
				    					}
				    				});
    	}
    	
        this.errorAlert = this.errorAlertBuilder.create();
        this.errorAlert.show();
	}
	
	private void loadSplashscreenView()
	{
	    // Switch view to splashscreen (authenticate again):
    	Intent loginIntent = new Intent(this.getApplicationContext(), SplashscreenView.class);
    	this.startActivity(loginIntent);
    	// Finishing removes this view, so going back from the splash screen does not return here
    	// with the invalid session.
    	this.finish();
	}

	/***
	 * Sorts room devices.
	 */
	private void sortDevices()
	{
		// Sorts the list returned by getDevices in place, so the room model's device order changes
		// as well.
		ArrayList<Device> roomDevices = this.application.getHouse().getRooms().get(this.selection).getDevices();

        // Boolean.compareTo orders false before true, and comparing object2 to object1 reverses
        // that. Devices are therefore grouped as transmit error first, then window open, then low
        // battery, then devices without problems. Within a group they are ordered by device type
        // in descending order, ignoring case.
        Comparator<Device> comperator = new Comparator<Device>()
        {
			@Override
			public int compare(Device object1, Device object2)
			{
		        int result = object2.getTransmitError().compareTo(object1.getTransmitError());
		        if ( result == 0 )
		        {
		            result = object2.getWindowOpen().compareTo(object1.getWindowOpen());
			        if ( result == 0 )
			        {
			            result = object2.getBatteryLow().compareTo(object1.getBatteryLow());
				        if ( result == 0 )
				        {
				            result = object2.getDeviceType().compareToIgnoreCase(object1.getDeviceType());
				        }
			        }
		        }
		        return result;
			}
        };
        
        // Ascending device type order, ignoring case. It is applied only to the low-battery-only
        // group.
        Comparator<Device> deviceTypeComperator = new Comparator<Device>()
        {
			@Override
			public int compare(Device object1, Device object2)
			{
	            return object1.getDeviceType().compareToIgnoreCase(object2.getDeviceType());
			}
        };
        
        // After this sort, devices with only a low battery form one contiguous block just before
        // the problem-free devices, which is what the two index helpers rely on.
        Collections.sort(roomDevices, comperator);
        
       	int firstIndex = this.getFirstIndexForLowBattery(roomDevices);
        int lastIndex = this.getLastIndexForLowBattery(roomDevices);
        
        // Example: sorted flags [error, lowBattery "b", lowBattery "a", none] give firstIndex 1
        // and lastIndex 3. The sublist then becomes "a", "b", while the other groups keep
        // descending type order. If there is no such block, firstIndex equals lastIndex and the
        // sublist is empty.
        Collections.sort(roomDevices.subList(firstIndex, lastIndex), deviceTypeComperator);
	}
	
	/***
	 * Returns the index of the first device that only has a low battery, or the end index of that
	 * (then empty) block if there is none.
	 * @param roomDevices sorted room devices
	 * @return start index of the low battery devices
	 */
	private int getFirstIndexForLowBattery(ArrayList<Device> roomDevices)
	{
		// If no device has only a low battery, the block is empty and starts where it ends.
		int result = this.getLastIndexForLowBattery(roomDevices);
		// The first match is the block start because of the grouping produced by the sort. indexOf
		// turns the matched element back into its position.
		for ( Device device : roomDevices )
		{
			if ( !device.getTransmitError() && !device.getWindowOpen() && device.getBatteryLow() )
			{
				result = roomDevices.indexOf(device);
				break;
			}
		}
		return result;
	}
	
	/***
	 * Returns the index of the first device without any problem, or the list size if there is none.
	 * @param roomDevices sorted room devices
	 * @return end index (exclusive) of the low battery devices
	 */
	private int getLastIndexForLowBattery(ArrayList<Device> roomDevices)
	{
		// Defaults to size so that subList(first, size) is still valid when every device has some
		// problem.
		int result = roomDevices.size();
		for ( Device device : roomDevices )
		{
			if ( !device.getTransmitError() && !device.getWindowOpen() && !device.getBatteryLow() )
			{
				result = roomDevices.indexOf(device);
				break;
			}
		}
		return result;
	}
	
	/***
	 * Checks for changes in view elements and sets the
	 * view states.
	 */
	private void checkForChanges()
	{
		// Called only after a user toggle. A real difference restarts the delay, so only the last
		// toggle within the interval gets sent.
		if ( this.toggleStateInView != this.toggleStateOnViewStart )
		{
			// Cancelling first makes sure at most one send task is pending before newClientCommand
			// schedules a new one.
			this.viewDataChanged = true;
			// restart timeout task for sending client command:
			if ( this.task != null )
			{
				this.task.cancel();
			}
			
			this.newClientCommand();
		}
		else
		{
			// if there are no changes in view:
			this.viewDataChanged = false;
			// The user toggled back to the confirmed state, so the pending send is dropped and
			// onPause has nothing to flush.
			if ( this.task != null )
			{
				// stop timeout task for sending client command:
				this.task.cancel();
			}
		}
	}
	
	/***
	 * Client command timeout "clock".
	 */
	private void newClientCommand()
	{
		// Reset so onPause knows this new change has not been answered yet.
		this.commandWasSend = false;
		
		this.task = new TimerTask()
		{
            public void run()
            {
                // The change is on its way, so leaving the view does not send it again.
                viewDataChanged = false;
                // Runs on the timer thread when scheduled, or on the main thread when onPause
                // calls it. The command is read from isAutoMode at the moment of running, not at
                // the moment of scheduling.
                clientCommand = buildClientCommand();
        		sendClientCommand(clientCommand);
        		
                // UI work cannot be done on the timer thread, so the refresh is posted to the
                // main-thread handler.
                if ( !leavingView )
                {
                    handler.post(refreshView);
                }
            }
        };
    
        // The delay in milliseconds comes from the "SendTimeInterval" app setting. If the setting
        // is missing the delay is 0, and the task is scheduled to run as soon as the timer thread
        // picks it up.
        this.timer.schedule(this.task, this.application.getAppSettings().getInt("SendTimeInterval", 0));
	}

    private Runnable refreshView = new Runnable()
    {
        public void run()
        {
        	setViewStates();
        }
    };
	
	/***
	 * Builds and returns client command (string) for setting room "Automatic" or "Manuell" mode.
	 * @return client command string
	 */
	private String buildClientCommand()
	{
		// Two-stage template fill: a mode-specific raw resource becomes the inner entity, and it
		// is then embedded in the "cmd_template" raw resource.
		String clientCommand = "";
		String roomControlEntityContent = "";
		String cmdTemplateName;
		
		// Auto selects "cmd_set_room_auto_mode". Manual selects "cmd_set_room_permanent_mode",
		// which matches the "Permanently" mode that the success callback stores.
		if ( this.isAutoMode )
		{
			cmdTemplateName = "cmd_set_room_auto_mode";
		}
		else
		{
			cmdTemplateName = "cmd_set_room_permanent_mode";
		}
		
		try
		{
			int resId = this.getResources().getIdentifier(cmdTemplateName, "raw", this.getApplicationContext().getPackageName());
			roomControlEntityContent = Utilities.readInputStream(this.getApplicationContext().getResources().openRawResource(resId));
			
		    // Placeholders are filled with String.valueOf of the model values. For example, a room
		    // id 7 replaces "#ROOMID#" with "7". If the raw read throws an IOException, the inner
		    // content stays an empty string.
		    roomControlEntityContent = roomControlEntityContent.replace("#ROOMID#", String.valueOf(this.application.getHouse().getRooms().get(this.selection).getId()));
		    roomControlEntityContent = roomControlEntityContent.replace("#TEMPERATURE#", String.valueOf(this.application.getHouse().getRooms().get(this.selection).getPointTemperature()));
		        
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			int resId = this.getResources().getIdentifier("cmd_template", "raw", this.getApplicationContext().getPackageName());
			clientCommand = Utilities.readInputStream(this.getApplicationContext().getResources().openRawResource(resId));

		    // If reading the outer template fails, the whole command stays empty and is still
		    // passed on to be sent.
		    clientCommand = clientCommand.replace("#CLIENTCOMMANDS#", roomControlEntityContent);
			// Trimming removes leading and trailing whitespace left by the raw files.
			clientCommand = clientCommand.trim();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return clientCommand;
	}
	
	/**
	 * Creates a new request per send, with this activity as the listener for its three callbacks.
	 * The session token falls back to an empty string when none is stored.
	 */
	private void sendClientCommand(final String clientCommand)
	{
    	ClientCommandSoapRequest request = new ClientCommandSoapRequest();
    	request.setListener(this);
    	request.init(this.getApplicationContext(),
    				 this.application.getUserSettings().getString("SessionToken", ""),
    				 clientCommand
    				 );		
	}
	
	/**
	 * Only client-command responses are handled. The room model is updated to the sent mode, so
	 * the next setViewStates reads a state that matches what the server accepted.
	 */
	public void requestSuccessfulWithResponse(SoapResponse response, SoapRequestType requestType)
	{
        // check request type:
        if ( requestType == SoapRequestType.CLIENT_COMMAND_REQUEST )
        {
        	// Marks the application data as changed and stores the send time in milliseconds.
        	this.application.setDataChanged(true);
        	this.application.setLastSendDate(System.currentTimeMillis());
        	this.commandWasSend = true;
        	
        	this.application.getHouse().getRooms().get(this.selection).setControlMode(this.isAutoMode ? "Auto" : "Permanently");
        	
        	// record "toggle" button state from last view "cycle":
        	this.toggleStateOnViewStart = this.toggleStateInView;
        }
    }
    
	/**
	 * Marks the command as answered and sets the global error flag. The error type is picked by
	 * substring of the server message. When none of the three substrings match, the previously
	 * stored type is kept, and the alert will use that type.
	 */
	public void requestFailedWithResponse(SoapResponse response, SoapRequestType requestType)
	{
        // check request type:
        if ( requestType == SoapRequestType.CLIENT_COMMAND_REQUEST )
        {
			this.commandWasSend = true;
	        
	        // set error state:
			ConnectionStatus.setErrorAccured(true);
			
			// set specific error type:
	        if ( response.getErrorMessage().contains("Subject is not authenticated") )
	        {
	        	// Also invalidates the session, which goes together with the alert's route back to
	        	// the splash screen.
	        	ConnectionStatus.setErrorType(ErrorType.NOT_AUTHENTICATED);
				ConnectionStatus.setSessionValidation(false);
	        }
	        else if ( response.getErrorMessage().contains("No Room with given id") )
	        {
	        	ConnectionStatus.setErrorType(ErrorType.NO_ROOM_WITH_GIVEN_ID);
	        }
	        else if ( response.getErrorMessage().contains("Room does not have any thermostat") )
	        {
	        	ConnectionStatus.setErrorType(ErrorType.ROOM_HAS_NO_THERMOSTAT);
	        }
        }
    }

	/**
	 * Only a client-command failure marks the command as answered. The error flag and the type
	 * passed in are stored for every request type, and setViewStates will pick them up to show the
	 * alert.
	 */
	public void requestFailedWithNoResponse(SoapRequestType requestType, ErrorType eType)
	{
        // check request type:
        if ( requestType == SoapRequestType.CLIENT_COMMAND_REQUEST )
        {
			this.commandWasSend = true;
        }
			
		// set error state:
		ConnectionStatus.setErrorAccured(true);
		
		// set specific error type:
        ConnectionStatus.setErrorType(eType);
    }
    
	@Override
	public void onBackPressed()
	{
		this.finish();
	}

	/**
	 * Clicking the mode that is already active does nothing. Only a real switch updates the
	 * buttons and, once the view is initialized, records the new toggle state and starts or
	 * cancels the delayed send.
	 */
	public void onClick(View thisView)
	{
		if ( thisView == this.profileButtonAutomatic )
		{
			if ( !this.isAutoMode )
			{
				// set button "room control automatic" to ON state 
				// and disable "room control manuell" ON state:
				this.setAutoMode();
				if ( this.viewInitialized )
				{
					this.toggleStateInView = true;
					// check for changes in view:
					this.checkForChanges();
				}
			}
		}
		else if ( thisView == this.profileButtonManuell )
		{
			if ( this.isAutoMode )
			{
				// set button "room control manuell" to ON state 
				// and disable "room control automatic" ON state:
				this.setManuellMode();
				if ( this.viewInitialized )
				{
					this.toggleStateInView = false;
					// check for changes in view:
					this.checkForChanges();
				}
			}
		}
	}
}
