/*
 * Declares a constructor taking an Activity and a StartUpdate method, both with empty bodies.
 */
package com.galreFen.driver.util;

import android.app.Activity;

public class SelfUpdater {
	
	public SelfUpdater( Activity ctx ){
	}
	
	public void StartUpdate(){
	}

}
