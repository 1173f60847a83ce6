/*
 * Base for screens that reach a logger over BLE. The subclass calls onCreate(Bundle, int), which
 * sets the layout, creates the scan helper with this activity as its callback, creates the
 * found-devices adapter, and then runs the bindViews, setListeners and setAdapters hooks. Scan
 * results go into that adapter, which the dialog from initialiseDialogFoundDevices shows. A scan
 * that ends by timeout closes the dialog and writes a message to the console. Picking a device and
 * cancelling go to the abstract handlers.
 */
package com.talrobex.gpreader.lairdtoolkit;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talrobex.gpreader.R;
import com.talrobex.gpreader.bt.BluetoothAdapterHelper;
import com.talrobex.gpreader.bt.BluetoothAdapterHelperCallback;
import com.talrobex.gpreader.bt.ListFoundDevicesHandler;

/**
 * Base screen: sets the content view, scans through the Bluetooth adapter and lists the found
 * devices in a dialog. What a pick or a cancel does is left to the subclass.
 */
public abstract class BaseActivity extends AppCompatActivity implements ICommonUi, BluetoothAdapterHelperCallback {
    protected BluetoothAdapterHelper mBluetoothAdapterWrapper;
    protected ListFoundDevicesHandler mListFoundDevicesHandler;
    protected Dialog mDialogFoundDevices;

    protected boolean isPrefPeriodicalScan = false;
    protected boolean isPrefRunInBackground = false;
    /**
     * True while another screen of the app, started from this one, is in front.
     */
    protected boolean isInNewScreen = false;

    /**
     * The helper and the adapter exist before the hooks run, so subclass hooks can use them.
     */
    public void onCreate(Bundle savedInstanceState, int contentViewId) {
        super.onCreate(savedInstanceState);
        setContentView(contentViewId);
        mBluetoothAdapterWrapper = new BluetoothAdapterHelper(this, this);
        mListFoundDevicesHandler = new ListFoundDevicesHandler(this);
        bindViews();
        setListeners();
        setAdapters();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the front means no other screen started from here is showing.
        isInNewScreen = false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Set before the launch, so the flag is already true when this screen's pause and stop
        // callbacks follow.
        isInNewScreen = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Builds the dialog that lists the devices found while scanning.
     */
    public void initialiseDialogFoundDevices(String deviceName) {
        ListView lv = new ListView(this);
        lv.setAdapter(mListFoundDevicesHandler);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDialogFoundDevicesItemClick(parent, view, position, id);
            }
        });
        mDialogFoundDevices = new Dialog(this, R.style.Dialog);
        mDialogFoundDevices.setContentView(lv);
        mDialogFoundDevices.setTitle("Select " + deviceName + " data logger:");
        // Since outside touches are ignored, the dialog ends only by Back, which cancels it, or by
        // an explicit dismiss such as the one in onBleStopScan.
        mDialogFoundDevices.setCanceledOnTouchOutside(false);
        mDialogFoundDevices.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                onDialogFoundDevicesCancel(dialog);
            }
        });
        mDialogFoundDevices.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Also runs after a cancel, because a cancelled Dialog is dismissed as well; each
                // new scan therefore starts with an empty list.
                mListFoundDevicesHandler.clearList();
            }
        });
    }

    protected abstract void onDialogFoundDevicesItemClick(AdapterView<?> parent, View view, int position, long id);

    protected abstract void onDialogFoundDevicesHelper(BluetoothDevice device);

    protected abstract void onDialogFoundDevicesCancel(DialogInterface dialog);

    /**
     * Brings the buttons in line with the connection state.
     */
    public void invalidateUI() {
        uiInvalidateBtnState();
    }

    @Override
    public void bindViews() {
    }

    @Override
    public void setListeners() {
    }

    @Override
    public void setAdapters() {
    }

    @Override
    public void onBleDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // The adapter backs a ListView, so its data must be changed on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                mListFoundDevicesHandler.addDevice(device, rssi, scanRecord);
            }
        });
    }

    @Override
    public void onBleStopScan() {
        runOnUiThread(new Runnable() {
            public void run() {
                // didTimeOut is true only when the helper's own timer ended the scan. A stop asked
                // for by the app leaves the dialog as it is and only refreshes the buttons.
                if (mBluetoothAdapterWrapper.didTimeOut()) {
                    mDialogFoundDevices.dismiss();
                    setConsoleText("\nTimed out looking\nfor the data logger.\n\nPlease touch Connect to\ntry again.");
                }
                uiInvalidateBtnState();
            }
        });
    }

    @Override
    public void onDiscoveryDeviceFound(BluetoothDevice device, int rssi) {
    }

    @Override
    public void onDiscoveryStop() {
    }
}
