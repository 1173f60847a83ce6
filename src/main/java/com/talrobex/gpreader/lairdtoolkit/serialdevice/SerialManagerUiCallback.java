package com.talrobex.gpreader.lairdtoolkit.serialdevice;

import com.talrobex.gpreader.bt.ble.vsp.VirtualSerialPortDeviceCallback;
import com.talrobex.gpreader.lairdtoolkit.IBleBaseActivityUiCallback;

/**
 * What bt.SerialManager reports to the screen or service that set it as its callback: the
 * connection events MyApplication passes on, and the serial data sent and received.
 */
public interface SerialManagerUiCallback extends IBleBaseActivityUiCallback, VirtualSerialPortDeviceCallback {
    void onUiBatteryLevel(int valueBattery);
}
