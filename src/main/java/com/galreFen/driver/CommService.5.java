package com.galreFen.driver;

import android.app.IntentService;
import android.location.Location;
import android.os.Bundle;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.util.MapUtils;
import com.galreFen.driver.util.Tlog;
import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommService extends IntentService {

//variables
    private Location currentLocation = null;
    private boolean isOnWork = false;
    private boolean isOnService = false;
    private boolean isParked = false;
    private boolean isLoggedIn = false;
    private boolean isNetLocationProvEnabled = false;
    private boolean dailyReportActive = false;
    private int busySubState = 75;
    private int pingErrorCounter = 0;
    private int dummyServReqStartStatus = 1400;
    private User currentUser = null;
    private Vehicle selectedVehicle = null;
    private ServiceRequest newService = null;
    private String dummyServRequestId = "";
    private ArrayList<String> vehicleObjJsonStrings = null;
    private ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(10);
    private ScheduledFuture<?> serverGenericMessagePing = null;
    private ScheduledFuture<?> serviceRequestStatusPing = null;
    public static String TAG = "DRIVERCommService";

    public enum PingStates {PingingForMessage, PingingForServiceStatus}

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
        // A request counts as active only with a non-null, non-empty id; only then is it resent to
        // the UI and tracked again.
        if (newService != null && newService.getServiceRequestid() != null && newService.getServiceRequestid().length() > 0) {
            // KICKSTART THE SERVICELPING. We want to continue tracking the object
            try {
                // Cancelling a still-null future throws NullPointerException; the empty catch
                // makes the first call, and every later one, fall through to scheduling.
                serviceRequestStatusPing.cancel(false);
            } catch (Exception e) {
            }
            // Each status push restarts the service-status ping, so at most one such task stays
            // scheduled, with the first run after 1 ms and then every 3000 ms. cancel(false) lets
            // a run already in progress finish, so one overlapping run is possible.
            serviceRequestStatusPing = threadPool.scheduleAtFixedRate(new pingTask(PingStates.PingingForServiceStatus), 1, 3000, TimeUnit.MILLISECONDS);
            bun.putString("serviceRequestObject", newService.toJson().toString());
            Tlog.d(TAG, "Sending service to UI _STATE RECOVER: "+newService.getServiceRequestid()+ " "+newService.getUserName()+ " "+newService.getPickupAddress() +" "+newService.getTaxiLat()+" "+newService.getTaxiLon()+" "+newService.getPickupLat()+" "+newService.getPickupLon());
        }
        // With no fix yet, the UI gets these fixed coordinates instead of a missing value, so the
        // receiver always finds both keys.
        bun.putDouble("lastDeviceLat", (currentLocation == null ? 38.725282 : currentLocation.getLatitude()));
        bun.putDouble("lastDeviceLon", (currentLocation == null ? -9.150100 : currentLocation.getLongitude()));
        this.sendMessageToClients(130, bun);
    }

    private void sendLocationToUI(Location location) {
        // The location is dereferenced here, before the null checks below, so a null location
        // fails at this line and those fallbacks never run.
        float speed = location.getSpeed();
        float bearing = location.getBearing();
        float accuracy = location.getAccuracy();
        Bundle bun = new Bundle();
        // Coordinates travel as ints produced by MapUtils.doubleToIntCoordinate, unlike the
        // doubles used in the global status bundle.
        bun.putInt("lat", (location == null ? MapUtils.doubleToIntCoordinate(38.725282) : MapUtils.doubleToIntCoordinate(location.getLatitude())));
        bun.putInt("lon", (location == null ? MapUtils.doubleToIntCoordinate(-9.150100) : MapUtils.doubleToIntCoordinate(location.getLongitude())));
        bun.putFloat("bearing", bearing);
        bun.putFloat("speed", speed);
        bun.putLong("time", location.getTime());
        bun.putFloat("accuracy", accuracy);
        bun.putString("provider", location.getProvider());
        Tlog.d(TAG, "Vou enviar nova localização!");
        this.sendMessageToClients(110, bun);
    }

    private void sendLoginResponseToApp(Bundle loginResult, ArrayList<String> JstrVehicles) {
        Bundle b = new Bundle();
        b.putBoolean("success", loginResult.getBoolean("success"));
        // currentUser must be set before this runs, or getUda throws.
        b.putString("userUda", currentUser.getUda());
        b.putString("errorCode", loginResult.getString("errorCode"));
        b.putBoolean("haveValidCarsToDrive", loginResult.getBoolean("haveValidCarsToDrive"));
        b.putString("appUpdate",loginResult.getString("appUpdate"));
        b.putString("appVer",loginResult.getString("appVer"));
        b.putStringArrayList("vehicles", JstrVehicles);
        if (loginResult.containsKey("extraJson"))
            b.putString("extraJson", loginResult.getString("extraJson"));
        // A missing tcvalid key is sent as false, so the receiver can read the flag without
        // checking for it.
        if (loginResult.containsKey("tcvalid"))
            b.putBoolean("tcvalid", loginResult.getBoolean("tcvalid"));
        else b.putBoolean("tcvalid", false);
        // The state is saved before the clients are told, so what they see is already persisted.
        saveAppState();
        this.sendMessageToClients(230, b);
    }

    private void sendDrivableVehiclesToUi(String userSessionToken, String appUpdate,String appVer, boolean tcvalid) {
        Bundle bu = new Bundle();
        bu.putBoolean("success", true);
        Tlog.w(TAG, "DRIVABLE VEHICLES SENT TO UI");
        // getDrivableVehicles fills vehicleObjJsonStrings as a side effect; on failure the list is
        // nulled so the clients get null rather than a partial list.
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
     * Returns true only when the request and the JSON success flag both hold and at least one
     * vehicle comes back. The list is recreated on every call, so entries never pile up across
     * calls. A malformed entry partway through returns false, leaving the earlier entries in the
     * list.
     */
    private boolean getDrivableVehicles() {
        Bundle b;
        boolean succ = false;
        JSONObject msgTx = new JSONObject();
        vehicleObjJsonStrings = new ArrayList<String>();
        try {
            msgTx.put("query", new JSONObject().put("uda", currentUser.getUda()).put("status", "ENABLED"));  //Get only enabled vehicles
            // The last three arguments are the same ones the status-change call uses with 10
            // instead of 5; their meaning is not shown here.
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
     * The check order matters: off-service wins, then on-work maps the sub-state, then sub-state
     * 55 means ACCEPTING, then parked decides FREE_PARKED against FREE_MOVING. An unlisted on-work
     * sub-state yields the empty string.
     */
    private String getTaxiStatusString() {
        String status = "";
        Tlog.d(TAG, "getTaxiStatusString onservice ="+isOnService+" onWork="+this.isOnWork+" onworksubstate="+this.busySubState);
        if (!isOnService) status = "OFFSERVICE";
        else if (isOnWork)
            switch (busySubState) {
                case 25:
                    status = "BUSY_IZIMOOVE";
                    break;
                case 30:
                    status = "BUSY_STREETPICKUP";
                    break;
                case 35:
                    status = "BUSY_ONCALL";
                    break;
                case 40:
                    status = "BUSY_ONTRIP";
                    break;
                // Sub-states 45 and 50 both map to BUSY_ONPAY, and 65 and 70 both to
                // BUSY_ONCHECKOUT, so the server string does not tell these pairs apart.
                case 45:
                    status = "BUSY_ONPAY";
                    break;
                case 50:
                    status = "BUSY_ONPAY";
                    break;
                case 60:
                    status = "BUSY_ONCHECKIN";
                    break;
                case 65:
                    status = "BUSY_ONCHECKOUT";
                    break;
                case 70:
                    status = "BUSY_ONCHECKOUT";
                    break;
                case 75:
                    status = "BUSY_NONE";
                    break;
            }
        else if (!isOnWork && busySubState == 55) status = "ACCEPTING";
        else if (!isOnWork && isOnService)
            if (isParked) status = "FREE_PARKED";
            else status = "FREE_MOVING";
        return status;
    }

    /**
     * Numeric counterpart of getTaxiStatusString: 5 off-service, 15 parked, 20 moving, 55
     * accepting, and on work the raw sub-state cast to a byte.
     */
    private byte getTaxiStatusValue() {
        byte status = 55;
        if (!isOnService) status = 5;
        else if (isOnWork) status = (byte) busySubState;
        else if (!isOnWork && busySubState == 55)
            status = 55;
        else if (!isOnWork && isOnService)
            if (isParked) status = 15;
            else status = 20;
        return status;
    }

    /**
     * Both parameters are unused; any exception from the socket call, including a null user or
     * vehicle, just returns false.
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
                // getString throws JSONException when the key is missing, so a success reply
                // without "message" counts as a failed ping, not an empty one.
                if (msgRx.getString("message")!=null && !msgRx.getString("message").equalsIgnoreCase("")) //if have a message to deliver!
                {
                    Tlog.d(TAG,"INCOMING MESSAGE DETECTED, SENDING IT TO THE PROCESSING PHASE");
                    processIncomingPingResponseMessage(msgRx);
                    // The error counter resets only when a non-empty message is processed; a
                    // success with an empty message leaves it unchanged.
                    this.pingErrorCounter = 0;
                }
            }
            catch (JSONException e) {
                Tlog.e(TAG, "Error pingtask 1",e );
                this.sendPingSuccessToUi(false);
            }
        } else if (this.parseJsonResponse(message).getString("errorCode")!=null) { //failed. check error code and see what to do
            Tlog.d(TAG, "Got this error: " + this.parseJsonResponse(message).getString("errorCode") + " And original response was:" + message);
            // Error "2" is neither counted nor reported to the UI as a failure; the pings simply
            // keep running.
            if (this.parseJsonResponse(message).getString("errorCode").equalsIgnoreCase("2")) //Sphinx Internal Error. We need to wait for it to disapear
            {
                Tlog.e(TAG, "GOT sphinx error! from java from MessageQueue");
                //JUST STAND BY
            }
            else if (this.parseJsonResponse(message).getString("errorCode").equalsIgnoreCase("MQL0113")) //Session not in table. Detect LOGOFF
            {
                this.sendPingSuccessToUi(false);
                this.pingErrorCounter++;
                // The counter is shared between MQL0113 and MQL0056, so a mix of both reaches the
                // limit on the 11th error. It is not reset here, and resetAppState is called with
                // false.
                if (this.pingErrorCounter > 10) { //ignore up to 10 of these to detect a serious LOGOFF
                    Tlog.d(TAG, "LOGOFF DETECTED!");
                    try {
                        // Both pings are stopped first so that no scheduled task fires again after
                        // the state is reset; a null future is covered by the catch.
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

    public void dealWithStateChangeResponseFromServer(Bundle serverResponse) // verify and send reply to UI
    {
        try
        {
            Tlog.d(TAG,"RECEIVED RESPONSE TO STATECHANGEREQUEST: "+serverResponse.getString("response"));
            if(this.parseJsonResponse(serverResponse.getString("response")).getBoolean("success"))
            {
                JSONObject msgRx = new JSONObject(serverResponse.getString("response"));
                // The server's vehicle session id replaces the local one whenever they differ,
                // ignoring case.
                if (!msgRx.getJSONObject("message").getString("id").equalsIgnoreCase(selectedVehicle.getVehicleSessionId()))
                    selectedVehicle.setVehicleSessionId(msgRx.getJSONObject("message").getString("id"));
                Tlog.d(TAG, "Taxi STATUS STRING = "+getTaxiStatusString()+" Response="+msgRx.getJSONObject("message").getString("status"));
                // Success here means the server's status string equals the locally computed one,
                // ignoring case; any other status is reported as a failure with the local status.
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
                // VS0070 sends the session error first and then the failed state-change feedback,
                // so the UI receives both messages.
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
        JSONObject jsonMessage = new JSONObject();
        JSONObject jsonMsgFields = new JSONObject();
        try
        {
            // The query selects the object by id, and "fields" carries the new status plus the
            // driver's position and uda, with the same fallback coordinates when there is no fix.
            jsonMessage.put("query", new JSONObject().put("id", msgId));
            jsonMsgFields.put("status", statusValue);
            jsonMsgFields.put("lat", (currentLocation == null ? 38.725282 : currentLocation.getLatitude()));
            jsonMsgFields.put("lon", (currentLocation == null ? -9.150100 : currentLocation.getLongitude()));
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
        // Returns the raw response only when both the transport and the JSON success flag are
        // true; otherwise, as on an exception, it returns null.
        return (serverResponse.getBoolean("success") ? (this.parseJsonResponse(serverResponse.getString("response")).getBoolean("success") ? serverResponse.getString("response") : null) : null);
    }
}
