package com.galreFen.driver;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.util.MapUtils;
import com.galreFen.driver.util.Tlog;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This IntentService keeps the driver's session state, persists it to SharedPreferences and
 * reports service and payment status to the server.
 */
public class CommService extends IntentService {

	public static String TAG = "DRIVERCommService";

	private Location currentLocation = null;
	private Location lastPinggedLocation = null;
	private boolean isOnWork = false;
	private boolean isOnService = false;
	private boolean isParked = false;
	private boolean isLoggedIn = false;
	private boolean isNetLocationProvEnabled = false;
	private int busySubState = 75;
	private int dummyServReqStartStatus = 1400;
	private boolean isSocketConnected = false;
	private User currentUser = null;
	private Vehicle selectedVehicle = null;
	private ServiceRequest newService = null;

	private String dummyServRequestId = "";
	private String dummyServiceInternalId = "";
	private String dummyServRequestOrderId = "";

	private String currentApiServerUrl = null;

	private SharedPreferences globalAppState=null;
	private String dailyReportId="";

	private String galrefenCredits="";


	private void saveAppState() {

		Tlog.d(TAG, "SAVEAPPSTATE CALLED");
		// The store is cleared first so that keys written only conditionally, such as the user,
		// vehicle and service JSON, do not survive from an earlier save once their object is null.
		// Each put is committed on its own, so an interruption part way through leaves a partly
		// written state.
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
				( (currentLocation==null) ? MapUtils.doubleToIntCoordinate(38.725282) : MapUtils.doubleToIntCoordinate(currentLocation.getLatitude())   )).commit();

		globalAppState.edit().putInt("currentLocationLon",
				( (currentLocation==null) ? MapUtils.doubleToIntCoordinate(-9.150100) : MapUtils.doubleToIntCoordinate(currentLocation.getLongitude())   )).commit();

		// Accuracy and bearing are stored as 0 when there is no location or when the fix lacks
		// them, so 0 cannot be told apart from a real zero.
		globalAppState.edit().putFloat("currentLocAccuracy",
				( (currentLocation==null) ? 0 : (currentLocation.hasAccuracy() ? currentLocation.getAccuracy() : 0)   )).commit();

		globalAppState.edit().putFloat("currentLocBearing",
				( (currentLocation==null) ? 0 : (currentLocation.hasBearing() ? currentLocation.getBearing() : 0)   )).commit();

		globalAppState.edit().putString("dummyServRequestId", dummyServRequestId).commit();

		// Save last pinged location
		globalAppState.edit().putInt("lastPinggedLocationLat",
				( (lastPinggedLocation==null) ? MapUtils.doubleToIntCoordinate(38.725282) : MapUtils.doubleToIntCoordinate(lastPinggedLocation.getLatitude())   )).commit();

