package com.galreFen.driver.util;

import android.content.Context;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateFormat;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.model.GeoPoint;
import org.mapsforge.map.graphics.Bitmap;

public class MapUtils {

	public static final String TAG = "MapUtils";
	
	/** The age of a location before it is considered stale */
	public static final long MAX_LOCATION_AGE_MS = 1 * 60 * 1000;

	/** Two minutes (in milliseconds) */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	/** Three hours (in milliseconds) */
	private static final int THREE_HOURS = 1000 * 60 * 60 * 3;
	
	/** Two hours (in milliseconds) */
	private static final int TWO_HOURS = 1000 * 60 * 60 * 2;
	
	/**
	 * Converts a WGS84 degree coordinate value to int format - uE6 - for the bulk of Android maps functions. 
	 * @param degreeGpsValue
	 * @return
	 */
	public static final int doubleToIntCoordinate(double degreeGpsValue) {
		// Multiplies by one million and truncates toward zero. 38.725282 gives 38725282, give or
		// take one from floating-point rounding.
		return Double.valueOf(degreeGpsValue * 1E6).intValue();
	}

	/**
	 * Check if the location was acquired too long ago, to be considered stale.
	 * @param location Location we are verifying its timestamp
	 * @return true if the location was acquired in the defined time interval
	 */
	public static final boolean isLocationRecent(Location location) {
		// Null is never recent. A fix counts only if it was taken within the last 60000 ms by wall
		// clock, so getDefaultLocation's time of 0 never qualifies.
		return location != null && location.getTime() > (System.currentTimeMillis() - MAX_LOCATION_AGE_MS);
	}
	
	/**
	 * Tests if a new location is "better" than the old one.
	 *
	 * @param location The new Location that you want to evaluate
	 * @param currentBestLocation The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
	    // location itself must not be null; only the current best may be.
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    // Time alone decides at the extremes: more than 2 min newer always wins and more than 2 h
	    // older always loses. In between, accuracy decides.
	    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	    boolean isSignificantlyOlder = timeDelta < -TWO_HOURS;
	    boolean isNewer = timeDelta > 0;

	    // If it's been more than two minutes since the current location, use the new location
	    // because the user has likely moved
	    if (isSignificantlyNewer) {
	        Tlog.w(TAG,"isBetterLocation= True "
	        		+ ":isSignificantlyNewer" 
	        		+ "   NewerLocation : "
	        		+ location.getProvider() +" accuracy: "+location.getAccuracy() +" Time "+location.getTime()   
	        		+ " OldBest: "
	                + currentBestLocation.getProvider() +" accuracy: "+currentBestLocation.getAccuracy() +" Time "+currentBestLocation.getTime()
	                );
		    return true;
	    // If the new location is more than two hours older, it must be worse
	    } else if (isSignificantlyOlder) {
	    	Tlog.w(TAG,"isBetterLocation= false "
	        		+ ":isSignificantlyOlder" 
	        		+ "   NewerLocation : "
	        		+ location.getProvider() +" accuracy: "+location.getAccuracy() +" Time "+location.getTime()   
	        		+ " OldBest: "
	                + currentBestLocation.getProvider() +" accuracy: "+currentBestLocation.getAccuracy() +" Time "+currentBestLocation.getTime()
	                );
	        return false;
	    }

	    // Check whether the new location fix is more accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    // The difference is truncated to whole meters, so 12.9 m against 12.2 m gives 0 and counts
	    // as neither more nor less accurate.
	    boolean isLessAccurate = accuracyDelta > 0;
	    boolean isMoreAccurate = accuracyDelta < 0;
	    // Being worse by more than 200 m rules out the same-provider branch below.
	    boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = isSameProvider(location.getProvider(),
	            currentBestLocation.getProvider());

	    // Determine location quality using a combination of timeliness and accuracy
	    boolean isNewLocationOutsideOldOneErrorMargin =
	    		(currentBestLocation.distanceTo(location) > currentBestLocation.getAccuracy());
	    
	    // Order matters. A more accurate fix wins even when older, down to the 2 h limit. A newer
	    // fix wins if it is no less accurate. It also wins if it is from the same provider, no
	    // more than 200 m worse, and farther away than the old fix's accuracy radius.
	    boolean returnValue; 
	    if (isMoreAccurate) {
	        returnValue = true;
	    } else if (isNewer && !isLessAccurate) {
	        returnValue = true;
	    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider && isNewLocationOutsideOldOneErrorMargin) {
	        returnValue = true;
	    } else returnValue = false;
	   	
	    return returnValue;
	}

	/** Checks whether two providers are the same */
	public static boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	/**
	 * Get a default Location
	 * @return
	 */
	public static Location getDefaultLocation() {
		Location loc = new Location("provider");
		// Time 0 makes any real fix more than 2 min newer, so isBetterLocation replaces it despite
		// its 1 m accuracy.
		loc.setTime(0);
		loc.setAccuracy(1.0f);
		loc.setLatitude(Constants.LISBON_DEFAULT_CENTER_LAT);
		loc.setLongitude(Constants.LISBON_DEFAULT_CENTER_LON);
		
		return loc;
	}
	
