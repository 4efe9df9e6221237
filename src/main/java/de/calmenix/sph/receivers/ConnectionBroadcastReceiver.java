/*
 * Turns connectivity-change broadcasts into the shared ConnectionStatus flag, showing a German
 * toast only when that flag actually flips, so repeated broadcasts in an unchanged state stay
 * silent.
 */
package de.calmenix.sph.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import de.calmenix.sph.connection.ConnectionStatus;

public class ConnectionBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context ctxt, Intent intent) {
		boolean isOffline;
	    
	    try {
	      // A broadcast without the no-connectivity extra counts as online.
	      isOffline = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	      
	      if (isOffline) {
	    	  // The old flag is read before it is overwritten; that order is what limits the toast
	    	  // to a real transition.
	    	  if(ConnectionStatus.getConnectionAvailable())
	    		  Toast.makeText(ctxt, "Netzwerkverbindung verloren!", Toast.LENGTH_LONG).show();
	    	  ConnectionStatus.setConnectionAvailable(false);	        
	      }
	      else {
	    	  if(!ConnectionStatus.getConnectionAvailable())
	    		  Toast.makeText(ctxt, "Netzwerkverbindung wieder verf\u00fcgbar", Toast.LENGTH_LONG).show();
	    	  ConnectionStatus.setConnectionAvailable(true);        
	      }
	    }
	    catch (Exception e) {
	    }

	    
	    
	}

	

}
