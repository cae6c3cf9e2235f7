/*
 * Checks whether the device has a network connection and, when it has none, shows a dialog that
 * cannot be dismissed and offers to retry, open Wi-Fi settings or leave. It also probes real
 * internet reachability over HTTP, extracts a host from a URL string, lists cipher providers and
 * runs RC4 with a string key. The dialog methods and hasActiveInternetConnection both depend on
 * checkConnection, which asks ConnectivityManager. The HTTP request is sent only after that check
 * passes. All members are static and share no mutable state.
 */
package com.galreFen.driver.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.galreFen.driver.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*	NetAccess.java
 * 	This class provides some static methods to check Network connectivity capabilities
 */

public class NetAccess {
	public static final String TAG = "NetAccess";

	/**
	 * The dialog is built before the check. When connected, the method returns true at once.
	 * Otherwise it schedules the dialog on the UI thread and returns false without waiting for the
	 * user, so callers must react through tryAgainListener and giveUpListener.
	 */
	public static boolean checkNetworkConnection(final Activity activity, DialogInterface.OnClickListener tryAgainListener, DialogInterface.OnClickListener giveUpListener){
		final AlertDialog.Builder alertConfirmCancel = new AlertDialog.Builder(activity);
    	alertConfirmCancel.setTitle(activity.getString(R.string.msg_warning));
    	alertConfirmCancel.setMessage(activity.getString(R.string.msg_error_no_internet_connection));
    	// Because the dialog is not cancelable, Back or a touch outside cannot dismiss it, and the
    	// user must press one of the three buttons.
    	alertConfirmCancel.setCancelable(false);    	        	     	
    	
    	alertConfirmCancel.setPositiveButton(activity.getString(R.string.msg_try_again), tryAgainListener);
        alertConfirmCancel.setNeutralButton(activity.getString(R.string.msg_network_definitions),    		
    		new DialogInterface.OnClickListener() {	    	    
    		    public void onClick(DialogInterface dialog, int whichButton) {
					try{
						// If the settings screen fails to launch, the error is swallowed and the
						// button only dismisses the dialog.
						activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
					catch(Exception e){}								
    		    }
    		}
    	);
        alertConfirmCancel.setNegativeButton(activity.getString(R.string.msg_leave), giveUpListener);
        
    	//Check if we have connection or fire the alert
        final boolean boIsConnected = checkConnection(activity);
		if (!boIsConnected) {
			//Show network error dialog
			if (alertConfirmCancel != null)	{					
				try{											
    	            // runOnUiThread lets this method be called from a background thread. Errors
    	            // from show() are swallowed inside the runnable, so the outer catch only sees
    	            // failures while posting it.
    	            activity.runOnUiThread(new Runnable() {
    	                @Override
						public void run() {
    	                	try{    	                		
    	                		alertConfirmCancel.show();
    	                	}
    	                	catch(Exception e1){    	                		
    	                	}
    	                }
    	            });			            				
				}
				catch(Exception e){Tlog.e(TAG, "Error showing netConnectionError Dialog: ",e);}
			}
		}    	
		else{
			Tlog.d(TAG, "CONNECTION TO SERVER WITH SUCCESS");
			return true;
		}					    	
		return false;		
	}
	
	/**
	 * Follows the same flow as the three-listener overload, except that the neutral button also
	 * notifies gotoSettingsListener.
	 */
	public static boolean checkNetworkConnection(final Activity activity, DialogInterface.OnClickListener tryAgainListener, DialogInterface.OnClickListener giveUpListener, final DialogInterface.OnClickListener gotoSettingsListener){
		final AlertDialog.Builder alertConfirmCancel = new AlertDialog.Builder(activity);
    	alertConfirmCancel.setTitle(activity.getString(R.string.msg_warning));
    	alertConfirmCancel.setMessage(activity.getString(R.string.msg_error_no_internet_connection));
    	alertConfirmCancel.setCancelable(false);    	        	     	
    	
    	alertConfirmCancel.setPositiveButton(activity.getString(R.string.msg_try_again), tryAgainListener);
        alertConfirmCancel.setNeutralButton(activity.getString(R.string.msg_network_definitions),    		
    		new DialogInterface.OnClickListener() {	    	    
    		    public void onClick(DialogInterface dialog, int whichButton) {
					try{
						activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
						// This runs only if startActivity did not throw, because both calls share
						// one try block. An exception from the listener itself is also swallowed.
						gotoSettingsListener.onClick(dialog, whichButton);
					}
					catch(Exception e){}								
    		    }
    		}
    	);
        alertConfirmCancel.setNegativeButton(activity.getString(R.string.msg_leave), giveUpListener);
        
    	//Check if we have connection or fire the alert
        final boolean boIsConnected = checkConnection(activity);
		if (!boIsConnected) {
			//Show network error dialog
			if (alertConfirmCancel != null)	{					
				try{											
    	            activity.runOnUiThread(new Runnable() {
    	                @Override
						public void run() {
    	                	try{    	                		
    	                		alertConfirmCancel.show();
    	                	}
    	                	catch(Exception e1){    	                		
    	                	}
    	                }
    	            });			            				
				}
				catch(Exception e){Tlog.e(TAG, "Error showing netConnectionError Dialog: ",e);}
			}
		}    	
		else{
			Tlog.d(TAG, "CONNECTION TO SERVER WITH SUCCESS");
			return true;
		}					    	
		return false;		
	}	
	
	//Returns true if network is accessible
	@SuppressWarnings("deprecation")
	public static boolean checkConnection(Activity activity){		
		boolean notConnected = false;				
	    try {
	    	NetworkInfo[] info;	    	
	    	ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);		    	
	    	// First path: an active network is reported, and its type, subtype and extra info are
	    	// logged before it is judged.
	    	if(connectivityManager.getActiveNetworkInfo()!=null){		    			    		
	    		Tlog.w(TAG, "MODE 1:connectivityManager type = " + connectivityManager.getActiveNetworkInfo().getTypeName());
	    		Tlog.w(TAG, "MODE 1:connectivityManager subtype = " + connectivityManager.getActiveNetworkInfo().getSubtypeName());
	    		Tlog.w(TAG, "MODE 1:connectivityManager info = " + connectivityManager.getActiveNetworkInfo().getExtraInfo());
	    		// The result is true only when the active network is both available and connected,
	    		// so a network that is still connecting gives false on this path.
	    		notConnected = connectivityManager.getActiveNetworkInfo()==null ||  !connectivityManager.getActiveNetworkInfo().isAvailable() || !connectivityManager.getActiveNetworkInfo().isConnected();
	    		return !notConnected;
	    	}
	    	else{
	    		// Second path: with no active network reported, every known network is scanned,
	    		// and the first one found CONNECTED or CONNECTING returns true.
	    		info = connectivityManager.getAllNetworkInfo();
	    		if (info != null) {
		        	for (int i = 0; i < info.length; i++) {
		        		// Unlike the first path, a CONNECTING network counts as connected here, so
		        		// true can come back before traffic can flow.
		        		if (info[i].getDetailedState() == NetworkInfo.DetailedState.CONNECTED || info[i].getDetailedState() == NetworkInfo.DetailedState.CONNECTING) {
		        			Tlog.w(TAG, "MODE 2: connectivityManager type = " + info[i].getTypeName());
		        			Tlog.w(TAG, "MODE 2: connectivityManager subtype = " + info[i].getSubtypeName());
		        			Tlog.w(TAG, "MODE 2: connectivityManager info = " + info[i].getExtraInfo());
		        			return true; //connected
		                }
		            }
		        }
	    		return false;//not connected
	    	}
	    }
	    catch (NullPointerException e){
	      // A NullPointerException, for example from a null connectivity service or network array
	      // entry, is read as no connection.
	      return false;//not connected
	    }
	}
	
