/*
 * Takes a driver from the login form to the next activity, using a background CommService reached
 * through Messenger objects. Each step sends a numbered message with sendMessageToLocalService and
 * continues only when IncomingHandler receives the matching reply on the main thread. A login
 * reply (230) can lead through a terms dialog, an app-version check and a vehicle picker. A
 * vehicle reply (510) leads to a map check, a possible DownloadManager download whose completion
 * DownloadReceiver reports, and then startHomeActivity. The service must be bound first, because
 * messages sent while unbound are dropped. These callbacks share canceledLogin, userUda,
 * chosenVehicle, loginResponse and the allLoginProcessDone preference.
 */
package com.galreFen.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.map.Mforge031.MapLib;
import com.galreFen.driver.util.Constants;
import com.galreFen.driver.util.MiscUtils;
import com.galreFen.driver.util.NetAccess;
import com.galreFen.driver.util.SelfUpdater;
import com.galreFen.driver.util.Tlog;
import com.galreFen.driver.util.UIutils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies arrive at different times and in a different order from the user's actions, so the login
 * state is held in the fields below rather than passed along a single call chain.
 */
public class SplashLoginActivity extends LocationMapAbstractActivity {
    private EditText txtUser;
    private EditText txtPassword;
    /**
     * Holds the return value of bindService. sendMessageToLocalService and doUnbindService both
     * check it, and doUnbindService resets it to false so that onResume binds again.
     */
    private boolean isBound = false;
    /**
     * Reset to false at the start of each login attempt. It is set to true when any progress
     * dialog is cancelled or a network prompt is refused. While true, login replies (230) are
     * ignored and a successful vehicle reply (510) is treated as a failure.
     */
    private boolean canceledLogin = false;
    /**
     * Makes message 335 go out only on the first service connection of this activity instance, not
     * on each rebind after onPause.
     */
    private boolean isFirstConnection = true;
    /**
     * Copied from a successful login reply so it can be sent with the chosen vehicle in message
     * 500, which may happen much later, after the picker dialog.
     */
    private String userUda = null;
    /**
     * Null until the service sends message 110. While it is null, startHomeActivity passes the
     * default centre constants instead of a position.
     */
    private Location location = null;
    private AlertDialog generalDialog = null;
    private Dialog chooseTaxidialog = null;
    private Dialog termsAndCond = null;
    /**
     * The three progress dialogs are recreated each time they are shown, and closeAllDialogs
     * closes whichever instances these fields hold at that moment.
     */
    private ProgressDialog loginWaitDialog = null;
    private ProgressDialog driverVehicleAssignDialog = null;
    private ProgressDialog downloadingMapDialog = null;
    private InputMethodManager imm = null;
    /**
     * Wraps the service binder. It is null before the first connection and after a disconnect, and
     * in both cases outgoing messages are skipped.
     */
    private Messenger serviceMessenger = null;
    /**
     * Set as replyTo on every outgoing message, so the service's replies come back to
     * IncomingHandler. That handler is created during construction and so runs on the main thread.
     */
    private Messenger messenger = new Messenger(new IncomingHandler());
    private TextView textViewVersion = null;
    private TextView textViewAjCont = null;
    private TextView textViewRegister = null;
    private TextView btnRecoverPassword = null;
    /**
     * Set only when the driver picks an entry in chooseTaxi. It is read later to send the binding
     * request and to pick the next activity, so those paths rely on a pick having been made in
     * this instance.
     */
    private Vehicle chosenVehicle = null;
    private WebView webViewTermsCond = null;
    private Button buttonAcceptTerms = null;
    private Button buttonDenyTerms = null;
    public static String TAG = "SplashLoginScreen";
    private Button btnLogin = null;
    private Spinner spinnerUser = null;
    /**
     * Registered in onResume and unregistered in onPause, so download completions are handled only
     * while this screen is in the foreground.
     */
    private DownloadReceiver dls = new DownloadReceiver();
    private IntentFilter downloadIntentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    private DownloadManager mgr = null;
    private long lastDownload = -1L;
    private TextView versionTextViewLogin = null;
    /**
     * Keeps a successful login reply while the terms dialog is open, so that accepting can replay
     * it. It also survives recreation through the instance-state bundle under the key
     * loginResponse.
     */
    private LoginResponse loginResponse = null;


    /**
     * Opens the system list of downloads. It has a View parameter, which matches the signature of
     * a layout click handler.
     */
    public void viewLog(View v){
        Intent i = new Intent();
        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        startActivity(i);
    }

    private String statusMessage(Cursor c) {
        String msg = "???";

        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            case DownloadManager.STATUS_FAILED:
                msg = "Download failed!";
                break;
            case DownloadManager.STATUS_PAUSED:
                msg = "Download paused!";
                break;
            case DownloadManager.STATUS_PENDING:
                msg = "Download pending!";
                break;
            case DownloadManager.STATUS_RUNNING:
                msg = "Download in progress!";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                msg = "Download complete!";
                break;
            default:
                msg = "Download is nowhere in sight";
                break;
        }