	/**
	 * Different from the {@link LocationManager#getLastKnownLocation(String)} method which needs to be passed the desired provider.
	 * 
	 * This method returns us the last known location, and quick, and in many situations might return a location that is not recent. 
	 * Returns null if no provider is enabled.
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static final Location getLastKnownLocationV2(Context context) {
		Location bestLocation = null;
		LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		// Check the best last-known location from all available providers
		List<String> providers = locMgr.getAllProviders();
		// Scans every provider, enabled or not, for a cached fix. criteria is used only for
		// getBestProvider below.
		for (String provider : providers) {
			Location lastKnown = locMgr.getLastKnownLocation(provider);
			if (lastKnown != null) {
				if (isBetterLocation(lastKnown, bestLocation)) {
					bestLocation = lastKnown;
				}
			}
		}
		
		// Check the current best enabled provider
		String bestProv = locMgr.getBestProvider(criteria, true);
		// With no enabled provider matching the criteria, null is returned even if a cached fix
		// was found.
		if (bestProv == null) { 
			bestLocation = null;
		} else {
			try {
				Tlog.d(TAG, "GOT NEW LASTKNOWN LOCATION FROM DEVICE "
						+ "From Provider: "+ bestLocation.getProvider() + ""
						+ "Location= "+bestLocation.getLatitude() +" "+bestLocation.getLongitude()
						+ " Accuracy " + bestLocation.getAccuracy()
						+ " Speed " + bestLocation.getSpeed()
						+ " "+DateFormat.format("dd-MM-yyyy hh:mm:ss", new Date(bestLocation.getTime())));
			} catch (Exception ex) {
				//Do nothing
			}
		}
		
		return bestLocation;
	}
	
	/**
	 * Turns the google directions API response string with all route information into a list of {@link GeoPoint} 
	 * @param encRes
	 * @return
	 */
	private static List<GeoPoint> decodeRoute(String encRes) {
	    List<GeoPoint> coords = new ArrayList<GeoPoint>();
	    try {   
	        // Takes the text after points:" up to the next comma and drops the last character, the
	        // closing quote.
	        String polyline = encRes.split("points:\"")[1].split(",")[0];
	        polyline = polyline.substring(0, polyline.length()-1);
	        // The response doubles backslashes, and a backslash is itself a valid polyline
	        // character.
	        polyline = polyline.replace("\\\\", "\\");

	        int index = 0, len = polyline.length();
	        int lat =  0, lng = 0;

	        while (index < len) {
	            int b, shift = 0, result = 0;
	            do {
	                // Encoded polyline format: each character minus 63 gives five data bits, least
	                // significant first, and bit 0x20 means another chunk follows.
	                b = polyline.charAt(index++) - 63;
	                result |= (b & 0x1f) << shift;
	                shift += 5;
	            } while (b >= 0x20);
	            // Zigzag sign, where odd results are negative. Character 'A' gives 2, i.e. +1. A
	            // result of 3 gives ~1 = -2.
	            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	            lat += dlat;

	            shift = 0;
	            result = 0;
	            
	            do {
	                b = polyline.charAt(index++) - 63;
	                result |= (b & 0x1f) << shift;
	                shift += 5;
	            } while (b >= 0x20);
	            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	            lng += dlng;
	            // lat and lng accumulate deltas in 1e-5 degree units, and times 10 gives
	            // millionths of a degree.
	            coords.add(new GeoPoint(lat * 10, lng * 10));
	        }
	    } catch (Exception e) {
	    	// Truncated or missing input ends here, returning the points decoded so far.
	    	Tlog.e(TAG, "Error parsing route.", e);
	    }
	    return coords;
	}
	/** The route server; the tests and the launcher point it at the stand-in. */
	public static String routeServerUrl = "http://maps.google.com";

