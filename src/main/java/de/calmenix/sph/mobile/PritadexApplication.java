package de.calmenix.sph.mobile;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import de.calmenix.sph.io.soap.model.House;
import de.calmenix.sph.services.LocaleDataConnectionService;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * General application class for Pritadex.
 * 
 */
public class PritadexApplication extends Application {
	
	// update timer stuff
	private Timer updateTimer = new Timer(true);
	private TimerTask task;
	
	// SmartRoom stuff
	private List<Integer> smartRoomIds;
	
	// time-, timer- and data relevant booleans
	public static final boolean TEST_DATA_MODUS = false;
    /**
     * These static flags are shared by every instance and last as long as the process.
     */
    private static boolean CUBE_DATA_UPDATED;
    private static boolean DATA_CHANGED;
    // Set on the timer's thread and read on the main thread.
    private volatile boolean updateTimerRunning;
    private volatile boolean timeToUpdate;
    
    // time intervals in milliseconds
    public static final long TIME_SERVER_NEEDS_TO_UPDATE_CUBE = 30000;
    /**
     * Used when the app settings hold no "RequestTimeInterval". 120000 ms is 2 minutes.
     */
    private static final int FALLBACK_REQUEST_INTERVAL = 120000;
    /**
     * 3000 ms is 3 seconds.
     */
    private static final int FALLBACK_SEND_TIMER = 3000;
    public static int SERVER_APP_TIME_CORRECTION;
    
    private static long LAST_SEND_DATE;
    private static Date LAST_PING_DATE_IN_APP;
    
    // house data sent by the spH cube
    private House HOUSE;
    
    // shared preferences
	private SharedPreferences userSettings;
    private SharedPreferences appSettings;
    
    // service connection for sending and receiving messages
    private LocaleDataConnectionService.MessageLocalBinder localDataConnectionBinder;
    
