/*
 * Lets the driver set a tip at the end of a trip and hands it back to the calling screen as a
 * string result under the TIP key. onCreate seeds the tip field from the incoming TIP extra. After
 * that, the edit field's Done action and the four step buttons each replace tip. The step buttons
 * also rewrite the edit field and the summary label. OK returns tip rounded up to two decimals
 * with RESULT_OK, while Back and Cancel both end the screen without a result intent.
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

public class EndTripTipActivity extends Activity{

	public SharedPreferences sharedPreferences = null;
	public static final String TAG = "EndTripTipActivity";
	/**
	 * Intent extra key used both for the incoming starting tip and for the returned value.
	 */
	public static final String TIP = "TIP";
	/**
	 * Current tip amount, starting at zero and replaced with a new BigDecimal on every change.
	 */
	public BigDecimal tip = new BigDecimal("0");
	private TextView textViewServTipTotal=null;
	private EditText tipEditText;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   

		setContentView(R.layout.end_trip__tip);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {
			// A missing extra yields a null string and bad text a NumberFormatException; both are
			// caught and the screen starts at zero.
			tip = new BigDecimal(this.getIntent().getStringExtra(TIP));
		} catch (Exception e1) {
			tip = new BigDecimal("0");
		}

		tipEditText  = (EditText) findViewById(R.id.end_trip__tip__value);
		// At zero the field is left empty; otherwise the value is rounded up to two places, so
		// 2.001 shows as 2.01.
		tipEditText.setText(tip.compareTo(new BigDecimal("0")) == 0 ? "" : tip.setScale(2, RoundingMode.CEILING).toPlainString());

		textViewServTipTotal = (TextView) findViewById(R.id.end_trip_textViewTipTotal);
		// At zero the label shows the literal 0,00 with the currency string; otherwise it uses the
		// same rounded-up two-place text as the field.
		textViewServTipTotal.setText(getString(R.string.end_trip__tip)+"\n"+(tip.compareTo(new BigDecimal("0")) == 0 ? "0,00 " + getString(R.string.end_trip__currency) : tip.setScale(2, RoundingMode.CEILING).toPlainString() + " " +getString(R.string.end_trip__currency)));

		tipEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the Done key parses the text. A parse failure leaves tip unchanged, and the
				// keyboard is hidden in both cases.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						tip = new BigDecimal(v.getText().toString());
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
		// Subtracts 0.05 only when tip is at least 0.05, otherwise clamps to zero: 0.50 becomes
		// 0.45, while 0.02 becomes 0.
		if (tip.compareTo(new BigDecimal("0.05")) >=0) {
			tip = tip.subtract(new BigDecimal("0.05"));
		} else {
			Tlog.d(TAG, "onClickLess01.isNegative");
			tip = new BigDecimal("0");
		}
		tipEditText.setText(tip.setScale(2, RoundingMode.CEILING).toPlainString());
		textViewServTipTotal.setText(getString(R.string.end_trip__tip)+"\n"+tip.setScale(2, RoundingMode.CEILING).toPlainString() + " "  +getString(R.string.end_trip__currency));
	}

	public void onClickTotal(View view) {}

	public void onClickMore01(View view) {
		Tlog.d(TAG, "onClickMore01");
		// No upper limit is applied to the increase.
		tip = tip.add(new BigDecimal("0.05"));
		tipEditText.setText(tip.setScale(2, RoundingMode.CEILING).toPlainString());
		textViewServTipTotal.setText(getString(R.string.end_trip__tip)+"\n"+tip.setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency));
	}

	public void onClickLess1(View view) {		
		Tlog.d(TAG, "onClickLess1");
		// Same clamp with a step of 1: 3.20 becomes 2.20, while 0.60 becomes 0.
		if (tip.compareTo(new BigDecimal("1")) >=0) {
			tip = tip.subtract(new BigDecimal("1"));
		} else {
			Tlog.d(TAG, "onClickLess1.isNegative");
			tip = new BigDecimal("0");
		}
		tipEditText.setText(tip.setScale(2, RoundingMode.CEILING).toPlainString());
		textViewServTipTotal.setText(getString(R.string.end_trip__tip) + "\n" + tip.setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency));
	}

	public void onClickMore1(View view) {
		Tlog.d(TAG, "onClickMore1");
		tip = tip.add(new BigDecimal("1"));
		tipEditText.setText(tip.setScale(2, RoundingMode.CEILING).toPlainString());
		textViewServTipTotal.setText(getString(R.string.end_trip__tip)+"\n"+tip.setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency));
	}

	/**
	 * Without a setResult call, the caller receives the Activity default of RESULT_CANCELED and no
	 * data, the same outcome as Back.
	 */
	public void onClickCancel(View view) {
		finish();
	}

	public void onClickOk(View view) {
		Intent returnIntent = new Intent();
		// Sent back as rounded-up two-place text, e.g. 4.125 becomes 4.13.
		returnIntent.putExtra(TIP, tip.setScale(2, RoundingMode.CEILING).toPlainString());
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
