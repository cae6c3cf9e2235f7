/*
 * Holds one payment's amounts as BigDecimal values (service, tip, four supplements and total)
 * along with a type, a data id, a payment id and a status. It is built from a JSON string and
 * written back out by toJson. setTip rebuilds the total from its parts. setTotal works the other
 * way: it keeps the given total and moves the difference into the tip, or into the service when
 * the tip would go negative. The payment id can be assigned only once.
 */
package com.galreFen.driver.entity.payment;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailedPayment {
	public static int PAYMENT_TYPE_CASH = 0;
	public static int PAYMENT_TYPE_APP = 1;
	public static int PAYMENT_TYPE_POUT = 2;
	public static int PAYMENT_TYPE_QRCODE = 3;
	
	/**
	 * -10 marks an int field as unset. setUsersPaymentId tests for it, and getPaymentType maps it
	 * to CASH.
	 */
	public int paymentType = -10;
	public int usersPaymentDataId = -10;
	private int usersPaymentId = -10;
	private String usersPaymentStatus = null;
	public BigDecimal total = new BigDecimal("0");
	public BigDecimal service = new BigDecimal("0");
	public BigDecimal suplement_call = new BigDecimal("0");
	public BigDecimal suplement_luggage = new BigDecimal("0");
	public BigDecimal suplement_toll = new BigDecimal("0");
	public BigDecimal suplement_pet = new BigDecimal("0");
	public BigDecimal tip = new BigDecimal("0");
	
	/**
	 * Set on the first successful setUsersPaymentId. It blocks a second assignment even when the
	 * first id passed was -10 itself.
	 */
	private boolean existsUPayId = false;
	
	public DetailedPayment() {
		
	}
	
	/**
	 * Amounts are read as strings so BigDecimal keeps their exact decimals. On a JSONException,
	 * fields read before the failing key keep their parsed values and the rest keep their
	 * defaults.
	 */
	public DetailedPayment(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			this.paymentType = json.getInt("paymentType");
			this.usersPaymentDataId = json.getInt("usersPaymentDataId");
			this.total = new BigDecimal(json.getString("total"));
			this.service = new BigDecimal(json.getString("service"));
			this.tip = new BigDecimal(json.getString("tip"));
			this.suplement_call = new BigDecimal(json.getString("suplement_call"));
			this.suplement_luggage = new BigDecimal(json.getString("suplement_luggage"));
			this.suplement_toll = new BigDecimal(json.getString("suplement_toll"));
			this.suplement_pet = new BigDecimal(json.getString("suplement_pet"));
			this.usersPaymentStatus = json.getString("usersPaymentStatus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public int getUsersPaymentId() {
		return usersPaymentId;
	}
	
	/**
	 * Used to set the users payment id.
	 * It can only be set once; once it's defined it can't be changed.
	 * @param usersPaymentId
	 * @return true if the id was set
	 */
	public boolean setUsersPaymentId(int usersPaymentId) {
		boolean result = true;
		// For example, set(7) returns true; a later set(9) returns false and the id stays 7.
		if(this.usersPaymentId == -10 && existsUPayId==false) {
			this.usersPaymentId = usersPaymentId;
			this.existsUPayId=true;
		}else {
			result = false;
		}
		
		return result;
	}
	
	public boolean getExistsUPayId() {
		return existsUPayId;
	}
	
	public void setUsersPaymentStatus(String usersPaymentStatus) {
		this.usersPaymentStatus = usersPaymentStatus;
	}
	
	public String getUsersPaymentStatus() {
		return usersPaymentStatus;
	}
	
	/**
	 * For example, 1 + 2 + 0 + 0.5 gives 3.5.
	 */
	public BigDecimal getSuplements() {
		return suplement_call.add(suplement_luggage).add(suplement_toll).add(suplement_pet);
	}

	public void resetTotal() {
		// For example, tip 1, service 10 and supplements 3.5 give a total of 14.5.
		this.total = this.tip.add(this.service).add( this.getSuplements() );
	}
	
	public void setTip(BigDecimal tip) {
		this.tip = tip;
		resetTotal();
	}

	/**
	 * The tip is whatever the total leaves over after service and supplements. With total 12,
	 * service 10 and supplements 3.5, the tip would be -1.5, so service drops to 8.5 and tip
	 * becomes 0. Service plus supplements then still equals 12.
	 */
	private void resetValues() {
		BigDecimal subTotal = this.service.add( this.getSuplements() );
		this.tip = this.total.subtract(subTotal);
		
		if(this.tip.compareTo(new BigDecimal(0)) < 0) {
			this.service = this.service.add(this.tip);
			this.tip = new BigDecimal(0);
		}
	}
	
	/**
	 * Unlike setTip, the given total is kept and the parts are adjusted to fit it.
	 */
	public void setTotal(BigDecimal total) {
		this.total = total;
		
		resetValues();
	}

	public int getUsersPaymentDataId() {
		return usersPaymentDataId;
	}

	public void setUsersPaymentDataId(int usersPaymentDataId) {
		this.usersPaymentDataId = usersPaymentDataId;
	}
	
	/**
	 * Amounts are stored as BigDecimal objects. usersPaymentId is written here but not read back
	 * by the string constructor.
	 */
	public JSONObject toJson() {
		JSONObject json = null;
		
		try {
			json = new JSONObject();
			
			json.put("paymentType", this.paymentType);
			json.put("usersPaymentDataId", this.usersPaymentDataId);
			
			json.put("total", this.total);
			
			json.put("service", this.service);
			json.put("tip", this.tip);
			
			json.put("suplement_call", this.suplement_call);
			json.put("suplement_luggage", this.suplement_luggage);
			json.put("suplement_toll", this.suplement_toll);
			json.put("suplement_pet", this.suplement_pet);
			
			json.put("usersPaymentStatus", this.usersPaymentStatus);
			json.put("usersPaymentId", this.usersPaymentId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	/**
	 * Works on the argument, not the field. Types 2 and 3 fall through to INVALID.
	 */
	public String getPaymentType(int type) {
	   String value;
	   
		switch(type) {
			case -10:
				value = "CASH";
			break;
			case 0:
				value = "CASH";
			break;
			case 1:
				value = "APP";
			break;
			default:
				value = "INVALID";
			break;
		}
		
	   return value;  
	}
	
	@Override
	public String toString() {
		// Ends with the computed supplements sum, which is not a stored field.
		StringBuffer string = new StringBuffer("DetailedPayment(");
		string.append("paymentType=");
		string.append(this.paymentType);
		string.append(",");
		
		string.append("usersPaymentId=");
		string.append(this.usersPaymentId);
		string.append(",");
		
		string.append("usersPaymentStatus=");
		string.append(this.usersPaymentStatus);
		string.append(",");
		
		string.append("usersPaymentDataId=");
		string.append(this.usersPaymentDataId);
		string.append(",");
		
		string.append("total=");
		string.append(this.total);
		string.append(",");
		
		string.append("service=");
		string.append(this.service);
		string.append(",");
		
		string.append("tip=");
		string.append(this.tip);
		string.append(",");
		
		string.append("suplement_call=");
		string.append(this.suplement_call);
		string.append(",");
		
		string.append("suplement_luggage=");
		string.append(this.suplement_luggage);
		string.append(",");
		
		string.append("suplement_toll=");
		string.append(this.suplement_toll);
		string.append(",");
		
		string.append("suplement_pet=");
		string.append(this.suplement_pet);
		string.append(",");
		
		string.append("suplements=");
		string.append(this.getSuplements());
		
		string.append(");");
		
		return string.toString();
	}
}
