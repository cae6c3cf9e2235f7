/*
 * Covers the end of a trip: the fare screen and its sub-screens, payment by cash or through the
 * app, a driver cancelling a payment, the rating, and street pickups. The full flows start from
 * AppTest's endTrip or a street pickup, and they check the server's payments, service requests,
 * ratings and passenger queue. The arithmetic tests use fareScreen, which opens the fare screen
 * directly with fixed extras and needs no trip. Those tests open each sub-screen with open, change
 * values through its click handlers, and compare the two-decimal texts on screen.
 */
package com.galreFen.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.galreFen.driver.util.MiscUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs: fare screens, payment by cash or app, driver cancels a payment, rating, street pickup. */
public class FareTest extends AppTest {

	/** The last payment made. */
	private JSONObject payment() throws Exception {
		// The payments map gives no useful order, so the entry with the highest users_payment_id
		// is taken as the latest. For example, ids 5 and 6 yield 6, and no payments yields null.
		JSONObject last = null;
		for (JSONObject p : server.payments.values())
			if (last == null || p.getInt("users_payment_id") > last.getInt("users_payment_id"))
				last = p;
		return last;
	}

	@Test
	public void cashPaymentFinishesTheTripAndTheRatingFreesTheDriver() throws Exception {
		EndTripActivity fare = endTrip();
		// The expected service fare depends on the clock: 3.90 at night or at the weekend, 3.25
		// otherwise.
		String service = MiscUtils.isItNight() || MiscUtils.isItWeekEnd() ? "3.90" : "3.25";
		assertEquals(service, text(fare, R.id.end_trip__total__value));
		((ToggleButton) fare.findViewById(R.id.end_trip_payment_mode)).setChecked(false);
		// With the mode toggle unchecked, accepting records a CASH payment.
		fare.findViewById(R.id.end_trip_buttonAcceptPayment).performClick();
		RatingActivity rating = phone.waitFor(RatingActivity.class, 20000);
		assertNotNull(phone.screen(), rating);
		JSONObject request = server.serviceRequests.values().iterator().next();
		assertEquals("FINISHED_SERVICE", request.getString("status"));
		assertEquals("CASH", payment().getString("method"));
		// setScale(2) without a rounding mode throws if the amount has more than two non-zero
		// decimals, so the amount must already be exact to the cent.
		assertEquals(service, new java.math.BigDecimal(payment().getString("amount")).setScale(2).toPlainString());

		// The thumb-up choice is stored as rating value "1".
		rating.findViewById(R.id.hand_up).performClick();
		((android.widget.EditText) rating.findViewById(R.id.comment)).setText("Simpática");
		rating.findViewById(R.id.sendButton).performClick();
		// Sending the rating must both store it and free the taxi, so the wait covers both.
		phone.runUntil(() -> !server.ratings.isEmpty() && vehicleStatus().equals("FREE_MOVING"), 10000);
		assertEquals("1", server.ratings.get(0).getJSONObject("detail").getString("value"));
		assertEquals("Simpática", server.ratings.get(0).getJSONObject("detail").getString("text"));
		assertEquals("FREE_MOVING", vehicleStatus());
	}

	/** The passenger answers through the stand-in; the driver's next ping brings the answer. */
	private void passengerSends(String type, String data) throws Exception {
		// Puts a passenger message for driver 1001 on the server. Its detail carries the type, the
		// data, a refusal reason and the id of the latest payment.
		server.handle("mq/send/", new JSONObject().put("fields", new JSONObject().put("context", "MESSAGE").put("sourceuda", "2001")
				.put("targetuda", "1001").put("detail", new JSONObject().put("type", type).put("data", data).put("reason", "Cartão recusado")
						.put("userspaymentid", payment().getString("users_payment_id")))));
		// lat is shared with propose and only grows: each call moves another 0.006 degrees (about
		// 670 m), past the 500 m that makes the service ping and fetch the message.
		lat += 0.006;
		phone.moveTo(lat, Phone.LON);
	}