    /**
     * Binding is asynchronous, so the binder stays null until onServiceConnected runs.
     */
    private ServiceConnection localDataConnectionServiceConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		localDataConnectionBinder = (LocaleDataConnectionService.MessageLocalBinder) service;
    		// Register the callback handler as soon as the binder arrives, so no replies are
    		// delivered before it is set.
    		localDataConnectionBinder.setCallbackHandler(dataConnectionCallbackHandler);
    	}
    	
    	public void onServiceDisconnected(ComponentName className) {
    	}
    };
    
	/**
	 * Built during field initialisation, so it uses the looper of the thread that creates the
	 * application.
	 */
	private final Handler dataConnectionCallbackHandler = new Handler() {
		public synchronized void handleMessage (Message msg) {
			super.handleMessage(msg);
			
			msg.getData().getString("messageType");
		}
	};
	
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        // The preference file names come from string resources looked up by name.
        userSettings = this.getSharedPreferences(getString(getResources().getIdentifier(
        		"APP_USER_SETTINGS_FILENAME", "string", getPackageName())), Context.MODE_PRIVATE);
        
        appSettings = this.getSharedPreferences(getString(getResources().getIdentifier(
        		"APP_SERVER_SETTINGS_FILENAME", "string", getPackageName())), Context.MODE_PRIVATE);
        
        HOUSE = null;
        
        if (localDataConnectionBinder == null) {
    		Intent i = new Intent(this, LocaleDataConnectionService.class);
    		// BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later
    		// in onServiceConnected.
    		bindService(i, localDataConnectionServiceConnection, BIND_AUTO_CREATE);
    	}
    }
    
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        
        HOUSE = null;
        unbindService(localDataConnectionServiceConnection);
    }
    
    
    /**
     * Returns the user shared preferences
     * 
     * @return User Prefs
     */
    public SharedPreferences getUserSettings() {
    	return userSettings;
    }
    
    
    /**
     * Returns the app shared preferences
     * 
     * @return App Prefs
     */
    public SharedPreferences getAppSettings() {
    	return appSettings;
    }
    
    
    /**
     * Returns the HOUSE object for the data sent by the spH cube
     * 
     * @return The cube data object
     */
    public House getHouse() {
    	return HOUSE;
    }
    

    /**
     * Sets the HOUSE object for the data sent by the spH cube
     * 
     */
    public void setHouse(House houseIn) {
        HOUSE = houseIn;
    }
    
    
    public void setLastSendDate(long dateIn) {
    	LAST_SEND_DATE = dateIn;
    }
    
    
    public void setDataChanged(boolean stateIn) {
        DATA_CHANGED = stateIn;
    }
    
    
    public boolean getDataChanged() {
    	return DATA_CHANGED;
    }
    
    
    public long getLastSendDate() {
    	return LAST_SEND_DATE;
    }
    
    
    public boolean isInTestDataModus() {
    	return TEST_DATA_MODUS;
    }
    
    
    public void setLastPingDateInApp(Date pingDate) {
    	LAST_PING_DATE_IN_APP = pingDate;
    }
    
    
    public Date getLastPingDateInApp() {
    	return LAST_PING_DATE_IN_APP;
    }
    
    
    public void setCubeDataUpdated(boolean stateIn) {
    	CUBE_DATA_UPDATED = stateIn;
    }
    
    
    public boolean getCubeDataUpdated() {
    	return CUBE_DATA_UPDATED;
    }
    
    
    public int getFallbackRequestInterval() {
    	return FALLBACK_REQUEST_INTERVAL;
    }
    
    
    public int getFallbackSendTimer() {
    	return FALLBACK_SEND_TIMER;
    }
    
    
    /**
     * Request the session token from spH Cube
     * 
     * @param username
     * @param password
     */
    public void sendLoginRequest(String username, String password) {
    	// wait until service connection is established...
		if (localDataConnectionBinder == null) {
			// Poll every 50 ms until onServiceConnected has stored the binder. An interrupt is
			// printed and the wait continues.
			while (localDataConnectionBinder == null) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		localDataConnectionBinder.sendLoginRequest(this.getApplicationContext(), username, password);
    }
    
    
    /**
     * Send the cube request to get the final data need for this app
     * 
     */
    public void sendCubeRequest() {
    	// Needs the service connection to exist already, because the binder is used without a
    	// check. Sends an empty token if no session token is stored.
    	localDataConnectionBinder.sendCubeRequest(this, this.getApplicationContext(),
	    		getUserSettings().getString("SessionToken", ""));
    }
    
    
    /**
     * Send the global parameter request to the cube
     */
    public void sendGlobalParamRequest() {
    	localDataConnectionBinder.sendGlobalSettingsRequest();
    }
    
    
    /**
     * Send 'pure' client command to spH cube
     * 
     */
    public void sendClientCommand(String clientCommand) {
    	localDataConnectionBinder.sendClientCommand(clientCommand);
    }
    
    
    /**
     * Starts a request timer for the time to reload cube data
     * with a given time interval
     * 
     */
    public void startUpdateTimer() {
    	
    	// Only one pending task at a time. A call while the timer is running does nothing.
    	if (!updateTimerRunning) {
    		timeToUpdate = false;
        	if (task != null) {
        		task = null;
    			updateTimer.purge();
        	}
        	// One-shot: when it fires, it flags that an update is due, clears the running flag so
        	// the timer can be started again, and cancels itself.
        	task = new TimerTask() {
    			public void run() {
    				timeToUpdate = true;
    				updateTimerRunning = false;
    				cancel();
    			};
    		};
    		
    		// The delay is in milliseconds and defaults to 2 minutes.
    		updateTimer.schedule(task, appSettings.getInt("RequestTimeInterval", FALLBACK_REQUEST_INTERVAL));
    		updateTimerRunning = true;
    	}
    }
    
    
    /**
     * Sets the update timer running state
     * 
     * @param runningState Timer is running or not
     */
    public void setUpdateTimerRunning(boolean runningState) {
    	this.updateTimerRunning = runningState;
    }
    
    
    /**
     * Returns, if it's time to update the cube data
     * 
     * @return State of timeToUpdate
     */
    public boolean isUpdateTime() {
    	return timeToUpdate;
    }
    
    
    /**
     * Cancel the update timer...
     * 
     */
    public void cancelUpdateTimer() {
    	// Cancelling stops a pending run but leaves timeToUpdate as it is. Nothing happens before
    	// the first start.
    	if (task != null) {
    		task.cancel();
    		updateTimerRunning = false;
    	}
    }
    
    
    /**
     * Sets the list of ROOM ids found to be SMARTROOMs
     * 
     * @param smartRoomIds List of ROOM ids
     */
	public void setSmartRoomIds(List<Integer> smartRoomIds) {
		this.smartRoomIds = smartRoomIds;
	}
	
	
	/**
	 * Returns the list of ROOM ids found to be SMARTROOMs
	 * 
	 * @return List of ROOM ids
	 */
	public List<Integer> getSmartRoomIds() {
		return smartRoomIds;
	}
}
