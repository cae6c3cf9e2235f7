/*
 * Provides the shared map screen for driver activities. On creation it loads sounds and the
 * GALREFEN_DRIVER preferences. It warns when location providers are off and draws the taxi,
 * passenger and route onto the mapsforge MapView through mapLib. The flags isOnService, isOnWork,
 * isparked and busySubState choose the taxi icon that both marker methods use. saveLocBeforeParked
 * and getLocationWhenUserParked pass the last location through preferences so
 * refreshMapWithCurrentMarkerPoint can show the parked spot. Nothing in this class assigns mapLib
 * or mapView, so a subclass must set both before any drawing method runs.
 */
package com.galreFen.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.galreFen.driver.map.Map;
import com.galreFen.driver.util.Constants;
import com.galreFen.driver.util.GeoInfo;
import com.galreFen.driver.util.MapUtils;
import com.galreFen.driver.util.SoundManager;
import com.galreFen.driver.util.Tlog;
import com.galreFen.driver.util.UIutils;

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapView;

public abstract class LocationMapAbstractActivity extends MapActivity {
	
	@SuppressWarnings("unused")
	protected static String TAG = "LocMapAbsActivity";
	
	protected Activity activity = null;
	protected SharedPreferences preferences = null;
	
	protected boolean networkError= false;
	
	protected String licencePlate=null;
	protected String tripRequestKey=null;
	
	protected MapView mapView=null;
	
	protected Location currentLocation=null;
	protected Location pickupLocation=null;
	
	/**
	 * In this class these flags and busySubState are read only by taxiStateToIconRes, so they must
	 * be current before markers are redrawn.
	 */
	protected boolean isOnWork=false;
	protected boolean isOnService=false;
	protected boolean isparked=false;
	
	protected int busySubState = Constants.BUSY_NONE;
	
	/**
	 * Keeps the provider warning so that a repeat call closes the old dialog before showing a new
	 * one.
	 */
	protected AlertDialog alertGPS=null;
	protected AlertDialog gpsAlert=null;

	protected Map mapLib=null;

	/**
	 * Cached route; drawRoute reuses it while it has points unless a refresh is forced.
	 */
	protected GeoInfo route = null;

