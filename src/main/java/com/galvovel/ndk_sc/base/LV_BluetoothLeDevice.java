/*
 * Wraps one scanned Bluetooth device with its raw advert and the lock fields parsed from it. parse
 * walks the advert's length-and-type entries and fills the fields from the first manufacturer-data
 * entry of exactly 19 data bytes; an advert without one leaves authCode null, which the scan uses
 * to drop devices that are not locks. RSSI readings accumulate as a sum and a count for a running
 * average. Parcelling writes only the device, the RSSI totals and the raw advert, and the parcel
 * constructor runs parse again to rebuild the lock fields.
 */
package com.galvovel.ndk_sc.base;

import a.a.a.HexUtil;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

/**
 * A device seen in a scan, with the lock fields of its advert: the manufacturer-specific data (AD
 * type 0xFF) of 19 bytes. An advert without it is not a lock, and then getAuthCode() is null.
 */
public class LV_BluetoothLeDevice implements Parcelable {
	private static final int AD_MANUFACTURER_DATA = 0xFF;
	private static final int LOCK_DATA_LENGTH = 19;

	private final BluetoothDevice device;
	private final byte[] scanRecord;
	/** sum and number of the RSSI readings of this device in the current scan */
	private long rssiSum;
	private int rssiCount;

	private String authCode;
	private int doorType;
	private int publicDoorID;
	private int areaID;
	private int buildingID;
	private int floorID;
	private int roomID;
	private int suiteID;
	private String macTempAddress;

	public LV_BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		this.device = device;
		this.scanRecord = scanRecord;
		addRssi(rssi);
		parse();
	}

	protected LV_BluetoothLeDevice(Parcel in) {
		this.device = in.readParcelable(BluetoothDevice.class.getClassLoader(), BluetoothDevice.class);
		this.rssiSum = in.readLong();
		this.rssiCount = in.readInt();
		this.scanRecord = in.createByteArray();
		parse();
	}

	private void parse() {
		int i = 0;
		// Each entry is a length byte, counting the type byte and the data, followed by the type;
		// a zero length marks the padding at the end, and i + 1 < length guards the read of the
		// type byte.
		while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
			int length = scanRecord[i] & 0xFF;
			int type = scanRecord[i + 1] & 0xFF;
			// A length of 0x14 (20) is the type byte plus 19 data bytes; i + length must lie
			// inside the record so that the copy of bytes i+2 to i+20 stays in range.
			if (type == AD_MANUFACTURER_DATA && length - 1 == LOCK_DATA_LENGTH && i + length < scanRecord.length) {
				byte[] data = Arrays.copyOfRange(scanRecord, i + 2, i + 2 + LOCK_DATA_LENGTH);
				authCode = HexUtil.toHex(Arrays.copyOfRange(data, 0, 4));
				doorType = data[4] & 0xFF;
				// Two-byte fields are big-endian: bytes 01 07 give 1 * 256 + 7 = 263.
				publicDoorID = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
				areaID = data[7] & 0xFF;
				buildingID = data[8] & 0xFF;
				floorID = data[9] & 0xFF;
				roomID = ((data[10] & 0xFF) << 8) | (data[11] & 0xFF);
				suiteID = data[12] & 0xFF;
				// Bytes 13 to 18 are the six-byte temporary MAC address, kept as 12 upper-case hex
				// digits.
				macTempAddress = HexUtil.toHex(Arrays.copyOfRange(data, 13, 19));
				return;
			}
			// Steps over the length byte and the length bytes after it, landing on the next
			// entry's length byte.
			i += length + 1;
		}
	}

	/**
	 * Adds a reading of a later advert of this device in the same scan.
	 */
	public void addRssi(int rssi) {
		rssiSum += rssi;
		rssiCount++;
	}

	public double getRunningAverageRssi() {
		// Readings -50 and -70 give a sum of -120 over a count of 2, so the average is -60.
		return (double) rssiSum / rssiCount;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getName() {
		return device.getName();
	}

	public byte[] getScanRecord() {
		return scanRecord;
	}

	public String getAuthCode() {
		return authCode;
	}

	public int getDoorType() {
		return doorType;
	}

	public int getPublicDoorID() {
		return publicDoorID;
	}

	public int getAreaID() {
		return areaID;
	}

	public int getBuildingID() {
		return buildingID;
	}

	public int getFloorID() {
		return floorID;
	}

	public int getRoomID() {
		return roomID;
	}

	public int getSuiteID() {
		return suiteID;
	}

	public String getMacTempAddress() {
		return macTempAddress;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(device, flags);
		dest.writeLong(rssiSum);
		dest.writeInt(rssiCount);
		dest.writeByteArray(scanRecord);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<LV_BluetoothLeDevice> CREATOR = new Creator<LV_BluetoothLeDevice>() {
		@Override
		public LV_BluetoothLeDevice createFromParcel(Parcel in) {
			return new LV_BluetoothLeDevice(in);
		}

		@Override
		public LV_BluetoothLeDevice[] newArray(int size) {
			return new LV_BluetoothLeDevice[size];
		}
	};

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LV_BluetoothLeDevice other = (LV_BluetoothLeDevice) obj;
		// The RSSI totals take part here, so one device with one advert compares unequal once
		// another reading is added; hashCode uses only the device and the advert, so it stays the
		// same as readings come in.
		return Objects.equals(device, other.device) && Arrays.equals(scanRecord, other.scanRecord)
				&& rssiSum == other.rssiSum && rssiCount == other.rssiCount;
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(device) + Arrays.hashCode(scanRecord);
	}

	@Override
	public String toString() {
		return "LV_BluetoothLeDevice [address=" + (device == null ? null : device.getAddress()) + ", authCode=" + authCode + "]";
	}
}
