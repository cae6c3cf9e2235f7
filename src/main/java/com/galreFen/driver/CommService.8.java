package com.galreFen.driver;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;

import com.galreFen.driver.CustomExceptions.CommException;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.socketClient.SocketClient;
import com.galreFen.driver.util.MapUtils;
import com.galreFen.driver.util.NetAccess;
import com.galreFen.driver.util.Tlog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONException;
import org.json.JSONObject;

public class CommService extends IntentService {

    public static String TAG = "DRIVERCommService";
    private Location currentLocation = null;
    private Location lastPinggedLocation = null;
    private boolean isOnWork = false;
    private boolean isOnService = false;
    private boolean isParked = false;
    private boolean isLoggedIn = false;
    private boolean isNetLocationProvEnabled = false;
    private boolean dailyReportActive = false;
    private int busySubState = 75;
    private int dummyServReqStartStatus = 1400;
    private User currentUser = null;
    private Vehicle selectedVehicle = null;
    private ServiceRequest newService = null;
    private String dummyServRequestId = "";
    private String dummyServiceInternalId = "";
    private String dummyServRequestOrderId = "";
    private String currentApiServerUrl = null;
    private SharedPreferences globalAppState = null;
    private SocketClient socketClientConnection = null;
    private String dailyReportId = "";
    private String galrefenCredits = "";