	/**
	 * This method blocks on a network request, so it must run off the UI thread, where Android
	 * rejects network I/O. Only HTTP 200 gives true. No read timeout is set, so reading the
	 * response code can wait longer than the 9-second connect timeout. Without a network the
	 * request is never attempted.
	 */
	public static boolean hasActiveInternetConnection(Activity activity) {
	    if (checkConnection(activity)) {
		    try {
	            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.amazon.com").openConnection());
	            urlc.setRequestProperty("User-Agent", "Test");
	            // "Connection: close" asks the server not to keep the socket open, since only the
	            // status code is read.
	            urlc.setRequestProperty("Connection", "close");
	            urlc.setConnectTimeout(9000); 
	            urlc.connect();
	            return (urlc.getResponseCode() == 200);
	        } catch (IOException e) {
	            Tlog.e(TAG, "Error checking internet connection", e);
	        }
	    } else {
	        Tlog.d(TAG, "No network available!");
	    }
	    return false;
	}
	
	/**
	 * The string's bytes are encoded in the platform default charset. Base64.DEFAULT wraps long
	 * output and ends it with a newline, so the result is not a single-line token. Any exception,
	 * including one from a null argument, returns an empty string.
	 */
	public static String encodeToBase64(String str){
		String encodedString = "";
		try {
			byte[] byteData;			
			if(android.os.Build.VERSION.SDK_INT >= 8){
				byteData = Base64.encode(str.getBytes(), Base64.DEFAULT);
			}
			else{
				byteData = Base64.encode(str.getBytes(), Base64.DEFAULT);
			}			
			encodedString = new String(byteData);			
		} catch (Exception e) {}
		return encodedString;		
	}
		
	
	