	@Test
	public void backReturnsToTheTripAndPaymentByAppIsRefusedThenConfirmedByThePassenger() throws Exception {
		EndTripActivity fare = endTrip();
		// Back from the fare screen must return the taxi to the trip instead of ending it.
		fare.onBackPressed();
		phone.runUntil(() -> vehicleStatus().equals("BUSY_ONTRIP"), 10000);
		assertEquals("BUSY_ONTRIP", vehicleStatus());

		home.findViewById(R.id.textView_taxi_status).performClick();
		fare = phone.waitFor(EndTripActivity.class, 10000);
		// fare is reassigned later, so a final copy is needed for the lambda.
		EndTripActivity first = fare;
		EndTripTipActivity tip = open(() -> first.onClickTip(null), EndTripTipActivity.class);
		tip.onClickMore1(null);
		tip.onClickOk(null);
		phone.run(300);
		String total = text(fare, R.id.end_trip__total__value);
		fare.findViewById(R.id.end_trip_buttonAcceptPayment).performClick();
		// paxNotices throws a checked exception, so the condition catches it and answers false to
		// keep polling.
		phone.runUntil(() -> { try { return paxNotices().contains("clientConfirmPay"); } catch (Exception e) { return false; } }, 15000);
		// The toggle is left at its default here, and that default pays through the app.
		assertEquals("APP", payment().getString("method"));

		passengerSends("COMMAND", "confirmPayFalse");
		// The refusal reason sent with confirmPayFalse is what the alert shows.
		waitForAlert("Cartão recusado", 15000).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		EndTripActivity retry = phone.waitFor(EndTripActivity.class, 10000);
		// A new fare screen instance shows the screen was reopened, and it must carry over the
		// total that includes the tip.
		assertTrue(retry != first);
		assertEquals(total, text(retry, R.id.end_trip__total__value));

		retry.findViewById(R.id.end_trip_buttonAcceptPayment).performClick();
		// The retry creates a second payment record instead of reusing the refused one.
		phone.runUntil(() -> server.payments.size() == 2, 15000);
		passengerSends("COMMAND", "confirmPayTrue");
		RatingActivity rating = phone.waitFor(RatingActivity.class, 20000);
		assertNotNull(phone.screen(), rating);
		assertEquals("FINISHED_SERVICE", server.serviceRequests.values().iterator().next().getString("status"));

		// Back with a comment and no thumb asks to confirm, and the screen waits for the answer.
		((EditText) rating.findViewById(R.id.comment)).setText("Rápido");
		rating.onBackPressed();
		// A comment with no thumb makes back ask for confirmation, and the screen must not finish
		// while it waits.
		android.app.AlertDialog confirm = waitForAlert(str(R.string.msg_missing_rating), 3000);
		assertTrue(!rating.isFinishing());
		confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		phone.runUntil(() -> vehicleStatus().equals("FREE_MOVING"), 10000);
		assertEquals("FREE_MOVING", vehicleStatus());
		// Once the screen is gone, its automatic send 100 s on does not run on it.
		for (org.robolectric.android.controller.ActivityController<?> c : phone.activities)
			if (c.get() == rating)
				c.pause().stop().destroy();
		// Idles 101 s, past the rating screen's 100 s automatic send, after that screen has been
		// destroyed.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(101));
		assertTrue(alertText(), !alertText().contains(str(R.string.msg_missing_rating)));
	}

