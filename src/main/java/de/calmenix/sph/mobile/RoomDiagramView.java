/*
 * Shows one room's diagram for today on its own screen. onCreate picks the room by the index
 * passed in the launching intent, then sets up the FAQ dialog and header, and shows an error
 * dialog first if a connection error is pending. The diagram needs the container's real size, so
 * initializeDiagram posts a task that registers a pre-draw listener. Once layout has run, that
 * listener stores the size and posts refreshView, which builds a RoomDiagram and adds it to the
 * content box. measurementHandler carries both posted steps, so they run in order on the thread
 * that created the activity.
 */
package de.calmenix.sph.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.calmenix.sph.connection.ConnectionStatus;
import de.calmenix.sph.io.soap.model.ErrorType;
import de.calmenix.sph.io.soap.model.Room;
import de.calmenix.sph.utilities.Utilities;

import java.util.Date;

public class RoomDiagramView extends PritadexActivity {
	/**
	 * Index into the house's room list; stays 0 when the intent has no SelectionNumber, selecting
	 * the first room.
	 */
	private int selection;
	private PritadexApplication application;
	private Room room;
	private AlertDialog errorAlert;
	private AlertDialog.Builder errorAlertBuilder;
	private AlertDialog.Builder faqAlertBuilder;
	private AlertDialog faqAlert;
	private RelativeLayout rlContentBox;
	private RelativeLayout rlDiagram;
	private TextView tvHeaderText;
	private Button faqButton;

	/**
	 * Filled in onPreDraw after layout and zero until then, so makeDiagram must not run earlier.
	 */
	private int diagramContainerHeight;
	private int diagramContainerWidth;
	private Handler measurementHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = getPritadexApplication();
		// Layout, views and strings are all looked up by resource name at run time through
		// getIdentifier.
		setContentView(getResources().getIdentifier("room_diagram", "layout", getPackageName()));

