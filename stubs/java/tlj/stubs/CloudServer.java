package tlj.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the TLJ cloud server: a small HTTP server on 127.0.0.1 that serves /authToken,
 * /loadSDKDoorKeys and /addKeyOpenRecord from its data file (buildings, and their keys by email),
 * issues a token per sign-in and keeps the open records it is sent.
 */
public class CloudServer {
	public static final String DEFAULT_DATA = "stubs/cloud-data.json";
	private static final String[] BUILDING_CODES = {"companyCode", "companyLicenseCode", "buildingCode", "buildingName",
			"buildingKeyCode"};

	/** the data file's buildings, which a test may change */
	public final JSONArray buildings;
	private final Map<String, JSONObject> buildingByToken = new ConcurrentHashMap<>();
	/** the open records received, in order */
	public final List<JSONObject> records = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public CloudServer(String dataFile) throws Exception {
		buildings = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
				.getJSONArray("buildings");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/authToken", exchange -> answer(exchange, this::authToken));
		server.createContext("/loadSDKDoorKeys", exchange -> answer(exchange, this::loadKeys));
		server.createContext("/addKeyOpenRecord", exchange -> answer(exchange, this::addRecord));
		server.start();
	}

	/**
	 * The base URL, as the system property tlj.cloud.url takes it.
	 */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private JSONObject authToken(JSONObject request) throws Exception {
		for (int i = 0; i < buildings.length(); i++) {
			JSONObject building = buildings.getJSONObject(i);
			boolean match = true;
			for (String code : BUILDING_CODES)
				match &= building.getString(code).equals(request.optString(code));
			if (match) {
				String token = UUID.randomUUID().toString();
				buildingByToken.put(token, building);
				return result(0).put("accessToken", token);
			}
		}
		return result(2013);
	}

	private JSONObject loadKeys(JSONObject request) throws Exception {
		JSONObject building = buildingByToken.get(request.optString("accessToken"));
		if (building == null)
			return result(2056);
		String email = request.optString("email");
		if (email.isEmpty())
			return result(2002);
		JSONArray keys = building.getJSONObject("keys").optJSONArray(email);
		if (keys == null)
			keys = new JSONArray();
		return result(0).put("count", keys.length()).put("keys", keys);
	}

	private JSONObject addRecord(JSONObject request) throws Exception {
		if (!buildingByToken.containsKey(request.optString("accessToken")))
			return result(2056);
		JSONObject record = request.getJSONObject("record");
		records.add(record);
		System.out.println("cloud: open record " + record);
		return result(0);
	}

	private static JSONObject result(int code) throws Exception {
		return new JSONObject().put("result", code);
	}

	private interface Handler {
		JSONObject handle(JSONObject request) throws Exception;
	}

	private static void answer(HttpExchange exchange, Handler handler) throws IOException {
		byte[] body;
		try {
			body = handler.handle(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
					.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
		} catch (Exception e) {
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(400, body.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