    /**
     * Posts the request as a form to the API server and returns a Bundle. In it, "success" means a
     * response body was received and "response" holds that body.
     */
    private Bundle sendMessageToServer(ServerRequest messageRequest) {
        int tryNum = 0;
        int tryNumLevel2 = 0;
        Bundle serverResponse = new Bundle();
        Tlog.w(TAG, "Using server:" + currentApiServerUrl);
        // Retry counts outside 0..50 skip sending entirely, and the method then returns null
        // instead of a Bundle.
        if (messageRequest.getRetryCount() >= 0 && messageRequest.getRetryCount() <= 50) {
            currentApiServerUrl = "https://api.service.example";
            // repeat the whole exchange while the server answers with error code 2
            do {
                serverResponse.putBoolean("success", false);
                serverResponse.putString("response", null);
                // Before a repeated pass, wait 2 s and reset the inner counter so the pass gets
                // its full set of attempts.
                if (tryNumLevel2 > 0) {
                    Tlog.e(TAG, "SPHINX ERROR ALERT! RETRYING #" + tryNumLevel2);
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {}
                    tryNum = 0;
                }
                // Each pass makes up to retryCount + 1 attempts and stops at the first one that
                // returns a body. With a retry count of 3 that is 4 attempts per pass, and up to
                // 16 across the 4 outer passes.
                for (; tryNum < messageRequest.getRetryCount() + 1 && !serverResponse.getBoolean("success"); tryNum++) {
                    try {
                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .writeTimeout(messageRequest.getTransitMessageTimeout(), TimeUnit.MILLISECONDS)
                                .readTimeout(messageRequest.getTransitMessageTimeout(), TimeUnit.MILLISECONDS)
                                .connectTimeout(messageRequest.getConnectionTimeout(), TimeUnit.MILLISECONDS).build();
                        RequestBody formBody;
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
                        // The body counts as delivered here even when the server reports an
                        // application error, so only a transport or parse failure makes another
                        // inner attempt.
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
                            // Pause briefly after a network failure before the next attempt.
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
        return null;
    }

    private void switchServers(boolean enableFallbackToKnownList) {
        Tlog.w(TAG, "switchServers STARTED");
    }

    private void switchBetweenDefList() {
        Tlog.w(TAG, "Emergency Switching from current server: " + currentApiServerUrl);
        currentApiServerUrl = "https://api.service.example";
        // commit writes the new server URL synchronously, so it is stored before the socket is
        // repointed.
        globalAppState.edit().putString("currentApiServerUrl", currentApiServerUrl).commit();
        if (socketClientConnection != null) {
            socketClientConnection.setServer(NetAccess.extractAddressFromUrl(currentApiServerUrl));
        }
        Tlog.w(TAG, "Emergency Switching TO server: " + currentApiServerUrl);
    }

    /**
     * Replaces the current user with a fresh one before trying. The result Bundle always carries
     * "success" and "errorCode". On success it also carries the session token, the app update
     * handle, the app version and tcvalid.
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

            submsgQuery.put("application", submsgApplication_level2);

        } catch (JSONException e) {
            Tlog.e(TAG, "ERROR JSONException ", e);
        }

        // Login uses 3 retries, a 5000 ms connect timeout and a 10000 ms read/write timeout.
        Bundle serverResponse = sendMessageToServer(new ServerRequest("/m/users/auth/", msgTx.toString(), true, 3, 5000, 10000));
        if (serverResponse.getBoolean("success")) {
            Tlog.d(TAG, "GOT RESPONSE TO LOGIN REQUEST: " + serverResponse.getString("response"));
            //parse the user data
            if (parseJsonResponse(serverResponse.getString("response")).getBoolean("success")) {
                try {
                    JSONObject jObject = new JSONObject(serverResponse.getString("response"));
                    Tlog.d(TAG, " JSON PARSED" + serverResponse.getString("response"));
                    JSONObject userJobj = new JSONObject(jObject.getString("message"));
                    // All eight of these fields are required. If any is missing, the login fails
                    // with errorCode "156".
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
                        // Phone, gender and locale are optional and default to an empty string.
                        currentUser.setPhone(userJobj.has("phone") ? userJobj.getString("phone") : "");
                        currentUser.setGender(userJobj.has("gender") ? userJobj.getString("gender") : "");
                        currentUser.setLocale(userJobj.has("locale") ? userJobj.getString("locale") : "");

                        Tlog.d(TAG, "TOKEN received, Uda=" + currentUser.getUda());
                        loginResult.putBoolean("success", true);
                        loginResult.putString("userSessionToken", currentUser.getUserSessionToken());

                        loginResult.putString("appUpdate", new JSONObject(jObject.getString("message")).getJSONObject("application").getString("handle"));
                        loginResult.putString("appVer", new JSONObject(jObject.getString("message")).getJSONObject("application").getString("version"));
                        // Boolean.valueOf yields true only for the text "true", ignoring case. Any
                        // other value, including a missing one, gives false.
                        loginResult.putBoolean("tcvalid", Boolean.valueOf(new JSONObject(jObject.getString("message")).getString("tcvalid")));

                        saveAppState();

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        sdf.format(new java.util.Date());
                    }
                } catch (JSONException e) {
                    Tlog.e(TAG, "ERROR Exception :" + e.getMessage(), e);

                    isLoggedIn = false;
                    loginResult.putBoolean("success", false);
                    // A malformed message body gives errorCode "157", which is kept apart from the
                    // missing-field case "156".
                    loginResult.putString("errorCode", "157");
                    switchServers(true);

                }

            } else {
                isLoggedIn = false;
                loginResult.putBoolean("success", false);

                loginResult.putString("errorCode", parseJsonResponse(serverResponse.getString("response")).getString("errorCode"));
                loginResult.putString("innerJsonString", serverResponse.getString("response"));
                // For this error code, the server's contact type and value are passed on to the
                // caller as extraJson.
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
            // "neterror" means no response body was obtained after all attempts.
            loginResult.putString("errorCode", "neterror");
        }

        return loginResult;

    }

    /**
     * The socket is created only once, on port 11000. Later server changes reach it through
     * setServer rather than through re-creation.
     */
    private void setupSocket() {
        if (socketClientConnection == null) {
            socketClientConnection = new SocketClient(this, NetAccess.extractAddressFromUrl(this.currentApiServerUrl), 11000, sockConEvent);
        }
    }

    /**
     * Types 3 and 4 read newService, so it must be non-null for them. Any other type sends nothing
     * and returns "".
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
     * Without a current location, the fixed default coordinates are sent in its place.
     */
    private void queryMQForMsg() {
        double defLatitude=38.725282,defLongitude=-9.150100 ;
        Tlog.d(TAG, "PINGING WITH USER ID = " + currentUser.getUda()
                + " lat= " + (currentLocation == null ? String.valueOf(defLatitude) : String.valueOf(currentLocation.getLatitude()))
                + " lon= " + (currentLocation == null ? String.valueOf(defLongitude) : String.valueOf(currentLocation.getLongitude()))
        );

        try {
            setupSocket();
            try {
                // The 22-byte ping layout is: byte 0 holds the taxi status, bytes 1-4 the user uda
                // as an int, bytes 5-12 the latitude as a double, and bytes 13-20 the longitude as
                // a double. ByteBuffer writes these big-endian, and byte 21 stays zero.
                byte[] binMsg = new byte[22];
                Tlog.w(TAG, "Taxi Status value =" + getTaxiStatusValue());
                binMsg[0] = getTaxiStatusValue();
                // Uda must parse as an int, otherwise the outer catch reports a failed ping.
                ByteBuffer.wrap(binMsg, 1, 4).putInt(new Integer(currentUser.getUda()).intValue());

                ByteBuffer.wrap(binMsg, 5, 8).putDouble(currentLocation != null ? currentLocation.getLatitude() : defLatitude);
                ByteBuffer.wrap(binMsg, 13, 8).putDouble(currentLocation != null ? currentLocation.getLongitude() : defLongitude);
                // Message type 12 is the position ping.
                socketClientConnection.sendMessageToServer((byte) 12, binMsg);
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
     * Returns null when sending throws, and a Bundle marked unsuccessful when the JSON cannot be
     * built.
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

                // The buffer is sized by character count, so it fits only when the id's bytes
                // equal its characters, as with ASCII ids. A longer byte form overflows, and the
                // outer catch reports a failed ping.
                byte[] binMsg = new byte[servRequestId.length() + 1];
                ByteBuffer buf = ByteBuffer.wrap(binMsg);
                // The frame is one context byte followed by the raw id bytes, sent as message type
                // 18.
                buf.put((byte) requestContext);
                buf.put(servRequestId.getBytes());

                Tlog.w(TAG, "sending this message:" + new String(buf.array()) + " " + new String(binMsg) + " " + binMsg[0] + " size=" + binMsg.length);

                socketClientConnection.sendMessageToServer((byte) 18, buf.array());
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
            currentApiServerUrl = "https://api.service.example";
            currentUser = new User(globalAppState.getString("currentUserJsonString", "{}"));
            selectedVehicle = new Vehicle(globalAppState.getString("selectedVehicleJsonString", "{}"));
            if (currentLocation == null) {
                currentLocation = new Location("provider");
            }
            // Coordinates are stored as int micro-degrees and divided by 1E6 on load. For example,
            // 38725282 becomes 38.725282.
            currentLocation.setLatitude((globalAppState.getInt("currentLocationLat",
                    MapUtils.doubleToIntCoordinate(38.725282)) / 1E6));

            currentLocation.setLongitude((globalAppState.getInt("currentLocationLon",
                    MapUtils.doubleToIntCoordinate(-9.150100)) / 1E6));

            currentLocation.setAccuracy(globalAppState.getFloat("currentLocAccuracy", 0));
            currentLocation.setBearing(globalAppState.getFloat("currentLocBearing", 0));

            if (lastPinggedLocation == null) {
                lastPinggedLocation = new Location("provider");
            }
            lastPinggedLocation.setLatitude((globalAppState.getInt("lastPinggedLocationLat",
                    MapUtils.doubleToIntCoordinate(38.725282)) / 1E6));
            lastPinggedLocation.setLongitude((globalAppState.getInt("lastPinggedLocationLon",
                    MapUtils.doubleToIntCoordinate(-9.150100)) / 1E6));

            Tlog.w(TAG, "got currentlocation load=" + currentLocation.getLatitude() + " " + currentLocation.getLongitude());
            //serviceData
            dummyServRequestId = globalAppState.getString("dummyServRequestId", "");
            dummyServReqStartStatus = globalAppState.getInt("dummyServReqStartStatus", 1400);
            dummyServRequestOrderId = globalAppState.getString("dummyServRequestOrderId", "");
            dummyServiceInternalId = globalAppState.getString("dummyServiceInternalId", "");

            dailyReportId = globalAppState.getString("dailyReportId", "");

            // The service request and the user are rebuilt from their saved JSON, and an empty
            // object is used when nothing was saved.
            newService = new ServiceRequest(globalAppState.getString("serviceReqJson", "{}"));
            // Pushes the restored flags to the UI so that it matches the loaded state.
            setGlobalUIAppState(isOnWork, isOnService, isParked, busySubState, false, true, dummyServReqStartStatus);

            /* ################### end of load user and app state ############## */


            Tlog.d(TAG, "LOADED SAVED APP STATE FROM SHARED PREFERENCES");
        } catch (Exception e) {
            // Any failure while loading falls back to resetAppState(false) instead of leaving the
            // state half-loaded.
            Tlog.e(TAG, "Error Loading app state: ", e);
            resetAppState(false);
        }
    }

}
