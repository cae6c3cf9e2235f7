/*
 * Runs the driver app's bound background service. UI clients send numbered commands through a
 * Messenger, and the service answers with numbered messages to whichever client wrote last.
 * Commands and periodic tasks reach the backend through HTTP form posts and a binary socket,
 * mostly on their own threads or AsyncTasks. Shared taxi state (the on-service, on-work and parked
 * flags, busySubState, newService, currentUser and selectedVehicle) is read and written from all
 * of these, mirrored to shared preferences by saveAppState and restored in onCreate. Socket pings,
 * scheduled according to taxi state, carry position and status, and the public dealWith methods
 * turn server replies into proposals, payment results and logoff handling.
 */
package com.galreFen.driver;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Messenger;
import android.os.PowerManager;
import android.text.format.DateFormat;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.socketClient.ConnectEvent;
import com.galreFen.driver.socketClient.SocketClient;
import com.galreFen.driver.util.Constants;
import com.galreFen.driver.util.MapUtils;
import com.galreFen.driver.util.Tlog;
import com.galreFen.driver.util.UIutils;
import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import com.galreFen.driver.CustomExceptions.CommException;
import com.galreFen.driver.entity.payment.DetailedPayment;
import com.galreFen.driver.util.NetAccess;
import com.galreFen.driver.util.SoundManager;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;

public class CommService extends IntentService {

    public static String TAG = "DRIVERCommService";

    /**
     * Selects what a pingTask does. PingingForMessage sends the taxi state and position over the
     * socket to poll the message queue. PingingForServiceStatus asks over the socket for the
     * status of the request held in newService.
     */
    public enum PingStates {
        PingingForMessage, PingingForServiceStatus;
    }

    // Notifications:
    public static final int NOTIFICATION_ID = 1;
    /**
     * Kinds of passenger notification. sendNotificationToPaxThroughServer compares against the
     * same literals (1100, 1110, 1120, 1125, 1130, 1140) to pick its data string, so a change here
     * must be repeated there. NOTIFICATION_ID 1 matches the id used by showNotification and
     * cancelNotification(1).
     */
    public static final int NOTIFICATION_TAXI_ARRIVED = 1100;
    public static final int NOTIFICATION_TAXI_CHECKIN = 1110;
    public static final int NOTIFICATION_TAXI_CHECKOUT = 1120;
    public static final int NOTIFICATION_TAXI_CERTIFIED_PAYMENT = 1125;
    public static final int NOTIFICATION_CLIENT_CONFIRMPAYMENT = 1130;
    public static final int NOTIFICATION_DRIVER_CANCEL_PAYMENT = 1140;

    // Messages to Service:
    /**
     * Command to the service to register a client, receiving callbacks from the service.
     */
    public static final int MSG_REGISTER_CLIENT = 2;

    /**
     * Command to the service to stop itself.
     */
    public static final int MSG_STOP_SERVICE 						= 4;
    /**
     * Code 5 is sent back, with no data, by the stop command just before stopSelf, so a client can
     * tell the stop was taken.
     */
    public static final int MSG_STOP_SERVICE_ACK 					= 5;
    /**
     * Location modes. requestLocationUpdatesFromSO maps 310 to network-only updates, 320 to
     * GPS-only and 321 to network plus GPS. 322 has no case there, 325 stops updates, and 328 and
     * 330 only read a position. The last requested mode is kept in currentRequestedLocUpdMode.
     */
    public static final int MSG_GET_COARSE_LOCATION_UPDATE 			= 310;
    public static final int MSG_GET_LAST_KNOWN_LOCATION 			= 330;
    public static final int MSG_GET_FINE_LOCATION_UPDATE 			= 320;
    public static final int MSG_GET_ONLY_FINE_LOCATION_UPDATE 		= 322;
    public static final int MSG_GET_COARSE_AND_FINE_LOCATION_UPDATE = 321;
    public static final int MSG_GET_NO_MORE_LOCATION_UPDATES 		= 325;
    public static final int MSG_GET_CURRENT_LOCATION 				= 328;


    /**
     * IncomingHandler and the send helpers use the bare numbers rather than these names, for
     * example case 210 for MSG_LOGIN_REQUEST and sendMessageToClients(230, ...) for
     * MSG_PUT_LOGIN_RESPONSE, so renumbering a constant means editing those literals too.
     */
    public static final int MSG_ASK_STATUS = 40;
    public static final int MSG_LOGIN_REQUEST = 210;
    public static final int MSG_LOGIN_CANCELREQUEST = 211;
    public static final int MSG_LOGOFF_REQUEST = 220;
    public static final int MSG_LOGOFF_ENDSHIFT_REQUEST = 225;
    public static final int MSG_LOGOFF_ENDSHIFT_RESPONSE = 226;
    public static final int MSG_CHECKIN_REQUEST = 235;
    public static final int MSG_CHECKOUT_REQUEST = 240;
    public static final int MSG_PAY_REQUEST = 250;

    public static final int MSG_RECOVER_PASSWORD = 560;
    public static final int MSG_RECOVER_PASSWORD_RESPONSE = 570;

    /**
     * The bundle for code 35 carries onWorkStatus, onServiceStatus, onParkStatus, BusySubStatus,
     * requireServerAck, sendStatusToServer and dummyServReqStartStatus. An absent key reads as
     * false or 0.
     */
    public static final int MSG_SET_GLOBAL_UI_APP_STATE = 35;


    // Messages from Service:
    public static final int MSG_PUT_PING_SUCCES_RESULT 	= 50;
    public static final int MSG_PUT_LOGIN_RESPONSE 		= 230;
    public static final int MSG_PUT_LOCATION 			= 110;
    /**
     * Code 130 is the full state snapshot from sendGlobalAppStatusToUI. It includes the pending
     * service request when there is one, and the last device position or the default constants.
     */
    public static final int MSG_PUT_STATUS 				= 130;
    public static final int MSG_PUT_SERVICE_REQUEST 	= 140;
    public static final int MSG_PUT_SERVICE_DRIVER_RESPONSE 	= 150;
    /**
     * Code 155 carries driverAccepted, valid and resultCode from
     * callServiceAcceptStatusReportTask. When valid is true it also carries serviceInternalId and
     * orderid.
     */
    public static final int MSG_PUT_SERVICE_ACCEPT_SERVER_RESPONSE = 155;
    public static final int MSG_PUT_CANCEL_SERVICE 		= 157;

    public static final int MSG_PUT_RATING_SERVICE_REQUEST = 270;
    public static final int MSG_PUT_PAX_CANCEL_REQUEST 	= 272;
    public static final int MSG_PUT_OTHER_ACCEPTED_REQUEST = 274;

    public static final int MSG_PUT_CHANGE_PASS_REQUEST 	= 232;
    public static final int MSG_PUT_CHANGE_PASS_RESPONSE 	= 234;
    public static final int MSG_GET_PROFILE_INFO 				= 520;
    public static final int MSG_PUT_PROFILE_INFO 				= 530;
    public static final int MSG_GET_NAME_LICENSEPLATE			= 2400;
    public static final int MSG_GET_NAME_LICENSEPLATE_RESULT	= 2500;
    public static final int MSG_GET_LAST_INFO					= 2600;
    public static final int MSG_GET_LAST_INFO_RESULT			= 2700;

    public static final int MSG_CHECKIN_ACTION_RESULT 	= 338;
    public static final int MSG_CHECKOUT_ACTION_RESULT	= 340;
    /**
     * Code 350 comes from several paths: the payment task, the confirmPayTrue and confirmPayFalse
     * commands, and a pay command that throws. Every bundle has payment_result, and the two
     * command paths add confirmPayResponse.
     */
    public static final int MSG_PAYMENT_ACTION_RESULT	= 350;
    public static final int MSG_PUT_DRIVER_VEHICLE_BIND_STATUS	= 510;
    public static final int MSG_PUT_NETLOC_PROVIDER 	= 540;
    public static final int MSG_ASSIGN_DRIVER_TO_VEHICLE = 500;
    public static final int MSG_STATE_CHANGE_REQUEST_TO_SERVER_RESULT = 470;
    public static final int MSG_GET_LOGOFF_YESNO_MSG_RESPONSE = 331;

    public static final int ACTION_MESSAGE_WITH_INTENT 		= 1008;
    /**
     * Code 1009 is a generic result whose bundle names its source in a context key (logoffRequest,
     * session, serviceRequest, status, getdriverdetails, DummySreqStartResult), so clients switch
     * on that key.
     */
    public static final int ACTION_GENERIC_MESSAGE 			= 1009;
    public static final int MSG_SEND_NOTIFICATION_TO_PAX 	= 1020;


    // Dummy Request:
    public static final int MSG_GET_DUMMY_SERV_REQ_STATUS 	= 333;
    public static final int MSG_PUT_DUMMY_SERV_REQ_STATUS 	= 334;
    /**
     * Progress of starting the dummy request, kept in dummyServReqStartStatus and persisted.
     * startDummySRequest writes 1600 directly when the order lookup succeeds, and loadAppState
     * falls back to 1400.
     */
    public static final int DUMMY_SERV_REQ_START_STATUS_NONE = 1400;
    public static final int DUMMY_SERV_REQ_START_STATUS_REQUESTING = 1500;
    public static final int DUMMY_SERV_REQ_START_STATUS_SUCCESSFUL = 1600;
    public static final int DUMMY_SERV_REQ_START_STATUS_UNSUCCESSFUL = 1700;
    public static final int ACTION_DUMMY_SERVICE_START = 1200;
    public static final int ACTION_DUMMY_SERVICE_STOP = 1300;
    public static final int MSG_GET_DRIVER_DETAILS = 332;

    // Debug Messages:
    public static final int MSG_CHECK_WHERE_SHOULD_I_BE_CONNECTED_TO = 335;

    /**
     * 1800 starts startDriverCancelPayRequest. 1900 returns its final acknowledgement code (1, 0
     * or 2), and it is sent only when the cancel request itself was accepted by the server.
     */
    public static final int MSG_GET_DRIVER_CANCEL_PAY_REQUEST_RESPONSE = 1900;
    public static final int MSG_PUT_DRIVER_CANCEL_PAY_REQUEST = 1800;

    public static final int MSG_SEND_FINISHED_SERVICE_MAIL = 600;

    /**
     * 490 makes the handler change the given request to status FINISHED_PROVIDER_CCANCELED_POC.
     */
    public static final int MSG_SET_SERV_REQ_STATUS_TO_ERR_PROVIDER = 480;
    public static final int MSG_SET_SERV_REQ_TO_PAX_CANCELED_PROV_ONCALL = 490;
    public static final int MSG_PUT_DUMMY_SERVICE_REQUEST_ACTION = 460;

    public static final int MSG_GET_GALREFEN_CREDITS 	   = 2800;
    public static final int MSG_PUT_GALREFEN_CREDITS 	   = 2900;

    /**
     * 2000 and 2200 open and close the shift report. Their results come back as 2100 and 2300,
     * each with a single result boolean.
     */
    public static final int MSG_PUT_SHIFT_START 	   = 2000;
    public static final int MSG_PUT_SHIFT_START_RESULT = 2100;
    public static final int MSG_PUT_SHIFT_END 		   = 2200;
    public static final int MSG_PUT_SHIFT_END_RESULT   = 2300;

    public static final int MSG_PUT_TERMS_ACCEPTED_STATE = 3100;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Assigned in showNotification. Until then it is null, and the catch in cancelNotification
     * absorbs the failed cancel.
     */
    private NotificationManager notificationManager = null;


    /**
     * Fetched anew in requestLocationUpdatesFromSO and in the listener callbacks. It stays null
     * until updates are first requested, and the empty catch in stopReceivingLocationUpdates
     * covers that case.
     */
    private LocationManager locationManager = null;
    private Location currentLocation = null; // This is used to recover the last current position.
    /**
     * Position and time of the last state sent over the socket. pingSvrIfTaxiMoved measures
     * displacement from it, and saveLastPinggedLocation persists it separately.
     */
    private Location lastPinggedLocation = null;

    /**
     * Handle returned by SoundManager.playSound for the proposal alert, kept so cancelNotification
     * can stop that sound. It is -1 until a proposal is shown.
     */
    private int notificationSoundId = -1;

    /**
     * Last mode passed to requestLocationUpdatesFromSO. locationProvdersMonitorTask reads it to
     * decide whether to switch between 320 and 321.
     */
    private int currentRequestedLocUpdMode = 0;


    // Responses to be used by the UI:
    private Messenger replyToMessanger = null;
    /**
     * Binder handed out by onBind. Its IncomingHandler uses the no-argument Handler constructor,
     * so it runs on the looper of the thread that constructs the service, which Android does on
     * the main thread. replyToMessanger is overwritten with each incoming message's replyTo, so
     * replies go to whichever client sent last and are dropped when that message carried none.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Taxi state flags. isOnService means the driver is in service at all, isOnWork means busy
     * with a job, and isParked stops currentLocation from following new fixes and suppresses
     * distance pings. getTaxiStatusString and getTaxiStatusValue derive the server status from
     * these flags and busySubState.
     */
    private boolean isOnWork = false;
    private boolean isOnService = false;
    private boolean isParked = false;

    private boolean isLoggedIn = false;
    private boolean isNetLocationProvEnabled = false;
    private boolean dailyReportActive = false;

    /**
     * One of the Constants.BUSY_* values. While on work it is sent as the status byte itself, and
     * BUSY_ACCEPTING while free marks a proposal being shown to the driver.
     */
    private int busySubState = Constants.BUSY_NONE;

    /**
     * Both locks are acquired in onCreate and released in onDestroy, keeping the CPU and Wi-Fi
     * awake for the whole life of the service.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Counts MQL0113 and MQL0056 replies in dealWithMQMessageFromServer. Both codes share this
     * counter, which resets only when a reply carrying a message has been processed.
     */
    private int pingErrorCounter = 0;

    /**
     * Reported to the UI by codes 130 and 334 and persisted with the rest of the state.
     */
    private int dummyServReqStartStatus = DUMMY_SERV_REQ_START_STATUS_NONE;

    /**
     * Set by command 211 and cleared by 210 and by several send paths. The login task and the
     * vehicle assignment thread check it before reporting, so a cancelled login produces no reply.
     */
    private boolean loginRequestCanceled = false;
    /**
     * Written by the socket connect and disconnect callbacks and read by the monitor task on pool
     * threads, so access goes through the synchronized getter and setter.
     */
    private boolean isSocketConnected = false;

    // Shared Variables:
    private User currentUser = null;
    private Vehicle selectedVehicle = null;
    /**
     * The service request being proposed or worked on. It is created when a proposal arrives,
     * filled with ids by the acceptance task and the payment calls, set to null by the reset and
     * decline paths, and persisted as serviceReqJson.
     */
    private ServiceRequest newService = null;
    /**
     * Ids of the self-created dummy request. The request id comes from the create call, and the
     * internal and order ids are filled by sendRequestServiceOrderInfo in dummy mode. The pay
     * calls use the order id when busySubState is BUSY_ONPAY_DUMMY_SR.
     */
    private String dummyServRequestId = "";
    private String dummyServiceInternalId = "";
    private String dummyServRequestOrderId = "";

    /**
     * Base URL for every HTTP post. sendMessageToServer and loadAppState read it from preferences
     * when needed, falling back to the built-in default, and setupSocket derives the socket host
     * from it.
     */
    private String currentApiServerUrl = null;


    /**
     * State preferences opened in onCreate. saveAppState clears and rewrites them, so any key not
     * rewritten there, such as cleanServiceShutdownFlag, is lost on the next save.
     */
    private SharedPreferences globalAppState = null;

    /**
     * The AsyncTask for the last accept or decline report. sendDriverServiceACKtoServer cancels it
     * and makes a fresh one each time, because an AsyncTask instance can execute only once.
     */
    private callServiceAcceptStatusReportTask reportDriverNewServiceAcceptanceToServer = null;
    private ConnectivityManager cman = null;

    /**
     * JSON strings of the vehicles the logged-in user may drive. getDrivableVehicles builds them,
     * and sendDrivableVehiclesToUi sets the field to null when none were found.
     */
    private ArrayList<String> vehicleObjJsonStrings = null;

    /**
     * Created by setupSocket the first time a socket message is sent. Its host comes from
     * currentApiServerUrl at that moment.
     */
    private SocketClient socketClientConnection = null;


    /**
     * Set once a payment confirmation has been handled. The matching branch in
     * dealWithSreqPingStatus returns early when it is already true.
     */
    private boolean recievedNegotiatingPayAcceptedStatus = false;

    /**
     * Shared scheduler for the message ping, the service status ping, the socket monitor and the
     * location provider monitor. onDestroy shuts it down.
     */
    private ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(10);

    /**
     * Handles of the scheduled tasks, kept so each can be cancelled before it is rescheduled. They
     * are null until first scheduled, which is why every cancel on them sits inside a catch.
     */
    private ScheduledFuture<?> serverGenericMessagePing = null;
    private ScheduledFuture<?> taxiLocationReporter = null;
    private ScheduledFuture<?> socketClientConnectionStateMonitor	= null;
    private ScheduledFuture<?> locationProvidersMonitor = null;
    private ScheduledFuture<?> serviceRequestStatusPing = null;


    /**
     * Payment type of the payment in flight. It is written in the payment task's background step
     * and read in its onPostExecute.
     */
    private String localPayType = null;
    /**
     * Id of the open shift report. sendShiftStartToServerOperation sets it, saveAppState persists
     * it, and the shift-end and credits requests send it.
     */
    private String dailyReportId = "";


    /**
     * Users payment id saved just before a pay command replaces it with -3.
     */
    private int previousUsersPaymentId = -4;

    /**
     * Last credits value, or "error" after a failed fetch. It is persisted and sent to the UI as
     * code 2900.
     */
    private String galrefenCredits = "";

    /**
     * The string names the IntentService worker thread. That worker is never fed, because
     * onStartCommand does not call super.
     */
    public CommService() {
        super("DriverCommService");
    }

    public CommService(String name) {
        super(name);
        Tlog.d(TAG, "LocationService.name=" + name);
    }

    /**
     * Sends 2500 with the driver's full name and the plate from UIutils.formatLicensePlate, which
     * also receives the msg_error text. It needs currentUser and selectedVehicle to be set.
     */
    private void getNamePlate(){
        Bundle bu = new Bundle();
        bu.putString("driverName", currentUser.getFirstName() + " " + currentUser.getLastName());
        bu.putString("licensePlate", UIutils.formatLicensePlate(selectedVehicle.getLicenseplate(), getString(R.string.msg_error)));

        sendMessageToClients(MSG_GET_NAME_LICENSEPLATE_RESULT, bu);
    }

    /**
     * Sends 530 with the user and the vehicle as JSON strings. Any failure, such as having no
     * vehicle yet, is logged and nothing is sent.
     */
    private void sendCurrentUserVehicleInfoToUI(){

        try{
            Bundle bu = new Bundle();
            bu.putString("currentUser", currentUser.toJson().toString());
            bu.putString("selectedVehicle", selectedVehicle.toJson().toString());
            sendMessageToClients(MSG_PUT_PROFILE_INFO, bu);
        }catch(Exception e){
            Tlog.e(TAG, "Error in sendCurrentUserVehicleInfoToUI:", e);
        }
    }

    // Switches the API server on a background thread.
    private void sendRequestForServerAddressUpdate(final boolean useKnownServers){
        // Server work runs on its own thread here and throughout the class, because OkHttp's
        // execute() blocks and Android refuses network calls on the main thread, where
        // IncomingHandler runs.
        Thread requestUpdateThread = new Thread(new Runnable() {
            public void run() {
                switchServers(useKnownServers);
            }
        });
        requestUpdateThread.start();
    }

    /**
     * Asks the server to send recovery instructions to email and answers with 570. success is true
     * only when both the transport and the server's error field succeed, and response holds the
     * raw body unless the transport failed.
     */
    public void passwordRecovery(final String email){
        Thread recoveryThread = new Thread(new Runnable() {
            public void run() {
                JSONObject msgTx = new JSONObject();
                Bundle bu = new Bundle();
                try{
                    JSONObject fieldsObject = new JSONObject();
                    fieldsObject.put("email", email);
                    msgTx.put("query", fieldsObject);
                    msgTx.put("lang", "PT");
                }catch(Exception e){
                    Tlog.w(TAG, "Error building message for password recovery", e);
                    bu.putBoolean("success", false);
                }

                try{
                    // A retry count of 0 means a single attempt.
                    Bundle serverResponse = sendMessageToServer(new ServerRequest("/m/users/recoverpassword/", msgTx.toString(), true, 0, 5000, 5000));
                    if(serverResponse.getBoolean("success")){
                        if(parseJsonResponse(serverResponse.getString("response")).getBoolean("success")){
                            bu.putBoolean("success", true);
                            bu.putString("response", serverResponse.getString("response"));
                        }else
                        {
                            bu.putBoolean("success", false);
                            bu.putString("response", serverResponse.getString("response"));
                        }
                    }else
                    {
                        bu.putBoolean("success", false);
                        bu.putString("response", null);
                    }
                }catch(Exception e){
                    bu.putBoolean("success", false);
                    bu.putString("response", null);
                }

                sendMessageToClients(MSG_RECOVER_PASSWORD_RESPONSE, bu);
            }
        });
        recoveryThread.start();
    }

    /**
     * Marks the driver as logged in and in service with no busy sub-state, persists that, then
     * sends the new state over the socket. A failure in the send, for instance a uda that is not
     * an integer, is only logged.
     */
    private void setLoggedInState(){
        isOnService = true;
        busySubState = Constants.BUSY_NONE;
        isLoggedIn = true;
        saveAppState();
        try{
            sendTaxiStateToServer_Socket(currentUser.getUda(), selectedVehicle.getId());
        }catch(Exception e){
            Tlog.e(TAG, null, e);
        }
    }

    /**
     * Sends the terms acceptance for email as a function call with id 100 to the auth endpoint.
     * The answer is not read and no result reaches the UI.
     */
    private void sendTermsAcceptedStateOperation(final String email){
        Thread termsThread = new Thread(new Runnable() {
            public void run() {
                JSONObject msgTx = new JSONObject();
                Bundle bu = new Bundle();
                JSONObject fieldsObject = new JSONObject();
                try{
                    fieldsObject.put("id", 100);
                    fieldsObject.put("params", new JSONArray().put(email));
                    msgTx.put("function", fieldsObject);
                }catch(Exception e){
                    Tlog.w(TAG, "Error building message creation of new user.", e);
                    bu.putBoolean("success", false);
                }

                try{
                    sendMessageToServer(new ServerRequest("/m/users/auth/", msgTx.toString(), true, 0, 5000, 5000));
                }catch(Exception e){
                    Tlog.e(TAG, null, e);
                }
            }
        });
        termsThread.start();
    }

    /**
     * Starts the terms request from a new thread. The operation itself starts another thread, so
     * the caller returns at once.
     */
    private void sendTermsAcceptedState(final String email){
        Thread termsThread = new Thread(new Runnable() {
            public void run() {
                sendTermsAcceptedStateOperation(email);
            }
        });
        termsThread.start();
    }

    /**
     * Runs the driver's cancellation of a pending payment. It waits until newService has a users
     * payment id, asks the server to mark the payment DRIVER_CANCELED, notifies the passenger,
     * then polls for the acknowledgement and reports the final code as 1900.
     */
    private void startDriverCancelPayRequest(){
        Thread cancelPayThread = new Thread(new Runnable() {
            public void run() {
                // The pay command sets the id to -3 before the payment task runs, so the wait
                // below lasts until sendPaymentRequestToServer stores a server id of 1 or more.
                // Each check sleeps one second.
                int retryCount = 0;
                // Wait until the service request has a payment id.
                while(newService.getUsersPaymentId() < 1)
                {
                    try{
                        Thread.sleep(1000);
                    }catch(Exception e){}
                }

                // If the cancel request fails, the thread ends without any message to the UI.
                if(sendDriverCancelPayRequest(String.valueOf(newService.getUsersPaymentId())))
                {
                    sendNewNotificationToPax(NOTIFICATION_DRIVER_CANCEL_PAYMENT);
                    long startTime = System.currentTimeMillis();
                    int cancelAcknowledgeResponse;
                    // Keep asking for the acknowledgement while it is pending, for up to 20 seconds.
                    do{
                        // There is no pause between polls, so the rate is set by each request's
                        // round trip. Example: replies of 2, 2, then 1 end the loop on the third
                        // poll with 1. If every reply is 2, the loop stops at the first check past
                        // 20000 ms and reports 2.
                        cancelAcknowledgeResponse = sendDriverCancelPayAckRequest(String.valueOf(newService.getUsersPaymentId()));
                        retryCount++;
                    }while(cancelAcknowledgeResponse == 2 && System.currentTimeMillis() - startTime < 20000);

                    Bundle bu = new Bundle();
                    bu.putInt("driverCancelPayResponse", cancelAcknowledgeResponse);
                    sendMessageToClients(MSG_GET_DRIVER_CANCEL_PAY_REQUEST_RESPONSE, bu);
                }
            }
        });
        cancelPayThread.start();
    }

    /**
     * Receives updates from every provider registered in requestLocUpdatesToSOWithTaxiState. Only
     * fixes that MapUtils.isBetterLocation prefers over currentLocation are used.
     */
    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(final Location location) {

            if(location!=null)
            {
                try{
                    Tlog.d(TAG, "(onLocationChanged EXECUTED) GOT NEW LOCATION FROM DEVICE From Provider: "+
                            location.getProvider()+
                            " Location = " + location.getLatitude() +
                            " " + location.getLongitude() +
                            " Accuracy " + location.getAccuracy() +" Speed "+currentLocation.getSpeed()+
                            " Bearing "+currentLocation.getBearing()+" "+DateFormat.format( "dd-MM-yyyy hh:mm:ss", new java.sql.Date(location.getTime())));
                }catch(Exception e){}

                // A better fix first triggers the displacement check against the last pinged
                // position, then becomes currentLocation unless the taxi is parked. While parked,
                // the stored position stays fixed but the UI still receives the new fix.
                if(MapUtils.isBetterLocation(location, currentLocation)){

                    pingSvrIfTaxiMoved(location);

                    if(!isParked){
                        currentLocation = location;
                        saveCurrentLocation(); // Save recovery location.
                    }
                    // we always send our location to the Front-End
                    sendLocationToUI(location);

                }else
                {
                    Tlog.w(TAG, "WORSE LOCATION FROM DEVICE: "+  " From Provider: "+
                            location.getProvider()+" Location = " + location.getLatitude() +
                            " " + location.getLongitude() +
                            " Accuracy " + location.getAccuracy() +" Speed "+currentLocation.getSpeed()+
                            " Bearing "+currentLocation.getBearing()+" "+DateFormat.format( "dd-MM-yyyy hh:mm:ss", new java.sql.Date(location.getTime())));
                }
            }else
            {
                Tlog.d(TAG, "LocationChanged to null!");
            }

        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Tlog.d(TAG, "LocationListener.onProviderDisabled: "+provider);
        }

