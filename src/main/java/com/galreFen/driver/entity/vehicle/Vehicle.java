/*
 * Holds one vehicle's registration, description and session data, built either from individual
 * values or from a JSON string, and turned back into JSON by toJson under the same twelve keys the
 * string constructor reads, so the string form of that JSON can be read back. Fields start with
 * defaults (id -1, empty strings, year 1900, report flag off), and any field the JSON constructor
 * does not reach before a failure keeps its default. getLicenseexpiry and getLicenseexpiryday read
 * the same field, and their setters write it.
 */
package com.galreFen.driver.entity.vehicle;

import com.galreFen.driver.util.Tlog;

import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle {

	/**
	 * -1 remains when JSON parsing fails before "id" is read.
	 */
	private int id = -1;
	private String license="";
	private String licenseexpiry="";
	private String licenseplate="";
	private String region="";
	private String central = "";
	private String brand = "";
	private String model = "";
	/**
	 * 1900 remains when JSON parsing fails before "year" is read.
	 */
	private int year = 1900;
	private String observations="";
	private String vehicleSessionId="";
	/**
	 * The numeric constructor takes this as an int, while the JSON form stores it as a boolean.
	 */
	private boolean dailyreportactive = false;
	
	public Vehicle(int id, String license, String licenseexpiryday,
			String licenseplate, String region, String central, String brand,
			String model, int year, String observations, String vehicleSessionId, int dailyreportactive) {
		super();
		this.id = id;
		this.license = license;
		this.licenseexpiry = licenseexpiryday;
		this.licenseplate = licenseplate;
		this.region = region;
		this.central = central;
		this.brand = brand;
		this.model = model;
		this.year = year;
		this.observations = observations;
		this.vehicleSessionId = vehicleSessionId;
		// Any nonzero value, such as 1, 2 or -1, turns the flag on; only 0 leaves it off.
		this.dailyreportactive = dailyreportactive!=0 ? true : false;
	}
	
	/**
	 * Keys are read in order, and the first missing or mistyped key ends parsing without any error
	 * reaching the caller. For example, if "region" is absent, id, license, licenseexpiry and
	 * licenseplate are set, but region and every later field keep their defaults. A
	 * NullPointerException raised here is swallowed the same way.
	 */
	public Vehicle(String vehicleAsJsonString){
		try {
			JSONObject json= new JSONObject(vehicleAsJsonString);
			this.id = json.getInt("id");
			this.license = json.getString("license");
			this.licenseexpiry = json.getString("licenseexpiry");
			this.licenseplate = json.getString("licenseplate");
			this.region = json.getString("region");
			this.central = json.getString("central");
			this.brand = json.getString("brand");
			this.model = json.getString("model");
			this.year = json.getInt("year");
			this.observations = json.getString("observations");
			this.vehicleSessionId = json.getString("vehicleSessionId");
			this.dailyreportactive = json.getBoolean("dailyreportactive");
		} catch (JSONException e) {
			
		}catch(NullPointerException e){
			
		}
		
		
	}
	
	/**
	 * The JSONObject is created before any put, so on a JSONException the error is logged and a
	 * partly filled object is returned rather than null.
	 */
	public JSONObject toJson(){
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("id", this.id);
			json.put("license", this.license);
			json.put("licenseexpiry", this.licenseexpiry);
			json.put("licenseplate", this.licenseplate);
			json.put("region", this.region);
			json.put("central", this.central);
			json.put("brand", this.brand);
			json.put("model", this.model);
			json.put("year", this.year);
			json.put("observations", this.observations);
			json.put("vehicleSessionId", this.vehicleSessionId);
			json.put("dailyreportactive", this.dailyreportactive);
		} catch (JSONException e) {
			Tlog.e("Vehicle", "ERROR  toJson:",e);
		}
		return json;
	}

	public String getLicenseexpiry() {
		return licenseexpiry;
	}

	public void setLicenseexpiry(String licenseexpiryday) {
		this.licenseexpiry = licenseexpiryday;
	}

	public String getVehicleSessionId() {
		return vehicleSessionId;
	}

	public void setVehicleSessionId(String vehicleSessionId) {
		this.vehicleSessionId = vehicleSessionId;
	}
	
	public boolean getDailyReportActive(){
		return dailyreportactive;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	/**
	 * Same field as getLicenseexpiry.
	 */
	public String getLicenseexpiryday() {
		return licenseexpiry;
	}

	public void setLicenseexpiryday(String licenseexpiryday) {
		this.licenseexpiry = licenseexpiryday;
	}

	public String getLicenseplate() {
		return licenseplate;
	}

	public void setLicenseplate(String licenseplate) {
		this.licenseplate = licenseplate;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCentral() {
		return central;
	}

	public void setCentral(String central) {
		this.central = central;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public String getObservations() {
		return observations;
	}

	public void setObservations(String observations) {
		this.observations = observations;
	}

	@Override
	public String toString() {
		// vehicleSessionId is not included in this text.
		return "Vehicle [id=" + id + ", license=" + license
				+ ", licenseexpiryday=" + licenseexpiry + ", licenseplate="
				+ licenseplate + ", region=" + region + ", central=" + central
				+ ", brand=" + brand + ", model=" + model + ", year=" + year
				+ ", observations=" + observations + ", dailyreportactive="+dailyreportactive+ "]";
	}

	
}
