/*
 * Lets the driver confirm or adjust the trip total and hands it back to the caller under the TOTAL
 * key. onCreate reads the starting total from the TOTAL extra. The total field is then changed by
 * the edit field's Done action or by the two round buttons. setRoundToButtons recomputes the half
 * and whole rounding offers after every change, so it must run after the views are looked up. OK
 * returns total rounded up to two decimals with RESULT_OK, while Back returns RESULT_CANCELED.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.util.Tlog;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EndTripTotalActivity extends Activity{

	public SharedPreferences sharedPreferences = null;
	public static final String TAG = "EndTripTotalActivity";
	/**
	 * Current trip total; every update assigns a new BigDecimal.
	 */
	public BigDecimal total = new BigDecimal("0");
	private Button roundHalfButton;
	private Button roundFullButton;
	private EditText totalEditText;
	private TextView end_trip_textViewTotalRoundHalf;
	private TextView end_trip_textViewTotalRoundFull;
	private TextView end_trip_textTotal;
	public static final String TOTAL = "TOTAL";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		Tlog.d(TAG, "onCreate");

		setContentView(R.layout.end_trip__total);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		try {
			// A missing or non-numeric extra falls into the catch and the total starts at zero.
			total = new BigDecimal(this.getIntent().getStringExtra(TOTAL));
		} catch (Exception e1) {
			total = new BigDecimal("0");
		}

		roundHalfButton = (Button)findViewById(R.id.end_trip__total__round_half);
		roundFullButton = (Button)findViewById(R.id.end_trip__total__round_full);
		totalEditText  = (EditText) findViewById(R.id.end_trip__total__value);

		end_trip_textViewTotalRoundHalf = (TextView) findViewById(R.id.end_trip_textViewTotalRoundHalf);
		end_trip_textViewTotalRoundFull = (TextView) findViewById(R.id.end_trip_textViewTotalRoundFull);
		end_trip_textTotal = (TextView) findViewById(R.id.end_trip_textTotal);

		Tlog.w(TAG,"TOTAL: " + total);		
		// Needs the round buttons and labels found above, or setRoundToButtons would dereference
		// null views.
		setRoundToButtons(total);
		totalEditText.setText(total.compareTo(new BigDecimal("0")) == 0 ? "" : total.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textTotal.setText(getString(R.string.end_trip__total)+"\n"+total.setScale(2, RoundingMode.CEILING).toPlainString()+" "+  getString(R.string.end_trip__currency));

		totalEditText.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						BigDecimal totalAux = new BigDecimal(v.getText().toString());
						// A parsed negative value is ignored and total stays as it was, just as
						// when the text does not parse.
						if (totalAux.compareTo(new BigDecimal("0")) >=0) total = totalAux;
					} catch (Exception e) {
						Tlog.e(TAG,"onCreate.NaN",e);
					}
					//Hide SoftKeyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Recomputes the rounding offers for whatever total is now held, changed or
					// not.
					setRoundToButtons(total);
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

	public void onClickRoundHalf(View view) {
		Tlog.d(TAG, "onClickRoundHalf");
		// Drops the fraction and adds 0.5, so 7.30 becomes 7.5. The refreshed buttons then hide
		// the half offer, since 7.5 has a fraction of exactly 0.5.
		long roundTotal = total.abs().longValue();
		total = new BigDecimal(roundTotal).add(new BigDecimal("0.5"));
		totalEditText.setText(total.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textTotal.setText(getString(R.string.end_trip__total)+"\n"+ total  + getString(R.string.end_trip__currency));
		setRoundToButtons(total);
	}

	public void onClickTotal(View view) {
	}

	public void onClickRoundFull(View view) {
		Tlog.d(TAG, "onClickRoundFull");
		// Drops the fraction and adds 1, so 7.30 and 7.00 both become 8.
		long roundTotal = total.abs().longValue();
		total = new BigDecimal(roundTotal).add(new BigDecimal("1"));
		totalEditText.setText(total.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textTotal.setText(getString(R.string.end_trip__total)+"\n"+total + getString(R.string.end_trip__currency));
		setRoundToButtons(total);
	}

	public void onClickOk(View view) {
		Tlog.d(TAG, "onClickOk");
		Intent returnIntent = new Intent();
		// Sent back as rounded-up two-place text, e.g. 7.5 becomes 7.50.
		returnIntent.putExtra(TOTAL,total.setScale(2, RoundingMode.CEILING).toPlainString());
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}

	/**
	 * Shows the half-rounding button and label only when the fractional part is below 0.5, and
	 * always rewrites both offers from the whole part. For 7.30, the whole part is 7 and the
	 * fraction 0.30, so both offers show, 7.5 and 8.0. For 7.60, only 8.0 is visible.
	 */
	private void setRoundToButtons(BigDecimal total) {
		Tlog.d(TAG, "setRoundToButtons.total="+total);
		// Hidden first, so the check below is the only path that makes the half offer visible.
		roundHalfButton.setVisibility(View.INVISIBLE);
		end_trip_textViewTotalRoundHalf.setVisibility(View.INVISIBLE);

		long roundTotal = total.longValue();
		BigDecimal decimalPart = total.abs().subtract(new BigDecimal(roundTotal));
		if (decimalPart.compareTo(new BigDecimal("0.5")) < 0) {
			roundHalfButton.setVisibility(View.VISIBLE);
			end_trip_textViewTotalRoundHalf.setVisibility(View.VISIBLE);
		} 
		// Double.toString renders whole numbers with one decimal, so 7 plus 1 appears as 8.0.
		end_trip_textViewTotalRoundHalf.setText(Double.toString(roundTotal+0.5) +" "  + getString(R.string.end_trip__currency));
		end_trip_textViewTotalRoundFull.setText(Double.toString(roundTotal+1)  + " "  + getString(R.string.end_trip__currency));
		// The buttons append a fixed euro sign, while the labels use the currency string resource.
		roundHalfButton.setText(Double.toString(roundTotal+0.5) + " €");
		roundFullButton.setText(Double.toString(roundTotal+1)   + " €");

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
