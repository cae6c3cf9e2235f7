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
import com.galreFen.driver.R;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.socketClient.ConnectEvent;
import com.galreFen.driver.socketClient.SocketClient;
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

public class CommService extends IntentService {

    public static String TAG = "DRIVERCommService";

    public enum PingStates {
        PingingForMessage, PingingForServiceStatus;
    }

    // Notifications:
    public static final int NOTIFICATION_ID = 1;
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
    public static final int MSG_STOP_SERVICE_ACK 					= 5;
    public static final int MSG_GET_COARSE_LOCATION_UPDATE 			= 310;
    public static final int MSG_GET_LAST_KNOWN_LOCATION 			= 330;
    public static final int MSG_GET_FINE_LOCATION_UPDATE 			= 320;
    public static final int MSG_GET_ONLY_FINE_LOCATION_UPDATE 		= 322;
    public static final int MSG_GET_COARSE_AND_FINE_LOCATION_UPDATE = 321;
    public static final int MSG_GET_NO_MORE_LOCATION_UPDATES 		= 325;
    public static final int MSG_GET_CURRENT_LOCATION 				= 328;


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

    public static final int MSG_SET_GLOBAL_UI_APP_STATE = 35;


    // Messages from Service:
    public static final int MSG_PUT_PING_SUCCES_RESULT 	= 50;
    public static final int MSG_PUT_LOGIN_RESPONSE 		= 230;
    public static final int MSG_PUT_LOCATION 			= 110;
    public static final int MSG_PUT_STATUS 				= 130;
    public static final int MSG_PUT_SERVICE_REQUEST 	= 140;
    public static final int MSG_PUT_SERVICE_DRIVER_RESPONSE 	= 150;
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
    public static final int MSG_PAYMENT_ACTION_RESULT	= 350;
    public static final int MSG_PUT_DRIVER_VEHICLE_BIND_STATUS	= 510;
    public static final int MSG_PUT_NETLOC_PROVIDER 	= 540;
    public static final int MSG_ASSIGN_DRIVER_TO_VEHICLE = 500;
    public static final int MSG_STATE_CHANGE_REQUEST_TO_SERVER_RESULT = 470;
    public static final int MSG_GET_LOGOFF_YESNO_MSG_RESPONSE = 331;

    public static final int ACTION_MESSAGE_WITH_INTENT 		= 1008;
    public static final int ACTION_GENERIC_MESSAGE 			= 1009;
    public static final int MSG_SEND_NOTIFICATION_TO_PAX 	= 1020;


    // Dummy Request:
    public static final int MSG_GET_DUMMY_SERV_REQ_STATUS 	= 333;
    public static final int MSG_PUT_DUMMY_SERV_REQ_STATUS 	= 334;
    public static final int DUMMY_SERV_REQ_START_STATUS_NONE = 1400;
    public static final int DUMMY_SERV_REQ_START_STATUS_REQUESTING = 1500;
    public static final int DUMMY_SERV_REQ_START_STATUS_SUCCESSFUL = 1600;
    public static final int DUMMY_SERV_REQ_START_STATUS_UNSUCCESSFUL = 1700;
    public static final int ACTION_DUMMY_SERVICE_START = 1200;
    public static final int ACTION_DUMMY_SERVICE_STOP = 1300;
    public static final int MSG_GET_DRIVER_DETAILS = 332;

    // Debug Messages:
    public static final int MSG_CHECK_WHERE_SHOULD_I_BE_CONNECTED_TO = 335;

    public static final int MSG_GET_DRIVER_CANCEL_PAY_REQUEST_RESPONSE = 1900;
    public static final int MSG_PUT_DRIVER_CANCEL_PAY_REQUEST = 1800;

    public static final int MSG_SEND_FINISHED_SERVICE_MAIL = 600;

    public static final int MSG_SET_SERV_REQ_STATUS_TO_ERR_PROVIDER = 480;
    public static final int MSG_SET_SERV_REQ_TO_PAX_CANCELED_PROV_ONCALL = 490;
    public static final int MSG_PUT_DUMMY_SERVICE_REQUEST_ACTION = 460;

    public static final int MSG_GET_GALREFEN_CREDITS 	   = 2800;
    public static final int MSG_PUT_GALREFEN_CREDITS 	   = 2900;

    public static final int MSG_PUT_SHIFT_START 	   = 2000;
    public static final int MSG_PUT_SHIFT_START_RESULT = 2100;
    public static final int MSG_PUT_SHIFT_END 		   = 2200;
    public static final int MSG_PUT_SHIFT_END_RESULT   = 2300;

    public static final int MSG_PUT_TERMS_ACCEPTED_STATE = 3100;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private NotificationManager notificationManager = null;


    private LocationManager locationManager = null;
    private Location currentLocation = null; // This is used to recover the last current position.
    private Location lastPinggedLocation = null;

    private int notificationSoundId = -1;

