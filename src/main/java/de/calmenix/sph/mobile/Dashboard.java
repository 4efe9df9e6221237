package de.calmenix.sph.mobile;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.calmenix.sph.receivers.ConnectionBroadcastReceiver;

/**
 * Dies ist die Hauptansicht, die beim Öffnen der Anwendung angezeigt wird.<br>
 */
public class Dashboard extends PritadexActivity implements View.OnClickListener {

	/* 
	 * ----------------- Klassenvariablen 
	 */
	
	private final static int HEIZUNG_ITEM = 0;
	private final static int ZWISCHENSTECKER_ITEM = 1;
	private final static int IMPRESSUM_ITEM = 2;
	private final static int EINSTELLUNG_ITEM = 3;
	
	private View relativLayoutIconHeizung;
	private View relativLayoutIconZwischenstecker;
	private View relativLayoutIconImpressum;
	private View relativLayoutIconEinstellung;
	
	/**
	 * Every entry needs its own case in setTextAndImageResource. Otherwise gridItem stays null and
	 * the lookups after the switch throw a NullPointerException.
	 */
	private int[] gridItems = { HEIZUNG_ITEM, ZWISCHENSTECKER_ITEM, IMPRESSUM_ITEM, EINSTELLUNG_ITEM };
	
	private ConnectionBroadcastReceiver mBroadcastReceiver;
	/**
	 * Only connectivity changes reach the receiver.
	 */
	private final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Aufruf der Mutter-Klasse
		super.onCreate(savedInstanceState);
		/**
		 * Das Layout wird gesetzt.
		 */
		setContentView(getResources().getIdentifier("dashboard", "layout", getPackageName()));
		
		/**
		 * Text und Icon fuer die einzelnen von der Gridview-Komponente 
		 * zu setzen.
		 */
		for(int i=0; i < gridItems.length; i++){
			setTextAndImageResource(gridItems[i]);
		}
		