	@Test
	public void driverCancelsAPaymentAndThePassengerAcknowledges() throws Exception {
		EndTripActivity fare = endTrip();
		fare.findViewById(R.id.end_trip_buttonAcceptPayment).performClick();
		// Waits for the payment and for the home screen's waiting dialog, found by its tag.
		phone.runUntil(() -> !server.payments.isEmpty() && home.getFragmentManager().findFragmentByTag("payRequestDialog") != null, 15000);
		android.app.DialogFragment waiting = (android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("payRequestDialog");
		waiting.getDialog().findViewById(R.id.buttonCancel).performClick();
		// Cancelling must mark the payment DRIVER_CANCELED on the server and notify the passenger.
		phone.runUntil(() -> { try { return "DRIVER_CANCELED".equals(payment().optString("driver_cancel_status")); } catch (Exception e) { return false; } }, 10000);
		phone.runUntil(() -> { try { return paxNotices().contains("driverCancelPayment"); } catch (Exception e) { return false; } }, 10000);
		// Writing PAX_ACK straight to the payment plays the passenger's acknowledgement.
		server.handle("users/payment/manage/", new JSONObject().put("query", new JSONObject().put("id", payment().getString("users_payment_id")))
				.put("fields", new JSONObject().put("driver_cancel_status", "PAX_ACK")));
		android.app.DialogFragment cancelling = (android.app.DialogFragment) home.getFragmentManager().findFragmentByTag("driverCancelDialog");
		// The cancelling dialog keeps polling until it sees the acknowledgement and shows the
		// success text.
		phone.runUntil(() -> text(cancelling.getDialog().findViewById(R.id.textViewDialogText)).contains("cancelado com sucesso"), 15000);
		assertEquals("O pedido de pagamento foi cancelado com sucesso.", text(cancelling.getDialog().findViewById(R.id.textViewDialogText)));
	}

	/** The fare screen as the home screen opens it at the end of a trip. */
	private EndTripActivity fareScreen() {
		// Opens the fare screen with fixed extras and no trip behind it. Tests read the service
		// value from fare.detailedPayment instead of assuming it.
		phone.start(new Intent(phone.app, EndTripActivity.class).putExtra("usersPaymentDataId", -2)
				.putExtra("isDummyService", false).putExtra("detailedPayment", "undetermined"));
		// top() is the screen just started, which must be the fare screen.
		return (EndTripActivity) phone.top();
	}

	private <T extends Activity> T open(Runnable click, Class<T> screen) {
		click.run();
		// Waits up to 5 s for the screen the click starts, and asserts it opened so later steps
		// never run on null.
		T opened = phone.waitFor(screen, 5000);
		assertNotNull(phone.screen(), opened);
		return opened;
	}

	private void type(Activity a, int id, String value) {
		EditText field = a.findViewById(id);
		field.setText(value);
		// Sends Done from the keyboard so the screen takes the typed value, as it would when the
		// driver confirms it.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	private String money(BigDecimal value) {
		// Rounds up to cents. For example, 13 minus 3.25 gives "9.75"; rounding up only changes
		// values that have more than two decimals.
		return value.setScale(2, RoundingMode.CEILING).toPlainString();
	}

	@Test
	public void totalRoundsUpToAHalfOrAWholeEuroAndMovesTheTip() throws Exception {
		EndTripActivity fare = fareScreen();
		BigDecimal service = fare.detailedPayment.service;
		EndTripTotalActivity total = open(() -> fare.onClickTotal(null), EndTripTotalActivity.class);
		type(total, R.id.end_trip__total__value, "12.70");
		// At 12.70 the half-euro option is hidden, since rounding up to 12.50 would lower the
		// total.
		assertEquals(View.INVISIBLE, total.findViewById(R.id.end_trip__total__round_half).getVisibility());
		assertEquals(View.INVISIBLE, total.findViewById(R.id.end_trip_textViewTotalRoundHalf).getVisibility());
		total.onClickRoundFull(null);
		total.onClickOk(null);
		phone.run(300);
		assertEquals("13.00", text(fare, R.id.end_trip__total__value));
		// The rounded total keeps the service unchanged and moves the difference into the tip,
		// here 13 minus the service.
		assertEquals(money(new BigDecimal("13").subtract(service)), text(fare, R.id.end_trip__tip__value));

		EndTripTotalActivity again = open(() -> fare.onClickTotal(null), EndTripTotalActivity.class);
		type(again, R.id.end_trip__total__value, "12.30");
		// At 12.30 the half-euro option shows, and picking it gives 12.50, with the tip again
		// taking up the difference.
		assertEquals(View.VISIBLE, again.findViewById(R.id.end_trip__total__round_half).getVisibility());
		again.onClickRoundHalf(null);
		again.onClickOk(null);
		phone.run(300);
		assertEquals("12.50", text(fare, R.id.end_trip__total__value));
		assertEquals(money(new BigDecimal("12.5").subtract(service)), text(fare, R.id.end_trip__tip__value));
	}

	@Test
	public void serviceAndTipStepAndNeverGoBelowZeroAndTheTotalFollows() throws Exception {
		EndTripActivity fare = fareScreen();
		EndTripServiceActivity service = open(() -> fare.onClickService(null), EndTripServiceActivity.class);
		for (int i = 0; i < 5; i++)
			service.onClickLess1(null);
		// Five steps down from the opening service stop at 0.00 instead of going negative.
		assertEquals("0.00", text(service, R.id.end_trip__service__value));
		service.onClickMore01(null);
		service.onClickMore1(null);
		service.onClickOk(null);
		phone.run(300);
		// From 0.00, one step up of 0.05 and one of 1.00 give 1.05.
		assertEquals("1.05", text(fare, R.id.end_trip__service__value));

		EndTripTipActivity tip = open(() -> fare.onClickTip(null), EndTripTipActivity.class);
		tip.onClickMore1(null);
		tip.onClickLess01(null);
		// The tip starts at zero: 1.00 up, then 0.05 down, gives 0.95.
		assertEquals("0.95", text(tip, R.id.end_trip__tip__value));
		tip.onClickLess1(null);
		// Another full step down floors at 0.00 instead of reaching -0.05.
		assertEquals("0.00", text(tip, R.id.end_trip__tip__value));
		tip.onClickMore01(null);
		tip.onClickMore01(null);
		tip.onClickOk(null);
		phone.run(300);
		assertEquals("0.10", text(fare, R.id.end_trip__tip__value));
		// The total is the service plus the tip with no supplements, 1.05 + 0.10 = 1.15.
		assertEquals("1.15", text(fare, R.id.end_trip__total__value));
	}

	@Test
	public void supplementsToggleTheirAmountsAndTheTollIsTypedOnItsOwnScreen() throws Exception {
		EndTripActivity fare = fareScreen();
		BigDecimal service = fare.detailedPayment.service;
		EndTripSuplementsActivity sup = open(() -> fare.onClickSuplements(null), EndTripSuplementsActivity.class);
		sup.onClickCall(null);
		sup.onClickLuggage(null);
		sup.onClickPet(null);
		sup.onClickPet(null);
		// The pet toggle is pressed twice, switching it off again, so only the call and luggage
		// amounts make up the 2.40.
		assertEquals("2.40", text(sup, R.id.end_trip__suplements__total__value));

		View tollRow = sup.findViewById(R.id.end_trip_textViewSupTolls);
		EndTripSuplementsTollActivity toll = open(tollRow::performClick, EndTripSuplementsTollActivity.class);
		toll.onClickMore1(null);
		toll.onClickMore1(null);
		toll.onClickLess01(null);
		toll.onClickOk(null);
		phone.run(300);
		// The toll is 1.00 + 1.00 - 0.05 = 1.95, and it adds to the 2.40 to give 4.35.
		assertEquals("4.35", text(sup, R.id.end_trip__suplements__total__value));
		// Switching the toll off clears it and its label.
		sup.findViewById(R.id.end_trip__suplements__toll__toggle).performClick();
		assertEquals("2.40", text(sup, R.id.end_trip__suplements__total__value));
		assertEquals(str(R.string.end_trip__suplements__toll) + "\n0 " + str(R.string.end_trip__currency), text(sup, R.id.end_trip_textViewSupTolls));

		sup.onClickOk(null);
		phone.run(300);
		assertEquals("2.40", text(fare, R.id.end_trip__suplements__value));
		// The fare total becomes the service plus the 2.40 of supplements.
		assertEquals(money(service.add(new BigDecimal("2.40"))), text(fare, R.id.end_trip__total__value));
	}

	@Test
	public void zeroTotalIsRefused() throws Exception {
		EndTripActivity fare = fareScreen();
		EndTripTotalActivity total = open(() -> fare.onClickTotal(null), EndTripTotalActivity.class);
		type(total, R.id.end_trip__total__value, "0");
		total.onClickOk(null);
		phone.run(300);
		// A zero total is accepted on the total screen and shown as 0.00; the refusal comes only
		// when the payment is accepted.
		assertEquals("0.00", text(fare, R.id.end_trip__total__value));
		fare.findViewById(R.id.end_trip_buttonAcceptPayment).performClick();
		waitForAlert(str(R.string.msg_insert_correct_trip_value), 3000);
		// After the refusal alert the fare screen stays open.
		assertTrue(!fare.isFinishing());
	}

	/** Starts a street pickup and ends it: the auto-pay countdown shows. */
	private android.app.Dialog streetPickupEnded() throws Exception {
		home = loginToHome();
		// Tapping the status while free starts a street pickup, and the server gets an ACCEPTED
		// request aimed at this driver.
		home.findViewById(R.id.textView_taxi_status).performClick();
		phone.runUntil(() -> vehicleStatus().equals("BUSY_STREETPICKUP") && !server.serviceRequests.isEmpty(), 15000);
		JSONObject pickup = server.serviceRequests.values().iterator().next();
		assertEquals("ACCEPTED", pickup.getString("status"));
		assertEquals("1001", pickup.getString("targetuda"));
		// Gives the state change time to settle before the second tap ends the pickup.
		phone.run(2500);
		home.findViewById(R.id.textView_taxi_status).performClick();
		android.app.Dialog[] countdown = new android.app.Dialog[1];
		// The latest dialog is stored while the condition is checked, so the countdown dialog can
		// be returned once its pay-now button is seen.
		phone.runUntil(() -> (countdown[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog()) != null
				&& countdown[0].findViewById(R.id.buttonForceAutoPay) != null, 10000);
		return countdown[0];
	}

	@Test
	public void streetPickupIsPaidAtTheFixedFareWhenTheCountdownEnds() throws Exception {
		android.app.Dialog countdown = streetPickupEnded();
		assertTrue(text(countdown.findViewById(R.id.textViewRetryServReq)).startsWith(str(R.string.msg_auto_paying_in)));
		// Leaving the screen stops the countdown, so nothing is paid meanwhile; coming back starts it again.
		for (org.robolectric.android.controller.ActivityController<?> c : phone.activities)
			if (c.get() == home)
				c.pause();
		// 22 s with the screen paused passes no payment, which shows the countdown is stopped.
		phone.run(22000);
		assertTrue(server.payments.isEmpty());
		for (org.robolectric.android.controller.ActivityController<?> c : phone.activities)
			if (c.get() == home)
				c.resume();
		// After resume the countdown restarts, and the automatic payment must arrive within 30 s.
		phone.runUntil(() -> !server.payments.isEmpty(), 30000);
		// The fixed fare expected is 3.90 at night or on Sunday and 3.25 otherwise.
		String fare = MiscUtils.isItNight() || MiscUtils.isItSunday() ? "3.90" : "3.25";
		assertEquals(fare, new BigDecimal(payment().getString("amount")).setScale(2).toPlainString());
		assertEquals("CASH", payment().getString("method"));
		// Once paid, the taxi returns to free and moving.
		phone.runUntil(() -> vehicleStatus().equals("FREE_MOVING"), 15000);
		assertEquals("FREE_MOVING", vehicleStatus());
	}

	@Test
	public void streetPickupPayNowOpensTheFareScreenForCash() throws Exception {
		streetPickupEnded().findViewById(R.id.buttonForceAutoPay).performClick();
		EndTripActivity fare = phone.waitFor(EndTripActivity.class, 10000);
		assertNotNull(phone.screen(), fare);
		ToggleButton mode = fare.findViewById(R.id.end_trip_payment_mode);
		// For a street pickup the mode toggle is locked to cash: disabled and unchecked.
		assertTrue(!mode.isEnabled() && !mode.isChecked());
		fare.findViewById(R.id.end_trip_buttonAcceptPayment).performClick();
		phone.runUntil(() -> !server.payments.isEmpty(), 15000);
		assertEquals("CASH", payment().getString("method"));
	}
}