    private int currentRequestedLocUpdMode = 0;


    // Responses to be used by the UI:
    private Messenger replyToMessanger = null;
    private final Messenger messenger = new Messenger(new IncomingHandler());

    private boolean isOnWork = false;
    private boolean isOnService = false;
    private boolean isParked = false;

    private boolean isLoggedIn = false;
    private boolean isNetLocationProvEnabled = false;
    private boolean dailyReportActive = false;

    /**
     * 75 is the busy sub-state restored on login in setLoggedInState.
     */
    private int busySubState = 75;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    private int pingErrorCounter = 0;

    private int dummyServReqStartStatus = DUMMY_SERV_REQ_START_STATUS_NONE;

    private boolean loginRequestCanceled = false;
    private boolean isSocketConnected = false;

    // Shared Variables:
    private User currentUser = null;
    private Vehicle selectedVehicle = null;
    private ServiceRequest newService = null;
    private String dummyServRequestId = "";
    private String dummyServiceInternalId = "";
    private String dummyServRequestOrderId = "";

    private String currentApiServerUrl = null;


    private SharedPreferences globalAppState = null;

    private callServiceAcceptStatusReportTask reportDriverNewServiceAcceptanceToServer = null;
    private ConnectivityManager cman = null;

    private ArrayList<String> vehicleObjJsonStrings = null;

    private SocketClient socketClientConnection = null;


    private boolean recievedNegotiatingPayAcceptedStatus = false;

    /**
     * One pool of 10 threads runs all the scheduled pings, reporters and monitors held in the
     * futures below.
     */
    private ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(10);

    private ScheduledFuture<?> serverGenericMessagePing = null;
    private ScheduledFuture<?> taxiLocationReporter = null;
    private ScheduledFuture<?> socketClientConnectionStateMonitor	= null;
    private ScheduledFuture<?> locationProvidersMonitor = null;
    private ScheduledFuture<?> serviceRequestStatusPing = null;


    private String localPayType = null;
    private String dailyReportId = "";


    /**
     * The value -4 marks that no earlier payment id has been recorded yet.
     */
    private int previousUsersPaymentId = -4;

    private String galrefenCredits = "";

    public CommService() {
        super("DriverCommService");
    }

    public CommService(String name) {
        super(name);
        Tlog.d(TAG, "LocationService.name=" + name);
    }

