package com.galreFen.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.galreFen.driver.util.MiscUtils;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs: fare screens, payment by cash or app, driver cancels a payment, rating, street pickup. */
public class FareTest extends AppTest {

	private JSONObject payment() {
		return server.payments.values().iterator().next();
	}

	@Test
	public void cashPaymentFinishesTheTripAndTheRatingFreesTheDriver() throws Exception {
		EndTripActivity fare = endTrip();
		String service = MiscUtils.isItNight() || MiscUtils.isItWeekEnd() ? "3.90" : "3.25";
		assertEquals(service, text(fare, R.id.end_trip__total__value));
		((ToggleButton) fare.findViewById(R.id.end_trip_payment_mode)).setChecked(false);
		fare.findViewById(R.id.end_trip_buttonAcceptPayment).performClick();
		RatingActivity rating = phone.waitFor(RatingActivity.class, 20000);
		assertNotNull(phone.screen(), rating);
		JSONObject request = server.serviceRequests.values().iterator().next();
		assertEquals("FINISHED_SERVICE", request.getString("status"));
		assertEquals("CASH", payment().getString("method"));
		assertEquals(service, new java.math.BigDecimal(payment().getString("amount")).setScale(2).toPlainString());

		rating.findViewById(R.id.hand_up).performClick();
		((android.widget.EditText) rating.findViewById(R.id.comment)).setText("Simpática");
		rating.findViewById(R.id.sendButton).performClick();
		phone.runUntil(() -> !server.ratings.isEmpty() && vehicleStatus().equals("FREE_MOVING"), 10000);
		assertEquals("1", server.ratings.get(0).getJSONObject("detail").getString("value"));
		assertEquals("Simpática", server.ratings.get(0).getJSONObject("detail").getString("text"));
		assertEquals("FREE_MOVING", vehicleStatus());
	}
}