        // Request the updates again, choosing fine updates if GPS is available.
        @Override
        public void onProviderEnabled(String provider) {
            // Requests updates again so the newly enabled provider is used: fine mode 320 when GPS
            // is on, otherwise coarse mode 310.
            Tlog.d(TAG, "LocationListener.onProviderEnabled");


            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                requestLocationUpdatesFromSO(MSG_GET_FINE_LOCATION_UPDATE);
            }else
            {
                requestLocationUpdatesFromSO(MSG_GET_COARSE_LOCATION_UPDATE);
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Tlog.d(TAG, "LocationListener.onStatusChanged");


            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Acts only when the reported status is AVAILABLE. An enabled GPS takes precedence
            // over the network provider.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && status ==  LocationProvider.AVAILABLE){
                requestLocationUpdatesFromSO(MSG_GET_FINE_LOCATION_UPDATE);
            }else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && status ==  LocationProvider.AVAILABLE)
            {
                requestLocationUpdatesFromSO(MSG_GET_COARSE_LOCATION_UPDATE);
            }

        }
    };


    /**
     * Periodic task started by onDisconnect. While the socket is down and the driver is in service
     * it asks the client to reconnect on each run. Off service it only logs, and it keeps running
     * until onConnect cancels it.
     */
    class sockMonTask implements Runnable{

        public sockMonTask() {}

        public void run() {
            Tlog.w(TAG, "monitor run - socket connected="+getIsSocketConnected());
            if(getIsSocketConnected() == false)
            {
                if(isOnService)
                {
                    Tlog.w(TAG, "monitor run - socket reconnecting");
                    socketClientConnection.connect(true);
                }else
                {
                    Tlog.w(TAG, "monitor run - socket disconnected but not reconnecting (offservice)");
                }
            }

        }
    }

    /**
     * Socket callbacks. A disconnect schedules the reconnect monitor every 3000 ms unless one is
     * already active. A connect cancels it and, when in service, pings at once, so queued messages
     * are fetched without waiting for the 80000 ms schedule.
     */
    ConnectEvent sockConEvent = new ConnectEvent(){
        public void onDisconnect() {
            Tlog.w(TAG, "DISCONNECTED isSocketConnected = "+getIsSocketConnected());

            setIsSocketConnected(false);
            if((socketClientConnectionStateMonitor == null) || (socketClientConnectionStateMonitor.isCancelled() == true))
            {

                try
                {

                    if(socketClientConnectionStateMonitor == null)
                    {
                        Tlog.w(TAG, "socketClientConnectionStateMonitor null");


                    }else if(socketClientConnectionStateMonitor.isCancelled() == true)
                    {
                        Tlog.w(TAG, "socketClientConnectionStateMonitor isCancelled");

                    }

                    if(isOnService == true)
                    {

                        Tlog.w(TAG, "socketClientConnectionStateMonitor threadpoolActiveTh ="+threadPool.getActiveCount());
                        socketClientConnectionStateMonitor = threadPool.scheduleAtFixedRate(new sockMonTask() , 3000, 3000, TimeUnit.MILLISECONDS);

                    }

                }catch(Exception e){
                    Tlog.e(TAG, "ERROR onDisconnect : ", e);

                }
            }
        }



        public void onConnect() {
            Tlog.w(TAG, "Socket CONNECTED");

            setIsSocketConnected(true);

            if(isOnService==true)
            {
                new Thread(new pingTask(PingStates.PingingForMessage)).start();
            }

            try{
                // If the monitor was never scheduled this throws and lands in the catch.
                // cancel(false) lets a run that is in progress finish.
                socketClientConnectionStateMonitor.cancel(false);
            }catch (Exception e)
            {
                Tlog.e(TAG, "Erro canceling socketClientConnectionStateMonitor with isSocketConnected ="+getIsSocketConnected());

            }


        }
    };



    /**
     * Creates a dummy service request targeted at this driver with status ACCEPTED, then looks up
     * its order and internal ids. It retries while the taxi stays in service and on work, and the
     * outcome goes to the UI as 1009 with context DummySreqStartResult.
     */
    private void startDummySRequest() {
        new Thread(new Runnable() {
            public void run() {
                Bundle bu;
                int attempt = 0;
                newService = new ServiceRequest();
                dummyServRequestId = "";
                // Retries at most 11 times (attempt 0..10), and only while the taxi stays on work and
                // on service; leaving either state stops the loop after the current try.
                do {
                    bu = sendNewDummyServiceRequestToServer();
                    Tlog.d(TAG, "Trying Dummy Service Request: #" + attempt);
                    if (bu.getBoolean("success")) {
                        dummyServRequestId = bu.getString("serviceString");
                        // bu is replaced here by the lookup result, so the loop condition then
                        // tests the lookup: a create that worked followed by a lookup whose
                        // transport failed leads to a fresh create attempt.
                        bu = sendRequestServiceOrderInfo(dummyServRequestId, true);
                        if (bu.getBoolean("success")) {
                            // 1600 is DUMMY_SERV_REQ_START_STATUS_SUCCESSFUL. The flag tested is
                            // the transport result of the last lookup call, not the server's error
                            // field.
                            dummyServReqStartStatus = 1600;
                        }
                        saveAppState();

                    } else {
                        // SR0048 ends the retries at once, leaving dummyServReqStartStatus
                        // unchanged.
                        if (bu.getString("errorString") != null && bu.getString("errorString").equalsIgnoreCase("SR0048")) {
                            break;
                        } else {
                            Tlog.w(TAG, "Error starting dummy, sending free_moving to server before retrying...");
                            sendAppStatusToServer("FREE_MOVING", false);
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException ei) {
                            }
                            Tlog.e(TAG, "Error on Dummy service request");
                        }
                    }
                    attempt++;
                } while ((!bu.getBoolean("success") && attempt <= 10 && isOnService == true && isOnWork == true));
                saveAppState();
                bu.putString("context", "DummySreqStartResult");
                bu.putBoolean("dummyStartsuccess", bu.getBoolean("success"));
                bu.putString("dummyServRequestId", dummyServRequestId);
                bu.putString("dummyServiceInternalId", dummyServiceInternalId);
                sendActionResultToUI(1009, bu);
            }
        }).start();
    }

    /**
     * Two-step lookup. It first posts to /services/request/ with the request id to read status,
     * targetuda and idb, then to /services/ with that idb to read the order id and the internal
     * service id. In dummy mode the ids go to the dummy fields, otherwise into newService. The
     * returned bundle is the last server reply, with serviceReqStatus and targetUda added after
     * the second step, and its success is transport success only.
     */
    private Bundle sendRequestServiceOrderInfo(String serviceRequestid, boolean isDummyServReq) {
        Bundle serverResponse = new Bundle();
        JSONObject messageObject = new JSONObject();
        JSONObject tempJSONObj = new JSONObject();

        serverResponse.putBoolean("success", false);
        serverResponse.putString("errorString", "");
        serverResponse.putString("serviceReqStatus", "");
        serverResponse.putString("targetUda", "");

        try {
            tempJSONObj = new JSONObject().put("id", serviceRequestid);
            messageObject.put("query", tempJSONObj);
            Tlog.d(TAG, "Asking service request status:  " + messageObject.toString());
            serverResponse = sendMessageToServer(new ServerRequest("/services/request/", messageObject.toString(), true, 3, 5000, 5000));

        } catch (Exception e1) {
            Tlog.e(TAG, "Exception in sendRequestServiceOrderInfo :  ", e1);
            return serverResponse;
        }

        if (serverResponse.getBoolean("success") && parseJsonResponse(serverResponse.getString("response")).getBoolean("success")) {
            Tlog.d(TAG, " RESPOSTA DO SERVIDOR POSITIVA=" + serverResponse.getString("response"));
            JSONObject sreqJson;
            String serviceStatus = "";
            String targetUda = "";
            String serviceInternalId = "";
            try {
                sreqJson = new JSONObject(serverResponse.getString("response"));
                serviceStatus = sreqJson.getJSONObject("message").getString("status");
                targetUda = sreqJson.getJSONObject("message").getString("targetuda");
                serviceInternalId = sreqJson.getJSONObject("message").getString("idb");
            } catch (JSONException e) {
                Tlog.e(TAG, "JSONEXEPTION on sendRequestServiceOrderInfo", e);
                return serverResponse;
            }
            try {
                // The second query is keyed by the idb read above, under servicerequest_id.
                tempJSONObj = new JSONObject().put("servicerequest_id", serviceInternalId);
                messageObject.put("query", tempJSONObj);
                serverResponse.clear();
                serverResponse.putBoolean("success", false);
                serverResponse.putString("errorString", "");
                serverResponse = sendMessageToServer(new ServerRequest("/services/", messageObject.toString(), true, 3, 5000, 5000));
                serverResponse.putString("serviceReqStatus", serviceStatus);
                serverResponse.putString("targetUda", targetUda);
            } catch (Exception e1) {
                Tlog.e(TAG, "Exception in sendRequestServiceOrderInfo stage 2 :  ", e1);
                return serverResponse;
            }

            if (serverResponse.getBoolean("success") && parseJsonResponse(serverResponse.getString("response")).getBoolean("success")) {
                try {
                    sreqJson = new JSONObject(serverResponse.getString("response"));
                    // Both ids come from message[0]: the order id from its first order entry and
                    // the internal id from its own id. A missing piece, or a non-numeric id
                    // outside dummy mode, is swallowed by the empty catch.
                    if (isDummyServReq) {
                        dummyServRequestOrderId = sreqJson.getJSONArray("message").getJSONObject(0).getJSONArray("order").getJSONObject(0).getString("id");
                        dummyServiceInternalId = sreqJson.getJSONArray("message").getJSONObject(0).getString("id");
                        Tlog.d(TAG, "GOT DUMMY ORDERID=" + dummyServRequestOrderId + " InternalServiceId=" + dummyServiceInternalId);
                    } else {
                        newService.setOrderId(Integer.parseInt(sreqJson.getJSONArray("message").getJSONObject(0).getJSONArray("order").getJSONObject(0).getString("id")));
                        newService.setServiceInternalId(Integer.parseInt(sreqJson.getJSONArray("message").getJSONObject(0).getString("id")));
                    }
                } catch (Exception e) {
                }
            }
        }
        return serverResponse;
    }

    /**
     * Reason 10 sends FINISHED_PROVIDER_PAXFLED. Reason 20 sends FINISHED_PROVIDER_ABORT and also
     * posts the current position for the request, and any other reason changes nothing. The two
     * status-string calls only write the state to the log.
     */
    private void cancelService(int reasonConstant, String serviceId) {
        Tlog.d(TAG, "APP STATE JUST BEFORE cancelService : ");
        getTaxiStatusString();
        switch (reasonConstant) {
            case 10:
                callChangeStatusOfrequest("FINISHED_PROVIDER_PAXFLED", serviceId, null, false);
                break;
            case 20:
                callChangeStatusOfrequest("FINISHED_PROVIDER_ABORT", serviceId, null, false);
                setServiceRequestChangeMark(serviceId);
                break;
        }
        Tlog.d(TAG, "APP STATE JUST AFTER cancelService : ");
        getTaxiStatusString();

    }

    /**
     * Posts the request id with the current position as lat2 and lon2 to
     * /services/request/manage/, or MapUtils' default position when none is known. The answer is
     * ignored.
     */
    private void setServiceRequestChangeMark(final String request) {

        new Thread(new Runnable() {
            JSONObject msgTx = new JSONObject();
            JSONObject jsonFields = new JSONObject();

            public void run() {

                try {
                    msgTx.put("query", new JSONObject().put("id", request));
                    if (currentLocation != null) {
                        jsonFields.put("lat2", currentLocation.getLatitude() + "");
                        jsonFields.put("lon2", currentLocation.getLongitude() + "");
                    } else {
                        jsonFields.put("lat2", MapUtils.getDefaultLocation().getLatitude());
                        jsonFields.put("lon2", MapUtils.getDefaultLocation().getLongitude());
                    }
                    msgTx.put("fields", jsonFields);
                } catch (JSONException e) {

                }
                Tlog.w(TAG, "***SENDING MSG TO SERVER = " + msgTx);
                try {
                    sendMessageToServer(new ServerRequest("/services/request/manage/", msgTx.toString(), true, 3, 5000, 5000));
                } catch (Exception e) {
                    Tlog.d(TAG, "CommException Place 6, Error");
                }

            }
        }).start();

    }

    /**
     * Sends a status change for the request on its own thread. When reportResultToUI is true,
     * actionResultReport must not be null; it gets success set when the returned status equals the
     * requested one and goes out as 1009. This also clears loginRequestCanceled.
     */
    private void callChangeStatusOfrequest(final String newSrequestState, final String serviceRequestId, final Bundle actionResultReport, final boolean reportResultToUI) {
        loginRequestCanceled = false;
        new Thread(new Runnable() {
            public void run() {
                String temp = changeStatusOfrequest("/services/request/", newSrequestState, serviceRequestId);
                Tlog.d(TAG, "changeStatusOfrequest Result=" + temp);
                if (reportResultToUI) {
                    actionResultReport.putBoolean("success", checkServRequestStatus(temp, newSrequestState));
                    sendActionResultToUI(1009, actionResultReport);
                }
            }
        }).start();
    }

    /**
     * Checks whether the service request status in the server response equals
     * the given status.
     */
    private boolean checkServRequestStatus(String srvResponse, String status) {
        Tlog.d(TAG, "Checking servicerequestStatus... parse=" + parseJsonResponse(srvResponse));
        boolean parseResult = parseJsonResponse(srvResponse).getBoolean("success");
        String srvSrequestStatus = "";
        JSONObject msgRx;
        boolean result = false;
        try {
            if (parseResult) {
                msgRx = new JSONObject(srvResponse);

                try {
                    srvSrequestStatus = msgRx.getJSONArray("message").getJSONObject(0).getString("status");
                    Tlog.w(TAG, "GOT NORMAL RESPONSE FROM SERVER");
                } catch (JSONException e) {
                    // "message" is a single object instead of an array
                    srvSrequestStatus = msgRx.getJSONObject("message").getString("status");
                    Tlog.e(TAG, "GOT ABNORMAL RESPONSE FROM SERVER");
                }
                if (srvSrequestStatus != null) {
                    if (srvSrequestStatus.equalsIgnoreCase(status)) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            Tlog.e(TAG, "erro", e);
        }
        return result;
    }

    /**
     * Sends the end of service email, then again to the copy address.
     */
    private void sendEmailReport() {

        // The request is copied by a JSON round trip when the thread runs, so both mails use the
        // same snapshot even if newService changes in between. The first mail goes to the driver's
        // address and the second to the service_end_recipient_cc_email resource.
        new Thread(new Runnable() {
            public void run() {
                ServiceRequest tempSrec = new ServiceRequest(newService.toJson().toString());
                if (sendEndOfServiceEmailThroughServer(tempSrec, null)) {
                    Tlog.w(TAG, "sendEndOfServiceEmailThroughServer ok");
                } else {
                    Tlog.e(TAG, "sendEndOfServiceEmailThroughServer failed");
                }
                if (sendEndOfServiceEmailThroughServer(tempSrec, getString(R.string.service_end_recipient_cc_email))) {
                    Tlog.w(TAG, "sendEndOfServiceEmailThroughServer alternative address ok");
                } else {
                    Tlog.e(TAG, "sendEndOfServiceEmailThroughServer alternative address failed");
                }
            }
        }).start();
    }

    /**
     * Sends logoff order to server, then logs in the current user again
     */
    private void sendLogoffOtherUserAndLoginCurrentOne(final String session2Kill) {
        // Logs off session2Kill and, on success, starts the login again with the username and
        // password held in currentUser. On failure it answers 230 with success and
        // haveValidCarsToDrive set to false.
        loginRequestCanceled = false;
        new Thread(new Runnable() {
            public void run() {

                if (sendLogoffRequestToServer(session2Kill)) {
                    Tlog.d(TAG, "Logoff ok");
                    callLoginTask login = new callLoginTask();
                    login.execute(currentUser.getUsername(), currentUser.getPassword());
                } else {
                    Bundle bu = new Bundle();
                    bu.putBoolean("success", false);
                    bu.putBoolean("haveValidCarsToDrive", false);
                    sendLoginResponseToApp(bu, null);
                    Tlog.d(TAG, "Logoff failed");
                }
            }
        }).start();

    }

    /**
     * Answers 234 with passChangeResult. With no current user it answers false at once, without
     * starting a thread.
     */
    private void sendUsrPwChangeReqToSvr(final String newPass) {
        final Bundle bu = new Bundle();
        if (currentUser != null) {

            new Thread(new Runnable() {
                public void run() {
                    bu.putBoolean("passChangeResult", sendResetPassRequestToServer(newPass));
                    sendMessageToClients(234, bu);
                }
            }).start();
        } else {
            bu.putBoolean("passChangeResult", false);
            sendMessageToClients(234, bu);
        }
    }

    /**
     * Logs off the current session token, answers 226 with logoffSuccess, then resets local state
     * whatever the outcome. With no current user nothing happens and no answer is sent.
     */
    private void sendLogoffCurrentUserShiftEnd() {
        if (currentUser != null) {

            final Bundle toSend=new Bundle();
            new Thread(new Runnable() {
                public void run() {

                    if (sendLogoffRequestToServer(currentUser.getUserSessionToken())) {
                        Tlog.d(TAG, "Logoff ok");
                        toSend.putBoolean("logoffSuccess", true);
                    } else {
                        Tlog.d(TAG, "Logoff failed");
                        toSend.putBoolean("logoffSuccess", false);
                    }
                    sendMessageToClients(226,toSend);
                    resetAppState(false);
                }
            }).start();
        }
    }

    /**
     * Works like the shift-end logoff but answers 1009 with context logoffRequest. The local state
     * is reset even when the server logoff failed.
     */
    private void sendLogoffCurrentUser() {
        if (currentUser != null) {

            new Thread(new Runnable() {
                public void run() {

                    Bundle bu = new Bundle();
                    bu.putString("context", "logoffRequest");
                    if (sendLogoffRequestToServer(currentUser.getUserSessionToken())) {
                        Tlog.d(TAG, "Logoff ok");
                        bu.putBoolean("logoffSuccess", true);
                    } else {
                        Tlog.d(TAG, "Logoff failed");
                        bu.putBoolean("logoffSuccess", false);
                    }
                    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    java.util.Date date = new java.util.Date();
                    df.format(date);

                    sendActionResultToUI(1009, bu);
                    resetAppState(false);
                }
            }).start();
        }
    }

    /**
     * Removes the listener from every provider it was registered with. The empty catch also covers
     * a locationManager that was never set.
     */
    private void stopReceivingLocationUpdates() {
        Tlog.w(TAG, "Requesting no more locations from OS");
        try {
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
        }
    }

    /**
     * Arguments are passed on by position, so each value keeps the meaning of the handler's bundle
     * key in the same order, whatever it is called here. The result goes to the UI as 2300.
     */
    private void sendShiftEndToServer(final String reportSrequest, final String reportTime, final String reportKm, final String comission, final String fuel, final String expenses, final String imtaxi,
                                      final String extra, final String reportNotes) {
        final Thread SendServerShiftEnd = new Thread(new Runnable() {
            public void run() {
                if (sendShiftEndToServerOperation(reportSrequest, reportTime, reportKm, comission, fuel, expenses, imtaxi,
                        extra, reportNotes)) {
                    sendShiftRegisterResultToServerResultToUi(true, 2300);
                } else {
                    sendShiftRegisterResultToServerResultToUi(false, 2300);
                }
            }
        });
        SendServerShiftEnd.start();
    }

    /**
     * Arguments are passed on by position to sendShiftStartToServerOperation, and the result goes
     * to the UI as 2100.
     */
    private void sendShiftStartToServer(final String shiftRequests, final String shiftTime, final String shiftKm, final String openingBal) {
        final Thread SendServerShiftEnd = new Thread(new Runnable() {
            public void run() {
                if (sendShiftStartToServerOperation(shiftRequests, shiftTime, shiftKm, openingBal)) {
                    sendShiftRegisterResultToServerResultToUi(true, 2100);
                } else {
                    sendShiftRegisterResultToServerResultToUi(false, 2100);
                }
            }
        });
        SendServerShiftEnd.start();
    }


    /**
     * sendGetLastInfoOperation sends 2700 itself on success. On failure nothing reaches the UI.
     */
    private void sendGetLastInfo() {
        Thread GetLastInfo = new Thread(new Runnable() {
            public void run() {
                if (sendGetLastInfoOperation()) {
                }
            }
        });
        GetLastInfo.start();
    }

    /**
     * messageContext is used directly as the message code, 2100 or 2300.
     */
    private void sendShiftRegisterResultToServerResultToUi(boolean result, int messageContext) {
        Bundle toSend = new Bundle();
        toSend.putBoolean("result", result);
        sendMessageToClients(messageContext, toSend);
    }


    /**
     * Stores the chosen vehicle and its daily report flag before the server call, so a restart
     * keeps them. It then binds the driver on a thread and answers 510 unless the login was
     * cancelled meanwhile. On success sendDriverVehicleAssignToServer has already put the service
     * into the logged-in state.
     */
    private void AssignDriverToVehicleRequestToServer(final String uda, Vehicle vehicle) {
        selectedVehicle = vehicle;
        Tlog.d(TAG, "Selected vehicle=" + vehicle.toString());
        dailyReportActive = selectedVehicle.getDailyReportActive();
        // Save app state for persistence
        saveAppState();
        new Thread(new Runnable() {
            public void run() {
                if (sendDriverVehicleAssignToServer(uda, selectedVehicle.getId())) {
                    if (!loginRequestCanceled) {
                        sendDriverVehicleBindResultToUi(true);
                    }
                } else {
                    if (!loginRequestCanceled) {
                        sendDriverVehicleBindResultToUi(false);
                    }
                }

            }
        }).start();
    }

    /**
     * Sends the notification to the passenger named by newService's source uda. The outcome is
     * only logged.
     */
    private void sendNewNotificationToPax(final int notificationtype) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (sendNotificationToPaxThroughServer(notificationtype, newService.getSourceUda(), null)) {
                        Tlog.d(TAG, "NOTIFICATION SENT TO PAX OK");
                    } else {
                        Tlog.d(TAG, "ERROR SENDING NOTIFICATION TO PAX");
                    }
                } catch (Exception e) {
                    Tlog.d(TAG, "ERROR SENDING NOTIFICATION TO PAX");
                }
            }
        }).start();
    }

    /**
     * Updates the app state flags, reschedules the pings, optionally reports
     * the state to the server and saves the app state
     */
    private void setGlobalUIAppState(boolean onWorkStatus, boolean onServiceStatus, boolean onParkStatus, int busySubStatus, final boolean requireServerAck, boolean sendStatusToServer, int dummySReqSStatus) {
        // Applies the UI's view of the taxi state. The flags are set first, so
        // setPingsAccordingToTaxiState and the status sent on the thread see the new values, and
        // saveAppState runs last so the persisted copy matches.
        this.isOnWork = onWorkStatus;
        this.isOnService = onServiceStatus;
        this.isParked = onParkStatus;
        this.busySubState = busySubStatus;
        this.dummyServReqStartStatus = dummySReqSStatus;
        setPingsAccordingToTaxiState();
        if (sendStatusToServer) {
            try {
                new Thread(new Runnable() {
                    public void run() {
                        sendAppStatusToServer(getTaxiStatusString(), requireServerAck);
                        switchServers(false);
                    }
                }).start();
            } catch (OutOfMemoryError oome) {

            }
        }
        saveAppState();
    }

    /**
     * Reschedules the periodic pings for the current state. In service and on work, the message
     * ping runs every 80000 ms after 500 ms, the same in both sub-state branches. In service but
     * free it runs every 80000 ms after 1 ms, and with no busy sub-state the status ping stops and
     * newService is dropped. Off service both pings stop. A null future on first use is absorbed
     * by the catches.
     */
    private void setPingsAccordingToTaxiState() {
        if (isOnService) {
            if (isOnWork) {
                //This is for the generic ping
                try {
                    serverGenericMessagePing.cancel(false);
                } catch (Exception e) {
                }
                try {
                    if (busySubState == Constants.BUSY_SELF_STREETPICKUP) {
                        Tlog.e(TAG, "SERVICEREQUEST PING FREQ = BUSY_SELF_STREETPICKUP");
                        serverGenericMessagePing = threadPool.scheduleAtFixedRate(new pingTask(PingStates.PingingForMessage), 500L, 80000L, TimeUnit.MILLISECONDS);
                    } else {
                        Tlog.e(TAG, "SERVICEREQUEST PING FREQ = GALREFEN");
                        serverGenericMessagePing = threadPool.scheduleAtFixedRate(new pingTask(PingStates.PingingForMessage), 500L, 80000L, TimeUnit.MILLISECONDS);

                    }
                } catch (Exception e) {
                }
            } else {
                //This is for the single request ping
                if (busySubState == Constants.BUSY_NONE) {
                    try {
                        serviceRequestStatusPing.cancel(true);
                    } catch (Exception e) {
                    }
                    // Free with no busy sub-state means no request is pending, so the proposal is
                    // forgotten here. The change is persisted by the caller's saveAppState.
                    newService = null;
                }
                //This is for the generic ping
                try {
                    serverGenericMessagePing.cancel(true);
                } catch (Exception e) {
                }
                try {
                    serverGenericMessagePing = threadPool.scheduleAtFixedRate(new pingTask(PingStates.PingingForMessage), 1L, 80000L, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }
            }
        } else {
            try {
                serverGenericMessagePing.cancel(true);
            } catch (Exception e) {
            }
            try {
                serviceRequestStatusPing.cancel(true);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Requests location updates from Android OS for the given mode
     */
    private void requestLocationUpdatesFromSO(int type) {
        Tlog.d(TAG, "GOT REQUEST FOR LOCATION UPDATES type:" + type);
        // Fetches the LocationManager again and records the mode even for codes with no case
        // below, such as 322, which request nothing.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        currentRequestedLocUpdMode = type;
        switch (type) {
            case 310:
                requestLocUpdatesToSOWithTaxiState(1);
                break;
            case 320:
                requestLocUpdatesToSOWithTaxiState(3);
                break;
            case 321:
                requestLocUpdatesToSOWithTaxiState(2);
                break;

        }

    }

	/**
	 * Registers the listener with intervals chosen by taxi state, tested in the order parked, on
	 * work, in service, with a 10 metre minimum distance. Example: a taxi that is parked and on
	 * work gets network every 180000 ms and GPS every 5000 ms, because parked is tested first; off
	 * service keeps the 60000 ms defaults for both.
	 */
	private void requestLocUpdatesToSOWithTaxiState(int typeOfSetup){
		long netProviderUpdateInterval = 60000L;
		long gpsProviderUpdateInterval = 60000L;

		// Reads again the network-provider flag that command 540 stores.
		isNetLocationProvEnabled = globalAppState.getBoolean("isNetLProvEn", false);

		if(isParked)
		{
			netProviderUpdateInterval = 180000L;
			gpsProviderUpdateInterval = 5000L;
		}
		else if(isOnWork)
		{
			netProviderUpdateInterval = 60000L;
			gpsProviderUpdateInterval = 2500L;
		}
		else if(isOnService)
		{
			netProviderUpdateInterval = 300000L;
			gpsProviderUpdateInterval = 5000L;
		}

		// requestLocationUpdates without a Looper argument needs a Looper on the calling thread,
		// which is why the provider monitor posts its requests to the main looper. Any failure,
		// including a denied permission, is swallowed by the catch at the end.
		try
		{
			// 1: network provider only, 2: network and GPS, 3: GPS only
			switch(typeOfSetup) {
				case 1:{
					if(isNetLocationProvEnabled)
					{
						Tlog.w(TAG, "Tried to request network provider updates at frequency=" + netProviderUpdateInterval + " and Access GRANTED");
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, netProviderUpdateInterval, 10F, locationListener);
						break;
					}
					Tlog.w(TAG,"Tried to request network provider updates at frequency=" + netProviderUpdateInterval + " but Access Denied");
					break;
				}

				case 2:{
					Tlog.w(TAG,"Requesting network provider frequency=" + netProviderUpdateInterval + " and gps freq="+gpsProviderUpdateInterval);
					if(isNetLocationProvEnabled)
					{
						Tlog.w(TAG, "Tried to request network provider updates at frequency=" + netProviderUpdateInterval + " and Access GRANTED");
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, netProviderUpdateInterval, 10F, locationListener);
					}
					else
					{
						Tlog.w(TAG,"Tried to request network provider updates at frequency=" + netProviderUpdateInterval + " but Access Denied");
					}
					// GPS is requested whether or not the network provider was allowed.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsProviderUpdateInterval, 10F, locationListener);
					break;
				}

				case 3:{
					Tlog.w(TAG,"Requesting gps provider frequency=" + gpsProviderUpdateInterval);

					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsProviderUpdateInterval, 10F, locationListener);
					break;
				}
				// An unknown setup falls back to network-only.
				default:{
					requestLocUpdatesToSOWithTaxiState(1);
				}
			}
		}
		catch (Exception ex){}
	}


	/**
	 * Left empty, because onStartCommand does not pass intents on to IntentService, so nothing
	 * arrives here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {	}

	/**
	 * Clients reach the service only through this Messenger.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Tlog.d(TAG, "onBind.intent" + intent);
		return messenger.getBinder();
	}

	/**
	 * Routes a status-ping reply by its context byte. 30 is the value pingTask sends with
	 * PingingForServiceStatus, and it is the only one handled.
	 */
	public void dealWithSreqPingBack(Bundle result, byte context)
	{
		switch (context) {
			case 30:{
				dealWithSreqPingStatus(result);
				break;
			}
			default:{
				break;
			}
		}
	}

	/**
	 * Reacts to the status of the pending request. The request being taken by another driver,
	 * becoming unavailable, failing, finishing or being cancelled by the passenger each stop the
	 * status ping and tell the UI through 1009 with a reason. WAITING is ignored. A reply whose
	 * message is not an object lands in the JSON catch, which also stops the ping.
	 */
	public void dealWithSreqPingStatus(Bundle result)
	{
		JSONObject msgRx = null;
		if (result != null) {
			Tlog.w(TAG, "SERVICE status Info received =  " + result);
		}
		// result must not be null; the check above only guards the log line.
		boolean success = parseJsonResponse(result.getString("response")).getBoolean("success");
		if (success) {
			try {
				msgRx = new JSONObject(result.getString("response"));
				if (msgRx.getString("message") == null || msgRx.getString("message").equalsIgnoreCase("[]")) {
					return;
				}
				if (msgRx.getJSONObject("message").getString("status") == null) {
					return;
				}
				if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("ACCEPTED")||msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_RANGED_ACCEPTED") ) {

					Tlog.d(TAG," Target UDA="+msgRx.getJSONObject("message").getString("targetuda")+" CurrentUDA= "+(currentUser != null ? currentUser.getUda() : null));
					if (msgRx.getJSONObject("message").getString("targetuda") == null) {
						return;
					}
					if (currentUser == null) {
						return;
					}
					// Accepted by this driver, so the ping keeps running.
					if(msgRx.getJSONObject("message").getString("targetuda").equalsIgnoreCase(currentUser.getUda()) == true)
					{
						return;
					}
					try
					{
						serviceRequestStatusPing.cancel(false);
					}catch(Exception e){}

					Tlog.d(TAG, "WARNING! ANOTHER TAXI ACCEPTED THE SERVICE REQUEST");
					Bundle bu = new Bundle();
					bu.putString("context", "serviceRequest");
					bu.putBoolean("result", false);
					bu.putString("reason", "otherTaxiGotItFirst");
					// Only the cases that end the proposal before the driver took it clear
					// busySubState. The finished and passenger-cancel cases leave it unchanged.
					busySubState = Constants.BUSY_NONE;
					sendActionResultToUI(1009, bu);
					cancelNotification(1);
					return;
				} else if(msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_UNAVAILABLE") ||
						msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_PROVIDER_ERROR"))
				{
					try {
						serviceRequestStatusPing.cancel(false);
					} catch (Exception e) {
					}
					Tlog.d(TAG, "SERVICE CHANGED TO FINISHED_UNAVAILABLE or FINISHED_PROVIDER_ERROR!");
					Bundle bu = new Bundle();
					bu.putString("context", "serviceRequest");
					bu.putBoolean("result", false);
					bu.putString("reason", "serverGenericCancel");
					busySubState = Constants.BUSY_NONE;
					sendActionResultToUI(1009, bu);
					cancelNotification(1);
					return;
				}
				else if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_SERVICE")) {
					try {
						serviceRequestStatusPing.cancel(false);
					} catch (Exception e) {
					}
					Bundle bu = new Bundle();
					bu.putString("context", "serviceRequest");
					bu.putBoolean("result", false);
					bu.putString("reason", "serviceFinished");
					sendActionResultToUI(1009, bu);
					return;
				}
				else if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_CONSUMER")) {
					//PAX CANCELED THE SERVICE!
					Tlog.d(TAG, "SERVICE CHANGED TO FINISHED_CONSUMER!");
					try {
						serviceRequestStatusPing.cancel(false);
					} catch (Exception e) {
					}
					Bundle bu = new Bundle();
					bu.putString("context", "serviceRequest");
					bu.putBoolean("result", false);
					bu.putString("reason", "paxCanceled");
					sendActionResultToUI(1009, bu);
					cancelNotification(1);

					return;

				}
				else if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("WAITING")) {
				/* ignore */
				}
				else if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("NEGOTIATING_PAY_ACCEPTEDZZZZZZZZZZ")) {
					//Are we already dealing with this?
					if(recievedNegotiatingPayAcceptedStatus)
						return;

					serverGenericMessagePing.cancel(true);
					boolean paymentSent = true;
					Tlog.d(TAG, paymentSent ? "Payment sent to server successfuly" : "Error sending payment to server!");

					if (paymentSent && newService != null) {
						setServiceRequestChangeMark(newService.getServiceRequestid());
					}

					JSONObject msgTx = new JSONObject();
					JSONObject query;
					JSONObject fields;

					Bundle bu = new Bundle();
					bu.putBoolean("payment_result", true);
					sendMessageToClients(350,bu);

					query = new JSONObject();
					fields = new JSONObject();
					query.put("id", newService.getServiceRequestid());
					fields.put("status", "FINISHED_SERVICE");

					msgTx.put("query", query);
					msgTx.put("fields", fields);
					try {
						sendMessageToServer((new ServerRequest("/services/request/manage/", msgTx.toString(), true, 3, 5000, 5000)));
					} catch (Exception e) {
						Tlog.d(TAG, "CommException Place eeeZZZ001, Error");
					}

					recievedNegotiatingPayAcceptedStatus = true;


				}
			} catch (JSONException e) {
				try {
					serviceRequestStatusPing.cancel(false);
				} catch (Exception e2) {
				}
				Tlog.d(TAG, "UNRECOGNIZED STATE RECEIVED: " + msgRx.toString(), e);
				return;
			}
		}
	}


	/**
	 * True only when the user has a non-empty uda and the vehicle a non-empty session id. The
	 * message ping treats false as a logoff.
	 */
	private boolean checkForValidSessionData(){
		if(currentUser== null || currentUser.getUda()== null || currentUser.getUda().length() <=0 || selectedVehicle == null || selectedVehicle.getVehicleSessionId()==null || selectedVehicle.getVehicleSessionId().length() <=0)
			return false;

		return true;
	}

	/**
	 * Returns to the logged-out state and saves it. currentUser is kept here, and doLogin replaces
	 * it on the next login.
	 */
	private void resetAppState(boolean sendStateToUI)
	{
		selectedVehicle = null;
		isOnWork = false;
		isOnService = false;
		isParked=false;
		isLoggedIn=false;
		busySubState = Constants.BUSY_NONE;
		loginRequestCanceled = false;
		newService = null;

		saveAppState();
		if(sendStateToUI)
			sendGlobalAppStatusToUI();

	}


	/**
	 * Handles one queued server message. Every message is acknowledged first, whatever its
	 * content. Its info.context then selects SERVICEREQUEST (a proposal), VEHICLESESSIONSTATUS (a
	 * state mismatch) or MESSAGE (a passenger notification or payment command). Any parsing error
	 * is logged and the rest is skipped.
	 */
	private void processIncomingPingResponseMessage(JSONObject msgRx) {
		try
		{
			JSONObject serviceDetail = null;

			//Send aknowledge to server if message was to be aknowledged
			acceptServerGenericMessage( msgRx.getJSONObject("message").getString("id"));


			Tlog.d(TAG,"APP STATE JUST BEFORE PROCESSING NEW MESSAGE. TaxiStatus="+getTaxiStatusString());
			if(msgRx.getJSONObject("message").getJSONObject("info").getString("context").equalsIgnoreCase("SERVICEREQUEST"))
			{
				Tlog.d(TAG,"GOT MESSAGE TO PROCESS: SERVICE REQUEST!");

				// Gate 1: only a free taxi in service that is not already showing a proposal may
				// take the new one. Otherwise the proposal goes to the decline path, case 3.
				if( (isOnService == true) && (isOnWork == false) &&  (busySubState != Constants.BUSY_ACCEPTING))
				{
					Tlog.d(TAG, "ACCEPTED NEW SERVICE REQUEST! 1\u00baGate");

					serviceDetail = msgRx.getJSONObject("message").getJSONObject("info").getJSONArray("detail").getJSONObject(0);

					// The new request replaces any earlier newService and is saved before
					// validation, so a restart keeps it.
					newService = new ServiceRequest();
					newService.setServiceRequestid(serviceDetail.getString("id"));

					saveAppState();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					String currentDateandTime = sdf.format(new java.util.Date());

					Tlog.d(TAG, "timestamp service request:"+Long.parseLong(serviceDetail.getString("datecreated"))+" currentTS="+Long.parseLong(currentDateandTime)+" delta="+(Long.parseLong(serviceDetail.getString("datecreated"))-Long.parseLong(currentDateandTime)));

					// The age is the difference of the two yyyyMMddHHmmss values read as numbers,
					// not a count of seconds. For example 12:00:00 to 12:30:00 on the same day
					// gives 3000, which is under the 3600 limit.
					long serviceProposalAge = Long.parseLong(currentDateandTime) - Long.parseLong(serviceDetail.getString("datecreated"));
					Tlog.d(TAG, "PROPOSAL AGE="+serviceProposalAge);
					//Older proposals get their status checked on the server first
					if(!serviceDetail.getString("status").equalsIgnoreCase("WAITING"))
					{
						dealWithInvalidServiceProposal(1,null);
					}
					else if(serviceProposalAge > 3600){

						// validateServiceRequest looks up newService's id, which was set to this
						// same id above.
						boolean serviceProposalStatusConfirmed = validateServiceRequest(serviceDetail.getString("id"),"WAITING");

						if(serviceProposalStatusConfirmed == false)
							dealWithInvalidServiceProposal(1,null);
						else
							processNewServiceProposal(serviceDetail);
					}
					else
						processNewServiceProposal(serviceDetail);
				}
				else
				{
					dealWithInvalidServiceProposal(3,serviceDetail);
				}


			}
			else if(msgRx.getJSONObject("message").getJSONObject("info").getString("context").equalsIgnoreCase("VEHICLESESSIONSTATUS"))

			{
				// Only code MQLC00185 is handled. The part of the server's vehicle session status
				// before the first underscore decides whether the local state is pushed again.
				if(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("code").equalsIgnoreCase("MQLC00185"))
				{
					Tlog.d(TAG,"DEBUG: dummySreqID len="+dummyServRequestId.length());

					String vehicleStatusOnServer = "";
					try{
						// A missing status leaves the prefix empty, which fails the SERVER test
						// and falls through to the resend checks.
						vehicleStatusOnServer = msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getJSONObject("vehiclesession").getString("status").split("_")[0];
					}catch(Exception e){Tlog.e(TAG, "SERVER RETURNED INVALID VEHICLESESSION STATUS! ERROR ERRROR!. FORCING STATUS ON SERVER");}

					//If we are on Busy Pick State with no service request, do nothing. If other case, resend taxi status
					if( vehicleStatusOnServer.equalsIgnoreCase("SERVER") ) {
						Tlog.w(TAG,"TAXI STATUS SYNC ERROR...BUT NOT RE-SENDING, PUNISHED STATE DETECTED!");
					}
					else if( (busySubState != Constants.BUSY_SELF_STREETPICKUP && busySubState != Constants.BUSY_ONPAY_DUMMY_SR) || dummyServRequestId.length() != 0){
						// The state is resent unless the taxi is in street pickup or dummy pay and
						// no dummy request has been created yet.
						Tlog.w(TAG,"TAXI STATUS SYNC ERROR...FORCING TAXI STATUS TO SERVER");
						sendAppStatusToServer(getTaxiStatusString(),true);
					}else{
						Tlog.w(TAG,"TAXI STATUS SYNC ERROR...BUT NOT RE-SENDING BECAUSE TAXI IN BUSY_STREET_PCKUP AND STILL NO SERVICE CREATED!");
					}

				}
			}
			else if(msgRx.getJSONObject("message").getJSONObject("info").getString("context").equalsIgnoreCase("MESSAGE"))
			{

				// A NOTIFICATION with data paxCanceledRequest raises 272 with no bundle. A COMMAND
				// carries the passenger's payment decision.
				if( msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("type").equalsIgnoreCase("NOTIFICATION") )
				{
					try{

						Tlog.d(TAG,"GOT THIS NOTIFICATION FROM SERVER regarding this service: "+ msgRx.getJSONObject("message").toString() );

						if(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("data").equalsIgnoreCase("paxCanceledRequest"))
						{
							Tlog.d(TAG,"PAX CANCELED ALERT!");
							sendMessageToClients(272,null);
						}
					}catch(Exception e){}
				}
				else if(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("type").equalsIgnoreCase("COMMAND"))
				{
					// Payment confirmed: stop the generic ping, post the current position for the
					// request, report 350 with confirmPayResponse true, set the request to
					// FINISHED_SERVICE and remember that the confirmation was handled.
					if(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("data").equalsIgnoreCase("confirmPayTrue"))
					{
						boolean result = true;
						serverGenericMessagePing.cancel(true);
						Tlog.d(TAG, result ? "Payment sent to server successfuly" : "Error sending payment to server!");
						if(result){
							if(newService != null) {
								setServiceRequestChangeMark(newService.getServiceRequestid());
							}
						}
						Bundle bu = new Bundle();
						bu.putBoolean("payment_result", true);
						bu.putBoolean("confirmPayResponse", true);
						sendMessageToClients(350,bu);

						JSONObject msgTx = new JSONObject();
						JSONObject query;
						JSONObject fields;


						query = new JSONObject();
						fields = new JSONObject();
						query.put("id", newService.getServiceRequestid());
						fields.put("status", "FINISHED_SERVICE");

						msgTx.put("query", query);
						msgTx.put("fields", fields);
						try
						{
							sendMessageToServer((new ServerRequest("/services/request/manage/", msgTx.toString(), true, 3, 5000, 5000)));
						} catch (Exception e) {
							Tlog.d(TAG, "CommException Place eeeZZZ001, Error");
						}

						recievedNegotiatingPayAcceptedStatus = true;

						return;
					}
					else if(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("data").equalsIgnoreCase("confirmPayFalse"))
					{
						// Payment refused. No reason or DEFAULT becomes
						// msg_error_payment_rejected, PAYMENT_ERROR becomes
						// msg_error_payment_unsuccessful, and any other reason passes through as
						// sent. The bundle also carries the users payment id and the matching
						// stored payment as JSON.
						String reason = null;
						try {
							reason = msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("reason");
						}
						catch (Exception e)
						{
							reason = null;
						}
						if(reason == null){
							reason =  getString(R.string.msg_error_payment_rejected);
						}
						else {
							if(reason.equals("PAYMENT_ERROR")){
								reason =  getString(R.string.msg_error_payment_unsuccessful);
							}
							if(reason.equals("DEFAULT")){
								reason =  getString(R.string.msg_error_payment_rejected);
							}
						}
						Bundle bu = new Bundle();
						bu.putBoolean("payment_result", true);
						bu.putBoolean("confirmPayResponse", false);
						bu.putInt("usersPaymentId", Integer.valueOf(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("userspaymentid")));

						bu.putString("detailedPayment", newService.getPayment(Integer.valueOf(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("userspaymentid"))).toJson().toString());
						bu.putString("reason", reason);
						sendMessageToClients(350,bu);
						return;
					}
				}
			}

			else
			{
				Tlog.d(TAG,"ERROR! RECEIVED MESSAGE WITH UNKNOWN CONTEXT! Message: "+msgRx);
			}
		}
		catch(Exception e){Tlog.e(TAG, "OCORREU ERRO: ", e); }
	}


	/**
	 * Fetches the credits on a new thread because sendMessageToServer is awaited in place.
	 * galrefenCredits is written from that thread. It holds "error" when the request, the
	 * server's success flag or the parsing fails. Code 2900 is sent to the UI on every path.
	 */
	private void getGalrefenCredits(){

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Send request to server.
				JSONObject msgTx = new JSONObject();
				try
				{
					msgTx.put("daily_report_id", dailyReportId);
					msgTx.put("tag", "get_galrefen_credits");

				}catch(Exception e){Tlog.e(TAG,"ERROR ! sendUserDetailsToUi",e); e.printStackTrace();}

				// A retry count of 0 means a single attempt.
				Bundle result = sendMessageToServer(new ServerRequest("/daily_report/", msgTx.toString(),true,0,5000,10000));

				boolean  success = result.getBoolean("success");

				if (success)
				{
					Tlog.d(TAG,"GOT +USER+ DETAILS:" +result.getString("response"));

					JSONObject msgRx;

					if (parseJsonResponse(result.getString("response")).getBoolean("success")) {

						try
						{
							msgRx = new JSONObject(result.getString("response"));
							galrefenCredits = msgRx.getJSONObject("message").getString("galrefen_credits");

							saveAppState();

						}
						catch(Exception e){
							Tlog.e(TAG,"CommException Place 51233123, Error:",e);
							galrefenCredits = "error";
						}
					}
					else {
						galrefenCredits = "error";
					}
				}
				else
				{
					galrefenCredits ="error";
				}


				Bundle bu = new Bundle();
				bu.putString("galrefenCredits", galrefenCredits);
				sendActionResultToUI(2900, bu);
			}
		}).start();
	}     //used to validate a service request in WAITING until it's approved or not on the server
    
	/*-------------------------------------------------------------------------------------
	 * ---------------------------NEW SERVICE REQUEST PROCESSING------------------------------------------------
	 *------------------------------------------------------------------------------------
	 */
	
    /* Loads the service details received from the server and notifies the driver if it's eligible
     */
    private void processNewServiceProposal(JSONObject serviceDetail){
    	
    		// Evaluates service object received from the server
    		try{
	    		// Fills newService from the proposal. A non-empty address number gets an "nº"
	    		// prefix, optional destination fields default to empty, unparsable destination
	    		// coordinates become 0.0 while absent ones are left unset, and a missing
	    		// users_payment_data_id becomes -2. The taxi position falls back to the default
	    		// constants.
	    		Tlog.d(TAG, "GOT Service DETAILS FROM SERVER:"+serviceDetail);

	    		//Update source uda and target uda when a service is proposed.
	    		newService.setSourceUda(serviceDetail.getString("sourceuda"));
	    		newService.setTargetUda(serviceDetail.getString("targetuda"));
	    		saveAppState();
	    		
	    		Tlog.d(TAG, "Got message details: "+newService.getSourceUda()+" "+newService.getTargetUda()+" "+newService.getServiceRequestid());


	    		newService.setPickupAddress(serviceDetail.getString("originaddressname"));
	    		newService.setPickupAddressNumber(serviceDetail.getString("originaddressnumber").length()!=0 && 
	    				serviceDetail.getString("originaddressnumber")!=null? "nº"+serviceDetail.getString("originaddressnumber"):"");
	    		newService.setPickupAddresscity(serviceDetail.getString("originaddresscity").length()!=0 && 
	    				serviceDetail.getString("originaddresscity")!=null? serviceDetail.getString("originaddresscity"):"");        	
	    		
	    		// originlat and originlon must parse as numbers. A failure aborts the whole
	    		// proposal in the outer catch and leaves newService partly filled.
	    		newService.setPickupLat(Double.parseDouble(serviceDetail.getString("originlat")));
	    		newService.setPickupLon(Double.parseDouble(serviceDetail.getString("originlon")));
	    		
	    		newService.setPickupObs(serviceDetail.has("originobs")?serviceDetail.getString("originobs"):"");
	    		
	    		//Default taxi coordinates when there is no current location
	    		newService.setTaxiLat(this.currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LAT:this.currentLocation.getLatitude());
	    		newService.setTaxiLon(this.currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LON:this.currentLocation.getLongitude());
	    		
	    		//destination info may come incomplete
	    		newService.setDestinationAddress(serviceDetail.has("destinationaddressname")?serviceDetail.getString("destinationaddressname"):"");
	    		
	    		newService.setDestinationAddressNumber(serviceDetail.has("destinationaddressnumber")?
	    				((serviceDetail.getString("destinationaddressnumber")!=null && serviceDetail.getString("destinationaddressnumber").length()!=0? "nº"+serviceDetail.getString("destinationaddressnumber"):"")):"");
	    		
	    		newService.setDestinationAddresscity(serviceDetail.has("destinationaddresscity")?
	    				(serviceDetail.getString("destinationaddresscity")!=null && serviceDetail.getString("destinationaddresscity").length()!=0? serviceDetail.getString("destinationaddresscity"):""):"");
	    		
	    		
	    			if(serviceDetail.has("destinationlat")){
	    				try{
	    					newService.setDestinationLat(Double.parseDouble(serviceDetail.getString("destinationlat")));
	    				}catch(NumberFormatException nf){
	    					newService.setDestinationLat(0.0);
	    				}
		    		}
	    	
	    		
	    			if(serviceDetail.has("destinationlon")){
	    				try{
	    					newService.setDestinationLon(Double.parseDouble(serviceDetail.getString("destinationlon")));
	    				}catch(NumberFormatException nf){
	    					newService.setDestinationLon(0.0);
	    				}
		    		}

	    		newService.setDestinationObs(serviceDetail.has("destinationobs")?serviceDetail.getString("destinationobs"):"");
	    		// Integer.valueOf throws on a non-numeric value, which also ends in the outer
	    		// catch.
	    		newService.setUsersPaymentDataId(serviceDetail.has("users_payment_data_id")==true? Integer.valueOf(serviceDetail.getString("users_payment_data_id")):-2);
	        	newService.setDateCreated(serviceDetail.has("datecreated")==true?serviceDetail.getString("datecreated"):"");
	    	
	        	newService.setUserName(serviceDetail.has("username")==true?serviceDetail.getString("username"):"");
	        	
	        	saveAppState();
	    		
	        // Gate 2 repeats gate 1 because the validation may have spent a network round trip
	        // while the handler changed the state. Passing it sets BUSY_ACCEPTING, shows the
	        // proposal, alerts the driver, brings the UI forward and starts the status ping every
	        // 3000 ms.
	        Tlog.d(TAG, "APP STATE JUST BEFORE Gate 2. TaxiStatus="+this.getTaxiStatusString()+"onservice="+this.isOnService+" onwork="+this.isOnWork);
	        	//THIS IS 2ª GATE
	    		if(isOnService  && !isOnWork && busySubState!=Constants.BUSY_ACCEPTING){
	                	//Gate 2
	    			Tlog.d(TAG, "ACCEPTED NEW SERVICE REQUEST! 2ºGate");
	    			busySubState = Constants.BUSY_ACCEPTING;
	                saveAppState();
	    			//App is available for a service take
	    			sendNewServiceToUi(newService);
	            	showNotification();
	            	//Bring the UI to the front
	            	PendingIntent myPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, createUIBringToFrontIntent(), 0);
	            	myPendingIntent.send();
	            	serviceRequestStatusPing = threadPool.scheduleAtFixedRate(new pingTask(PingStates.PingingForServiceStatus), 1, 3000, TimeUnit.MILLISECONDS);	
	        	}else{
	        			dealWithInvalidServiceProposal(2,null);
	        	}
	        	
	        }catch(Exception e){
	        	//TODO: Deal with all these exceptions ...
	        	Tlog.e(TAG, null, e);
	        }
    }
    
    
    /**
     * Discards a proposal. Case 1 (the request is not WAITING or failed validation) only drops it.
     * Case 2 (gate 2 failed) and case 3 (gate 1 failed) also decline it on the server with
     * FINISHED_PROVIDER for this vehicle session. Each path that acts saves and then resends the
     * taxi state.
     */
    private void dealWithInvalidServiceProposal(int decisionCase, JSONObject serviceDetail){
    	switch(decisionCase){
    	case 1:

            Tlog.d(TAG, "INVALID SERVICE REQUEST DISCARDED R1 (Service not waiting?)");
            try{
            	Tlog.d(TAG, "This was the invalid service request:"+newService.toString());
             

            }catch(Exception e){}
             newService = null;
             saveAppState();
            //need ACK because it has been processed!
            sendAppStatusToServer(getTaxiStatusString(),false);
            break;
    case 2:
		Tlog.d(TAG, "INVALID SERVICE REQUEST DISCARDED R3! - APP NOT IN A STATE TO ACCEPT ANYMORE!");

		// If the taxi is in BUSY_ACCEPTING by now, this case does nothing at all.
		if(busySubState!=Constants.BUSY_ACCEPTING){
		//Need to send a cancel and ACK to the server
		changeStatusOfrequest("/services/request/vehicles/manage/","FINISHED_PROVIDER",newService.getServiceRequestid(), selectedVehicle.getVehicleSessionId());
        Tlog.d(TAG, "SENT DISCARD SERVICE REQUESTID= "+newService.getServiceRequestid());
		
        newService = null;
        
        saveAppState();
        sendAppStatusToServer(getTaxiStatusString(),false);
        
		}
	break;
	case 3:
		Tlog.d(TAG, "INVALID SERVICE REQUEST DISCARDED R2 - APP NOT IN A STATE TO ACCEPT");
	    try{
	    	 Tlog.d(TAG, "This was the invalid service request:"+newService.toString());

	    	 // The decline is sent unless the taxi is free, in service and accepting.
	    	 if(!isOnService  || isOnWork || busySubState!=Constants.BUSY_ACCEPTING){
	    		 //In this case just DECLINE the service
	    	     changeStatusOfrequest("/services/request/vehicles/manage/", "FINISHED_PROVIDER",serviceDetail.getString("id"), selectedVehicle.getVehicleSessionId());
	    	 	newService = null;
	    	 }
	         Tlog.d(TAG, "SENT DISCARD SERVICE REQUESTID= "+serviceDetail.getString("id"));
		    
	            
	        //need ACK because it has been processed!
	        
	        saveAppState();
	        sendAppStatusToServer(getTaxiStatusString(),false);
	        
	    }catch(Exception e){}
	
	}

    }
    
    
	/*-------------------------------------------------------------------------------------
	 * ---------------------------sendPingSuccessToUi------------------------------------------------
	 *------------------------------------------------------------------------------------
	 */
	/* Sends a pong of success or insuccess back to the UI */
	private void sendPingSuccessToUi(boolean pingResponseSuccess){
		// Sends 50 with success. The UI gets true for every successful socket reply, even one that
		// carries no message.
		Bundle bu = new Bundle();
		Tlog.d(TAG,"Sending ping success ="+pingResponseSuccess+" to ui!");
		bu.putBoolean("success", pingResponseSuccess);
		sendMessageToClients(50, bu);
	}
	
	
    /*-------------------------------------------------------------------------------------
     * ---------------------------sendUserDetailsToUI------------------------------------------------
     *------------------------------------------------------------------------------------
     */
    private void sendUserDetailsToUi(){
    	
 		// Looks up the passenger named by newService's source uda. On success it stores first and
 		// last name as the request's user name, saves, and answers 1009 with context
 		// getdriverdetails; any failure sends nothing.
 		new Thread(new Runnable() {
 			@Override
 			public void run() {
 	    		JSONObject msgTx = new JSONObject();
 				try {
 					msgTx.put("query",(new JSONObject()).put("uda", newService.getSourceUda()));
 					
 				} catch (Exception e1) {
 					Tlog.e(TAG, "ERROR ! sendUserDetailsToUi", e1); e1.printStackTrace();
 				}
 			
 				
 				
 				//Create special timeouts here
 	    		//TODO: Make a list of urls so that one of them can fail as a fallback
 				Bundle serverResponse = sendMessageToServer(new ServerRequest("/users/", msgTx.toString(), true, 3, 5000, 10000));
 				
 				if(serverResponse.getBoolean("success")==true){
 					Tlog.d(TAG,"GOT +USER+ DETAILS:"+serverResponse.getString("response"));
 					if(parseJsonResponse(serverResponse.getString("response")).getBoolean("success")==true){
 						try{
 								JSONObject msgRx = new JSONObject(serverResponse.getString("response"));
	 							//save user details for future use
			    		 		String userLongName =msgRx.getJSONArray("message").getJSONObject(0).getString("firstname")+" "+msgRx.getJSONArray("message").getJSONObject(0).getString("lastname");

			    		 		/*-------SET USER NAME HERE------------*/
			    		 		newService.setUserName(userLongName);
			    		 		saveAppState();
			    		 		Bundle bu = new Bundle();
			    		 		bu.putString("context", "getdriverdetails");
			    		 		bu.putBoolean("successful", serverResponse.getBoolean("success"));
			    		 		bu.putString("userLongName", userLongName);
			    		 		sendActionResultToUI(1009, bu);
			    			
 							}catch(Exception e){Tlog.e(TAG,"CommException Place 5, Error:", e);}
 						}
 					}
 	
 				}
 		}).start();
    }
    
	/*-------------------------------------------------------------------------------------
	 * --------------------------------------sendDriverServiceACKtoServer------------------------------------------
	 *------------------------------------------------------------------------------------
	 */	
   private void sendDriverServiceACKtoServer(int response, String requestId){
	   	// response is the accept flag ("1" accepts) and requestId the request; both reach the task
	   	// as strings.
	   	if(reportDriverNewServiceAcceptanceToServer==null){
	            	reportDriverNewServiceAcceptanceToServer = new callServiceAcceptStatusReportTask();
	     }else{
		            //stop and create a new one
		            try{reportDriverNewServiceAcceptanceToServer.cancel(true);}catch(Exception e){}
		            reportDriverNewServiceAcceptanceToServer = new callServiceAcceptStatusReportTask();
	   }
	   reportDriverNewServiceAcceptanceToServer.execute(""+response,requestId);
   }
    
   /**
    * Acknowledges a queued message by setting it ACCEPTED at /mq/listen/. A null reply from
    * changeStatusOfrequest parses as failure.
    */
   private boolean acceptServerGenericMessage(String msgId){
		return parseJsonResponse(changeStatusOfrequest("/mq/listen/", "ACCEPTED", msgId)).getBoolean("success");
   }
   
    /*-------------------------------------------------------------------------------------
     * ---------------------------FLOW CONTROL------------------------------------------------
     *------------------------------------------------------------------------------------
     */
    // Checks with a status ping that the service request has the required status (and, for ACCEPTED, is not targeted at another user)
    private boolean validateServiceRequest(String serviceVal, String msgCariedType){
    	
    	// Returns true when the request status equals msgCariedType, and for ACCEPTED only when
    	// the request targets this user. The lookup uses newService's id. Parse errors and failed
    	// replies give false.
    	JSONObject jo = new JSONObject();
		String ar = doSocketPingRequest(4/*STATUS PING*/, 0);
    	
		if(parseJsonResponse(ar).getBoolean("success")){
			Tlog.d(TAG, "SERVICE status Info received =  "+ar);

				try {
					jo = new JSONObject(ar);
					if(jo.getString("message")!=null && !jo.getString("message").equalsIgnoreCase("[]") && jo.getJSONObject("message").getString("status").equalsIgnoreCase(msgCariedType)){
	    			
		    			if(msgCariedType.equalsIgnoreCase("ACCEPTED")){	//status is ACCEPTED. We check for auth!
	    				
		    				//is targeted at someone else?
		    				if(jo.getJSONObject("message").getString("targetuda")!=null && currentUser!=null && !jo.getJSONObject("message").getString("targetuda").equalsIgnoreCase(currentUser.getUda())){
		    					return false;
		    				}else{
		    					return true;
	    					}
		    			}else return true;
				}else return false;
			} catch (JSONException e) { 	return false;} //might be a system event on the service request
		}
		
		return false;
    }

   
    /*-------------------------------------------------------------------------------------
     * ---------------------------SEND RESULT TO UI------------------------------------------------
     *------------------------------------------------------------------------------------
     */
    private void sendActionResultToUI(int messageToUIIdCode,Bundle actionResultParameters){
    		// A null bundle is refused here, whereas sendMessageToClients would send a message
    		// with no data.
    		if(actionResultParameters!=null)
    			sendMessageToClients(messageToUIIdCode, actionResultParameters);
    		else Tlog.w(TAG, "Warning! sendActionResultToUI got NULL resultParams! Ignoring...");
    }
    
    
    // Standard IntentService methods---------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // The state file must be open before loadAppState or anything that saves.
        globalAppState = getSharedPreferences("GALREFEN_DRIVER_STATE", 0);
        //ENSURE NETWORK PREFERENCE
        try{
        	cman = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);   
			// Two network preferences are set in a row; the Wi-Fi call comes last, so Wi-Fi is the
			// preference left when both succeed.
			cman.setNetworkPreference(ConnectivityManager.TYPE_ETHERNET);  
        }catch(Exception e){Tlog.e(TAG, "Error setting default preference to TYPE_ETHERNET:",e);}
        
        try{
        	cman = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);   
			cman.setNetworkPreference(ConnectivityManager.TYPE_WIFI);  
        
        }catch(Exception e){Tlog.e(TAG, "Error setting default preference to TYPE_WIFI:",e);}
	
        //ENSURE INTERNAL STATE BASIC PROPERTIES
        Tlog.d(TAG, "SERVICE cleanServiceShutdownFlag startVal="+globalAppState.getBoolean("cleanServiceShutdownFlag", false));
        isNetLocationProvEnabled = globalAppState.getBoolean("isNetLProvEn", false);

		// State is restored only after an unclean stop, and then only if the taxi was on a job or
		// the last login is under 15 hours old or not recorded. Example: an unclean stop while
		// free in service, with the last login 20 hours ago, gives no restore. A restore also
		// pushes the state to the server and restarts the pings.
		if (globalAppState.getBoolean("cleanServiceShutdownFlag", false) == false &&
    	    		( ( globalAppState.getBoolean("isOnService", false) && globalAppState.getBoolean("isOnWork", false) ) || isAppDeadForTooLong() == false) ) {
    	    	
    	    			//restorer - load stuff from disk
    	    			loadAppState();
    	    			
    	        }
        SoundManager.loadSounds(getApplicationContext());
        
        // ENSURE WAKE LOCK AND WIFI LOCK
        //No Sleep
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // Held for the whole life of the service; onDestroy releases both locks.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "No sleep");
        wakeLock.acquire();

        //wifi sleep stopped!
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiLock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL, "MyWifiLock" );
        wifiLock.acquire();
        
        // wifi never sleeps and screen brightness is automatic
        android.provider.Settings.System.putInt(getContentResolver(), "wifi_sleep_policy", 2);
        // Both settings writes change system settings for the whole device, not only for this app.
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        //TODO:       Add method to auto-detect airplane mode and ask user for deactivation!
        
    }

    // sticky: the service keeps working in the background
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Returning without calling super skips IntentService's queueing, so start intents are not
    	// handled. START_STICKY asks the system to recreate the service after it is killed, which
    	// runs onCreate and its restore check again.
    	return START_STICKY;
    }
    // -------------------------------------------------------
    
	// Checks whether the su binary can be executed
	private boolean checkRoot() {
		
		// True when starting su does not throw IOException. The started process is neither waited
		// for nor read.
		boolean su = false;
		
	try {
		Runtime.getRuntime().exec("su");
	    su = true;
	    } catch (IOException e) {}
	    return su; 
	}
	    
	    @Override
	    public void onDestroy() {
	        // shutdown stops the periodic pings and monitors from running again. The wake and
	        // Wi-Fi locks are released after the location and notification cleanup.
	        threadPool.shutdown();   
	    	
	        stopReceivingLocationUpdates();
	
	        Tlog.d(TAG, "CommService Stopped.");
	        cancelNotification(1);
	        wakeLock.release();
	        wifiLock.release();
	        
	        super.onDestroy();
	        
	    }
    
    //True when the last login is older than 15 hours
    public boolean isAppDeadForTooLong(){
    	//Last Login in millis
    	long lastLoginMillis=getSharedPreferences("GALREFEN_DRIVER",0).getLong("lastLogin", 0L);
    	
    	// 54000000 ms is 15 hours. A stored 0 means no login was recorded and counts as not dead.
    	// The value is read from a second preferences file, not from the state file that
    	// saveAppState clears.
    	if(System.currentTimeMillis()-lastLoginMillis > 54000000 && lastLoginMillis>0)return true;
    	else return false;
    }

    
	/*-------------------------------------------------------------------------------------
	 * --------------------------- Notifications ----------------------------
	 *-------------------------------------------------------------------------------------
	 *------------------------------------------------------------------------------------
	 */
	private void showNotification() {
		// Posts notification 1 with the proposal text, plays the proposal sound and vibrates. The
		// vibration pattern alternates 500 ms pauses and 500 ms buzzes, starting with a pause.
		// Tapping the notification opens HomeActivity through createUIBringToFrontIntent.
		notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		CharSequence text = getApplicationContext().getString(R.string.msg_new_service_proposal);
		
		// our notification
		Notification myNotification = new Notification(R.drawable.galrefen_logo_ic24,text,System.currentTimeMillis());
		
		//TODO: Extrair SOM DE NOTIFICACOES PARA USER PREFERENCES!
		notificationSoundId = SoundManager.playSound(getApplicationContext(), Constants.SOUND_NEW_SERVICEPROP, true, true,false);
		myNotification.vibrate = new long[] {500,500,500,500,500,500,500,500,500};
		
		//pending intent executed when the notification is clicked: brings the UI to the front
		PendingIntent myPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, createUIBringToFrontIntent(), 0);
		myNotification.setLatestEventInfo(this, "", text, myPendingIntent);
		 
		// Mechanism to send notifications to the status bar
		
		notificationManager.notify(1, myNotification);
		
    }

	/**
	 * Opens HomeActivity with the current position, or the default constants, as lat and lon
	 * extras. The flags bring an existing instance forward instead of stacking a new one.
	 */
	private Intent createUIBringToFrontIntent(){
	       Intent myIntent = new Intent(getApplicationContext(), HomeActivity.class); 
	   	   myIntent.putExtra("lat", this.currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LAT:this.currentLocation.getLatitude());
	       myIntent.putExtra("lon", this.currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LON:this.currentLocation.getLongitude());
	       myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	       return myIntent;
	}

	// Forces a ping when the taxi moved further than the allowed distance since the last pinged location
	private void pingSvrIfTaxiMoved(Location newTaxiLocation){
   	 // On the first fix lastPinggedLocation becomes a copy of it, so the distance is zero. The
   	 // float distance is truncated and compared with a strict greater-than: if the limit were 500,
   	 // 500.9 would give 500 and no ping, while 501.2 would ping. Off service nothing is checked,
   	 // and a parked taxi only logs.
   	 if(this.lastPinggedLocation==null)this.lastPinggedLocation = new Location(newTaxiLocation);
    	 float[] resultDistance = new float[10];
   	     Location.distanceBetween(newTaxiLocation.getLatitude(), newTaxiLocation.getLongitude(), this.lastPinggedLocation.getLatitude(), this.lastPinggedLocation.getLongitude(), resultDistance );
   	     //TODO: Fazer passar a distancia de fluxo a partir das user preferences (não crítico)
   	     if(isOnService){
	   	     int maxDistance = Constants.MAX_DISTANCE_BEFORE_PING_FREE;	//min distance to trigger full CHK()
	   	     if(this.isOnWork){
	   	    	maxDistance = Constants.MAX_DISTANCE_BEFORE_PING_BUSY;
	   	     }
	 		if(new Float(resultDistance[0]).intValue()>maxDistance){
				 if(!this.isParked){
				 	 Tlog.e(TAG, "DISPLACEMENT DISTANCE="+resultDistance[0]+" limit is "+maxDistance+" So FORCING PING!");
					new Thread(new pingTask(PingStates.PingingForMessage)).start();
				}else{
					Tlog.e(TAG, "DISPLACEMENT DISTANCE="+resultDistance[0]+" limit is "+maxDistance+" BUT PARKED! So ok no ping");					
				}
			}else{
				Tlog.e(TAG, "DISPLACEMENT DISTANCE="+resultDistance[0]+" limit is "+maxDistance+" So ok!");
			}
   	     }
    }
	
   	/**
   	 * Starts the 5000 ms provider monitor once, or again after it was cancelled.
   	 */
   	private void startMonitoringLocationProvider(){
   		//monitor if locationProviders are ON or OFF
	    	if(this.locationProvidersMonitor==null){
	    		this.locationProvidersMonitor = this.threadPool.scheduleAtFixedRate(new locationProvdersMonitorTask(), 1, 5000, TimeUnit.MILLISECONDS);
	    	}else{
	    		if(locationProvidersMonitor.isCancelled()){
		    		this.locationProvidersMonitor = this.threadPool.scheduleAtFixedRate(new locationProvdersMonitorTask(), 1, 5000, TimeUnit.MILLISECONDS);
	    		}
	    	}
    }
    
    /**
     * Sends 110 with currentLocation, or MapUtils' default position when none is known.
     */
    private void sendCurrentLocationToUI(){
   	 	if(this.currentLocation==null){
   	 		Tlog.w(TAG, "sending default location to ui");
   	 		sendLocationToUI(MapUtils.getDefaultLocation());
   	 	}else{
   	 		Tlog.w(TAG, "sending currentLocation location to ui:"+this.currentLocation.getLatitude()+" "+this.currentLocation.getLongitude());
	   	 	sendLocationToUI(this.currentLocation);
   	 	}
    }
    
    /**
     * Prefers the system's last known fix when MapUtils rates it better than currentLocation,
     * adopting and saving it. Otherwise it returns currentLocation, or the default position when
     * both are missing.
     */
    private void sendLastKnownLocationToUI(){
   	 	Location lastKnownLocation = MapUtils.getLastKnownLocationV2(this);
	  	Location locationToReturn;
    	if(lastKnownLocation!=null){
	    	Tlog.d(TAG, "VOU INVOCAR O MSG_PUT_LOCATION COM LAST KNOWN LOCATION");
	    	if(MapUtils.isBetterLocation(lastKnownLocation, this.currentLocation)){
					locationToReturn = lastKnownLocation;
					this.currentLocation = lastKnownLocation;
	    			this.saveCurrentLocation();
	    	}else{
	    		//current location stays unaltered
	    		locationToReturn = this.currentLocation;
	    	}
    	}
	    	else{
	       	 	if(this.currentLocation==null){
	       	 		locationToReturn = MapUtils.getDefaultLocation();
	       	 	}else{
	       	 		locationToReturn = this.currentLocation;
	       	 	}
	    	}
    	
    	sendLocationToUI(locationToReturn);
	}
    
    /**
     * Network updates are unnecessary only when the fix comes from GPS and is at most 30000 ms
     * old. Example: a GPS fix taken 12 s ago gives false, while a network fix or a 45 s old GPS
     * fix gives true, as does any exception.
     */
    private boolean checkNetProviderNecessity(Location l){
		boolean necessary = true;
		try{
			//Location from gps but older than 30 seconds forces network location provider usage
			long t =(System.currentTimeMillis() - l.getTime());					
		
			if(l.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) && t<=30000){
				necessary=false;
			}
		}catch(Exception e){}
			
		return necessary;
		
	}
    
	/*-------------------------------------------------------------------------------------
	 * ---------------------------INTERNAL SUPPORT COMMON CLIENTS MESSAGE PASSING------------------------------------------------
	 *------------------------------------------------------------------------------------
	 */
	// Sends message to the client x is the content, c is the code
	
    private void sendMessageToClients(int c, Bundle x){
    		 
        try {
        	
        	// The code c goes in what. With no reply messenger the message is dropped, and a
        	// RemoteException from a dead client is ignored.
        	Message message = Message.obtain(null, c);
        	if(x!=null)message.setData(x);
    		if(replyToMessanger!=null)replyToMessanger.send(message);
            
        }catch (RemoteException e){
        }
    }

	/**
	 * Sends 140 with the request as JSON under serviceRequestJson.
	 */
	private void sendNewServiceToUi(ServiceRequest servReq){
		Bundle bundle = new Bundle();
		
		Tlog.d(TAG, "Sending new service to UI: "+servReq.getServiceRequestid()+" "+servReq.getUserName()+" "+servReq.getPickupAddress()+" "+servReq.getTaxiLat()+" "+servReq.getTaxiLon()+" "+servReq.getPickupLat()+" "+servReq.getPickupLon()+ servReq.getPickupObs());
		bundle.putString("serviceRequestJson",servReq.toJson().toString());
		sendMessageToClients(140, bundle);
	}

	private void sendDriverVehicleBindResultToUi(boolean result){
		Bundle bundle = new Bundle();
		bundle.putBoolean("bindresult", result);
		sendMessageToClients(510, bundle);
	}

    /**
     * Builds the 130 state snapshot. When a request id is present it also restarts the status
     * ping, so answering a status query resumes tracking of a restored request.
     */
    private void sendGlobalAppStatusToUI() {
        Bundle bun = new Bundle();
        bun.putBoolean("isOnWork", isOnWork);
        bun.putBoolean("isOnService", isOnService);
        bun.putBoolean("isLoggedIn", isLoggedIn);
        bun.putBoolean("isParked", isParked);
        bun.putBoolean("isNetLProvEn", isNetLocationProvEnabled);
        bun.putBoolean("dailyReportActive", dailyReportActive);
        bun.putInt("BusySubStatus", busySubState);
        bun.putString("dummyServRequestId", dummyServRequestId);
        bun.putInt("dummyServReqStartStatus", dummyServReqStartStatus);
        Tlog.d(TAG, "GLOBAL STATUS SENT: LoggedIn=" + isLoggedIn + " OnService=" + isOnService + " OnWork=" + isOnWork + " busyState:" + busySubState);
        if (newService != null && newService.getServiceRequestid() != null && newService.getServiceRequestid().length() > 0) {
            // KICKSTART THE SERVICELPING. We want to continue tracking the object
            try {
                serviceRequestStatusPing.cancel(false);
            } catch (Exception e) {
            }
            serviceRequestStatusPing = threadPool.scheduleAtFixedRate(new pingTask(PingStates.PingingForServiceStatus), 1, 3000, TimeUnit.MILLISECONDS);
            bun.putString("serviceRequestObject", newService.toJson().toString());
            Tlog.d(TAG, "Sending service to UI _STATE RECOVER: "+newService.getServiceRequestid()+ " "+newService.getUserName()+ " "+newService.getPickupAddress() +" "+newService.getTaxiLat()+" "+newService.getTaxiLon()+" "+newService.getPickupLat()+" "+newService.getPickupLon());
        }
        bun.putDouble("lastDeviceLat", (currentLocation == null ? Constants.LISBON_DEFAULT_CENTER_LAT : currentLocation.getLatitude()));
        bun.putDouble("lastDeviceLon", (currentLocation == null ? Constants.LISBON_DEFAULT_CENTER_LON : currentLocation.getLongitude()));
        this.sendMessageToClients(130, bun);
    }

    /**
     * Coordinates are sent as ints through MapUtils.doubleToIntCoordinate, the same scale
     * loadAppState reads back by dividing by 1E6. location must not be null, because speed,
     * bearing and accuracy are read from it first.
     */
    private void sendLocationToUI(Location location) {
        float speed = location.getSpeed();
        float bearing = location.getBearing();
        float accuracy = location.getAccuracy();
        Bundle bun = new Bundle();
        bun.putInt("lat", (location == null ? MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LAT) : MapUtils.doubleToIntCoordinate(location.getLatitude())));
        bun.putInt("lon", (location == null ? MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LON) : MapUtils.doubleToIntCoordinate(location.getLongitude())));
        bun.putFloat("bearing", bearing);
        bun.putFloat("speed", speed);
        bun.putLong("time", location.getTime());
        bun.putFloat("accuracy", accuracy);
        bun.putString("provider", location.getProvider());
        Tlog.d(TAG, "Vou enviar nova localização!");
        this.sendMessageToClients(110, bun);
    }

    /**
     * Builds 230 from the login result. userUda comes from currentUser, so currentUser must be
     * set. tcvalid defaults to false, and the state is saved before sending.
     */
    private void sendLoginResponseToApp(Bundle loginResult, ArrayList<String> JstrVehicles) {
        Bundle b = new Bundle();
        b.putBoolean("success", loginResult.getBoolean("success"));
        b.putString("userUda", currentUser.getUda());
        b.putString("errorCode", loginResult.getString("errorCode"));
        b.putBoolean("haveValidCarsToDrive", loginResult.getBoolean("haveValidCarsToDrive"));
        b.putString("appUpdate",loginResult.getString("appUpdate"));
        b.putString("appVer",loginResult.getString("appVer"));
        b.putStringArrayList("vehicles", JstrVehicles);
        if (loginResult.containsKey("extraJson"))
            b.putString("extraJson", loginResult.getString("extraJson"));
        if (loginResult.containsKey("tcvalid"))
            b.putBoolean("tcvalid", loginResult.getBoolean("tcvalid"));
        else b.putBoolean("tcvalid", false);
        saveAppState();
        this.sendMessageToClients(230, b);
    }

    /**
     * Answers a successful login with 230 listing the drivable vehicles. haveValidCarsToDrive is
     * false and the list null when none were found or the fetch failed.
     */
    private void sendDrivableVehiclesToUi(String userSessionToken, String appUpdate,String appVer, boolean tcvalid) {
        Bundle bu = new Bundle();
        bu.putBoolean("success", true);
        Tlog.w(TAG, "DRIVABLE VEHICLES SENT TO UI");
        if (getDrivableVehicles()) {
            Tlog.d(TAG, "Got this vehicles: " + vehicleObjJsonStrings.toString());
            bu.putBoolean("haveValidCarsToDrive", true);
        } else {
            bu.putBoolean("haveValidCarsToDrive", false);
            vehicleObjJsonStrings = null;
        }
        bu.putString("userSessionToken", userSessionToken);
        bu.putString("appUpdate",appUpdate);
        bu.putString("appVer",appVer);
        bu.putBoolean("tcvalid", tcvalid);
        sendLoginResponseToApp(bu, vehicleObjJsonStrings);
    }

    /**
     * Fetches the user's ENABLED vehicles with 5 retries and turns each into Vehicle JSON. A null
     * licenseexpiryday becomes "0" and a null year or dailyreportactive becomes 0. Returns true
     * only for a non-empty list; a parse error midway returns false but keeps the strings added so
     * far.
     */
    private boolean getDrivableVehicles() {
        Bundle b;
        boolean succ = false;
        JSONObject msgTx = new JSONObject();
        vehicleObjJsonStrings = new ArrayList<String>();
        try {
            msgTx.put("query", new JSONObject().put("uda", currentUser.getUda()).put("status", "ENABLED"));  //Get only enabled vehicles
            b = this.sendMessageToServer(new ServerRequest("/vehicles/", msgTx.toString(), true, 5, 5000, 5000));
            if (b.getBoolean("success"))
                if (this.parseJsonResponse(b.getString("response")).getBoolean("success")) {
                    JSONObject msgRx = new JSONObject(b.getString("response"));
                    JSONArray vehiclesJson = msgRx.getJSONArray("message");
                    if (vehiclesJson.length() > 0) {
                        succ = true;
                        for (int i = 0; i < vehiclesJson.length(); i++) {
                            vehicleObjJsonStrings.add(new Vehicle(
                                    vehiclesJson.getJSONObject(i).getInt("id"),
                                    vehiclesJson.getJSONObject(i).getString("license"),
                                    (vehiclesJson.getJSONObject(i).isNull("licenseexpiryday") ? "0" : vehiclesJson.getJSONObject(i).getString("licenseexpiryday")),
                                    vehiclesJson.getJSONObject(i).getString("licenseplate"),
                                    vehiclesJson.getJSONObject(i).getString("region"),
                                    vehiclesJson.getJSONObject(i).getString("central"),
                                    vehiclesJson.getJSONObject(i).getString("brand"),
                                    vehiclesJson.getJSONObject(i).getString("model"),
                                    (vehiclesJson.getJSONObject(i).isNull("year") ? 0 : vehiclesJson.getJSONObject(i).getInt("year")),
                                    vehiclesJson.getJSONObject(i).getString("observations"),
                                    "",
                                    (vehiclesJson.getJSONObject(i).isNull("dailyreportactive") ? 0 : vehiclesJson.getJSONObject(i).getInt("dailyreportactive"))
                            ).toJson().toString());
                        }
                    }
                }
        } catch (JSONException e) {
            Tlog.e(TAG, "ERROR on getDrivableVehicles ", e);
            succ = false;
        } catch (Exception e) {
            Tlog.e(TAG, "ERROR on getDrivableVehicles ", e);
            succ = false;
        }
        return succ;
    }

    /**
     * Status word for the server. Off service comes first. On work it names the sub-state, with
     * the dummy pay and dummy checkout sub-states reported as BUSY_ONPAY and BUSY_ONCHECKOUT.
     * Free, it is ACCEPTING during a proposal and otherwise FREE_PARKED or FREE_MOVING. An
     * unlisted busy sub-state gives an empty string.
     */
    private String getTaxiStatusString() {
        String status = "";
        Tlog.d(TAG, "getTaxiStatusString onservice ="+isOnService+" onWork="+this.isOnWork+" onworksubstate="+this.busySubState);
        if (!isOnService) status = "OFFSERVICE";
        else if (isOnWork)
            switch (busySubState) {
                case Constants.BUSY_IZIMOOVE:
                    status = "BUSY_IZIMOOVE";
                    break;
                case Constants.BUSY_SELF_STREETPICKUP:
                    status = "BUSY_STREETPICKUP";
                    break;
                case Constants.BUSY_ONCALL:
                    status = "BUSY_ONCALL";
                    break;
                case Constants.BUSY_ONTRIP:
                    status = "BUSY_ONTRIP";
                    break;
                case Constants.BUSY_ONPAY:
                    status = "BUSY_ONPAY";
                    break;
                case Constants.BUSY_ONPAY_DUMMY_SR:
                    status = "BUSY_ONPAY";
                    break;
                case Constants.BUSY_ONCHECKIN:
                    status = "BUSY_ONCHECKIN";
                    break;
                case Constants.BUSY_ONCHECKOUT:
                    status = "BUSY_ONCHECKOUT";
                    break;
                case Constants.BUSY_ONCHECKOUT_DUMMY:
                    status = "BUSY_ONCHECKOUT";
                    break;
                case Constants.BUSY_NONE:
                    status = "BUSY_NONE";
                    break;
            }
        else if (!isOnWork && busySubState == Constants.BUSY_ACCEPTING) status = "ACCEPTING";
        else if (!isOnWork && isOnService)
            if (isParked) status = "FREE_PARKED";
            else status = "FREE_MOVING";
        return status;
    }

    /**
     * Byte form of the same state for the socket. On work it is the busy sub-state cast to a byte,
     * so those constants must fit in a byte.
     */
    private byte getTaxiStatusValue() {
        byte status = Constants.BUSY_ACCEPTING;
        if (!isOnService) status = Constants.OFFSERVICE;
        else if (isOnWork) status = (byte) busySubState;
        else if (!isOnWork && busySubState == Constants.BUSY_ACCEPTING)
            status = Constants.BUSY_ACCEPTING;
        else if (!isOnWork && isOnService)
            if (isParked) status = Constants.FREE_PARKED;
            else status = Constants.FREE_MOVING;
        return status;
    }

    /**
     * Sends the state derived from the flags over the socket and returns whether that call threw
     * nothing.
     */
    private boolean sendAppStatusToServer(String serverStatus, boolean sendActionSuccessBackToUI) {
        boolean success = false;
        try {
            this.sendTaxiStateToServer_Socket(currentUser.getUda(), selectedVehicle.getId());
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Handles a reply to the message ping. Success always sends ping success true to the UI and
     * processes any message. Error 2 is waited out. MQL0113 and MQL0056 each count toward the
     * shared pingErrorCounter and, past 10, stop the pings, report logoffDetected or appstatuslost
     * through 1009 and reset the state.
     */
    public void dealWithMQMessageFromServer(Bundle serverMessage) // deal with incoming messages, including pings
    {
        Tlog.w(TAG,"GOT MESSAGE FROM MQ:"+ serverMessage.getString("response"));
        String message = serverMessage.getString("response");
        if (this.parseJsonResponse(message).getBoolean("success")) //received with success from server
        {
            Tlog.w(TAG, "GOT RESPONSE FROM SOCKETPING, SENDING SUCCESS TO UI");
            this.sendPingSuccessToUi(true);
            try
            {
                Tlog.d(TAG,"Got PINGBACK MESSAGE: "+message);
                JSONObject msgRx = new JSONObject(message);
                // An empty message means nothing is queued. The counter is reset only after a real
                // message has been processed.
                if (msgRx.getString("message")!=null && !msgRx.getString("message").equalsIgnoreCase("")) //if have a message to deliver!
                {
                    Tlog.d(TAG,"INCOMING MESSAGE DETECTED, SENDING IT TO THE PROCESSING PHASE");
                    processIncomingPingResponseMessage(msgRx);
                    this.pingErrorCounter = 0;
                }
            }
            catch (JSONException e) {
                Tlog.e(TAG, "Error pingtask 1",e );
                this.sendPingSuccessToUi(false);
            }
        } else if (this.parseJsonResponse(message).getString("errorCode")!=null) { //failed. check error code and see what to do
            Tlog.d(TAG, "Got this error: " + this.parseJsonResponse(message).getString("errorCode") + " And original response was:" + message);
            if (this.parseJsonResponse(message).getString("errorCode").equalsIgnoreCase("2")) //Sphinx Internal Error. We need to wait for it to disapear
            {
                Tlog.e(TAG, "GOT sphinx error! from java from MessageQueue");
                //JUST STAND BY
            }
            else if (this.parseJsonResponse(message).getString("errorCode").equalsIgnoreCase("MQL0113")) //Session not in table. Detect LOGOFF
            {
                this.sendPingSuccessToUi(false);
                this.pingErrorCounter++;
                // Example: the counter goes from 1 to 10 with no action, and the eleventh such
                // error without an intervening message (counter 11) triggers the logoff path.
                if (this.pingErrorCounter > 10) { //ignore up to 10 of these to detect a serious LOGOFF
                    Tlog.d(TAG, "LOGOFF DETECTED!");
                    try {
                        serverGenericMessagePing.cancel(false);
                    } catch (Exception e1) {
                    }
                    try {
                        serviceRequestStatusPing.cancel(false);
                    } catch (Exception e1) {
                    }
                    Bundle bu = new Bundle();
                    bu.putString("context", "session");
                    bu.putString("error", "logoffDetected");
                    this.sendActionResultToUI(1009, bu);
                    this.resetAppState(false);

                }
            }
            else if (this.parseJsonResponse(message).getString("errorCode").equalsIgnoreCase("MQL0056")) //missing uda or other field
            {
                this.sendPingSuccessToUi(false);
                this.pingErrorCounter++;
                if (this.pingErrorCounter > 10) { //ignore up to 10 of these before giving up the app status
                    Tlog.d(TAG, "Error related to lack of uda or other field");
                    try {
                        serverGenericMessagePing.cancel(false);
                    } catch (Exception e1) {
                    }
                    try {
                        serviceRequestStatusPing.cancel(false);
                    } catch (Exception e1) {
                    }
                    Bundle bu = new Bundle();
                    bu.putString("context", "status");
                    bu.putBoolean("appstatuslost", true);
                    this.sendActionResultToUI(1009, bu);
                    this.resetAppState(false);

                }
            }
        }
        else //commError or 0 response from server. Report a failed ping to the UI
        {
            this.sendPingSuccessToUi(false);
        }
    }

    /**
     * Checks the server's answer to a state change. The session id in the reply replaces the
     * stored one when they differ, and 470 reports whether the server's status equals the current
     * status string. VS0070 additionally raises userVehicleAssocError through 1009.
     */
    public void dealWithStateChangeResponseFromServer(Bundle serverResponse) // verify and send reply to UI
    {
        try
        {
            Tlog.d(TAG,"RECEIVED RESPONSE TO STATECHANGEREQUEST: "+serverResponse.getString("response"));
            if(this.parseJsonResponse(serverResponse.getString("response")).getBoolean("success"))
            {
                JSONObject msgRx = new JSONObject(serverResponse.getString("response"));
                if (!msgRx.getJSONObject("message").getString("id").equalsIgnoreCase(selectedVehicle.getVehicleSessionId()))
                    selectedVehicle.setVehicleSessionId(msgRx.getJSONObject("message").getString("id"));
                Tlog.d(TAG, "Taxi STATUS STRING = "+getTaxiStatusString()+" Response="+msgRx.getJSONObject("message").getString("status"));
                if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase(getTaxiStatusString())) //if the server received OK the request
                {
                    Tlog.d(TAG, "SENDING STATE CHANGE SUCCESS TO UI");
                    sendStateChangeRequestFeedBackFromSvr(getTaxiStatusString(), true);
                }
                else //target status was not applied on server
                {
                    Tlog.d(TAG, "Error STATE WAS NOT CHANGED WITH SUCCESS");
                    sendStateChangeRequestFeedBackFromSvr(getTaxiStatusString(), false);
                }
            }
            else
            {
                Tlog.d(TAG, "Error Parsing server response for STATEREQUESTCHANGE " + this.parseJsonResponse(serverResponse.getString("response")).getBoolean("success"));
                if (this.parseJsonResponse(serverResponse.getString("response")).getString("errorCode").equalsIgnoreCase("VS0070"))
                {
                    Tlog.d(TAG, "WARNING! SERVER REPORTS: Cant associate user with vehicle. ASKING USER TO LOGIN AGAIN");
                    Bundle bu = new Bundle(); //send special error, forcing the user to restart the app or drivable cars window
                    bu.putString("context","session");
                    bu.putBoolean("result", false);
                    bu.putString("error", "userVehicleAssocError");
                    this.sendActionResultToUI(1009, bu);
                }
                sendStateChangeRequestFeedBackFromSvr(getTaxiStatusString(), false);
            }
        }
        catch (JSONException e) {
            Tlog.e(TAG, "Error Parsing server response for STATEREQUESTCHANGE ",e );
            sendStateChangeRequestFeedBackFromSvr(getTaxiStatusString(), false);
        }
        catch (Exception e) {}
    }
    private void sendStateChangeRequestFeedBackFromSvr(String status, boolean reportSuccess) {
        Bundle bu = new Bundle();
        bu.putString("requestedStatus", status);
        bu.putBoolean("actionResult", reportSuccess);
        this.sendMessageToClients(470, bu);
    }

    /**
     * ****************GENERIC USE COMMANDS that can be fired at any time*******************
     */
    private String changeStatusOfrequest(String endpoint, String statusValue, String msgId) //msgId is the id of the object you wanna change status
    {
        // Status change for a generic object, a request or a queued message. The current position,
        // or the default constants, and the user's uda go along. Returns the raw reply only when
        // both transport and server succeeded, and null otherwise.
        JSONObject jsonMessage = new JSONObject();
        JSONObject jsonMsgFields = new JSONObject();
        try
        {
            jsonMessage.put("query", new JSONObject().put("id", msgId));
            jsonMsgFields.put("status", statusValue);
            jsonMsgFields.put("lat", (currentLocation == null ? Constants.LISBON_DEFAULT_CENTER_LAT : currentLocation.getLatitude()));
            jsonMsgFields.put("lon", (currentLocation == null ? Constants.LISBON_DEFAULT_CENTER_LON : currentLocation.getLongitude()));
            jsonMsgFields.put("targetuda", currentUser.getUda());
            jsonMessage.put("fields", jsonMsgFields);
        }
        catch (JSONException e) {}
        Tlog.d(TAG, "***SENDING generic changeStatus to endpoint = " + endpoint + " JsonSent=" + jsonMessage.toString());
        Bundle serverResponse = null;
        try
        {
            serverResponse = this.sendMessageToServer(new ServerRequest(endpoint, jsonMessage.toString(), true, 10, 5000, 5000));
        }
        catch (Exception e) {
            Tlog.e(TAG, "CommException Place 5, Error ",e);
            return null;
        }
        Tlog.d(TAG, "***RECEIVED generic changeStatus COMMAND RESPONSE: " + serverResponse.getString("response"));
        return (serverResponse.getBoolean("success") ? (this.parseJsonResponse(serverResponse.getString("response")).getBoolean("success") ? serverResponse.getString("response") : null) : null);
    }


    /**
     * Status change of a request for this vehicle session. Returns the raw reply on success. On
     * SRVM0045, a repeated acceptance, it looks the request up and returns its message object if
     * this driver holds it, or null after telling the UI the request was taken or ended. Any other
     * server error returns the raw reply so callers can read the code; a transport failure returns
     * null.
     */
    private String changeStatusOfrequest(String endpoint, String status, String servReqId, String vehicleSession)
    {
        String result=null;
        JSONObject msgTx = new JSONObject();
        JSONObject query = new JSONObject();
        JSONObject msgFields = new JSONObject();

        try{
            query.put("vehiclesession", vehicleSession);
            query.put("servicerequest", servReqId);
            msgFields.put("status", status);
            // Here the position goes as strings with fixed literal fallbacks, unlike the numeric
            // constants used by the other overload.
            msgFields.put("lat", currentLocation==null?"38.725282":""+currentLocation.getLatitude());
            msgFields.put("lon", currentLocation==null?"-9.1501":""+currentLocation.getLongitude());
            msgTx.put("query", query);
            msgTx.put("fields", msgFields);
        } catch (JSONException e) {
            Tlog.e(TAG, "JsonERROR on changeStatusOfrequest :", e);
            return null;
        }

        Bundle serverResponse = null;
        Tlog.d(TAG, "***SENDING changeStatusOfrequest TO SERVER V2 = "+msgTx.toString());
        try {
            serverResponse =sendMessageToServer(new ServerRequest(endpoint, msgTx.toString(), true, 10, 5000, 5000));
        } catch (Exception e) {
            Tlog.e(TAG, "CommException Place 5, Error ", e);
            return null;
        }
        //process response
        Tlog.d(TAG, "***GOT changeStatusOfrequest v2 COMMAND RESPONSE: " + serverResponse.getString("response"));
        if(serverResponse.getBoolean("success") )
        {
            if(parseJsonResponse(serverResponse.getString("response")).getBoolean("success"))
            { result = serverResponse.getString("response");}
            else if(parseJsonResponse(serverResponse.getString("response")).getString("errorCode")!=null && parseJsonResponse(serverResponse.getString("response")).getString("errorCode").equalsIgnoreCase("SRVM0045"))
            {
                // repeated acceptance: query the service request to see who holds it
                Tlog.d(TAG, "***GOT changeStatusOfrequest v2 Repeated acceptance detected, querying servicerequest to ensure successful ACCEPTANCE" );
                // The lookup uses newService's id, so newService must hold the same request as
                // servReqId for the result to apply.
                String responseReceived = doSocketPingRequest(4,0);
                if(parseJsonResponse(responseReceived).getBoolean("success")) {
                    Tlog.d(TAG, "SERVICE status Info received =  " + responseReceived);
                    try {
                        JSONObject msgRx = new JSONObject(responseReceived);
                        if(msgRx.getString("message")!=null && !msgRx.getString("message").equalsIgnoreCase("[]")) {
                            if (msgRx.getJSONObject("message").getString("status") != null) {
                                if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("ACCEPTED"))
                                {
                                    Tlog.d(TAG, " Target UDA=" + msgRx.getJSONObject("message").getString("targetuda") + " CurrentUDA= " + currentUser.getUda());
                                    if (msgRx.getJSONObject("message").getString("targetuda") != null && currentUser != null && !msgRx.getJSONObject("message").getString("targetuda").equalsIgnoreCase(currentUser.getUda())) {
                                        //deregister status pings
                                        //TELL EVENT HANDLER TO SHOW DIALOG AND STOP SOUND
                                        try {
                                            serviceRequestStatusPing.cancel(false);
                                        } catch (Exception e) {
                                        }
                                        Tlog.d(TAG, "WARNING! ANOTHER TAXI ACCEPTED THE SERVICE REQUEST");
                                        Bundle bu = new Bundle();
                                        bu.putString("context", "serviceRequest");
                                        bu.putBoolean("result", false);
                                        bu.putString("reason", "otherTaxiGotItFirst");
                                        sendActionResultToUI(1009, bu);
                                        cancelNotification(1);
                                        result = null;
                                    }
                                    else
                                    {
                                        Tlog.d(TAG, "***GOT changeStatusOfrequest v2 RETRIEVED ALREADY ACCEPTED SERVICE REQUEST :"+msgRx.getJSONObject("message").toString() );
                                        result=msgRx.getJSONObject("message").toString();

                                    }

                                }
                                else if(msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_UNAVAILABLE") ||msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_SERVICE") || msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_PROVIDER_ERROR"))
                                {
                                // kill sequence
                                try {
                                    serviceRequestStatusPing.cancel(false);
                                } catch (Exception e) {
                                }
                                Tlog.d(TAG, "SERVICE CHANGED TO FINISHED_UNAVAILABLE! or FINISHED_PROVIDER_ERROR");
                                Bundle bu = new Bundle();
                                bu.putString("context", "serviceRequest");
                                bu.putBoolean("result", false);
                                bu.putString("reason", "serverGenericCancel");
                                sendActionResultToUI(1009, bu);
                                cancelNotification(1);
                                result = null;
                                }

                            }

                        }

                    } catch (JSONException e) {
                        result = null;
                    }

                }
            }
            else
            { result = serverResponse.getString("response");}

        }
        return result;
    }

    /**
     * Makes the same decisions as the SRVM0045 lookup, for a reply received elsewhere. Another
     * driver holding the request, or the request becoming unavailable, finished or failed, stops
     * the status ping and informs the UI.
     */
    public void dealWithSRStateChangeResponse(String receivedPingResponse){
        //update service request information
        JSONObject msgRx = new JSONObject();
        String responseReceived = receivedPingResponse;
        if (parseJsonResponse(responseReceived).getBoolean("success")) {
            Tlog.d(TAG, "SERVICE status Info received =  " + responseReceived);
            try {
                msgRx = new JSONObject(responseReceived);
            } catch (JSONException e) {
                return;
            }

            try {
                if (msgRx.getString("message") != null && !msgRx.getString("message").equalsIgnoreCase("[]")) {
                    if (msgRx.getJSONObject("message").getString("status") != null) {
                        if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("ACCEPTED") || msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_RANGED_ACCEPTED")) {
                            Tlog.d(TAG, " Target UDA=" + msgRx.getJSONObject("message").getString("targetuda") + " CurrentUDA= " + currentUser.getUda());
                            if (msgRx.getJSONObject("message").getString("targetuda") != null && currentUser != null && !msgRx.getJSONObject("message").getString("targetuda").equalsIgnoreCase(currentUser.getUda())) {
                                //deregister status pings
                                //TELL EVENT HANDLER TO SHOW DIALOG AND STOP SOUND
                                try {
                                    serviceRequestStatusPing.cancel(false);
                                } catch (Exception e) {
                                }
                                Tlog.d(TAG, "WARNING! ANOTHER TAXI ACCEPTED THE SERVICE REQUEST");
                                Bundle bu = new Bundle();
                                bu.putString("context", "serviceRequest");
                                bu.putBoolean("result", false);
                                bu.putString("reason", "otherTaxiGotItFirst");
                                sendActionResultToUI(1009, bu);
                                cancelNotification(1);
                            }
                            else
                            {
                                Tlog.d(TAG, "***GOT changeStatusOfrequest v2 RETRIEVED ALREADY ACCEPTED SERVICE REQUEST :" + msgRx.getJSONObject("message").toString());
                            }

                        } else if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_UNAVAILABLE") || msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_SERVICE") || msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_PROVIDER_ERROR")) {
                            // kill sequence
                            try {
                                serviceRequestStatusPing.cancel(false);
                            } catch (Exception e) {
                            }
                            Tlog.d(TAG, "SERVICE CHANGED TO FINISHED_UNAVAILABLE! or FINISHED_PROVIDER_ERROR");
                            Bundle bu = new Bundle();
                            bu.putString("context", "serviceRequest");
                            bu.putBoolean("result", false);
                            bu.putString("reason", "serverGenericCancel");
                            sendActionResultToUI(1009, bu);
                            cancelNotification(1);
                        }

                    }

                }

            } catch (JSONException e) {
            }
        }
    }


    /**
     * Stops the proposal sound and removes the status bar notification. Each step fails quietly if
     * nothing was started.
     */
    private void cancelNotification(int targetNotificationCode) {
        try{
            SoundManager.stopPlayingSound(notificationSoundId);
        }
        catch(Exception e)
        {

        }
        try{
            notificationManager.cancel(targetNotificationCode);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Reads the server's error field, and success is true only when it equals "0". Otherwise
     * errorCode holds that field, or "-1" for null, empty or non-JSON text or a missing field; on
     * success errorCode is still "-1". Example: {"error":"MQL0113"} gives false and MQL0113.
     */
    private Bundle parseJsonResponse(String response){
        Bundle parseResponse = new Bundle();
        parseResponse.putBoolean("success", false);
        parseResponse.putString("errorCode", "-1");
        if(response==null || response.equalsIgnoreCase(""))
        {
            return parseResponse;
        }
        else
        {
            try {
                JSONObject jObject = new JSONObject(response);
                if (jObject.getString("error").equalsIgnoreCase("0")) {
                    parseResponse.putBoolean("success", true);
                }
                else
                {
                    parseResponse.putString("errorCode", jObject.getString("error"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                parseResponse.putString("errorCode", "-1");
            }

        }
        return parseResponse;
    }

    /**
     * Sends the taxi state over the socket with opcode OP_APP_STATE_CHANGE. The uda and vehicle id
     * sent come from currentUser and selectedVehicle. Only CommException is caught, so a uda that
     * is not an integer throws to the caller.
     */
    public Bundle sendTaxiStateToServer_Socket(String userInternalId, int vehicleId) {

        Bundle serverResponse=new Bundle();
        serverResponse.putBoolean("success", false);
        serverResponse.putString("response", "");

        setupSocket();

        //sends uda, taxi id, taxi status and location
        try {
            // 26-byte layout, big-endian as ByteBuffer writes by default: bytes 0-3 uda, 4-7
            // vehicle id, 8 status byte, 9-16 latitude double, 17-24 longitude double. Byte 25
            // stays zero.
            byte[] binMsg = new byte[26];
            ByteBuffer outputBuffer = ByteBuffer.wrap(binMsg, 0, 4);
            outputBuffer.putInt(new Integer(currentUser.getUda()));
            outputBuffer = ByteBuffer.wrap(binMsg, 4, 4);
            outputBuffer.putInt(new Integer(selectedVehicle.getId()));
            outputBuffer = ByteBuffer.wrap(binMsg, 8, 1);
            outputBuffer.put(getTaxiStatusValue());
            outputBuffer = ByteBuffer.wrap(binMsg, 9, 8);
            outputBuffer.putDouble(currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LAT:currentLocation.getLatitude());
            outputBuffer = ByteBuffer.wrap(binMsg, 17, 8);
            outputBuffer.putDouble(currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LON:currentLocation.getLongitude());

            socketClientConnection.sendMessageToServer(SocketClient.OP_APP_STATE_CHANGE, binMsg);
            serverResponse.putBoolean("success", true);
            // When a position is known, lastPinggedLocation becomes the same object as
            // currentLocation, so the time set next is also seen through currentLocation, and
            // distance checks start from zero until the listener installs a new fix.
            lastPinggedLocation =currentLocation==null? MapUtils.getDefaultLocation(): currentLocation;
            lastPinggedLocation.setTime(System.currentTimeMillis());
            //Persist last Pingged Location
            saveLastPinggedLocation();
        } catch (CommException e) {
            serverResponse.putBoolean("success", false);
        }

        return serverResponse;
    }

    /**
     * Reads the vehicle's latest shift report, sorted by end_dt_time descending with limit [0,1],
     * and sends its end counters as 2700. Returns false when anything fails, with no message to
     * the UI.
     */
    public boolean sendGetLastInfoOperation(){
        boolean success=false;
        JSONObject msgTx = new JSONObject();
        JSONArray  fieldsObject = new JSONArray();

        try{
            fieldsObject.put("fraction_end");
            fieldsObject.put("supl_end");
            fieldsObject.put("km_end");
            fieldsObject.put("n_services_end");
            msgTx.put("fields",fieldsObject);
            // The vehicle id is sent as a string.
            msgTx.put("query", new JSONObject().put("vehicle_id", String.valueOf(selectedVehicle.getId())));
            msgTx.put("sort", new JSONObject().put("end_dt_time", "desc"));
            JSONArray limitTx= new JSONArray();
            limitTx.put(0);limitTx.put(1);
            msgTx.put("limit", limitTx);

            msgTx.put("dbty", "sql");
        } catch (JSONException e) {
            return success;
        }


        Bundle serverResponse = null;
        try {
            serverResponse =sendMessageToServer(new ServerRequest("/daily_report/",  msgTx.toString(), true, 5, 5000, 5000));
            //process response
            if(parseJsonResponse(serverResponse.getString("response")).getBoolean("success"))
            {
                JSONObject msgRx = new JSONObject(serverResponse.getString("response"));
                Bundle bu = new Bundle();
                bu.putString("fractions", msgRx.getJSONObject("message").getString("fraction_end"));
                bu.putString("supplements", msgRx.getJSONObject("message").getString("supl_end"));
                bu.putString("km", msgRx.getJSONObject("message").getString("km_end"));
                bu.putString("servicesCount", msgRx.getJSONObject("message").getString("n_services_end"));


                sendMessageToClients(2700, bu);
                success=true;


            }
        } catch (Exception e) {


        }
        return success;
    }

    /**
     * Opens a shift report with the starting counters, the vehicle and the uda, then stores and
     * saves the report id the server returns. Returns false on any failure.
     */
    public boolean sendShiftStartToServerOperation(String serviceCount, String fractions, String km , String supplements ){
        boolean success=false;
        JSONObject msgTx = new JSONObject();
        JSONObject  fieldsObject = new JSONObject();

        try{
            fieldsObject.put("n_services_init", serviceCount );
            fieldsObject.put("fraction_init", fractions );
            fieldsObject.put("supl_init", supplements );
            fieldsObject.put("km_init", km );
            fieldsObject.put("vehicle_id", String.valueOf(selectedVehicle.getId()));
            fieldsObject.put("uda",String.valueOf(currentUser.getUda()));

            msgTx.put("fields", fieldsObject);
            msgTx.put("dbty", "sql");
        } catch (JSONException e) {
            return success;
        }


        Bundle serverResponse = null;
        try {
            serverResponse =sendMessageToServer(new ServerRequest("/daily_report/manage/",  msgTx.toString(), true, 5, 5000, 5000));
            //process response
            if(parseJsonResponse(serverResponse.getString("response")).getBoolean("success"))
            {
                //Save Daily Report Id
                dailyReportId = new JSONObject(serverResponse.getString("response")).getJSONObject("message").getString("id");
                saveAppState();
                success=true;


            }
        } catch (Exception e) {


        }
        return success;
    }

    /**
     * Closes the report named by dailyReportId. If no shift was started, it stays "" and the query
     * is sent with that value. The galrefen argument is not sent.
     */
    public boolean sendShiftEndToServerOperation(String serviceCount, String fractions, String km , String supplements, String gas, String otherExpenses, String galrefen, String otherCredits,String shiftNotes ){

        boolean success=false;
        JSONObject msgTx = new JSONObject();
        JSONObject  fieldsObject = new JSONObject();

        try{
            msgTx.put("query", new JSONObject().put("daily_report_id", dailyReportId));
            fieldsObject.put("n_services_end", serviceCount );
            fieldsObject.put("fraction_end", fractions );
            fieldsObject.put("supl_end", supplements );
            fieldsObject.put("km_end", km );
            fieldsObject.put("fuel", gas );
            fieldsObject.put("other_expenses", otherExpenses );
            fieldsObject.put("other_credits", otherCredits );
            fieldsObject.put("notes", shiftNotes );
            msgTx.put("fields", fieldsObject);

            msgTx.put("dbty", "sql");
        } catch (JSONException e) {
            return success;
        }


        Bundle serverResponse = null;
        try {
            serverResponse =sendMessageToServer(new ServerRequest("/daily_report/manage/",  msgTx.toString(), true, 5, 5000, 5000));
            //process response
            if(parseJsonResponse(serverResponse.getString("response")).getBoolean("success"))
            {
                // Only checks that the reply body is JSON; dailyReportId keeps its value.
                new JSONObject(serverResponse.getString("response"));
                success=true;


            }
        } catch (Exception e) {


        }
        return success;


    }

    //BINDS THE DRIVER TO THE VEHICLE AND OPENS A VEHICLE SESSION
    public boolean sendDriverVehicleAssignToServer(String userInternalId, int vehicleId) {
        // Opens a vehicle session for the user, starting OFFSERVICE at the current or default
        // position. A non-empty session id in the reply is stored and puts the service in the
        // logged-in state; anything else returns false.
        boolean result = false;

        JSONObject msgTx = new JSONObject();
        JSONObject msgFields = new JSONObject();

        try{
            msgFields.put("uda", userInternalId);
            msgFields.put("vehicle", "" + vehicleId);
            msgFields.put("status", "OFFSERVICE");
            msgFields.put("lat", currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LAT:currentLocation.getLatitude());
            msgFields.put("lon", currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LON:currentLocation.getLongitude());
            msgTx.put("fields", msgFields);
        } catch (JSONException e) {
            Tlog.e(TAG, "sendDriverVehicleAssignToServer :Error parsin Json: ", e);
            return false;
        }




        Bundle serverResponse = null;
        try {
            Tlog.d(TAG, "SENDING USERVEHICLE BIND REQUEST TO SERVER:" + msgTx.toString());
            serverResponse =sendMessageToServer(new ServerRequest("/vehicles/session/",  msgTx.toString(), true, 5, 5000, 5000));
            Tlog.d(TAG, "GOT USERVEHICLE BIND RESPONSE: " + serverResponse.getString("response"));
            if(parseJsonResponse(serverResponse.getString("response")).getBoolean("success")) {
                JSONObject msgRx= new JSONObject(serverResponse.getString("response"));
                if(msgRx.getJSONObject("message").getString("id")!=null && msgRx.getJSONObject("message").getString("id").length()!=0 ) {
                    result = true;
                    selectedVehicle.setVehicleSessionId(msgRx.getJSONObject("message").getString("id"));
                    setLoggedInState();
                    Tlog.d(TAG, "Got Vehicle Session:" + selectedVehicle.getVehicleSessionId());
                }
                else
                {
                    result=false;
                    Tlog.e(TAG, "ERROR! VEHICLE SESSION INVALID!!!!");
                }
            }
            else
            {
                Tlog.d(TAG, "UNRECOVERABLE COMM ERROR in sendDriverVehicleAssignToServer");
                result=false;
            }
        } catch (Exception e) {
            Tlog.e(TAG, "CommException Place 6, Error ", e);
            result=false;
        }

        return result;


    }

    /**
     * Posts check-in or check-out for servId with the matching start or end position; any other
     * action sends only the id. Null arguments return false without a request.
     */
    public boolean sendCheckInOutToServer(String servId, String action){
        boolean result = false;

        JSONObject msgTx = new JSONObject();
        if(action!=null && servId!=null) {
            try {
                msgTx.put("id", servId);


                if (action.equalsIgnoreCase("checkin")){
                    msgTx.put("startlat", currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LAT:currentLocation.getLatitude());
                    msgTx.put("startlon", currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LON:currentLocation.getLongitude());
                }
                else if(action.equalsIgnoreCase("checkout")){
                    msgTx.put("endlat", currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LAT:currentLocation.getLatitude());
                    msgTx.put("endlon", currentLocation==null?Constants.LISBON_DEFAULT_CENTER_LON:currentLocation.getLongitude());
                }

            } catch (JSONException e) {
                Tlog.e(TAG, "Error parsing Json: ", e);
                return false;
            }

            Bundle serverResponse = sendMessageToServer(new ServerRequest("/services/detail/", msgTx.toString(), true, 5, 5000, 5000));
            if (serverResponse.getBoolean("success")) {
                try {
                    result = parseJsonResponse(serverResponse.getString("response")).getBoolean("success");
                } catch (Exception e) {
                    Tlog.d(TAG, "CommException Place 6, Error ", e);
                    result = false;
                }
            }
        }

        return result;
    }


    /**
     * Sets the user's password by internal id through /users/manage/. Returns true only when the
     * server reports success.
     */
    public boolean sendResetPassRequestToServer(String pass){
        boolean result = false;

        JSONObject msgTx = new JSONObject();
        JSONObject msgFields = new JSONObject();



        try {
            msgTx.put("query", new JSONObject().put("id", currentUser.getInternalId()));
            msgFields.put("password", pass);
            msgTx.put("fields", msgFields);
            Tlog.d(TAG, "sendResetPassRequestToServer SENDING REQUEST");
            Bundle serverResponse = sendMessageToServer(new ServerRequest("/users/manage/", msgTx.toString(), true, 5, 5000, 5000));
            if (serverResponse.getBoolean("success")) {
                //Changing password
                Tlog.d(TAG, "CHANGEPASS RESPONSE: " + serverResponse.getString("response"));
                result = parseJsonResponse(serverResponse.getString("response")).getBoolean("success");

            }
        } catch (JSONException e) {
            Tlog.e(TAG, "Error JSONException: ", e);
            return result;
        }catch(Exception ex){
            Tlog.e(TAG, "Error Exception: ", ex);
            return result;
        }



        return result;


    }		// Order id used when busySubState is 50
	
	/**
	 * Mails the end-of-service report through the server's smtp utility. With alternateEmail null
	 * it goes to the driver; otherwise it goes to that address under the sender name.
	 */
	public boolean sendEndOfServiceEmailThroughServer(ServiceRequest service, String alternateEmail){
		boolean result = false;
    	JSONObject msgTx = new JSONObject();
    	JSONObject msgFields = new JSONObject();
    	JSONObject msgDetails = new JSONObject();
    	JSONObject msgFrom = new JSONObject();
    	JSONObject msgTo = new JSONObject();
    	
		try {
			String msgBodyString = generateServiceEmailBody(service);
			String msgSubjectString = this.getString(R.string.service_end_email_subject) + " - " + currentUser.getFirstName() + " " + currentUser.getLastName();
			msgFrom.put("email", this.getString(R.string.service_end_sender_email));
			msgFrom.put("name", this.getString(R.string.service_end_sender_name));
			if (alternateEmail == null) {
				msgTo.put("email", currentUser.getEmail());
				msgTo.put("name", currentUser.getFirstName() + " " + currentUser.getLastName());
			}else{ 
				msgTo.put("email", alternateEmail);
				msgTo.put("name", this.getString(R.string.service_end_sender_name));
			}
			msgDetails.put("subject", msgSubjectString);
			msgDetails.put("body", msgBodyString);
			msgDetails.put("from", msgFrom);
			msgDetails.put("to", msgTo);			
			msgFields.put("what", "smtp");	
			msgFields.put("detail", msgDetails);			
			msgTx.put("query", msgFields);			
        	Tlog.d(TAG, "sendEndOfServiceEmailThroughServer SENDING JSON: " + msgTx.toString());

			Bundle serverResponse = sendMessageToServer(
					new ServerRequest ("/utils/mail/", msgTx.toString(), true, 5,
										5000, 5000));	
			if (serverResponse.getBoolean("success")){
				Tlog.d(TAG, " RESPONSE: " + serverResponse.getString("response"));
				result = parseJsonResponse (serverResponse.getString("response")).getBoolean("success");	
			}
		} catch (JSONException jsonException) {
            Tlog.e(TAG, "Error JSONException: ", jsonException);
			result = false;
		} catch (Exception e) {
            Tlog.e(TAG, "Error Exception: ", e);
			result = false;
		}
		return result;
	}	
	
	private String generateServiceEmailBody (ServiceRequest servRec){
		
		String version = "N/D";
		String serviceDateTime = "";
		String formattedDate = "";
		
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
				
		try {
			serviceDateTime = servRec.getDateCreated();
			// Rearranges yyyyMMddHHmmss into dd-MM-yyyy / HH:mm:ss. A shorter value stops at the
			// first failing substring and keeps the parts built so far, so an empty value gives an
			// empty date.
			formattedDate = formattedDate + serviceDateTime.substring(6, 8) + "-";	// dateCreated is yyyyMMddHHmmss
			formattedDate = formattedDate + serviceDateTime.substring(4, 6) + "-";
			formattedDate = formattedDate + serviceDateTime.substring(0, 4) + " / ";
			formattedDate = formattedDate + serviceDateTime.substring(8, 10) + ":";
			formattedDate = formattedDate + serviceDateTime.substring(10, 12) + ":";
			formattedDate = formattedDate + serviceDateTime.substring(12, 14);
		}catch(Exception e){}
		
		// Argument order must follow the %1$s to %14$s placeholders of service_end_template.
		return getResources().getString(R.string.service_end_template, 
				currentUser.getFirstName() + " " + currentUser.getLastName(),						//%1$s
				selectedVehicle.getLicenseplate(),													//%2$s
				(servRec.getUserName() != null)? servRec.getUserName() : "",						//%3$s
				formattedDate,																			//%4$s
				servRec.getPickupAddress(),															//%5$s
				servRec.getPickupAddressNumber(),													//%6$s
				servRec.getPickupAddresscity(),														//%7$s
				servRec.getPickupObs(),																//%8$s
				servRec.getDestinationAddress(),													//%9$s
				servRec.getDestinationAddressNumber(),												//%10$s
				servRec.getDestinationAddresscity(),												//%11$s
				servRec.getOrderTotal(),															//%12$s
				servRec.getServiceRequestid() + " / " + servRec.getServiceInternalId(),				//%13$s
				version + " / " + currentUser.getUda());											//%14$s
		
	}
	
	/**
	 * Disables a session and returns true only if the first message entry in the reply has status
	 * DISABLED.
	 */
	public boolean sendLogoffRequestToServer(String sessionToLogoff){
		boolean result = false;
    	JSONObject msgTx = new JSONObject();
    	JSONObject msgFields = new JSONObject();
		try {
			msgTx.put("query", new JSONObject().put("id",sessionToLogoff));
			msgFields.put("status", "DISABLED");			
			// Fixed default position when no location is known
			msgFields.put("lat", (currentLocation == null)? Constants.LISBON_DEFAULT_CENTER_LAT : currentLocation.getLatitude());
			msgFields.put("lon", (currentLocation == null)? Constants.LISBON_DEFAULT_CENTER_LON : currentLocation.getLongitude());
			msgTx.put("fields", msgFields);
        	Tlog.d(TAG, "sendLogoffRequestToServer SENDING JSON: " + msgTx.toString());
			
			Bundle serverResponse = sendMessageToServer(new ServerRequest ("/sessions/manage/", msgTx.toString(), true, 5,
																			5000, 5000));	
			if (serverResponse.getBoolean("success")){
				Tlog.d(TAG, "LOGOFF RESPONSE: " + serverResponse.getString("response"));
				
				result = (parseJsonResponse (serverResponse.getString("response")).getBoolean("success"))?
						(new JSONObject(serverResponse.getString("response")).getJSONArray("message")).getJSONObject(0).getString("status").equalsIgnoreCase("DISABLED")
						: false;
			}

		} catch (JSONException jsonException) {
            Tlog.e(TAG, "Error JSONException: ", jsonException);
			result = false;
		} catch (Exception e) {
            Tlog.e(TAG, "Error Exception: ", e);
			result = false;
		}	
		return result;
	}	
	
	/**
	 * Builds a MESSAGE notification for targetUda. notificationType picks the data string and the
	 * extra fields: check-in and certified payment add the driver uda and internal id, client
	 * confirm adds the total, internal id and payment id, and driver cancel adds the payment id.
	 * An unknown type sends only type, time and request id.
	 */
	public boolean sendNotificationToPaxThroughServer(int notificationType, String targetUda, Bundle aditionalData){
		boolean result = false;
    	JSONObject msgTx = new JSONObject();
    	JSONObject msgfields = new JSONObject();
    	JSONObject fieldDetails = new JSONObject();
    	Tlog.d(TAG, "sendNotificationToPaxThroughServer to uda: " + targetUda);
    	
		try {
			fieldDetails.put("type", "NOTIFICATION");
			if(notificationType == 1100){
				fieldDetails.put("data", "taxiArrived");
				
			}else if(notificationType == 1110){
				fieldDetails.put("data", "taxiCheckin");
	
				fieldDetails.put("targetUda", currentUser.getUda());
				fieldDetails.put("serviceIntId", newService.getServiceInternalId());
				
			}else if(notificationType == 1120){
				fieldDetails.put("data", "taxiCheckout");
				
			}else if(notificationType == 1140){
				fieldDetails.put("data", "driverCancelPayment");
				fieldDetails.put("usersPaymentId", newService.getUsersPaymentId());
				
			}else if(notificationType == 1130){
				fieldDetails.put("data", "clientConfirmPay");
				fieldDetails.put("orderTotal", newService.getOrderTotal());
				fieldDetails.put("serviceIntId", newService.getServiceInternalId());
				fieldDetails.put("usersPaymentId", newService.getUsersPaymentId());
				
			}else if(notificationType == 1125){
				fieldDetails.put("data", "taxiCertPayment");

				fieldDetails.put("targetUda", currentUser.getUda());
				fieldDetails.put("serviceIntId", newService.getServiceInternalId());
				fieldDetails.put("orderTotal", newService.getOrderTotal());				
			}
			
			fieldDetails.put("tst", DateFormat.format("yyyyMMddhhmmss", new java.util.Date()));
			fieldDetails.put("serviceid", newService.getServiceRequestid());
			msgfields.put("detail", fieldDetails);
			msgfields.put("context", "MESSAGE");
			msgfields.put("sourceuda", currentUser.getUda());
			msgfields.put("targetuda", targetUda);
			msgTx.put("fields", msgfields);
        	Tlog.d(TAG, "Sending Notification Request to Server:  " + msgTx.toString());
			
			Bundle serverResponse = sendMessageToServer(new ServerRequest ("/mq/send/", msgTx.toString(), true, 10,
																			5000, 2500));	
			if (serverResponse.getBoolean("success")){
				Tlog.d(TAG, "Notification Request RESPONSE: " + serverResponse.getString("response"));
				result = parseJsonResponse(serverResponse.getString("response")).getBoolean("success");
			}
			
		} catch (JSONException jsonException) {
            Tlog.e(TAG, "Error ClientProtocolException : ", jsonException);
			result = false;
		} catch (Exception e) {
			Tlog.e(TAG, "Error ClientProtocolException : ", e);
			result = false;
		}		
		
		return result;
	}		
	
	/*
	 * This Jason is of the form:      ORDERDETAIL = {"order_id":"1","description":"descrição","amount":"0.00","units":"1"}
	 */
	public JSONObject createOrderDetail(String orderId, String description, String amount, String units){
		
		// A JSON exception is logged, and the object is returned with the fields set so far.
		JSONObject orderDetail = new JSONObject();
		try {
			orderDetail.put("order_id", orderId);
			orderDetail.put("description", description);
			orderDetail.put("amount", amount);
			orderDetail.put("units", units);		

		}catch(JSONException e){
			Tlog.e(TAG, "ERROR CREATING ORDER DETAIL: ",  e);
		}
		return orderDetail;
	}
	
	/**
	 * Posts one order line per positive amount, with the order id chosen by sub-state (empty in
	 * any other sub-state). When no amount is positive, all six lines are sent with 0. Returns
	 * true only when the server's detail.total equals detailedPayment.total by BigDecimal
	 * compareTo, which ignores scale: 12.5 and 12.50 match, while 12.50 and 12.51 do not.
	 */
	public boolean sendOrderDetailsToServer(DetailedPayment detailedPayment){
    	JSONObject msgTx = new JSONObject();
    	JSONArray orderDetails = new JSONArray();
		String orderId = "";
		if (busySubState == Constants.BUSY_ONPAY) 
			orderId = String.valueOf(newService.getOrderId());
		else if(busySubState == Constants.BUSY_ONPAY_DUMMY_SR) 
			orderId = dummyServRequestOrderId;

		try {		
			if (detailedPayment.service.compareTo(new BigDecimal(0)) > 0)
				orderDetails.put(createOrderDetail(orderId, "Serviço", String.valueOf(detailedPayment.service), "1"));
			if (detailedPayment.suplement_call.compareTo(new BigDecimal(0)) > 0)
				orderDetails.put(createOrderDetail(orderId, "Suplemento chamada", String.valueOf(detailedPayment.suplement_call), "1"));
			if (detailedPayment.suplement_luggage.compareTo(new BigDecimal(0)) > 0)
				orderDetails.put(createOrderDetail(orderId, "Suplemento bagagem", String.valueOf(detailedPayment.suplement_luggage), "1"));
			if (detailedPayment.suplement_pet.compareTo(new BigDecimal(0)) > 0)
				orderDetails.put(createOrderDetail(orderId, "Suplemento animal", String.valueOf(detailedPayment.suplement_pet), "1"));
			if (detailedPayment.suplement_toll.compareTo(new BigDecimal(0)) > 0)
				orderDetails.put(createOrderDetail(orderId, "Suplemento portagem", String.valueOf(detailedPayment.suplement_toll), "1"));
			if (detailedPayment.tip.compareTo(new BigDecimal(0)) > 0)
				orderDetails.put(createOrderDetail(orderId, "extras", String.valueOf(detailedPayment.tip), "1"));
			
			if(orderDetails.length() == 0){
				orderDetails.put(createOrderDetail(orderId, "Serviço", "0", "1"));
				orderDetails.put(createOrderDetail(orderId, "Suplemento chamada", "0", "1"));
				orderDetails.put(createOrderDetail(orderId, "Suplemento bagagem", "0", "1"));
				orderDetails.put(createOrderDetail(orderId, "Suplemento animal", "0", "1"));
				orderDetails.put(createOrderDetail(orderId, "Suplemento portagem", "0", "1"));
				orderDetails.put(createOrderDetail(orderId, "extras", "0", "1"));
			}
			msgTx.put("fields", orderDetails);
			Tlog.d(TAG, "GOT THIS DETAILED ORDER OUTPUT JSON=:" + msgTx.toString());
		}catch(Exception e){
			Tlog.e(TAG, "Error Exception : ", e);
			return false;
		}
		
		try {
			Tlog.d(TAG, "SENDING ORDER PAYED: " + msgTx.toString());
			Bundle serverResponse = sendMessageToServer(
					new ServerRequest ("/orders/detail/", msgTx.toString(), true, 10, 
														5000, 5000));	

			if (!serverResponse.getBoolean("success")){
				Tlog.d(TAG, "GOT SENDING ERROR ON PAY back: " + serverResponse.getString("response"));
				return false;
			}
			Tlog.d(TAG, "GOT SENDING ORDER PAYED Response back: " + serverResponse.getString("response"));
			// The total computed by the server must match the internal total
			JSONObject responseDetail = new JSONObject(serverResponse.getString("response")).getJSONObject("message").getJSONObject("detail");
			Tlog.d(TAG, "Now comparing the internal total:" + detailedPayment.total + " to the server total:" + responseDetail.get("total").toString());
			if (detailedPayment.total.compareTo(new BigDecimal (responseDetail.get("total").toString())) != 0)
				return false;

		} catch (Exception e) {
			Tlog.e(TAG, "CommException Place 7, Error ", e);
			return false;
		}	

		// Save Internal Total
		try{ newService.setOrderTotal(detailedPayment.total.doubleValue());} catch (Exception e){}
		return true;

	}	
	
	/**
	 * Marks the order PAYED. It returns true on transport success alone, without reading the
	 * server's error field. In a sub-state other than the two pay ones no query is sent.
	 */
	public boolean sendPaymentDoneToServer(){
    	JSONObject msgTx = new JSONObject();
		
		try {
			if (busySubState == Constants.BUSY_ONPAY) 
				msgTx.put("query", new JSONObject().put("id", String.valueOf(newService.getOrderId())));
			else if(busySubState == Constants.BUSY_ONPAY_DUMMY_SR) 
				msgTx.put("query", new JSONObject().put("id", dummyServRequestOrderId));
			
			msgTx.put("fields", new JSONObject().put("status", "PAYED") );
			
		}catch(Exception e){
			Tlog.e(TAG, "Error Exception : ", e);
			return false;
		}

		try {
			Tlog.d(TAG, "SENDING ORDER PAYED: " + msgTx.toString());
			Bundle serverResponse = sendMessageToServer(
					new ServerRequest ("/orders/manage/", msgTx.toString(), true, 10, 
														5000, 5000));	

			if (serverResponse.getBoolean("success")){
				Tlog.d(TAG, "GOT SENDING ORDER PAYED Response back: " + serverResponse.getString("response"));
				return true;
			}else Tlog.d(TAG, "GOT SENDING ERROR ON PAY back: " + serverResponse.getString("response"));

		} catch (Exception e) {
			Tlog.e(TAG, "CommException Place 7, Error ", e);
		}	
		return false;
	}		
	
	/**
	 * Asks the server to charge the order. Returns success, plus errorCode from the server's error
	 * field on refusal. For a real request the new users_payment_id is stored on newService, and a
	 * copy of dp with that id is added to its payments. Any method other than CASH also sets
	 * abortNotify.
	 */
	public Bundle sendPaymentRequestToServer(String paymentType, int usersPaymentDataId, DetailedPayment dp){
		
		Bundle result = new Bundle();
    	JSONObject msgTx = new JSONObject();
    	String _OrderId = "";
		
		try {
			try{ _OrderId = String.valueOf(newService.getOrderId());} catch (Exception e){}
			if (busySubState == Constants.BUSY_ONPAY)
				msgTx.put("id", String.valueOf(newService.getServiceRequestid()));
			else if(busySubState == Constants.BUSY_ONPAY_DUMMY_SR)
				msgTx.put("id", dummyServRequestId);
			msgTx.put("orderid", busySubState == Constants.BUSY_ONPAY_DUMMY_SR ? dummyServRequestOrderId : _OrderId );
			msgTx.put("paymentmethod", paymentType);
			msgTx.put("userspaymentdataid", usersPaymentDataId);		// Tell the server which is the payment card (or cash) id to use
		}catch(Exception e){
			Tlog.e(TAG, "Error Exception : ", e);
			result.putBoolean("success", false);
			return result;
		}

		try {
			Tlog.d(TAG, "SENDING ORDER PAYED: " + msgTx.toString());
			Tlog.d(TAG, "request: " + msgTx.toString());
			Bundle serverResponse = sendMessageToServer(
					new ServerRequest ("/services/request/pay/", msgTx.toString(), true, 10, 
														5000, 5000));	
			Tlog.d(TAG, "serverResponse: " + serverResponse.toString());
			if (serverResponse.getBoolean("success")){
				if(parseJsonResponse(serverResponse.getString("response")).getBoolean("success") ){
					if(busySubState != Constants.BUSY_ONPAY_DUMMY_SR){
						// users_payment_id must be numeric; otherwise the outer catch reports
						// failure.
						int newUPayId = Integer.valueOf(new JSONObject (new JSONObject (serverResponse.getString("response")).getString("message")).getString("users_payment_id"));
						newService.setUsersPaymentId(newUPayId);
						DetailedPayment auxDetailedPayment = new DetailedPayment (dp.toJson().toString());
						auxDetailedPayment.setUsersPaymentId(newUPayId);
						newService.addPayment(auxDetailedPayment);
					}
					this.saveAppState();
					result.putBoolean("success", true);			// All went good
					if (!("CASH".equalsIgnoreCase(paymentType)))	// If it is a credit payment abort any further "notify others" acttivity
						result.putBoolean("abortNotify", true);
				
				}else{												// Is an error
					try {
						String errorCode = new JSONObject(serverResponse.getString("response")).getString("error");
						result.putString("errorCode", errorCode);
					} catch (Exception e){}
					result.putBoolean("success", false);
			}
			}else{
				Tlog.d(TAG, "GOT SENDING ERROR ON PAY back: " + serverResponse.getString("response"));
				result.putBoolean("success", false);
			}
		} catch (Exception e) {
			Tlog.e(TAG, "CommException Place 7, Error ", e);
			result.putBoolean("success", false);
		}	
		return result;
	}	
	
	/**
	 * Posts only the request id and order id to the pay endpoint. Returns true on transport
	 * success alone.
	 */
	public boolean sendOrderTotalConfirmRequestToClien(){
    	JSONObject msgTx = new JSONObject();
    	String _OrderId = "";
		
		try {
			try{ _OrderId = String.valueOf(newService.getOrderId());} catch (Exception e){}
			if (busySubState == Constants.BUSY_ONPAY)
				msgTx.put("id", String.valueOf(newService.getServiceRequestid()));
			else if(busySubState == Constants.BUSY_ONPAY_DUMMY_SR)
				msgTx.put("id", dummyServRequestId);
			msgTx.put("orderid", _OrderId );
			
		}catch(Exception e){
			Tlog.e(TAG, "Error Exception : ", e);
			return false;
		}

		try {
			Tlog.d(TAG, "SENDING ORDER PAYED: " + msgTx.toString());
			Tlog.d(TAG, "request: " + msgTx.toString());
			Bundle serverResponse = sendMessageToServer(
					new ServerRequest ("/services/request/pay/", msgTx.toString(), true, 10, 
														5000, 5000));	
			Tlog.d(TAG, "serverResponse: " + serverResponse.toString());
			if (serverResponse.getBoolean("success")){
				Tlog.d(TAG, "GOT SENDING ORDER PAYED Response back: " + serverResponse.getString("response"));
				return true;
			}else Tlog.d(TAG, "GOT SENDING ERROR ON PAY back: " + serverResponse.getString("response"));

		} catch (Exception e) {
			Tlog.e(TAG, "CommException Place 7, Error ", e);
		}	
		return false;
	}

    /**
     * Posts one request to the API and returns a Bundle with success (a body was received) and
     * response (the body). The server's verdict is checked here in only two cases: an unparsable
     * body calls switchServers, and error code 2 repeats the whole exchange for up to four rounds
     * with 2000 ms pauses. A retry count outside 0 to 50 returns null.
     */
    private Bundle sendMessageToServer(ServerRequest messageRequest) {
        int tryNum = 0;
        int tryNumLevel2 = 0;
        Bundle serverResponse = new Bundle();
        Tlog.w(TAG, "Using server:" + currentApiServerUrl);
        if (messageRequest.getRetryCount() >= 0 && messageRequest.getRetryCount() <= 50) {
            if (currentApiServerUrl == null)
                currentApiServerUrl = globalAppState.getString("currentApiServerUrl", "https://api.service.example");
            // repeat the whole exchange while the server answers with error code 2
            do {
                serverResponse.putBoolean("success", false);
                serverResponse.putString("response", null);
                if (tryNumLevel2 > 0) {
                    Tlog.e(TAG, "SPHINX ERROR ALERT! RETRYING #" + tryNumLevel2);
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {}
                    tryNum = 0;
                }
                // Up to retryCount+1 attempts per round, stopping at the first body received.
                // Example: with retry count 3, two IOExceptions followed by a body give three
                // posts, with a 500 ms pause after each failure.
                for (; tryNum < messageRequest.getRetryCount() + 1 && !serverResponse.getBoolean("success"); tryNum++) {
                    try {
                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .writeTimeout(messageRequest.getTransitMessageTimeout(), TimeUnit.MILLISECONDS)
                                .readTimeout(messageRequest.getTransitMessageTimeout(), TimeUnit.MILLISECONDS)
                                .connectTimeout(messageRequest.getConnectionTimeout(), TimeUnit.MILLISECONDS).build();
                        RequestBody formBody;
                        // The endpoint becomes destinationfile without its first slash, so
                        // /services/request/ becomes services/request/. The JSON travels in the
                        // message field, and the auth pair is added when requested.
                        if (messageRequest.isIncludeAuth()) {
                            formBody = new FormBody.Builder()
                                    .add("destinationfile", messageRequest.getEndPoint().replaceFirst("/", ""))
                                    .add("key", "YOUR_API_KEY")
                                    .add("message", messageRequest.getJsonMessageString())
                                    .add("authuser", "consumer@mail.example").add("authpw", "YOUR_AUTH_PASSWORD").build();
                        } else {
                            formBody = new FormBody.Builder()
                                    .add("destinationfile", messageRequest.getEndPoint().replaceFirst("/", ""))
                                    .add("key", "YOUR_API_KEY")
                                    .add("message", messageRequest.getJsonMessageString()).build();
                        }
                        Request request = new Request.Builder().url(currentApiServerUrl).post(formBody).build();
                        Response responseTest = client.newCall(request).execute();
                        String serverBodyResponse = responseTest.body().string();
                        serverResponse.putBoolean("success", true);
                        serverResponse.putString("response", serverBodyResponse);
                        // An errorCode of -1 means the body had no readable error field.
                        if (!parseJsonResponse(serverResponse.getString("response")).getBoolean("success")
                                && parseJsonResponse(serverResponse.getString("response")).getString("errorCode")
                                .equalsIgnoreCase("-1")) {
                            Tlog.e(TAG, "SERVER RESPONSE PARSE ERROR!, CONTACTING REFEREE...");
                            switchServers(true);
                        }
                        Tlog.w(TAG, "This SERVER request to : " + messageRequest.getEndPoint()
                                + "  GOT THis RESPONSE FROM SERVER:" + serverBodyResponse);
                    } catch (IOException e) {
                        Tlog.w(TAG, "COMM ERROR (IOException) ON RECOVERY RETRY " + tryNum + " ", e);
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e1) {}
                        switchServers(true);
                        serverResponse.putBoolean("success", false);
                    } catch (Exception e) {
                        Tlog.e(TAG, "Erro sendmessagetoServer ", e);
                        switchServers(true);
                        serverResponse.putBoolean("success", false);
                    }
                    Tlog.d(TAG, "SEND MESSAGE RETRY=" + (tryNum + 1) + " of " + messageRequest.getRetryCount());
                }
            } while (++tryNumLevel2 < 4 && serverResponse.getBoolean("success")
                    && parseJsonResponse(serverResponse.getString("response")).getString("errorCode")
                    .equalsIgnoreCase("2"));
            Tlog.d(TAG, "   response is " + serverResponse.toString());
            return serverResponse;
        }
        // Reached only when the retry count is out of range.
        return null;
    }

    private void switchServers(boolean enableFallbackToKnownList) {
        Tlog.w(TAG, "switchServers STARTED");
    }

    /**
     * Resets to the built-in default URL, saves it at once and points an existing socket at the
     * new host.
     */
    private void switchBetweenDefList() {
        Tlog.w(TAG, "Emergency Switching from current server: " + currentApiServerUrl);
        currentApiServerUrl = "https://api.service.example";
        globalAppState.edit().putString("currentApiServerUrl", currentApiServerUrl).commit();
        if (socketClientConnection != null) {
            socketClientConnection.setServer(NetAccess.extractAddressFromUrl(currentApiServerUrl));
        }
        Tlog.w(TAG, "Emergency Switching TO server: " + currentApiServerUrl);
    }

    /**
     * Logs in and returns a result bundle. success, errorCode and innerJsonString are always set;
     * userSessionToken, appUpdate, appVer and tcvalid are added on success. currentUser is
     * replaced with a fresh User and filled from the reply. Error codes are 156 for a reply
     * lacking required fields, 157 for a JSON failure, neterror for no reply, and otherwise the
     * server's code.
     */
    public Bundle doLogin(String username, String password, boolean killOtherSession) {
        currentUser = null;
        currentUser = new User();
        Bundle loginResult = new Bundle();//return value

        JSONObject msgTx = new JSONObject(), submsgQuery = new JSONObject(), submsgApplication_level2 = new JSONObject();
        loginResult.putBoolean("success", false);
        loginResult.putString("errorCode", "");
        loginResult.putString("innerJsonString", "");

        //prepare the msg to be sent
        try {
            submsgQuery.put("email", username);
            submsgQuery.put("password", password);
            submsgQuery.put("device", "1");
            //get unique ID
            submsgQuery.put("deviceserial", Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            msgTx.put("query", submsgQuery);


            submsgApplication_level2.put("code", "PROVIDER");
            submsgApplication_level2.put("name", "com.galreFen.driver");

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                submsgApplication_level2.put("version", version);
            } catch (PackageManager.NameNotFoundException e) {
                submsgApplication_level2.put("version", "-1");
                e.printStackTrace();
            }

            // Added after the query was put into msgTx; it is still sent, because msgTx holds the
            // same JSONObject.
            submsgQuery.put("application", submsgApplication_level2);

        } catch (JSONException e) {
            Tlog.e(TAG, "ERROR JSONException ", e);
        }

        Bundle serverResponse = sendMessageToServer(new ServerRequest("/m/users/auth/", msgTx.toString(), true, 3, 5000, 10000));
        if (serverResponse.getBoolean("success")) {
            Tlog.d(TAG, "GOT RESPONSE TO LOGIN REQUEST: " + serverResponse.getString("response"));
            //parse the user data
            if (parseJsonResponse(serverResponse.getString("response")).getBoolean("success")) {
                try {
                    JSONObject jObject = new JSONObject(serverResponse.getString("response"));
                    Tlog.d(TAG, " JSON PARSED" + serverResponse.getString("response"));
                    JSONObject userJobj = new JSONObject(jObject.getString("message"));
                    // All eight fields must be present. phone, gender and locale are optional and
                    // default to empty.
                    if (!userJobj.has("token")
                            || !userJobj.has("uda")
                            || !userJobj.has("id")
                            || !userJobj.has("email")
                            || !userJobj.has("firstname")
                            || !userJobj.has("lastname")
                            || !userJobj.has("type")
                            || !userJobj.has("level")) {

                        isLoggedIn = false;
                        loginResult.putBoolean("success", false);
                        loginResult.putString("errorCode", "156");
                        switchServers(true);

                    } else {
                        currentUser.setUserSessionToken(userJobj.getString("token"));
                        currentUser.setUda(userJobj.getString("uda"));
                        currentUser.setInternalId(Integer.valueOf(userJobj.getString("id")));
                        currentUser.setEmail(userJobj.getString("email"));
                        currentUser.setFirstName(userJobj.getString("firstname"));
                        currentUser.setLastName(userJobj.getString("lastname"));
                        currentUser.setType(userJobj.getString("type"));
                        currentUser.setLevel(Integer.valueOf(userJobj.getString("level")));
                        currentUser.setPhone(userJobj.has("phone") ? userJobj.getString("phone") : "");
                        currentUser.setGender(userJobj.has("gender") ? userJobj.getString("gender") : "");
                        currentUser.setLocale(userJobj.has("locale") ? userJobj.getString("locale") : "");

                        Tlog.d(TAG, "TOKEN received, Uda=" + currentUser.getUda());
                        loginResult.putBoolean("success", true);
                        loginResult.putString("userSessionToken", currentUser.getUserSessionToken());

                        // appUpdate and appVer come from message.application.handle and
                        // message.application.version. A missing one throws into the 157 path
                        // after currentUser has already been filled.
                        loginResult.putString("appUpdate", new JSONObject(jObject.getString("message")).getJSONObject("application").getString("handle"));
                        loginResult.putString("appVer", new JSONObject(jObject.getString("message")).getJSONObject("application").getString("version"));
                        loginResult.putBoolean("tcvalid", Boolean.valueOf(new JSONObject(jObject.getString("message")).getString("tcvalid")));

                        saveAppState();

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        sdf.format(new java.util.Date());
                    }
                } catch (JSONException e) {
                    Tlog.e(TAG, "ERROR Exception :" + e.getMessage(), e);

                    isLoggedIn = false;
                    loginResult.putBoolean("success", false);
                    loginResult.putString("errorCode", "157");
                    switchServers(true);

                }

            } else {
                isLoggedIn = false;
                loginResult.putBoolean("success", false);

                loginResult.putString("errorCode", parseJsonResponse(serverResponse.getString("response")).getString("errorCode"));
                loginResult.putString("innerJsonString", serverResponse.getString("response"));
                // For USRAUTH5971, extraJson carries the contact type and value from the reply's
                // contact object.
                if (loginResult.getString("errorCode").equalsIgnoreCase(
                        "USRAUTH5971")) {
                    try {
                        //extra json with the contact type and value
                        JSONObject extra = new JSONObject();
                        JSONObject contact = new JSONObject();
                        contact.put("contactType", new JSONObject(new JSONObject(serverResponse.getString("response")).getString("contact")).getString("type"));
                        contact.put("contactValue", new JSONObject(new JSONObject(serverResponse.getString("response")).getString("contact")).getString("value"));
                        extra.put("contact", contact);
                        loginResult.putString("extraJson", extra.toString());
                    } catch (JSONException e) {
                        Tlog.e(TAG, null, e);
                    }
                }
            }
        } else {
            isLoggedIn = false;
            loginResult.putBoolean("success", false);
            loginResult.putString("errorCode", "neterror");
        }

        return loginResult;

    }

    /**
     * Builds the client only once; a later server change reaches it only through setServer.
     */
    private void setupSocket() {
        if (socketClientConnection == null) {
            socketClientConnection = new SocketClient(this, NetAccess.extractAddressFromUrl(this.currentApiServerUrl), Constants.POOL_SERVER_PORT, sockConEvent);
        }
    }

    /**
     * Type 1 polls the message queue over the socket and type 3 asks for the request status over
     * the socket; both return "" because their answers are not read here. Type 4 does the HTTP
     * lookup and returns its body. Types 3 and 4 use newService's id, so newService must be set.
     */
    private String doSocketPingRequest(int type, int requestContext) {

        Bundle serverResponse = new Bundle();
        serverResponse.putBoolean("success", false);
        serverResponse.putString("response", "");
        switch (type) {
            case 1:
                queryMQForMsg();
                break;

            case 3:
                //asume que tem newService com outros dados
                requestServiceRequestDetailsSocket(newService.getServiceRequestid(), (byte) requestContext);

                break;
            case 4:
                //asume que tem newService com outros dados
                serverResponse = requestServiceRequestDetails(newService.getServiceRequestid());
                break;
        }
        return serverResponse.getString("response");
    }

    /**
     * Message ping with opcode OP_AUTO_PING. Any failure, including a uda that is not an integer,
     * reports ping failure to the UI.
     */
    private void queryMQForMsg() {
        double defLatitude=Constants.LISBON_DEFAULT_CENTER_LAT,defLongitude=Constants.LISBON_DEFAULT_CENTER_LON ;
        Tlog.d(TAG, "PINGING WITH USER ID = " + currentUser.getUda()
                + " lat= " + (currentLocation == null ? String.valueOf(defLatitude) : String.valueOf(currentLocation.getLatitude()))
                + " lon= " + (currentLocation == null ? String.valueOf(defLongitude) : String.valueOf(currentLocation.getLongitude()))
        );

        try {
            setupSocket();
            try {
                // 22-byte layout: byte 0 status, bytes 1-4 uda, 5-12 latitude, 13-20 longitude.
                // Byte 21 stays zero.
                byte[] binMsg = new byte[22];
                Tlog.w(TAG, "Taxi Status value =" + getTaxiStatusValue());
                binMsg[0] = getTaxiStatusValue();
                ByteBuffer.wrap(binMsg, 1, 4).putInt(new Integer(currentUser.getUda()).intValue());

                ByteBuffer.wrap(binMsg, 5, 8).putDouble(currentLocation != null ? currentLocation.getLatitude() : defLatitude);
                ByteBuffer.wrap(binMsg, 13, 8).putDouble(currentLocation != null ? currentLocation.getLongitude() : defLongitude);
                socketClientConnection.sendMessageToServer(SocketClient.OP_AUTO_PING, binMsg);
            } catch (CommException e) {
                Tlog.e(TAG, "SOCKET PING ERROR!, CONTACTING REFEREE...");
                sendPingSuccessToUi(false);
                switchServers(true);
            }
        } catch (Exception e) {
            Tlog.e(TAG, "CommException Place 1.6, Error ", e);
            Tlog.e(TAG, "SOCKET PING PARSE ERROR!, CONTACTING REFEREE...");
            sendPingSuccessToUi(false);
            switchServers(true);
        }


    }

    /**
     * HTTP lookup of a request by id. Returns null when the send throws.
     */
    private Bundle requestServiceRequestDetails(String servRequestId) {
        Bundle serverResponse = new Bundle();

        try {
            JSONObject messageObject = new JSONObject();//prep the json message
            JSONObject query = new JSONObject().put("id", servRequestId);
            messageObject.put("query", query);

            Tlog.d(TAG, "Asking service request status:  " + messageObject.toString());
            try {
                serverResponse = sendMessageToServer(new ServerRequest("/services/request/", messageObject.toString(), true, 3, 5000, 5000));
            } catch (Exception e1) {
                Tlog.e(TAG, "Exception in requestServiceRequestDetails :  ", e1);
                serverResponse = null;
            }
        } catch (JSONException je) {
            Tlog.e(TAG, "JSONException in requestServiceRequestDetails", je);
            serverResponse.putBoolean("success", false);
            serverResponse.putString("response", "");
        }

        return serverResponse;
    }

    private void requestServiceRequestDetailsSocket(String servRequestId, byte requestContext) {


        try {
            setupSocket();
            try {

                // One byte of context followed by the id bytes. The array is sized for one byte
                // per character, so an id whose default encoding is longer overflows and lands in
                // the outer catch.
                byte[] binMsg = new byte[servRequestId.length() + 1];
                ByteBuffer buf = ByteBuffer.wrap(binMsg);
                buf.put(requestContext);
                buf.put(servRequestId.getBytes());

                Tlog.w(TAG, "sending this message:" + new String(buf.array()) + " " + new String(binMsg) + " " + binMsg[0] + " size=" + binMsg.length);

                socketClientConnection.sendMessageToServer(SocketClient.OP_SREQ_STATUS_PING, buf.array());
            } catch (CommException e) {
                Tlog.e(TAG, "SOCKET PING ERROR!, CONTACTING REFEREE...");
                sendPingSuccessToUi(false);
                switchServers(true);
            }
        } catch (Exception e) {
            Tlog.e(TAG, "CommException Place 1.6, Error ", e);
            Tlog.e(TAG, "SOCKET PING PARSE ERROR!, CONTACTING REFEREE...");
            sendPingSuccessToUi(false);
            switchServers(true);
        }


    }


    /*sets all the user data from last time*/
    private void loadAppState() {
        // Restores every persisted field. Missing keys fall back to defaults, busySubState to 75,
        // and the user, vehicle and request to objects built from "{}". It ends by applying the
        // state through setGlobalUIAppState, which sends it to the server, reschedules the pings
        // and saves. Any exception resets to the logged-out state.
        Tlog.d(TAG, "LOADAPPSTATE CALLED");
        try {
    /* ################### load user and app state ############## */
            //userdata
            isLoggedIn = globalAppState.getBoolean("isLoggedIn", false);
            isOnService = globalAppState.getBoolean("isOnService", false);
            isOnWork = globalAppState.getBoolean("isOnWork", false);
            isParked = globalAppState.getBoolean("isParked", false);
            dailyReportActive = globalAppState.getBoolean("dailyreportactive", false);
            galrefenCredits = globalAppState.getString("galrefenCredits", "");
            isNetLocationProvEnabled = globalAppState.getBoolean("isNetLProvEn", false);
            busySubState = globalAppState.getInt("busySubState", 75);
            currentApiServerUrl = globalAppState.getString("currentApiServerUrl", "https://api.service.example");
            currentUser = new User(globalAppState.getString("currentUserJsonString", "{}"));
            selectedVehicle = new Vehicle(globalAppState.getString("selectedVehicleJsonString", "{}"));
            if (currentLocation == null) {
                currentLocation = new Location("provider");
            }
            // Coordinates are stored as ints at the MapUtils scale and divided by 1E6 here, so a
            // stored 41150000 reads back as 41.15.
            currentLocation.setLatitude((globalAppState.getInt("currentLocationLat",
                    MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LAT)) / 1E6));

            currentLocation.setLongitude((globalAppState.getInt("currentLocationLon",
                    MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LON)) / 1E6));

            currentLocation.setAccuracy(globalAppState.getFloat("currentLocAccuracy", 0));
            currentLocation.setBearing(globalAppState.getFloat("currentLocBearing", 0));

            if (lastPinggedLocation == null) {
                lastPinggedLocation = new Location("provider");
            }
            lastPinggedLocation.setLatitude((globalAppState.getInt("lastPinggedLocationLat",
                    MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LAT)) / 1E6));
            lastPinggedLocation.setLongitude((globalAppState.getInt("lastPinggedLocationLon",
                    MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LON)) / 1E6));

            Tlog.w(TAG, "got currentlocation load=" + currentLocation.getLatitude() + " " + currentLocation.getLongitude());
            //serviceData
            dummyServRequestId = globalAppState.getString("dummyServRequestId", "");
            dummyServReqStartStatus = globalAppState.getInt("dummyServReqStartStatus", 1400);
            dummyServRequestOrderId = globalAppState.getString("dummyServRequestOrderId", "");
            dummyServiceInternalId = globalAppState.getString("dummyServiceInternalId", "");

            dailyReportId = globalAppState.getString("dailyReportId", "");

            newService = new ServiceRequest(globalAppState.getString("serviceReqJson", "{}"));
            setGlobalUIAppState(isOnWork, isOnService, isParked, busySubState, false, true, dummyServReqStartStatus);

            /* ################### end of load user and app state ############## */


            Tlog.d(TAG, "LOADED SAVED APP STATE FROM SHARED PREFERENCES");
        } catch (Exception e) {
            Tlog.e(TAG, "Error Loading app state: ", e);
            resetAppState(false);
        }
    }


	/**
	 * Rewrites the whole state file. It is cleared first, so keys written elsewhere, such as
	 * cleanServiceShutdownFlag, disappear, and the user, vehicle and request keys are written only
	 * when those objects exist. Each put is committed on its own.
	 */
	private void saveAppState() {

		Tlog.d(TAG, "SAVEAPPSTATE CALLED");
		globalAppState.edit().clear().commit();
		globalAppState.edit().putString("currentApiServerUrl", currentApiServerUrl).commit();
		globalAppState.edit().putBoolean("isLoggedIn", isLoggedIn).commit();
		globalAppState.edit().putBoolean("isOnService", isOnService).commit();
		globalAppState.edit().putBoolean("isOnWork", isOnWork).commit();
		globalAppState.edit().putBoolean("isParked", isParked).commit();
		globalAppState.edit().putBoolean("isNetLProvEn", isNetLocationProvEnabled).commit();
		globalAppState.edit().putInt("busySubState", busySubState).commit();
		globalAppState.edit().putInt("dummyServReqStartStatus", dummyServReqStartStatus).commit();
		globalAppState.edit().putString("dummyServRequestId", dummyServRequestId).commit();	
		globalAppState.edit().putString("dummyServRequestOrderId", dummyServRequestOrderId).commit();
		globalAppState.edit().putString("dummyServiceInternalId", dummyServiceInternalId).commit();
		globalAppState.edit().putString("dailyReportId", dailyReportId).commit();	
		globalAppState.edit().putString("galrefenCredits", galrefenCredits).commit();

		if (currentUser!=null) {
			globalAppState.edit().putString("currentUserJsonString", currentUser.toJson().toString()).commit();
		}

		if (selectedVehicle!=null) {
			globalAppState.edit().putString("selectedVehicleJsonString", selectedVehicle.toJson().toString()).commit();
			globalAppState.edit().putBoolean("dailyreportactive", selectedVehicle.getDailyReportActive()).commit();
		}

		if (newService!=null) {
			globalAppState.edit().putString("serviceReqJson", newService.toJson().toString()).commit();
		}	

		// Save current location
		globalAppState.edit().putInt("currentLocationLat",
				( (currentLocation==null) ? MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LAT) : MapUtils.doubleToIntCoordinate(currentLocation.getLatitude())   )).commit();

		globalAppState.edit().putInt("currentLocationLon",
				( (currentLocation==null) ? MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LON) : MapUtils.doubleToIntCoordinate(currentLocation.getLongitude())   )).commit();

		globalAppState.edit().putFloat("currentLocAccuracy",
				( (currentLocation==null) ? 0 : (currentLocation.hasAccuracy() ? currentLocation.getAccuracy() : 0)   )).commit();

		globalAppState.edit().putFloat("currentLocBearing",
				( (currentLocation==null) ? 0 : (currentLocation.hasBearing() ? currentLocation.getBearing() : 0)   )).commit();

		globalAppState.edit().putString("dummyServRequestId", dummyServRequestId).commit();

		// Save last pinged location
		globalAppState.edit().putInt("lastPinggedLocationLat",
				( (lastPinggedLocation==null) ? MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LAT) : MapUtils.doubleToIntCoordinate(lastPinggedLocation.getLatitude())   )).commit();

		globalAppState.edit().putInt("lastPinggedLocationLon",
				( (lastPinggedLocation==null) ? MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LON) : MapUtils.doubleToIntCoordinate(lastPinggedLocation.getLongitude())   )).commit();

	}


	//////////////////////////////////////
	// Send Rating
	//////////////////////////////////////
	private void sendRating(final int rating, final String comment, final String uda, final String serviceInternalId) {

		// Posts a SERVICES rating from the current user to uda for the internal service id, with
		// an empty text when comment is empty. One attempt is made and the answer is ignored.
		// comment must not be null.
		Tlog.d(TAG,"GOT REQUEST TO RATE TRIP = "+rating+" Comment="+comment+" UDA="+uda+" ServIntId="+serviceInternalId);
		// Send the message to server on a background thread
		(new Thread( new Runnable() {	
			public void run(){
				JSONObject msgTx = new JSONObject();		
				JSONObject jsonFields = new JSONObject();
				JSONObject jsonDetails = new JSONObject();
				try {				
					jsonFields.put("sourceuid", currentUser.getUda());
					jsonFields.put("targetuid", uda);
					jsonDetails.put("type", "SERVICES");	
					jsonDetails.put("id", serviceInternalId);
					jsonDetails.put("value", String.valueOf(rating));
					jsonDetails.put("text", comment.length()==0 ? (""):(comment));
					jsonFields.put("detail", jsonDetails);					
					msgTx.put("fields", jsonFields);
				} catch (Exception e) {
					Tlog.w(TAG, "Error building message for rating.",e);
				}
				Tlog.d(TAG,"***SENDING RATING TO SERVER = "+msgTx);
				try { sendMessageToServer ( new ServerRequest("/ratings/manage/", msgTx.toString(),true,0,5000,10000)); }
				catch (Exception e) { Tlog.w(TAG, "Error sending message for rating.",e); }		
			}
		} ) ).start();	
	}


	// Returns 1 if the passenger acknowledged the driver's cancelation, 0 if the payment went on or was refused, 2 otherwise
	private int sendDriverCancelPayAckRequest(String usersPaymentId) {		
		// Starts at 2, so a failed transport, a server error, or a reply without
		// driver_cancel_status keeps the caller polling.
		int returnvalue=2;
		JSONObject msgTx=new JSONObject();
		JSONObject jsonq=new JSONObject();
		Bundle answer=new Bundle();	
		try {			
			jsonq.put("users_payment_id", usersPaymentId);			
			msgTx.put("query",jsonq);
		} catch (Exception e) {}
		answer= sendMessageToServer ( new ServerRequest("/users/payment/", msgTx.toString(),true,10,5000,5000)); 	
		if (answer.getBoolean("success") && parseJsonResponse(answer.getString("response")).getBoolean("success")) {
			try {
				JSONObject msgRx=new JSONObject(answer.getString("response"));
				if (msgRx.getJSONObject("message").getString("driver_cancel_status").equalsIgnoreCase("PAX_ACK") || msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("NEGOTIATING_PAY_DRIVER_CANCEL_ACK")	) {
					// PAX ACK! So we can procceed.
					returnvalue=1;					
				} else if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("WAITING_PAYMENT") || msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("PAYMENT_SUCCESS") || msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("NEGOTIATING_PAY_REFUSED")	) {
					// Cancelation not acknowledged, so we can't procceed.
					returnvalue=0;
				} else {
					// Unknown status received.
					returnvalue=2;
				}
			} catch (JSONException e) {								
				returnvalue=2;
			}						
		} else {
			returnvalue=2;
		}
		return returnvalue;
	}

	/**
	 * Marks the payment DRIVER_CANCELED. Returns true only when the server reports success.
	 */
	private boolean sendDriverCancelPayRequest(String usersPaymentId) {		
		boolean returnvalue=true;
		JSONObject msgTx=new JSONObject();
		JSONObject jsonq=new JSONObject();
		Bundle answer=new Bundle();	
		try {			
			jsonq.put("id", usersPaymentId);			
			msgTx.put("query",jsonq);
			jsonq=new JSONObject();			
			jsonq.put("driver_cancel_status", "DRIVER_CANCELED");
			msgTx.put("fields",jsonq);

		} catch (Exception e) {}
		answer= sendMessageToServer ( new ServerRequest("/users/payment/manage/", msgTx.toString(),true,10,5000,5000)); 	
		if (answer.getBoolean("success") && parseJsonResponse(answer.getString("response")).getBoolean("success")) {
			returnvalue=true;			
		} else {
			returnvalue=false;
		}
		return returnvalue;
	}


	/**
	 * Creates a request targeted at this driver with status ACCEPTED and placeholder NA addresses,
	 * starting at the current or default position. A WAITING or ACCEPTED reply gives success with
	 * the new id in serviceString. Failures set errorString to FINISHED_UNAVAILABLE, the server's
	 * code (SR0231, SR0048 or another), a parse error or neterror.
	 */
	private Bundle sendNewDummyServiceRequestToServer() {
		Bundle returnBundle = new Bundle();
		
		JSONObject msgTx=new JSONObject();
		JSONObject jsonq=new JSONObject();
		
		Bundle answer=new Bundle();
		try {
			
			jsonq.put("targetuda", currentUser.getUda());
			jsonq.put("uda", "10");
			jsonq.put("originaddressname", "NA");
			jsonq.put("originaddressnumber", "NA");
			jsonq.put("originaddresscity", "NA");
			jsonq.put("originaddressstate", "NA");
			jsonq.put("originaddresszipcode", "NA");
			jsonq.put("originobs", "");
			jsonq.put("destinationaddressname", "NA");
			jsonq.put("destinationaddressnumber", "NA");
			jsonq.put("destinationaddresscity", "NA");
			jsonq.put("destinationaddressstate", "NA");
			jsonq.put("destinationaddresszipcode", "NA");
			jsonq.put("distance", "1");
			jsonq.put("timing", "1");
			jsonq.put("quote", "1");
			jsonq.put("status", "ACCEPTED");
			jsonq.put("originlat",
					(currentLocation!=null?
							String.valueOf(currentLocation.getLatitude()):
								String.valueOf(MapUtils.getDefaultLocation().getLatitude())
							)
					);		
			jsonq.put("originlon", 
					(currentLocation!=null?
							String.valueOf(currentLocation.getLongitude()):
								String.valueOf(MapUtils.getDefaultLocation().getLongitude())
							)				
					);
			jsonq.put("destinationlat", "1");
			jsonq.put("destinationlon", "1");
			jsonq.put("destinationobs", "");
			jsonq.put("lat", (currentLocation!=null?
					currentLocation.getLatitude()+"":
						MapUtils.getDefaultLocation().getLatitude()+"")
			);
			jsonq.put("lon", (currentLocation!=null?
					currentLocation.getLongitude()+"":
						MapUtils.getDefaultLocation().getLongitude()+"")				
				);
			
			msgTx.put("fields",jsonq);
			
			Tlog.d(TAG,"Sending DUMMY service request: "+msgTx.toString());					
			
			answer= sendMessageToServer ( new ServerRequest("/services/request/", 
					msgTx.toString(),
					true,
					3,5000,10000)); 
			
		} catch (JSONException je) {
			returnBundle.putBoolean("success", false);
            returnBundle.putString("errorString", je.toString());
			return returnBundle;
		}		
		
		if (answer.getBoolean("success")) {
			Tlog.d(TAG," GOT THIS RESPONSE "+answer.getString("response"));
			
			if (parseJsonResponse(answer.getString("response")).getBoolean("success")) {
				Tlog.d(TAG,"Got DUMMY Service Request Response: "+answer.getString("response"));
				// Server accepted the dummy service request.
				try {
					JSONObject msgRx = new JSONObject(answer.getString("response"));
					if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("WAITING") || msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("ACCEPTED")) {
						Tlog.d(TAG,"Got DUMMY Service Request ID "+msgRx.getJSONObject("message").getString("id"));
						// Return a bundle with information that the service has been accepted
						returnBundle.putBoolean("success", true);
						returnBundle.putString("serviceRequest", msgRx.getJSONObject("message").toString());
						returnBundle.putString("serviceString", msgRx.getJSONObject("message").getString("id"));
						return returnBundle;																
					} else	if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("FINISHED_UNAVAILABLE")) {
						returnBundle.putBoolean("success", false);
		                returnBundle.putString("errorString", "FINISHED_UNAVAILABLE");
						return returnBundle;
					}else {
						returnBundle.putBoolean("success", false);
		                returnBundle.putString("errorString", "UNKNOWN STATUS RECEIVED FROM SERVER!");
						return returnBundle;
					}
				} catch (JSONException e) {
					returnBundle.putBoolean("success", false);
	                returnBundle.putString("errorString", e.toString());
					return returnBundle;
				}
			} else {
				if (parseJsonResponse(answer.getString("response")).getString("errorCode").equalsIgnoreCase("SR0231")) {
					//Server doesn't have any driver that can take this service!
					Tlog.d(TAG,"DUMMY SERVICE REQUEST ERROR NO TAXIS COULD BE FOUND!");
					returnBundle.putBoolean("success", false);
					returnBundle.putString("errorString", parseJsonResponse(answer.getString("response")).getString("errorCode"));
					return returnBundle;
				} else if (parseJsonResponse(answer.getString("response")).getString("errorCode").equalsIgnoreCase("SR0048")) {
					Tlog.d(TAG,"DUMMY SERVICE REQUEST ERROR NO SERVICE IN THIS LOCATION!");
					returnBundle.putBoolean("success", false);
					returnBundle.putString("errorString", parseJsonResponse(answer.getString("response")).getString("errorCode"));
					return returnBundle;					
				}				
				else {
					Tlog.d(TAG,"GOT RESPONSE WITH ERROR:"+answer.getString("response"));
					try {													
						JSONObject msgRx = new JSONObject(answer.getString("response"));							
						returnBundle.putBoolean("success", false);
						returnBundle.putString("errorString", msgRx.getString("error"));
						return returnBundle;
					} catch (Exception e) {
						returnBundle.putBoolean("success", false);
						returnBundle.putString("errorString", e.toString());
						return returnBundle;
					}
				}				
			}
		}else {				
			returnBundle.putBoolean("success", false);
			returnBundle.putString("errorString", "neterror");
			return returnBundle;				
		}				
	}

	/**
	 * Writes only the position keys without clearing the file, so the other keys survive, unlike
	 * with saveAppState.
	 */
	private void saveCurrentLocation() {	
		try {
		globalAppState.edit().putInt("currentLocationLat",
				( (currentLocation==null) ? MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LAT) : MapUtils.doubleToIntCoordinate(currentLocation.getLatitude())   )).commit();

		globalAppState.edit().putInt("currentLocationLon",
				( (currentLocation==null) ? MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LON) : MapUtils.doubleToIntCoordinate(currentLocation.getLongitude())   )).commit();

		globalAppState.edit().putFloat("currentLocAccuracy",
				( (currentLocation==null) ? 0 : (currentLocation.hasAccuracy() ? currentLocation.getAccuracy() : 0)   )).commit();

		globalAppState.edit().putFloat("currentLocBearing",
				( (currentLocation==null) ? 0 : (currentLocation.hasBearing() ? currentLocation.getBearing() : 0)   )).commit();
		} catch (Exception e) {}
	}
	
	/**
	 * Writes only the two last-pinged keys, leaving the rest of the file as it is.
	 */
	private void saveLastPinggedLocation() {
		try {
		globalAppState.edit().putInt("lastPinggedLocationLat",
				( (lastPinggedLocation==null) ? MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LAT) : MapUtils.doubleToIntCoordinate(lastPinggedLocation.getLatitude())   )).commit();

		globalAppState.edit().putInt("lastPinggedLocationLon",
				( (lastPinggedLocation==null) ? MapUtils.doubleToIntCoordinate(Constants.LISBON_DEFAULT_CENTER_LON) : MapUtils.doubleToIntCoordinate(lastPinggedLocation.getLongitude())   )).commit();
		} catch (Exception e) {}
	}
	

	/**
	 * Synchronized because the flag is written by socket callbacks and read by pool threads.
	 */
	private synchronized  boolean getIsSocketConnected() {
		return isSocketConnected;
	}

	private synchronized  void setIsSocketConnected(boolean isSockCon) {
		isSocketConnected = isSockCon;
	}

	///////////////////////////	
	// callServiceStatusChange methods	
	///////////////////////////	

	private class callServiceAcceptStatusReportTask extends AsyncTask<String, String, String> {

		/**
		 * The task reports the driver's accept or decline of a proposal to the server. The
		 * notification is removed before the call. The background step turns the server's answer
		 * into a result code (ok, a server code, otherTaxiGotItFirst, JSONERROR or unknownError),
		 * and the UI step reports it as 155.
		 */
		boolean driverAccepted=false;

		@Override 
		protected void onPreExecute() {
			cancelNotification(1);
		}

		@Override
		protected String doInBackground(String... args) {			
			// Only "1" counts as acceptance; any other value declines.
			driverAccepted = (args[0].equalsIgnoreCase("1") ? (true):(false));
			// args[0]: "1" = driver accepted; args[1]: service request id
			try {
				Tlog.d(TAG,"Reporting driver response to server... About Service Request "+args[1]+
						" VehicleSession:"+selectedVehicle.getVehicleSessionId()+
						" Driver Response="+(args[0].equalsIgnoreCase("1") ? ("ACCEPTED"):("FINISHED_PROVIDER") ));				
			}
			catch (Exception e) { 
				Tlog.e(TAG,"Error reporting driver acceptance:",e);
			}

			String response = changeStatusOfrequest("/services/request/vehicles/manage/", 
					(args[0].equalsIgnoreCase("1") ? ("ACCEPTED"):("FINISHED_PROVIDER"))			
					, args[1], selectedVehicle.getVehicleSessionId());
			
			Tlog.d(TAG,"Got server response to ACCEPT/DENY SERVICE: "+response+"\n parsed="+parseJsonResponse(response));
			String resultCode="ok";
			try {
				Bundle jsonResp = parseJsonResponse(response);
				
				// On accept, the order id and internal id come from message.order; non-numeric
				// values end with unknownError.
				if	  (jsonResp.getBoolean("success")) {			
					JSONObject msgRx = new JSONObject(response);
					if (driverAccepted) {
						try {
							newService.setOrderId(Integer.parseInt(msgRx.getJSONObject("message").getJSONObject("order").getString("id")));
							newService.setServiceInternalId(Integer.parseInt(msgRx.getJSONObject("message").getJSONObject("order").getString("service_id")));
						} catch (Exception e) {
							return "unknownError";
						}
						Tlog.d(TAG,"Got orderId= "+newService.getOrderId()+" AND servicedbid="+newService.getServiceInternalId());
					} else {
						resultCode="ok";
					}
				} else {
					if	  (jsonResp.getString("errorCode").equalsIgnoreCase("SRVM0092"))  { resultCode="SRVM0092";  }
					else if (jsonResp.getString("errorCode").equalsIgnoreCase("SRVM0093"))  { resultCode="SRVM0093";  }
					else if (jsonResp.getString("errorCode").equalsIgnoreCase("SRVM0193"))  { resultCode="SRVM0193";  }					
					else if (jsonResp.getString("errorCode").equalsIgnoreCase("SRVM0091"))  { 						
						// SRVM0091: the request is looked up. The result is ok when the server
						// shows it accepted by this user, with newService's ids filled by the
						// lookup, and otherTaxiGotItFirst when it is in any other state or held by
						// another user.
						Bundle recovResponse = sendRequestServiceOrderInfo(args[1],false);
						if (recovResponse!=null) {
							try {
								if (recovResponse.getBoolean("success")) {								
									if (recovResponse.getString("serviceReqStatus").equalsIgnoreCase("accepted") && recovResponse.getString("targetUda").equalsIgnoreCase(currentUser.getUda())) {
										try {
											Tlog.d(TAG,"RECOVERED SERVICE Got orderId= "+newService.getOrderId()+" AND servicedbid="+newService.getServiceInternalId());
											resultCode="ok";
										} catch (Exception e) {
											Tlog.e(TAG,"Error recovering Service:",e);
											resultCode="unknownError";
										}
									} else {
										resultCode="otherTaxiGotItFirst";
									}
								} else {
									resultCode="SRVM0091";
								}
							} catch (Exception e) {
								Tlog.e(TAG,"Error on callServiceAcceptStatusReportTask:",e);
								resultCode="SRVM0091";
							}
						} else {
							resultCode="SRVM0091";
						}
					} else if (jsonResp.getString("errorCode").equalsIgnoreCase("SRVM0140")) {
						resultCode="SRVM0140";
					} else {
						resultCode="unknownError";
					}
				}				
			} catch (JSONException e) {
				Tlog.e(TAG,"Error Parsing server response for changeStatusteOfrequest ",e);
				resultCode="JSONERROR";
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(String result) {
			Tlog.d(TAG, "onPostExecute Service Request Try= "+result);					
			Tlog.d(TAG, "Acceptance Intention = "+driverAccepted);
			
			Bundle bu = new Bundle();
			bu.putBoolean("driverAccepted",driverAccepted );
			
			// Any result other than ok resets busySubState. For server or parse errors after an
			// accept, the request is also set to FINISHED_PROVIDER_ERROR, while
			// otherTaxiGotItFirst changes nothing on the server.
			if (result!=null && newService!=null) {
				bu.putString("resultCode", result);
				if (result.equalsIgnoreCase("ok")) {
					bu.putBoolean("valid", true);
					bu.putInt("serviceInternalId", newService.getServiceInternalId());
					bu.putInt("orderid", newService.getOrderId());
				} else {
					bu.putBoolean("valid", false);
					
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
					sdf.format(new Date());
					
					// Not valid = something went bad with the service! So reset the busy sub-state
					busySubState=Constants.BUSY_NONE;

					if (result.equalsIgnoreCase("SRVM0092") || result.equalsIgnoreCase("SRVM0093") || result.equalsIgnoreCase("SRVM0140") || 
							result.equalsIgnoreCase("JSONERROR") || result.equalsIgnoreCase("SRVM0091") || result.equalsIgnoreCase("unknownError") ) {
						if (driverAccepted) {
							try {
								callChangeStatusOfrequest("FINISHED_PROVIDER_ERROR", newService.getServiceRequestid(), null, false);
							}catch (Exception e) {
								Tlog.e(TAG,"Error Reporting FINISHED_PROVIDER_ERROR :",e);
							}
						}
					} else if (result.equalsIgnoreCase("SRVM0193") && driverAccepted) {						
						try {
							callChangeStatusOfrequest("FINISHED_PROVIDER_ERROR", newService.getServiceRequestid(), null, false);
						}catch (Exception e) {
							Tlog.e(TAG,"Error Reporting FINISHED_PROVIDER_ERROR :",e);
						}
					} 
				}		
			} else {
				bu.putBoolean("valid", false);
			}
			
			Tlog.e(TAG,"Sending service acceptance resulto to UI:"+bu.toString());			
			sendMessageToClients(155, bu);			
		}
	}

    /**
     * Runs doLogin off the main thread and answers 230. On USRAUTH0666, another open session, it
     * logs off the session named in the failed reply and logs in again, at most 10 times.
     * USRAUTH0066 reports the server's message as the error code and USRAUTH5971 forwards
     * extraJson. A cancelled login reports nothing.
     */
    private class callLoginTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            Tlog.d(TAG, "Autenticating...");
        }

        @Override
        protected Void doInBackground(String... creds) {
            Bundle loginResult = doLogin(creds[0], creds[1], false);
            Tlog.d(TAG, "LOGIN RESULT: success=" + loginResult.getBoolean("success"));
            try {
                if (!loginRequestCanceled) {
                    if (loginResult.getBoolean("success")) {
                        if (!loginRequestCanceled) {


                            Tlog.d(TAG, "Login SENDING DRIVABLE VEHICLES T UI! LOGIN SUCCESS!");


                            sendDrivableVehiclesToUi(loginResult.getString("userSessionToken"), loginResult.getString("appUpdate"), loginResult.getString("appVer"), loginResult.getBoolean("tcvalid"));
                        } else {
                            Tlog.d(TAG, "Login response not sent to app because user canceled it!");
                        }
                    } else {
                        Tlog.d(TAG, "LOGIN NO SUCCESS!");
                        if (loginResult.getString("errorCode").equalsIgnoreCase("USRAUTH0666")) {
                            int giveup = 10;

                            // another session is open: log it off and retry the login, at most giveup times
                            while (loginResult.getString("errorCode").equalsIgnoreCase("USRAUTH0666") && giveup > 0) {
                                // The session to close is read from message.value of
                                // innerJsonString, the raw failed reply.
                                if (sendLogoffRequestToServer((new JSONObject(loginResult.getString("innerJsonString")).getJSONObject("message").get("value").toString()))) {
                                    loginResult.clear();
                                    loginResult.putAll(doLogin(creds[0], creds[1], false));
                                    if (loginResult.getBoolean("success")) {
                                        sendDrivableVehiclesToUi(loginResult.getString("userSessionToken"), loginResult.getString("appUpdate"), loginResult.getString("appVer"), loginResult.getBoolean("tcvalid"));
                                        return null;
                                    } else if (!loginResult.getString("errorCode").equalsIgnoreCase("USRAUTH0666")) {
                                        Tlog.d(TAG, "retry login after logoff failed and error was not another session opened so im giving up logging off other sessions!");
                                        Bundle bu = new Bundle();
                                        bu.putBoolean("success", false);
                                        bu.putBoolean("haveValidCarsToDrive", false);
                                        bu.putString("errorCode", loginResult.getString("errorCode"));
                                        Tlog.d(TAG, "GOT ERROR IN LOGOFF OTHER:" + loginResult.getString("errorCode"));
                                        sendLoginResponseToApp(bu, null);
                                        return null;
                                    }
                                } else {
                                    Bundle bu = new Bundle();
                                    bu.putBoolean("success", false);
                                    bu.putBoolean("haveValidCarsToDrive", false);
                                    bu.putString("errorCode", loginResult.getString("errorCode"));
                                    Tlog.d(TAG, "GOT ERROR IN LOGOFF OTHER:" + loginResult.getString("errorCode"));
                                    sendLoginResponseToApp(bu, null);
                                    return null;
                                }
                                giveup--;
                            }
                        } else if (loginResult.getString("errorCode").equalsIgnoreCase("USRAUTH0066")) {
                            Bundle bu = new Bundle();
                            bu.putBoolean("success", false);
                            bu.putBoolean("haveValidCarsToDrive", false);
                            Tlog.d(TAG, "GOT ERROR CODE:" + new JSONObject(loginResult.getString("innerJsonString")).getString("message"));
                            bu.putString("errorCode", new JSONObject(loginResult.getString("innerJsonString")).getString("message"));
                            sendLoginResponseToApp(bu, null);
                        } else if (loginResult.getString("errorCode").equalsIgnoreCase("USRAUTH5971")) {
                            Bundle bu = new Bundle();
                            bu.putBoolean("success", false);
                            bu.putBoolean("haveValidCarsToDrive", false);
                            bu.putString("errorCode", loginResult.getString("errorCode"));
                            bu.putString("extraJson", loginResult.getString("extraJson"));
                            Tlog.d(TAG, "GOT ERROR CODE:" + loginResult.getString("errorCode"));

                            sendLoginResponseToApp(bu, null);
                        } else {
                            Bundle bu = new Bundle();
                            bu.putBoolean("success", false);
                            bu.putBoolean("haveValidCarsToDrive", false);
                            bu.putString("errorCode", loginResult.getString("errorCode"));
                            Tlog.d(TAG, "GOT ERROR CODE OTHER:" + loginResult.getString("errorCode"));
                            sendLoginResponseToApp(bu, null);
                        }
                    }
                }
            } catch (Exception e) {
                Tlog.e(TAG, "ERROR on callLoginTask ", e);

            }


            return null;
        }

    }


    /**
     * Posts an already built JSON message to /services/request/manage/. The answer is ignored.
     */
    private class endTripPayModeManualAsyncTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            Tlog.d(TAG, "pre exec");
        }

        @Override
        protected Void doInBackground(String... stringURL) {

            sendMessageToServer(new ServerRequest("/services/request/manage/", stringURL[0], true, 3, 5000, 5000));
            return null;
        }

    }

    /**
     * Payment flow: sends the order lines, then the pay request, and success in both means
     * success. In onPostExecute, the first branch only forwards an error code, and the other
     * branch also finishes the request on the server.
     */
    private class callsendPaymentDoneToServerTask extends AsyncTask<String, Void, Bundle> {

        @Override
        protected void onPreExecute() {
            Tlog.d(TAG, "Sending Service End With Payment Done Request to server...");
        }

        @Override
        protected Bundle doInBackground(String... paymentData) {
            Bundle bu = new Bundle();
            DetailedPayment detailedPayment = new DetailedPayment(paymentData[0]);
            localPayType = detailedPayment.getPaymentType(detailedPayment.paymentType);
            if (sendOrderDetailsToServer(detailedPayment)) {


                Bundle buRequestResult = sendPaymentRequestToServer(detailedPayment.getPaymentType(detailedPayment.paymentType), detailedPayment.getUsersPaymentDataId(), detailedPayment);
                if (buRequestResult.containsKey("abortNotify")) {
                    bu.putBoolean("abortNotify", buRequestResult.getBoolean("abortNotify"));
                }
                if (buRequestResult.getBoolean("success")) {

                    if (detailedPayment.getPaymentType(detailedPayment.paymentType) != "CASH" && busySubState != Constants.BUSY_ONPAY_DUMMY_SR) {
                        sendNewNotificationToPax(1130);
                    }
                    bu.putBoolean("success", true);
                } else {
                    bu.putString("errorCode", buRequestResult.getString("errorCode"));
                    bu.putBoolean("success", false);
                }
                return bu;
            } else {
                bu.putBoolean("success", false);
                return bu;
            }

        }

        @Override
        protected void onPostExecute(Bundle result) {

            Bundle bu = new Bundle();
            if (localPayType != "CASH" && busySubState != Constants.BUSY_ONPAY_DUMMY_SR) {
                if ((!result.getBoolean("success")) && result.containsKey("errorCode") && result.getString("errorCode") != null) {
                    bu.putString("errorCode", result.getString("errorCode"));
                }
            } else {
                // This branch stops the generic ping and, on success, posts the position for the
                // request and sets it FINISHED_SERVICE, using the dummy or the real id by
                // sub-state.
                serverGenericMessagePing.cancel(true);
                Tlog.d(TAG, ((result.getBoolean("success")) ? "Payment sent to server successfuly" : "Error sending payment to server!"));

                if (result.getBoolean("success")) {
                    if (result.getBoolean("success") && newService != null) {
                        setServiceRequestChangeMark(newService.getServiceRequestid());
                    }


                    try {
                        JSONObject msgTx = new JSONObject();
                        JSONObject serviceRequest = new JSONObject();
                        if (busySubState == Constants.BUSY_ONPAY_DUMMY_SR) {
                            msgTx.put("query", new JSONObject().put("id", dummyServRequestId));
                        } else {
                            msgTx.put("query", new JSONObject().put("id", newService.getServiceRequestid()));
                        }
                        msgTx.put("fields", new JSONObject().put("status", "FINISHED_SERVICE"));
                        new endTripPayModeManualAsyncTask().execute(msgTx.toString());
                    } catch (Exception Ex) {
                        Ex.printStackTrace();
                    }

                } else {
                    bu.putString("errorCode", result.getString("errorCode"));
                }
            }

            bu.putBoolean("payment_result", result.getBoolean("success"));


            // 350 is sent unless abortNotify is present and true. After a refusal or acceptance,
            // the confirmPay commands send their own 350.
            if (!result.containsKey("abortNotify") || (result.containsKey("abortNotify") && !result.getBoolean("abortNotify"))) {
                sendMessageToClients(350, bu);
            }
        }

    }

    /**
     * One ping run. A message ping first checks the session; without a valid one it stops both
     * pings, reports logoffDetected through 1009 and resets the state. A status ping sends context
     * 30 over the socket.
     */
    class pingTask implements Runnable {

        PingStates state;

        public pingTask(PingStates s) {
            state = s;
        }

        @Override
        public void run() {

            switch (state) {
                case PingingForMessage:
                    // At this point the user might be already logged off

                    if (checkForValidSessionData()) {


                        try {
                            Tlog.w(TAG, "Pinging server message Q!..... taxi state onwork=" + isOnWork + " LocProvider=" + currentLocation.getProvider()
                                    + " location= " + currentLocation.getLatitude() + " " + currentLocation.getLongitude() + " acuracy " + currentLocation.getAccuracy()
                                    + " spd " + currentLocation.getSpeed() * 3600 / 1000 + "km/h " + DateFormat.format("dd-MM-yyyy hh:mm:ss", new Date(currentLocation.getTime()))
                                    + " android time " + DateFormat.format("dd-MM-yyyy hh:mm:ss", new Date(System.currentTimeMillis())));

                        } catch (Exception e) {
                        }

                        doSocketPingRequest(1, 0);
                    } else {
                        Tlog.d(TAG, "LOGOFF DETECTED!");
                        try {
                            serverGenericMessagePing.cancel(false);
                        } catch (Exception e) {
                        }

                        try {
                            serviceRequestStatusPing.cancel(false);
                        } catch (Exception e) {
                        }


                        Bundle bu = new Bundle();
                        bu.putString("context", "session");
                        bu.putString("error", "logoffDetected");
                        sendActionResultToUI(1009, bu);
                        resetAppState(false);

                    }
                    break;
                case PingingForServiceStatus:
                    Tlog.e(TAG, "starting ping SERVICE REQUEST");
                    doSocketPingRequest(3, 30);
                    break;
                default:
                    Tlog.d(TAG, "PING CASE DEFAULT REACHED. ERROR ASSUMED PLEASE CHECK!");
                    break;
            }
        }
    }

    // Switches between fine-only (320) and coarse-and-fine (321) location updates
    // depending on whether the network provider is needed next to gps
    class locationProvdersMonitorTask implements Runnable {

        public locationProvdersMonitorTask() {
        }

        @Override
        public void run() {
            if (currentLocation != null) {
                Tlog.w(TAG, "Provider Monitor running! provider=" + currentLocation.getProvider()
                        + " currentRequestedLocUpdMode = " + currentRequestedLocUpdMode);
                // Only a GPS fix is considered. A fresh one, at most 30 s old, switches mode 321
                // to GPS-only 320 after removing updates, and a stale one switches 320 back to
                // 321. The requests are posted to the main looper because requestLocationUpdates
                // needs a looper thread and this task runs on a pool thread.
                if (currentLocation.getProvider().equalsIgnoreCase("gps")) {
                    if (!checkNetProviderNecessity(currentLocation)) {
                        if (currentRequestedLocUpdMode == 321) {
                            stopReceivingLocationUpdates();
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestLocationUpdatesFromSO(320);
                                }
                            });
                        }
                    } else if (currentRequestedLocUpdMode == 320) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestLocationUpdatesFromSO(321);
                            }
                        });
                    }
                }
            } else {
                Tlog.w(TAG, "Provider=null!");
            }
        }
    }

    /**
     * Dispatches commands from the UI by bare number. Codes without a case go to Handler's default
     * handling.
     */
    class IncomingHandler extends Handler { // Handler of incoming messages from UI apps.

        @Override
        public void handleMessage(Message msg) {

            // Every message, not only code 2, replaces the reply target, so the latest sender
            // receives all later replies.
            replyToMessanger = msg.replyTo;

            switch (msg.what) {

                case 2:
                    replyToMessanger = msg.replyTo;
                    break;
                case 35:
                    Tlog.d(TAG, "Received MSG_SET_GLOBAL_UI_APP_STATE with busystatus = " + msg.getData().getInt("BusySubStatus"));
                    setGlobalUIAppState(msg.getData().getBoolean("onWorkStatus"), msg.getData().getBoolean("onServiceStatus"), msg.getData().getBoolean("onParkStatus"), msg.getData().getInt("BusySubStatus")
                            , msg.getData().getBoolean("requireServerAck"), msg.getData().getBoolean("sendStatusToServer"), msg.getData().getInt("dummyServReqStartStatus"));


                    break;
                case 40:
                    Tlog.d(TAG, "Received MSG_ASK_STATUS");
                    sendGlobalAppStatusToUI();
                    break;
                case 157:
                    cancelService(msg.getData().getInt("reason"), msg.getData().getString("serviceRequest"));
                    break;
                case 150:
                    sendDriverServiceACKtoServer(msg.getData().getInt("accepted"), msg.getData().getString("serviceid"));
                    break;
                case 3100:
                    sendTermsAcceptedState(msg.getData().getString("email"));
                    break;
                case 220:
                    sendLogoffCurrentUser();
                    break;
                case 332:
                    sendUserDetailsToUi();
                    break;
                case 2000:
                    sendShiftStartToServer(msg.getData().getString("serviceCount"), msg.getData().getString("fractions"), msg.getData().getString("km"), msg.getData().getString("supplements"));
                    break;
                case 2200:
                    sendShiftEndToServer(msg.getData().getString("serviceCount"), msg.getData().getString("fractions"), msg.getData().getString("km"), msg.getData().getString("supplements"), msg.getData().getString("gas"), msg.getData().getString("otherExpenses"), msg.getData().getString("galrefen"), msg.getData().getString("otherCredits"), msg.getData().getString("shiftNotes"));
                    break;
                case 225:
                    sendLogoffCurrentUserShiftEnd();
                    break;
                case 2400:
                    getNamePlate();
                    break;
                case 2600:
                    sendGetLastInfo();
                    break;
                case 331:
                    sendLogoffOtherUserAndLoginCurrentOne(msg.getData().getString("sessionToKill"));
                    break;
                case 211:
                    loginRequestCanceled = true;
                    break;
                case 2800:
                    getGalrefenCredits();
                    break;
                // A new User holding the typed credentials; doLogin replaces it again with the
                // server's data.
                case 210:
                    loginRequestCanceled = false;
                    currentUser = new User();        // new user object required on every login!
                    currentUser.setUsername((String) msg.getData().get("user"));
                    currentUser.setPassword((String) msg.getData().get("pass"));

                    new callLoginTask().execute(currentUser.getUsername(), currentUser.getPassword());

                    break;
                case 560:
                    passwordRecovery(msg.getData().getString("email").toString());
                    break;
                case 232:
                    sendUsrPwChangeReqToSvr(msg.getData().getString("newpass"));
                    break;
                case 335:
                    sendRequestForServerAddressUpdate(true);
                    break;
                case 460:
                    startDummySRequest();
                    break;
                case 1800:
                    startDriverCancelPayRequest();
                    break;
                case 490:
                    callChangeStatusOfrequest("FINISHED_PROVIDER_CCANCELED_POC", msg.getData().getString("serviceRequest"), null, false);
                    break;
                case 500:
                    AssignDriverToVehicleRequestToServer(msg.getData().getString("uda"), new Vehicle(msg.getData().getString("selectedVehicle")));
                    break;
                case 250:

                    try {

                        // Before paying a real request, the old users payment id is kept and -3 is
                        // set, which also holds startDriverCancelPayRequest in its wait until the
                        // server assigns a real id.
                        if (busySubState != Constants.BUSY_ONPAY_DUMMY_SR) {
                            previousUsersPaymentId = newService.getUsersPaymentId();
                            newService.setUsersPaymentId(-3);
                        }
                        new callsendPaymentDoneToServerTask().execute(msg.getData().getString("detailedPayment"));

                    } catch (Exception e) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("payment_result", false);
                        sendMessageToClients(350, bundle);
                    }
                    break;
                case 520:
                    sendCurrentUserVehicleInfoToUI();
                    break;
                case 330:
                    Tlog.d(TAG, "Received REQUEST MSG_GET_LAST_KNOWN_LOCATION");
                    sendLastKnownLocationToUI();
                    break;
                case 328:
                    Tlog.d(TAG, "Received REQUEST MSG_GET_CURRENT_LOCATION");
                    sendCurrentLocationToUI();
                    break;
                case 321:
                    Tlog.d(TAG, "Received MSG_GET_COARSE_AND_FINE_LOCATION_UPDATE");
                    requestLocationUpdatesFromSO(321);
                    break;
                case 310:
                    Tlog.d(TAG, "Received MSG_GET_COARSE_LOCATION_UPDATE");
                    requestLocationUpdatesFromSO(310);
                    break;

                case 320:

                    Tlog.d(TAG, "Received MSG_GET_FINE_LOCATION_UPDATE");
                    requestLocationUpdatesFromSO(320);
                    break;
                case 325:
                    stopReceivingLocationUpdates();

                    break;
                // Stores the UI's network-provider flag, which the next location request reads.
                case 540:
                    isNetLocationProvEnabled = msg.getData().getBoolean("isNetLProvEn");
                    saveAppState();
                    break;
                case 600:
                    sendEmailReport();
                    break;
                case 333:
                    Tlog.d(TAG, "Received MSG_GET_DUMMY_SERV_REQ_STATUS");

                    Bundle bu = new Bundle();
                    bu.putInt("dummyServReqStartStatus", dummyServReqStartStatus);
                    sendMessageToClients(334, bu);
                    break;
                case 1020:
                    sendNewNotificationToPax(msg.getData().getInt("notificationType"));
                    break;
                case 4:
                    Tlog.d(TAG, "Received MSG_STOP_SERVICE");
                    // this flag marks that this service was shut down properly
                    globalAppState = getSharedPreferences("GALREFEN_DRIVER_STATE", 0);
                    // The clean-stop flag makes the next onCreate skip the restore, but any
                    // saveAppState before then clears it. The acknowledgement 5 goes out before
                    // stopSelf.
                    globalAppState.edit().putBoolean("cleanServiceShutdownFlag", true).commit();
                    Tlog.d(TAG, "ON DIE CLEANFLAG=" + globalAppState.getBoolean("cleanServiceShutdownFlag", false));

                    sendMessageToClients(5, null);

                    // Now stop the service!
                    stopSelf();
                    break;
                case 270:
                    Tlog.d(TAG, "cheguei commservice MSG_PUT_RATING_SERVICE_REQUEST :");
                    sendRating(msg.getData().getInt("rating"), msg.getData().getString("comment"), msg.getData().getString("uda"), msg.getData().getString("serviceInternalId"));
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }}
