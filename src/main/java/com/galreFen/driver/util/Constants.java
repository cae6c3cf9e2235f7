/*
 * Holds compile-time settings shared across the driver app: mode and logging switches, network
 * timeouts and server addresses, map defaults, taxi status codes, ping and location-update
 * intervals, notification, reason and sound codes, and drawable ids for map icons. The primitive
 * and string fields set from literals are compile-time constants, which Java inlines into the
 * classes that read them, so changing one requires recompiling those callers. Several selector
 * fields pick one option from the sibling constants just above them.
 */
package com.galreFen.driver.util;

import com.galreFen.driver.R;

public class Constants {
	
	
	/*******************
	 *   GENERAL APP MODE Constants
	 */
	public static final int APP_MODE_STANDARD = 10;
	public static final int APP_MODE_KIOSK = 20;
	/**
	 * Build-time selector that holds one of the two mode values above, currently the standard one.
	 */
	public static final int APP_MODE = APP_MODE_STANDARD;
	
	/**************************
	 *   Testing related Constants 
	 *    Current logging mode.
	 *   
	 */
	public static final int APP_LOGMODE_RELEASE = 10;
	public static final int APP_LOGMODE_DEBUG = 20;
	/**
	 * Build-time selector that holds one of the two log-mode values above, currently release.
	 */
	public static final int APP_CURRENT_LOG_MODE = APP_LOGMODE_RELEASE;
	/**
	 * Indicates whether debug log messages should be saved to disk
	 */
	public static final boolean SAVE_DEBUGLOG_TO_FILE = false;
	
	/********
	 * Maximum time gone between logins 
	 */
	public static final int MAX_TIME_BETWEEN_LOGINS = 46;
	
	/**********
	 * CONNECTION / COMMUNICATIONS PARAMETERS 
	 */
	public static final int SOCKET_CONNECT_TIMEOUT = 5000;
	
	/**
	 * In milliseconds; MapUtils.getGlobalRoute uses SOCKET_CONNECT_TIMEOUT (5000) as its HTTP
	 * connection timeout and this value as the socket read timeout. A route request may therefore
	 * wait up to 5 s to connect and 10 s for data.
	 */
	public static final int SOCKET_MESSAGE_TRANSIT_TIMEOUT = 10000;
	
	public static final int MESSAGE_RETRY_PAUSE = 500; //miliseconds to wait before some message attempt.

	/**
	 * The number of maximum successive ping errors.
	 */
	public static final int MAX_PING_SUCCESSIVE_ERRORS = 10; 
	
	public static final int	MAX_TIME_PING_ERR_BEF_WARNING = 10000;
	
	public static final String REFEREE_LOADBALANCER = "http://cabline.example";
	
	
	/**
	 * Both API server entries currently hold the same address.
	 */
	public static final String API_SERVER1 = "https://api-prod.cabline.example";
	
	public static final String API_SERVER2 = "https://api-prod.cabline.example";
	
	/***********
	 * POOL PORT
	 */
	public static final int POOL_SERVER_PORT = 11000;
	
	//LISBON 
	public static final double LISBON_DEFAULT_CENTER_LAT = 38.725282;
	/**
	 * MapUtils.getDefaultLocation uses this longitude with the latitude above as its fallback
	 * position, setting time 0 and accuracy 1.0.
	 */
	public static final double LISBON_DEFAULT_CENTER_LON = -9.1501;
	
	/**
	 * Stored as a byte, so any new zoom value must stay within -128..127.
	 */
	public static final byte DEFAULT_ZOOM_LEVEL = (byte) 18;
	
	public static final String MAP_FILENAME = "cabline_pt.map";
	
	/**
	 * The last path segment of this URL matches MAP_FILENAME.
	 */
	public static final String MAP_FILE_URL = "https://webaux-prod.cabline.example/maps/cabline_pt.map";
	
	public static final int MAP_FILE_VERSION = 101;
	
	public static final String TYPE_DURATION = "DURATION";
	public static final String TYPE_DESTINATION = "DESTINATION";
	
	public static final String REGISTER_TAXI_URL = "http://www.cabline.example/?referer=App#homepage-taxi";
	
	public static final String INTERNAL_TERMS_FILE = "file:///android_res/raw/terms_and_cond.html";

	public static final String TAXIMOTION_CONTACTS_URL = "http://cabline.example/#contacts";
	
	public static final int TERMS_CONDITIONS_VERSION = 105;
	
	public static final String RC4KEY = "RC4_KEY_PLACEHOLDER"; //password for RC4 encryption
	
	public static final int	APP_MAX_HIDDEN_TIME_AFTER_LOGIN = 15;
	
	/***********************
	 *   TAXI STATUS Constants
	 *   WARNING: DONT MODIFY THEM AS THEY ARE BYTE DATATYPE!
	 */
	public static final byte FREE_MOVING = 20;
	/**
	 * Each status constant holds a distinct value from 4 to 75. Because they are bytes, a new
	 * status must be at most 127 and must not reuse an existing value.
	 */
	public static final byte FREE_PARKED = 15;
	public static final byte BUSY_ACCEPTING = 55;
	public static final byte BUSY_ONCHECKIN =  60;
	public static final byte BUSY_ONCHECKOUT = 65;
	public static final byte BUSY_ONCHECKOUT_DUMMY = 70;
	public static final byte BUSY_ONPAY	= 45;
	public static final byte BUSY_ONPAY_DUMMY_SR = 50;
	public static final byte BUSY_ONTRIP = 40;
	public static final byte BUSY_IZIMOOVE = 25;
	public static final byte BUSY_SELF_STREETPICKUP = 30;
	public static final byte BUSY_ONCALL = 35;
	public static final byte BUSY_NONE = 75;   		//NO BUSYSTATUS
	public static final byte OFFLINE = 4;
	public static final byte OFFSERVICE = 5;
	public static final byte ACCEPTING  =  10;
	