    private void getNamePlate(){
        Bundle bu = new Bundle();
        // Both getNamePlate and sendCurrentUserVehicleInfoToUI assume currentUser and
        // selectedVehicle are set; only the latter catches the failure when they are not.
        bu.putString("driverName", currentUser.getFirstName() + " " + currentUser.getLastName());
        bu.putString("licensePlate", UIutils.formatLicensePlate(selectedVehicle.getLicenseplate(), getString(R.string.msg_error)));

        sendMessageToClients(MSG_GET_NAME_LICENSEPLATE_RESULT, bu);
    }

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
        Thread requestUpdateThread = new Thread(new Runnable() {
            public void run() {
                switchServers(useKnownServers);
            }
        });
        requestUpdateThread.start();
    }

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
                    // The request goes to the recovery endpoint with 5000 ms values for both
                    // timeouts; a network failure and a server refusal both end as success=false,
                    // but only a server refusal carries the raw response.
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

                // The UI always gets exactly one MSG_RECOVER_PASSWORD_RESPONSE, whatever path was
                // taken above.
                sendMessageToClients(MSG_RECOVER_PASSWORD_RESPONSE, bu);
            }
        });
        recoveryThread.start();
    }

    /**
     * Marks the driver as logged in and on service with busy sub-state 75, and saves that state
     * before reporting it over the socket. A failed socket report is only logged, so the local
     * state stays logged in.
     */
    private void setLoggedInState(){
        isOnService = true;
        busySubState = 75;
        isLoggedIn = true;
        saveAppState();
        try{
            sendTaxiStateToServer_Socket(currentUser.getUda(), selectedVehicle.getId());
        }catch(Exception e){
            Tlog.e(TAG, null, e);
        }
    }

    private void sendTermsAcceptedStateOperation(final String email){
        Thread termsThread = new Thread(new Runnable() {
            public void run() {
                JSONObject msgTx = new JSONObject();
                Bundle bu = new Bundle();
                JSONObject fieldsObject = new JSONObject();
                try{
                    // Function id 100 is sent with the email as its only parameter; the server's
                    // reply is ignored, and a failure is only logged.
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
     * This starts a thread whose only work is to start a second thread in
     * sendTermsAcceptedStateOperation.
     */
    private void sendTermsAcceptedState(final String email){
        Thread termsThread = new Thread(new Runnable() {
            public void run() {
                sendTermsAcceptedStateOperation(email);
            }
        });
        termsThread.start();
    }

    private void startDriverCancelPayRequest(){
        Thread cancelPayThread = new Thread(new Runnable() {
            public void run() {
                // retryCount is incremented on every acknowledgement attempt but is read nowhere.
                int retryCount = 0;
                // Wait until the service request has a payment id.
                while(newService.getUsersPaymentId() < 1)
                {
                    try{
                        Thread.sleep(1000);
                    }catch(Exception e){}
                }

                if(sendDriverCancelPayRequest(String.valueOf(newService.getUsersPaymentId())))
                {
                    sendNewNotificationToPax(NOTIFICATION_DRIVER_CANCEL_PAYMENT);
                    long startTime = System.currentTimeMillis();
                    int cancelAcknowledgeResponse;
                    // Keep asking for the acknowledgement while it is pending, for up to 20 seconds.
                    do{
                        cancelAcknowledgeResponse = sendDriverCancelPayAckRequest(String.valueOf(newService.getUsersPaymentId()));
                        retryCount++;
                    }while(cancelAcknowledgeResponse == 2 && System.currentTimeMillis() - startTime < 20000);

                    // This result reaches the UI only when the initial cancel request succeeded;
                    // if sendDriverCancelPayRequest returns false, no response message is sent at
                    // all.
                    Bundle bu = new Bundle();
                    bu.putInt("driverCancelPayResponse", cancelAcknowledgeResponse);
                    sendMessageToClients(MSG_GET_DRIVER_CANCEL_PAY_REQUEST_RESPONSE, bu);
                }
            }
        });
        cancelPayThread.start();
    }

    private final LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(final Location location) {

            if(location!=null)
            {
                // Logging is inside a try block because it reads speed and bearing from
                // currentLocation, which can still be null before the first accepted fix; a
                // failure here must not stop the update.
                try{
                    Tlog.d(TAG, "(onLocationChanged EXECUTED) GOT NEW LOCATION FROM DEVICE From Provider: "+
                            location.getProvider()+
                            " Location = " + location.getLatitude() +
                            " " + location.getLongitude() +
                            " Accuracy " + location.getAccuracy() +" Speed "+currentLocation.getSpeed()+
                            " Bearing "+currentLocation.getBearing()+" "+DateFormat.format( "dd-MM-yyyy hh:mm:ss", new java.sql.Date(location.getTime())));
                }catch(Exception e){}

                // Only locations that MapUtils.isBetterLocation prefers over currentLocation move
                // on to the server ping and the UI; worse fixes are only logged.
                if(MapUtils.isBetterLocation(location, currentLocation)){

                    pingSvrIfTaxiMoved(location);

                    // While parked, the stored current location and its saved recovery copy stay
                    // fixed, even though the server ping and the UI still receive the new fix.
                    if(!isParked){
                        currentLocation = location;
                        saveCurrentLocation(); // Save recovery location.
                    }
                    // we always send our location to the Front-End
                    sendLocationToUI(location);

                }else
                {
                    // This log also reads currentLocation and has no try around it; it is reached
                    // only after isBetterLocation returned false for a non-null location.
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
            Tlog.d(TAG, "LocationListener.onProviderEnabled");


            // The LocationManager is fetched again on each callback rather than relying on the
            // field being set.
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
            // Updates are requested again only when the provider reports AVAILABLE; the GPS branch
            // is preferred over network whenever both are enabled.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && status ==  LocationProvider.AVAILABLE){
                requestLocationUpdatesFromSO(MSG_GET_FINE_LOCATION_UPDATE);
            }else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && status ==  LocationProvider.AVAILABLE)
            {
                requestLocationUpdatesFromSO(MSG_GET_COARSE_LOCATION_UPDATE);
            }

        }
    };


    /**
     * Periodic task that reconnects the socket only while the driver is on service; while off
     * service it only logs and leaves the socket disconnected.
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

    ConnectEvent sockConEvent = new ConnectEvent(){
        public void onDisconnect() {
            Tlog.w(TAG, "DISCONNECTED isSocketConnected = "+getIsSocketConnected());

            setIsSocketConnected(false);
            // A new monitor is scheduled only when none exists or the previous one was cancelled,
            // so repeated disconnects do not stack several monitors.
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
                        // The monitor first runs 3000 ms after the disconnect and then every 3000
                        // ms until onConnect cancels it.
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

            // After each connect while on service, a one-off ping for messages is started on a new
            // thread instead of on the thread pool.
            if(isOnService==true)
            {
                new Thread(new pingTask(PingStates.PingingForMessage)).start();
            }

            // The monitor may be null if the socket connected without a prior disconnect; the
            // resulting exception is caught and only logged.
            try{
                // cancel(false) lets a reconnect attempt that is already running finish instead of
                // interrupting it.
                socketClientConnectionStateMonitor.cancel(false);
            }catch (Exception e)
            {
                Tlog.e(TAG, "Erro canceling socketClientConnectionStateMonitor with isSocketConnected ="+getIsSocketConnected());

            }


        }
    };

}
