package com.galreFen.driver;

import android.app.IntentService;
import android.app.NotificationManager;
import android.location.Location;
import android.os.Bundle;

import com.galreFen.driver.CustomExceptions.CommException;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.socketClient.SocketClient;
import com.galreFen.driver.util.MapUtils;
import com.galreFen.driver.util.SoundManager;
import com.galreFen.driver.util.Tlog;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommService extends IntentService {

    //GENERIC TAG USED IN LOGGING
    public static String TAG="DRIVERCommService";

    /////////////////////////////////////////////
    ///////// LOCATION SPECIFIC VARS ///////////
    ///////////////////////////////////////////
    private Location currentLocation=null;
    private Location lastPinggedLocation =null;

    /////////////////////////////////////////////
    ///////// SOUND SPECIFIC VARS //////////////
    ///////////////////////////////////////////
    private int notificationSoundId=-1;
    private NotificationManager notificationManager=null;

    ////////////////////////////////////////////////////////////////////
    ///////// APPLICATION SPECIFIC VARS ///////////////////////////////
    //////////////////////////////////////////////////////////////////
    private User currentUser=null;
    private Vehicle selectedVehicle =null;

    ///////////////////////////////////////////////////
    //CONNECTIONS TO SERVER //////////////////
    //////////////////////////////////////////////////
    private SocketClient socketClientConnection= null;

    //////////////////////////////////////////////////////////////////
    ///////////// TASKS RUNNING STATE VARIABLE DECLARATIONS //////////
    //////////////////////////////////////////////////////////////////
    private ScheduledFuture<?> serviceRequestStatusPing=null;

    //////////////////////////////////
    /// DAILY REPORT ID
    ////////////////////////////////
    private String dailyReportId="";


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
            // The fallback coordinates are sent as strings here, while the other requests send
            // them as numbers.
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
            // The ServerRequest values are 10 here against 5 in the other calls, with the same
            // 5000 pair, giving status changes more tries.
            serverResponse =sendMessageToServer(new ServerRequest(endpoint, msgTx.toString(), true, 10, 5000, 5000));
        } catch (Exception e) {
            Tlog.e(TAG, "CommException Place 5, Error ", e);
            return null;
        }
        //process response
        Tlog.d(TAG, "***GOT changeStatusOfrequest v2 COMMAND RESPONSE: " + serverResponse.getString("response"));
        // Any exception from the send returns null above, so serverResponse is non-null from here
        // on.
        if(serverResponse.getBoolean("success") )
        {
            // The transport call succeeded, and the body's own "error" field now decides the
            // outcome. parseJsonResponse is called again on each use rather than cached.
            if(parseJsonResponse(serverResponse.getString("response")).getBoolean("success"))
            { result = serverResponse.getString("response");}
            else if(parseJsonResponse(serverResponse.getString("response")).getString("errorCode")!=null && parseJsonResponse(serverResponse.getString("response")).getString("errorCode").equalsIgnoreCase("SRVM0045"))
            {
                // repeated acceptance: query the service request to see who holds it
                Tlog.d(TAG, "***GOT changeStatusOfrequest v2 Repeated acceptance detected, querying servicerequest to ensure successful ACCEPTANCE" );
                // The result is null whenever the query ends in neither ACCEPTED for this driver
                // nor a FINISHED status. Any other status also leaves it null.
                String responseReceived = doSocketPingRequest(4,0);
                if(parseJsonResponse(responseReceived).getBoolean("success")) {
                    Tlog.d(TAG, "SERVICE status Info received =  " + responseReceived);
                    try {
                        JSONObject msgRx = new JSONObject(responseReceived);
                        // A "message" of "[]" means there is no service request to inspect.
                        // getString would throw rather than return null for a missing key, and
                        // that is caught below as a JSONException.
                        if(msgRx.getString("message")!=null && !msgRx.getString("message").equalsIgnoreCase("[]")) {
                            if (msgRx.getJSONObject("message").getString("status") != null) {
                                if (msgRx.getJSONObject("message").getString("status").equalsIgnoreCase("ACCEPTED"))
                                {
                                    Tlog.d(TAG, " Target UDA=" + msgRx.getJSONObject("message").getString("targetuda") + " CurrentUDA= " + currentUser.getUda());
                                    // A different targetuda means another driver won. The UI is
                                    // told with code 1009 and reason otherTaxiGotItFirst, and the
                                    // alert sound and notification 1 are cleared.
                                    if (msgRx.getJSONObject("message").getString("targetuda") != null && currentUser != null && !msgRx.getJSONObject("message").getString("targetuda").equalsIgnoreCase(currentUser.getUda())) {
                                        //deregister status pings
                                        //TELL EVENT HANDLER TO SHOW DIALOG AND STOP SOUND
                                        try {
                                            // Stopping the status ping first keeps later ping
                                            // responses from raising the same result again. A null
                                            // or already-finished future is ignored.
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
                                        // This driver already holds the request, so the query's
                                        // message object is returned in place of the change-status
                                        // response.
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
     * Handles an asynchronous ping reply with the same rules as the SRVM0045 path.
     * FINISHED_RANGED_ACCEPTED is also treated like ACCEPTED here, and nothing is returned.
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
                        // Only ACCEPTED-like and FINISHED_* statuses act. Every other status is
                        // ignored, and the ping keeps running.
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
     * Each step is guarded on its own, so a failed sound stop still lets the notification be
     * cancelled.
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
     * Always returns a Bundle. Success is true only when the body parses and its "error" field
     * equals "0", case-insensitively. A null, empty or unparseable body, or one without "error",
     * gives errorCode "-1".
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
                    // A non-zero server error code is passed through as-is, for example
                    // "SRVM0045".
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
     * Both parameters are unused. The uda, vehicle and status come from currentUser,
     * selectedVehicle and getTaxiStatusValue.
     */
    public Bundle sendTaxiStateToServer_Socket(String userInternalId, int vehicleId) {

        Bundle serverResponse=new Bundle();
        serverResponse.putBoolean("success", false);
        serverResponse.putString("response", "");

        setupSocket();

        //sends uda, taxi id, taxi status and location
        try {
            // Fixed 26-byte frame in ByteBuffer's default big-endian order: uda int at 0-3,
            // vehicle id int at 4-7, status byte at 8, latitude double at 9-16, longitude double
            // at 17-24. That fills 4+4+1+8+8 = 25 bytes, so byte 25 is always left zero.
            byte[] binMsg = new byte[26];
            // Each wrap covers only its own slice, so a write past the slice length throws instead
            // of spilling into the next field.
            ByteBuffer outputBuffer = ByteBuffer.wrap(binMsg, 0, 4);
            // new Integer parses the uda. A non-numeric uda throws NumberFormatException, which is
            // not caught here.
            outputBuffer.putInt(new Integer(currentUser.getUda()));
            outputBuffer = ByteBuffer.wrap(binMsg, 4, 4);
            outputBuffer.putInt(new Integer(selectedVehicle.getId()));
            outputBuffer = ByteBuffer.wrap(binMsg, 8, 1);
            outputBuffer.put(getTaxiStatusValue());
            outputBuffer = ByteBuffer.wrap(binMsg, 9, 8);
            outputBuffer.putDouble(currentLocation==null?38.725282:currentLocation.getLatitude());
            outputBuffer = ByteBuffer.wrap(binMsg, 17, 8);
            outputBuffer.putDouble(currentLocation==null?-9.1501:currentLocation.getLongitude());

            // The frame goes out with message type 16. Success is set only after this call returns
            // without a CommException.
            socketClientConnection.sendMessageToServer((byte) 16, binMsg);
            serverResponse.putBoolean("success", true);
            // When no fix is known, the default location from MapUtils is stored, not null, so
            // setTime and the save below always have an object.
            lastPinggedLocation =currentLocation==null? MapUtils.getDefaultLocation(): currentLocation;
            // The stored time is the moment of sending, not the fix time, so it shows when the
            // server was last told the position.
            lastPinggedLocation.setTime(System.currentTimeMillis());
            //Persist last Pingged Location
            saveLastPinggedLocation();
        } catch (CommException e) {
            serverResponse.putBoolean("success", false);
        }

        return serverResponse;
    }

    /**
     * Asks for the latest daily report of the selected vehicle. It sorts by end_dt_time descending
     * with limit [0,1] and forwards the end counters to clients under code 2700.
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
            // Any failure, including a missing field in "message", is swallowed, and the method
            // returns false.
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
     * Opens a shift. The returned id becomes dailyReportId, and it must be saved before any
     * shift-end call that queries by it.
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
                // The app state is persisted right after the id is set, so a restart can still
                // close this report.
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
                // The parse only checks that the body is valid JSON. A body that fails throws and
                // leaves success false.
                new JSONObject(serverResponse.getString("response"));
                success=true;


            }
        } catch (Exception e) {


        }
        return success;


    }

    //BINDS THE DRIVER TO THE VEHICLE AND OPENS A VEHICLE SESSION
    public boolean sendDriverVehicleAssignToServer(String userInternalId, int vehicleId) {
        boolean result = false;

        JSONObject msgTx = new JSONObject();
        JSONObject msgFields = new JSONObject();

        try{
            msgFields.put("uda", userInternalId);
            msgFields.put("vehicle", "" + vehicleId);
            msgFields.put("status", "OFFSERVICE");
            msgFields.put("lat", currentLocation==null?38.725282:currentLocation.getLatitude());
            msgFields.put("lon", currentLocation==null?-9.1501:currentLocation.getLongitude());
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
                    // The session id must be stored before setLoggedInState, so that state sees
                    // the new session.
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
     * True only for a non-null id and action and a server body with error "0". An action that is
     * neither checkin nor checkout sends the id alone.
     */
    public boolean sendCheckInOutToServer(String servId, String action){
        boolean result = false;

        JSONObject msgTx = new JSONObject();
        if(action!=null && servId!=null) {
            try {
                msgTx.put("id", servId);


                if (action.equalsIgnoreCase("checkin")){
                    msgTx.put("startlat", currentLocation==null?38.725282:currentLocation.getLatitude());
                    msgTx.put("startlon", currentLocation==null?-9.1501:currentLocation.getLongitude());
                }
                else if(action.equalsIgnoreCase("checkout")){
                    msgTx.put("endlat", currentLocation==null?38.725282:currentLocation.getLatitude());
                    msgTx.put("endlon", currentLocation==null?-9.1501:currentLocation.getLongitude());
                }

            } catch (JSONException e) {
                Tlog.e(TAG, "Error parsing Json: ", e);
                return false;
            }

            // This call is outside any try, so an exception from the send reaches the caller.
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
     * The user is taken from currentUser's internal id, and the new password is sent in the fields
     * object. Any failure returns false.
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


    }


}
