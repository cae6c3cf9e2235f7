package com.galreFen.driver;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import com.galreFen.driver.entity.serverRequest.ServerRequest;
import com.galreFen.driver.entity.serviceRequest.ServiceRequest;
import com.galreFen.driver.entity.user.User;
import com.galreFen.driver.entity.vehicle.Vehicle;
import com.galreFen.driver.util.MapUtils;
import com.galreFen.driver.util.SoundManager;
import com.galreFen.driver.util.Tlog;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import org.json.JSONObject;

public class CommService extends IntentService{

	//what the ping task is pinging for
	public enum PingStates {
		PingingForMessage,
		PingingForServiceStatus,	
	};
	
	/**
	 * Tag used for every log line from this service.
	 */
	public static String TAG = "DRIVERCommService";
 
    // variables ---------------
    
    private Location currentLocation = null;	//Current location of the device
    private Location lastPinggedLocation = null; //used to calculate if taxi has moved enough to warrant a server ping
    
    
    private int notificationSoundId = -1;	    //used to know if we're playing the notification sound (for various reasons)
                                                // and to stop it
    private NotificationManager notificationManager = null;	   //to show notification bar messages and to cancel bar messages from the service controller
    /**
     * Set elsewhere. While it is null, every message meant for clients is discarded.
     */
    private Messenger replyToMessanger = null; //holds the messenger of a component that will receive messages from the service
    private PowerManager.WakeLock wakeLock;	//used to lock sleep
    private WifiManager.WifiLock wifiLock;	//used to lock wifi sleep
    
    private boolean isOnWork = false;	// work status
    private boolean isOnService = false;  // check if we are logged in
    private boolean isParked = false; //set when taxi is parked
    private boolean isNetLocationProvEnabled = false;   //set when a net gps was shown to the user. Prevents asking again all the time for the activation of the net location provider
    /**
     * The value 55 means a proposal is being shown and waiting for the driver.
     */
    private int busySubState= 75;
    private User currentUser = null;	//This user
    private Vehicle selectedVehicle = null;	//This user's selected vehicle 
    private ServiceRequest newService = null; //holds the latest new service request object while app tries to ACCEPT it
    private SharedPreferences globalAppState = null; // holds the shared prefs object 
    
    
   private callServiceAcceptStatusReportTask reportDriverNewServiceAcceptanceToServer=null;  //task to send service acception report to server
    private ConnectivityManager cman=null;       // ConnectivityManager used to set the network preference
      
    //MQ Polling n stuff
    private ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(10);	//scheduler for the periodic tasks
    private ScheduledFuture<?> locationProvidersMonitor = null;     //used to send an alert to the UI when NO Location Providers are avalilable
    private ScheduledFuture<?> serviceRequestStatusPing = null;     //used to validate a service request in WAITING until it's approved or not on the server
    
	/*-------------------------------------------------------------------------------------
	 * ---------------------------NEW SERVICE REQUEST PROCESSING------------------------------------------------
	 *------------------------------------------------------------------------------------
	 */
	
