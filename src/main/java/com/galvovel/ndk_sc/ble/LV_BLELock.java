package com.galvovel.ndk_sc.ble;

import a.a.a.HexUtil;
import a.a.a.c.ConnectState;
import a.a.a.d.BleEngine;
import a.a.a.d.PeriodScanCallback;
import a.a.a.e.IConnectCallback;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.galvovel.ndk_sc.LV_PhoneKey;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

public class LV_BLELock {
	private static final String TAG = "LV_BLELock";
	private BleEngine myBLE = new BleEngine();

	/**
	 * 系统打开蓝牙对话框
	 * @param activity Activity
	 * @param REQUEST_ENABLE_BT Int Type
	 */
	public static void enableBluetooth(Activity activity, int REQUEST_ENABLE_BT) {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	/**
	 * 手机蓝牙是否开启，前提是已得到支持
	 * @param context Your context
	 * @return True if OK else false
	 */
	public static boolean isBleEnable(Context context) {
		// Checking support first guarantees a non-null adapter before isEnabled is called below.
		if (!isSupportBle(context))
			return false;
		else {
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter.isEnabled()) return true;
			else return false;
		}
	}

	/**
	 * 判断手机是否支持蓝牙且获取到adapter
	 * @param context Your context
	 * @return If support true else false
	 */
	public static boolean isSupportBle(Context context) {
		// A null context, or a device without the BLE feature, yields false before the Bluetooth
		// service is requested.
		if (context == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			return false;
		else {
			BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null)
				return false;
			else
				return true;

		}
	}

	/**
	 * 连接锁对应的设备并开始开门流程，若已有开门流程在进行则直接返回
	 */
	public synchronized void OpenDoor(LV_BluetoothLeDevice device, LV_PhoneKey key, String lockCode){
		synchronized (this.myBLE) {
			// Returns at once, changing nothing, while an opening runs; opening is set a few
			// lines below.
			if (this.myBLE.opening)
				return;

			this.myBLE.close();
			this.myBLE.opening = true;
			this.myBLE.device = device;
			this.myBLE.key = key;
			this.myBLE.lockCode = lockCode;
			this.myBLE.answered = false;
			this.myBLE.packetCount = 0;
			this.myBLE.nextPacket = 0;
			this.myBLE.packetsWritten = 0;

			// key id as exactly 8 hex digits
			String kidHex = Long.toHexString(key.getKid());
			if (kidHex.length() < 8) {
				for (int length = kidHex.length(); length < 8; length++) {
					kidHex = "0" + kidHex;
				}
			} else {
				kidHex = kidHex.substring(kidHex.length() - 8);
			}
			this.myBLE.keyId = HexUtil.toBytes(kidHex);

			// bytes 5..2 of the temporary MAC address, reversed
			byte[] macBytes = HexUtil.toBytes(device.getMacTempAddress());
			byte[] macPart = this.myBLE.macPart;
			macPart[0] = macBytes[5];
			macPart[1] = macBytes[4];
			macPart[2] = macBytes[3];
			macPart[3] = macBytes[2];

			// key content is sent in packets of 19 bytes
			byte[] keyContent = HexUtil.toBytes(key.getKeyContent());
			this.myBLE.keyContent = keyContent;
			// Rounds up: 38 bytes give 2 packets, 40 bytes give 3, and an empty key gives 0.
			if (keyContent.length % BleEngine.PACKET_KEY_BYTES == 0) {
				this.myBLE.packetCount = keyContent.length / BleEngine.PACKET_KEY_BYTES;
			} else {
				this.myBLE.packetCount = keyContent.length / BleEngine.PACKET_KEY_BYTES + 1;
			}

			HexUtil.toHex(this.myBLE.device.getScanRecord());
			this.myBLE.nextPacket++;

			BluetoothDevice bluetoothDevice = this.myBLE.device.getDevice();
			IConnectCallback connectCallback = this.myBLE.connectCallback;
			if (bluetoothDevice == null || connectCallback == null) {
				throw new IllegalArgumentException("this BluetoothDevice or IConnectCallback is Null!");
			}
			Handler handler = this.myBLE.handler;
			// Without a handler, the connect timeout message is not posted, so no delayed message
			// follows after timeout milliseconds.
			if (handler != null) {
				// schedules the connect timeout
				Message message = handler.obtainMessage(BleEngine.MSG_CONNECT_TIMEOUT, connectCallback);
				this.myBLE.handler.sendMessageDelayed(message, this.myBLE.timeout);
				this.myBLE.connectCallback = connectCallback;
			}
			this.myBLE.connectState = ConnectState.CONNECT_PROCESS;
			// autoConnect is false, so this is a direct connection attempt. context is assigned only
			// by init when it gets a non-null context.
			bluetoothDevice.connectGatt(this.myBLE.context, false, this.myBLE.gattCallback);
		}
	}

	/**
	 * 关闭初始化类，并将已连接的设备移除连接
	 */
	public synchronized void gttClose(){
		this.myBLE.close();
	}

	/**
	 * 初始化蓝牙适配器并设置回调
	 * @param pLV_BleCallback LV_BleCallback
	 * @param context Your app context
	 */
	public synchronized void init(Context context, LV_BleCallback pLV_BleCallback){
		synchronized (this.myBLE) {
			if (context != null) {
				// Keeps the application context so that no Activity is retained. A null context
				// leaves the earlier adapter fields in place and still replaces the callback.
				this.myBLE.context = context.getApplicationContext();
				this.myBLE.bluetoothManager = (BluetoothManager) this.myBLE.context.getSystemService(Context.BLUETOOTH_SERVICE);
				this.myBLE.bluetoothAdapter = this.myBLE.bluetoothManager.getAdapter();
			}
			this.myBLE.callback = pLV_BleCallback;
		}
	}

	/**
	 * 设置扫描设备的超时时间
	 */
	public void setScanTimeout(int pTimeout){
		this.myBLE.scanTimeout = pTimeout;
	}
	
	/**
	 * 开始扫描此锁对应的设备
	 */
	public synchronized void startScan(){
		synchronized (this.myBLE) {
			PeriodScanCallback periodScanCallback = this.myBLE.scanCallback;
			// Fails before scanCallback is changed if it is null.
			if (periodScanCallback == null) {
				throw new IllegalArgumentException("this PeriodScanCallback is Null!");
			}
			periodScanCallback.engine = this.myBLE;
			periodScanCallback.scanning = true;
			periodScanCallback.timeout = this.myBLE.scanTimeout;
			periodScanCallback.start();
		}
	}
	
	/**
	 * 停止搜索设备
	 */
	public synchronized void stopScan(){
		this.myBLE.stopScan();
	}
}
