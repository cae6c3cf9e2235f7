package com.galreFen.driver;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.util.Tlog;
import java.text.SimpleDateFormat;
import java.util.concurrent.ScheduledFuture;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driver communication service: requests location updates, handles server ping
 * responses, session checks and payment messages.
 */
public class CommService extends IntentService {

	public static String TAG = "DRIVERCommService";

	private LocationManager locationManager = null;

	/* Clients/Activities of this service will bind to it through this messenger/handler */
	private final Messenger messenger = new Messenger(new IncomingHandler());

	/* Saved global app state */
	private boolean isOnWork = false;
	private boolean isOnService = false;
	private boolean isParked = false;
	private boolean isLoggedIn = false;
	private boolean isNetLocationProvEnabled = false;

	private int busySubState = 75;

	private boolean loginRequestCanceled = false;

	/* session info */
	private User 	currentUser = null;
	private Vehicle selectedVehicle = null;

	private ServiceRequest newService = null;
	private String dummyServRequestId = "";

	private SharedPreferences globalAppState = null;

	private boolean recievedNegotiatingPayAcceptedStatus = false;

	private ScheduledFuture<?> serverGenericMessagePing = null;
	private ScheduledFuture<?> serviceRequestStatusPing = null;

	private String dailyReportId = "";
	private String galrefenCredits = "";

