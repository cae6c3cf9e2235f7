/*
 * Carries the settings of one outgoing request: a target endpoint string, a JSON body kept as
 * text, a flag for adding authentication, a retry count and two timeouts. Each constructor fills a
 * longer leading run of these, and every field stays mutable through its setter, so a caller can
 * adjust a request after building it.
 */
package com.galreFen.driver.entity.serverRequest;

import com.galreFen.driver.util.Constants;

public class ServerRequest {	
	
	private String endPoint	= null;
	private String jsonMessageString = null;
	private boolean includeAuth = false;
	/**
	 * Zero unless the four- or six-argument constructor or the setter supplies a count.
	 */
	private int retryCount=0;
	/**
	 * Both timeouts keep their Constants defaults unless the six-argument constructor or a setter
	 * replaces them; no range check is made on either value.
	 */
	private	int connectionTimeout=Constants.SOCKET_CONNECT_TIMEOUT;
	private	int transitMessageTimeout=Constants.SOCKET_MESSAGE_TRANSIT_TIMEOUT;
	
	/**
	 * Leaves retryCount at 0 and both timeouts at their Constants defaults.
	 */
	public ServerRequest(String pEndPoint, String pJsonMessageString, boolean pincludeAuth){
		this.endPoint = pEndPoint;
		this.jsonMessageString = pJsonMessageString;
		this.includeAuth = pincludeAuth;
	}
	
	public ServerRequest(String pEndPoint, String pjsonMessageString, boolean pincludeAuth, int pretryCount){
		this.endPoint = pEndPoint;
		this.jsonMessageString = pjsonMessageString; 
		this.includeAuth = pincludeAuth;
		this.retryCount = pretryCount;
	}
	
	
	public ServerRequest(String pEndPoint, String pjsonMessageString, boolean pincludeAuth, int pretryCount, int pconTimeout, int pTransitMessageTimeout){
		this.endPoint = pEndPoint;
		this.jsonMessageString = pjsonMessageString;
		this.includeAuth = pincludeAuth;
		this.retryCount = pretryCount;
		this.connectionTimeout =pconTimeout;
		this.transitMessageTimeout = pTransitMessageTimeout;
		
	}



	public String getEndPoint() {
		return endPoint;
	}




	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}




	public String getJsonMessageString() {
		return jsonMessageString;
	}




	public void setJsonMessageString(String jsonMessageString) {
		this.jsonMessageString = jsonMessageString;
	}




	public boolean isIncludeAuth() {
		return includeAuth;
	}




	public void setIncludeAuth(boolean includeAuth) {
		this.includeAuth = includeAuth;
	}




	public int getRetryCount() {
		return retryCount;
	}




	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}


	public int getConnectionTimeout() {
		return connectionTimeout;
	}


	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getTransitMessageTimeout() {
		return transitMessageTimeout;
	}


	public void setTransitMessageTimeout(int transitMessageTimeout) {
		this.transitMessageTimeout = transitMessageTimeout;
	}


	
	
}
