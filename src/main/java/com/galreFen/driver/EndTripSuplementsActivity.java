/*
 * Lets the driver turn four trip supplements on or off (call, luggage, toll, pet) and returns
 * their amounts as an activity result. Each amount lives in a BigDecimal field where zero means
 * off. onCreate seeds the fields from intent extras, and each change keeps the toggle state, the
 * label color (gray off, yellow on), the value text and the summed total in step. Call, luggage
 * and pet flip between zero and a fixed default. The toll amount is entered in
 * EndTripSuplementsTollActivity, which is started with TOLL_CODE and read back in
 * onActivityResult. onClickOk returns all four amounts under the keys they were read from.
 */
package com.galreFen.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.galreFen.driver.util.Tlog;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class EndTripSuplementsActivity extends Activity {

	public static final String TAG = "EndTripSuplementsActivity";

	public SharedPreferences sharedPreferences = null;

	/**
	 * Extra keys used both to read the starting amounts in onCreate and to return them in
	 * onClickOk.
	 */
	public static final String SUPLEMENT_CALL = "SUPLEMENT_CALL";
	public static final String SUPLEMENT_LUGAGE = "SUPLEMENT_LUGAGE";
	public static final String SUPLEMENT_TOLL = "SUPLEMENT_TOLL";
	public static final String SUPLEMENT_PET = "SUPLEMENT_PET";

	/**
	 * Amounts a click switches on for call, luggage and pet; toll has no such switch because its
	 * amount comes from the toll screen.
	 */
	public static final String SUPLEMENT_CALL_DEFAULT_VALUE = "0.80";
	public static final String SUPLEMENT_LUGGAGE_DEFAULT_VALUE = "1.60";
	public static final String SUPLEMENT_TOLL_DEFAULT_VALUE = "0.00";
	public static final String SUPLEMENT_PET_DEFAULT_VALUE = "1.60";

	/**
	 * Request code matched in onActivityResult to recognise the toll screen's reply.
	 */
	private static final int TOLL_CODE = 1;

	private TextView suplementTotalTextView = null;

	private ToggleButton suplementCallToggleButton = null;
	private TextView suplementCallTextView = null;

	private ToggleButton suplementLuggageToggleButton = null;
	private TextView suplementLuggageTextView = null;

	private ToggleButton suplementTollToggleButton = null;
	private TextView suplementTollTextView = null;

	private ToggleButton suplementPetToggleButton = null;
	private TextView suplementPetTextView = null;

	/**
	 * Label views that join a caption, a newline, the amount and the currency string; their color
	 * marks each supplement on or off.
	 */
	private TextView end_trip_textViewSupCall = null;
	private TextView end_trip_textViewSupLuggadge = null;
	private TextView end_trip_textViewSupTolls = null;
	private TextView end_trip_textViewSupAnimals = null;
	private TextView end_trip_textViewGrandTotal = null;

	/**
	 * Current amounts; zero means the supplement is off, and any other value means on. The total
	 * is recomputed as their sum on each change rather than stored.
	 */
	public BigDecimal suplement_call = new BigDecimal("0");
	public BigDecimal suplement_luggage = new BigDecimal("0");
	public BigDecimal suplement_toll = new BigDecimal("0");
	public BigDecimal suplement_pet = new BigDecimal("0");

	@Override
	public void onAttachedToWindow() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.end_trip__suplements);

		suplement_call = new BigDecimal("0");

		// Keeps the display awake while this screen is showing.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		end_trip_textViewSupCall = (TextView) findViewById(R.id.end_trip_textViewSupCall);
		end_trip_textViewSupLuggadge = (TextView) findViewById(R.id.end_trip_textViewSupLuggadge);
		end_trip_textViewSupTolls = (TextView) findViewById(R.id.end_trip_textViewSupTolls);
		end_trip_textViewSupAnimals = (TextView) findViewById(R.id.end_trip_textViewSupAnimals);
		end_trip_textViewGrandTotal = (TextView) findViewById(R.id.end_trip_textViewGrandTotal);

		suplementTotalTextView = (TextView) findViewById(R.id.end_trip__suplements__total__value);

		suplementCallToggleButton = (ToggleButton) findViewById(R.id.end_trip__suplements__call__toggle);
		suplementCallTextView = (TextView) findViewById(R.id.end_trip__suplements__call__value);

		suplementLuggageToggleButton = (ToggleButton) findViewById(R.id.end_trip__suplements__luggage__toggle);
		suplementLuggageTextView = (TextView) findViewById(R.id.end_trip__suplements__luggage__value);

		suplementTollToggleButton = (ToggleButton) findViewById(R.id.end_trip__suplements__toll__toggle);
		suplementTollTextView = (TextView) findViewById(R.id.end_trip__suplements__toll__value);

		suplementPetToggleButton = (ToggleButton) findViewById(R.id.end_trip__suplements__pet__toggle);
		suplementPetTextView = (TextView) findViewById(R.id.end_trip__suplements__pet__value);

		// CALL

		try {
			// A missing extra or text that is not a number makes the constructor throw, which
			// starts this supplement at zero and off.
			suplement_call = new BigDecimal(getIntent().getStringExtra(SUPLEMENT_CALL));
		} catch (Exception e) {
			suplement_call = new BigDecimal("0");
		}

		// Toggle and color follow the amount, not a separate flag, so any non-zero extra, even one
		// that differs from the default, shows as on.
		if (suplement_call.compareTo(new BigDecimal("0")) == 0) {
			suplementCallToggleButton.setChecked(false);
			end_trip_textViewSupCall.setTextColor(getResources().getColor(R.color.t_gray));
		} else {
			suplementCallToggleButton.setChecked(true);
			end_trip_textViewSupCall.setTextColor(getResources().getColor(R.color.t_yellow));
		}
		// The two views show the same amount differently. The value view rounds up to two decimals
		// and is empty at zero, while the label uses the BigDecimal's own toString. An extra of
		// "1.6" therefore shows "1.60" in one and "1.6" in the other, and zero shows as "0" in the
		// label.
		suplementCallTextView.setText(suplement_call.compareTo(new BigDecimal("0")) == 0 ? "" : suplement_call.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textViewSupCall.setText(getString(R.string.end_trip__suplements__call) + "\n" + suplement_call + " " + getString(R.string.end_trip__currency));

		// LUGGAGE

		try {
			suplement_luggage = new BigDecimal(getIntent().getStringExtra(SUPLEMENT_LUGAGE));
		} catch (Exception e) {
			suplement_luggage = new BigDecimal("0");
		}

		if (suplement_luggage.compareTo(new BigDecimal("0")) == 0) {
			suplementLuggageToggleButton.setChecked(false);
			end_trip_textViewSupLuggadge.setTextColor(getResources().getColor(R.color.t_gray));
		} else {
			suplementLuggageToggleButton.setChecked(true);
			end_trip_textViewSupLuggadge.setTextColor(getResources().getColor(R.color.t_yellow));
		}
		suplementLuggageTextView.setText(suplement_luggage.compareTo(new BigDecimal("0")) == 0 ? "" : suplement_luggage.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textViewSupLuggadge.setText(getString(R.string.end_trip__suplements__luggage) + "\n" + suplement_luggage + " " + getString(R.string.end_trip__currency));

		// TOLL

		try {
			suplement_toll = new BigDecimal(getIntent().getStringExtra(SUPLEMENT_TOLL));
		} catch (Exception e) {
			suplement_toll = new BigDecimal("0");
		}

		if (suplement_toll.compareTo(new BigDecimal("0")) == 0) {
			suplementTollToggleButton.setChecked(false);
			end_trip_textViewSupTolls.setTextColor(getResources().getColor(R.color.t_gray));
		} else {
			suplementTollToggleButton.setChecked(true);
			end_trip_textViewSupTolls.setTextColor(getResources().getColor(R.color.t_yellow));
		}
		suplementTollTextView.setText(suplement_toll.compareTo(new BigDecimal("0")) == 0 ? "" : suplement_toll.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textViewSupTolls.setText(getString(R.string.end_trip__suplements__toll) + "\n" + suplement_toll + " " + getString(R.string.end_trip__currency));

		// PET

		try {
			suplement_pet = new BigDecimal(getIntent().getStringExtra(SUPLEMENT_PET));
		} catch (Exception e) {
			suplement_pet = new BigDecimal("0");
		}

		if (suplement_pet.compareTo(new BigDecimal("0")) == 0) {
			suplementPetToggleButton.setChecked(false);
			end_trip_textViewSupAnimals.setTextColor(getResources().getColor(R.color.t_gray));
		} else {
			suplementPetToggleButton.setChecked(true);
			end_trip_textViewSupAnimals.setTextColor(getResources().getColor(R.color.t_yellow));
		}
		suplementPetTextView.setText(suplement_pet.compareTo(new BigDecimal("0")) == 0 ? "" : suplement_pet.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textViewSupAnimals.setText(getString(R.string.end_trip__suplements__pet) + "\n" + suplement_pet + " " + getString(R.string.end_trip__currency));

		// TOTAL

		BigDecimal suplementTotal = suplement_call.add(suplement_luggage).add(suplement_toll).add(suplement_pet);
		suplementTotalTextView.setText(suplementTotal.compareTo(new BigDecimal("0")) == 0 ? "" : suplementTotal.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textViewGrandTotal.setText(getString(R.string.end_trip__suplements) + "\n" + suplementTotal + " " + getString(R.string.end_trip__currency));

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
		// Cancels with no data, discarding every change made on this screen.
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	public void onClickCall(View view) {
		// The flip is decided by the amount: zero becomes 0.80 and on, anything else becomes zero
		// and off. An incoming 1.00 therefore turns off on the first click and returns as 0.80 on
		// the second.
		if (suplement_call.compareTo(new BigDecimal("0")) == 0) {
			suplement_call = new BigDecimal(SUPLEMENT_CALL_DEFAULT_VALUE);
			suplementCallToggleButton.setChecked(true);
			end_trip_textViewSupCall.setTextColor(getResources().getColor(R.color.t_yellow));
		} else {
			suplement_call = new BigDecimal("0");
			suplementCallToggleButton.setChecked(false);
			end_trip_textViewSupCall.setTextColor(getResources().getColor(R.color.t_gray));
		}
		end_trip_textViewSupCall.setText(getString(R.string.end_trip__suplements__call) + "\n" + suplement_call + " " + getString(R.string.end_trip__currency));
		suplementCallTextView.setText(suplement_call.compareTo(new BigDecimal("0")) == 0 ? "" : suplement_call.setScale(2, RoundingMode.CEILING).toPlainString());
		// The total is rebuilt from all four fields after the change so that the grand total label
		// matches.
		BigDecimal suplementTotal = suplement_call.add(suplement_luggage).add(suplement_toll).add(suplement_pet);
		suplementTotalTextView.setText(suplementTotal.compareTo(new BigDecimal("0")) == 0 ? "" : suplementTotal.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textViewGrandTotal.setText(getString(R.string.end_trip__suplements) + "\n" + suplementTotal + " " + getString(R.string.end_trip__currency));

	}

	public void onClickLuggage(View view) {
		// Same flip as onClickCall, with 1.60 as the default.
		if (suplement_luggage.compareTo(new BigDecimal("0")) == 0) {
			suplement_luggage = new BigDecimal(SUPLEMENT_LUGGAGE_DEFAULT_VALUE);
			suplementLuggageToggleButton.setChecked(true);
			end_trip_textViewSupLuggadge.setTextColor(getResources().getColor(R.color.t_yellow));
		} else {
			suplement_luggage = new BigDecimal("0");
			suplementLuggageToggleButton.setChecked(false);
			end_trip_textViewSupLuggadge.setTextColor(getResources().getColor(R.color.t_gray));
		}
		suplementLuggageTextView.setText(suplement_luggage.compareTo(new BigDecimal("0")) == 0 ? "" : suplement_luggage.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textViewSupLuggadge.setText(getString(R.string.end_trip__suplements__luggage) + "\n" + suplement_luggage + " " + getString(R.string.end_trip__currency));
		BigDecimal suplementTotal = suplement_call.add(suplement_luggage).add(suplement_toll).add(suplement_pet);
		suplementTotalTextView.setText(suplementTotal.compareTo(new BigDecimal("0")) == 0 ? "" : suplementTotal.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textViewGrandTotal.setText(getString(R.string.end_trip__suplements) + "\n" + suplementTotal + " " + getString(R.string.end_trip__currency));

	}

	public void onClickToll(View view) {
		Tlog.d(TAG, "onClickToll");
		Tlog.d(TAG, "suplementTollToggleButton=" + suplementTollToggleButton.isChecked());
		// Any view other than the toggle, such as the row or the value, switches the toggle on and
		// opens the toll screen. After that first check the second condition holds, so the screen
		// opens on each such click.
		if (view.getId() != suplementTollToggleButton.getId()) { // clicked view is not the toggle
			if (!suplementTollToggleButton.isChecked()) {
				suplementTollToggleButton.setChecked(true);
			}
			if (suplementTollToggleButton.isChecked()) {
				Intent tipIntent = new Intent(this, EndTripSuplementsTollActivity.class);
				tipIntent.putExtra(SUPLEMENT_TOLL, suplement_toll.setScale(2, RoundingMode.CEILING).toPlainString());
				startActivityForResult(tipIntent, TOLL_CODE);
			}
		} else { // the toggle itself
			// A ToggleButton flips its checked state before its click handler runs, so this reads
			// the new state. Turned off clears the toll and refreshes the views; turned on opens
			// the toll screen seeded with the current amount.
			if (!suplementTollToggleButton.isChecked()) {
				suplement_toll = new BigDecimal("0");
				suplementTollTextView.setText(suplement_toll.compareTo(new BigDecimal("0")) == 0 ? "" : suplement_toll.setScale(2, RoundingMode.CEILING).toPlainString());
				end_trip_textViewSupTolls.setTextColor(getResources().getColor(R.color.t_gray));
				// After clearing, the label still lists the toll with the raw amount "0" while the
				// value view is emptied.
				end_trip_textViewSupTolls.setText(getString(R.string.end_trip__suplements__toll) + "\n" + suplement_toll + " " + getString(R.string.end_trip__currency));
				BigDecimal suplementTotal = suplement_call.add(suplement_luggage).add(suplement_toll).add(suplement_pet);
				suplementTotalTextView.setText(suplementTotal.compareTo(new BigDecimal("0")) == 0 ? "" : suplementTotal.setScale(2, RoundingMode.CEILING).toPlainString());
				end_trip_textViewGrandTotal.setText(getString(R.string.end_trip__suplements) + "\n" + suplementTotal + " " + getString(R.string.end_trip__currency));
			} else {
				Intent tipIntent = new Intent(this, EndTripSuplementsTollActivity.class);
				// The current toll is passed rounded up to two decimals. If that screen is
				// cancelled, onActivityResult changes nothing, so the toggle stays checked with
				// the old amount.
				tipIntent.putExtra(SUPLEMENT_TOLL, suplement_toll.setScale(2, RoundingMode.CEILING).toPlainString());
				startActivityForResult(tipIntent, TOLL_CODE);
			}
		}
	}

	public void onClickPet(View view) {
		// Same flip as onClickCall, with 1.60 as the default.
		if (suplement_pet.compareTo(new BigDecimal("0")) == 0) {
			suplement_pet = new BigDecimal(SUPLEMENT_PET_DEFAULT_VALUE);
			suplementPetToggleButton.setChecked(true);
			end_trip_textViewSupAnimals.setTextColor(getResources().getColor(R.color.t_yellow));
		} else {
			suplement_pet = new BigDecimal("0");
			suplementPetToggleButton.setChecked(false);
			end_trip_textViewSupAnimals.setTextColor(getResources().getColor(R.color.t_gray));
		}
		suplementPetTextView.setText(suplement_pet.compareTo(new BigDecimal("0")) == 0 ? "" : suplement_pet.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textViewSupAnimals.setText(getString(R.string.end_trip__suplements__pet) + "\n" + suplement_pet + " " + getString(R.string.end_trip__currency));
		BigDecimal suplementTotal = suplement_call.add(suplement_luggage).add(suplement_toll).add(suplement_pet);
		suplementTotalTextView.setText(suplementTotal.compareTo(new BigDecimal("0")) == 0 ? "" : suplementTotal.setScale(2, RoundingMode.CEILING).toPlainString());
		end_trip_textViewGrandTotal.setText(getString(R.string.end_trip__suplements) + "\n" + suplementTotal + " " + getString(R.string.end_trip__currency));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tlog.d(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
		// Only TOLL_CODE is handled here; other request codes go straight to the total refresh
		// below.
		switch (requestCode) {
		case TOLL_CODE:
			if (resultCode == RESULT_OK) {
				// The returned toll replaces the field. Zero unchecks the toggle and grays the
				// label, while a non-zero amount only sets the color, because both click paths
				// that open the toll screen have already checked the toggle.
				suplement_toll = new BigDecimal(data.getStringExtra(SUPLEMENT_TOLL));
				suplementTollTextView.setText(suplement_toll.compareTo(new BigDecimal("0")) == 0 ? "" : suplement_toll.setScale(2, RoundingMode.CEILING).toPlainString());
				if (suplement_toll.compareTo(new BigDecimal("0")) == 0) {
					suplementTollToggleButton.setChecked(false);
					end_trip_textViewSupTolls.setTextColor(getResources().getColor(R.color.t_gray));
				} else {
					end_trip_textViewSupTolls.setTextColor(getResources().getColor(R.color.t_yellow));
				}
				end_trip_textViewSupTolls.setText(getString(R.string.end_trip__suplements__toll) + "\n" + suplement_toll + " " + getString(R.string.end_trip__currency));

			}
			break;
		}
		// Runs for any request code that returns RESULT_OK, so the total is refreshed after each
		// accepted result; a cancelled result leaves every view unchanged.
		if (resultCode == RESULT_OK) {
			BigDecimal suplementTotal = suplement_call.add(suplement_luggage).add(suplement_toll).add(suplement_pet);
			suplementTotalTextView.setText(suplementTotal.compareTo(new BigDecimal("0")) == 0 ? "" : suplementTotal.setScale(2, RoundingMode.CEILING).toPlainString());
			end_trip_textViewGrandTotal.setText(getString(R.string.end_trip__suplements) + "\n" + suplementTotal + " " + getString(R.string.end_trip__currency));
		}

	}

	public void onClickOk(View view) {
		Intent returnIntent = new Intent();
		// Each amount is rounded up to two decimals, so values leave as strings such as "0.80" or
		// "0.00", and a supplement that is off is sent as zero rather than left out.
		returnIntent.putExtra(SUPLEMENT_CALL, suplement_call.setScale(2, RoundingMode.CEILING).toPlainString());
		returnIntent.putExtra(SUPLEMENT_LUGAGE, suplement_luggage.setScale(2, RoundingMode.CEILING).toPlainString());
		returnIntent.putExtra(SUPLEMENT_TOLL, suplement_toll.setScale(2, RoundingMode.CEILING).toPlainString());
		returnIntent.putExtra(SUPLEMENT_PET, suplement_pet.setScale(2, RoundingMode.CEILING).toPlainString());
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