	/**
	 * Chooses provider intervals from the taxi state and registers locationListener with a 10 m
	 * minimum distance. The checks run in the order parked, on work, on service, so a parked taxi
	 * gets the parked rates even if other flags are set. With no flag set, both intervals stay at
	 * 60000 ms. Any exception from the location manager, such as a missing permission, is
	 * swallowed, and no updates are registered.
	 */
	private void requestLocUpdatesToSOWithTaxiState(int typeOfSetup){
		long netProviderUpdateInterval = 60000L;
		long gpsProviderUpdateInterval = 60000L;

		// The flag is re-read from preferences on every call, so a changed setting applies at the
		// next setup.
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
				default:{
					// Any typeOfSetup other than 1, 2 or 3 falls back to the network-only setup.
					// Case 1 never recurses, so this always terminates.
					requestLocUpdatesToSOWithTaxiState(1);
				}
			}
		}
		catch (Exception ex){}
	}


	@Override
	protected void onHandleIntent(Intent intent) {	}

	@Override
	public IBinder onBind(Intent intent) {
		Tlog.d(TAG, "onBind.intent" + intent);
		return messenger.getBinder();
	}

	public void dealWithSreqPingBack(Bundle result, byte context)
	{
		// Only context 30 is handled; any other value is ignored.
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
	 * Acts on the status of the pending service request. The terminal statuses stop the status
	 * ping and report code 1009 to the UI with a reason string. WAITING is left as is, so polling
	 * continues.
	 */
	public void dealWithSreqPingStatus(Bundle result)
	{
		JSONObject msgRx = null;
		if (result != null) {
			Tlog.w(TAG, "SERVICE status Info received =  " + result);
		}
		boolean success = parseJsonResponse(result.getString("response")).getBoolean("success");
		if (success) {
			try {
				msgRx = new JSONObject(result.getString("response"));
				// An empty "[]" message means the server has no status yet, so there is nothing to
				// act on.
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
					// The target matches this driver's own UDA, so this taxi holds the request and
					// polling goes on.
					if(msgRx.getJSONObject("message").getString("targetuda").equalsIgnoreCase(currentUser.getUda()) == true)
					{
						return;
					}
					try
					{
						// cancel(false) lets a ping already running finish. The catch also covers
						// a ping that was never scheduled.
						serviceRequestStatusPing.cancel(false);
					}catch(Exception e){}

					Tlog.d(TAG, "WARNING! ANOTHER TAXI ACCEPTED THE SERVICE REQUEST");
					Bundle bu = new Bundle();
					bu.putString("context", "serviceRequest");
					bu.putBoolean("result", false);
					bu.putString("reason", "otherTaxiGotItFirst");
					// The rejecting branches set busySubState back to 75. The FINISHED_SERVICE
					// branch leaves it unchanged.
					busySubState = 75;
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
					busySubState = 75;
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

					// cancel(true) may interrupt a generic ping that is running.
					serverGenericMessagePing.cancel(true);
					boolean result = true;
					Tlog.d(TAG, result ? "Payment sent to server successfuly" : "Error sending payment to server!");

					if (result && newService != null) {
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
				// A JSON error in any field stops the status ping for good, not just for this
				// response.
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
	 * Returns true only when the user UDA and the vehicle session id are both present and
	 * non-empty.
	 */
	private boolean checkForValidSessionData(){
		if(currentUser== null || currentUser.getUda()== null || currentUser.getUda().length() <=0 || selectedVehicle == null || selectedVehicle.getVehicleSessionId()==null || selectedVehicle.getVehicleSessionId().length() <=0)
			return false;

		return true;
	}

	/**
	 * Clears the vehicle, the request and all state flags, but keeps currentUser. The state is
	 * saved before the UI is told, so the UI sees the persisted values.
	 */
	private void resetAppState(boolean sendStateToUI)
	{
		selectedVehicle = null;
		isOnWork = false;
		isOnService = false;
		isParked=false;
		isLoggedIn=false;
		busySubState = 75;
		loginRequestCanceled = false;
		newService = null;

		saveAppState();
		if(sendStateToUI)
			sendGlobalAppStatusToUI();

	}


	/**
	 * Dispatches one server ping message by its info.context. The acknowledgement is sent first,
	 * so a message is acknowledged even when its later processing throws. Every exception here is
	 * only logged.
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

				// New proposals are taken only while on service, not on work, and with
				// busySubState other than 55. All other cases are routed to the invalid-proposal
				// handler.
				if( (isOnService == true) && (isOnWork == false) &&  (busySubState != 55))
				{
					Tlog.d(TAG, "ACCEPTED NEW SERVICE REQUEST! 1\u00baGate");

					// Only the first entry of the detail array is used.
					serviceDetail = msgRx.getJSONObject("message").getJSONObject("info").getJSONArray("detail").getJSONObject(0);

					newService = new ServiceRequest();
					newService.setServiceRequestid(serviceDetail.getString("id"));

					saveAppState();
					// Both timestamps are read as plain numbers in yyyyMMddHHmmss form. Their
					// difference is a digit distance, not seconds: 120000 minus 115959 gives 4041
					// for a one-second gap. Within one hour, 3600 is 36 minutes of HHmmss digits.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					String currentDateandTime = sdf.format(new java.util.Date());

					Tlog.d(TAG, "timestamp service request:"+Long.parseLong(serviceDetail.getString("datecreated"))+" currentTS="+Long.parseLong(currentDateandTime)+" delta="+(Long.parseLong(serviceDetail.getString("datecreated"))-Long.parseLong(currentDateandTime)));

					long serviceProposalAge = Long.parseLong(currentDateandTime) - Long.parseLong(serviceDetail.getString("datecreated"));
					Tlog.d(TAG, "PROPOSAL AGE="+serviceProposalAge);
					//Older proposals get their status checked on the server first
					if(!serviceDetail.getString("status").equalsIgnoreCase("WAITING"))
					{
						dealWithInvalidServiceProposal(1,null);
					}
					else if(serviceProposalAge > 3600){

						// This blocks on a server check for the proposal's current status.
						boolean serviceProposalStatusConfirmed = validateServiceRequest(serviceDetail.getString("id"),"WAITING");

						if(serviceProposalStatusConfirmed == false)
							dealWithInvalidServiceProposal(1,null);
						else
							processNewServiceProposal(serviceDetail);
					}

					processNewServiceProposal(serviceDetail);
				}
				else
				{
					dealWithInvalidServiceProposal(3,serviceDetail);
				}


			}
			else if(msgRx.getJSONObject("message").getJSONObject("info").getString("context").equalsIgnoreCase("VEHICLESESSIONSTATUS"))

			{
				// This code string is compared literally and ignores case.
				if(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("code").equalsIgnoreCase("MQLC00185"))
				{
					Tlog.d(TAG,"DEBUG: dummySreqID len="+dummyServRequestId.length());

					String vehicleStatusOnServer = "";
					try{
						// Only the prefix before the first underscore is kept, so "SERVER_X"
						// becomes "SERVER". If any field is missing, the value stays "" and falls
						// through to the re-send branch.
						vehicleStatusOnServer = msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getJSONObject("vehiclesession").getString("status").split("_")[0];
					}catch(Exception e){Tlog.e(TAG, "SERVER RETURNED INVALID VEHICLESESSION STATUS! ERROR ERRROR!. FORCING STATUS ON SERVER");}

					//If we are on Busy Pick State with no service request, do nothing. If other case, resend taxi status
					if( vehicleStatusOnServer.equalsIgnoreCase("SERVER") ) {
						Tlog.w(TAG,"TAXI STATUS SYNC ERROR...BUT NOT RE-SENDING, PUNISHED STATE DETECTED!");
					}
					else if( (busySubState != 30 && busySubState != 50) || dummyServRequestId.length() != 0){
						Tlog.w(TAG,"TAXI STATUS SYNC ERROR...FORCING TAXI STATUS TO SERVER");
						sendAppStatusToServer(getTaxiStatusString(),true);
					}else{
						Tlog.w(TAG,"TAXI STATUS SYNC ERROR...BUT NOT RE-SENDING BECAUSE TAXI IN BUSY_STREET_PCKUP AND STILL NO SERVICE CREATED!");
					}

				}
			}
			else if(msgRx.getJSONObject("message").getJSONObject("info").getString("context").equalsIgnoreCase("MESSAGE"))
			{

				if( msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("type").equalsIgnoreCase("NOTIFICATION") )
				{
					try{

						Tlog.d(TAG,"GOT THIS NOTIFICATION FROM SERVER regarding this service: "+ msgRx.getJSONObject("message").toString() );

						// Only the paxCanceledRequest notification is forwarded, as code 272 with
						// no bundle. Other notification data is ignored.
						if(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("data").equalsIgnoreCase("paxCanceledRequest"))
						{
							Tlog.d(TAG,"PAX CANCELED ALERT!");
							sendMessageToClients(272,null);
						}
					}catch(Exception e){}
				}
				else if(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("type").equalsIgnoreCase("COMMAND"))
				{
					if(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("data").equalsIgnoreCase("confirmPayTrue"))
					{
						boolean result = true;
						// The generic ping is interrupted before the payment result goes to the
						// clients.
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
						// This uses newService without a null check. The outer catch logs any
						// failure, and the later steps are then skipped.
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

						// This sets the same flag the status handler checks, so a later
						// pay-accepted status is not handled twice.
						recievedNegotiatingPayAcceptedStatus = true;

						return;
					}
					else if(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("data").equalsIgnoreCase("confirmPayFalse"))
					{
						String reason = null;
						try {
							reason = msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("reason");
						}
						catch (Exception e)
						{
							reason = null;
						}
						// A missing reason and DEFAULT both map to the rejected message, and
						// PAYMENT_ERROR maps to the unsuccessful one. Any other server string is
						// passed to the clients unchanged.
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
						// userspaymentid must parse as an int. Otherwise Integer.valueOf throws,
						// and the outer catch only logs it, so code 350 is never sent.
						bu.putInt("usersPaymentId", Integer.valueOf(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("userspaymentid")));

						bu.putString("detailedPayment", newService.getPayment(Integer.valueOf(msgRx.getJSONObject("message").getJSONObject("info").getJSONObject("detail").getString("userspaymentid"))).toJason().toString());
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
					// An empty dailyReportId is sent unchanged.
					msgTx.put("daily_report_id", dailyReportId);
					msgTx.put("tag", "get_galrefen_credits");

				}catch(Exception e){Tlog.e(TAG,"ERROR ! sendUserDetailsToUi",e); e.printStackTrace();}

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

							// The state is saved only when the credits were parsed. "error" values
							// are not saved here.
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
	}

}