		/*
		 * Wir wollen Netzwerkzustand permanent Beobachten.
		 * Der ConnectionBroadcastReceiver wird in onResume registriert.
		 */
		mBroadcastReceiver = new ConnectionBroadcastReceiver();
	}
	
	/**
	 * Hier wird der Text fuer die GridView-Items gesetzt.
	 * @param type
	 */
	private void setTextAndImageResource(int type){
		View gridItem = null;
		int imageResource = 0;
		int textResource = 0;
		
		// All four items share the child ids "rl_icon_gridview_item", "iv_icon_gridview_item" and
		// "tv_label_gridview_item". They are therefore looked up inside gridItem. A lookup over
		// the whole activity would return the first item's child each time. If a resource name is
		// missing, getIdentifier returns 0 and the lookup yields null.
		switch (type) {
		case HEIZUNG_ITEM:
			/**
			 * Icon Id und Text Id fuer den Gridview Item Heizung
			 */
			gridItem = findViewById(getResources().getIdentifier("v_gridview_item_main_activty_heizung", "id", getPackageName()));
			imageResource = getResources().getIdentifier("heizung_icon", "drawable", getPackageName());
			textResource = getResources().getIdentifier("dashboard_grid_item_label_heizung","string", getPackageName());
			/**
			 * Den RelativeLayout des Gridview-Items suchen, um einen Click-Listener zu setzen. 
			 */
			relativLayoutIconHeizung = gridItem.findViewById(getResources().getIdentifier("rl_icon_gridview_item", "id", getPackageName()));
			relativLayoutIconHeizung.setOnClickListener(this);
			break;

		case ZWISCHENSTECKER_ITEM:
			/**
			 * Icon Id und Text Id fuer den GridView-Item Zwischenstecker
			 */
			gridItem = findViewById(getResources().getIdentifier("v_gridview_item_main_activty_zwischenstecker", "id", getPackageName()));
			imageResource = getResources().getIdentifier("zwischenstecker_icon", "drawable", getPackageName());
			textResource = getResources().getIdentifier("dashboard_grid_item_label_zwischenstecker", "string", getPackageName());
			/**
			 * Den RelativeLayout des Gridview-Items suchen, um einen Click-Listener zu setzen. 
			 */
			relativLayoutIconZwischenstecker = gridItem.findViewById(getResources().getIdentifier("rl_icon_gridview_item", "id", getPackageName()));
			relativLayoutIconZwischenstecker.setOnClickListener(this);
			break;

		case IMPRESSUM_ITEM:
			/**
			 * Icon Id und Text Id fuer den GridView-Item Impressum setzen.
			 */
			gridItem = findViewById(getResources().getIdentifier("v_gridview_item_main_activty_impressum", "id", getPackageName()));
			imageResource = getResources().getIdentifier("impressum_icon", "drawable", getPackageName());
			textResource = getResources().getIdentifier("dashboard_grid_item_label_impressum", "string", getPackageName());
			/**
			 * Den RelativeLayout des Gridview-Items suchen, um einen Click-Listener zu setzen. 
			 */
			relativLayoutIconImpressum = gridItem.findViewById(getResources().getIdentifier("rl_icon_gridview_item", "id", getPackageName()));
			relativLayoutIconImpressum.setOnClickListener(this);
			break;

		case EINSTELLUNG_ITEM:
			/**
			 * Icon Id und Text Id fuer den GridView-Item Einstellungen setzen.
			 */
			gridItem = findViewById(getResources().getIdentifier("v_gridview_item_main_activty_einstellung", "id", getPackageName()));
			imageResource = getResources().getIdentifier("einstellungen_icon", "drawable", getPackageName());
			textResource = getResources().getIdentifier("dashboard_grid_item_label_einstellungen", "string", getPackageName());
			/**
			 * Den RelativeLayout des Gridview-Items suchen, um einen Click-Listener zu setzen. 
			 */
			relativLayoutIconEinstellung = gridItem.findViewById(getResources().getIdentifier("rl_icon_gridview_item", "id", getPackageName()));
			relativLayoutIconEinstellung.setOnClickListener(this);
			break;

		default:
			break;
		}
		/**
		 * Vom Layout der Gridview-Items wird das ImageView und TextView suchen,  
		 * um den entsprechenden Icon und Text dieser Items dort zu setzen.
		 */
		ImageView gridItemIcon = (ImageView) gridItem.findViewById(getResources().getIdentifier("iv_icon_gridview_item", "id", getPackageName()));
		TextView textViewLabel = (TextView) gridItem.findViewById(getResources().getIdentifier("tv_label_gridview_item", "id", getPackageName()));
		
		/**
		 * Text und Icon werden entsprechend gesetzt.
		 */
		gridItemIcon.setImageResource(imageResource);
		// textResource must be a real string id. If getIdentifier found no such name, it is 0 and
		// setText fails.
		textViewLabel.setText(textResource);
	}

	@Override
	/**
	 * Hier werden alle Click-Listener zusammengefuehrt.
	 */
	public void onClick(View v) {
		// Um zur nächste Activity zu kommen.
		Intent newItent = null;
		/**
		 * Zuerst wird geprueft, von welchem GridView-Item ein Click Event registriert wurde.
		 * Danach wird entschieden welche Activity aufzurufen ist.
		 */
		if (v == relativLayoutIconHeizung){
			newItent = new Intent(getApplicationContext(), DashboardHeizung.class);
		}else if (v == relativLayoutIconZwischenstecker){
			newItent = new Intent(getApplicationContext(), DashboardZwischenstecker.class);
		}else if (v == relativLayoutIconImpressum){
			newItent = new Intent(getApplicationContext(), ImpressumView.class);
		}else if (v == relativLayoutIconEinstellung){
			newItent = new Intent(getApplicationContext(), UserSettingView.class);
			// Only the settings screen gets the caller's simple class name, "Dashboard", under the
			// key "ParentSite".
			newItent.putExtra("ParentSite", Dashboard.class.getSimpleName());
		}
		startActivity(newItent);	
	}
	
	
	@Override
	protected void onResume() {
		// The receiver is created in onCreate, before the first onResume. Registering here and
		// unregistering in onPause keeps the calls paired, because unregistering a receiver that
		// is not registered throws an IllegalArgumentException.
		registerReceiver(mBroadcastReceiver, intentFilter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	
}