	/**
	 * Requests the route between two points from Google Maps and decodes it.
	 * Distance and time stay "N/A" if the results were unsuccessful.
	 */
	public static GeoInfo getGlobalRoute(double ini_lat, double ini_lon,double fin_lat,double fin_lon)
	{
		// Coordinates are appended with Double.toString. The call blocks for up to 5 s to connect
		// and 10 s per read, so it must not run on the UI thread.
		String url = routeServerUrl + "/maps?f=d&hl=en&saddr="+ini_lat+","+ini_lon+"&daddr="+fin_lat+","+fin_lon+"&ie=UTF8&0&om=0&output=dragdir";
		HttpGet httpGet = new HttpGet(url);

		// HttpClient with timeout 
		HttpClient client = new DefaultHttpClient();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = Constants.SOCKET_CONNECT_TIMEOUT;
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = Constants.SOCKET_MESSAGE_TRANSIT_TIMEOUT;
		HttpConnectionParams.setSoTimeout(client.getParams(), timeoutSocket);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();  
		GeoInfo ginfo = null;
		String response = null;
		try {
			// A failed request, including a status of 300 or above, leaves response null.
			// decodeGlobalRoute then returns "N/A" values and no points.
			response = client.execute(httpGet, responseHandler);
		} catch (ClientProtocolException e) {
			Tlog.e(TAG, "Error getting route.", e);
		} catch (IOException e) {
			Tlog.e(TAG, "Error getting route.", e);
		}
	
		ginfo = decodeGlobalRoute(response);
		return ginfo;
	}
	
