package com.galreFen.driver;

import android.app.IntentService;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.util.MapUtils;
import com.galreFen.driver.util.Tlog;
import java.text.SimpleDateFormat;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the driver side of the server link: app state flags, periodic pings, location updates and
 * the network calls for services, shifts and login, each network call on its own worker thread.
 */
public class CommService extends IntentService {

    public enum PingStates {
        PingingForMessage, PingingForServiceStatus
    }

    public static String TAG = "DRIVERCommService";

    private LocationManager locationManager = null;
    private Location currentLocation = null;
    private int currentRequestedLocUpdMode = 0;

    // Helper Variables for AppState
    private boolean isOnWork = false, isOnService = false, isParked = false, dailyReportActive = false;
    /**
     * Sub-states 75 and 30 are tested in setPingsAccordingToTaxiState; 75 there cancels the single
     * request ping and drops newService.
     */
    private int busySubState = 75;
    private int dummyServReqStartStatus = 1400;

    private boolean loginRequestCanceled = false;
    private User currentUser = null;
    private Vehicle selectedVehicle = null;
    private ServiceRequest newService = null;
    private String dummyServRequestId = "";
    private String dummyServiceInternalId = "";
    private String dummyServRequestOrderId = "";
    /**
     * Both periodic pings run on this pool; each ScheduledFuture is kept so the ping can be
     * cancelled before a new one is scheduled.
     */
    private ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(10);
    private ScheduledFuture<?> serverGenericMessagePing = null;
    private ScheduledFuture<?> serviceRequestStatusPing = null;

