/*
 * Declares the link and device-reading events BleBaseActivity receives; its implementations change
 * views only inside runOnUiThread runnables, while the version and serial-number callbacks only
 * log.
 */
package com.talrobex.gpreader.lairdtoolkit;

/**
 * Callbacks from the BLE device manager to the activity UI.
 */
public interface IBleBaseActivityUiCallback {
    void onUiConnecting();

    void onUiConnected();

    void onUiDisconnecting();

    void onUiDisconnected(int status);

    void onUiBatteryRead(int valueBattery);

    void onUiDidReadHardwareVersion(final String value);

    void onUiDidReadSoftwareVersion(final String value);

    void onUiDidReadSerialNumber(final String value);

    void onUiReadRemoteRssi(int value);

    void setConsoleText(final String value);

}
