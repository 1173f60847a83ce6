/*
 * Provides the shared screen logic for connecting to a BLE peripheral that offers the VSP service.
 * The scan button switches between starting a scan and disconnecting. A found-devices dialog picks
 * the device to connect to. The device manager reports link changes back through the UI callback
 * methods. A subclass must call setBleBaseDeviceManager first, because the listeners, lifecycle
 * overrides and callbacks use the manager without a null check. One Handler holds a three-minute
 * connection timeout: it is armed on connect or after configuration, and cancelled on manual
 * disconnect, back press or configuration.
 */
package com.talrobex.gpreader.lairdtoolkit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrobex.gpreader.R;
import com.talrobex.gpreader.bt.BleDeviceManager;

import java.util.UUID;

public abstract class BleBaseActivity extends BaseActivity implements IBleBaseActivityUiCallback {
    private final static String TAG = "BleBaseActivity";

    // connection states reported by the device manager
    private static final int STATE_CONNECTING = BluetoothProfile.STATE_CONNECTING;
    private static final int STATE_CONNECTED = BluetoothProfile.STATE_CONNECTED;

    protected Button mBtnScan;
    protected LinearLayout mLoggerBtns;
    protected Button mDownloadBtn;
    protected TextView mValueBattery;
    protected TextView mValueRSSI;
    protected TextView mConsole;

    /**
     * Left null until a subclass calls setBleBaseDeviceManager.
     */
    private BleDeviceManager mBleBaseDeviceManager;

    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs the
     * activity. It only ever carries the timeout runnable, which is why
     * removeCallbacksAndMessages(null) is enough to cancel it.
     */
    final Handler handler = new Handler();
    /**
     * Runs once a connection has lasted the whole delay without the timeout being cleared or
     * re-armed: it drops the link and refreshes the button captions.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            Log.d(TAG, "Timeout has occurred, disconnecting...");
            mBleBaseDeviceManager.disconnect();
            uiInvalidateBtnState();
        }
    };

    /**
     * Clears any pending timeout so the link is not dropped while the device is being configured;
     * resumeTimeoutAfterConfig re-arms it.
     */
    public void disableTimeoutForConfig() {
        handler.removeCallbacksAndMessages(null);
    }

    public void resumeTimeoutAfterConfig() {
        // Clearing first keeps at most one timeout pending; the delay works out to 3 * 60 * 1000 =
        // 180000 ms.
        handler.removeCallbacksAndMessages(null);
        // timeout 3 minutes
        handler.postDelayed(runnable, 3 * 60 * 1000);
        invalidateUI();
    }

    /**
     * The 128-bit (16-byte) UUID used by the Virtual Com Port service: 569a1101-b87f-490c-92cb-11ba5ea5167c
     *
     */
    public static final UUID VSP_SERVICE = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");

    /*
     * Services to filter for while scanning.
     */
    public static final UUID serviceUuids[] = {VSP_SERVICE};

    // =====================================
    // Common / Base methods, vars, ...
    // =====================================

    @Override
    public void onCreate(Bundle savedInstanceState, int contentViewId) {
        super.onCreate(savedInstanceState, contentViewId);
    }

    protected BleDeviceManager getBleBaseDeviceManager() {
        return mBleBaseDeviceManager;
    }

    protected void setBleBaseDeviceManager(BleDeviceManager bleBaseDeviceManager) {
        mBleBaseDeviceManager = bleBaseDeviceManager;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        mBtnScan = (Button) findViewById(R.id.btnScan);
        mConsole = (TextView) findViewById(R.id.consoleText);
        mValueBattery = (TextView) findViewById(R.id.batteryLevel);
        mDownloadBtn = (Button) findViewById(R.id.downloadButton);
        mLoggerBtns = (LinearLayout) findViewById(R.id.loggerButtons);
    }

