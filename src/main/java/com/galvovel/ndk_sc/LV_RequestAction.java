/*
 * Sends the three cloud calls through one post helper, which builds the JSON body, writes it as
 * UTF-8, reads the whole reply and copies the fields it knows into a fresh map. The reply's result
 * is copied first; accessToken, count and keys are copied only when present, with keys turned into
 * LV_PhoneKey objects. Any exception along the way, from building the body to parsing the reply,
 * empties the map so that only result 2001 is left.
 */
package com.galvovel.ndk_sc;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Client of the TLJ cloud: each call POSTs JSON to the base URL in the system property
 * tlj.cloud.url and answers a map whose "result" is 0 on success, else the cloud's error code, or
 * 2001 when the cloud can't be reached.
 */
public class LV_RequestAction {
	private static final int NO_CLOUD = 2001;

	public static HashMap<String, Object> authToken(String companyCode, String companyLicenseCode, String buildingCode,
			String buildingName, String buildingKeyCode) {
		return post("/authToken", () -> new JSONObject().put("companyCode", companyCode)
				.put("companyLicenseCode", companyLicenseCode).put("buildingCode", buildingCode)
				.put("buildingName", buildingName).put("buildingKeyCode", buildingKeyCode));
	}

	public static HashMap<String, Object> loadSDKDoorKeys(String accessToken, String email) {
		return post("/loadSDKDoorKeys", () -> new JSONObject().put("accessToken", accessToken).put("email", email));
	}

	public static HashMap<String, Object> addKeyOpenRecord(String accessToken, LV_KeyOpenRecord record) {
		return post("/addKeyOpenRecord", () -> new JSONObject().put("accessToken", accessToken).put("record", record.toJson()));
	}

	/**
	 * The body comes as a Callable, so a JSONException from put or record.toJson() is thrown
	 * inside the try and turns into 2001 just like a network failure.
	 */
	private static HashMap<String, Object> post(String path, Callable<JSONObject> body) {
		HashMap<String, Object> response = new HashMap<>();
		try {
			// The base URL is read on every call, so it can change between calls; if the property
			// is unset the text starts with null, the URL is malformed and the call gives 2001.
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("tlj.cloud.url") + path).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.call().toString().getBytes(StandardCharsets.UTF_8));
			}
			JSONObject json;
			// HttpURLConnection throws here on an HTTP error status, so such replies also give
			// 2001 rather than a code from the reply body.
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				in.transferTo(text);
				json = new JSONObject(text.toString("UTF-8"));
			}
			response.put("result", json.getInt("result"));
			if (json.has("accessToken"))
				response.put("accessToken", json.getString("accessToken"));
			if (json.has("count"))
				response.put("count", json.getLong("count"));
			JSONArray keys = json.optJSONArray("keys");
			if (keys != null) {
				List<LV_PhoneKey> list = new ArrayList<>();
				for (int i = 0; i < keys.length(); i++)
					list.add(new LV_PhoneKey(keys.getJSONObject(i)));
				response.put("keys", list);
			}
			return response;
		} catch (Exception e) {
			// Fields may already have been put before a later step failed, for example during key
			// parsing, so the map is emptied to leave only the failure code.
			response.clear();
			response.put("result", NO_CLOUD);
			return response;
		}
	}
}
