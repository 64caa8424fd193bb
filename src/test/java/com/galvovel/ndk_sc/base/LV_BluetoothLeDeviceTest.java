/*
 * Checks HexUtil in both directions and the parsing of lock adverts by LV_BluetoothLeDevice under
 * Robolectric, using one remote device taken from the default adapter.
 */
package com.galvovel.ndk_sc.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import a.a.a.HexUtil;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The lock advert and the hex text the SDK rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class LV_BluetoothLeDeviceTest {
	private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:00:00:07");

	@Test
	public void hexBothWays() {
		// toBytes accepts mixed-case digits, while toHex always writes upper case.
		assertArrayEquals(new byte[] {0x0A, (byte) 0xFF, 0x7f}, HexUtil.toBytes("0aFF7F"));
		assertEquals("0AFF7F", HexUtil.toHex(new byte[] {0x0A, (byte) 0xFF, 0x7f}));
	}

	@Test
	public void theLockFieldsComeFromTheManufacturerData() {
		// flags, a short name, then the 19 bytes of lock data, then padding
		LV_BluetoothLeDevice lock = new LV_BluetoothLeDevice(device, -55, HexUtil.toBytes(
				"020106" + "03094C4B" + "14FF" + "1a2b3c4d" + "05" + "0107" + "02" + "03" + "04" + "0165" + "06" + "A1B2C3D4E5F6" + "0000"));
		// The auth code is the first four data bytes, written back in upper case.
		assertEquals("1A2B3C4D", lock.getAuthCode());
		assertEquals(5, lock.getDoorType());
		// 0107 read big-endian is 263, and the room bytes 0165 give 1 * 256 + 101 = 357.
		assertEquals(263, lock.getPublicDoorID());
		assertEquals(2, lock.getAreaID());
		assertEquals(3, lock.getBuildingID());
		assertEquals(4, lock.getFloorID());
		assertEquals(357, lock.getRoomID());
		assertEquals(6, lock.getSuiteID());
		assertEquals("A1B2C3D4E5F6", lock.getMacTempAddress());
	}

	@Test
	public void anAdvertWithoutTheLockDataIsNoLock() {
		// The first advert has flags and a name but no manufacturer data; in the second, the
		// length byte 0x13 counts only 18 data bytes, so the 19-byte check fails.
		assertNull(new LV_BluetoothLeDevice(device, -55, HexUtil.toBytes("020106" + "03094C4B")).getAuthCode());
		// manufacturer data one byte short
		assertNull(new LV_BluetoothLeDevice(device, -55, HexUtil.toBytes("13FF" + "1A2B3C4D0501070203040165" + "06A1B2C3D4E5")).getAuthCode());
	}
}
