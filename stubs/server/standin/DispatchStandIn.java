// Stand-in for the taxi dispatch backend, which can't be had here: a small working replacement
// written from the app's own calls. HTTP form POSTs at the root path (field destinationfile is the
// endpoint, message the JSON), the TCP socket on port 11000 (frames: 2-byte size, low byte first,
// counting the whole frame; op byte; 4 id bytes; payload), and the route request at /maps.
// Drivers and passengers are read from standin-data.json; everything else is kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchStandIn {

	public static final int SOCKET_PORT = 11000;
	public static final String DATA_FILE = "stubs/server/standin/standin-data.json";
	/** Assumed city speed for the route time, in km/h. */
	static final double CITY_SPEED_KMH = 30;

	public final JSONObject application;
	/** Users by uda: drivers and passengers. */
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	public final Map<String, JSONObject> sessions = new HashMap<>();
	public final Map<String, JSONObject> vehicleSessions = new HashMap<>();
	public final Map<String, JSONObject> serviceRequests = new HashMap<>();
	public final Map<String, JSONObject> services = new HashMap<>();
	public final Map<String, JSONObject> orders = new HashMap<>();
	public final Map<String, JSONObject> payments = new HashMap<>();
	public final List<JSONObject> ratings = new ArrayList<>();
	public final List<JSONObject> dailyReports = new ArrayList<>();
	public final List<JSONObject> mail = new ArrayList<>();
	/** One message queue per uda. */
	public final Map<String, ArrayDeque<JSONObject>> queues = new HashMap<>();
	/** When each e-mail last asked for a new password: a second request within 10 minutes is refused. */
	private final Map<String, Long> recoveries = new HashMap<>();
	/** When set, each socket reply goes out in three writes, as a slow network delivers it. */
	public volatile boolean splitReplies;
	private int nextId = 100;

	private HttpServer http;
	private final List<Socket> clients = new java.util.concurrent.CopyOnWriteArrayList<>();
	private ServerSocket socketServer;

	public DispatchStandIn(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		application = json.getJSONObject("application");
		for (String list : new String[] { "drivers", "passengers" }) {
			JSONArray people = json.getJSONArray(list);
			for (int i = 0; i < people.length(); i++)
				users.put(people.getJSONObject(i).getString("uda"), people.getJSONObject(i));
		}
	}

	public static DispatchStandIn fromDataFile() throws IOException, JSONException {
		return new DispatchStandIn(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		fromDataFile().start(port, SOCKET_PORT);
		System.out.println("Stand-in dispatch server: HTTP on 127.0.0.1:" + port + ", socket on 127.0.0.1:" + SOCKET_PORT);
	}

	public void start(int httpPort, int socketPort) throws IOException {
		start(InetAddress.getLoopbackAddress(), httpPort, socketPort);
	}

	/** Starts on one address of this machine's loopback range. */
	public void start(InetAddress loopback, int httpPort, int socketPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::handleHttp);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		socketServer = new ServerSocket();
		socketServer.setReuseAddress(true);
		socketServer.bind(new InetSocketAddress(loopback, socketPort));
		Thread acceptor = new Thread(this::acceptSockets, "standin-socket");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** Stops answering: the listeners and every open socket are closed, as when the network is lost. */
	public void stop() {
		try {
			http.stop(0);
			socketServer.close();
			for (Socket client : clients)
				client.close();
		} catch (IOException | IllegalStateException e) {
		}
	}

	synchronized String newId() {
		return String.valueOf(nextId++);
	}

	static void log(String s) {
		System.out.println("[stand-in] " + s);
	}

	// ---------------------------------------------------------------- HTTP

	private void handleHttp(HttpExchange ex) throws IOException {
		String reply;
		try {
			if (ex.getRequestURI().getPath().startsWith("/maps")) {
				log("GET " + ex.getRequestURI());
				reply = route(query(ex.getRequestURI().getRawQuery()));
			} else {
				Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String endpoint = form.getOrDefault("destinationfile", "");
				JSONObject message = new JSONObject(form.getOrDefault("message", "{}"));
				log("POST " + endpoint + " " + message);
				synchronized (this) {
					reply = handle(endpoint, message).toString();
				}
			}
		} catch (Exception e) {
			log("error: " + e);
			reply = "{\"error\":\"-1\",\"message\":\"" + e + "\"}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String s) {
		Map<String, String> map = new HashMap<>();
		if (s == null)
			return map;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	static JSONObject ok(Object message) throws JSONException {
		return new JSONObject().put("error", "0").put("message", message);
	}

	static JSONObject error(String code, Object message) throws JSONException {
		return new JSONObject().put("error", code).put("message", message);
	}

	/** Answers one endpoint from the stored state and the request. */
	public JSONObject handle(String endpoint, JSONObject msg) throws JSONException {
		JSONObject q = msg.optJSONObject("query");
		JSONObject f = msg.optJSONObject("fields");
		switch (endpoint) {
		case "m/users/auth/":
			return msg.has("function") ? acceptTerms(msg.getJSONObject("function")) : login(q);
		case "m/users/recoverpassword/": {
			JSONObject user = userByEmail(q.getString("email"));
			if (user == null)
				return error("USRCVPSSW002", "");
			Long last = recoveries.get(user.getString("email"));
			if (last != null && System.currentTimeMillis() - last < 600000)
				return error("SCHRQST0010", "Já foi pedida uma nova palavra-passe. Tente de novo daqui a 10 minutos.");
			recoveries.put(user.getString("email"), System.currentTimeMillis());
			sendMail(user.getString("email"), "Nova palavra-passe", "Foi pedida a recuperação da sua palavra-passe.");
			return ok("");
		}
		case "vehicles/": {
			JSONObject user = users.get(q.getString("uda"));
			return ok(user == null ? new JSONArray() : user.optJSONArray("vehicles"));
		}
		case "vehicles/session/": {
			String id = newId();
			vehicleSessions.put(id, new JSONObject(f.toString()).put("id", id));
			return ok(new JSONObject().put("id", id));
		}
		case "sessions/manage/": {
			JSONObject session = sessions.get(q.getString("id"));
			if (session == null)
				return error("SS0010", new JSONArray());
			session.put("status", f.getString("status"));
			return ok(new JSONArray().put(session));
		}
		case "users/manage/": {
			for (JSONObject user : users.values())
				if (user.getString("id").equals(q.getString("id"))) {
					user.put("password", f.getString("password"));
					return ok("");
				}
			return error("USR0010", "");
		}
		case "users/": {
			JSONObject user = users.get(q.getString("uda"));
			if (user == null)
				return ok(new JSONArray());
			return ok(new JSONArray().put(new JSONObject().put("uda", user.getString("uda"))
					.put("firstname", user.getString("firstname")).put("lastname", user.getString("lastname"))));
		}
		case "services/request/":
			if (q == null)
				return createServiceRequest(f);
			if (f == null) {
				JSONObject sr = serviceRequests.get(q.getString("id"));
				return ok(sr == null ? "[]" : new JSONObject().put("status", sr.getString("status"))
						.put("targetuda", sr.optString("targetuda")).put("idb", sr.getString("id")));
			}
			return updateServiceRequest(q.getString("id"), f);
		case "services/request/manage/":
			return updateServiceRequest(q.getString("id"), f);
		case "services/": {
			JSONObject service = services.get(q.getString("servicerequest_id"));
			if (service == null)
				return ok(new JSONArray());
			return ok(new JSONArray().put(new JSONObject().put("id", service.getString("id"))
					.put("order", new JSONArray().put(new JSONObject().put("id", service.getString("order_id"))))));
		}
		case "services/request/vehicles/manage/":
			return vehicleAnswer(q.getString("vehiclesession"), q.getString("servicerequest"), f.getString("status"));
		case "mq/listen/": {
			ArrayDeque<JSONObject> queue = queue(f.optString("targetuda"));
			for (Iterator<JSONObject> it = queue.iterator(); it.hasNext();)
				if (it.next().getString("id").equals(q.getString("id")) && f.getString("status").equals("ACCEPTED"))
					it.remove();
			return ok("");
		}
		case "mq/send/": {
			// The passenger's answer to a payment by app settles the driver's payment that waits for it.
			String data = f.get("detail") instanceof JSONObject ? f.getJSONObject("detail").optString("data") : "";
			for (JSONObject p : payments.values())
				if (p.getString("uda").equals(f.getString("targetuda")) && p.getString("status").equals("WAITING_PAYMENT")
						&& (data.equals("confirmPayTrue") || data.equals("confirmPayFalse")))
					p.put("status", data.equals("confirmPayTrue") ? "PAYMENT_SUCCESS" : "NEGOTIATING_PAY_REFUSED");
			queueMessage(f.getString("targetuda"), f.getString("context"), f.get("detail"));
			return ok("");
		}
		case "orders/detail/":
			return orderDetail(msg.getJSONArray("fields"));
		case "services/request/pay/":
			return pay(msg);
		case "users/payment/manage/": {
			JSONObject payment = payments.get(q.getString("id"));
			if (payment == null)
				return error("UP0010", "");
			for (Iterator<String> it = f.keys(); it.hasNext();) {
				String key = it.next();
				payment.put(key, f.get(key));
			}
			// A driver's cancel waits for the passenger, whose acknowledgement settles it.
			if ("DRIVER_CANCELED".equals(f.optString("driver_cancel_status")))
				payment.put("status", "NEGOTIATING_PAY_DRIVER_CANCEL");
			if ("PAX_ACK".equals(f.optString("driver_cancel_status")))
				payment.put("status", "NEGOTIATING_PAY_DRIVER_CANCEL_ACK");
			return ok("");
		}
		case "users/payment/": {
			JSONObject payment = payments.get(q.getString("users_payment_id"));
			return payment == null ? error("UP0010", "") : ok(payment);
		}
		case "ratings/manage/":
			ratings.add(f);
			return ok("");
		case "utils/mail/": {
			JSONObject detail = q.getJSONObject("detail");
			sendMail(detail.getJSONObject("to").getString("email"), detail.getString("subject"), detail.getString("body"));
			return ok("");
		}
		case "daily_report/manage/":
			return q == null ? startShift(f) : endShift(q.getString("daily_report_id"), f);
		case "daily_report/":
			return msg.has("tag") ? credits(msg.getString("daily_report_id")) : lastShift(msg.getJSONObject("query").getString("vehicle_id"));
		default:
			return error("404", "unknown endpoint " + endpoint);
		}
	}

	JSONObject userByEmail(String email) throws JSONException {
		for (JSONObject user : users.values())
			if (user.getString("email").equalsIgnoreCase(email))
				return user;
		return null;
	}

	private JSONObject login(JSONObject q) throws JSONException {
		JSONObject user = userByEmail(q.getString("email"));
		if (user == null || !user.getString("password").equals(q.getString("password")))
			return error("USRAUTH0066", "User not found");
		for (JSONObject session : sessions.values())
			if (session.getString("uda").equals(user.getString("uda")) && session.getString("status").equals("ENABLED"))
				return error("USRAUTH0666", new JSONObject().put("value", session.getString("id")));
		String token = UUID.randomUUID().toString();
		sessions.put(token, new JSONObject().put("id", token).put("uda", user.getString("uda")).put("status", "ENABLED"));
		JSONObject reply = new JSONObject();
		for (String key : new String[] { "uda", "id", "email", "firstname", "lastname", "type", "level", "phone", "gender", "locale" })
			if (user.has(key))
				reply.put(key, user.get(key));
		return ok(reply.put("token", token).put("application", application).put("tcvalid", String.valueOf(user.optBoolean("tcvalid"))));
	}

	boolean hasOpenSession(String uda) throws JSONException {
		for (JSONObject session : sessions.values())
			if (session.getString("uda").equals(uda) && session.getString("status").equals("ENABLED"))
				return true;
		return false;
	}

	private JSONObject acceptTerms(JSONObject function) throws JSONException {
		if (function.getInt("id") == 100) {
			JSONObject user = userByEmail(function.getJSONArray("params").getString(0));
			if (user != null)
				user.put("tcvalid", true);
		}
		return ok("");
	}

	void sendMail(String to, String subject, String body) throws JSONException {
		mail.add(new JSONObject().put("to", to).put("subject", subject).put("body", body));
		log("mail to " + to + ": " + subject);
	}

	public ArrayDeque<JSONObject> queue(String uda) {
		return queues.computeIfAbsent(uda, k -> new ArrayDeque<>());
	}

	public void queueMessage(String uda, String context, Object detail) throws JSONException {
		queue(uda).add(new JSONObject().put("id", newId()).put("info", new JSONObject().put("context", context).put("detail", detail)));
	}

	private JSONObject createServiceRequest(JSONObject f) throws JSONException {
		String id = newId();
		JSONObject sr = new JSONObject(f.toString()).put("id", id)
				.put("sourceuda", f.getString("uda"))
				.put("datecreated", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		serviceRequests.put(id, sr);
		if (sr.getString("status").equals("WAITING") && users.containsKey(sr.optString("targetuda")))
			queueMessage(sr.getString("targetuda"), "SERVICEREQUEST", new JSONArray().put(new JSONObject(sr.toString())));
		if (sr.getString("status").equals("ACCEPTED"))
			createService(sr);
		return ok(new JSONObject().put("id", id).put("status", sr.getString("status")));
	}

	private JSONObject updateServiceRequest(String id, JSONObject f) throws JSONException {
		JSONObject sr = serviceRequests.get(id);
		if (sr == null)
			return error("SR0010", new JSONArray());
		for (Iterator<String> it = f.keys(); it.hasNext();) {
			String key = it.next();
			sr.put(key, f.get(key));
		}
		return ok(new JSONArray().put(new JSONObject().put("id", id).put("status", sr.getString("status"))));
	}

	private JSONObject createService(JSONObject sr) throws JSONException {
		JSONObject service = new JSONObject().put("id", newId()).put("order_id", newId())
				.put("servicerequest_id", sr.getString("id"));
		services.put(sr.getString("id"), service);
		orders.put(service.getString("order_id"), new JSONObject().put("id", service.getString("order_id"))
				.put("servicerequest_id", sr.getString("id")).put("detail", new JSONArray()));
		return service;
	}

	private JSONObject vehicleAnswer(String vehicleSessionId, String srId, String status) throws JSONException {
		JSONObject sr = serviceRequests.get(srId);
		JSONObject vs = vehicleSessions.get(vehicleSessionId);
		if (sr == null || vs == null)
			return error("SRVM0092", "");
		if (!status.equals("ACCEPTED")) {
			if (sr.getString("status").equals("WAITING"))
				sr.put("status", status);
			return ok("");
		}
		if (!sr.getString("status").equals("WAITING"))
			return error("SRVM0045", new JSONObject().put("status", sr.getString("status")).put("targetuda", sr.optString("targetuda")));
		sr.put("status", "ACCEPTED").put("targetuda", vs.getString("uda")).put("vehiclesession", vehicleSessionId);
		JSONObject service = createService(sr);
		return ok(new JSONObject().put("order", new JSONObject().put("id", service.getString("order_id"))
				.put("service_id", service.getString("id"))));
	}

	private JSONObject orderDetail(JSONArray lines) throws JSONException {
		BigDecimal total = BigDecimal.ZERO;
		JSONObject order = null;
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			order = orders.get(line.getString("order_id"));
			if (order == null)
				return error("OD0010", "");
			order.getJSONArray("detail").put(line);
			total = total.add(new BigDecimal(line.getString("amount")).multiply(new BigDecimal(line.getString("units"))));
		}
		if (order != null)
			order.put("total", total.toPlainString());
		return ok(new JSONObject().put("detail", new JSONObject().put("total", total.toPlainString())));
	}

	private JSONObject pay(JSONObject msg) throws JSONException {
		JSONObject sr = serviceRequests.get(msg.getString("id"));
		if (sr == null)
			return error("SRP0010", "");
		String method = msg.getString("paymentmethod");
		if (!method.equals("CASH") && !method.equals("APP"))
			return error("SRP0020", "");
		String id = newId();
		JSONObject order = orders.get(msg.getString("orderid"));
		payments.put(id, new JSONObject().put("users_payment_id", id).put("servicerequest", sr.getString("id"))
				.put("uda", sr.optString("targetuda")).put("method", method)
				.put("amount", order == null ? "0" : order.optString("total", "0"))
				.put("time", System.currentTimeMillis())
				.put("status", method.equals("CASH") ? "PAYMENT_SUCCESS" : "WAITING_PAYMENT")
				.put("driver_cancel_status", ""));
		return ok(new JSONObject().put("users_payment_id", id));
	}

	private JSONObject startShift(JSONObject f) throws JSONException {
		String id = newId();
		dailyReports.add(new JSONObject(f.toString()).put("id", id).put("start", System.currentTimeMillis()));
		return ok(new JSONObject().put("id", id));
	}

	private JSONObject report(String id) throws JSONException {
		for (JSONObject r : dailyReports)
			if (r.getString("id").equals(id))
				return r;
		return null;
	}

	private JSONObject endShift(String id, JSONObject f) throws JSONException {
		JSONObject r = report(id);
		if (r == null)
			return error("DR0010", "");
		for (Iterator<String> it = f.keys(); it.hasNext();) {
			String key = it.next();
			r.put(key, f.get(key));
		}
		r.put("end", System.currentTimeMillis());
		return ok("");
	}

	/** The last ended shift's counters for the vehicle. */
	private JSONObject lastShift(String vehicleId) throws JSONException {
		JSONObject last = null;
		for (JSONObject r : dailyReports)
			if (r.getString("vehicle_id").equals(vehicleId) && r.has("end") && (last == null || r.getLong("end") >= last.getLong("end")))
				last = r;
		if (last == null)
			return error("DR0020", "");
		JSONObject reply = new JSONObject();
		for (String key : new String[] { "fraction_end", "supl_end", "km_end", "n_services_end" })
			reply.put(key, last.get(key));
		return ok(reply);
	}

	/** The driver's credits for the shift: what was paid through the app since it started. */
	private JSONObject credits(String reportId) throws JSONException {
		JSONObject r = report(reportId);
		if (r == null)
			return error("DR0010", "");
		BigDecimal sum = BigDecimal.ZERO;
		for (JSONObject p : payments.values())
			if (p.getString("method").equals("APP") && p.getString("status").equals("PAYMENT_SUCCESS")
					&& p.getString("uda").equals(r.getString("uda")) && p.getLong("time") >= r.getLong("start"))
				sum = sum.add(new BigDecimal(p.getString("amount")));
		return ok(new JSONObject().put("galrefen_credits", sum.toPlainString()));
	}

	// ---------------------------------------------------------------- route

	/** A straight line from saddr to daddr, in the old route service's text form. */
	public static String route(Map<String, String> q) {
		String[] s = q.get("saddr").split(","), d = q.get("daddr").split(",");
		double lat1 = Double.parseDouble(s[0]), lon1 = Double.parseDouble(s[1]);
		double lat2 = Double.parseDouble(d[0]), lon2 = Double.parseDouble(d[1]);
		double km = distanceKm(lat1, lon1, lat2, lon2);
		long mins = Math.round(km / CITY_SPEED_KMH * 60);
		String points = (encode(lat1) + encode(lon1) + encode(lat2 - lat1) + encode(lon2 - lon1)).replace("\\", "\\\\");
		return String.format(java.util.Locale.ROOT, "{tooltipHtml:\" (%.1f km / %d mins)\",polylines:[{id:\"route0\",points:\"%s\",levels:\"BB\"}]}",
				km, mins, points);
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** One value of an encoded polyline, in 1E-5 degrees. */
	static String encode(double degrees) {
		long v = Math.round(degrees * 1e5);
		v = v < 0 ? ~(v << 1) : v << 1;
		StringBuilder sb = new StringBuilder();
		while (v >= 0x20) {
			sb.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		return sb.append((char) (v + 63)).toString();
	}

	// ---------------------------------------------------------------- socket

	static final String[] STATUS_NAMES = new String[256];
	static {
		int[] codes = { 5, 15, 20, 55, 25, 30, 35, 40, 45, 50, 60, 65, 70, 75 };
		String[] names = { "OFFSERVICE", "FREE_PARKED", "FREE_MOVING", "ACCEPTING", "BUSY_IZIMOOVE", "BUSY_STREETPICKUP",
				"BUSY_ONCALL", "BUSY_ONTRIP", "BUSY_ONPAY", "BUSY_ONPAY", "BUSY_ONCHECKIN", "BUSY_ONCHECKOUT",
				"BUSY_ONCHECKOUT", "BUSY_NONE" };
		for (int i = 0; i < codes.length; i++)
			STATUS_NAMES[codes[i]] = names[i];
	}

	private void acceptSockets() {
		while (!socketServer.isClosed()) {
			try {
				Socket s = socketServer.accept();
				clients.add(s);
				Thread t = new Thread(() -> serve(s), "standin-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int lo = in.read(), hi = in.read();
				if (lo < 0 || hi < 0)
					return;
				byte[] frame = new byte[lo + 256 * hi - 2];
				in.readFully(frame);
				byte[] reply;
				synchronized (this) {
					reply = answer(frame[0], ByteBuffer.wrap(frame, 5, frame.length - 5));
				}
				if (reply != null && splitReplies) {
					// the first byte, the next nine, then the rest
					int[] cuts = { 0, 1, 10, reply.length };
					for (int i = 0; i < 3; i++) {
						out.write(reply, cuts[i], cuts[i + 1] - cuts[i]);
						out.flush();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return;
						}
					}
				} else if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} catch (IOException | JSONException e) {
			log("socket closed: " + e);
		}
	}

	static byte[] frame(int op, byte[] payload) {
		int size = payload.length + 7;
		ByteBuffer b = ByteBuffer.allocate(size);
		b.put((byte) (size & 0xff)).put((byte) (size >> 8)).put((byte) op).putInt(0).put(payload);
		return b.array();
	}

	byte[] answer(byte op, ByteBuffer p) throws JSONException {
		switch (op) {
		case 12: { // ping: the driver's next message, or none
			p.get();
			String uda = String.valueOf(p.getInt());
			double lat = p.getDouble(), lon = p.getDouble();
			for (JSONObject vs : vehicleSessions.values())
				if (vs.getString("uda").equals(uda))
					vs.put("lat", lat).put("lon", lon);
			if (!hasOpenSession(uda))
				return frame(10, error("MQL0113", "").toString().getBytes(StandardCharsets.UTF_8));
			JSONObject next = queue(uda).peek();
			return frame(10, ok(next == null ? "" : next).toString().getBytes(StandardCharsets.UTF_8));
		}
		case 16: { // state change: stored on the vehicle session and echoed
			String uda = String.valueOf(p.getInt()), vehicle = String.valueOf(p.getInt());
			String status = STATUS_NAMES[p.get() & 0xff];
			double lat = p.getDouble(), lon = p.getDouble();
			for (JSONObject vs : vehicleSessions.values())
				if (vs.getString("uda").equals(uda) && vs.getString("vehicle").equals(vehicle)) {
					vs.put("status", status).put("lat", lat).put("lon", lon);
					log("vehicle session " + vs.getString("id") + " is " + status);
					return frame(16, ok(new JSONObject().put("id", vs.getString("id")).put("status", status)).toString()
							.getBytes(StandardCharsets.UTF_8));
				}
			return frame(16, error("VS0070", "").toString().getBytes(StandardCharsets.UTF_8));
		}
		case 18: { // service request status
			byte context = p.get();
			byte[] id = new byte[p.remaining()];
			p.get(id);
			JSONObject sr = serviceRequests.get(new String(id, StandardCharsets.UTF_8).trim());
			Object message = sr == null ? "[]" : new JSONObject().put("status", sr.getString("status")).put("targetuda", sr.optString("targetuda"));
			byte[] text = ok(message).toString().getBytes(StandardCharsets.UTF_8);
			byte[] payload = new byte[text.length + 1];
			payload[0] = context;
			System.arraycopy(text, 0, payload, 1, text.length);
			return frame(18, payload);
		}
		default:
			log("unknown op " + op);
			return null;
		}
	}
}
