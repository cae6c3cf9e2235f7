package com.galreFen.driver;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.format.DateFormat;
import com.galreFen.driver.entity.payment.DetailedPayment;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.socketClient.SocketClient;
import com.galreFen.driver.util.Tlog;
import java.sql.Date;
import java.util.concurrent.ScheduledFuture;
import org.json.JSONObject;

public class CommService extends IntentService {

    public static String TAG = "DRIVERCommService";
    private Location currentLocation = null;
    private int currentRequestedLocUpdMode = 0;

    private Messenger replyToMessanger = null;
    // Is this taxi at work?
    private boolean isOnWork = false;

    // Is this taxi on service?
    private boolean isOnService = false;

    // Is the network location provider enabled?
    private boolean isNetLocationProvEnabled = false;

    private int busySubState = 75; //current taxi sub status
    private int dummyServReqStartStatus = 1400;
    private boolean loginRequestCanceled = false;

    // user being used by app at any time. Must be null at startup
    private User currentUser = null;

    private ServiceRequest newService = null;
    private String dummyServRequestId = "";

    private SharedPreferences globalAppState = null;

    private SocketClient socketClientConnection = null;

    private ScheduledFuture<?> serverGenericMessagePing = null;
    private ScheduledFuture<?> serviceRequestStatusPing = null;
    private String localPayType = null;
    private int previousUsersPaymentId = -4;

    public enum PingStates {
        PingingForMessage, PingingForServiceStatus
    }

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
                // A login canceled through message 211 gets no reply at all, neither success nor
                // error.
                if (!loginRequestCanceled) {
                    if (loginResult.getBoolean("success")) {
                        // loginRequestCanceled is checked again after doLogin returns, because
                        // message 211 can set it while the blocking login is still running on the
                        // background thread.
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
                                // Logs off the session id found at message.value in
                                // innerJsonString, then retries the login once per pass; the loop
                                // ends after 10 passes, on success, or on any other error code.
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
                                // When the retry still returns USRAUTH0666 the counter drops, so
                                // with giveup = 10 at most ten logoff-and-login rounds run before
                                // the task falls through without telling the UI.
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
                // abortNotify is copied only when the server result carries it, so onPostExecute
                // can tell absent from false.
                if (buRequestResult.containsKey("abortNotify")) {
                    bu.putBoolean("abortNotify", buRequestResult.getBoolean("abortNotify"));
                }
                if (buRequestResult.getBoolean("success")) {

                    // The payment type is compared with != and not equals, so this test is on
                    // object identity with the literal "CASH".
                    if (detailedPayment.getPaymentType(detailedPayment.paymentType) != "CASH" && busySubState != 50) {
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
            // Cash payments and the dummy request (busySubState 50) take the else branch, which
            // stops the message ping and marks the service FINISHED_SERVICE; other payments only
            // report the result.
            if (localPayType != "CASH" && busySubState != 50) {
                if ((!result.getBoolean("success")) && result.containsKey("errorCode") && result.getString("errorCode") != null) {
                    bu.putString("errorCode", result.getString("errorCode"));
                }
            } else {
                // serverGenericMessagePing is dereferenced without a null check, so this branch
                // needs the ping to have been scheduled.
                serverGenericMessagePing.cancel(true);
                Tlog.d(TAG, ((result.getBoolean("success")) ? "Payment sent to server successfuly" : "Error sending payment to server!"));

                if (result.getBoolean("success")) {
                    if (result.getBoolean("success") && newService != null) {
                        setServiceRequestChangeMark(newService.getServiceRequestid());
                    }


                    try {
                        JSONObject msgTx = new JSONObject();
                        JSONObject serviceRequest = new JSONObject();
                        // In sub state 50 the dummy request id is used because newService may not
                        // hold a real request.
                        if (busySubState == 50) {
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


            // The UI gets message 350 unless the payment request explicitly set abortNotify to
            // true.
            if (!result.containsKey("abortNotify") || (result.containsKey("abortNotify") && !result.getBoolean("abortNotify"))) {
                sendMessageToClients(350, bu);
            }
        }

    }

    // Reconnects the socket when it dropped while the taxi is on service
    class sockMonTask implements Runnable {

        public sockMonTask() {
        }

        @Override
        public void run() {
            Tlog.w(TAG, "monitor run - socket connected=" + getIsSocketConnected());
            if (!getIsSocketConnected()) {
                if (isOnService) {
                    Tlog.w(TAG, "monitor run - socket reconnecting");
                    socketClientConnection.connect(true);
                } else {
                    Tlog.w(TAG, "monitor run - socket disconnected but not reconnecting (offservice)");
                }
            }
        }
    }

    class pingTask implements Runnable {

        PingStates state;

        public pingTask(PingStates s) {
            state = s;
        }

        @Override
        public void run() {

            // PingingForMessage also acts as the session watchdog: once the session data is gone
            // it cancels both pings, notifies the UI with 1009 and resets the app state.
            switch (state) {
                case PingingForMessage:
                    // At this point the user might be already logged off

                    if (checkForValidSessionData()) {


                        // The log line dereferences currentLocation, which may still be null; the
                        // empty catch keeps that from stopping the ping.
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
                        // cancel(false) lets a ping already running finish; the try blocks cover
                        // futures that were never scheduled.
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
                    // The service status ping passes 30 as its second argument, where the message
                    // ping passes 0.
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
                // Only a gps fix leads to a mode switch; network fixes leave the requested mode as
                // it is.
                if (currentLocation.getProvider().equalsIgnoreCase("gps")) {
                    if (!checkNetProviderNecessity(currentLocation)) {
                        if (currentRequestedLocUpdMode == 321) {
                            // Stop is called before the switch to 320 so the coarse and fine
                            // listeners are not left running alongside the new request.
                            stopReceivingLocationUpdates();
                            // Location updates are requested from the main looper because this
                            // task runs on another thread.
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

    class IncomingHandler extends Handler { // Handler of incoming messages from UI apps.

        @Override
        public void handleMessage(Message msg) {

            // Every incoming message replaces the reply messenger, so replies always go to the
            // last sender.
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
                    // Only stops the login result being delivered; the request to the server still
                    // completes.
                    loginRequestCanceled = true;
                    break;
                case 2800:
                    getGalrefenCredits();
                    break;
                case 210:
                    loginRequestCanceled = false;
                    // A new User per login keeps credentials from an earlier attempt out of this
                    // one; the cancel flag is cleared at the same time so the new login can
                    // report.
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

                        // Outside the dummy request, the previous payment id is saved and the
                        // current one set to -3 before the payment is sent; a null newService
                        // throws here and the UI gets payment_result false.
                        if (busySubState != 50) {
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
                case 540:
                    // The network provider flag is persisted right away so it outlives a restart
                    // of the service.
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
                    globalAppState.edit().putBoolean("cleanServiceShutdownFlag", true).commit();
                    Tlog.d(TAG, "ON DIE CLEANFLAG=" + globalAppState.getBoolean("cleanServiceShutdownFlag", false));

                    // Clients get message 5 before the service stops itself.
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
    }
}
