package com.galreFen.driver.util;

import android.content.Context;
import android.view.View;

/**
 * View that follows the taxi's movement; it keeps the speed HomeActivity gives it.
 */
public class RotateView extends View {
	private float speed = 0;

	public RotateView(Context context) {
		super(context);
	}

	/**
	 * Only stores the value; this class requests no redraw.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
	}
}