        return (msg);
    }

    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {

        }
    };

    BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // On a fresh start savedInstanceState is null, so this lookup throws. The empty catch
            // then leaves loginResponse null.
            loginResponse = savedInstanceState.getParcelable("loginResponse");
        } catch (Exception e) {
        }
        setContentView(R.layout.splash_screen);

        mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // When the task is only being brought to the front, this instance finishes without
        // starting the service or building the UI.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            Tlog.d(TAG, "Will Show LAST ACTIVITY INSTEAD OF THIS!");
            finish();
        } else {
            try {
                setContentView(R.layout.splash_screen);
            } catch (Exception e) {
                finish();
                return;
            }
            // The service is started as well as bound, so it keeps running after this activity
            // unbinds in onPause or startHomeActivity.
            startService(new Intent(this, CommService.class));
            if (!isBound) {
                // The connection callback sends the first messages. Until it fires,
                // serviceMessenger is null and nothing can be sent.
                isBound = bindService(new Intent(this, CommService.class), connection,
                        Context.BIND_AUTO_CREATE);
            }
            initUI();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the same key that onSaveInstanceState writes. A missing or unreadable value
        // leaves the field unchanged.
        super.onRestoreInstanceState(savedInstanceState);
        try {
            loginResponse = savedInstanceState.getParcelable("loginResponse");
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            // Stores loginResponse through its Parcelable form. The stored value is null when no
            // terms dialog was pending.
            savedInstanceState.putParcelable("loginResponse", loginResponse);
        } catch (Exception e) {
        }
    }


    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Tlog.d(TAG, "CommServiceConnected");
            // From this point sendMessageToLocalService can deliver, because isBound was already
            // set by bindService.
            serviceMessenger = new Messenger(service);
            // Message 2 goes out on every connection, including each rebind after onResume.
            sendMessageToLocalService(2, null);
            if (isFirstConnection) {
                sendMessageToLocalService(335, null);
                isFirstConnection = false;
            }

            // Location requests are repeated here because any sent from onResume before the
            // connection existed were dropped.
            getLocationUpdatesByContext();

        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the messenger stops further sends. isBound stays true, so doUnbindService
            // still calls unbindService.
            Tlog.d(TAG, "onServiceDisconnected");
            serviceMessenger = null;

        }

    };


    private void initUI() {
        txtUser = (EditText) findViewById(R.id.editTextUser);
        txtPassword = (EditText) findViewById(R.id.editTextPassword);
        btnLogin = (Button) findViewById(R.id.button_Login);
        textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        textViewRegister = (TextView) findViewById(R.id.textViewRegister);
        textViewAjCont = (TextView) findViewById(R.id.textViewAjudaContactos);
        btnRecoverPassword = (TextView) findViewById(R.id.btnRecoverPassword);

        textViewAjCont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://cabapp.example/#contacts"));
                startActivity(i);
            }
        });

        textViewRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://www.cabapp.example/?referer=App#homepage-taxi"));
                startActivity(i);
            }
        });

        btnRecoverPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SplashLoginActivity.this, PasswordRecovery.class);
                startActivity(intent);
            }
        });

        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                // The keyboard's Done action on the password field hides the keyboard and then
                // starts the same login path as the button. It passes null because onClickLogin
                // never reads its view.
                if (actionId == EditorInfo.IME_ACTION_DONE) { // the user has completed
                    // the entry and requests
                    // the hide of the
                    // keyboard

                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    onClickLogin(null);
                    return true;
                }
                return false;
            }

        });

        // A failure to read the version leaves the label as the layout set it, instead of stopping
        // the screen from opening.
        try {
            textViewVersion.setText(MiscUtils.GetVersion());
        } catch (Exception e) {
        }

        // Fills in the last username saved by onClickLogin, then builds the recent-users spinner.
        // The spinner's selection can replace that text.
        showCashedUserPassOnUI();
        initSpinner();

    }

    public void showTermsCond(final String email) {
        // Called with the typed username after a successful login whose terms flag is false, while
        // loginResponse holds the reply that is waiting.
        termsAndCond = new Dialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.terms_and_conditions,
                (ViewGroup) findViewById(R.id.layout_root_terms));
        termsAndCond.setTitle(getString(R.string.title_terms_and_conditions));
        termsAndCond.setContentView(layout);
        termsAndCond.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Non-cancelable blocks the default cancel. The key listener below still dismisses the
        // dialog on Back, and that has the same effect as Deny.
        termsAndCond.setCancelable(false);
        webViewTermsCond = (WebView) termsAndCond.findViewById(R.id.webViewTermsCond);
        // The terms page comes from a bundled raw resource, with scripting disabled, and is read
        // as UTF-8.
        webViewTermsCond.getSettings().setJavaScriptEnabled(false);
        webViewTermsCond.getSettings().setDefaultTextEncodingName("utf-8");
        webViewTermsCond.loadUrl("file:///android_res/raw/terms_and_cond.html");
        webViewTermsCond.getSettings().setSaveFormData(false);
        webViewTermsCond.getSettings().setBuiltInZoomControls(false);
        // MyWebViewClient keeps any link the page follows inside this WebView.
        webViewTermsCond.setWebViewClient(new MyWebViewClient());
        buttonAcceptTerms = (Button) termsAndCond.findViewById(R.id.buttonAcceptTerms);
        buttonAcceptTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsAndCond.dismiss();
                Bundle bu = new Bundle();
                bu.putString("email", email);
                // Sends the email to the service under message 3100, then resumes the stored login
                // reply as if its terms flag had been true. This needs loginResponse to be
                // non-null, as processLoginResponseFromServer or state restoration makes it.
                sendMessageToLocalService(3100, bu);
                processLoginResponseFromServerOperation(loginResponse.loginSuccess, loginResponse.errorCode,
                        loginResponse.userUda, loginResponse.appUpdate, loginResponse.appVer,
                        loginResponse.haveCars, loginResponse.vehiclesJstr,
                        loginResponse.userSessionToken, loginResponse.extraJson);
            }
        });
        buttonDenyTerms = (Button) termsAndCond.findViewById(R.id.buttonDenyTerms);
        buttonDenyTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Denying only closes the dialog. The login reply is left unused and no service
                // message is sent, so the driver stays on the login form.
                termsAndCond.dismiss();
            }
        });

        termsAndCond.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    termsAndCond.dismiss();
                }
                return false;
            }
        });
        try {
            termsAndCond.show();
        } catch (Exception ex) {

        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every requested URL in the same view and returns true, so links never open in
            // another app.
            view.loadUrl(url);
            return true;
        }
    }

    public void onClickLogin(View view) {
        // The button stays disabled until the request is sent, a prompt is answered, a reply
        // arrives or the dialog is cancelled. A fresh ProgressDialog is built on each attempt.
        btnLogin.setEnabled(false);
        canceledLogin = false;
        loginWaitDialog = new ProgressDialog(this);
        loginWaitDialog.setMessage(getString(R.string.authenticating_user));
        loginWaitDialog.setCancelable(true);
        loginWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling does not withdraw the request. It only makes IncomingHandler ignore
                // the 230 reply when it arrives.
                canceledLogin = true;
                btnLogin.setEnabled(true);
                UIutils.closeDialog(dialog);
            }
        });

        // The network check runs on a worker thread. The dialog is shown through runOnUiThread,
        // because views may only be touched on the main thread.
        new Thread(new Runnable() {

            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginWaitDialog.show();
                    }

                });

                if (NetAccess.checkNetworkConnection(SplashLoginActivity.this,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The first listener closes the prompt and the wait dialog and
                                // starts the whole login again with a fresh worker thread.
                                UIutils.closeDialog(dialog);
                                UIutils.closeDialog(loginWaitDialog);
                                onClickLogin(null);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The second listener gives up: it closes both dialogs and enables
                                // the button again.
                                UIutils.closeDialog(loginWaitDialog);
                                btnLogin.setEnabled(true);
                                UIutils.closeDialog(dialog);
                            }
                        })) {

                    // The typed username is saved before the server answers, so the form shows it
                    // next time even if the login fails. Any stored password entry is removed.
                    preferences.edit().putString("username", txtUser.getText().toString()).commit();
                    preferences.edit().remove("password").commit();


                    // Only sends message 210. The outcome arrives later as message 230 in
                    // IncomingHandler.
                    RequestLogin();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The button is enabled again as soon as the request is sent, without
                            // waiting for the reply.
                            btnLogin.setEnabled(true);


                        }
                    });
                }

            }
        }).start();
    }


    private void showCashedUserPassOnUI() {
        // Only the username is restored. The password field is always left empty.
        txtUser.setText(preferences.getString("username", ""));
    }

    /**
     * Gathers the eight recent-user slots in slot order, skipping empty ones. Slot 1 is the most
     * recent (see saveLoginList). Example: if only username1 is a and username3 is c, the list is
     * [a, c]. With no names at all, the spinner is disabled and has no adapter.
     */
    private void initSpinner() {
        List<String> userList = new ArrayList<String>();
        if (!(preferences.getString("username1", "").equals(""))) {
            userList.add(preferences.getString("username1", ""));
        }

        if (!(preferences.getString("username2", "").equals(""))) {
            userList.add(preferences.getString("username2", ""));
        }

        if (!(preferences.getString("username3", "").equals(""))) {
            userList.add(preferences.getString("username3", ""));
        }

        if (!(preferences.getString("username4", "").equals(""))) {
            userList.add(preferences.getString("username4", ""));
        }

        if (!(preferences.getString("username5", "").equals(""))) {
            userList.add(preferences.getString("username5", ""));
        }

        if (!(preferences.getString("username6", "").equals(""))) {
            userList.add(preferences.getString("username6", ""));
        }

        if (!(preferences.getString("username7", "").equals(""))) {
            userList.add(preferences.getString("username7", ""));
        }

        if (!(preferences.getString("username8", "").equals(""))) {
            userList.add(preferences.getString("username8", ""));
        }

        spinnerUser = (Spinner) findViewById(R.id.spinnerUser);

        if (userList.isEmpty()) {
            spinnerUser.setClickable(false);
            spinnerUser.setLongClickable(false);
            spinnerUser.setEnabled(false);
        } else {
            spinnerUser.setClickable(true);
            spinnerUser.setLongClickable(true);
            spinnerUser.setEnabled(true);
            ArrayAdapter<String> userListAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, userList);
            userListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerUser.setAdapter(userListAdapter);
            // Selecting a name copies it into the username field.
            spinnerUser.setOnItemSelectedListener(new CustomUserOnItemSelectedListener());
        }

    }


    private void clearRecentUserList() {
        for (int i = 1; i <= 8; i++) {
            preferences.edit().putString("username" + i, "").commit();
        }
    }

    /**
     * Compares the name with all eight slots, ignoring case. Example: if Ana is stored, ANA is not
     * new. An empty name matches any unused slot, so it counts as not new whenever a slot is
     * empty.
     */
    private boolean isCurrentUserANewUser(String username) {
        for (int i = 1; i <= 8; i++) {
            if (preferences.getString("username" + i, "").equalsIgnoreCase(username)) {
                return false;
            }

        }
        return true;
    }

    /**
     * Moves every name down one slot and puts the current name in slot 1, dropping whatever was in
     * slot 8. The loop runs from 8 down to 2 so that each slot is copied before it is overwritten.
     * Example: [a,b,c,d,e,f,g,h] with new x becomes [x,a,b,c,d,e,f,g]. A name already present
     * changes nothing, not even its position.
     */
    private void saveLoginList() {
        if (isCurrentUserANewUser(txtUser.getText().toString())) {
            for (int i = 8; i > 1; i--) {
                preferences.edit()
                        .putString("username" + i, preferences.getString("username" + (i - 1), ""))
                        .commit();
            }
            preferences.edit().putString("username1", txtUser.getText().toString()).commit();
        }

    }

    public class CustomUserOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            try {
                ((TextView) view).setText(null);
            } catch (Exception e) {
            }
            // A spinner also reports its first selection once the adapter is set, so the first
            // recent name can replace the username restored from preferences.
            txtUser.setText(parent.getItemAtPosition(pos).toString());

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    @Override
    public void onDestroy() {


        // Both messages go out before doUnbindService, because sendMessageToLocalService needs
        // isBound to be true.
        sendMessageToLocalService(325, null);
        sendStopToService();
        Tlog.i(TAG, "onDestroy!!!!");
        doUnbindService();
        super.onDestroy();
    }

    private void requestNoMoreLocationUpdates() {
        // Sends the same code, 325, that onPause and onDestroy send.
        sendMessageToLocalService(325, null);

    }


    /**
     * The type names are compared without regard to case and map to codes 310, 320 and 321. Any
     * other string sends nothing.
     */
    private void RequestLocationUpdates(String type) {

        if (type.equalsIgnoreCase("coarse")) {
            sendMessageToLocalService(310,
                    null);

        } else if (type.equalsIgnoreCase("fine")) {
            sendMessageToLocalService(320,
                    null);

        } else if (type.equalsIgnoreCase("both")) {
            sendMessageToLocalService(321, null);

        }
    }


    private void RequestLastKnownLocationUpdate() {
        sendMessageToLocalService(330,
                null);
    }


    private void sendStopToService() {
        // Code 4 is sent both when the activity is destroyed and when Back is pressed.
        sendMessageToLocalService(4, null);

    }

    /**
     * Serialises the vehicle to JSON and sends it with the user id under message 500. The service
     * answers with message 510. The vehicle must be non-null.
     */
    private void sendVehicleChosenByDriverToService(String userUda, Vehicle vehicle) {
        Bundle bu = new Bundle();
        bu.putString("uda", userUda);
        bu.putString("selectedVehicle", vehicle.toJson().toString());
        sendMessageToLocalService(500,
                bu);

    }

    private void processUserDriverVehicleAssocResponse(boolean wasBindSuccessFul) {
        // Closes the binding dialog only while it is still showing. If it was cancelled earlier,
        // the button was already enabled by the cancel listener.
        if (driverVehicleAssignDialog != null && driverVehicleAssignDialog.isShowing()) {
            UIutils.closeDialog(driverVehicleAssignDialog);
            btnLogin.setEnabled(true);
        }

        // A successful binding counts only if nothing was cancelled. Example: if the binding
        // dialog was cancelled and the service then reports true, this still takes the failure
        // branch.
        if (wasBindSuccessFul && !canceledLogin) {
            // This persisted flag lets processFinishedDownload know that the map download it sees
            // belongs to a completed login.
            preferences.edit().putBoolean("allLoginProcessDone", true).commit();
            if (mapLib == null) {
                mapLib = new MapLib();
            }
            // if mapversion is different from database map, download map
            if (mapLib.isMapFileValid("galrefen_pt.map") && isMapVersionCurrent()) {
                startHomeActivity(chosenVehicle.getDailyReportActive());
            } else {
                showDownloadingProgDialog();
                downloadMap();
            }
        } else {
            // On failure the flag is cleared so that a later completed download does not open the
            // home screen. Message 220 is sent and the driver can try again.
            preferences.edit().putBoolean("allLoginProcessDone", false).commit();
            Tlog.w(TAG,
                    "allLoginProcessDone should be FALSE and it is:"
                            + preferences.getBoolean("allLoginProcessDone", false));
            sendMessageToLocalService(220
                    , null);

            UIutils.showSimpleOkDialog(this, getString(R.string.msg_warning),
                    getString(R.string.msg_error_login_vehicle_assoc_error),
                    getString(R.string.button_ok), null);
            btnLogin.setEnabled(true);
        }
    }

    private boolean isMapVersionCurrent() {
        // The stored version defaults to 0. A device that has never recorded a download therefore
        // counts as current only if MAP_FILE_VERSION is 0.
        return preferences.getInt("mapVersion", 0) == Constants.MAP_FILE_VERSION;
    }

    private void showDownloadingProgDialog() {
        downloadingMapDialog = new ProgressDialog(this);
        downloadingMapDialog.setMessage(getString(R.string.downloading_map));
        downloadingMapDialog.setCanceledOnTouchOutside(false);
        downloadingMapDialog.setCancelable(true);
        downloadingMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling stops a running map download and marks the login as cancelled, so the
                // button can be used again.
                cancelMapDownload();
                canceledLogin = true;
                btnLogin.setEnabled(true);
                UIutils.closeDialog(dialog);
            }
        });
        try {
            downloadingMapDialog.show();
        } catch (Exception ex) {

        }

    }

    private void startHomeActivity(boolean dailyReportActive) {
        // Records the login time and moves the username to the top of the recent list before
        // leaving this screen.
        preferences.edit().putLong("lastLogin", System.currentTimeMillis()).commit();
        saveLoginList();
        Intent intent = null;
        // The chosen vehicle's daily-report flag decides whether the driver goes to
        // ShiftStartActivity or straight to HomeActivity.
        if (dailyReportActive) {
            intent = new Intent(this, ShiftStartActivity.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
        }
        // Without a location from the service, both extras take the default centre constants.
        intent.putExtra("lat", (location != null) ? location.getLatitude() : Constants.LISBON_DEFAULT_CENTER_LAT);

        intent.putExtra("lon", (location != null) ? location.getLongitude() : Constants.LISBON_DEFAULT_CENTER_LON);
        intent.putExtra("startedBySplash", true);
        // Unbinds before finishing. The started service keeps running for the next activity.
        doUnbindService();
        finish();
        startActivity(intent);
    }

    private void processLoginResponseFromServerOperation(boolean loginSuccess, String errorCode,
                                                         String userUda, String appUpdate, String appVer, boolean haveCars,
                                                         ArrayList<String> vehiclesJstr, String userSessionToken, String extraJson) {
        // Closes the login wait dialog if it is still up and enables the button. Later branches
        // may disable the button again.
        if (loginWaitDialog != null && loginWaitDialog.isShowing()) {
            btnLogin.setEnabled(true);
            UIutils.closeDialog(loginWaitDialog);
        }

        if (loginSuccess) {

            this.userUda = userUda;

            // Matching versions go straight to vehicle selection. Otherwise appUpdate decides the
            // path, so it must be non-null whenever the versions differ.
            if (versaoAppActualIgualVersao(appVer)) {
                carSelectionProcess(haveCars, vehiclesJstr);
            } else {
                // FORCE offers only the update. Answering No sends 220 and leaves the driver on
                // the login screen without vehicle selection.
                if (appUpdate.equals("FORCE")) {
                    UIutils.showSimpleYesNoDialog(this, getString(R.string.msg_update_app),
                            getString(R.string.msg_update_app_mandatory),
                            getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both update prompts pass 10, which processSelfUpdate sends
                                    // to the app-store page.
                                    processSelfUpdate(10);
                                    UIutils.closeDialog(dialog);
                                }
                            }, getString(R.string.button_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendMessageToLocalService(220
                                            , null);
                                    UIutils.closeDialog(dialog);

                                }
                            });


                } else if (appUpdate.equals("WARNING")) {


                    // The arguments are copied into final locals so that the No listener can
                    // continue vehicle selection with them later.
                    final boolean tmplHaveCars = haveCars;
                    final ArrayList<String> tmpVehicles = vehiclesJstr;
                    UIutils.showSimpleYesNoDialog(this, getString(R.string.msg_update_app),
                            getString(R.string.msg_update_app_optional),
                            getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    processSelfUpdate(10);
                                    UIutils.closeDialog(dialog);
                                }
                            }, getString(R.string.button_no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    carSelectionProcess(tmplHaveCars, tmpVehicles);
                                    UIutils.closeDialog(dialog);
                                }
                            });

                } else {
                    // Any other appUpdate value, when versions differ, continues as if they
                    // matched.
                    carSelectionProcess(haveCars, vehiclesJstr);
                }
            }

        } else {

            Tlog.d(TAG, "REST-SERVICE-LOGIN Status received: FAIL!");

            // On failure errorCode must be non-null. Codes are compared without regard to case,
            // and each known group selects its own warning text.
            if (errorCode.equalsIgnoreCase("User not found")
                    || errorCode.equalsIgnoreCase("USRAUTH0066")
                    || errorCode.equalsIgnoreCase("USRC0007")) {
                UIutils.showSimpleOkDialog(this, getString(R.string.msg_warning),
                        getString(R.string.msg_error_login_bad_user_pass),
                        getString(R.string.button_ok), null);
            } else if (errorCode.equalsIgnoreCase("neterror")) {
                UIutils.showSimpleOkDialog(this, getString(R.string.msg_warning),
                        getString(R.string.msg_error_login_network_error),
                        getString(R.string.button_ok), null);
            } else if (errorCode.equalsIgnoreCase("usrauth0128")) {
                UIutils.showSimpleOkDialog(this, getString(R.string.msg_warning),
                        getString(R.string.msg_error_login_appversion_not_auth),
                        getString(R.string.button_ok), null);
            } else if (errorCode.equalsIgnoreCase("USRAUTH5971")) {
                // For this code the message includes contact.contactValue from extraJson. If
                // extraJson is null, or either key is missing, no dialog is shown; a missing key
                // only logs the JSONException.
                if (extraJson != null) {
                    try {
                        JSONObject extra = new JSONObject(extraJson);
                        String s = extra.getJSONObject("contact").getString("contactValue") == null ? "" : extra.getJSONObject("contact").getString("contactValue");
                        UIutils.showSimpleOkDialog(this, getString(R.string.msg_warning),
                                getString(R.string.msg_error_login_status_creating) + s,
                                getString(R.string.button_ok), null);

                    } catch (JSONException e) {
                        Tlog.e(TAG, "", e);
                    }

                }
            } else {
                // Unrecognised codes are shown with the code appended after a dash, which lets the
                // driver report it.
                UIutils.showSimpleOkDialog(this, getString(R.string.msg_warning),
                        getString(R.string.msg_error_login_unknown) + " -" + errorCode,
                        getString(R.string.button_ok), null);
                Tlog.d(TAG, "LOGIN UNKNOWN ERROR:" + errorCode);
            }
            // Each failure branch ends with the button enabled, whether or not a dialog was shown.
            btnLogin.setEnabled(true);

        }
    }

    private void processLoginResponseFromServer(boolean loginSuccess, String errorCode,
                                                String userUda, String appUpdate, String appVer, boolean haveCars,
                                                ArrayList<String> vehiclesJstr, String userSessionToken, Boolean tcvalid, String extraJson) {
        if (loginWaitDialog != null && loginWaitDialog.isShowing()) {
            btnLogin.setEnabled(true);
            UIutils.closeDialog(loginWaitDialog);
        }
        // Only a successful login with a false terms flag is held back. The reply is saved in
        // loginResponse, and the terms dialog's Accept button resumes it.
        if (loginSuccess) {
            if (!tcvalid) {
                loginResponse = new LoginResponse(loginSuccess, errorCode,
                        userUda, appUpdate, appVer, haveCars,
                        vehiclesJstr, userSessionToken, extraJson);
                showTermsCond(txtUser.getText().toString());
            } else {
                processLoginResponseFromServerOperation(loginSuccess, errorCode,
                        userUda, appUpdate, appVer, haveCars,
                        vehiclesJstr, userSessionToken, extraJson);
            }
        } else {
            // Failures skip the terms check and go straight to the error handling.
            processLoginResponseFromServerOperation(loginSuccess, errorCode,
                    userUda, appUpdate, appVer, haveCars,
                    vehiclesJstr, userSessionToken, extraJson);
        }
    }

    private void processSelfUpdate(int mode) {
        // Sends 220 first on both paths.
        sendMessageToLocalService(220
                , null);
        // Mode 20 runs SelfUpdater inside the app. Any other mode opens the store page for this
        // package and finishes the activity. Example: the callers pass 10, so the store branch
        // runs.
        if (mode == 20) {
            SelfUpdater selfUpdater = new SelfUpdater(this);
            selfUpdater.StartUpdate();
        } else {
            Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
            finish();
        }

    }

    private void showVehicleUserBindingDialog() {
        driverVehicleAssignDialog = new ProgressDialog(this);
        driverVehicleAssignDialog.setMessage(getString(R.string.binding_user_to_vehicle));
        driverVehicleAssignDialog.setCancelable(true);
        // Cancelling marks the login as cancelled and sends 220. A 510 reply that arrives later
        // then takes the failure branch.
        driverVehicleAssignDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                canceledLogin = true;
                btnLogin.setEnabled(true);
                sendMessageToLocalService(220
                        , null);
                UIutils.closeDialog(dialog);
            }
        });
        new Thread(new Runnable() {

            public void run() {

                // The dialog is shown only when the network check passes. chooseTaxi has already
                // sent the binding request before calling this method.
                if (NetAccess.checkNetworkConnection(SplashLoginActivity.this,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Retrying sends the binding request again with the same user id
                                // and vehicle.
                                UIutils.closeDialog(dialog);
                                UIutils.closeDialog(driverVehicleAssignDialog);
                                sendVehicleChosenByDriverToService(userUda, chosenVehicle);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UIutils.closeDialog(driverVehicleAssignDialog);
                                // Refusing the prompt cancels the login, so a late 510 reply is
                                // treated as a failure.
                                canceledLogin = true;
                                btnLogin.setEnabled(true);
                                UIutils.closeDialog(dialog);
                            }
                        })) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            driverVehicleAssignDialog.show();
                        }

                    });
                }

            }
        }).start();

    }


    private void carSelectionProcess(boolean hasCarsToDrive, ArrayList<String> vehicles) {
        // With no vehicle available, the driver sees an error and the button is enabled again.
        // Message 220 is sent first.
        if (hasCarsToDrive) {
            chooseTaxi(vehicles);
        } else {
            sendMessageToLocalService(220
                    , null);

            UIutils.showSimpleOkDialog(this, getString(R.string.msg_error),
                    getString(R.string.msg_no_taxi_available_to_drive),
                    getString(R.string.button_ok), null);
            btnLogin.setEnabled(true);
        }
    }

    private boolean versaoAppActualIgualVersao(String appVerString) {
        boolean result = false;
        try {
            // Compares the installed versionName with the server's value, ignoring case. If the
            // package lookup fails, the result stays false and the versions count as different. A
            // null appVerString also gives false.
            result = getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                    .equalsIgnoreCase(appVerString);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }


    private void getLocationUpdatesByContext() {
        // Reads the loggedOut extra from the intent that started this activity.
        if (getIntent().getBooleanExtra("loggedOut", false)) {
            // ignore location updates if loggedout.
            requestNoMoreLocationUpdates();

        } else {
            // request last known location and request new location (both).
            RequestLastKnownLocationUpdate();
            RequestLocationUpdates("both");

        }
    }

    private void RequestLogin() {
        Bundle bundle = new Bundle();
        // Sends the username and password exactly as typed in the bundle for message 210.
        bundle.putString("user", txtUser.getText().toString());
        bundle.putString("pass", txtPassword.getText().toString());
        sendMessageToLocalService(210, bundle);

    }


    private void doUnbindService() {
        // Safe to call more than once. After the first call isBound is false, and exceptions from
        // unbindService are ignored.
        if (isBound) {

            try {
                unbindService(connection);
            } catch (Exception ex) {
                // ignore
            }
            isBound = false;
        }
    }


    @Override
    public void onResume() {
        Tlog.d(TAG, "onResume");
        // Must be balanced by the unregisterReceiver call in onPause.
        registerReceiver(dls, downloadIntentFilter);
        // Dialogs left over from before the pause are closed. The map progress dialog is then
        // recreated if a map download is still pending, running or paused.
        closeAllDialogs();
        if (isDownloadingMap()) {
            showDownloadingProgDialog();
        }
        // Rebinds after onPause unbound. The location requests sent right after this are dropped
        // if the connection is not ready yet; onServiceConnected sends them again.
        if (!isBound) {
            isBound = bindService(new Intent(this, CommService.class), connection,
                    Context.BIND_AUTO_CREATE);
        }
        getLocationUpdatesByContext();

        super.onResume();
    }

    @Override
    public void onPause() {
        Tlog.d(TAG, "onPause");
        unregisterReceiver(dls);
        // Sends 325 before doUnbindService, because sending stops once unbound.
        sendMessageToLocalService(325, null);
        doUnbindService();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start and stop are reported to EasyTracker as a pair, matching the activity's visible
        // lifetime.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onBackPressed() {

        // The activity finishes first. The stop message is sent while it may still be bound, and
        // the process exits 4000 ms later on a worker thread.
        super.onBackPressed();
        sendStopToService();
        waitAndQuitApp(4000);

    }

    /***
     * Use this method to send Handler messages to the service. Messages are
     * only sent while bound; delivery failures are ignored.
     *
     * @param messageArg1
     */
    private void sendMessageToLocalService(int messageArg1, Bundle bundle) {
        if (isBound && (serviceMessenger != null)) {

            try {
                // The int argument becomes the message's what field, and that is what the service
                // and IncomingHandler switch on.
                Message message = Message.obtain(null, messageArg1);
                // Without replyTo the service would have no messenger to answer with.
                message.replyTo = messenger;
                if (bundle != null) {
                    message.setData(bundle);
                }
                serviceMessenger.send(message);

            } catch (RemoteException e) {
                // service is gone; the message is dropped
            }
        }
    }

    private void waitAndQuitApp(final int ms) {
        new Thread(new Runnable() {

            // Sleeps off the main thread so that the stop message can be handled before the
            // process ends. Interruption just ends the wait early.
            public void run() {
                Tlog.e(TAG, "sleep start before quitting");
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                }
                Tlog.e(TAG, "sleep ended!,quitting!");
                quitApp();

            }
        }).start();

    }

    private void quitApp() {
        doUnbindService();
        finish();
        try {
            // Closes the other activities in this task. The finally block then exits the process
            // whether or not that call throws.
            ActivityCompat.finishAffinity(this);
        } catch (Exception ex) {
        } finally {
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Handler of incoming messages from service.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 110:
                    // Coordinates arrive as ints scaled by one million. Example: 38712345 / 1E6
                    // gives 38.712345.
                    int lat = msg.getData().getInt("lat");
                    int lon = msg.getData().getInt("lon");
                    location = new Location("provider");
                    location.setLatitude(lat / 1E6);
                    location.setLongitude(lon / 1E6);
                    Tlog.d(TAG, "RECEBI LOCATIONUPDATE: " + (lat / 1E6) + " " + (lon / 1E6));
                    break;

                case 230:
                    // Replies that arrive after a cancel are dropped without changing any state.
                    if (!canceledLogin) {
                        processLoginResponseFromServer(msg.getData().getBoolean("success"), msg
                                .getData().getString("errorCode"), msg.getData().getString("userUda"),
                                msg.getData().getString("appUpdate"), msg.getData().getString("appVer"),
                                msg.getData().getBoolean("haveValidCarsToDrive"),
                                msg.getData().getBoolean("haveValidCarsToDrive") ?
                                        msg.getData().getStringArrayList("vehicles")
                                        : null,
                                msg.getData().getString("userSessionToken"),
                                msg.getData().getBoolean("tcvalid"),
                                msg.getData().containsKey("extraJson") ? msg.getData().getString("extraJson") : null

                        );
                    }
                    break;

                case 510:
                    // A missing bindresult key reads as false, so it is handled as a failed
                    // binding.
                    processUserDriverVehicleAssocResponse(msg.getData().getBoolean("bindresult"));
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void chooseTaxi(ArrayList<String> vehicles) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.msg_select_vehicle));

        ListView vehicleList = new ListView(this);

        // Each string from the service is turned into a Vehicle, so every entry must be valid
        // vehicle JSON.
        final ArrayList<Vehicle> arrV = new ArrayList<Vehicle>();
        String[] stringArray = new String[vehicles.size()];

        for (int j = 0; j < vehicles.size(); j++) {
            arrV.add(j, new Vehicle(vehicles.get(j)));
        }

        // Sorts by licence plate with String.compareTo, which is case-sensitive. Example: BB-02
        // and AA-01 are listed as AA-01, BB-02.
        Collections.sort(arrV, new Comparator<Vehicle>() {
            @Override
            public int compare(Vehicle v1, Vehicle v2) {
                return v1.getLicenseplate().compareTo(v2.getLicenseplate());
            }
        });

        for (int i = 0; i < arrV.size(); i++) {

            // The labels are taken after sorting, so index which in the click listener points to
            // the same Vehicle in arrV.
            stringArray[i] = arrV.get(i).getLicenseplate();
        }

        builder.setItems(stringArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item

                chosenVehicle = arrV.get(which);
                Tlog.d(TAG, "Selected cab licenseplate=" + chosenVehicle.getLicenseplate()
                        + " CHOSENTAXI ID=" + chosenVehicle.getId());

                // Disables the button, sends message 500, then shows the binding dialog. Message
                // 510 ends this step.
                btnLogin.setEnabled(false);
                sendVehicleChosenByDriverToService(userUda, chosenVehicle);
                UIutils.closeDialog(dialog);
                showVehicleUserBindingDialog();

            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the picker enables the button and sends 220. No vehicle is chosen.
                btnLogin.setEnabled(true);
                sendMessageToLocalService(220
                        , null);

            }
        });

        builder.setView(vehicleList);
        chooseTaxidialog = builder.create();
        chooseTaxidialog.show();

    }


    /********************************************************************************/
    public boolean downloadMap() {

        String url = "https://webaux-prod.cabapp.example/maps/galrefen_pt.map";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // Allows the download over both Wi-Fi and mobile data.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setDescription("");
        // isDownloadingMap and cancelMapDownload recognise this download by this title.
        request.setTitle(getString(R.string.download_notification_title));
        // The notification settings are applied only on HONEYCOMB and later, as the version check
        // requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }
        request.setVisibleInDownloadsUi(false);

        File mapFile = new File(Environment.getExternalStorageDirectory().getPath(), "galrefen_pt.map");
        // Deletes any earlier copy at the destination so that the new download replaces it.
        if (mapFile.exists()) {
            mapFile.delete();
        }
        // Saves to the root of external storage under the same file name that the MapLib validity
        // check uses.
        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath(), "galrefen_pt.map")));

        // get download service and enqueue file
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        manager.enqueue(request);
        return true;
    }

    public boolean isDownloadingMap() {
        int status;
        String title = "";
        DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        // The query has no filter and only the first row is examined. A map download that is not
        // first in the cursor is not seen.
        Cursor cursor = mgr.query(q);

        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
            Tlog.w(TAG, "STATUS FROM DOWNLOAD= " + status + " for title:" + title);
            // Pending, running and paused all count as in progress, but only when the title
            // matches the map notification title.
            if (status == DownloadManager.STATUS_PENDING
                    || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED) {
                if (title.equalsIgnoreCase(getString(R.string.download_notification_title))) {
                    return true;
                }
            }
        } else {
            Tlog.w(TAG, "STATUS FROM DOWNLOAD= NO DOWNLOAD");
        }
        return false;

    }

    private void cancelMapDownload() {
        try {
            DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

            DownloadManager.Query q = new DownloadManager.Query();
            Cursor cursor = mgr.query(q);
            // Like isDownloadingMap, this checks only the first row. It removes the download only
            // while it is running, so a pending or paused map download stays queued.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                if (status == DownloadManager.STATUS_RUNNING) {
                    if (title.equalsIgnoreCase(getString(R.string.download_notification_title))) {
                        long downloadId = cursor.getLong(cursor
                                .getColumnIndex(DownloadManager.COLUMN_ID));
                        mgr.remove(downloadId);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure here is only logged, so cancelling the dialog still finishes.
            Tlog.e(TAG, "Error canceling Download!", ex);
        }
    }

    public void processFinishedDownload(int result, int reason) {
        switch (result) {
            // Opens the home screen only when the persisted flag says vehicle binding succeeded.
            // The new map version is recorded first, so isMapVersionCurrent is true next time.
            // chosenVehicle must be set in this instance.
            case DownloadManager.STATUS_SUCCESSFUL:
                closeAllDialogs();
                if (preferences.getBoolean("allLoginProcessDone", false)) {
                    preferences.edit().putInt("mapVersion", Constants.MAP_FILE_VERSION).commit();
                    startHomeActivity(chosenVehicle.getDailyReportActive());
                }
                break;
            case DownloadManager.STATUS_FAILED:
                // notify the user
                UIutils.showToast(this, getString(R.string.msg_error_downloading_map) + " " + getDownloadErrorString(reason), Toast.LENGTH_LONG);
                closeAllDialogs();
                break;
            default:
                UIutils.showToast(this, getString(R.string.msg_error_downloading_map) + " " + getDownloadErrorString(reason), Toast.LENGTH_LONG);
                closeAllDialogs();
                break;
        }

    }

    private String getDownloadErrorString(int downloadManagerErrorVal) {
        String failedReason = "";
        // Turns a DownloadManager error code into its constant name. Example:
        // ERROR_INSUFFICIENT_SPACE gives that text. A value with no case here gives an empty
        // string, so the toast shows only the general message.
        switch (downloadManagerErrorVal) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                failedReason = "ERROR_CANNOT_RESUME";
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                failedReason = "ERROR_DEVICE_NOT_FOUND";
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                failedReason = "ERROR_FILE_ALREADY_EXISTS";
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                failedReason = "ERROR_FILE_ERROR";
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                failedReason = "ERROR_HTTP_DATA_ERROR";
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                failedReason = "ERROR_INSUFFICIENT_SPACE";
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                failedReason = "ERROR_TOO_MANY_REDIRECTS";
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                failedReason = "ERROR_UNHANDLED_HTTP_CODE";
                break;
            case DownloadManager.ERROR_UNKNOWN:
                failedReason = "ERROR_UNKNOWN";
                break;
        }
        return failedReason;
    }


    public class DownloadReceiver extends BroadcastReceiver {
        public DownloadReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id gives -1. The id is not compared with a stored map download, so any
            // completed download that the query finds goes to processFinishedDownload.
            long receivedID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            DownloadManager mgr = (DownloadManager) context
                    .getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(receivedID);
            Cursor cur = mgr.query(query);
            int statusIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int reasonIndex = cur.getColumnIndex(DownloadManager.COLUMN_REASON);

            // Only reads the status and reason when the download still has a row. The cursor is
            // closed on both paths.
            if (cur.moveToFirst()) {
                processFinishedDownload(cur.getInt(statusIndex), cur.getInt(reasonIndex));
            }
            cur.close();
        }
    }

    private void closeAllDialogs() {
        // Closes each dialog field the activity tracks. Some may never have been created in this
        // instance.
        UIutils.closeDialog(generalDialog);
        UIutils.closeDialog(chooseTaxidialog);
        UIutils.closeDialog(loginWaitDialog);
        UIutils.closeDialog(driverVehicleAssignDialog);
        UIutils.closeDialog(downloadingMapDialog);
    }


    public static class LoginResponseCreator implements Parcelable.Creator<LoginResponse> {

        @Override
        public LoginResponse createFromParcel(Parcel source) {
            // Reads a LoginResponse with its Parcel constructor, which reads fields in the same
            // order writeToParcel writes them.
            return new LoginResponse(source);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    }

    /**
     * Holds a login reply while the terms dialog is open. It has no terms flag, because a saved
     * reply is only used on acceptance.
     */
    public static class LoginResponse implements Parcelable {
        public static final LoginResponseCreator CREATOR = new LoginResponseCreator();
        public boolean loginSuccess;
        public String errorCode;
        public String userUda;
        public String appUpdate;
        public String appVer;
        public boolean haveCars;
        public ArrayList<String> vehiclesJstr;
        public String userSessionToken;
        public String extraJson;

        public LoginResponse(boolean logSuccess, String errCode,
                             String usrUda, String appUpdt, String appVr, boolean hasCars,
                             ArrayList<String> vehiJstr, String usrSessionToken, String extraJson) {
            this.loginSuccess = logSuccess;
            this.errorCode = errCode;
            this.userUda = usrUda;
            this.appUpdate = appUpdt;
            this.appVer = appVr;
            this.haveCars = hasCars;
            this.vehiclesJstr = vehiJstr;
            this.userSessionToken = usrSessionToken;
            this.extraJson = extraJson;
        }

        public LoginResponse(Parcel source) {
            // Booleans are stored as one byte, 1 for true and 0 for false. Any non-zero byte reads
            // back as true.
            loginSuccess = source.readByte() != 0;
            errorCode = source.readString();
            userUda = source.readString();
            appUpdate = source.readString();
            appVer = source.readString();
            haveCars = source.readByte() != 0;
            // The vehicle list is stored as a serialised ArrayList. This read must stay in sixth
            // place to match writeToParcel.
            vehiclesJstr = (ArrayList<String>) source.readSerializable();
            userSessionToken = source.readString();
            extraJson = source.readString();
        }

        @Override
        public int describeContents() {
            // Returns 0 because the parcel carries no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Parcel constructor field for field. Reordering either
            // side would put values in the wrong fields.
            dest.writeByte((byte) (loginSuccess ? 1 : 0));
            dest.writeString(errorCode);
            dest.writeString(userUda);
            dest.writeString(appUpdate);
            dest.writeString(appVer);
            dest.writeByte((byte) (haveCars ? 1 : 0));
            dest.writeSerializable(vehiclesJstr);
            dest.writeString(userSessionToken);
            dest.writeString(extraJson);
        }
    }
}
