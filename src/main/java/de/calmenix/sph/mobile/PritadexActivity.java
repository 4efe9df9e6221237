package de.calmenix.sph.mobile;

import android.app.Activity;

/**
 * Base class for the Activities in the Pritadex application.
 * 
 */
public class PritadexActivity extends Activity {
    
    /**
     * Returns the application instance.
     * 
     * @return The application.
     */
    protected PritadexApplication getPritadexApplication() {
        // Holds only while the manifest declares PritadexApplication as the application class.
        // Otherwise this throws ClassCastException.
        return (PritadexApplication) getApplication();
    }
    
}
