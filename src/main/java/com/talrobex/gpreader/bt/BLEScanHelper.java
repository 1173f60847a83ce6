/*
 * Runs the device-search flow for the main screen. startScan launches a scan with the two service
 * UUIDs and shows a dialog listing what is found. Scan and discovery results arrive through the
 * BluetoothAdapterHelperCallback methods and are added to the list on the UI thread. Picking a row
 * stops the scan, closes the dialog and hands the device to BleDeviceManager.connect. Canceling,
 * stopping or timing out resets isScanning, the scan button label and the console message. The
 * dialog is built in the constructor, so it exists before any callback can touch it.
 */
package com.talrobex.gpreader.bt;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.talrobex.gpreader.MainActivity;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.ConsoleHelper;

import java.util.UUID;

public class BLEScanHelper implements BluetoothAdapterHelperCallback {
	private static final String TAG = "BLEScanHelper";
	private MainActivity context;
    private BluetoothAdapterHelper bleAdapter;
    private BleDeviceManager bleDeviceManager;
    private ConsoleHelper mConsole;

    public ListFoundDevicesHandler mListFoundDevicesHandler = null;
    private Dialog mDialogFoundDevices;
	
    private Button btnScan;
    private static final int ENABLE_BT_REQUEST_ID = 1;	// Enable BT Activity code
    /**
     * Set by startScan and cleared on each of the stop, cancel, dismiss and discovery-end paths.
     */
    private boolean isScanning = false;

    // Setup service UUIDs to filter on
    public static final UUID[] serviceUuids = new UUID[] {
        DefinedBleUUIDs.Service.VSP,
        DefinedBleUUIDs.Service.RBS
    };

	public boolean isScanning() {
		return isScanning;
	}
	
    public BLEScanHelper(MainActivity context, BleDeviceManager bleDeviceManager, ConsoleHelper console, Button startButton) {
        this.context = context;
        this.bleDeviceManager = bleDeviceManager;
        this.mConsole = console;
        this.btnScan = startButton;
        bleAdapter = new BluetoothAdapterHelper(context, this);

		// Must exist before initialiseDialogFoundDevices runs, because that method installs it as
		// the dialog list's adapter.
		mListFoundDevicesHandler = new ListFoundDevicesHandler(context);
        initialiseDialogFoundDevices("VSP");
    }

    /**
     * Starts a BLE scan filtered on the service UUIDs and shows the found-devices dialog.
     */
    public void startScan() {
        isScanning = true;
        // The scan starts before the dialog appears; the dialog keeps its press-button title until
        // the first device is reported.
        bleAdapter.startBleScan(serviceUuids, true);
        mDialogFoundDevices.show();
    }

    public void enable() {
        if (!bleAdapter.isEnabled()) {
            // Pop up dialog to turn on Bluetooth
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // The user's answer returns to MainActivity's onActivityResult with request code 1;
            // nothing happens here if Bluetooth is already on.
            context.startActivityForResult(enableBtIntent, ENABLE_BT_REQUEST_ID);
        }
    }

    public boolean isEnabled() {
        return bleAdapter.isEnabled();
    }

    /**
     * Initialises the pop up shown during scanning, which lists the found devices
     * and lets the user cancel the scan.
     */
    public void initialiseDialogFoundDevices(String deviceName) { 	 	
    	ListView lv = new ListView(context);
    	lv.setAdapter(mListFoundDevicesHandler);
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				BluetoothDevice item = mListFoundDevicesHandler.getDevice(position);
				// A row with no device behind it is ignored, and the scan keeps running.
				if (item == null) return;

				// Stop scan, close dialog, and connect to device.
				bleAdapter.stopBleScan();
				mDialogFoundDevices.dismiss();
				bleDeviceManager.connect(item);
    		}
    	});
    	
    	mDialogFoundDevices = new Dialog(context, R.style.Dialog);
        mDialogFoundDevices.setContentView(lv);
        mDialogFoundDevices.setTitle("Press button on the data logger.");
        // Outside touches do not close the dialog; it closes on back, on a selection or when
        // scanning ends.
        mDialogFoundDevices.setCanceledOnTouchOutside(false);
        mDialogFoundDevices.setOnCancelListener(new DialogInterface.OnCancelListener() {
            /** Called when the dialog is canceled. */
            public void onCancel(DialogInterface arg0) {
                // Back stops the scan explicitly. Android then dismisses the canceled dialog as
                // well, so the dismiss listener also runs and clears the list.
                Log.d(TAG, "onDialogFoundDevicesCancel");

                isScanning = false;
                bleAdapter.stopBleScan();
                mConsole.print("\nTouch Connect\nto begin.", ConsoleHelper.FormatOption.CLEAR);
                btnScan.setText(R.string.btn_scan);
            }          	
        });
        mDialogFoundDevices.setOnDismissListener(new DialogInterface.OnDismissListener() {
			/** Callback when dialog is dismissed */
			public void onDismiss(DialogInterface arg0) {
				// Runs on every close, whatever caused it, so the next scan starts with an empty
				// list.
				isScanning = false;
				mListFoundDevicesHandler.clearList();
			}
		});
    }

    @Override
    public void onBleStopScan() {
        isScanning = false;
        Log.d(TAG, "onBleStopScan()");
        // Restores the waiting title so the next scan starts with the prompt rather than the
        // selection text.
        mDialogFoundDevices.setTitle("Press button on the data logger.");
        mDialogFoundDevices.dismiss();

        // The timeout message appears only when the helper reports a timeout; other stops leave
        // the console text as it is.
        if (bleAdapter.didTimeOut()) {
            mConsole.print("\nTimed out looking\nfor the data logger.\n\nPlease touch Connect to\ntry again.", ConsoleHelper.FormatOption.CLEAR);
        }
        btnScan.setText(R.string.btn_scan);
    }
    
    /**
     * Called when we want to add a newly found BLE device, also called when we 
     * rediscover a device through scanning (but not discovery)
     */
    @Override
    public void onBleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.v(TAG, "onBleDeviceFound: " + device.getName());
        handleFoundDevice(device, rssi, scanRecord);
    }
    
	/**
	 * After discovery (Classic Bluetooth Devices)
	 */
	@Override
	public void onDiscoveryStop() {
		// After classic discovery the dialog stays open if anything was found, so the user can
		// still pick a device.
		if (mListFoundDevicesHandler.getCount() <= 0) {
			mDialogFoundDevices.dismiss();
		}
        isScanning = false;
        btnScan.setText(R.string.btn_scan);
	}
	
	/**
	 * Called when we want to add a newly Discovered (Classic Bluetooth) device.
	 */
	@Override
	public void onDiscoveryDeviceFound(BluetoothDevice device, int rssi) {
		// Only devices reported as classic-only are added here; dual-mode and LE devices are
		// skipped.
		if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC)
			handleFoundDevice(device, rssi);
	}
	
	protected void handleFoundDevice(final BluetoothDevice device, final int rssi, 
			final byte[] scanRecord) {
		// Posted to the UI thread because it changes the dialog title and the list adapter; the
		// first result switches the title to the selection prompt.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {            	
        		mDialogFoundDevices.setTitle("Select desired data logger:");
        		mListFoundDevicesHandler.addDevice(device, rssi, scanRecord);
            }
        });
	}
	
	/**
	 * Same as the scan-record variant, but it stores no scan data and leaves the dialog title
	 * unchanged.
	 */
	protected void handleFoundDevice(final BluetoothDevice device, final int rssi) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {            	
        		mListFoundDevicesHandler.addDevice(device, rssi);
            }
        });
	}
}
