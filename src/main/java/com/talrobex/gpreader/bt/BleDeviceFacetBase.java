/*
 * Base for handlers bound to one GATT service of a connected device, holding the device manager,
 * the service and the GATT connection for subclasses. The callback methods and run() do nothing
 * here, and subclasses override the ones they need. enableCharacteristicNotification turns on
 * notifications for a characteristic both locally and on the remote device.
 */
package com.talrobex.gpreader.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.Objects;

public abstract class BleDeviceFacetBase {
	private static final String TAG = "BleDeviceFacetBase";
	protected BluetoothGattService service;
	protected BluetoothGatt gatt;
    protected BleDeviceManager bleDeviceManager;

	public BleDeviceFacetBase(BleDeviceManager devMngr, BluetoothGattService svc, BluetoothGatt gatt) {
        this.bleDeviceManager = devMngr;
		this.service = svc;
		this.gatt = gatt;
	}

	public void run() { }

	public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) { }
	public void onCharacteristicRead(BluetoothGattCharacteristic characteristic) { }
	public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) { }
	public void onDescriptorWrite(BluetoothGattDescriptor descriptor) { }

	protected boolean enableCharacteristicNotification(BluetoothGattCharacteristic tx) {
        // Throws NullPointerException with this message when there is no GATT connection.
        Objects.requireNonNull(gatt, "mBluetoothGatt object is null!");

        // The local enable comes first; without it Android does not deliver change callbacks even
        // if the remote side sends them.
        if (!gatt.setCharacteristicNotification(tx, true)) {
            return false;
        }

        BluetoothGattDescriptor descriptor = tx.getDescriptor(
                DefinedBleUUIDs.Descriptor.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
        if (descriptor == null) {
            return false;
        }

        int prop = tx.getProperties();
        // The enable value is set only for characteristics with the notify property; otherwise the
        // descriptor is written with whatever value it already holds.
        if ((prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            boolean setStatus = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            Log.i(TAG, "NOTIFY: " + setStatus);
        }

        // true only means the write was started; the outcome arrives later through the GATT
        // callback.
        boolean status = gatt.writeDescriptor(descriptor);
        Log.i(TAG, "writeDescriptor success: " + status);
        return status;
    }
}
