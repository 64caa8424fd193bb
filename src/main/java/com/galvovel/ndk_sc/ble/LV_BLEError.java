package com.galvovel.ndk_sc.ble;

/**
 * Why a scan or a door opening failed. Codes 1 to 10 are the phone's own failures, the 100s the
 * lock's refusals of a key.
 */
public enum LV_BLEError {
	SCAN_TIMEOUT(1),
	CONNECT_FAILURE(2),
	CONNECT_TIMEOUT(3),
	DISCOVER_SERVICES_FAILURE(4),
	GET_SERVICE_ERROR(5),
	GET_CHARACTERISTIC_ERROR(6),
	ENABLE_NOTIFY_ERORR(7),
	WRITER_CHARACTERISTIC_ERROR(8),
	COMMUNICATION_TIMEOUTS(9),
	REV_MESSAGE_ERROR(10),

	KEY_DOUBLELOCK(101),
	KEY_TIME_ERROR(102),
	KEY_ROOM_ERROR(103),
	KEY_REPLACE_ERROR(104),
	KEY_FORBIDDEN_ERROR(105),
	KEY_OTHER_ERROR(199);

	private final int code;

	LV_BLEError(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
