package com.talrobex.gpreader.bt.ble.vsp;

/**
 * Events of the serial channel to the logger (VSP or NUS).
 */
public interface VirtualSerialPortDeviceCallback {
    void onUiVspServiceFound(boolean found);

    void onUiUploaded();

    /**
     * The whole message has been written to the logger.
     */
    void onUiSendDataSuccess(String data);

    /**
     * A fragment as it arrived; lines end in CR LF.
     */
    void onUiReceiveData(String data);
}
