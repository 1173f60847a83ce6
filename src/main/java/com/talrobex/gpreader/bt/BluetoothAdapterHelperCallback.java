/*
 * Callbacks for classic Bluetooth discovery results and BLE scan results, each with its own stop
 * notice.
 */
package com.talrobex.gpreader.bt;

import android.bluetooth.BluetoothDevice;

public interface BluetoothAdapterHelperCallback {

    void onDiscoveryDeviceFound(BluetoothDevice device, int rssi);
    void onDiscoveryStop();

    void onBleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
    void onBleStopScan();
}
