/*
 * Holds one door key read from a JSON object of the cloud's key list, with every field fixed at
 * construction. The constructor uses the opt getters, so a missing field becomes 0 or an empty
 * string rather than an error; LV_RequestAction builds one of these for each entry of a reply's
 * keys array. Equality and hashing both compare the same twelve-value content() array, so two keys
 * are equal exactly when every field matches, while toString shows only kid and doorName.
 */
package com.galvovel.ndk_sc;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A door key of the user's, as the cloud's /loadSDKDoorKeys gives it. Times are yyyyMMddHHmmss;
 * the key content is hex text.
 */
public class LV_PhoneKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long kid;
	private final String keyContent;
	private final String authCode;
	private final String doorName;
	private final int publicDoorId;
	private final int areaId;
	private final int buildingId;
	private final int floorId;
	private final int roomId;
	private final int suiteId;
	private final String keyStartTime;
	private final String keyEndTime;

	public LV_PhoneKey(JSONObject json) {
		this.kid = json.optLong("kid");
		this.keyContent = json.optString("keyContent");
		this.authCode = json.optString("authCode");
		this.doorName = json.optString("doorName");
		this.publicDoorId = json.optInt("publicDoorId");
		this.areaId = json.optInt("areaId");
		this.buildingId = json.optInt("buildingId");
		this.floorId = json.optInt("floorId");
		this.roomId = json.optInt("roomId");
		this.suiteId = json.optInt("suiteId");
		this.keyStartTime = json.optString("keyStartTime");
		this.keyEndTime = json.optString("keyEndTime");
	}

	public long getKid() {
		return kid;
	}

	public String getKeyContent() {
		return keyContent;
	}

	public String getAuthCode() {
		return authCode;
	}

	public String getDoorName() {
		return doorName;
	}

	public int getPublicDoorId() {
		return publicDoorId;
	}

	public int getAreaId() {
		return areaId;
	}

	public int getBuildingId() {
		return buildingId;
	}

	public int getFloorId() {
		return floorId;
	}

	public int getRoomId() {
		return roomId;
	}

	public int getSuiteId() {
		return suiteId;
	}

	public String getKeyStartTime() {
		return keyStartTime;
	}

	public String getKeyEndTime() {
		return keyEndTime;
	}

	/**
	 * Lists every field in one fixed order; equals and hashCode rely on both sides building the
	 * array the same way, so a new field must be added here to take part in either.
	 */
	private Object[] content() {
		return new Object[] {kid, keyContent, authCode, doorName, publicDoorId, areaId, buildingId, floorId, roomId,
				suiteId, keyStartTime, keyEndTime};
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LV_PhoneKey && Arrays.equals(content(), ((LV_PhoneKey) obj).content());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(content());
	}

	@Override
	public String toString() {
		// keyContent and authCode are left out, so printing a key shows only its id and door name.
		return "LV_PhoneKey [kid=" + kid + ", doorName=" + doorName + "]";
	}
}