	/**
	 * Distance from the last location above which a ping to sync with the server is due.
	 */
	public static final int MAX_DISTANCE_BEFORE_PING_FREE = 500; //( in meters)
	/**
	 * Also in meters; a busy taxi becomes due for a ping after half the distance a free one needs
	 * (250 versus 500).
	 */
	public static final int MAX_DISTANCE_BEFORE_PING_BUSY = 250;
	
	
	/**
	 * Distance a parked taxi may move before going to FREE_MOVING status
	 */
	public static final int	MAX_PARKED_DIST_BEF_FMOVING = 1500;
	
	/***************************************************************
	 * EVENT-QUEUE PING FREQUENCY
	 **************************************************************/
	public static final int MQ_PING_FREQ_WHILE_FREE_MOVING_MS = 	80000; //msec
	/**
	 * All three event-queue ping intervals are currently equal, at 80000 ms.
	 */
	public static final int MQ_PING_FREQ_WHILE_BUSY_ON_WORK_TAXIM=  80000; //msec
	public static final int MQ_PING_FREQ_WHILE_BUSY_ON_WORK_SPICKUP=80000; //msec
	
	/****************************************************************
	 * SESSION PING FREQUENCIES
	 ***************************************************************/
	public static final long NETLOC_UPD_FREQ_FREE_PARKED = 180000;
	/**
	 * These are longs, unlike the int intervals above. The free-moving interval (300000) is longer
	 * than the free-parked one (180000), and the busy interval (60000) is the shortest.
	 */
	public static final long NETLOC_UPD_FREQ_FREE_MOVING = 300000;
	public static final long NETLOC_UPD_FREQ_BUSY_ON_WORK = 60000;
	
	public static final int MAX_ERRORS_GOING_TO_FREE_MOVING = 20;
	
	/*
	 * Notifications
	 */
	public static final int NOTIFICATION_USER_CANCELED_SERV_REQ = 100;
	
	/*
	 * Reasons
	 */
	public static final int REASON_PAX_FLED_PICKUP_ADDRESS = 10;
	public static final int REASON_DIFICULTIES_EXECUTING_SERVICE = 20;
	
	/*
	 * Payment
	 */
	public static final int AUTO_PAYMENT_TIMEOUT = 20;

	/**
	 * The sound codes step by 10 from 10 to 70, so each one is distinct.
	 */
	public static final int SOUND_BELL = 10;
	public static final int SOUND_CLICK = 20;
	public static final int SOUND_CHOOSE = 30;
	public static final int SOUND_NOTIFIC_OK = 40;
	public static final int SOUND_NOTIF_KO = 50;
	public static final int SOUND_OUT_OF_SERV = 60;
	public static final int SOUND_NEW_SERVICEPROP = 70;
	
	//LOCATION UPDATE FREQUENCIES
	public static final int GPS_UPD_FREQ_FREE_MOVING = 5000;
	/**
	 * A busy taxi gets location updates at twice the rate of a free-moving one (2500 versus 5000).
	 */
	public static final int GPS_UPD_FREQ_BUSY_ON_WORK = 2500;
	
	// Bugsense
	public static final String BUGSENSE_APP_KEY = "BUGSENSE_APP_KEY_PLACEHOLDER";
	
	/***
	 *   MAP ROTATE MODES
	 */
	public static final int MAP_ROTATE_MODE_STATIC = 100;
	public static final int MAP_ROTATE_MODE_ROTATE = 200;
	
	/**
	 * Build-time selector that picks the static mode from the two rotate modes above.
	 */
	public static final int MAP_ROTATE_MODE = MAP_ROTATE_MODE_STATIC;
	
	/**
	 * MAP DRAW ICONS Path
	 */
	public static final int TAXI_ICON_RED = 	R.drawable.ic_taxi_red;
	/**
	 * These are ids from the generated R class, so renaming or removing one of these drawables
	 * breaks compilation here.
	 */
	public static final int TAXI_ICON_BLUE = 	R.drawable.ic_taxi_blue;   
	public static final int TAXI_ICON_YELLOW = R.drawable.ic_taxi_yellow;
	public static final int TAXI_ICON_GREEN = 	R.drawable.ic_taxi_green;
	public static final int TAXI_ICON_WHITE =  	R.drawable.ic_taxi_white;
	public static final int CIRCLE_ICON_RED = 	R.drawable.ic_circle_red;
	public static final int CIRCLE_ICON_BLUE = 	R.drawable.ic_circle_blue;   
	public static final int CIRCLE_ICON_YELLOW = R.drawable.ic_circle_yellow;
	public static final int CIRCLE_ICON_GREEN = R.drawable.ic_circle_green;
	public static final int CIRCLE_ICON_WHITE = R.drawable.ic_circle_white;
	public static final int PAX_ICON_YELLOW=	R.drawable.ic_pax_map_yellow;
	public static final int TRIP_DEST_ICON =	R.drawable.ic_taxi_checkers;
	/*
	 *  MAP CENTERING MODES 
	 */
	public static final int MAP_CENTERING_MODE_MIDDLE = 0;
	public static final int MAP_CENTERING_MODE_PAX = 1;
	public static final int MAP_CENTERING_MODE_TAXI = 2;
	public static final int MAP_CENTERING_MODE_DESTINATION = 3;
	public static final int MAP_CENTERING_MODE_FREE = 4;
	
	public static final int PHP_PAX_TERMS_ACCEPTED=100;
}