    /* Loads the service details received from the server and notifies the driver if it's eligible
     */
    private void processNewServiceProposal(JSONObject serviceDetail){
    	
    		// Evaluates service object received from the server
    		try{
	    		Tlog.d(TAG, "GOT Service DETAILS FROM SERVER:"+serviceDetail);

	    		//Update source uda and target uda when a service is proposed.
	    		newService.setSourceUda(serviceDetail.getString("sourceuda"));
	    		newService.setTargetUda(serviceDetail.getString("targetuda"));
	    		// State is saved right after the udas are set, so they persist even if parsing the
	    		// fields below throws.
	    		saveAppState();
	    		
	    		Tlog.d(TAG, "Got message details: "+newService.getSourceUda()+" "+newService.getTargetUda()+" "+newService.getServiceRequestid());


	    		newService.setPickupAddress(serviceDetail.getString("originaddressname"));
	    		// The street number gets the "nº" prefix only when it is non-empty. For example,
	    		// "12" becomes "nº12", and "" stays "".
	    		newService.setPickupAddressNumber(serviceDetail.getString("originaddressnumber").length()!=0 && 
	    				serviceDetail.getString("originaddressnumber")!=null? "nº"+serviceDetail.getString("originaddressnumber"):"");
	    		newService.setPickupAddresscity(serviceDetail.getString("originaddresscity").length()!=0 && 
	    				serviceDetail.getString("originaddresscity")!=null? serviceDetail.getString("originaddresscity"):"");        	
	    		
	    		newService.setPickupLat(Double.parseDouble(serviceDetail.getString("originlat")));
	    		newService.setPickupLon(Double.parseDouble(serviceDetail.getString("originlon")));
	    		
	    		newService.setPickupObs(serviceDetail.has("originobs")?serviceDetail.getString("originobs"):"");
	    		
	    		//Default taxi coordinates when there is no current location
	    		newService.setTaxiLat(this.currentLocation==null?38.725282:this.currentLocation.getLatitude());
	    		newService.setTaxiLon(this.currentLocation==null?-9.1501:this.currentLocation.getLongitude());
	    		
	    		//destination info may come incomplete
	    		newService.setDestinationAddress(serviceDetail.has("destinationaddressname")?serviceDetail.getString("destinationaddressname"):"");
	    		
	    		newService.setDestinationAddressNumber(serviceDetail.has("destinationaddressnumber")?
	    				((serviceDetail.getString("destinationaddressnumber")!=null && serviceDetail.getString("destinationaddressnumber").length()!=0? "nº"+serviceDetail.getString("destinationaddressnumber"):"")):"");
	    		
	    		newService.setDestinationAddresscity(serviceDetail.has("destinationaddresscity")?
	    				(serviceDetail.getString("destinationaddresscity")!=null && serviceDetail.getString("destinationaddresscity").length()!=0? serviceDetail.getString("destinationaddresscity"):""):"");
	    		
	    		
	    			// If the key is absent, the previous destination latitude is kept. If the
	    			// value is unparseable, it becomes 0.0.
	    			if(serviceDetail.has("destinationlat")){
	    				try{
	    					newService.setDestinationLat(Double.parseDouble(serviceDetail.getString("destinationlat")));
	    				}catch(NumberFormatException nf){
	    					newService.setDestinationLat(0.0);
	    				}
		    		}
	    	
	    		
	    			if(serviceDetail.has("destinationlon")){
	    				try{
	    					newService.setDestinationLon(Double.parseDouble(serviceDetail.getString("destinationlon")));
	    				}catch(NumberFormatException nf){
	    					newService.setDestinationLon(0.0);
	    				}
		    		}

	    		newService.setDestinationObs(serviceDetail.has("destinationobs")?serviceDetail.getString("destinationobs"):"");
	    		// -2 marks a request that carries no payment data id. A non-numeric value throws
	    		// and aborts the whole processing.
	    		newService.setUsersPaymentDataId(serviceDetail.has("users_payment_data_id")==true? Integer.valueOf(serviceDetail.getString("users_payment_data_id")):-2);
	        	newService.setDateCreated(serviceDetail.has("datecreated")==true?serviceDetail.getString("datecreated"):"");
	    	
	        	newService.setUserName(serviceDetail.has("username")==true?serviceDetail.getString("username"):"");
	        	
	        	saveAppState();
	    		
	        Tlog.d(TAG, "APP STATE JUST BEFORE Gate 2. TaxiStatus="+this.getTaxiStatusString()+"onservice="+this.isOnService+" onwork="+this.isOnWork);
	        	//THIS IS 2ª GATE
	    		if(isOnService  && !isOnWork && busySubState!=55){
	                	//Gate 2
	    			Tlog.d(TAG, "ACCEPTED NEW SERVICE REQUEST! 2ºGate");
	    			// busySubState 55 marks that a proposal has been shown to the driver. The gate
	    			// above rejects further proposals while it holds this value.
	    			busySubState = 55;
	                saveAppState();
	    			//App is available for a service take
	    			sendNewServiceToUi(newService);
	            	showNotification();
	            	//Bring the UI to the front
	            	PendingIntent myPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, createUIBringToFrontIntent(), 0);
	            	myPendingIntent.send();
	            	// Polls the request status every 3000 ms, starting after 1 ms, until the
	            	// future is cancelled elsewhere.
	            	serviceRequestStatusPing = threadPool.scheduleAtFixedRate(new pingTask(PingStates.PingingForServiceStatus), 1, 3000, TimeUnit.MILLISECONDS);	
	        	}else{
	        			// Case 2 sends a decline only when busySubState is not 55, so a proposal
	        			// that is already on screen is never declined here.
	        			dealWithInvalidServiceProposal(2,null);
	        	}
	        	
	        }catch(Exception e){
	        	//TODO: Deal with all these exceptions ...
	        	Tlog.e(TAG, null, e);
	        }
    }
    
    
    private void dealWithInvalidServiceProposal(int decisionCase, JSONObject serviceDetail){
    	switch(decisionCase){
    	// Case 1 drops the request without declining it on the server, but still reports the app
    	// status so the message counts as processed.
    	case 1:

            Tlog.d(TAG, "INVALID SERVICE REQUEST DISCARDED R1 (Service not waiting?)");
            try{
            	Tlog.d(TAG, "This was the invalid service request:"+newService.toString());
             

            }catch(Exception e){}
             newService = null;
             saveAppState();
            //need ACK because it has been processed!
            sendAppStatusToServer(getTaxiStatusString(),false);
            break;
    case 2:
		Tlog.d(TAG, "INVALID SERVICE REQUEST DISCARDED R3! - APP NOT IN A STATE TO ACCEPT ANYMORE!");

		// A value of 55 means another proposal is being shown. In that case newService is left
		// untouched and no ACK is sent.
		if(busySubState!=55){
		//Need to send a cancel and ACK to the server
		changeStatusOfrequest("/services/request/vehicles/manage/","FINISHED_PROVIDER",newService.getServiceRequestid(), selectedVehicle.getVehicleSessionId());
        Tlog.d(TAG, "SENT DISCARD SERVICE REQUESTID= "+newService.getServiceRequestid());
		
        newService = null;
        
        saveAppState();
        sendAppStatusToServer(getTaxiStatusString(),false);
        
		}
	break;
	case 3:
		Tlog.d(TAG, "INVALID SERVICE REQUEST DISCARDED R2 - APP NOT IN A STATE TO ACCEPT");
	    try{
	    	 Tlog.d(TAG, "This was the invalid service request:"+newService.toString());

	    	 // Case 3 declines using the id from serviceDetail, not from newService. It clears
	    	 // newService only when the app cannot take the service.
	    	 if(!isOnService  || isOnWork || busySubState!=55){
	    		 //In this case just DECLINE the service
	    	     changeStatusOfrequest("/services/request/vehicles/manage/", "FINISHED_PROVIDER",serviceDetail.getString("id"), selectedVehicle.getVehicleSessionId());
	    	 	newService = null;
	    	 }
	         Tlog.d(TAG, "SENT DISCARD SERVICE REQUESTID= "+serviceDetail.getString("id"));
		    
	            
	        //need ACK because it has been processed!
	        
	        saveAppState();
	        sendAppStatusToServer(getTaxiStatusString(),false);
	        
	    }catch(Exception e){}
	
	}

    }
    
    
	/*-------------------------------------------------------------------------------------
	 * ---------------------------sendPingSuccessToUi------------------------------------------------
	 *------------------------------------------------------------------------------------
	 */
	/* Sends a pong of success or insuccess back to the UI */
	private void sendPingSuccessToUi(boolean pingResponseSuccess){
		Bundle bu = new Bundle();
		Tlog.d(TAG,"Sending ping success ="+pingResponseSuccess+" to ui!");
		bu.putBoolean("success", pingResponseSuccess);
		sendMessageToClients(50, bu);
	}
	
	
    /*-------------------------------------------------------------------------------------
     * ---------------------------sendUserDetailsToUI------------------------------------------------
     *------------------------------------------------------------------------------------
     */
    private void sendUserDetailsToUi(){
    	
 		new Thread(new Runnable() {
 			@Override
 			public void run() {
 	    		JSONObject msgTx = new JSONObject();
 				try {
 					// The user is looked up by the source uda of the pending service. This runs
 					// off the main thread because sendMessageToServer blocks.
 					msgTx.put("query",(new JSONObject()).put("uda", newService.getSourceUda()));
 					
 				} catch (Exception e1) {
 					Tlog.e(TAG, "ERROR ! sendUserDetailsToUi", e1); e1.printStackTrace();
 				}
 			
 				
 				
 				//Create special timeouts here
 	    		//TODO: Make a list of urls so that one of them can fail as a fallback
 				Bundle serverResponse = sendMessageToServer(new ServerRequest("/users/", msgTx.toString(), true, 3, 5000, 10000));
 				
 				if(serverResponse.getBoolean("success")==true){
 					Tlog.d(TAG,"GOT +USER+ DETAILS:"+serverResponse.getString("response"));
 					// Both the transport result and the server's own "success" field must be true
 					// before the name is read.
 					if(parseJsonResponse(serverResponse.getString("response")).getBoolean("success")==true){
 						try{
 								JSONObject msgRx = new JSONObject(serverResponse.getString("response"));
	 							//save user details for future use
			    		 		String userLongName =msgRx.getJSONArray("message").getJSONObject(0).getString("firstname")+" "+msgRx.getJSONArray("message").getJSONObject(0).getString("lastname");

			    		 		/*-------SET USER NAME HERE------------*/
			    		 		newService.setUserName(userLongName);
			    		 		saveAppState();
			    		 		Bundle bu = new Bundle();
			    		 		bu.putString("context", "getdriverdetails");
			    		 		bu.putBoolean("successful", serverResponse.getBoolean("success"));
			    		 		bu.putString("userLongName", userLongName);
			    		 		sendActionResultToUI(1009, bu);
			    			
 							}catch(Exception e){Tlog.e(TAG,"CommException Place 5, Error:", e);}
 						}
 					}
 	
 				}
 		}).start();
    }
    
	/*-------------------------------------------------------------------------------------
	 * --------------------------------------sendDriverServiceACKtoServer------------------------------------------
	 *------------------------------------------------------------------------------------
	 */	
   private void sendDriverServiceACKtoServer(int response, String requestId){
	   	// Any earlier report task is cancelled before a new one is created, so at most one
	   	// acceptance report is running through this field.
	   	if(reportDriverNewServiceAcceptanceToServer==null){
	            	reportDriverNewServiceAcceptanceToServer = new callServiceAcceptStatusReportTask();
	     }else{
		            //stop and create a new one
		            try{reportDriverNewServiceAcceptanceToServer.cancel(true);}catch(Exception e){}
		            reportDriverNewServiceAcceptanceToServer = new callServiceAcceptStatusReportTask();
	   }
	   reportDriverNewServiceAcceptanceToServer.execute(""+response,requestId);
   }
    
   private boolean acceptServerGenericMessage(String msgId){
		return parseJsonResponse(changeStatusOfrequest("/mq/listen/", "ACCEPTED", msgId)).getBoolean("success");
   }
   
    /*-------------------------------------------------------------------------------------
     * ---------------------------FLOW CONTROL------------------------------------------------
     *------------------------------------------------------------------------------------
     */
    // Checks with a status ping that the service request has the required status (and, for ACCEPTED, is not targeted at another user)
    private boolean validateServiceRequest(String serviceVal, String msgCariedType){
    	
    	JSONObject jo = new JSONObject();
		// Type 4 is the status ping. Its response must carry the status of the request in
		// "message".
		String ar = doSocketPingRequest(4/*STATUS PING*/, 0);
    	
		if(parseJsonResponse(ar).getBoolean("success")){
			Tlog.d(TAG, "SERVICE status Info received =  "+ar);

				try {
					jo = new JSONObject(ar);
					// An empty "[]" message, or a status other than msgCariedType, counts as
					// invalid. A message that is not a JSON object throws JSONException, which
					// gives false.
					if(jo.getString("message")!=null && !jo.getString("message").equalsIgnoreCase("[]") && jo.getJSONObject("message").getString("status").equalsIgnoreCase(msgCariedType)){
	    			
		    			if(msgCariedType.equalsIgnoreCase("ACCEPTED")){	//status is ACCEPTED. We check for auth!
	    				
		    				//is targeted at someone else?
		    				if(jo.getJSONObject("message").getString("targetuda")!=null && currentUser!=null && !jo.getJSONObject("message").getString("targetuda").equalsIgnoreCase(currentUser.getUda())){
		    					return false;
		    				}else{
		    					return true;
	    					}
		    			}else return true;
				}else return false;
			} catch (JSONException e) { 	return false;} //might be a system event on the service request
		}
		
		return false;
    }

   
    /*-------------------------------------------------------------------------------------
     * ---------------------------SEND RESULT TO UI------------------------------------------------
     *------------------------------------------------------------------------------------
     */
    private void sendActionResultToUI(int messageToUIIdCode,Bundle actionResultParameters){
    		// A null bundle is logged and dropped, so clients never get a result message without
    		// data.
    		if(actionResultParameters!=null)
    			sendMessageToClients(messageToUIIdCode, actionResultParameters);
    		else Tlog.w(TAG, "Warning! sendActionResultToUI got NULL resultParams! Ignoring...");
    }
    
    
    // Standard IntentService methods---------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        globalAppState = getSharedPreferences("GALREFEN_DRIVER_STATE", 0);
        //ENSURE NETWORK PREFERENCE
        try{
        	cman = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);   
			// The second setNetworkPreference call below runs after this one, so TYPE_WIFI is the
			// preference left in place when both succeed.
			cman.setNetworkPreference(ConnectivityManager.TYPE_ETHERNET);  
        }catch(Exception e){Tlog.e(TAG, "Error setting default preference to TYPE_ETHERNET:",e);}
        
        try{
        	cman = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);   
			cman.setNetworkPreference(ConnectivityManager.TYPE_WIFI);  
        
        }catch(Exception e){Tlog.e(TAG, "Error setting default preference to TYPE_WIFI:",e);}
	
        //ENSURE INTERNAL STATE BASIC PROPERTIES
        Tlog.d(TAG, "SERVICE cleanServiceShutdownFlag startVal="+globalAppState.getBoolean("cleanServiceShutdownFlag", false));
        // Restored before the state check, so the flag that stops repeated prompts for the network
        // location provider survives even when the rest of the state is not loaded.
        isNetLocationProvEnabled = globalAppState.getBoolean("isNetLProvEn", false);

		// Saved state is restored only when the last shutdown did not set
		// cleanServiceShutdownFlag, and either the driver was both on service and on work, or the
		// last login is within 15 hours.
		if (globalAppState.getBoolean("cleanServiceShutdownFlag", false) == false &&
    	    		( ( globalAppState.getBoolean("isOnService", false) && globalAppState.getBoolean("isOnWork", false) ) || isAppDeadForTooLong() == false) ) {
    	    	
    	    			//restorer - load stuff from disk
    	    			loadAppState();
    	    			
    	        }
        SoundManager.loadSounds(getApplicationContext());
        
        // ENSURE WAKE LOCK AND WIFI LOCK
        //No Sleep
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so the periodic tasks keep
        // firing. It is released only in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "No sleep");
        wakeLock.acquire();

        //wifi sleep stopped!
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
        // Keeps the Wi-Fi radio from sleeping while the service runs. It is also released only in
        // onDestroy.
        wifiLock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL, "MyWifiLock" );
        wifiLock.acquire();
        
        // wifi never sleeps and screen brightness is automatic
        android.provider.Settings.System.putInt(getContentResolver(), "wifi_sleep_policy", 2);
        // Writing system settings requires the matching permission. A failure here is not caught,
        // so it would abort onCreate.
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        //TODO:       Add method to auto-detect airplane mode and ask user for deactivation!
        
    }

    // sticky: the service keeps working in the background
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// START_STICKY asks the system to restart the service after it is killed. onCreate then
    	// decides whether to restore the saved state.
    	return START_STICKY;
    }
    // -------------------------------------------------------
    
	// Checks whether the su binary can be executed
	private boolean checkRoot() {
		
		boolean su = false;
		
	try {
		// exec succeeds only if an su binary can be started. An IOException leaves the result
		// false. The process that is started is not waited on.
		Runtime.getRuntime().exec("su");
	    su = true;
	    } catch (IOException e) {}
	    return su; 
	}
	    
	    @Override
	    public void onDestroy() {
	        // shutdown stops new scheduled runs, which ends the repeating location monitor and
	        // status ping.
	        threadPool.shutdown();   
	    	
	        stopReceivingLocationUpdates();
	
	        Tlog.d(TAG, "CommService Stopped.");
	        cancelNotification(1);
	        // Both locks are acquired unconditionally in onCreate, so they are always held at this
	        // point.
	        wakeLock.release();
	        wifiLock.release();
	        
	        super.onDestroy();
	        
	    }
    
    //True when the last login is older than 15 hours
    public boolean isAppDeadForTooLong(){
    	//Last Login in millis
    	long lastLoginMillis=getSharedPreferences("GALREFEN_DRIVER",0).getLong("lastLogin", 0L);
    	
    	// 54000000 ms is 15 hours (15 × 3600 × 1000). A stored lastLogin of 0 means no login was
    	// ever recorded, and that case always returns false.
    	if(System.currentTimeMillis()-lastLoginMillis > 54000000 && lastLoginMillis>0)return true;
    	else return false;
    }

    
	/*-------------------------------------------------------------------------------------
	 * --------------------------- Notifications ----------------------------
	 *-------------------------------------------------------------------------------------
	 *------------------------------------------------------------------------------------
	 */
	private void showNotification() {
		notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		CharSequence text = getApplicationContext().getString(R.string.msg_new_service_proposal);
		
		// our notification
		Notification myNotification = new Notification(R.drawable.galrefen_logo_ic24,text,System.currentTimeMillis());
		
		//TODO: Extrair SOM DE NOTIFICACOES PARA USER PREFERENCES!
		notificationSoundId = SoundManager.playSound(getApplicationContext(), 70, true, true,false);
		// The vibration pattern alternates wait and vibrate periods of 500 ms each, starting with
		// a wait, over 9 entries.
		myNotification.vibrate = new long[] {500,500,500,500,500,500,500,500,500};
		
		//pending intent executed when the notification is clicked: brings the UI to the front
		PendingIntent myPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, createUIBringToFrontIntent(), 0);
		myNotification.setLatestEventInfo(this, "", text, myPendingIntent);
		 
		// Mechanism to send notifications to the status bar
		
		notificationManager.notify(1, myNotification);
		
    }

	private Intent createUIBringToFrontIntent(){
	       Intent myIntent = new Intent(getApplicationContext(), HomeActivity.class); 
	   	   myIntent.putExtra("lat", this.currentLocation==null?38.725282:this.currentLocation.getLatitude());
	       myIntent.putExtra("lon", this.currentLocation==null?-9.1501:this.currentLocation.getLongitude());
	       // These flags reuse an existing HomeActivity instance and bring it forward instead of
	       // stacking a new one.
	       myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	       return myIntent;
	}

	// Forces a ping when the taxi moved further than the allowed distance since the last pinged location
	private void pingSvrIfTaxiMoved(Location newTaxiLocation){
   	 // On the first call the reference is the new location itself, so the distance is 0 and no
   	 // ping is forced.
   	 if(this.lastPinggedLocation==null)this.lastPinggedLocation = new Location(newTaxiLocation);
    	 float[] resultDistance = new float[10];
   	     Location.distanceBetween(newTaxiLocation.getLatitude(), newTaxiLocation.getLongitude(), this.lastPinggedLocation.getLatitude(), this.lastPinggedLocation.getLongitude(), resultDistance );
   	     //TODO: Fazer passar a distancia de fluxo a partir das user preferences (não crítico)
   	     if(isOnService){
	   	     // The allowed drift is 500 m when off work and 250 m when on work. Nothing is checked
	   	     // unless isOnService is set.
	   	     int maxDistance = 500;	//min distance to trigger full CHK()
	   	     if(this.isOnWork){
	   	    	maxDistance = 250;
	   	     }
	 		// The distance is truncated before comparing. For example, 500.9 m gives 500, which
	 		// does not exceed a 500 m limit.
	 		if(new Float(resultDistance[0]).intValue()>maxDistance){
				 if(!this.isParked){
				 	 Tlog.e(TAG, "DISPLACEMENT DISTANCE="+resultDistance[0]+" limit is "+maxDistance+" So FORCING PING!");
					// The forced ping runs on its own thread, outside the pool, so it does not
					// wait behind the scheduled tasks.
					new Thread(new pingTask(PingStates.PingingForMessage)).start();
				}else{
					Tlog.e(TAG, "DISPLACEMENT DISTANCE="+resultDistance[0]+" limit is "+maxDistance+" BUT PARKED! So ok no ping");					
				}
			}else{
				Tlog.e(TAG, "DISPLACEMENT DISTANCE="+resultDistance[0]+" limit is "+maxDistance+" So ok!");
			}
   	     }
    }
	
   	private void startMonitoringLocationProvider(){
   		//monitor if locationProviders are ON or OFF
	    	if(this.locationProvidersMonitor==null){
	    		this.locationProvidersMonitor = this.threadPool.scheduleAtFixedRate(new locationProvdersMonitorTask(), 1, 5000, TimeUnit.MILLISECONDS);
	    	}else{
	    		if(locationProvidersMonitor.isCancelled()){
		    		this.locationProvidersMonitor = this.threadPool.scheduleAtFixedRate(new locationProvdersMonitorTask(), 1, 5000, TimeUnit.MILLISECONDS);
	    		}
	    	}
    }
    
    private void sendCurrentLocationToUI(){
   	 	if(this.currentLocation==null){
   	 		Tlog.w(TAG, "sending default location to ui");
   	 		sendLocationToUI(MapUtils.getDefaultLocation());
   	 	}else{
   	 		Tlog.w(TAG, "sending currentLocation location to ui:"+this.currentLocation.getLatitude()+" "+this.currentLocation.getLongitude());
	   	 	sendLocationToUI(this.currentLocation);
   	 	}
    }
    
    private void sendLastKnownLocationToUI(){
   	 	Location lastkloc = MapUtils.getLastKnownLocationV2(this);
	  	Location locationToReturn;
    	if(lastkloc!=null){
	    	Tlog.d(TAG, "VOU INVOCAR O MSG_PUT_LOCATION COM LAST KNOWN LOCATION");
	    	// The last known fix replaces currentLocation only when MapUtils rates it better. It
	    	// is then persisted.
	    	if(MapUtils.isBetterLocation(lastkloc, this.currentLocation)){
					locationToReturn = lastkloc;
					this.currentLocation = lastkloc;
	    			this.saveCurrentLocation();
	    	}else{
	    		//current location stays unaltered
	    		locationToReturn = this.currentLocation;
	    	}
    	}
	    	else{
	       	 	// With neither a last known fix nor a current one, the UI gets the MapUtils
	       	 	// default.
	       	 	if(this.currentLocation==null){
	       	 		locationToReturn = MapUtils.getDefaultLocation();
	       	 	}else{
	       	 		locationToReturn = this.currentLocation;
	       	 	}
	    	}
    	
    	sendLocationToUI(locationToReturn);
	}
    
    private boolean checkNetProviderNecessity(Location l){
		boolean necessary = true;
		try{
			//Location from gps but older than 30 seconds forces network location provider usage
			long t =(System.currentTimeMillis() - l.getTime());					
		
			// The network provider is skipped only for a GPS fix 30000 ms old or newer. Any
			// exception, such as a null location or provider, leaves it marked necessary.
			if(l.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) && t<=30000){
				necessary=false;
			}
		}catch(Exception e){}
			
		return necessary;
		
	}
    
	/*-------------------------------------------------------------------------------------
	 * ---------------------------INTERNAL SUPPORT COMMON CLIENTS MESSAGE PASSING------------------------------------------------
	 *------------------------------------------------------------------------------------
	 */
	// Sends message to the client x is the content, c is the code
	
    private void sendMessageToClients(int c, Bundle x){
    		 
        try {
        	
        	// The message code goes into Message.what, and the Bundle, if present, travels as its
        	// data.
        	Message message = Message.obtain(null, c);
        	if(x!=null)message.setData(x);
    		// Messages are silently dropped when no client messenger is registered, and a
    		// RemoteException is swallowed.
    		if(replyToMessanger!=null)replyToMessanger.send(message);
            
        }catch (RemoteException e){
        }
    }

	private void sendNewServiceToUi(ServiceRequest servReq){
		Bundle bundle = new Bundle();
		
		Tlog.d(TAG, "Sending new service to UI: "+servReq.getServiceRequestid()+" "+servReq.getUserName()+" "+servReq.getPickupAddress()+" "+servReq.getTaxiLat()+" "+servReq.getTaxiLon()+" "+servReq.getPickupLat()+" "+servReq.getPickupLon()+ servReq.getPickupObs());
		// The UI receives the whole request as JSON under code 140.
		bundle.putString("serviceRequestJson",servReq.toJson().toString());
		sendMessageToClients(140, bundle);
	}

	private void sendDriverVehicleBindResultToUi(boolean result){
		Bundle bundle = new Bundle();
		bundle.putBoolean("bindresult", result);
		sendMessageToClients(510, bundle);
	}
	
}
