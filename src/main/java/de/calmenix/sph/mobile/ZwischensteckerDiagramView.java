/*
 * Activity that shows today's plug schedule for one room, chosen by the "SelectionNumber" extra.
 * On creation it looks up views by resource name and wires a FAQ dialog. It then shows an error
 * dialog if a connection error is flagged and sets a header with the weekday and room name. The
 * diagram is built only after the container has been laid out: a posted task registers a one-shot
 * pre-draw listener that records the measured size and posts makeDiagram. makeDiagram creates the
 * diagram with that size, in profile mode when the room is in "Auto" control mode.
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

public class ZwischensteckerDiagramView extends PritadexActivity {

    /**
     * Index into the house's smart rooms; it stays 0 when the extras lack the key.
     */
    private int selection;

    private int diagramContainerHeight;
    private int diagramContainerWidth;

    /**
     * Runs both the measuring task and the diagram build on the thread that created the activity.
     */
    private Handler measurementHandler = new Handler();
    /**
     * Posted by the pre-draw listener once the container size is known.
     */
    private Runnable refreshView = new Runnable() {
        public void run() {
            makeDiagram();
        }
    };

    private TextView tvHeaderText;
    private Button faqButton;

    private Room room;

    private RelativeLayout rlDiagram;
    private RelativeLayout rlContentBox;

    private AlertDialog.Builder faqAlertBuilder;
    private AlertDialog faqAlert;
    private AlertDialog errorAlert;
    private AlertDialog.Builder errorAlertBuilder;

    private PritadexApplication application;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = getPritadexApplication();
        // Resources are resolved by name at runtime via getIdentifier, here and below.
        setContentView(getResources().getIdentifier("zwischenstecker_diagram", "layout", getPackageName()));
        Bundle intentExtras = getIntent().getExtras();

        if (intentExtras != null) {
            if (intentExtras.containsKey("SelectionNumber")) {
                selection = intentExtras.getInt("SelectionNumber");
            }
            // The room is taken from the house's smart rooms by index; it is not passed in the
            // intent.
            room = application.getHouse().getSmartRooms().get(selection);
        }
        initializeView();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initializeView() {
        rlDiagram = (RelativeLayout) findViewById(getResources()
                .getIdentifier("rl_diagramm_box", "id", getPackageName()));
        rlContentBox = (RelativeLayout) findViewById(getResources()
                .getIdentifier("rl_room_diagramm", "id", getPackageName()));
        tvHeaderText = (TextView) findViewById(getResources()
                .getIdentifier("tv_diagram_header", "id", getPackageName()));
        faqButton = (Button) findViewById(getResources()
                .getIdentifier("bt_room_diagram_faq", "id", getPackageName()));

        faqAlertBuilder = new AlertDialog.Builder(this);
        // Non-cancelable, so the FAQ dialog closes only through its button.
        faqAlertBuilder.setCancelable(false);
        faqAlertBuilder.setPositiveButton(getResources().getText(
                getResources().getIdentifier("faq_button_text", "string", getPackageName())),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        faqAlert = faqAlertBuilder.create();

        faqButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The message is reloaded from resources on each click.
                faqAlert.setMessage(getResources().getText(
                        getResources().getIdentifier("diagram_faq_text", "string", getPackageName())));
                faqAlert.show();
            }
        });

        setViewStates();
    }

    private void setViewStates() {
        // The error dialog is shown before the header and diagram are set up, and it does not stop
        // them.
        if (ConnectionStatus.getErrorAccured()) {
            showErrorAlert();
        }
        String diagram_header = getResources().getString(
                getResources().getIdentifier("diagram_header_zwischenstecker", "string",
                        getPackageName()));
        // The header joins the text, the German weekday of today's profile and the room name, for
        // example "<header> Montag: <room>".
        tvHeaderText.setText(diagram_header 
                + " " 
                + Utilities.getGermanDayString(this, Utilities.getDayProfile(application, room,
                        new Date(System.currentTimeMillis())).getDayOfWeek())
                + ": " + room.getName());

        initializeDiagram();
    }

    private void showErrorAlert() {
        String alertText = "";
        String alertTitle = "";
        errorAlertBuilder = new AlertDialog.Builder(this);
        // Error types not listed here leave the title and text empty.
        switch (ConnectionStatus.getErrorType()) {
        case NO_NETWORK_AVAILABLE:
            alertTitle = getResources().getText(
                    getResources().getIdentifier("connectio_loss_title", "string",
                            getPackageName())).toString();
            alertText = getResources().getText(
                    getResources().getIdentifier("connectio_loss_text", "string", getPackageName()))
                    .toString();
            break;
        case SERVER_NOT_AVAILABLE:
            alertTitle = getResources().getText(
                    getResources().getIdentifier("server_not_reachable_title", "string",
                            getPackageName())).toString();
            alertText = getResources().getText(
                    getResources().getIdentifier("server_not_reachable_text", "string",
                            getPackageName())).toString();
            break;
        case NOT_AUTHENTICATED:
            alertTitle = getResources().getText(
                    getResources().getIdentifier("session_token_not_valid_title", "string",
                            getPackageName())).toString();
            alertText = getResources().getText(
                    getResources().getIdentifier("session_token_not_valid_text", "string",
                            getPackageName())).toString();
            break;
        case ROOM_HAS_NO_THERMOSTAT:
            alertTitle = getResources().getText(
                    getResources().getIdentifier("clientCommand_error_no_room_with_thermostat_title", "string",
                            getPackageName())).toString();
            alertText = getResources().getText(
                    getResources().getIdentifier("clientCommand_error_no_room_with_thermostat_text", "string",
                            getPackageName())).toString();
            break;
        case NO_ROOM_WITH_GIVEN_ID:
            alertTitle = getResources().getText(
                    getResources().getIdentifier("clientCommand_error_no_room_with_id_title", "string",
                            getPackageName())).toString();
            alertText = getResources().getText(
                    getResources().getIdentifier("clientCommand_error_no_room_with_id_text", "string",
                            getPackageName())).toString();
            break;
        }
        errorAlertBuilder.setTitle(alertTitle);
        errorAlertBuilder.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
        errorAlertBuilder.setMessage(alertText);
        errorAlertBuilder.setCancelable(false);
        // An invalid session gets a confirm button that clears the flag and returns to the splash
        // screen. Every other error gets a neutral button that only clears the flag.
        if (ConnectionStatus.getErrorType() == ErrorType.NOT_AUTHENTICATED) {
            errorAlertBuilder.setPositiveButton(
                    getResources().getText(
                            getResources().getIdentifier("alert_button_label_confirm",
                                    "string", getPackageName())),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ConnectionStatus.setErrorAccured(false);
                            // Runs before dialog.cancel(); loadSplashscreenView also finishes this
                            // activity.
                            loadSplashscreenView();
                            dialog.cancel();
                        }
                    });
        } else {
            errorAlertBuilder.setNeutralButton(
                    getResources().getText(
                            getResources().getIdentifier("alert_button_label_neutral", "string",
                                    getPackageName())),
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
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            public boolean onPreDraw() {
                // Removed on its first call. Otherwise every later pre-draw would post another
                // build and add another diagram to the content box.
                rlDiagram.getViewTreeObserver().removeOnPreDrawListener(this);
                // The diagram computes its scale once in its constructor, so it needs the laid-out
                // size taken here.
                diagramContainerHeight = rlDiagram.getMeasuredHeight();
                diagramContainerWidth = rlDiagram.getMeasuredWidth();
                measurementHandler.post(refreshView);
                // Returning true lets the pending draw continue.
                return true;
            }
        });
    }

    private void initializeDiagram() {
        // Posted, so the listener is registered on the UI thread, which owns the view tree.
        Runnable measureTask = new Runnable() {
            public void run() {
                measureContainerBox();
            }
        };
        measurementHandler.post(measureTask);
    }

    private void makeDiagram() {
        ZwischensteckerDiagram dayProfileDiagram;
        // Any control mode other than "Auto" (case ignored) shows one whole-day box at the room's
        // set temperature.
        if (room.getControlMode().equalsIgnoreCase("Auto")) {
            dayProfileDiagram = new ZwischensteckerDiagram(application, this, room, diagramContainerWidth,
                    diagramContainerHeight, true);
        } else {
            dayProfileDiagram = new ZwischensteckerDiagram(application, this, room, diagramContainerWidth,
                    diagramContainerHeight, false);
        }
        // Each call adds a new diagram view; no existing diagram is removed first.
        rlContentBox.addView(dayProfileDiagram);
    }
    
    private void loadSplashscreenView() {
        // The activity is finished after starting the splash screen, so back does not return to
        // the diagram.
        Intent loginIntent = new Intent (getApplicationContext(), SplashscreenView.class);
        startActivity (loginIntent);
        finish();
    }

}
