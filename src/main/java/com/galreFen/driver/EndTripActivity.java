/*
 * Runs the end-of-trip payment screen: it builds a DetailedPayment, shows its total, service,
 * supplements and tip, and returns it to the caller. onCreate either fills defaults or rebuilds
 * the payment from a string extra, then renders it and wires the pay-mode toggle to setPayMode.
 * Each onClick handler opens an editor activity with the current amount and a request code.
 * onActivityResult writes the edited amount back into the shared detailedPayment and redraws every
 * view. Accepting with a nonzero total returns RESULT_OK with the payment's JSON, while back and
 * refuse return RESULT_CANCELED.
 */
package com.galreFen.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.entity.payment.DetailedPayment;
import com.galreFen.driver.util.MiscUtils;
import com.galreFen.driver.util.Tlog;
import com.galreFen.driver.util.UIutils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EndTripActivity extends Activity {
	public final static String TAG = "EndTripActivity";

	/**
	 * These extra keys go both ways: they carry current amounts to the editor activities and are
	 * read back from their result intents, so each editor must reply under the same key.
	 */
	public final static String TOTAL = "TOTAL";
	public final static String SERVICE = "SERVICE";
	public final static String SUPLEMENT_CALL = "SUPLEMENT_CALL";
	public final static String SUPLEMENT_LUGAGE = "SUPLEMENT_LUGAGE";
	public final static String SUPLEMENT_TOLL = "SUPLEMENT_TOLL";
	public final static String SUPLEMENT_PET = "SUPLEMENT_PET";
	public final static String TIP = "TIP";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them, so each
	 * must stay distinct.
	 */
	private final static int TOTAL_CODE = 1;
	private final static int SERVICE_CODE = 2;
	private final static int SUPLEMENTS_CODE = 3;
	private final static int TIP_CODE = 4;
	private final static int CONFIRM_TOTAL_CODE = 5;

	public static String INTENT_PARAM_TRIP_REQUEST_KEY = "tripRequestKey";
	public static String INTENT_PARAM_TRIP_END_LAT = "tripEndLat";
	public static String INTENT_PARAM_TRIP_END_LON = "tripEndLon";

	private ToggleButton paymentTypeCashToggleButton = null;
	private TextView textViewServiceTotal = null;
	private TextView textViewEstrasTotal = null;
	private TextView textViewOthersTotal = null;
	private TextView textViewGrandTotal = null;
	private TextView totalTextView = null;
	private TextView serviceTextView = null;
	private TextView suplementsTextView = null;
	private TextView tipTextView = null;

	private ImageButton buttonAcceptPayment = null;
	private ImageButton buttonCancelPayment = null;
	private ToggleButton buttonTogglePayMode = null;

	private Dialog confirmPayDialog = null;

	public String licencePlate = null;
	public String tripRequestKey = null;
	public int tripEndLat = 0;
	public int tripEndLon = 0;
	/**
	 * Read from the "isDummyService" extra in onCreate; when true the payment is locked to cash
	 * and the flag is echoed back in every result intent.
	 */
	private boolean isDummyService = false;
	/* Detalhe do pagamento da corrida. */
	public DetailedPayment detailedPayment = new DetailedPayment();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tlog.d(TAG, "onCreate");

		setContentView(R.layout.end_trip_d2);
		// Block screen off.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		paymentTypeCashToggleButton = (ToggleButton) findViewById(R.id.end_trip__payment_type__cash);

		totalTextView = (TextView) findViewById(R.id.end_trip__total__value);
		serviceTextView = (TextView) findViewById(R.id.end_trip__service__value);
		suplementsTextView = (TextView) findViewById(R.id.end_trip__suplements__value);
		tipTextView = (TextView) findViewById(R.id.end_trip__tip__value);

		textViewServiceTotal = (TextView) findViewById(R.id.end_trip_textViewServiceTotal);
		textViewEstrasTotal = (TextView) findViewById(R.id.end_trip_textViewEstrasTotal);
		textViewOthersTotal = (TextView) findViewById(R.id.end_trip_textViewOthersTotal);
		textViewGrandTotal = (TextView) findViewById(R.id.end_trip_textViewGrandTotal);

		buttonCancelPayment = (ImageButton) findViewById(R.id.end_trip_buttonCancelPayment);
		buttonAcceptPayment = (ImageButton) findViewById(R.id.end_trip_buttonAcceptPayment);

		buttonTogglePayMode = (ToggleButton) findViewById(R.id.end_trip_payment_mode);
		/* Se é um servico dummy. */
		isDummyService = getIntent().getBooleanExtra("isDummyService", false);
		// The defaults branch runs when the caller sent no "detailedPayment" extra or sent
		// "undetermined" in any letter case; otherwise the whole object is rebuilt from that
		// string and none of the defaults below apply.
		if (!getIntent().getExtras().containsKey("detailedPayment") || (getIntent().getExtras().getString("detailedPayment").equalsIgnoreCase("undetermined")))
		{
			// The service fee is 3.25 only when MiscUtils reports it is not night, not a weekend
			// and not a national holiday; any one of those makes it 3.90.
			if (!MiscUtils.isItNight() && !MiscUtils.isItWeekEnd() && !MiscUtils.isItNationalHoliday()) detailedPayment.service = new BigDecimal("3.25"); else
				detailedPayment.service = new BigDecimal("3.90");

			// resetTotal is called after service or a supplement changes, here and in
			// onActivityResult, so the total is recomputed from the updated parts.
			detailedPayment.resetTotal();
			detailedPayment.suplement_call = new BigDecimal("0");
			detailedPayment.resetTotal();
			try {
				// A missing extra yields the default -2; the catch also leaves -2.
				detailedPayment.usersPaymentDataId = getIntent().getIntExtra("usersPaymentDataId", -2);
			} catch (Exception e)  {
				detailedPayment.usersPaymentDataId = -2;
			}

			// A dummy service overrides any id with -1, so the check below takes the cash path
			// through the flag alone.
			if (isDummyService) {
				detailedPayment.usersPaymentDataId = -1;
			}
			// Unchecked means cash in setPayMode, so the toggle is unchecked and disabled to match
			// the forced PAYMENT_TYPE_CASH; any other id defaults to app payment.
			if (isDummyService || (detailedPayment.usersPaymentDataId == 0)) {
				buttonTogglePayMode.setChecked(false);
				buttonTogglePayMode.setEnabled(false);

				detailedPayment.paymentType = DetailedPayment.PAYMENT_TYPE_CASH;
			} else
				detailedPayment.paymentType = DetailedPayment.PAYMENT_TYPE_APP;
		} else  detailedPayment = new DetailedPayment(getIntent().getExtras().getString("detailedPayment"));

		// Amounts are rounded up to two decimals before display, e.g. 3.255 shows as "3.26" and
		// 3.9 as "3.90"; toPlainString avoids exponent notation.
		totalTextView.setText(detailedPayment.total.setScale(2, RoundingMode.CEILING).toPlainString());
		serviceTextView.setText(detailedPayment.service.setScale(2, RoundingMode.CEILING).toPlainString());
		suplementsTextView.setText(detailedPayment.getSuplements().setScale(2, RoundingMode.CEILING).toPlainString());
		tipTextView.setText(detailedPayment.tip.setScale(2, RoundingMode.CEILING).toPlainString());

		// Each summary label is the string resource, a line break, the two-decimal amount, a space
		// and the currency resource.
		textViewGrandTotal.setText(getString(R.string.end_trip__total) + "\n" + detailedPayment.total.setScale(2, RoundingMode.CEILING).toPlainString() + " "
				+ getString(R.string.end_trip__currency));
		textViewServiceTotal.setText(getString(R.string.end_trip__service) + "\n" + detailedPayment.service.setScale(2, RoundingMode.CEILING).toPlainString() + " "
				+ getString(R.string.end_trip__currency));
		textViewEstrasTotal.setText(getString(R.string.end_trip__suplements) + "\n" + detailedPayment.getSuplements().setScale(2, RoundingMode.CEILING).toPlainString() + " "
				+ getString(R.string.end_trip__currency));
		textViewOthersTotal.setText(getString(R.string.end_trip__tip) + "\n" + detailedPayment.tip.setScale(2, RoundingMode.CEILING).toPlainString() + " "
				+ getString(R.string.end_trip__currency));

		// Repeats the lock for a payment rebuilt from the extra. The listener is attached only
		// afterwards, so these setChecked calls do not reach setPayMode and leave paymentType as
		// already set.
		if (isDummyService || (detailedPayment.usersPaymentDataId == 0)) {
			buttonTogglePayMode.setChecked(false);
			buttonTogglePayMode.setEnabled(false);
		}
		// After setup, every user change of the toggle rewrites detailedPayment.paymentType
		// through setPayMode.
		buttonTogglePayMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton tBtn, boolean isChecked) {
				setPayMode(tBtn, isChecked);
			}
		});

		buttonAcceptPayment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				// compareTo treats 0 and 0.00 as equal, unlike equals, so a zero total at any
				// scale shows the alert and nothing is returned.
				if (detailedPayment.total.compareTo(BigDecimal.ZERO) == 0) {
					AlertDialog.Builder alertEmptyValue = new AlertDialog.Builder(EndTripActivity.this);
					alertEmptyValue.setTitle(getApplicationContext().getResources().getString(R.string.msg_invalid_value));
					alertEmptyValue.setMessage(getApplicationContext().getResources().getString(R.string.msg_insert_correct_trip_value));
					alertEmptyValue.setPositiveButton(getApplicationContext().getResources().getString(R.string.msg_return), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							UIutils.closeDialog(dialog);
						}

					});
					alertEmptyValue.show();
				} else {
					// The button is disabled before finishing, and the payment is sent as the
					// string form of toJson() together with the echoed dummy flag.
					buttonAcceptPayment.setEnabled(false);
					Intent returnIntent = new Intent();
					returnIntent.putExtra("isDummyService", getIntent().getBooleanExtra("isDummyService", false));
					returnIntent.putExtra("detailedPayment", detailedPayment.toJson().toString());
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			}
		});
	}

	/* Define o tipo de pagamento conforme o estado do botao de pagamento. */
	public void setPayMode(CompoundButton tBtn, boolean isChecked) {
		// Checked selects app payment, unchecked selects cash; the button argument is not used.
		detailedPayment.paymentType = isChecked ? DetailedPayment.PAYMENT_TYPE_APP : DetailedPayment.PAYMENT_TYPE_CASH;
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

	/**
	 * Clique do botão voltar.
	 * 
	 * @param view
	 */
	public void onClickBack(View view) {
		Tlog.d(TAG, "onClickBack");

		// A cancel carries only the dummy flag, no payment.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("isDummyService", getIntent().getBooleanExtra("isDummyService", false));
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	/**
	 * Clique do tipo de pagamento em dinheiro.
	 * 
	 * @param view
	 */
	public void onClickPaymentTypeCash(View view) {
		Tlog.d(TAG, "onClickPaymentTypeCash");
		// Only checks the cash toggle button; detailedPayment.paymentType is left unchanged here.
		paymentTypeCashToggleButton.setChecked(true);
	}

	/**
	 * Clique no preço da corrida.
	 * 
	 * @param view
	 */
	public void onClickTotal(View view) {
		Tlog.d(TAG, "onClickTotal");

		Intent totalIntent = new Intent(this, EndTripTotalActivity.class);
		// The editor receives the current total as a rounded two-decimal string, e.g. "12.50", and
		// replies under the same TOTAL key.
		totalIntent.putExtra(TOTAL, detailedPayment.total.setScale(2, RoundingMode.CEILING).toPlainString());
		startActivityForResult(totalIntent, TOTAL_CODE);
	}

	/**
	 * Clique no preço do serviço (comissão)
	 * 
	 * @param view
	 */
	public void onClickService(View view) {
		Tlog.d(TAG, "onClickService");

		Intent serviceIntent = new Intent(this, EndTripServiceActivity.class);
		serviceIntent.putExtra(SERVICE, detailedPayment.service.setScale(2, RoundingMode.CEILING).toPlainString());
		startActivityForResult(serviceIntent, SERVICE_CODE);
	}

	/**
	 * Clique nos suplementos (chamada, bagagem, portagem, animal)
	 * 
	 * @param view
	 */
	public void onClickSuplements(View view) {
		Tlog.d(TAG, "onClickSuplements");

		Intent serviceIntent = new Intent(this, EndTripSuplementsActivity.class);
		// All four supplements travel separately, each rounded up to two decimals, and come back
		// under the same four keys.
		serviceIntent.putExtra(SUPLEMENT_CALL, detailedPayment.suplement_call.setScale(2, RoundingMode.CEILING).toPlainString());
		serviceIntent.putExtra(SUPLEMENT_LUGAGE, detailedPayment.suplement_luggage.setScale(2, RoundingMode.CEILING).toPlainString());
		serviceIntent.putExtra(SUPLEMENT_TOLL, detailedPayment.suplement_toll.setScale(2, RoundingMode.CEILING).toPlainString());
		serviceIntent.putExtra(SUPLEMENT_PET, detailedPayment.suplement_pet.setScale(2, RoundingMode.CEILING).toPlainString());
		startActivityForResult(serviceIntent, SUPLEMENTS_CODE);
	}

	/**
	 * Clique no preço da gorgeta
	 * 
	 * @param view
	 */
	public void onClickTip(View view) {
		Tlog.d(TAG, "onClickTip");

		Intent tipIntent = new Intent(this, EndTripTipActivity.class);
		tipIntent.putExtra(TIP, detailedPayment.tip.setScale(2, RoundingMode.CEILING).toPlainString());
		startActivityForResult(tipIntent, TIP_CODE);
	}

	/**
	 * Callback das Activities onClickTotal(), onClickService(), onClickSuplements() e onClickTip()
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tlog.d(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);

		// Editors return amounts as strings, so each is parsed with new BigDecimal; a non-numeric
		// reply throws NumberFormatException. A non-OK result leaves the payment untouched.
		switch (requestCode) {
		case TOTAL_CODE:
			if (resultCode == RESULT_OK) {
				// Total and tip go through their setters, while service and supplements are
				// assigned directly and then need resetTotal.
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
		// For this code only the result code matters: the reply is built from this activity's own
		// detailedPayment, as in the accept button.
		case CONFIRM_TOTAL_CODE:
			if (resultCode == RESULT_OK) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("isDummyService", getIntent().getBooleanExtra("isDummyService", false));
				returnIntent.putExtra("detailedPayment", detailedPayment.toJson().toString());
				setResult(RESULT_OK, returnIntent);

				Tlog.d(TAG, "CHEGUEI FIM OK");

				finish();
			}
			break;
		default:
			break;
		}
		// Any OK result, including the confirm case that has just called finish(), redraws all
		// eight views from detailedPayment.
		if (resultCode == RESULT_OK) {
			totalTextView.setText(detailedPayment.total.setScale(2, RoundingMode.CEILING).toPlainString());
			serviceTextView.setText(detailedPayment.service.setScale(2, RoundingMode.CEILING).toPlainString());
			suplementsTextView.setText(detailedPayment.getSuplements().setScale(2, RoundingMode.CEILING).toPlainString());
			tipTextView.setText(detailedPayment.tip.setScale(2, RoundingMode.CEILING).toPlainString());

			textViewGrandTotal.setText(getString(R.string.end_trip__total) + "\n" + detailedPayment.total.setScale(2, RoundingMode.CEILING).toPlainString() + " "
					+ getString(R.string.end_trip__currency));
			textViewServiceTotal.setText(getString(R.string.end_trip__service) + "\n"
					+ detailedPayment.service.setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency));
			textViewEstrasTotal.setText(getString(R.string.end_trip__suplements) + "\n"
					+ detailedPayment.getSuplements().setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency));
			textViewOthersTotal.setText(getString(R.string.end_trip__tip) + "\n"
					+ detailedPayment.tip.setScale(2, RoundingMode.CEILING).toPlainString() + " " + getString(R.string.end_trip__currency));
		}
	}

	public void onClickRefuse(View view) {
		onClickBack(null);
	}

	public void onClickOk(View view) {
		// Shows a fixed "return" toast before the same zero-total check and result path as the
		// accept button.
		UIutils.showToast(this, "return", 0);

		if (detailedPayment != null) {
			if (detailedPayment.total.compareTo(BigDecimal.ZERO) == 0) {
				AlertDialog.Builder alertEmptyValue = new AlertDialog.Builder(EndTripActivity.this);
				alertEmptyValue.setTitle(getApplicationContext().getResources().getString(R.string.msg_invalid_value));
				alertEmptyValue.setMessage(getApplicationContext().getResources().getString(R.string.msg_insert_correct_trip_value));
				alertEmptyValue.setPositiveButton(getApplicationContext().getResources().getString(R.string.msg_return), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						UIutils.closeDialog(dialog);
					}
				});
				alertEmptyValue.show();
			} else {
				buttonAcceptPayment.setEnabled(false);
				Intent returnIntent = new Intent();
				returnIntent.putExtra("isDummyService", getIntent().getBooleanExtra("isDummyService", false));
				returnIntent.putExtra("detailedPayment", detailedPayment.toJson().toString());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
	}

	/**
	 * Click no botao back do aparelho.
	 */
	@Override
	public void onBackPressed() {
		// onClickBack sets RESULT_CANCELED with the dummy flag and finishes before the default
		// back handling runs.
		onClickBack(null);
		super.onBackPressed();
	}

	/**
	 * Overridden with an empty body, so no superclass logic runs when the window attaches.
	 */
	@Override
	public void onAttachedToWindow() {

	}

	@Override
	public void onStart() {
		super.onStart();
		// The EasyTracker activityStart here is paired with activityStop in onStop for activity
		// tracking.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
