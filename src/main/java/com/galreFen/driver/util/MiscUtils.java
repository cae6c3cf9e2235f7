/*
 * Static helpers that answer calendar questions about the device's local time, read the installed
 * package's version name, map status strings to integer constants from Constants, and build a
 * version label with a build-type suffix. Each method stands alone and keeps no state.
 */
package com.galreFen.driver.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Calendar;

public class MiscUtils {
	
	/**
	 * Night runs from hour 21 through hour 5 of the 24-hour clock: at 05:59 the hour is 5 and the
	 * result is true, at 06:00 it is 6 and false, and at 21:00 it is true again.
	 */
	public static final boolean isItNight(){
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 6 ||
			Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 21)
			return true;
		else
			return false;
		
	}
		
	public static final boolean isItNationalHoliday(){
		boolean isHoliday = false;
		return isHoliday;
	}
	
	/**
	 * Calendar.getInstance() uses the default time zone, so the weekday is the device's local day.
	 */
	public static final boolean isItWeekEnd(){
		if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			return true;
		else
			return false;
	}
	
	public static final boolean isItSunday(){
		if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			return true;
		else
			return false;
	}

    public static String getAppVersionName(Context appContext){
        // This value is returned unchanged when the package manager cannot find this package.
        String versionName = "N/D";
        try {
            versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionName;
    }

	public static int StringToStatus(String statusStr){
		int statusInt = 0;	
		// The empty check is written as "".equals(...) so that a null argument reaches the null
		// test without a NullPointerException. Null, empty and any unmatched text all leave the
		// result at 0. Matching is case-sensitive, so "busy_none" also gives 0.
		if ( "".equals(statusStr) || statusStr == null)
			statusInt = 0;		
		else if ( statusStr.equals("BUSY_IZIMOOVE") )
			statusInt = Constants.BUSY_IZIMOOVE;
		else if ( statusStr.equals("BUSY_STREETPICKUP") )
			statusInt = Constants.BUSY_SELF_STREETPICKUP;
		else if ( statusStr.equals("BUSY_ONCALL") )
			statusInt = Constants.BUSY_ONCALL;
		else if ( statusStr.equals("BUSY_ONTRIP") )
			statusInt = Constants.BUSY_ONTRIP;
		else if ( statusStr.equals("BUSY_ONPAY") )
			statusInt = Constants.BUSY_ONPAY;
		else if ( statusStr.equals("BUSY_ONCHECKOUT") )
			statusInt = Constants.BUSY_ONCHECKOUT;
		else if ( statusStr.equals("BUSY_ONCHECKIN") )
			statusInt = Constants.BUSY_ONCHECKIN;
		else if ( statusStr.equals("BUSY_NONE") )
			statusInt = Constants.BUSY_NONE;
		else if ( statusStr.equals("BUSY_ACCEPTING") )
			statusInt = Constants.BUSY_ACCEPTING;
		else if ( statusStr.equals("FREE_PARKED") )
			statusInt = Constants.FREE_PARKED;
		else if ( statusStr.equals("FREE_MOVING") )
			statusInt = Constants.FREE_MOVING;
		else if ( statusStr.equals("OFFSERVICE") )
			statusInt = Constants.OFFSERVICE;
		
		return statusInt;
	}

    public static final String GetVersion() {
        String Version = "v.1.3.3.0";
        if("https://api-prod.cabservice.example".contains("api-prod.cabservice.example"))
            Version = Version +".p";
        else if("https://api-prod.cabservice.example".contains("api-qual.cabservice.example"))
            Version = Version +".q";
        else
            Version = Version +".d";

        return Version;
    }  
	
}