	/**
	 * Parses distance, time and route points from the response; any parsing error is caught and logged.
	 * @param encRes
	 * @return
	 */
	private static GeoInfo decodeGlobalRoute(String encRes) {
	    List<GeoPoint> coords = new ArrayList<GeoPoint>();
	    GeoInfo ginfo = new GeoInfo();
	    ginfo.distance="N/A";
	    ginfo.time="N/A";
	    try {
	        // A null response throws here, leaving both fields as "N/A".
	        String distance = encRes.split("points:\"")[0];
	        // Distance is the text before the first "/" and after the first quote-space pair,
	        // minus its first character.
	        distance = distance.split("/")[0].split("\" ")[1].substring(1);
	        Tlog.d(TAG,"distance = "+distance);
	        ginfo.distance = distance;
	        
	        String time = encRes.split("points:\"")[0].split("/")[1].split(",")[0];
	        // Drops the first character and the last two.
	        time = time.substring(1, time.length()-2);
	        Tlog.d(TAG, "time = "+time);
	        ginfo.time = time;
	        
	        String polyline = encRes.split("points:\"")[1].split(",")[0];
	        polyline = polyline.substring(0, polyline.length()-1);
	        polyline = polyline.replace("\\\\", "\\");

	        int index = 0, len = polyline.length();
	        int lat =  0, lng = 0;

	        while (index < len) {
	            int b, shift = 0, result = 0;
	            do {
	                b = polyline.charAt(index++) - 63;
	                result |= (b & 0x1f) << shift;
	                shift += 5;
	            } while (b >= 0x20);
	            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	            lat += dlat;

	            shift = 0;
	            result = 0;
	            
	            do {
	                b = polyline.charAt(index++) - 63;
	                result |= (b & 0x1f) << shift;
	                shift += 5;
	            } while (b >= 0x20);
	            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
	            lng += dlng;
	            // Converts from 1e-5 degree units: 3872528 gives 38.72528.
	            coords.add(new GeoPoint(((double) lat/100000), ((double) lng/100000)));
	        }
	        // Assigned only after the whole polyline decodes. A failure leaves distance and time
	        // as already parsed.
	        ginfo.geoPointList=coords;
	    }
	    catch (Exception e) {
	    	Tlog.e(TAG, "Error parsing route.", e);
	    }
	    return ginfo;
	}

	
	public static GeoPoint correctPointCoordToBitmap(MapView mp, GeoPoint gpsLocationGps, Bitmap pic) {
		Point centerMapPoint = new Point();
		Point originalPointTranslated = new Point();
		// Map center in pixels, found by converting the middle pixel to geo and back.
		GeoPoint mapCenter = new GeoPoint(mp.getProjection().fromPixels(mp.getWidth()/2, mp.getHeight()/2).latitude, mp.getProjection().fromPixels(mp.getWidth()/2, mp.getHeight()/2).longitude);
		mp.getProjection().toPixels(mapCenter, centerMapPoint);
		
		mp.getProjection().toPixels(gpsLocationGps, originalPointTranslated);
		
		//Establish quadrant
		int quadrant = 0;
		// Screen y grows downward, so a larger y means below the center. Points level with the
		// center on x count as left.
		if (originalPointTranslated.x > centerMapPoint.x) {
			if (originalPointTranslated.y > centerMapPoint.y) {
				quadrant = 1;
			} else {
				quadrant = 2;
			}
		} else {
			if (originalPointTranslated.y > centerMapPoint.y) {
				quadrant = 4;
			} else {
				quadrant = 3;
			}
		}
		Tlog.w(TAG, "Detected Quadrant: "+quadrant
				+ "CENTER MAPPOINT: "+centerMapPoint.x+","+centerMapPoint.y
				+ "Original Point="+originalPointTranslated.x+","+originalPointTranslated.y);
		if (quadrant == 1) {
			//BOTTOM-RIGHT
			originalPointTranslated.x += pic.getWidth()/2;
			originalPointTranslated.y += pic.getHeight();
		} else if (quadrant == 2) {
			//TOP-RIGHT
			originalPointTranslated.x += pic.getWidth()/2;
			originalPointTranslated.y -= pic.getHeight();
		} 
		if (quadrant == 3) {
			//TOP-LEFT
			originalPointTranslated.x -= pic.getWidth()/2;
			originalPointTranslated.y -= pic.getHeight();
		} 
		if (quadrant == 4) {
			//BOTTOM-LEFT
			originalPointTranslated.x -= pic.getWidth()/2;
			originalPointTranslated.y += pic.getHeight();
		}
		
		//TODO TODO TODO TODO - ROTATION DIFERENTE DE ZERO E SUPERFICIES DE IMAGIEM DIFFERENTES DAS DAS IMAGENS BASE
		Tlog.w(TAG,"CORRECTED Point="+originalPointTranslated.x+","+originalPointTranslated.y);
		// Returns the geo position of the shifted pixel.
		GeoPoint dest = mp.getProjection().fromPixels(originalPointTranslated.x, originalPointTranslated.y);
		return dest;
	}
}
