/*
 * Lets the user enter, check and store a username and password. onCreate builds the screen, and
 * initializeView looks up every widget and resource by name at runtime, wires the key, button and
 * dialog listeners, then fills both fields from the application's stored user settings. The save
 * button only sets the safeData flag and finishes the activity. The real write happens later in
 * onPause: it stores both values and starts SplashscreenView. Because of this, the flag must be
 * set before finish() for anything to be saved.
 */
package de.calmenix.sph.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * Screen for editing the stored login. The safeData flag links the save click to the write in
 * onPause.
 */
public class UserSettingView extends PritadexActivity {

	private EditText etUsername;
	private EditText etPassword;
	private Button safeButton;
	private Button impressumButton;
	private Button settingsFaqButton;
	private PritadexApplication application;
	private AlertDialog.Builder settingsLoginAlertBuilder;
	private AlertDialog settingsLoginAlert;
	private AlertDialog.Builder settingsFaqAlertBuilder;
	private AlertDialog settingsFaqAlert;
	/**
	 * Set true only by a save click with both fields non-empty. While it stays false, onPause
	 * writes nothing and starts no new login.
	 */
	private boolean safeData = false;
	private boolean showingImpressum=false;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = getPritadexApplication();
        // The layout is found by its resource name, so a missing "user_settings" layout yields id
        // 0 and fails here rather than at compile time.
        this.setContentView(getResources().getIdentifier("user_settings", "layout", getPackageName()));
        initializeView();
    }
    
   
    private void initializeView(){
    	// Starts every new setup of the view with nothing pending to save.
    	safeData = false;
    	etUsername = (EditText) findViewById(getResources().getIdentifier("et_user", "id", getPackageName()));
        etPassword = (EditText) findViewById(getResources().getIdentifier("et_pass", "id", getPackageName()));  
        // Enter in the username field moves focus to the password field and consumes the key, so
        // no newline or other default handling follows.
        etUsername.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    etPassword.requestFocus();
                    return true;
                }
                return false;
                }
            });
        // Enter in the password field only hides the soft keyboard. It does not trigger saving.
        etPassword.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);                	
                    return true;
                }
                return false;
                }
            });
        
        safeButton = (Button) findViewById(getResources().getIdentifier("bt_settings_safe", "id", getPackageName()));
        impressumButton = (Button) findViewById(getResources().getIdentifier("bt_impressum", "id", getPackageName()));
        settingsFaqButton = (Button) findViewById(getResources().getIdentifier("bt_usersettings_faq", "id", getPackageName()));
        
        settingsLoginAlertBuilder = new AlertDialog.Builder(this);
        settingsLoginAlertBuilder.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));

        settingsLoginAlertBuilder.setMessage(
        		getResources().getText(
        				getResources().getIdentifier("empty_login_text", "string", getPackageName())));
        // With cancelable off, the dialog can be closed only through its neutral button, which
        // cancels it.
        settingsLoginAlertBuilder.setCancelable(false);

        settingsLoginAlertBuilder.setNeutralButton(getResources().getText(
				getResources().getIdentifier("alert_button_label_neutral", "string", getPackageName())), 
        		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}          	
        });
        settingsLoginAlert = settingsLoginAlertBuilder.create();
		
        safeButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// equalsIgnoreCase("") is true only for an empty string. A field holding just a
				// space passes the check, so " " plus any password is accepted and saved.
				if(etUsername.getText().toString().equalsIgnoreCase("") || etPassword.getText().toString().equalsIgnoreCase("")){
					settingsLoginAlert.show();
				}
				else{
					safeData = true;
					// finish() leads to onPause, where the now-true flag causes the save and a new
					// login.
					UserSettingView.this.finish();
				}
				
			}
		});
        impressumButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				//Impressum
				Intent impressumIntent = new Intent(getApplicationContext(), ImpressumView.class);		
				showingImpressum=true;
				startActivity(impressumIntent);
				overridePendingTransition(getResources().getIdentifier("push_up_in", "anim", getPackageName()),
		        		getResources().getIdentifier("fade_out", "anim", getPackageName()));
			}
		});

        settingsFaqAlertBuilder = new AlertDialog.Builder(this);
        settingsFaqAlertBuilder.setCancelable(false);

        // The single positive button only closes the dialog.
        settingsFaqAlertBuilder.setPositiveButton(getResources().getText(
				getResources().getIdentifier("faq_button_text", "string", getPackageName())), 
        		new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}          	
        });
        settingsFaqAlert = settingsFaqAlertBuilder.create();
        
		settingsFaqButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// The message is set again on every click, just before the dialog is shown.
				settingsFaqAlert.setMessage( getResources().getText(
        				getResources().getIdentifier("user_settings_faq_text", "string", getPackageName())));
				settingsFaqAlert.show();
			}
		});
        
        setViewStates();
    }
    
    private void setViewStates(){
    	// Pre-fills both fields from the keys "Username" and "Password", using an empty string
    	// when a key is absent. These are the same keys that onPause writes.
    	this.etUsername.setText(this.application.getUserSettings().getString("Username", ""));
        this.etPassword.setText(this.application.getUserSettings().getString("Password", ""));
    }

    @Override
    protected void onPause() {
       // Auch Elternklasse aufrufen
       super.onPause();
       
       // onPause also runs when ImpressumView covers this screen or the app goes to the
       // background. At those times the flag is still false, so nothing is stored.
       if(safeData){
	       // Zugangsdaten speichern
	       SharedPreferences settings = getSharedPreferences(this.getString(
				getResources().getIdentifier("APP_USER_SETTINGS_FILENAME", "string", 
						getPackageName())), MODE_PRIVATE);
	       SharedPreferences.Editor editor = settings.edit();
	       editor.putString("Username", etUsername.getText().toString());
	       editor.putString("Password", etPassword.getText().toString());
	       // commit() writes synchronously, so the values are on disk before SplashscreenView
	       // starts its new login.
	       editor.commit();
	       //Neuer Login
	       Intent newLoginIntent = new Intent(getApplicationContext(), SplashscreenView.class);
	       startActivity(newLoginIntent);
       }
       
    }

    @Override
    protected void onResume() {
       // Auch Elternklasse aufrufen
       super.onResume();
       
       this.showingImpressum=false;
    }
    
    @Override
    public void onBackPressed() {
    	// Finishes without setting safeData, so leaving by Back discards any edits.
    	this.finish();    	
    }
    
}