	protected boolean dailyReportActive=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);

		activity=this;

		SoundManager.loadSounds(getApplicationContext());
		
		// Also holds the parked-location keys written by saveLocBeforeParked.
		preferences = getSharedPreferences("GALREFEN_DRIVER", MODE_PRIVATE);
	}

	@Override
	public void onAttachedToWindow() {
	}
	
	@Override
	public void onResume(){
		
		super.onResume();
	}		
	
	/**
	 * If either provider is off, shows a dialog that can't be cancelled, and its Yes button opens
	 * the system location settings. Any exception, such as a null location service, is swallowed
	 * so the screen keeps running.
	 */
	protected void dealWithDisabledLocationProviders(){
		try{
			LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean netEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			String message="";
			// remember whether the network location provider is enabled
			SharedPreferences globalAppState = getSharedPreferences("GALREFEN_DRIVER_STATE", MODE_PRIVATE);
			// The network flag is saved before the check, so it is recorded on every call, whether
			// or not a dialog follows.
			globalAppState.edit().putBoolean("isNetLProvEn", netEnabled).commit();		
			if(!netEnabled || !gpsEnabled){
				if(!gpsEnabled && !netEnabled)
					message=getString(R.string.msg_connect_gps_net_details);
				else if(!gpsEnabled)
					message=getString(R.string.msg_connect_gps_details);
				else if(!netEnabled)
					message=getString(R.string.msg_connect_net_details);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.msg_connect_loc_providers_title));
				builder.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getApplicationContext().getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				})
				.setNegativeButton(getApplicationContext().getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				if(alertGPS!=null) UIutils.closeDialog(alertGPS);
				alertGPS = builder.create();
				alertGPS.show();
			}
		}
		catch(Exception e){
		}
	}

	public void onClickHomeLocation(View v){
		
	}
	
	public void onClickSetSatelliteView(View v){
		
	}
	
	/**
	 * Fetches the A-to-B route on a new thread, then posts the drawing to the UI thread, because
	 * the MapView may only be touched there.
	 */
	public void drawRoute(final boolean forceRefresh, final double pointALat, final double pointALon, final double pointBLat, final double pointBLon){
		new Thread(new Runnable(){
			@Override
			public void run(){
				
				// Refetch when there is no cached route, it has no points, or forceRefresh is set.
				// Otherwise the old route is drawn again, even if the points passed in differ.
				if(route == null || route.getGeoPointList() == null || route.getGeoPointList().size() == 0 || forceRefresh){
					if(route != null)
						route.geoPointList.clear();		
					route = MapUtils.getGlobalRoute(pointALat, pointALon, pointBLat, pointBLon);
				}
				else{
					Tlog.w(TAG, "NOT REFETCHING ROUTE");
				}
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						mapLib.drawRoute(mapView, route); 	
					}
				});
			}
		}).start();
	}
	
	/**
	 * mode picks the framing and the second marker. Modes 1 and 2 zoom to fit both points, 10 and
	 * 20 centre on paxLoc, and 100 and 200 centre on taxiLoc. Any exception, such as a null
	 * location, is logged and the rest of the drawing is skipped.
	 */
	public void frameTaxiAndPaxOrigDest(MapView mapView, int mode, Location taxiLoc, Location paxLoc){
		try{
			// Overlays and markers are cleared first so that repeated calls don't stack markers.
			mapView.getOverlays().clear();
			mapView.getOverlayController().redrawOverlays();
			mapLib.clearMarkers();

			Tlog.w(TAG, "frametaxicalled mode="+mode+" pax point="+paxLoc.getLatitude()+paxLoc.getLongitude()+" taxi point="+taxiLoc.getLatitude()+taxiLoc.getLongitude());
			
			if(mode==1 || mode==2){
				mapLib.zoomToPoints(mapView, taxiLoc, paxLoc);
			}
			else if(mode==10 || mode==20){
				mapLib.setCenter(paxLoc);
			}
			else if(mode==100 ||mode==200){
				mapLib.setCenter(taxiLoc);
			}
			
			mapLib.drawMarker(mapView, taxiLoc, taxiStateToIconRes());
			
			// marker on the pax / destination point
			if(mode!=1 && mode!=10){
				// Modes 2, 20 and 200 give paxLoc the checkered icon and 100 the yellow passenger
				// icon. Any other mode, e.g. 0, gets no framing and no second marker.
				if (mode==2 || mode==20) {
                     mapLib.drawMarker(mapView, paxLoc, R.drawable.ic_taxi_checkers);
               }
               else if(mode==100){
            	   mapLib.drawMarker(mapView, paxLoc, R.drawable.ic_pax_map_yellow);
               }
               else if(mode==200){
            	   mapLib.drawMarker(mapView, paxLoc, R.drawable.ic_taxi_checkers);
               }
			}
			else{
				mapLib.drawMarker(mapView, paxLoc, R.drawable.ic_pax_map_yellow);
				
			}
		}
	    catch(Exception e){
	    	Tlog.e(TAG, e.getMessage());
	    	e.printStackTrace();
	    }
	}

	/**
	 * Offline gives white. On a trip it gives yellow when busySubState is BUSY_ONCALL and red
	 * otherwise. Free and parked gives blue, and free and moving gives green. isOnWork is tested
	 * before isparked, so a parked flag left set during a trip still yields yellow or red.
	 */
	protected int taxiStateToIconRes(){
		int taxiColorConst=0;
		if(isOnService){
			if(isOnWork){ // on trip
				if(busySubState == Constants.BUSY_ONCALL){
					taxiColorConst=R.drawable.ic_taxi_yellow;
				}
				else{
					taxiColorConst=R.drawable.ic_taxi_red;
				}
			}
			else if(isparked){
				taxiColorConst=R.drawable.ic_taxi_blue; // free and parked
			}
			else{//online free
				taxiColorConst=R.drawable.ic_taxi_green; // free, not parked
			}
		} 
		else{// offline
			taxiColorConst=R.drawable.ic_taxi_white;
		}
		return taxiColorConst;
	}
	
	/**
	 * Stores the time and the coordinates as longs in millionths of a degree. For example,
	 * latitude 40.4168 becomes 40416800, and longValue truncates anything finer than 1E-6 degree.
	 * Nothing is written while currentLocation is null.
	 */
	protected void saveLocBeforeParked(){
		if(currentLocation!=null){
			// store the current location so it can be shown while parked
			preferences.edit().putLong("lknownLocTs", currentLocation.getTime()).commit();
			preferences.edit().putLong("lknownLocLatE6", Double.valueOf(currentLocation.getLatitude()*1E6).longValue()).commit();
			preferences.edit().putLong("lknownLocLonE6", Double.valueOf(currentLocation.getLongitude()*1E6).longValue()).commit();
		}
	}
	
	/**
	 * Divides the saved values by 1E6. When nothing was saved, each key defaults to 0, giving
	 * latitude 0, longitude 0 and time 0 rather than null. The result is null only if building the
	 * Location throws.
	 */
	protected Location getLocationWhenUserParked(){
		Location parkedLocation=null; 
		try{
			parkedLocation = new Location("provider");
			parkedLocation.setLatitude(preferences.getLong("lknownLocLatE6", 0)/1E6);
			parkedLocation.setLongitude(preferences.getLong("lknownLocLonE6", 0)/1E6);
			parkedLocation.setTime(preferences.getLong("lknownLocTs", 0));
		}
		catch(Exception e){
			parkedLocation=null;
		}
		return parkedLocation;
	}
	
	/**
	 * Centres on currentLocation, or on the saved parked location when isparked, then draws a
	 * single marker there. A value of 1 draws the passenger icon, 2 the state-based taxi icon, and
	 * any other value passes icon 0. A null location throws inside the try, and the refresh is
	 * skipped silently.
	 */
	protected void refreshMapWithCurrentMarkerPoint(int drawOnTopOfCurrentMarker){
		try{
			Location displayLoc=currentLocation;
			if(isparked){
					displayLoc=getLocationWhenUserParked()==null?currentLocation:getLocationWhenUserParked();
			}
			Tlog.w(TAG, "refreshMapWithCurrentMarkerPoint : Provider: "+displayLoc.getProvider()+" Location= lat "+displayLoc.getLatitude()+" lon "+displayLoc.getLongitude()+" PARKED="+(isparked?"TRUE":"FALSE")+" and parked Location="+(getLocationWhenUserParked()==null?"null!":"OK"));
			mapLib.setCenter(displayLoc);
			mapLib.clearMarkers();
           
			// 1 = pax marker, 2 = taxi marker
			int iconRes=0;
			if(drawOnTopOfCurrentMarker==1){
				iconRes=R.drawable.ic_pax_map_yellow;
			}
			else if(drawOnTopOfCurrentMarker==2){
				iconRes=taxiStateToIconRes();
			}
			mapLib.drawMarker(mapView, displayLoc, iconRes);
		}
	    catch(Exception e){
	    }
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	@Override
	protected void onStart(){
		super.onStart();
	}	
	@Override
	protected void onStop(){
		super.onStop();
	}

}
