/*
 * Checks that a DeviceKey, built from a scanned lock device and a phone key, survives a Parcel
 * round trip through CREATOR: the copy equals the original and keeps the device's averaged RSSI
 * and its auth code.
 */
package com.rentalix.cordova.plugin.tlj;

import static org.junit.Assert.assertEquals;

import a.a.a.HexUtil;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcel;

import com.galvovel.ndk_sc.LV_PhoneKey;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyTest {
	@Test
	public void travelsInAParcelAndBackEqual() throws Exception {
		LV_BluetoothLeDevice device = new LV_BluetoothLeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:00:00:07"),
				-60, HexUtil.toBytes("14FF1A2B3C4D050007010200000000A1B2C3D4E5F6"));
		device.addRssi(-70);
		DeviceKey deviceKey = new DeviceKey(device, new LV_PhoneKey(new JSONObject().put("kid", 1001).put("doorName", "Front Gate")
				.put("keyContent", "0011").put("keyEndTime", "20991231235959")));

		Parcel parcel = Parcel.obtain();
		deviceKey.writeToParcel(parcel, 0);
		// Rewinding to position 0 is needed so createFromParcel reads from the start of what was
		// written rather than from its end.
		parcel.setDataPosition(0);
		DeviceKey back = DeviceKey.CREATOR.createFromParcel(parcel);
		assertEquals(deviceKey, back);
		// The constructor's -60 and the added -70 average to -65, so the round trip keeps the
		// average rather than only the first or the last reading.
		assertEquals(-65, back.getDevice().getRunningAverageRssi(), 0);
		assertEquals("1A2B3C4D", back.getDevice().getAuthCode());
	}
}
