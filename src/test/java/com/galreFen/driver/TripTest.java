/*
 * Runs the driver app's home screen through a trip offer: offered, accepted, refused, taken by
 * another taxi, ended, checked in, aborted and cancelled by the passenger. Every test begins with
 * the inherited offer, propose or accept helpers. It then acts through buttons, option-menu items,
 * map taps, phone location moves or direct calls on the server. It lets the phone run until a
 * condition holds or a timeout passes, then checks both the screen and the server's stored
 * records. The map checks read only the overlays, zoom and centre that the app set on the MapView.
 */
package com.galreFen.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.ListOverlay;
import org.mapsforge.android.maps.overlay.Overlay;

/** Jobs: trip proposals, accept or refuse, passenger name, notify passenger, check-in, abort, passenger cancels. */
public class TripTest extends AppTest {

	@Test
	public void newProposalShowsTheOfferWithPassengerName() throws Exception {
		// The socket replies reach the phone in pieces, a byte first.
		server.splitReplies = true;
		String id = offer();
		String screen = phone.screen();
		assertTrue(screen, screen.contains("Rua Augusta,nº10"));
		assertTrue(screen, screen.contains("Porta verde"));
		assertTrue(screen, screen.contains("Avenida da Liberdade"));
		// (?s) lets the dot match line breaks, so a distance line such as "A 120 m" is found
		// anywhere in a multi-line screen.
		assertTrue(screen, screen.matches("(?s).*A \\d+ m.*"));
		// The name is polled for up to 10000 ms so that the exact match below does not run before
		// the text is there.
		phone.runUntil(() -> text(home, R.id.textViewUserFullName).contains("Joana"), 10000);
		assertEquals("Joana Pereira", text(home, R.id.textViewUserFullName));
		// The service acknowledged the message, so the driver's queue is empty.
		assertTrue(server.queues.get("1001").isEmpty());
	}

	/**
	 * Any exception while reading the icon gives 0, so this can serve as a runUntil condition
	 * before the icon is set.
	 */
	private int taxiIcon() {
		try {
			return DutyTest.taxiIcon(home);
		} catch (Exception e) {
			return 0;
		}
	}

	private MapView map() {
		return home.findViewById(R.id.home_map);
	}

	/** The points of the route drawn on the map, 0 when none is drawn. */
	private int routeLines() {
		// The overlays are copied before iterating because synchronizedList does not lock its
		// iterator. Only the first ListOverlay found is counted.
		for (Overlay o : new ArrayList<>(map().getOverlays()))
			if (o instanceof ListOverlay)
				return ((ListOverlay) o).getOverlayItems().size();
		return 0;
	}

	@Test
	public void acceptedOfferHeadsToThePickupWithTheRouteFramed() throws Exception {
		String id = accept();
		// The map file must be set as well as BUSY_ONCALL before the fix below is sent, so that
		// the fix lands after the map came up.
		phone.runUntil(() -> vehicleStatus().equals("BUSY_ONCALL") && map().getMapFile() != null, 15000);
		phone.run(500);
		// The next fix after the map came up frames the taxi and the pickup with the route.
		phone.moveTo(lat + 0.0005, Phone.LON);
		phone.runUntil(() -> routeLines() > 0 && taxiIcon() != 0, 15000);
		assertEquals("BUSY_ONCALL", vehicleStatus());
		// The accepted request now targets uda 1001, the same driver whose queue the first test
		// checks.
		assertEquals("1001", server.serviceRequests.get(id).getString("targetuda"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.TableLayoutAddress).getVisibility());
		assertEquals("Rua Augusta, nº10", text(home, R.id.textViewMoradaPaxPickup));
		assertEquals(str(R.string.textview_taxi_busy_oncall), text(home, R.id.textView_taxi_status));
		assertTrue(map().getOverlays().toString(), routeLines() > 0);
		assertEquals(R.drawable.ic_taxi_yellow, DutyTest.taxiIcon(home));

		// Taps on the map cycle the centring: on the pickup, on the taxi at zoom 17, then both framed.
		tapMap();
		assertEquals(18, map().getMapViewPosition().getZoomLevel());
		assertEquals(PICKUP_LAT, map().getMapViewPosition().getCenter().latitude, 1e-6);
		tapMap();
		assertEquals(17, map().getMapViewPosition().getZoomLevel());
		assertEquals(lat + 0.0005, map().getMapViewPosition().getCenter().latitude, 1e-6);
		tapMap();
		double centre = map().getMapViewPosition().getCenter().latitude;
		assertTrue(centre > PICKUP_LAT && centre < lat);
		assertTrue(map().getMapViewPosition().getZoomLevel() < 17);
	}

	/**
	 * Down and up share one time and point (10, 10), so the map sees a tap with no movement. The
	 * 300 ms run lets the app react before the next check.
	 */
	private void tapMap() {
		long t = android.os.SystemClock.uptimeMillis();
		map().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
		map().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
		phone.run(300);
	}

