/*
 * Lets the driver set a service amount at trip end and hands it back to the caller as an activity
 * result. onCreate reads the starting amount from the SERVICE intent extra into the service field.
 * The step buttons, the keyboard Done action and onClickOk all read and replace that field.
 * onClickOk returns it as a two-decimal string under the same key, while onClickBack returns
 * RESULT_CANCELED with no data.
 */
package com.galreFen.driver;

import android.app.Activity;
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

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.util.Tlog;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EndTripServiceActivity extends Activity {

	public static final String TAG = "EndTripServiceActivity";

	public SharedPreferences sharedPreferences = null;

	public static final String SERVICE = "SERVICE";

	public static final String SERVICE_DEFAULT_VALUE_DAY = "3.25";
	public static final String SERVICE_DEFAULT_VALUE_NIGHT = "3.90";

	private EditText serviceEditText = null;
	private TextView textViewServTotal = null;

	/**
	 * Current amount, shared by every handler; it keeps whatever precision was parsed and is
	 * rounded up to two decimals only when shown or returned.
	 */
	public BigDecimal service = null;

	@Override
	public void onAttachedToWindow() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.end_trip__service);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A missing extra makes the BigDecimal constructor throw, as does text that is not a
		// number, so either case starts the screen at zero.
		try {
			service = new BigDecimal(getIntent().getStringExtra(SERVICE));
		} catch (Exception e) {
			service = new BigDecimal("0");
		}

		serviceEditText = (EditText) findViewById(R.id.end_trip__service__value);
		// Zero shows as an empty field; otherwise the value is rounded up to two decimals, so an
		// extra of "3.251" shows "3.26" and "3.9" shows "3.90".
		serviceEditText.setText(service.compareTo(new BigDecimal("0")) == 0 ? "" : service.setScale(2, RoundingMode.CEILING).toPlainString());

		textViewServTotal = (TextView) findViewById(R.id.end_trip_textViewServTotalAdjust);
		textViewServTotal.setText(getString(R.string.end_trip__service) + "\n"
				+ (service.compareTo(new BigDecimal("0")) == 0 ? "" : (service.setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency))));

		serviceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// Only the Done action is consumed; returning false for other actions lets the
				// system handle them.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						// Text that is not a number is logged and service keeps its previous
						// value; only service changes here, and textViewServTotal keeps its
						// earlier text until a step button rewrites it.
						service = new BigDecimal(v.getText().toString());

					} catch (Exception e) {
						Tlog.e(TAG, "onCreate.NaN", e);
					}

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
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

	public void onClickBack(View view) {
		Tlog.d(TAG, "onClickBack");
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	public void onClickLess01(View view) {
		Tlog.d(TAG, "onClickLess01");
		// Steps down by 0.05 but never below zero: 1.00 becomes 0.95, while 0.03, or a negative
		// amount typed into the field, becomes 0.
		if (service.compareTo(new BigDecimal("0.05")) >= 0) {
			service = service.subtract(new BigDecimal("0.05"));
		} else {
			Tlog.d(TAG, "onClickLess01.isNegative");
			service = new BigDecimal("0");
		}
		serviceEditText.setText(service.setScale(2, RoundingMode.CEILING).toPlainString());
		textViewServTotal.setText(getString(R.string.end_trip__service) + "\n" + service.setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency));

	}

	public void onClickMore01(View view) {
		Tlog.d(TAG, "onClickMore01");
		// No upper bound on the increase; 3.25 becomes 3.30.
		service = service.add(new BigDecimal("0.05"));
		serviceEditText.setText(service.setScale(2, RoundingMode.CEILING).toPlainString());
		textViewServTotal.setText(getString(R.string.end_trip__service) + "\n" + service.setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency));
	}

	public void onClickLess1(View view) {
		Tlog.d(TAG, "onClickLess1");
		// Same clamp as onClickLess01 with a step of 1: 3.25 becomes 2.25, and 0.40 becomes 0.
		if (service.compareTo(new BigDecimal("1")) >= 0) {
			service = service.subtract(new BigDecimal("1"));
		} else {
			Tlog.d(TAG, "onClickLess1.isNegative");
			service = new BigDecimal("0");
		}
		serviceEditText.setText(service.setScale(2, RoundingMode.CEILING).toPlainString());
		textViewServTotal.setText(getString(R.string.end_trip__service) + "\n" + service.setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency));
	}

	public void onClickMore1(View view) {
		Tlog.d(TAG, "onClickMore1");
		service = service.add(new BigDecimal("1"));
		serviceEditText.setText(service.setScale(2, RoundingMode.CEILING).toPlainString());
		textViewServTotal.setText(getString(R.string.end_trip__service) + "\n" + service.setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency));
	}

	public void onClickServiceTotal(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	public void onClickOk(View view) {
		Intent returnIntent = new Intent();
		// Rounded up with CEILING, so a typed 2.341 is returned as "2.35" under the SERVICE key.
		returnIntent.putExtra(SERVICE, service.setScale(2, RoundingMode.CEILING).toPlainString());
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports this screen to EasyTracker analytics; paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
