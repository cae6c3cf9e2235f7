/*
 * Holds the logged-in driver's session token, identity and profile, and turns them into JSON and
 * back. toJson writes twelve keys: token, uda, id, email, firstname, lastname, type, level, phone,
 * gender, locale and username. The String constructor reads those same keys in that same order, so
 * a toJson result passed back through it rebuilds every field except the password. Each field
 * starts at a default (empty text, id -1, level 0), and any field that parsing does not reach
 * keeps that default.
 */
package com.galreFen.driver.entity.user;

import com.galreFen.driver.util.Tlog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in driver. toJson writes the login reply's keys and the username, and the String
 * constructor reads them back; the password is kept in memory only.
 */
public class User {

	private String userSessionToken = "";
	private String uda = "";
	/**
	 * Stays -1 until an id is set or parsed, so a user whose JSON failed before the "id" key still
	 * reads as -1.
	 */
	private int internalId = -1;
	private String email = "";
	private String firstName = "";
	private String lastName = "";
	private String type = "";
	private int level = 0;
	private String phone = "";
	private String gender = "";
	private String locale = "";
	private String username = "";
	private String password = "";

	public User() {
	}

	/**
	 * Like Vehicle's, a missing key or bad type stops parsing there and the rest keep their
	 * defaults; no exception reaches the caller.
	 */
	public User(String userAsJsonString) {
		// Fields are read in order, and parsing stops at the first failure. For example, JSON
		// without "email" leaves token, uda and id filled, while email through username keep their
		// defaults.
		try {
			JSONObject json = new JSONObject(userAsJsonString);
			this.userSessionToken = json.getString("token");
			this.uda = json.getString("uda");
			this.internalId = json.getInt("id");
			this.email = json.getString("email");
			this.firstName = json.getString("firstname");
			this.lastName = json.getString("lastname");
			this.type = json.getString("type");
			this.level = json.getInt("level");
			this.phone = json.getString("phone");
			this.gender = json.getString("gender");
			this.locale = json.getString("locale");
			this.username = json.getString("username");
		} catch (JSONException e) {

		} catch (NullPointerException e) {

		}
	}

	public JSONObject toJson() {
		// The object is created before the first put, so if a put throws, the method returns an
		// object holding only the keys written so far.
		JSONObject json = null;
		try {
			json = new JSONObject();
			// These key names, such as the lower-case "firstname", must match the ones the String
			// constructor reads, or a round trip through the two loses the field.
			json.put("token", this.userSessionToken);
			json.put("uda", this.uda);
			json.put("id", this.internalId);
			json.put("email", this.email);
			json.put("firstname", this.firstName);
			json.put("lastname", this.lastName);
			json.put("type", this.type);
			json.put("level", this.level);
			json.put("phone", this.phone);
			json.put("gender", this.gender);
			json.put("locale", this.locale);
			json.put("username", this.username);
		} catch (JSONException e) {
			Tlog.e("User", "ERROR  toJson:", e);
		}
		return json;
	}

	public String getUserSessionToken() {
		return userSessionToken;
	}

	public void setUserSessionToken(String userSessionToken) {
		this.userSessionToken = userSessionToken;
	}

	public String getUda() {
		return uda;
	}

	public void setUda(String uda) {
		this.uda = uda;
	}

	public int getInternalId() {
		return internalId;
	}

	public void setInternalId(int internalId) {
		this.internalId = internalId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * The password never goes through toJson or the constructor, so it has to be set again on any
	 * User rebuilt from JSON.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