	@Test
	public void offerTakenByAnotherTaxiOrEndedCloses() throws Exception {
		String id = offer();
		// The stored request is edited directly: ACCEPTED with targetuda 1002 shows a different
		// taxi won it.
		server.serviceRequests.get(id).put("status", "ACCEPTED").put("targetuda", "1002");
		phone.runUntil(() -> !offerShown(), 15000);
		assertTrue(!offerShown());
		// One more second confirms the driver did not leave FREE_MOVING once the offer closed.
		phone.run(1000);
		assertEquals("FREE_MOVING", vehicleStatus());

		String ended = propose();
		phone.runUntil(this::offerShown, 10000);
		server.serviceRequests.get(ended).put("status", "FINISHED_CONSUMER");
		phone.runUntil(() -> !offerShown(), 15000);
		assertTrue(!offerShown());
	}

	@Test
	public void bellNotifiesThePassengerThatTheTaxiArrived() throws Exception {
		accept();
		phone.run(1000);
		home.findViewById(R.id.button_level3).performClick();
		// A throwing paxNotices read counts as not yet, so polling goes on until the notice
		// arrives or 10 s pass.
		phone.runUntil(() -> { try { return paxNotices().contains("taxiArrived"); } catch (Exception e) { return false; } }, 10000);
		// Exactly one notice is expected, so a repeated or extra notice fails here.
		assertEquals(List.of("taxiArrived"), paxNotices());
	}

	@Test
	public void checkInStartsTheTripTellsThePassengerAndFramesTheDestination() throws Exception {
		accept();
		phone.runUntil(() -> vehicleStatus().equals("BUSY_ONCALL"), 10000);
		phone.run(2500);
		home.findViewById(R.id.button_level4).performClick();
		phone.runUntil(() -> vehicleStatus().equals("BUSY_ONTRIP"), 10000);
		assertEquals("BUSY_ONTRIP", vehicleStatus());
		phone.runUntil(() -> { try { return paxNotices().contains("taxiCheckin"); } catch (Exception e) { return false; } }, 10000);
		assertTrue(paxNotices().contains("taxiCheckin"));
		assertEquals(str(R.string.textview_taxi_busy), text(home, R.id.textView_taxi_status));
		assertEquals(R.drawable.ic_taxi_red, DutyTest.taxiIcon(home));
		phone.run(1000);
		// A centre within 0.02 degrees of latitude 38.72 counts as framing the destination.
		assertEquals(38.72, map().getMapViewPosition().getCenter().latitude, 0.02);
	}

	@Test
	public void abortWithNoPassengerAtPickupOrAProblemEndsTheRequestAndFreesTheDriver() throws Exception {
		String first = accept();
		phone.run(1000);
		menu(home, R.string.optionmenu_item_no_pax_at_pickup_point);
		phone.runUntil(() -> vehicleStatus().equals("FREE_MOVING"), 15000);
		// The server's status is awaited separately, because the driver may be FREE_MOVING before
		// the abort reaches the request.
		phone.runUntil(() -> !"ACCEPTED".equals(server.serviceRequests.get(first).optString("status")), 10000);
		assertEquals("FINISHED_PROVIDER_PAXFLED", server.serviceRequests.get(first).getString("status"));

		String second = propose();
		phone.runUntil(this::offerShown, 10000);
		// The second offer is accepted by clicking the button rather than through accept().
		home.findViewById(R.id.buttonAcceptService).performClick();
		phone.runUntil(() -> vehicleStatus().equals("BUSY_ONCALL"), 15000);
		menu(home, R.string.optionmenu_item_service_abort_problem);
		phone.runUntil(() -> vehicleStatus().equals("FREE_MOVING"), 15000);
		phone.runUntil(() -> !"ACCEPTED".equals(server.serviceRequests.get(second).optString("status")), 10000);
		assertEquals("FINISHED_PROVIDER_ABORT", server.serviceRequests.get(second).getString("status"));
	}

	@Test
	public void passengerCancellingShowsTheDialogAndFreesTheDriver() throws Exception {
		accept();
		phone.runUntil(() -> vehicleStatus().equals("BUSY_ONCALL"), 10000);
		// The server handles the message as if passenger 2001 had sent driver 1001 the
		// paxCanceledRequest notification, with no HTTP call.
		server.handle("mq/send/", new JSONObject().put("fields", new JSONObject().put("context", "MESSAGE").put("sourceuda", "2001")
				.put("targetuda", "1001").put("detail", new JSONObject().put("type", "NOTIFICATION").put("data", "paxCanceledRequest"))));
		lat += 0.006;
		phone.moveTo(lat, Phone.LON);
		// The cancel alert must show within 10 s. Its positive button is then pressed before the
		// driver is checked as free.
		waitForAlert(str(R.string.msg_error_service_canceled_by_pax), 10000).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		phone.runUntil(() -> vehicleStatus().equals("FREE_MOVING"), 10000);
		assertEquals("FREE_MOVING", vehicleStatus());
	}

	@Test
	public void refusedOfferLeavesTheDriverFree() throws Exception {
		String id = offer();
		home.findViewById(R.id.buttonRefuseService).performClick();
		phone.runUntil(() -> !offerShown(), 15000);
		phone.run(1000);
		// These prints only go to the test log and have no effect on the result.
		System.out.println(phone.screen());
		System.out.println(server.serviceRequests.get(id));
		// Only the first vehicle session in the map is read, so the check relies on there being a
		// single session.
		assertEquals("FREE_MOVING", server.vehicleSessions.values().iterator().next().getString("status"));
	}
}