    @Override
    public void setListeners() {
        super.setListeners();

        // common
        mBtnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (view.getId() == R.id.btnScan) {
                    Log.d(TAG, "btnScan click; Connection State: " + mBleBaseDeviceManager.getConnectionState());

                    // With Bluetooth off, only the toast is shown and the method returns without
                    // refreshing the button.
                    if (!mBluetoothAdapterWrapper.isEnabled()) {
                        Log.w(TAG, "Bluetooth must be on to start scanning.");
                        Toast.makeText(getApplication(), "Bluetooth must be on to start scanning.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // When connected, a tap disconnects; while connecting, a tap only shows a
                    // toast; in any other state it starts a scan.
                    if (mBleBaseDeviceManager.getConnectionState() == STATE_CONNECTED || mBleBaseDeviceManager.getConnectionState() == STATE_CONNECTING) {
                        if (mBleBaseDeviceManager.getConnectionState() == STATE_CONNECTED) {
                            Log.d(TAG, "btnScan click, Disconnecting");
                            // disable the timeout
                            handler.removeCallbacksAndMessages(null);
                            // The timeout is cleared first so it cannot fire later and disconnect
                            // an already idle link.
                            mBleBaseDeviceManager.disconnect();
                        } else if (mBleBaseDeviceManager.getConnectionState() == STATE_CONNECTING) {
                            Toast.makeText(getApplication(), "Wait for connection!", Toast.LENGTH_SHORT).show();
                        }


                    } else {
                        mBtnScan.setText("Scanning...");
                        mConsole.setText(R.string.connectingMsg);

                        // The preference chooses between periodic and single scanning; both are
                        // given serviceUuids as the filter.
                        if (isPrefPeriodicalScan) {
                            mBluetoothAdapterWrapper.startBleScanPeriodically(serviceUuids);
                        } else {
                            mBluetoothAdapterWrapper.startBleScan(serviceUuids);
                        }

                        // Picking a device in this dialog leads to onDialogFoundDevicesHelper;
                        // cancelling it leads to onDialogFoundDevicesCancel.
                        mDialogFoundDevices.show();
                    }

                    // Reached in every branch except Bluetooth off, so the caption follows the
                    // state after a disconnect or a scan start.
                    uiInvalidateBtnState();
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        // If either flag is set, pausing leaves the scan and the link untouched. Otherwise only
        // one action is taken: a running scan is stopped, or else an open or opening link is
        // dropped.
        if (!isInNewScreen && !isPrefRunInBackground) {
            // if scanning, stop scanning
            if (mBluetoothAdapterWrapper.isBleScanning()) {
                mBluetoothAdapterWrapper.stopBleScan();
            } else
                // if connected or connecting, disconnect
                if (mBleBaseDeviceManager.getConnectionState() == STATE_CONNECTED
                        || mBleBaseDeviceManager.getConnectionState() == STATE_CONNECTING) {

                    mBleBaseDeviceManager.disconnect();

                }
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike onPause, this ignores the preference flags, so pressing back always ends the link
        // and the pending timeout.
        Log.d(TAG, "Back pressed");
        // Disconnects whatever the state, including when already idle.
        // disable the timeout
        handler.removeCallbacksAndMessages(null);
        mBleBaseDeviceManager.disconnect();
        finish();
    }

    // ===================================================================
    // Interface: IBleBaseActivityUiCallback: Methods invoked by DeviceManager
    // ===================================================================

    @Override
    public void onUiConnecting() {
    }

    @Override
    public void onUiConnected() {
        // View changes are posted to the UI thread, since the manager may invoke this callback
        // from another thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, "onUiConnected");
                mBtnScan.setText(R.string.btn_disconnect);
                mValueBattery.setText("Battery Level: " + "?");
                // set the text view
                mConsole.setText("\nConnected to\n" + mBleBaseDeviceManager.getBluetoothDevice().getName());
            }
        });

        // timeout 3 minutes
        handler.removeCallbacksAndMessages(null);
        // Re-arming on each connect restarts the 180000 ms window, so a reconnect gets a fresh
        // timeout rather than what was left of the old one.
        handler.postDelayed(runnable, 3 * 60 * 1000);

        invalidateUI();
    }

    @Override
    public void onUiDisconnected(final int status) {
        // The status is only logged; the UI returns to the scan caption and hides the download and
        // logger controls whatever the cause.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, "onUiDisconnected status: " + status);

                mBtnScan.setText(getResources().getString(R.string.btn_scan));
                mValueBattery.setText("Battery Level: ?");

                // append keeps the earlier console text, such as the "Connected to" message, above
                // this line.
                mConsole.append("\nDisconnected from\n " + mBleBaseDeviceManager.getBluetoothDevice().getName());

                mDownloadBtn.setVisibility(View.INVISIBLE);
                mLoggerBtns.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onUiDisconnecting() {
    }

    @Override
    public void onUiBatteryRead(final int valueBattery) {
        Log.d(TAG, "onUiBatteryRead()");

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The view is forced visible before the value is written; for example, 87 becomes
                // "Battery Level: 87%".
                mValueBattery.setVisibility(View.VISIBLE);
                mValueBattery.setText("Battery Level: " + valueBattery + "%");
            }

        });
    }

    @Override
    public void onUiDidReadHardwareVersion(final String value) {
        // The hardware version, software version and serial number are only logged; no view shows
        // them.
        Log.d(TAG, "onUiDidReadHardwareVersion: " + value);
    }


    @Override
    public void onUiDidReadSoftwareVersion(final String value) {
        Log.d(TAG, "onUiDidReadSoftwareVersion: " + value);
    }

    @Override
    public void onUiDidReadSerialNumber(final String value) {
        Log.d(TAG, "onUiDidReadSerialNumber: " + value);
    }

    @Override
    public void onUiReadRemoteRssi(final int value) {
        runOnUiThread(new Runnable() {
            public void run() {
                mValueRSSI.setText(value + " db");
            }
        });
    }

    // =====================================
    // Common(Base) methods for onDialogFoundDevices*()
    // =====================================

    @Override
    protected void onDialogFoundDevicesItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null device ignores the click, leaving the dialog open and the scan running.
        BluetoothDevice device = mListFoundDevicesHandler.getDevice(position);
        if (device == null) {
            return;
        }
        onDialogFoundDevicesHelper(device);
    }

    @Override
    protected void onDialogFoundDevicesHelper(BluetoothDevice device) {
        Log.v(TAG, "onDialogFoundDevicesHelper");

        // The scan stops and the dialog closes before connect is requested.
        mBluetoothAdapterWrapper.stopBleScan();
        mDialogFoundDevices.dismiss();

        // Connect device
        mBleBaseDeviceManager.connect(device);
        // If the manager already reports connecting, this shows "Scanning..." and the connecting
        // message.
        uiInvalidateBtnState();
    }

    @Override
    protected void onDialogFoundDevicesCancel(DialogInterface dialog) {
        Log.d(TAG, "onDialogFoundDevicesCancel");
        // Cancelling stops the scan and restores the prompt; no connection is attempted.
        mBluetoothAdapterWrapper.stopBleScan();
        setConsoleText("\nTouch Connect\nto begin.");
        uiInvalidateBtnState();
    }

    @Override
    public void setConsoleText(final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Replaces the whole console text; the surrounding runnable lets callers off the
                // UI thread use this method.
                mConsole.setText(value);
            }
        });
    }

    // =====================================
    // Subclass(Child) overridable methods
    // =====================================

    @Override
    public void uiInvalidateBtnState() {
        Log.d(TAG, "uiInvalidateBtnState()");

        // update button caption and other ui elements
        runOnUiThread(new Runnable() {
            public void run() {
                // The state is read inside the posted runnable, so the captions match the state
                // when it runs on the UI thread, not when it was requested.
                int connectionState = mBleBaseDeviceManager.getConnectionState();

                Log.d(TAG, "connection state: " + connectionState);

                // Connected shows the btn_disconnect caption. Connecting shows "Scanning...",
                // hides the download button and shows the connecting message. Any other state
                // shows btn_scan and hides the download button. The logger buttons are only hidden
                // in onUiDisconnected.
                if (connectionState == STATE_CONNECTED || connectionState == STATE_CONNECTING) {
                    if (connectionState == STATE_CONNECTED) {
                        mBtnScan.setText(R.string.btn_disconnect);
                    } else if (connectionState == STATE_CONNECTING) {
                        mBtnScan.setText("Scanning...");

                        // reset some buttons
                        mDownloadBtn.setVisibility(View.INVISIBLE);

                        mConsole.setText(R.string.connectingMsg);
                    }
                } else {
                    mBtnScan.setText(R.string.btn_scan);
                    mDownloadBtn.setVisibility(View.INVISIBLE);

                }

                // Asks the framework to rebuild the options menu so its items can follow the new
                // state.
                invalidateOptionsMenu();
            }
        });
    }

}
