/*
 * Lets the driver set a toll supplement at the end of a trip and hands it back to the calling
 * screen as a string result. onCreate reads the starting amount from the SUPLEMENT_TOLL extra.
 * From then on the toll field is the one value that the edit field's Done action and the four step
 * buttons read and replace. Each step button rewrites both the edit field and the summary label
 * from toll. OK returns toll rounded up to two decimals with RESULT_OK, while Back returns
 * RESULT_CANCELED with no data.
 */
package com.galreFen.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.util.Tlog;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EndTripSuplementsTollActivity extends Activity{

	public SharedPreferences sharedPreferences = null;
	public static final String TAG = "EndTripSuplementsTollActivity";
	/**
	 * Current toll amount, starting at zero. Because BigDecimal is immutable, every change assigns
	 * a new instance here rather than altering the old one.
	 */
	public BigDecimal toll = new BigDecimal("0");
	private EditText tollEditText;
	private TextView end_trip_textTollTotal;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   

		setContentView(R.layout.end_trip__suplements__toll);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {
			// A missing extra gives a null string and non-numeric text throws
			// NumberFormatException; either way the catch starts the screen at zero.
			toll = new BigDecimal(this.getIntent().getStringExtra("SUPLEMENT_TOLL"));
		} catch (Exception e) {
			toll = new BigDecimal("0");
		}

		tollEditText  = (EditText) findViewById(R.id.end_trip__suplements__toll);
		// Zero leaves the field empty instead of showing 0.00; any other value is rounded up to
		// two places, so 3.141 shows as 3.15.
		tollEditText.setText(toll.compareTo(new BigDecimal("0")) == 0 ? "" : toll.setScale(2, RoundingMode.CEILING).toPlainString());

		end_trip_textTollTotal = (TextView) findViewById(R.id.end_trip_textTollTotal);
		// The label prints toll without scaling, so 12.5 appears as 12.5 here while the field
		// shows 12.50.
		end_trip_textTollTotal.setText(getString(R.string.end_trip__suplements__toll)+"\n"+toll+" "+  getString(R.string.end_trip__currency));

		tollEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done key updates toll. If the text does not parse, toll keeps its last
				// value, and the keyboard is hidden either way.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						toll = new BigDecimal(v.getText().toString());
					} catch (Exception e) {
						Tlog.e(TAG,"onCreate.NaN",e);
					}
					//Hide SoftKeyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});


	}

	@Override
	public void onResume() {
		Tlog.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Tlog.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Tlog.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
	}

	public void onClickBack(View view) {
		Tlog.d(TAG, "onClickBack");
		setResult(Activity.RESULT_CANCELED,null);
		finish();
	}

	public void onClickLess01(View view) {
		Tlog.d(TAG, "onClickLess01");
		// Steps down by 0.05 only while the result stays at or above zero, otherwise clamps to
		// zero: 1.20 becomes 1.15, but 0.03 becomes 0.
		if (toll.compareTo(new BigDecimal("0.05")) >=0) {
			toll = toll.subtract(new BigDecimal("0.05"));
		} else {
			Tlog.d(TAG, "onClickLess01.isNegative");
			toll = new BigDecimal("0");
		}
		tollEditText.setText(toll.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textTollTotal.setText(getString(R.string.end_trip__suplements__toll)+"\n"+toll+" "+  getString(R.string.end_trip__currency));
	}

	public void onClickTotal(View view) {
	}

	public void onClickMore01(View view) {
		Tlog.d(TAG, "onClickMore01");
		// There is no upper bound, so repeated presses keep adding 0.05 with no ceiling.
		toll = toll.add(new BigDecimal("0.05"));
		tollEditText.setText(toll.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textTollTotal.setText(getString(R.string.end_trip__suplements__toll)+"\n"+toll+" "+  getString(R.string.end_trip__currency));
	}

	public void onClickLess1(View view) {		
		Tlog.d(TAG, "onClickLess1");
		// Same clamp as the 0.05 step but with a step of 1: 2.50 becomes 1.50, while 0.40 becomes
		// 0.
		if (toll.compareTo(new BigDecimal("1")) >=0) {
			toll = toll.subtract(new BigDecimal("1"));
		} else {
			Tlog.d(TAG, "onClickLess1.isNegative");
			toll = new BigDecimal("0");
		}
		tollEditText.setText(toll.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textTollTotal.setText(getString(R.string.end_trip__suplements__toll)+"\n"+toll+" "+  getString(R.string.end_trip__currency));
	}

	public void onClickMore1(View view) {
		Tlog.d(TAG, "onClickMore1");
		toll = toll.add(new BigDecimal("1"));
		tollEditText.setText(toll.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textTollTotal.setText(getString(R.string.end_trip__suplements__toll)+"\n"+toll+" "+  getString(R.string.end_trip__currency));
	}

	public void onClickOk(View view) {
		Tlog.d(TAG, "onClickOk");
		Tlog.d(TAG, "onClickOk.toll="+toll.setScale(2, RoundingMode.CEILING).toPlainString());
		Intent returnIntent = new Intent();
		// The result carries the same two-place, round-up text the field displays, under the key
		// onCreate reads.
		returnIntent.putExtra("SUPLEMENT_TOLL",toll.setScale(2, RoundingMode.CEILING).toPlainString());
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics tracker records this screen while it
		// is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}


}
