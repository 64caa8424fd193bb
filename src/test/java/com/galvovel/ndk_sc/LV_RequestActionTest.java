/*
 * Exercises LV_RequestAction over HTTP against a CloudServer started anew for each test with its
 * default data, whose url() is put in tlj.cloud.url before each test and which is stopped
 * afterwards. One test signs in, loads the keys and posts an open record, then checks the record
 * the server kept; the other checks the result codes for refused calls and for a server that has
 * been stopped.
 */
package com.galvovel.ndk_sc;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;

import tlj.stubs.CloudServer;

/**
 * The cloud API, against the cloud stand-in.
 */
public class LV_RequestActionTest {
	private static final String EMAIL = "resident@example.com";
	private CloudServer cloud;

	@Before
	public void start() throws Exception {
		cloud = new CloudServer(CloudServer.DEFAULT_DATA);
		System.setProperty("tlj.cloud.url", cloud.url());
	}

	@After
	public void stop() {
		cloud.stop();
	}

	private String token() {
		return (String) LV_RequestAction.authToken("C100", "LIC-7Q2X", "B01", "Harbour View", "BK-93F1").get("accessToken");
	}

	@Test
	public void signsInLoadsTheKeysAndSendsAnOpenRecord() throws Exception {
		String token = token();
		HashMap<String, Object> keys = LV_RequestAction.loadSDKDoorKeys(token, EMAIL);
		assertEquals(0, keys.get("result"));
		assertEquals(3L, keys.get("count"));
		// The list keeps the reply's order, so index 1 is the second key, with kid 1002.
		LV_PhoneKey key = ((List<LV_PhoneKey>) keys.get("keys")).get(1);
		assertEquals(1002, key.getKid());
		assertEquals("5E6F7A8B", key.getAuthCode());
		assertEquals(101, key.getRoomId());

		assertEquals(0, LV_RequestAction.addKeyOpenRecord(token, new LV_KeyOpenRecord(key, EMAIL)).get("result"));
		assertEquals("Room 101", cloud.records.get(0).getString("roomName"));
	}

	@Test
	public void refusalsAndAMissingCloudGiveTheirCodes() {
		// A wrong building key code gives 2013, an unknown token 2056 and an empty email 2002,
		// each passed through unchanged as result.
		assertEquals(2013, LV_RequestAction.authToken("C100", "LIC-7Q2X", "B01", "Harbour View", "wrong").get("result"));
		assertEquals(2056, LV_RequestAction.loadSDKDoorKeys("no-such-token", EMAIL).get("result"));
		assertEquals(2002, LV_RequestAction.loadSDKDoorKeys(token(), "").get("result"));
		// Once the server is stopped the connection fails and post reports 2001; token() gets no
		// accessToken here either, so null is sent as the token.
		cloud.stop();
		assertEquals(2001, LV_RequestAction.loadSDKDoorKeys(token(), EMAIL).get("result"));
	}
}