	public static String extractAddressFromUrl(String urlString) {
	    int i = urlString.indexOf("://");
	    if(i > 0)
	        urlString = urlString.substring(i + 3);
	    i = urlString.indexOf(':');
	    if(i >= 0)
	        urlString = urlString.substring(0, i);
	    i = urlString.indexOf('/');
	    if(i >= 0)
	        urlString = urlString.substring(0, i);
	    i = urlString.indexOf('?');
	    if(i >= 0)
	        urlString = urlString.substring(0, i);
	    return urlString;
	}
	
	/**
	 * Resolves the host and packs the first four address bytes little-endian, with the first octet
	 * in the low byte: bytes 1, 2, 3, 4 give 0x04030201. An unresolvable name returns -1. For an
	 * IPv6 result only the first 4 of its 16 bytes are used.
	 */
	private static int lookupHost(String host) {
	    InetAddress inetAddress;
	    try {
	        inetAddress = InetAddress.getByName(host);
	    } catch (UnknownHostException e) {
	        Tlog.d(TAG, "UnknownHostException for host:" + host, e);
	        return -1;
	    }
	    byte[] addrBytes;
	    int addr;
	    addrBytes = inetAddress.getAddress();
	    addr = ((addrBytes[3] & 0xff) << 24)
	            | ((addrBytes[2] & 0xff) << 16)
	            | ((addrBytes[1] & 0xff) << 8)
	            |  (addrBytes[0] & 0xff);
	    return addr;
	}
	
	/**
	 * Prints to standard output rather than Tlog. substring(7) drops the "Cipher." prefix from
	 * each matching provider key, so "Cipher.AES" prints "AES".
	 */
	public static void getAvailableProviders(){
		final Provider[] prov = Security.getProviders();
	    for (final Provider spi : prov) {
	    	for (final Object ech : spi.keySet()) {
	    		final String s = String.valueOf(ech);
	    		if (s.startsWith("Cipher")) {
	    			System.out.println("Cipher Supports: " + s.substring(7));
	    		}
	    	}
	    }
	}

	
	
	
	/**
	 * RC4 encrypts and decrypts with the same keystream XOR, so decrypt_RC4 with the same key
	 * string restores the input.
	 */
	public static byte[] encrypt_RC4(final byte[] inputMsg, final String key) {
		return ED_RC4(inputMsg, key, Cipher.ENCRYPT_MODE);
	}

	public static byte[] decrypt_RC4(final byte[] messageToDecrypt, final String key) {
		return ED_RC4(messageToDecrypt, key, Cipher.DECRYPT_MODE);
	}

	/**
	 * Runs RC4 in the given cipher mode; returns null on failure
	 */	
	private static byte[] ED_RC4(byte[] input, final String key, final int mode)
    {
        byte[] out = null;

        try
        {

            final Cipher rc4 = Cipher.getInstance("RC4");
            // Key bytes come from the platform default charset, so both sides must encode the key
            // string the same way. Each call creates and initialises a fresh cipher, so the
            // keystream restarts and no cipher state carries over between calls.
            final SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "RC4");
            rc4.init(mode, keySpec);

            out = rc4.doFinal(input);


        }
        catch (Exception e)
        {

        }

        return out;
    }
	
	
}//class
