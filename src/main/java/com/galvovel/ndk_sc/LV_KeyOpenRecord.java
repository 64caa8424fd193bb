package com.galvovel.ndk_sc;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The record of one door opening, sent to the cloud's /addKeyOpenRecord.
 */
public class LV_KeyOpenRecord {
	private final String id = UUID.randomUUID().toString();
	private final long keyId;
	private final String roomName;
	private final int roomNum;
	/** when the door opened, yyyyMMddHHmmss */
	private final String openTime;
	/** the code that the opening was asked for with */
	private final String lockCode;

	public LV_KeyOpenRecord(LV_PhoneKey key, String lockCode) {
		this.keyId = key.getKid();
		this.roomName = key.getDoorName();
		this.roomNum = key.getRoomId();
		this.openTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date(System.currentTimeMillis()));
		this.lockCode = lockCode;
	}

	public String getId() {
		return id;
	}

	public String getRoomName() {
		return roomName;
	}

	public int getRoomNum() {
		return roomNum;
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("id", id).put("keyId", keyId).put("roomName", roomName).put("roomNum", roomNum)
				.put("openTime", openTime).put("lockCode", lockCode);
	}
}