		globalAppState.edit().putInt("lastPinggedLocationLon",
				( (lastPinggedLocation==null) ? MapUtils.doubleToIntCoordinate(-9.150100) : MapUtils.doubleToIntCoordinate(lastPinggedLocation.getLongitude())   )).commit();

	}


	//////////////////////////////////////
	// Send Rating
	//////////////////////////////////////
	private void sendRating(final int rating, final String comment, final String uda, final String serviceInternalId) {

		Tlog.d(TAG,"GOT REQUEST TO RATE TRIP = "+rating+" Comment="+comment+" UDA="+uda+" ServIntId="+serviceInternalId);
		// Send the message to server on a background thread
		(new Thread( new Runnable() {	
			// Runs on a new thread, so currentUser is read when the thread executes, not when
			// sendRating is called.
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
					// A failure while building still sends whatever was put so far, since sending
					// sits in its own try below.
					msgTx.put("fields", jsonFields);
				} catch (Exception e) {
					Tlog.w(TAG, "Error building message for rating.",e);
				}
				Tlog.d(TAG,"***SENDING RATING TO SERVER = "+msgTx);
				// Send errors are only logged; the caller is never told whether the rating
				// arrived.
				try { sendMessageToServer ( new ServerRequest("/ratings/manage/", msgTx.toString(),true,0,5000,10000)); }
				catch (Exception e) { Tlog.w(TAG, "Error sending message for rating.",e); }		
			}
		} ) ).start();	
	}


	// Returns 1 if the passenger acknowledged the driver's cancelation, 0 if the payment went on or was refused, 2 otherwise
	private int sendDriverCancelPayAckRequest(String UsersPaymentId) {		
		int returnvalue=2;
		JSONObject msgTx=new JSONObject();
		JSONObject jsonq=new JSONObject();
		Bundle answr=new Bundle();	
		try {			
			jsonq.put("users_payment_id", UsersPaymentId);			
			msgTx.put("query",jsonq);
		} catch (Exception e) {}
		answr= sendMessageToServer ( new ServerRequest("/users/payment/", msgTx.toString(),true,10,5000,5000)); 	
		// Both checks must pass: the transport must have succeeded and the parsed body must report
		// success. If either fails, the result is 2, the same value returned for an unknown
		// status.
		if (answr.getBoolean("success") && parseJsonResponse(answr.getString("response")).getBoolean("success")) {
			try {
				JSONObject msgRx=new JSONObject(answr.getString("response"));
				// A missing "message", "driver_cancel_status" or "status" key throws
				// JSONException. That exception ends in the catch below, so a malformed answer is
				// treated as unknown (2), never as acknowledged.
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
	 * True only when both the transport and the parsed body report success. The initial true is
	 * always overwritten.
	 */
	private boolean sendDriverCancelPayRequest(String UsersPaymentId) {		
		boolean returnvalue=true;
		JSONObject msgTx=new JSONObject();
		JSONObject jsonq=new JSONObject();
		Bundle answr=new Bundle();	
		try {			
			jsonq.put("id", UsersPaymentId);			
			msgTx.put("query",jsonq);
			jsonq=new JSONObject();			
			jsonq.put("driver_cancel_status", "DRIVER_CANCELED");
			msgTx.put("fields",jsonq);

		} catch (Exception e) {}
		// The payment is matched by "id" here, whereas the ack query matches by
		// "users_payment_id".
		answr= sendMessageToServer ( new ServerRequest("/users/payment/manage/", msgTx.toString(),true,10,5000,5000)); 	
		if (answr.getBoolean("success") && parseJsonResponse(answr.getString("response")).getBoolean("success")) {
			returnvalue=true;			
		} else {
			returnvalue=false;
		}
		return returnvalue;
	}


	/**
	 * Returns a bundle that always has "success". On failure it carries "errorString". On success
	 * it carries "serviceRequest" (the message JSON) and "serviceString" (its id).
	 */
	private Bundle sendNewDummyServiceRequestToServer() {
		Bundle returnBundle = new Bundle();
		
		JSONObject msgTx=new JSONObject();
		JSONObject jsonq=new JSONObject();
		
		Bundle answr=new Bundle();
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
			// Without a fix, the origin and the "lat"/"lon" fields fall back to
			// MapUtils.getDefaultLocation(). The destination fields are the fixed values "1".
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
			
			answr= sendMessageToServer ( new ServerRequest("/services/request/", 
					msgTx.toString(),
					true,
					3,5000,10000)); 
			
		} catch (JSONException je) {
			// A JSON build error returns before any request is sent.
			returnBundle.putBoolean("success", false);
            returnBundle.putString("errorString", je.toString());
			return returnBundle;
		}		
		
		if (answr.getBoolean("success")) {
			Tlog.d(TAG," GOT THIS RESPONSE "+answr.getString("response"));
			
			if (parseJsonResponse(answr.getString("response")).getBoolean("success")) {
				Tlog.d(TAG,"Got DUMMY Service Request Response: "+answr.getString("response"));
				// Server accepted the dummy service request.
				try {
					JSONObject msgRx = new JSONObject(answr.getString("response"));
					// Both "WAITING" and "ACCEPTED" count as success. The id returned under
					// "serviceString" comes from the same "message" object.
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
				// A failed body without an "errorCode" key throws JSONException here. That
				// exception is not caught inside this method.
				if (parseJsonResponse(answr.getString("response")).getString("errorCode").equalsIgnoreCase("SR0231")) {
					//Server doesn't have any driver that can take this service!
					Tlog.d(TAG,"DUMMY SERVICE REQUEST ERROR NO TAXIS COULD BE FOUND!");
					returnBundle.putBoolean("success", false);
					returnBundle.putString("errorString", parseJsonResponse(answr.getString("response")).getString("errorCode"));
					return returnBundle;
				} else if (parseJsonResponse(answr.getString("response")).getString("errorCode").equalsIgnoreCase("SR0048")) {
					Tlog.d(TAG,"DUMMY SERVICE REQUEST ERROR NO SERVICE IN THIS LOCATION!");
					returnBundle.putBoolean("success", false);
					returnBundle.putString("errorString", parseJsonResponse(answr.getString("response")).getString("errorCode"));
					return returnBundle;					
				}				
				else {
					// Any other error code falls back to the body's "error" field. If that field
					// is missing, the exception text becomes the error string.
					Tlog.d(TAG,"GOT RESPONSE WITH ERROR:"+answr.getString("response"));
					try {													
						JSONObject msgRx = new JSONObject(answr.getString("response"));							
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
			// "neterror" marks a transport failure, as distinct from a server-side rejection.
			returnBundle.putBoolean("success", false);
			returnBundle.putString("errorString", "neterror");
			return returnBundle;				
		}				
	}

	/**
	 * Uses the same keys and encoding as saveAppState, so both writers stay readable by one
	 * reader. Any exception is swallowed and leaves the previous values in place.
	 */
	private void saveCurrentLocation() {	
		try {
		globalAppState.edit().putInt("currentLocationLat",
				( (currentLocation==null) ? MapUtils.doubleToIntCoordinate(38.725282) : MapUtils.doubleToIntCoordinate(currentLocation.getLatitude())   )).commit();

		globalAppState.edit().putInt("currentLocationLon",
				( (currentLocation==null) ? MapUtils.doubleToIntCoordinate(-9.150100) : MapUtils.doubleToIntCoordinate(currentLocation.getLongitude())   )).commit();

		globalAppState.edit().putFloat("currentLocAccuracy",
				( (currentLocation==null) ? 0 : (currentLocation.hasAccuracy() ? currentLocation.getAccuracy() : 0)   )).commit();

		globalAppState.edit().putFloat("currentLocBearing",
				( (currentLocation==null) ? 0 : (currentLocation.hasBearing() ? currentLocation.getBearing() : 0)   )).commit();
		} catch (Exception e) {}
	}
	
	/**
	 * Same fallback coordinates as saveAppState when there has been no ping yet.
	 */
	private void saveLastPinggedLocation() {
		try {
		globalAppState.edit().putInt("lastPinggedLocationLat",
				( (lastPinggedLocation==null) ? MapUtils.doubleToIntCoordinate(38.725282) : MapUtils.doubleToIntCoordinate(lastPinggedLocation.getLatitude())   )).commit();

		globalAppState.edit().putInt("lastPinggedLocationLon",
				( (lastPinggedLocation==null) ? MapUtils.doubleToIntCoordinate(-9.150100) : MapUtils.doubleToIntCoordinate(lastPinggedLocation.getLongitude())   )).commit();
		} catch (Exception e) {}
	}
	

	/**
	 * Synchronized because the socket flag is read and written from different threads.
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

		boolean driverAccepted=false;

		@Override 
		protected void onPreExecute() {
			// Notification 1 is cancelled before any network work, so it goes away even if the
			// report later fails.
			cancelNotification(1);
		}

		@Override
		protected String doInBackground(String... args) {			
			// Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
			// background work completes. Any value other than "1" counts as a refusal.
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

			// A refusal is sent as "FINISHED_PROVIDER". The status string is derived from args[0]
			// the same way as driverAccepted, so the two always agree.
			String response = changeStatusOfrequest("/services/request/vehicles/manage/", 
					(args[0].equalsIgnoreCase("1") ? ("ACCEPTED"):("FINISHED_PROVIDER"))			
					, args[1], selectedVehicle.getVehicleSessionId());
			
			Tlog.d(TAG,"Got server response to ACCEPT/DENY SERVICE: "+response+"\n parsed="+parseJsonResponse(response));
			String resultCode="ok";
			try {
				Bundle jsonResp = parseJsonResponse(response);
				
				if	  (jsonResp.getBoolean("success")) {			
					JSONObject msgRx = new JSONObject(response);
					if (driverAccepted) {
						try {
							// The order and service ids arrive as strings and are parsed to int. A
							// missing key or a non-numeric value returns "unknownError". That
							// makes onPostExecute mark the attempt invalid and, since the driver
							// accepted, report FINISHED_PROVIDER_ERROR.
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
						// On SRVM0091 the order info is fetched again. The attempt counts as "ok"
						// only if the request is "accepted" and its targetUda equals the current
						// user's uda. An accepted request held by another uda yields
						// "otherTaxiGotItFirst", and any failure to fetch keeps "SRVM0091".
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
			
			// With no result or no current service, only "valid"=false is sent. "resultCode",
			// "serviceInternalId" and "orderid" are absent from the bundle.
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
					busySubState=75;

					// These codes lead to FINISHED_PROVIDER_ERROR only when the driver had
					// accepted. A refusal that fails needs no further report.
					// "otherTaxiGotItFirst" is not in either list, so it sends nothing to the
					// server.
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
			// Clients receive message 155 with "driverAccepted", "valid" and, when a result
			// exists, "resultCode". On success they also get "serviceInternalId" and "orderid".
			sendMessageToClients(155, bu);			
		}
	}

}
