/*
 * Pairs a BLE device with a phone key so the two can travel together through Android Parcels, for
 * example inside an Intent or Bundle. Writing puts both fields into one Bundle, the device as a
 * Parcelable and the key as a Serializable. The Parcel constructor reads that same Bundle back
 * under the same two extra names, so the write side and the read side must change together. equals
 * and hashCode compare both fields null-safely, so two instances with an equal device and an equal
 * key behave as one map or set key.
 */
package com.rentalix.cordova.plugin.tlj;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galvovel.ndk_sc.LV_PhoneKey;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

public class DeviceKey implements Parcelable
{
    private static final String PARCEL_EXTRA_BLUETOOTH_DEVICE = "bluetooth_device";
    private static final String PARCEL_EXTRA_KEY = "key";

    public LV_BluetoothLeDevice getDevice() {
        return device;
    }

    public void setDevice(LV_BluetoothLeDevice device) {
        this.device = device;
    }

    public LV_PhoneKey getKey() {
        return key;
    }

    public void setKey(LV_PhoneKey key) {
        this.key = key;
    }

    private LV_BluetoothLeDevice device;
    private LV_PhoneKey key;

    /**
     * Copies the references, not the objects: the new instance shares the same device and key
     * objects with the source.
     */
    public DeviceKey(DeviceKey deviceKey)
    {
        this.device = deviceKey.getDevice();
        this.key = deviceKey.getKey();
    }

    public DeviceKey(LV_BluetoothLeDevice device, LV_PhoneKey key)
    {
        this.device = device;
        this.key = key;
        // device must not be null here, because its hashCode is called to build the log line.
        Log.d(TAG, "device: " + this.device.hashCode() + ";key:" + this.hashCode());
    }

    protected DeviceKey(Parcel in)
    {
        // The class loader of DeviceKey is passed in so the Bundle can rebuild the device and key
        // classes when it unpacks them.
        Bundle bundle = in.readBundle(getClass().getClassLoader());

        this.device = bundle.getParcelable(PARCEL_EXTRA_BLUETOOTH_DEVICE);
        this.key = (LV_PhoneKey)bundle.getSerializable(PARCEL_EXTRA_KEY);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        Bundle bundle = new Bundle(getClass().getClassLoader());

        bundle.putParcelable(PARCEL_EXTRA_BLUETOOTH_DEVICE, this.device);
        bundle.putSerializable(PARCEL_EXTRA_KEY, this.key);
        parcel.writeBundle(bundle);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<DeviceKey> CREATOR = new Creator<DeviceKey>()
    {
        @Override
        public DeviceKey createFromParcel(Parcel in)
        {
            return new DeviceKey(in);
        }

        @Override
        public DeviceKey[] newArray(int size)
        {
            return new DeviceKey[size];
        }
    };

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        // Comparing exact classes rather than using instanceof means a subclass instance never
        // equals a plain DeviceKey.
        if (getClass() != obj.getClass())
            return false;

        DeviceKey other = (DeviceKey)obj;
        if (device == null)
        {
            if (other.device != null)
                return false;
        }
        else if (!device.equals(other.device))
            return false;

        if (key == null)
        {
            if (other.key != null)
                return false;
        }
        else if (!key.equals(other.key))
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Standard 31-multiplier mix of both fields; with both fields null the result is 31 * (31
        // * 1 + 0) + 0 = 961.
        result = prime * result + ((device == null) ? 0 : device.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        return "BluetoothLeDevice [mDevice=" + device + "];phonekey [key=" + key + "]";
    }


    private static final String TAG = "DeviceKey";
}