    private void startDummySRequest() {
        new Thread(new Runnable() {
            public void run() {
                Bundle bu;
                int trie = 0;
                newService = new ServiceRequest();
                dummyServRequestId = "";
                // Retries at most 11 times (trie 0..10), and only while the taxi stays on work and
                // on service; leaving either state stops the loop after the current try.
                do {
                    bu = sendNewDummyServiceRequestToServer();
                    Tlog.d(TAG, "Trying Dummy Service Request: #" + trie);
                    if (bu.getBoolean("success")) {
                        dummyServRequestId = bu.getString("serviceString");
                        bu = sendRequestServiceOrderInfo(dummyServRequestId, true);
                        if (bu.getBoolean("success")) {
                            // 1600 marks that both the dummy request and its order info were
                            // obtained; it is stored by the saveAppState call that follows.
                            dummyServReqStartStatus = 1600;
                        }
                        saveAppState();

                    } else {
                        // Error code SR0048 from the server ends the retries at once, without the
                        // FREE_MOVING reset and the 5 second wait used for other failures.
                        if (bu.getString("errorString") != null && bu.getString("errorString").equalsIgnoreCase("SR0048")) {
                            break;
                        } else {
                            Tlog.w(TAG, "Error starting dummy, sending free_moving to server before retrying...");
                            // A failed start is followed by reporting FREE_MOVING and waiting 5
                            // seconds, so the next try starts from a free state on the server.
                            sendAppStatusToServer("FREE_MOVING", false);
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException ei) {
                            }
                            Tlog.e(TAG, "Error on Dummy service request");
                        }
                    }
                    trie++;
                } while ((!bu.getBoolean("success") && trie <= 10 && isOnService == true && isOnWork == true));
                saveAppState();
                bu.putString("context", "DummySreqStartResult");
                // The UI reads the outcome from "dummyStartsuccess", taken from the last server
                // response; on an SR0048 break this is false.
                bu.putBoolean("dummyStartsuccess", bu.getBoolean("success"));
                bu.putString("dummyServRequestId", dummyServRequestId);
                bu.putString("dummyServiceInternalId", dummyServiceInternalId);
                // The bundle reaching the UI is the last server response with the dummy ids added,
                // so its other keys depend on which step failed last.
                sendActionResultToUI(1009, bu);
            }
        }).start();
    }

    /**
     * Two-stage lookup: the request id gives status, target uda and the internal id, and the
     * internal id then gives the order id. The returned bundle always has "success"; a failure in
     * stage 1 returns it without the "serviceReqStatus" and "targetUda" filled in.
     */
    private Bundle sendRequestServiceOrderInfo(String serviceRequestid, boolean isDummyServReq) {
        Bundle serverResponse = new Bundle();
        JSONObject messageObject = new JSONObject();
        JSONObject tempJSONOObj = new JSONObject();

        // Defaults so callers can read these keys even when the first network call throws.
        serverResponse.putBoolean("success", false);
        serverResponse.putString("errorString", "");
        serverResponse.putString("serviceReqStatus", "");
        serverResponse.putString("targetUda", "");

        try {
            tempJSONOObj = new JSONObject().put("id", serviceRequestid);
            messageObject.put("query", tempJSONOObj);
            Tlog.d(TAG, "Asking service request status:  " + messageObject.toString());
            serverResponse = sendMessageToServer(new ServerRequest("/services/request/", messageObject.toString(), true, 3, 5000, 5000));

        } catch (Exception e1) {
            Tlog.e(TAG, "Exception in sendRequestServiceOrderInfo :  ", e1);
            return serverResponse;
        }

        // Both the transport result and the "success" flag inside the JSON body must be true
        // before the body is read.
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
                tempJSONOObj = new JSONObject().put("servicerequest_id", serviceInternalId);
                messageObject.put("query", tempJSONOObj);
                // The bundle is reset before stage 2 so stage 1 data does not leak into the result
                // if the second call throws.
                serverResponse.clear();
                serverResponse.putBoolean("success", false);
                serverResponse.putString("errorString", "");
                serverResponse = sendMessageToServer(new ServerRequest("/services/", messageObject.toString(), true, 3, 5000, 5000));
                // Stage 1 status and target uda are copied onto the stage 2 response so the caller
                // gets them in one bundle.
                serverResponse.putString("serviceReqStatus", serviceStatus);
                serverResponse.putString("targetUda", targetUda);
            } catch (Exception e1) {
                Tlog.e(TAG, "Exception in sendRequestServiceOrderInfo stage 2 :  ", e1);
                return serverResponse;
            }

            if (serverResponse.getBoolean("success") && parseJsonResponse(serverResponse.getString("response")).getBoolean("success")) {
                try {
                    sreqJson = new JSONObject(serverResponse.getString("response"));
                    // Dummy requests store ids as strings in fields; real ones store them as ints
                    // on newService, so newService must be non-null on that path.
                    if (isDummyServReq) {
                        // Takes the first service and its first order; an empty array makes this
                        // throw, and the ids are then left as they were.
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
     * Reason 10 and 20 map to server states; other values send nothing. Only an abort (20) also
     * sends the current position to the service manage endpoint.
     */
    private void cancelService(int reasonConstant, String serviceId) {
        Tlog.d(TAG, "APP STATE JUST BEFORE cancelService : ");
        // Called for its logging side effect, to log the app state before and after the change.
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
     * Sends the driver position as lat2/lon2; without a fix the default map location is used
     * instead. On the fix path they are sent as strings, on the default path as numbers.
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
     * Runs on its own thread; when reportResultToUI is true, actionResultReport must be non-null
     * as "success" is written into it.
     */
    private void callChangeStatusOfrequest(final String newSrequestState, final String serviceRequestId, final Bundle actionResultReport, final boolean reportResultToUI) {
        loginRequestCanceled = false;
        new Thread(new Runnable() {
            public void run() {
                String temp = changeStatusOfrequest("/services/request/", newSrequestState, serviceRequestId);
                Tlog.d(TAG, "changeStatusOfrequest Result=" + temp);
                if (reportResultToUI) {
                    // Success means the server now reports the requested state, not just that the
                    // call went through.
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
                    // The server may return "message" as an array or as a single object; the array
                    // form is tried first.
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

        new Thread(new Runnable() {
            public void run() {
                // Works on a copy made through JSON, so later changes to newService do not affect
                // the emails being sent.
                ServiceRequest tempSrec = new ServiceRequest(newService.toJson().toString());
                if (sendEndOfServiceEmailThroughServer(tempSrec, null)) {
                    Tlog.w(TAG, "sendEndOfServiceEmailThroughServer ok");
                } else {
                    Tlog.e(TAG, "sendEndOfServiceEmailThroughServer failed");
                }
                // The second send goes to the cc address from resources and does not depend on the
                // first one succeeding.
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
        // Clears the cancel flag so the login that follows a successful logoff can report to the
        // UI.
        loginRequestCanceled = false;
        new Thread(new Runnable() {
            public void run() {

                if (sendLogoffRequestToServer(session2Kill)) {
                    Tlog.d(TAG, "Logoff ok");
                    callLoginTask login = new callLoginTask();
                    // Logs in again with the stored credentials once the other session is gone;
                    // currentUser must still be set.
                    login.execute(currentUser.getUsername(), currentUser.getPassword());
                } else {
                    Bundle bu = new Bundle();
                    bu.putBoolean("success", false);
                    bu.putBoolean("haveValidCarsToDrive", false);
                    // A failed logoff is reported as a failed login with no cars available.
                    sendLoginResponseToApp(bu, null);
                    Tlog.d(TAG, "Logoff failed");
                }
            }
        }).start();

    }

    /**
     * Context 234 always receives "passChangeResult"; without a current user it is false and
     * nothing is sent to the server.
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
     * Unlike sendLogoffCurrentUser, this reports on context 226, and the app state is reset
     * whether or not the logoff succeeded.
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
                    // The reset follows the UI message, so the UI is told the result before the
                    // state is cleared.
                    resetAppState(false);
                }
            }).start();
        }
    }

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
                    // The reset happens even when the server logoff fails.
                    resetAppState(false);
                }
            }).start();
        }
    }

    private void stopReceivingLocationUpdates() {
        Tlog.w(TAG, "Requesting no more locations from OS");
        try {
            // Errors are ignored, which covers the case where updates were never requested and
            // locationManager is still null.
            locationManager.removeUpdates(locationListener);
        } catch (Exception e) {
        }
    }

    /**
     * Context 2300 reports the shift end result to clients; the start uses 2100.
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


    private void sendGetLastInfo() {
        Thread GetLastInfo = new Thread(new Runnable() {
            public void run() {
                if (sendGetLastInfoOperation()) {
                }
            }
        });
        GetLastInfo.start();
    }

    private void sendShiftRegisterResultToServerResultToUi(boolean result, int messageContext) {
        Bundle toSend = new Bundle();
        toSend.putBoolean("result", result);
        sendMessageToClients(messageContext, toSend);
    }


    /**
     * The vehicle and its daily report flag are saved before the server call, so they persist even
     * if the assignment fails.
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
                    // A cancelled login suppresses the UI result, whatever the server answered.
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

    private void sendNewNotificationToPax(final int notificationtype) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Needs an active newService; a null one throws, and the catch logs it as a
                    // send failure.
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
    private void setGlobalUIAppState(boolean onWorkStatus, boolean onServiceStatus, boolean onParkStatus, int BusySubStatus, final boolean requireServerAck, boolean sendStatusToServer, int dummySReqSStatus) {
        // The flags must be set before the pings are rescheduled, as the schedule is chosen from
        // them.
        this.isOnWork = onWorkStatus;
        this.isOnService = onServiceStatus;
        this.isParked = onParkStatus;
        this.busySubState = BusySubStatus;
        this.dummyServReqStartStatus = dummySReqSStatus;
        setPingsAccordingToTaxiState();
        if (sendStatusToServer) {
            try {
                new Thread(new Runnable() {
                    public void run() {
                        sendAppStatusToServer(getTaxiStatusString(), requireServerAck);
                        // Runs after the status is sent, on the same worker thread.
                        switchServers(false);
                    }
                }).start();
            } catch (OutOfMemoryError oome) {

            }
        }
        // Saved on the calling thread, without waiting for the server report.
        saveAppState();
    }

    /**
     * On service and on work: generic ping every 80 s after 0.5 s; both sub-state branches now use
     * the same rate. On service but off work: generic ping every 80 s after 1 ms. Off service:
     * both pings stop. Cancels are wrapped because the futures start as null.
     */
    private void setPingsAccordingToTaxiState() {
        if (isOnService) {
            if (isOnWork) {
                //This is for the generic ping
                try {
                    // The on-work path cancels without interrupting a running ping; the other
                    // paths interrupt it.
                    serverGenericMessagePing.cancel(false);
                } catch (Exception e) {
                }
                try {
                    if (busySubState == 30) {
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
                if (busySubState == 75) {
                    try {
                        serviceRequestStatusPing.cancel(true);
                    } catch (Exception e) {
                    }
                    // Clearing newService here means later service calls must not assume it is
                    // set.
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
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The mode is stored even when it matches no case.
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

}
