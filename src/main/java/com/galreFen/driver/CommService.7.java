package com.galreFen.driver;

import android.app.IntentService;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import com.galreFen.driver.R;
import com.galreFen.driver.entity.payment.DetailedPayment;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.util.Tlog;
import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommService extends IntentService {

	public static String TAG = "DRIVER" + CommService.class.getSimpleName();
	
	private Location currentLocation = null; 
	
	/**
	 * This drives which service and order ids the payment requests use. The values 45 and 50
	 * select different sources, and others fall through.
	 */
	private int busySubState = 75;
	private User currentUser = null;
	private Vehicle selectedVehicle = null;
	private ServiceRequest newService = null;			// Caches the current service request
	private String dummyServRequestId = "";				// Service request id used when busySubState is 50
	private String dummyServRequestOrderId = "";		// Order id used when busySubState is 50
	
	/**
	 * This builds a query of what "smtp" plus details and sends it to the mail endpoint. It
	 * returns true only if the server confirms.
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
			// With no alternate address the email goes to the current user. Otherwise the
			// recipient name is the sender name resource, not the user's name.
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
			// The result is true only when the transport succeeded and the JSON reply also reports
			// success. Every exception is reported as false.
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
		String formatedt = "";
		
		try {
			// If the package cannot be found, the version stays "N/D" in the email body.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
				
		try {
			serviceDateTime = servRec.getDateCreated();
			// Each substring assumes a date of at least 14 characters in the yyyyMMddHHmmss form,
			// for example "20240131094500" becomes "31-01-2024 / 09:45:00". A shorter value or
			// null stops partway and keeps whatever was already built.
			formatedt = formatedt + serviceDateTime.substring(6, 8) + "-";	// dateCreated is yyyyMMddHHmmss
			formatedt = formatedt + serviceDateTime.substring(4, 6) + "-";
			formatedt = formatedt + serviceDateTime.substring(0, 4) + " / ";
			formatedt = formatedt + serviceDateTime.substring(8, 10) + ":";
			formatedt = formatedt + serviceDateTime.substring(10, 12) + ":";
			formatedt = formatedt + serviceDateTime.substring(12, 14);
		}catch(Exception e){}
		
		// The arguments must stay in this order to match the numbered placeholders %1$s to %14$s
		// in service_end_template. currentUser and selectedVehicle must be set, because they are
		// used without a null check.
		return getResources().getString(R.string.service_end_template, 
				currentUser.getFirstName() + " " + currentUser.getLastName(),						//%1$s
				selectedVehicle.getLicenseplate(),													//%2$s
				(servRec.getUserName() != null)? servRec.getUserName() : "",						//%3$s
				formatedt,																			//%4$s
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
	
	public boolean sendLogoffRequestToServer(String sessionToLogoff){
		boolean result = false;
    	JSONObject msgTx = new JSONObject();
    	JSONObject msgFields = new JSONObject();
		try {
			msgTx.put("query", new JSONObject().put("id",sessionToLogoff));
			msgFields.put("status", "DISABLED");			
			// Fixed default position when no location is known
			msgFields.put("lat", (currentLocation == null)? 38.725282 : currentLocation.getLatitude());
			msgFields.put("lon", (currentLocation == null)? -9.1501 : currentLocation.getLongitude());
			msgTx.put("fields", msgFields);
        	Tlog.d(TAG, "sendLogoffRequestToServer SENDING JSON: " + msgTx.toString());
			
			Bundle serverResponse = sendMessageToServer(new ServerRequest ("/sessions/manage/", msgTx.toString(), true, 5,
																			5000, 5000));	
			if (serverResponse.getBoolean("success")){
				Tlog.d(TAG, "LOGOFF RESPONSE: " + serverResponse.getString("response"));
				
				// Logoff counts as successful only if the reply reports success and the first
				// entry of "message" has status "DISABLED", compared without case. An empty
				// message array throws and yields false.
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
	
	public boolean sendNotificationToPaxThroughServer(int notificationType, String targetUda, Bundle aditionalData){
		boolean result = false;
    	JSONObject msgTx = new JSONObject();
    	JSONObject msgfields = new JSONObject();
    	JSONObject fieldDetails = new JSONObject();
    	Tlog.d(TAG, "sendNotificationToPaxThroughServer to uda: " + targetUda);
    	
		try {
			fieldDetails.put("type", "NOTIFICATION");
			// Codes that match none of these branches still send a notification, with only type,
			// tst and serviceid in the detail.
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
			// The serviceid is read from newService for every notification type, so a cached
			// service must exist. If it does not, the exception is caught and false is returned.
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
	
	public boolean sendOrderDetailsToServer(DetailedPayment detailedPayment){
    	JSONObject msgTx = new JSONObject();
    	JSONArray orderDetails = new JSONArray();
		// The order id depends on busySubState. With 45 it comes from the cached service, with 50
		// from dummyServRequestOrderId, and with any other value it stays an empty string while
		// the request is still sent.
		String orderId = "";
		if (busySubState == 45) 
			orderId = String.valueOf(newService.getOrderId());
		else if(busySubState == 50) 
			orderId = dummyServRequestOrderId;

		try {		
			// Only amounts strictly greater than zero become order lines. Zero and negative
			// components are dropped, so a service of 10.00 with only a toll of 2.00 sends two
			// lines.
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
			
			// When no amount is above zero, all six lines are still sent, each with amount "0".
			// This means the request never carries an empty "fields" array.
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
			// The totals are compared with BigDecimal.compareTo, so a scale difference such as
			// 12.5 against 12.50 still counts as equal. Any real difference returns false before
			// the local order total is overwritten.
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
	
	public boolean sendPaymentDoneToServer(){
    	JSONObject msgTx = new JSONObject();
		
		try {
			// With busySubState other than 45 or 50, no query is added, and only the PAYED status
			// is sent.
			if (busySubState == 45) 
				msgTx.put("query", new JSONObject().put("id", String.valueOf(newService.getOrderId())));
			else if(busySubState == 50) 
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

			// Success here reflects only the transport result; the reply body is logged but not
			// parsed.
			if (serverResponse.getBoolean("success")){
				Tlog.d(TAG, "GOT SENDING ORDER PAYED Response back: " + serverResponse.getString("response"));
				return true;
			}else Tlog.d(TAG, "GOT SENDING ERROR ON PAY back: " + serverResponse.getString("response"));

		} catch (Exception e) {
			Tlog.e(TAG, "CommException Place 7, Error ", e);
		}	
		return false;
	}		
	
	public Bundle sendPaymentRequestToServer(String paymentType, int usersPaymentDataId, DetailedPayment dp){
		
		Bundle result = new Bundle();
    	JSONObject msgTx = new JSONObject();
    	String _OrderId = "";
		
		try {
			// A failure to read the order id, for example with no cached service, is ignored and
			// leaves the order id empty instead of aborting the request.
			try{ _OrderId = String.valueOf(newService.getOrderId());} catch (Exception e){}
			if (busySubState == 45)
				msgTx.put("id", String.valueOf(newService.getServiceRequestid()));
			else if(busySubState == 50)
				msgTx.put("id", dummyServRequestId);
			msgTx.put("orderid", _OrderId );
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
					// With busySubState 50 there is no cached service entry to update, so only the
					// app state is saved.
					if(busySubState != 50){
						// The "message" field is read as a string holding nested JSON, not as an
						// object. Its "users_payment_id" is parsed as an integer, and a
						// non-numeric value is caught below and reported as failure.
						int newUPayId = Integer.valueOf(new JSONObject (new JSONObject (serverResponse.getString("response")).getString("message")).getString("users_payment_id"));
						newService.setUsersPaymentId(newUPayId);
						// The payment is copied through its JSON form before the new payment id is
						// set, so the caller's DetailedPayment keeps its original id.
						DetailedPayment auxDetailedPayment = new DetailedPayment (dp.toJason().toString());
						auxDetailedPayment.setUsersPaymentId(newUPayId);
						newService.addPayment(auxDetailedPayment);
					}
					this.saveAppState();
					result.putBoolean("success", true);			// All went good
					// Any method other than "CASH", compared without case, sets abortNotify. A
					// null paymentType also sets it.
					if (!("CASH".equalsIgnoreCase(paymentType)))	// If it is a credit payment abort any further "notify others" acttivity
						result.putBoolean("abortNotify", true);
				
				}else{												// Is an error
					try {
						// The server error code is passed to the caller when present. A missing
						// "error" field leaves errorCode unset, but the result is still marked as
						// failed.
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
	 * This sends the same endpoint and id fields as sendPaymentRequestToServer, but without a
	 * payment method or card id. Success depends only on transport success; the JSON "success"
	 * flag in the reply is never checked.
	 */
	public boolean sendOrderTotalConfirmRequestToClien(){
    	JSONObject msgTx = new JSONObject();
    	String _OrderId = "";
		
		try {
			// A failure to read the order id is ignored, so the order id may be sent empty.
			try{ _OrderId = String.valueOf(newService.getOrderId());} catch (Exception e){}
			if (busySubState == 45)
				msgTx.put("id", String.valueOf(newService.getServiceRequestid()));
			else if(busySubState == 50)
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

}
