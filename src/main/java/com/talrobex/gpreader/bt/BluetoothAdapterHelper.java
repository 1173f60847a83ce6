/*
 * Runs BLE scans filtered on service UUIDs and reports each advertisement and each end of scan to
 * a BluetoothAdapterHelperCallback. All timing goes through one Handler on the main looper. A
 * one-shot scan posts mTimeout, which marks the timeout and calls stopBleScan. A periodic scan
 * posts mRestart, which starts the scan afresh every SCAN_PERIOD. Starting and stopping both
 * remove the pending runnables first, and stopBleScan is the only path to onBleStopScan.
 */
package com.talrobex.gpreader.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wraps the phone's Bluetooth adapter for BLE scans filtered on service UUIDs. Found devices and
 * the end of a scan go to the callback; a scan with a timeout stops by itself after SCAN_PERIOD.
 */
public class BluetoothAdapterHelper {
    /**
     * In milliseconds, so 10 s serves as both the timeout and the restart period.
     */
    private static final long SCAN_PERIOD = 10000;

    private final BluetoothAdapter mAdapter;
    private final BluetoothAdapterHelperCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mScanner;
    /**
     * True from startScan until stopBleScan; a periodic restart keeps it true, so the callback
     * sees no stop between rounds.
     */
    private boolean mScanning = false;
    /**
     * Set just before the timeout stop, so the onBleStopScan handler can tell through didTimeOut
     * whether the helper's own timer ended the scan or the app stopped it; cleared at each start.
     */
    private boolean mTimedOut = false;
    /**
     * Kept so that mRestart repeats the last periodic call with the same UUIDs.
     */
    private UUID[] mPeriodicUuids;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result may come without a scan record, in which case null is passed on instead of
            // bytes.
            byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
            mCallback.onBleDeviceFound(result.getDevice(), result.getRssi(), record);
        }
    };

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            mTimedOut = true;
            stopBleScan();
        }
    };

    private final Runnable mRestart = new Runnable() {
        @Override
        public void run() {
            startBleScanPeriodically(mPeriodicUuids);
        }
    };

    public BluetoothAdapterHelper(Context context, BluetoothAdapterHelperCallback callback) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager != null ? manager.getAdapter() : null;
        mCallback = callback;
    }

    public boolean isEnabled() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public boolean isBleScanning() {
        return mScanning;
    }

    public boolean didTimeOut() {
        return mTimedOut;
    }

    public void startBleScan(UUID[] serviceUuids) {
        startBleScan(serviceUuids, true);
    }

    /**
     * Starts a scan for devices offering any of the services; with a timeout it ends by itself.
     */
    public void startBleScan(UUID[] serviceUuids, boolean withTimeout) {
        // Cancels a timeout or restart left from an earlier scan, so an old timer cannot end this
        // new scan early.
        mHandler.removeCallbacks(mTimeout);
        mHandler.removeCallbacks(mRestart);
        // A running scan is stopped quietly, without onBleStopScan, before the new one starts with
        // the same callback object.
        if (mScanning) {
            mScanner.stopScan(mScanCallback);
        }
        List<ScanFilter> filters = new ArrayList<>();
        // One filter per UUID; the platform reports a device that matches any one of the filters.
        for (UUID uuid : serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mScanner = mAdapter.getBluetoothLeScanner();
        mTimedOut = false;
        mScanning = true;
        mScanner.startScan(filters, settings, mScanCallback);
        if (withTimeout) {
            mHandler.postDelayed(mTimeout, SCAN_PERIOD);
        }
    }

    /**
     * Scans again every SCAN_PERIOD until stopBleScan.
     */
    public void startBleScanPeriodically(UUID[] serviceUuids) {
        mPeriodicUuids = serviceUuids;
        startBleScan(serviceUuids, false);
        // Posted after startBleScan has removed any old mRestart; posted before that call, it
        // would be removed again at once.
        mHandler.postDelayed(mRestart, SCAN_PERIOD);
    }

    public void stopBleScan() {
        mHandler.removeCallbacks(mTimeout);
        mHandler.removeCallbacks(mRestart);
        if (mScanning) {
            mScanning = false;
            mScanner.stopScan(mScanCallback);
            mCallback.onBleStopScan();
        }
    }
}
