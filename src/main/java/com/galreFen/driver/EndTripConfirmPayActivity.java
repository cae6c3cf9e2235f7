/*
 * Shows a trip total for the driver to confirm and reports the choice through the activity result.
 * onCreate shows the "TOTAL" extra as received, between the total label and the currency.
 * onClickOk returns RESULT_OK and onClickBack or the device back key returns RESULT_CANCELED,
 * neither with data. onActivityResult parses edited amounts the same way EndTripActivity does.
 */
package com.galreFen.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.entity.payment.DetailedPayment;
import com.galreFen.driver.util.Tlog;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EndTripConfirmPayActivity extends Activity 
{
	/**
	 * Uses the same tag string as EndTripActivity, so both screens' log lines appear under one
	 * tag.
	 */
	public final static String TAG = "EndTripActivity";
	
	/**
	 * Same key strings as EndTripActivity's constants, so intents built by either class can be
	 * read by the other.
	 */
	public final static String TOTAL = "TOTAL";
	public final static String SERVICE = "SERVICE";
	public final static String SUPLEMENT_CALL = "SUPLEMENT_CALL";	
	public final static String SUPLEMENT_LUGAGE = "SUPLEMENT_LUGAGE";
	public final static String SUPLEMENT_TOLL = "SUPLEMENT_TOLL";
	public final static String SUPLEMENT_PET = "SUPLEMENT_PET";	
	public final static String TIP = "TIP";
	
	/**
	 * Request codes with the same values as EndTripActivity's, matched in onActivityResult below.
	 */
	private final static int TOTAL_CODE = 1;
	private final static int SERVICE_CODE = 2;
	private final static int SUPLEMENTS_CODE = 3;
	private final static int TIP_CODE = 4;

	public static String INTENT_PARAM_TRIP_REQUEST_KEY = "tripRequestKey";
	public static String INTENT_PARAM_TRIP_END_LAT = "tripEndLat";
	public static String INTENT_PARAM_TRIP_END_LON = "tripEndLon";
	
	private ToggleButton paymentTypeCashToggleButton = null;
	private TextView totalTextView = null;
	private TextView serviceTextView = null;
	private TextView suplementsTextView = null;
	private TextView tipTextView = null;
	private TextView textViewServiceTotal = null;
	private TextView textViewEstrasTotal = null;
	private TextView textViewOthersTotal = null;
	private TextView textViewGrandTotal = null;
	
	private ImageButton buttonAcceptPayment = null;
	private ImageButton buttonCancelPayment = null;
	
	public String licencePlate = null;
	public String tripRequestKey = null;
	public int tripEndLat = 0;
	public int tripEndLon = 0;
	
	/**
	 * Starts as a fresh DetailedPayment; onCreate does not load it from the intent, and only
	 * onActivityResult changes it.
	 */
	public DetailedPayment detailedPayment = new DetailedPayment();

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        Tlog.d(TAG, "onCreate");

        setContentView(R.layout.end_trip_confirm_pay);
        
        // Block screen off.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        totalTextView = (TextView) findViewById(R.id.end_trip_textViewTotal);       
        
        buttonAcceptPayment = (ImageButton) findViewById(R.id.end_trip_buttonAcceptPayment);
        buttonCancelPayment = (ImageButton) findViewById(R.id.end_trip_buttonCancelPayment);
        
        // The total text is shown exactly as passed, with no parsing or rounding, e.g. "12.50"
        // appears under the label followed by the currency.
        totalTextView.setText(getString(R.string.end_trip__total) + "\n" +  getIntent().getStringExtra("TOTAL")  + " " + getString(R.string.end_trip__currency));      
    }

	@Override
	public void onResume() 
	{
		Tlog.d(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	public void onPause() 
	{
		Tlog.d(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	public void onDestroy() 
	{
		Tlog.d(TAG, "onDestroy");
		
		super.onDestroy();
	}
			
	public void onClickBack(View view) 
	{
		Tlog.d(TAG, "onClickBack");
		
		// Cancels with no intent, so the caller gets only RESULT_CANCELED.
		setResult(RESULT_CANCELED, null);
		finish();
	}	
	
	/**
	 * Only logs the click; no editor is opened from this screen.
	 */
	public void onClickTotal(View view) 
	{
		Tlog.d(TAG, "onClickTotal");		
	}	
	
	/**
	 * Callback das Activities
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tlog.d(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
		
		// Each OK branch parses the returned string into a BigDecimal; service and supplements are
		// followed by resetTotal, while total and tip go through their setters.
		switch (requestCode) {
		case TOTAL_CODE:
			if (resultCode == RESULT_OK) {
				detailedPayment.setTotal(new BigDecimal(data.getStringExtra(TOTAL)));
			}
			break;
		case SERVICE_CODE:
			if (resultCode == RESULT_OK) {
				detailedPayment.service = new BigDecimal(data.getStringExtra(SERVICE));
				detailedPayment.resetTotal();
			}
			break;
		case SUPLEMENTS_CODE:
			if (resultCode == RESULT_OK) {
				detailedPayment.suplement_call = new BigDecimal(data.getStringExtra(SUPLEMENT_CALL));
				detailedPayment.suplement_luggage = new BigDecimal(data.getStringExtra(SUPLEMENT_LUGAGE));
				detailedPayment.suplement_toll = new BigDecimal(data.getStringExtra(SUPLEMENT_TOLL));
				detailedPayment.suplement_pet = new BigDecimal(data.getStringExtra(SUPLEMENT_PET));
				detailedPayment.resetTotal();
			}
			break;
		case TIP_CODE:
			if (resultCode == RESULT_OK) {
				detailedPayment.setTip(new BigDecimal(data.getStringExtra(TIP)));
			}
			break;
		default:
			break;
		}
		// Redraws all amounts rounded up to two decimals after any OK result, whatever the request
		// code.
		if (resultCode == RESULT_OK) {
			totalTextView.setText(detailedPayment.total.setScale(2, RoundingMode.CEILING).toPlainString());
			serviceTextView.setText(detailedPayment.service.setScale(2, RoundingMode.CEILING).toPlainString());
			suplementsTextView.setText(detailedPayment.getSuplements().setScale(2, RoundingMode.CEILING).toPlainString());
			tipTextView.setText(detailedPayment.tip.setScale(2, RoundingMode.CEILING).toPlainString());
			
			textViewGrandTotal.setText(getString(R.string.end_trip__total) + "\n" +  detailedPayment.total.setScale(2, RoundingMode.CEILING).toPlainString()  + " " + getString(R.string.end_trip__currency));  
			textViewServiceTotal.setText(getString(R.string.end_trip__service) + "\n" +  detailedPayment.service.setScale(2, RoundingMode.CEILING).toPlainString()  + " " + getString(R.string.end_trip__currency));  
			textViewEstrasTotal.setText(getString(R.string.end_trip__suplements) + "\n" +  detailedPayment.getSuplements().setScale(2, RoundingMode.CEILING).toPlainString()  + " " + getString(R.string.end_trip__currency));  
			textViewOthersTotal.setText(getString(R.string.end_trip__tip) + "\n" +  detailedPayment.tip.setScale(2, RoundingMode.CEILING).toPlainString()  + " " + getString(R.string.end_trip__currency));  
			
		}
	}	
	
	/**
	 * Click no botao back do aparelho.
	 */
	@Override
	public void onBackPressed() 
	{
	    onClickBack(null);
	    super.onBackPressed();
	}
	
	
	/**
	 * Returns RESULT_OK without an intent; EndTripActivity's CONFIRM_TOTAL_CODE branch uses only
	 * the result code and builds its reply from its own payment.
	 */
	public void onClickOk(View view) 
	{		
		setResult(RESULT_OK, null);
		finish();
	}

	@Override
	public void onAttachedToWindow ()
	{
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired across onStart and onStop, as in EndTripActivity.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
