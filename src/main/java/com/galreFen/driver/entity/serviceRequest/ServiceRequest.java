/*
 * Holds one ride service request: pickup and destination addresses with coordinates, a taxi
 * position, the user device position, status, payment identifiers, ride estimates and a map of
 * detailed payments. It is built either empty with sentinel defaults or from a JSON string whose
 * keys match those written by toJson, so data moves between JSON text and this object in both
 * directions. The address formatters join the non-empty address parts into one display string. The
 * reset methods clear the pickup or destination block, the ride estimates, or most fields at once.
 */
package com.galreFen.driver.entity.serviceRequest;

import com.galreFen.driver.entity.payment.DetailedPayment;
import com.galreFen.driver.util.Constants;
import com.galreFen.driver.util.Tlog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRequest {
	
	/**
	 * Read from and written to the JSON key id; null after the no-argument constructor, and an
	 * empty string when a parsed JSON string lacks the key.
	 */
	private 	String serviceRequestid;
	
	private 	String userName;
	
	private 	String pickupAddress;
	
    private 	String pickupAddressNumber;
	
	private 	String pickupAddresscity;
	
	private 	String pickupAddressState;
	
	private 	String pickupAddressZipCode;
		
    /**
     * Pickup coordinates travel under originlat and originlon; 0.0 is what both constructors and
     * the reset methods fall back to.
     */
    private 	double pickupLat;
	
	private 	double pickupLon;
	
	private 	String pickupObs;
	
	private 	double taxiLat;
	
	private 	double taxiLon;
	
	private 	String destinationAddress;
	
    private 	String destinationAddressNumber;
	
	private 	String destinationAddresscity;
	
	private 	String destinationAddressState;
	
	private 	String destinationAddressZipCode;
		
    private 	double destinationLat;
	
	private 	double destinationLon;
	
	private 	String destinationObs;
	
	private 	String sourceUda;
	
	private 	String targetUda;
	
	private 	String status;
	
	/**
	 * Integer code read from paymenttype; 0 when absent.
	 */
	private 	int paymentType;
	
	private 	double userDeviceLat;
	
	private 	double userDeviceLon;
	
	private 	int serviceInternalId;

	private 	int orderId;
	
	private 	double orderTotal;
	
	private 	int usersPaymentId;
	
	private 	int usersPaymentDataId;
	
	/**
	 * Ride estimates are read from quote, distance and timing; each constructor and
	 * resetRideSimCosts picks its own fallback for them, as noted where they are assigned.
	 */
	private 	float estimRidePrice;
	
	private 	int estimatedRideDistance;
	
	private 	int estimatedRideTime;

	private 	String dateCreated;
	
	/**
	 * Payments keyed by the decimal string of each payment's usersPaymentId; never null after
	 * either constructor, and toJson does not write it out.
	 */
	private 	Map<String, DetailedPayment> paymentList;
	
	/**
	 * An empty string rather than null by default; toJson writes it under subtype, but the JSON
	 * constructor does not read it back.
	 */
	private 	String subtype;
	
/**
 * DEFAULT CONSTRUCTOR - CREATES SERVICEREQUEST WITH NULL FORN VALUES
 */
	public ServiceRequest(){

		serviceRequestid =	 null;
		userName = null;
		pickupAddress = null;
		pickupAddressNumber= null;
		pickupAddresscity =null;	
		pickupAddressState=	 null;
		pickupAddressZipCode=null;	
		pickupLat= 0.0;
		pickupLon =0.0;
		pickupObs =null;
		taxiLat =0.0;
		taxiLon= 0.0;
		destinationAddress =null;
		destinationAddressNumber=null;
		destinationAddresscity =null;
		destinationAddressState=null;
		destinationAddressZipCode = null;
		destinationLat = 0;
		destinationLon = 0;
		destinationObs = null;
		sourceUda = null;
		targetUda = null;
		status = null;
		paymentType = 0; 
		userDeviceLat = Constants.LISBON_DEFAULT_CENTER_LAT; //current working defaults to Lisbon ...
		userDeviceLon = Constants.LISBON_DEFAULT_CENTER_LON;// same..
		serviceInternalId = -1;
		orderId = 0;
		orderTotal = 0;	
		usersPaymentId = -1;
		usersPaymentDataId = -2;
		this.estimRidePrice = 0f; //Float value of estimated ride value
		this.estimatedRideDistance = -1; //Integer value for estimated ride distance
		this.estimatedRideTime =-1; //Integer value for estimated ride time
		this.dateCreated = null;
		// Creating the map here lets the payment methods run without a null check.
		this.paymentList = new HashMap<String, DetailedPayment>();
		this.subtype = "";
		
	}

/**
 * CONSTRUCTOR USED FEEDING A SERVICEREQUEST WITH VALUES OFRETRIEVED FROM THE PROVIDED JSONSTRING
 * @param pServiceRequest
 */

	public ServiceRequest(String pServiceRequest){
		
		float defaultQuote =0f;
		int defaultTiming=0;
		double defaultOrderTotal=0.00;
	
		// Every field first gets the same defaults as the no-argument constructor, so if parsing
		// stops at a bad value, the fields not yet reached keep these values while the earlier
		// ones keep what was parsed.
		serviceRequestid =	 null;
		userName = null;
		pickupAddress = null;
		pickupAddressNumber= null;
		pickupAddresscity =null;	
		pickupAddressState=	 null;
		pickupAddressZipCode=null;	
		pickupLat= 0.0;
		pickupLon =0.0;
		pickupObs =null;
		taxiLat =0.0;
		taxiLon= 0.0;
		destinationAddress =null;
		destinationAddressNumber=null;
		destinationAddresscity =null;
		destinationAddressState=null;
		destinationAddressZipCode = null;
		destinationLat = 0;
		destinationLon = 0;
		destinationObs = null;
		sourceUda = null;
		targetUda = null;
		status = null;
		paymentType = 0; 
		userDeviceLat = Constants.LISBON_DEFAULT_CENTER_LAT; //current working defaults to Lisbon ...
		userDeviceLon = Constants.LISBON_DEFAULT_CENTER_LON;// same..
		serviceInternalId = -1;
		orderId = 0;
		orderTotal = 0;	
		usersPaymentId = -1;
		usersPaymentDataId = -2;
		this.estimRidePrice = 0f; //Float value of estimated ride value
		this.estimatedRideDistance = -1; //Integer value for estimated ride distance
		this.estimatedRideTime =-1; //Integer value for estimated ride time
		this.dateCreated = null;
		this.paymentList = new HashMap<String, DetailedPayment>();
		this.subtype = "";
		
		JSONObject jobject;
		
		try {
			// Malformed text throws here before any field is assigned, so the object keeps all the
			// defaults above.
			jobject = new JSONObject(pServiceRequest); 
			
			// Each key is optional: has() guards the typed getter, and a missing string key yields
			// an empty string in place of the null default. A key that is present but cannot be
			// converted to the requested type throws JSONException and ends parsing at that field.
			this.serviceRequestid =	  jobject.has("id")? jobject.getString("id"):"";
			this.userName =			  jobject.has("userName")? jobject.getString("userName"):""; 		
			this.pickupAddress =	  jobject.has("originaddressname")?jobject.getString("originaddressname"):""; 		
			this.pickupAddressNumber= jobject.has("originaddressnumber")?jobject.getString("originaddressnumber"):"";  	
			this.pickupAddresscity =  jobject.has("originaddresscity")?jobject.getString("originaddresscity"):""; 		 	
			this.pickupAddressState=  jobject.has("originaddressstate")?jobject.getString("originaddressstate"):"";  
			this.pickupAddressZipCode=jobject.has("originaddresszipcode")? jobject.getString("originaddresszipcode"):"";
			this.pickupLat=jobject.has("originlat")? jobject.getDouble("originlat"):0.0;
			this.pickupLon =jobject.has("originlon")? jobject.getDouble("originlon"):0.0;  			 
			this.pickupObs =jobject.has("originobs")? jobject.getString("originobs"):""; 
			this.taxiLat =jobject.has("taxiLat")? jobject.getDouble("taxiLat"):0.0;	
			this.taxiLon= jobject.has("taxiLon")? jobject.getDouble("taxiLon"):0.0;		 	
			this.destinationAddress =jobject.has("destinationaddressname")?jobject.getString("destinationaddressname"):"";
			this.destinationAddressNumber=jobject.has("destinationaddressnumber")?jobject.getString("destinationaddressnumber"):"";		
			this.destinationAddresscity =jobject.has("destinationaddresscity")?jobject.getString("destinationaddresscity"):"";	
			this.destinationAddressState=jobject.has("destinationaddressstate")?jobject.getString("destinationaddressstate"):"";	
			this.destinationAddressZipCode = jobject.has("destinationaddresszipcode")?jobject.getString("destinationaddresszipcode"):"";
			this.destinationLat = jobject.has("destinationlat")?jobject.getDouble("destinationlat"):0.0;
			this.destinationLon = jobject.has("destinationlon")?jobject.getDouble("destinationlon"):0.0;
			this.destinationObs = jobject.has("destinationobs")?jobject.getString("destinationobs"):"";
			this.sourceUda =   jobject.has("sourceuda")?jobject.getString("sourceuda"):"";
			this.targetUda =   jobject.has("targetuda")?jobject.getString("targetuda"):"";
			this.status =	   jobject.has("status")?jobject.getString("status"):"";
			this.paymentType = jobject.has("paymenttype")?jobject.getInt("paymenttype"):0;
			// Missing lat or lon give 0.0 here, not the Lisbon center defaults set above.
			this.userDeviceLat= jobject.has("lat")?jobject.getDouble("lat"):0.0;
			this.userDeviceLon = jobject.has("lon")?jobject.getDouble("lon"):0.0;
			// Missing idb or usersPaymentId give 0, unlike the -1 of the no-argument constructor;
			// usersPaymentDataId keeps -2 on both paths.
			this.serviceInternalId = jobject.has("idb")? jobject.getInt("idb"):0;
			this.orderId = jobject.has("orderId")? jobject.getInt("orderId"):0;
			this.usersPaymentId = jobject.has("usersPaymentId")? jobject.getInt("usersPaymentId"):0;	
			this.usersPaymentDataId = jobject.has("usersPaymentDataId")? jobject.getInt("usersPaymentDataId"):-2;
			// quote is read as a double and narrowed to float, so a value such as 12.345678901 is
			// stored as about 12.345679, keeping only around seven significant digits.
			this.estimRidePrice=jobject.has("quote")? (float) jobject.getDouble("quote"): defaultQuote; //Float value of estimated ride value
			// A missing distance becomes 0 here although the default above is -1.
			this.estimatedRideDistance = jobject.has("distance")? jobject.getInt("distance"):0; //Integer value for estimated ride distance
			this.estimatedRideTime  = jobject.has("timing")? jobject.getInt("timing"): defaultTiming; //Integer value for estimated ride time
			this.dateCreated = jobject.has("dateCreated")? jobject.getString("dateCreated"):"";
			// orderTotal is read last, so any failure on an earlier key leaves the total at 0.
			this.orderTotal = jobject.has("orderTotal")? jobject.getDouble("orderTotal"):defaultOrderTotal;	
		} catch (JSONException e) {
			// Errors are only logged and the constructor still returns, so a caller cannot tell a
			// failed parse from a sparse JSON string.
			Tlog.e("SERVICEREQUEST OBJECT", "ERROR IN CONSTRUCTOR",e);
		}
		
		
		
	}

	public double getOrderTotal() {
		return orderTotal;
	}
	
	/**
	 * Looks up by the decimal string of the id, the same key addPayment uses, so getPayment(42)
	 * checks "42"; returns null when no payment with that id was added.
	 */
	public DetailedPayment getPayment(int numPaymentId){		
		
		return this.paymentList.get(String.valueOf(numPaymentId));
		
	}
	
	/**
	 * A payment whose usersPaymentId matches an existing entry replaces it, so the map holds at
	 * most one payment per id; adding two payments with id 5 leaves only the second under key "5".
	 * A null payment throws NullPointerException when its id is read.
	 */
	public void addPayment(DetailedPayment payment){
		
		if(this.paymentList.containsKey(String.valueOf(payment.getUsersPaymentId()))){
			
			this.paymentList.remove(String.valueOf(payment.getUsersPaymentId()));
		
		}
		
		this.paymentList.put(String.valueOf(payment.getUsersPaymentId()), payment);
		
	}
	
/**
 * Removes by the payment's id, not by identity, so any DetailedPayment with the same
 * usersPaymentId removes the stored one; an unknown id leaves the map unchanged.
 */
public void removePayment(DetailedPayment payment){
		
		if(this.paymentList.containsKey(String.valueOf(payment.getUsersPaymentId()))){
			
			this.paymentList.remove(String.valueOf(payment.getUsersPaymentId()));	
		}
						
	}
	
	public void setOrderTotal(double orderTotal) {
		this.orderTotal = orderTotal;
	}
	
	
	public String getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}

	public int getOrderId() {
		return orderId;
	}
	
	public int getUsersPaymentId() {
		return usersPaymentId;
	}
	
	public int getUsersPaymentDataId() {
		return usersPaymentDataId;
	}

	public void setUsersPaymentId(int pUsersPaymentId) {
		 this.usersPaymentId = pUsersPaymentId;
	}
	
	public void setUsersPaymentDataId(int pUsersPaymentDataId) {
		   this.usersPaymentDataId = pUsersPaymentDataId;
	}
	
	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getServiceInternalId() {
		return serviceInternalId;
	}

	public void setServiceInternalId(int serviceInternalId) {
		this.serviceInternalId = serviceInternalId;
	}
	
	/**
	 * Writes every scalar field under the keys the string constructor reads, plus subtype; the
	 * payment map is not included. In org.json, putting a null value removes the key, so fields
	 * still null after the no-argument constructor or a reset are simply absent, and parsing the
	 * result back turns them into empty strings. A NaN or infinite coordinate makes put throw; the
	 * error is then logged and the partly filled object is returned.
	 */
	public JSONObject toJson(){

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			jsonObj.put("id",this.serviceRequestid);
			jsonObj.put("userName",this.userName);
			jsonObj.put("originaddressname",this.pickupAddress);
			jsonObj.put("originaddressnumber",this.pickupAddressNumber);
			jsonObj.put("originaddresscity",this.pickupAddresscity);
			jsonObj.put("originaddressstate",this.pickupAddressState);
			jsonObj.put("originaddresszipcode",this.pickupAddressZipCode);
			jsonObj.put("originlat",this.pickupLat);
			jsonObj.put("originlon",this.pickupLon);
			jsonObj.put("originobs",this.pickupObs);
			jsonObj.put("taxiLat",this.taxiLat);
			jsonObj.put("taxiLon",this.taxiLon);
			jsonObj.put("destinationaddressname",this.destinationAddress);
			jsonObj.put("destinationaddressnumber",this.destinationAddressNumber);	
			jsonObj.put("destinationaddresscity",this.destinationAddresscity);
			jsonObj.put("destinationaddressstate",this.destinationAddressState);
			jsonObj.put("destinationaddresszipcode",this.destinationAddressZipCode);
			jsonObj.put("destinationlat",this.destinationLat);
			jsonObj.put("destinationlon", this.destinationLon);
			jsonObj.put("destinationobs",this.destinationObs);
			jsonObj.put("sourceuda", this.sourceUda);
			jsonObj.put("targetuda", this.targetUda);
			jsonObj.put("status", this.status);
			jsonObj.put("paymenttype", this.paymentType);
			jsonObj.put("lat", this.userDeviceLat);
			jsonObj.put("lon", this.userDeviceLon);
			jsonObj.put("idb", this.serviceInternalId);
			jsonObj.put("orderId", this.orderId);	
			jsonObj.put("usersPaymentId", this.usersPaymentId);
			jsonObj.put("usersPaymentDataId", this.usersPaymentDataId);
			// The float price is widened to double for put, so 12.3f is written as
			// 12.300000190734863.
			jsonObj.put("quote", this.estimRidePrice);
			jsonObj.put("distance", this.estimatedRideDistance);
			jsonObj.put("timing", this.estimatedRideTime);
			jsonObj.put("dateCreated", this.dateCreated);
			jsonObj.put("orderTotal", this.orderTotal);
			jsonObj.put("subtype", this.subtype);

		} catch (JSONException e) {
			Tlog.e("SERVICEREQUEST", "ERROR  toJson:" ,e);
		
		} 
		
		return jsonObj;
		
	}
	
	public String getSubType(){
		return this.subtype;
	}

	public void setSubType(String psubtype){
		this.subtype = psubtype;
	}
	
	public float getEstimRidePrice() {
		return estimRidePrice;
	}

	public void setEstimRidePrice(float estimRidePrice) {
		this.estimRidePrice = estimRidePrice;
	}

	public int getEstimatedRideDistance() {
		return estimatedRideDistance;
	}

	public void setEstimatedRideDistance(int estimatedRideDistance) {
		this.estimatedRideDistance = estimatedRideDistance;
	}

	public int getEstimatedRideTime() {
		return estimatedRideTime;
	}

	public void setEstimatedRideTime(int estimatedRideTime) {
		this.estimatedRideTime = estimatedRideTime;
	}

	/**
	 * Joins the non-empty parts as the name, then ", number", then " - city"; state and zip code
	 * are not used. Name "Main St", number "12" and city "Springfield" give "Main St, 12 -
	 * Springfield", a missing name with number "12" gives ", 12", and all parts null or empty give
	 * an empty string.
	 */
	public String getDestinationFullAddress(){
		
		String sRetVal="";
		
		if(this.destinationAddress!=null && !"".equals(this.destinationAddress)){
			sRetVal+= this.destinationAddress;
		}
		if(this.destinationAddressNumber!=null && !"".equals(this.destinationAddressNumber)){
			sRetVal+= ", " + this.destinationAddressNumber;
		}
		
		if(this.destinationAddresscity!=null && !"".equals(this.destinationAddresscity)){
			sRetVal+=" - " +this.destinationAddresscity;
		}
		
		return sRetVal;
	}
	
	/**
	 * Same joining rules as getDestinationFullAddress, applied to the pickup fields.
	 */
	public String getPickupFullAddress(){
		
		String sRetVal="";
		
		if(this.pickupAddress!=null && !"".equals(this.pickupAddress)){
			sRetVal+= this.pickupAddress;
		}
		if(this.pickupAddressNumber!=null && !"".equals(this.pickupAddressNumber)){
			sRetVal+= ", " +this.pickupAddressNumber;
		}
		
		if(this.pickupAddresscity!=null && !"".equals(this.pickupAddresscity)){
			sRetVal+=" - " +this.pickupAddresscity;
		}
				
		return sRetVal;
	}
		
	public String getServiceRequestid() {
		return serviceRequestid;
	}




	public void setServiceRequestid(String serviceRequestid) {
		this.serviceRequestid = serviceRequestid;
	}




	public String getUserName() {
		return userName;
	}




	public void setUserName(String userName) {
		this.userName = userName;
	}




	public String getPickupAddress() {
		return pickupAddress;
	}




	public void setPickupAddress(String pickupAddress) {
		this.pickupAddress = pickupAddress;
	}




	public String getPickupAddressNumber() {
		return pickupAddressNumber;
	}




	public void setPickupAddressNumber(String pickupAddressNumber) {
		this.pickupAddressNumber = pickupAddressNumber;
	}




	public String getPickupAddresscity() {
		return pickupAddresscity;
	}




	public void setPickupAddresscity(String pickupAddresscity) {
		this.pickupAddresscity = pickupAddresscity;
	}




	public String getPickupAddressState() {
		return pickupAddressState;
	}




	public void setPickupAddressState(String pickupAddressState) {
		this.pickupAddressState = pickupAddressState;
	}

	



	public String getPickupAddressZipCode() {
		return pickupAddressZipCode;
	}



	public void setPickupAddressZipCode(String pickupAddressZipCode) {
		this.pickupAddressZipCode = pickupAddressZipCode;
	}



	public double getPickupLat() {
		return pickupLat;
	}




	public void setPickupLat(double pickupLat) {
		this.pickupLat = pickupLat;
	}




	public double getPickupLon() {
		return pickupLon;
	}




	public void setPickupLon(double pickupLon) {
		this.pickupLon = pickupLon;
	}


	public String getPickupObs() {
		return pickupObs;
	}




	public void setPickupObs(String pickupObs) {
		this.pickupObs = pickupObs;
	}






	public double getTaxiLat() {
		return taxiLat;
	}




	public void setTaxiLat(double taxiLat) {
		this.taxiLat = taxiLat;
	}




	public double getTaxiLon() {
		return taxiLon;
	}




	public void setTaxiLon(double taxiLon) {
		this.taxiLon = taxiLon;
	}




	public String getDestinationAddress() {
		return destinationAddress;
	}




	public void setDestinationAddress(String destinationAddress) {
		this.destinationAddress = destinationAddress;
	}




	public String getDestinationAddressNumber() {
		return destinationAddressNumber;
	}




	public void setDestinationAddressNumber(String destinationAddressNumber) {
		this.destinationAddressNumber = destinationAddressNumber;
	}




	public String getDestinationAddresscity() {
		return destinationAddresscity;
	}




	public void setDestinationAddresscity(String destinationAddresscity) {
		this.destinationAddresscity = destinationAddresscity;
	}




	public String getDestinationAddressState() {
		return destinationAddressState;
	}




	public void setDestinationAddressState(String destinationAddressState) {
		this.destinationAddressState = destinationAddressState;
	}




	public String getDestinationAddressZipCode() {
		return destinationAddressZipCode;
	}




	public void setDestinationAddressZipCode(String destinationAddressZipCode) {
		this.destinationAddressZipCode = destinationAddressZipCode;
	}




	public double getDestinationLat() {
		return destinationLat;
	}




	public void setDestinationLat(double destinationLat) {
		this.destinationLat = destinationLat;
	}




	public double getDestinationLon() {
		return destinationLon;
	}




	public void setDestinationLon(double destinationLon) {
		this.destinationLon = destinationLon;
	}




	public String getDestinationObs() {
		return destinationObs;
	}




	public void setDestinationObs(String destinationObs) {
		this.destinationObs = destinationObs;
	}




	public String getSourceUda() {
		return sourceUda;
	}




	public void setSourceUda(String sourceUda) {
		this.sourceUda = sourceUda;
	}




	public String getTargetUda() {
		return targetUda;
	}




	public void setTargetUda(String targetUda) {
		this.targetUda = targetUda;
	}




	public String getStatus() {
		return status;
	}




	public void setStatus(String status) {
		this.status = status;
	}




	public int getPaymentType() {
		return paymentType;
	}




	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}


    public double getUserDeviceLat() {
		return userDeviceLat;
	}

	public void setUserDeviceLat(double userDeviceLat) {
		this.userDeviceLat = userDeviceLat;
	}

	public double getUserDeviceLon() {
		return userDeviceLon;
	}

	public void setUserDeviceLon(double userDeviceLon) { 
		this.userDeviceLon = userDeviceLon;
	}
	
	
	
	/**
	 * Lists the identity, address, coordinate, status and id fields up to orderId; payment
	 * identifiers, totals, estimates, date, subtype and the payment map are left out.
	 */
	@Override
	public String toString() {
		return "ServiceRequest [serviceRequestid=" + serviceRequestid + ", userName=" + userName + ", pickupAddress="
				+ pickupAddress + ", pickupAddressNumber=" + pickupAddressNumber + ", pickupAddresscity="
				+ pickupAddresscity + ", pickupAddressState=" + pickupAddressState + ", pickupAddressZipCode="
				+ pickupAddressZipCode + ", pickupLat=" + pickupLat + ", pickupLon=" + pickupLon + ", pickupObs="
				+ pickupObs + ", taxiLat=" + taxiLat + ", taxiLon=" + taxiLon + ", destinationAddress="
				+ destinationAddress + ", destinationAddressNumber=" + destinationAddressNumber
				+ ", destinationAddresscity=" + destinationAddresscity + ", destinationAddressState="
				+ destinationAddressState + ", destinationAddressZipCode=" + destinationAddressZipCode
				+ ", destinationLat=" + destinationLat + ", destinationLon=" + destinationLon + ", destinationObs="
				+ destinationObs + ", sourceUda=" + sourceUda + ", targetUda=" + targetUda + ", status=" + status
				+ ", paymentType=" + paymentType + ", userDeviceLat=" + userDeviceLat + ", userDeviceLon="
				+ userDeviceLon + ", serviceInternalId=" + serviceInternalId + ", orderId=" + orderId + "]";
	}



	/**
	 * Clears one address block, chosen by a case-insensitive match of pAddressPoint against pickup
	 * or destination; any other value changes nothing, and a null value throws
	 * NullPointerException. Coordinates are zeroed only when psetLatsandLon is true, so a caller
	 * can keep a position while dropping its text. Only the destination branch also sets the ride
	 * estimates to -1 through resetRideSimCosts.
	 */
	public void resetServiceAddressPoint(String pAddressPoint, boolean psetLatsandLon){
		
		if(pAddressPoint.equalsIgnoreCase("pickup")){
			this.pickupAddress = null;
		    this.pickupAddressNumber= null;
			this.pickupAddresscity =null;	
			this.pickupAddressState=	 null;
			this.pickupAddressZipCode=null;
			if(psetLatsandLon){
				this.pickupLat= 0.0;
				this.pickupLon =0.0;
			}
			this.pickupObs =null;
		}else if(pAddressPoint.equalsIgnoreCase("destination")){
		    this.destinationAddress =null;
			this.destinationAddressNumber=null;
			this.destinationAddresscity =null;
			this.destinationAddressState=null;
			this.destinationAddressZipCode = null;
			if(psetLatsandLon){
			this.destinationLat = 0;
			this.destinationLon = 0;
			}
			this.destinationObs = null;
			
			this.resetRideSimCosts();
			
		}
		
	}
	
	/**
	 * Restores the no-argument constructor's values for identity, addresses, coordinates, status,
	 * payment type, device position and ids, and sets all three ride estimates to -1, including
	 * the price, which that constructor sets to 0. usersPaymentId, usersPaymentDataId, orderTotal,
	 * dateCreated, subtype and the payment map keep their current values.
	 */
	public void resetAll(){
		
		this.serviceRequestid =	 null;
		this.userName = null;
		this.pickupAddress = null;
		this.pickupAddressNumber= null;
		this.pickupAddresscity =null;	
		this.pickupAddressState=	 null;
		this.pickupAddressZipCode=null;	
		this.pickupLat= 0.0;
		this.pickupLon =0.0;
		this.pickupObs =null;
		this.taxiLat =0.0;
		this.taxiLon= 0.0;
		this.destinationAddress =null;
		this.destinationAddressNumber=null;
		this.destinationAddresscity =null;
		this.destinationAddressState=null;
		this.destinationAddressZipCode = null;
		this.destinationLat = 0;
		this.destinationLon = 0;
		this.destinationObs = null;
		this.sourceUda = null;
		this.targetUda = null;
		this.status = null;
		this.paymentType = 0; 
		this.userDeviceLat = Constants.LISBON_DEFAULT_CENTER_LAT; //current working defaults to Lisbon ...
		this.userDeviceLon = Constants.LISBON_DEFAULT_CENTER_LON;// same..
		this.serviceInternalId = -1;
		this.orderId = 0;
		this.resetRideSimCosts();
		
	}
	
	/**
	 * Sets all three estimates to -1, so after a reset the price is -1 rather than the 0 both
	 * constructors start with; toJson then writes these -1 values under quote, distance and
	 * timing.
	 */
	public void resetRideSimCosts(){
		this.estimRidePrice = -1; //Float value of estimated ride value
		this.estimatedRideDistance = -1; //Integer value for estimated ride distance
		this.estimatedRideTime =-1; //Integer value for estimated ride time
		
	}
		
}
