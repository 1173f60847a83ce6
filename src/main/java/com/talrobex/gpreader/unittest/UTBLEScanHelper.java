/*
 * Wraps BluetoothAdapterHelper for the test host activity. startScan() clears the remembered
 * device and starts a BLE scan filtered by serviceUuids. The first device reported by either scan
 * callback is kept in bleDeviceFound and schedules stopBleScan() two seconds later on a Handler;
 * later hits in the same scan are ignored. When the scan stops, onBleStopScan() cancels any
 * pending stop and passes the kept device, if there is one, to BleDeviceManager.connect().
 */
package com.talrobex.gpreader.unittest;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;

import com.talrobex.gpreader.bt.BleDeviceManager;
import com.talrobex.gpreader.bt.BluetoothAdapterHelper;
import com.talrobex.gpreader.bt.BluetoothAdapterHelperCallback;
import com.talrobex.gpreader.bt.DefinedBleUUIDs;

import java.util.UUID;

/**
 * This is a proxy of the BluetoothAdapterHelper for the unit test use.
 */
public class UTBLEScanHelper implements BluetoothAdapterHelperCallback {

    private UTCaseHolderActivity context;
    private BluetoothAdapterHelper bleAdapter;
    private BleDeviceManager bleDeviceManager;
    BluetoothDevice bleDeviceFound = null; // the first device found in the current scan
    /**
     * Bound to the thread that constructs this helper and used only to run the delayed scan stop.
     */
    private final Handler mBleScanDelayAfterFoundDevice = new Handler();
    /**
     * Request code sent with the enable-Bluetooth intent; the activity receives the result with
     * this code.
     */
    private static final int ENABLE_BT_REQUEST_ID = 1;
    public static final UUID[] serviceUuids = {DefinedBleUUIDs.Service.VSP, DefinedBleUUIDs.Service.RBS }; // Modify here to filter the supported service

    public UTBLEScanHelper(UTCaseHolderActivity context, BleDeviceManager bleManager) {
        this.context = context;
        this.bleDeviceManager = bleManager;

        // Registers this object as the adapter callback, so the scan events handled below arrive
        // here.
        bleAdapter = new BluetoothAdapterHelper(context, this);
    }

    public String getBleDevName() {
        String ret = "";
        if (bleDeviceFound != null) {
            // BluetoothDevice.getName() can return null, so the result may be null rather than "".
            ret = bleDeviceFound.getName();
        }

        return ret;
    }

    /**
     * Start BLE scan and connect to the first matched device
     */
    public void startScan() {
        // Cleared before every scan so that the first-device check in the callbacks starts over.
        bleDeviceFound = null;
        bleAdapter.startBleScan(serviceUuids, true);
    }

    public void enable() {
        if (!bleAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The system prompt appears only when Bluetooth is off; otherwise the call does
            // nothing.
            context.startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
        }
    }

    public boolean isEnabled() {
        return bleAdapter.isEnabled();
    }

    @Override
    public void onBleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (bleDeviceFound !=null ) {// only take the first device, the scan stops 2 seconds later
            return;
        }
        bleDeviceFound = device;
        // Drops any earlier pending stop before scheduling the 2000 ms one.
        mBleScanDelayAfterFoundDevice.removeCallbacksAndMessages(null);
        mBleScanDelayAfterFoundDevice.postDelayed(new Runnable() {
            @Override
            public void run() {
                bleAdapter.stopBleScan();
            }
        },2000);
    }

    @Override
    public void onBleStopScan() {
        // A stop can come from the delayed runnable or from elsewhere, so pending stops are
        // cancelled to keep them from cutting a later scan short.
        mBleScanDelayAfterFoundDevice.removeCallbacksAndMessages(null);
        if (bleDeviceFound != null ) {
            bleDeviceManager.connect(bleDeviceFound);
        }
    }

    @Override
    public void onDiscoveryDeviceFound(BluetoothDevice device, int rssi) {
        // Classic discovery hits follow the same first-device rule, and the stop still goes
        // through stopBleScan().
        if (bleDeviceFound !=null ) {
            return;
        }
        bleDeviceFound = device;
        mBleScanDelayAfterFoundDevice.removeCallbacksAndMessages(null);
        mBleScanDelayAfterFoundDevice.postDelayed(new Runnable() {
            @Override
            public void run() {
                bleAdapter.stopBleScan();
            }
        },2000);
    }

    @Override
    public void onDiscoveryStop() {
    }
}