		Bundle extras = getIntent().getExtras();
		if(extras != null )
		{
			if(extras.containsKey("SelectionNumber")){
				selection = extras.getInt("SelectionNumber");
			}

			// The selection index is used directly as a position in the house's room list.
			room = application.getHouse().getRooms().get(selection);
		}
		initializeView();
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	private void initializeView() {
		rlDiagram = (RelativeLayout)findViewById(getResources().getIdentifier("rl_diagramm_box", "id", getPackageName()));
		rlContentBox = (RelativeLayout)findViewById(getResources().getIdentifier("rl_room_diagramm", "id", getPackageName()));
		tvHeaderText = (TextView) findViewById(getResources().getIdentifier("tv_diagram_header", "id", getPackageName()));
		faqButton = (Button) findViewById(getResources().getIdentifier("bt_room_diagram_faq", "id", getPackageName()));
		faqAlertBuilder = new AlertDialog.Builder(this);
		// Not cancelable, so only the button below closes the FAQ dialog.
		faqAlertBuilder.setCancelable(false);
		faqAlertBuilder.setPositiveButton(getResources().getText(
				getResources().getIdentifier(
						"faq_button_text",
						"string",
						getPackageName())),
						new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		faqAlert = faqAlertBuilder.create();
		faqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The message is set on each press, just before the dialog is shown.
				faqAlert.setMessage(getResources().getText(
						getResources().getIdentifier(
								"diagram_faq_text", "string", RoomDiagramView.this.getPackageName())));
				faqAlert.show();
			}

		});

		setViewStates();
	}

	private void setViewStates() {
		// A pending connection error is shown as a dialog, but the header and diagram are still
		// set up behind it.
		if(ConnectionStatus.getErrorAccured()){
			showErrorAlert();
		}
		String diagram_header = getResources().getString(getResources().getIdentifier("diagram_header", "string", getPackageName()));
		// Header is the caption, today's weekday name from the room's current day profile, and the
		// room name.
		tvHeaderText.setText(diagram_header + " " + Utilities.getGermanDayString(this, Utilities.getDayProfile(application, room, new Date((System.currentTimeMillis()))).getDayOfWeek()) + ": " + room.getName());
		initializeDiagram();
	}

	private void showErrorAlert() {
		String alertText = "";
		String alertTitle = "";
		errorAlertBuilder = new AlertDialog.Builder(this);
		// Maps the stored error type to title and text resources; any other type leaves both
		// strings empty.
		switch (ConnectionStatus.getErrorType()) {
		case NO_NETWORK_AVAILABLE:
			alertTitle = getResources().getText(getResources().getIdentifier("connectio_loss_title", "string", getPackageName())).toString();
			alertText = getResources().getText(getResources().getIdentifier("connectio_loss_text", "string", getPackageName())).toString();
			break;
		case SERVER_NOT_AVAILABLE:
			alertTitle = getResources().getText(
					getResources().getIdentifier("server_not_reachable_title", "string", getPackageName())).toString();
			alertText = getResources().getText(
					getResources().getIdentifier("server_not_reachable_text", "string", getPackageName())).toString();
			break;
		case NOT_AUTHENTICATED:
			alertTitle = getResources().getText(getResources().getIdentifier("session_token_not_valid_title", "string", getPackageName())).toString();
			alertText = getResources().getText(getResources().getIdentifier("session_token_not_valid_text", "string", getPackageName())).toString();
			break;
		case ROOM_HAS_NO_THERMOSTAT:
			alertTitle = getResources().getText(getResources().getIdentifier("clientCommand_error_no_room_with_thermostat_title", "string", getPackageName())).toString();
			alertText = getResources().getText(getResources().getIdentifier("clientCommand_error_no_room_with_thermostat_text", "string", getPackageName())).toString();
			break;
		case NO_ROOM_WITH_GIVEN_ID:
			alertTitle = getResources().getText(getResources().getIdentifier("clientCommand_error_no_room_with_id_title", "string", getPackageName())).toString();
			alertText = getResources().getText(getResources().getIdentifier("clientCommand_error_no_room_with_id_text", "string", getPackageName())).toString();
			break;
		default:
			break;
		}
		errorAlertBuilder.setTitle(alertTitle);
		errorAlertBuilder.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
		errorAlertBuilder.setMessage(alertText);
		errorAlertBuilder.setCancelable(false);
		// Only an authentication error sends the user back to the splash screen; every other type
		// just clears the flag and closes the dialog.
		if(ConnectionStatus.getErrorType() == ErrorType.NOT_AUTHENTICATED){
			errorAlertBuilder.setPositiveButton(
					getResources().getText(
							getResources().getIdentifier(
									"alert_button_label_confirm", "string", getPackageName())),
									new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Clears the error flag that setViewStates checks, then replaces this
							// screen with the splash screen.
							ConnectionStatus.setErrorAccured(false);
							loadSplashscreenView();
							dialog.cancel();
						}
					});
		}else{
			errorAlertBuilder.setNeutralButton(
					getResources().getText(
							getResources().getIdentifier(
									"alert_button_label_neutral", "string", getPackageName())),
									new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ConnectionStatus.setErrorAccured(false);
							dialog.cancel();
						}
					});
		}

		errorAlert = errorAlertBuilder.create();
		errorAlert.show();
	}

	private void measureContainerBox() {
		ViewTreeObserver vto = rlDiagram.getViewTreeObserver();
		// Sizes are only known once layout has run, so they are read just before the first draw.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			public boolean onPreDraw() {
				// only measure once, otherwise every redraw adds another diagram
				rlDiagram.getViewTreeObserver().removeOnPreDrawListener(this);
				diagramContainerHeight = rlDiagram.getMeasuredHeight();
				diagramContainerWidth = rlDiagram.getMeasuredWidth();
				// Posting instead of calling makeDiagram here defers adding a view until the
				// current pre-draw pass is over.
				measurementHandler.post(refreshView );
				// Returning true lets the current draw go ahead.
				return true;
			}
		});
	}

	private void initializeDiagram() {
		// The listener is registered on the UI thread, which owns the view tree; the sizes arrive
		// later, in onPreDraw.
		Runnable measureTask = new Runnable(){
			public void run(){
				measureContainerBox();
			};
		};
		measurementHandler.post(measureTask);
	}

	private void makeDiagram() {
		RoomDiagram dayProfileDiagram;
		// Auto mode, in any letter case, draws one bar per switch point; any other mode draws one
		// full-day bar at the room's point temperature.
		if(room.getControlMode().equalsIgnoreCase("Auto")){
			dayProfileDiagram = new RoomDiagram(application, this, room, diagramContainerWidth, diagramContainerHeight, true);
		}else{
			dayProfileDiagram = new RoomDiagram(application, this, room, diagramContainerWidth, diagramContainerHeight, false);
		}
		// Added to the content box, while its size came from the measured diagram box.
		rlContentBox.addView(dayProfileDiagram);
	}
	private void loadSplashscreenView() {
		// Opens the splash screen and finishes this activity, so back does not return here.
		Intent loginIntent = new Intent(getApplicationContext(), SplashscreenView.class);
		startActivity(loginIntent);
		finish();
	}

	/**
	 * Posted from onPreDraw once the container size is stored.
	 */
	private Runnable refreshView = new Runnable() {
		@Override
		public void run() {
			makeDiagram();
		}
	};

}
