/*
 * Serial transport over the VSP service. It works like the NUS path but may add a first step. If
 * the service has a Modem In characteristic, run writes 0x01 to it, and notifications on TX are
 * enabled only when that write is confirmed; otherwise they are enabled at once. The TX descriptor
 * write then reports readiness to BleDeviceManager. TX notifications go to SerialManager as text,
 * and SendData writes chunks to RX, whose confirmations drive SerialManager.onDataSent.
 */
package com.talrobex.gpreader.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.talrobex.gpreader.misc.SysLogHelper;

// Laird Virtual Serial Port (VSP) service
public class VSPDevice extends BleDeviceFacetBase implements SerialManager.ISerialDevice {
    private static final String TAG = "VSPDevice";

    private SerialManager serialManager = null;

    private BluetoothGattCharacteristic mCharTx;
    private BluetoothGattCharacteristic mCharRx;
    private BluetoothGattCharacteristic mCharModemIn;
    private BluetoothGattCharacteristic mCharModemOut;

    public VSPDevice(BleDeviceManager devMngr, BluetoothGatt gatt) {
        super(devMngr, gatt.getService(DefinedBleUUIDs.Service.VSP), gatt);

        // 获取Serial Port相关特征，保存
        mCharTx = service.getCharacteristic(DefinedBleUUIDs.Characteristic.VSP_TX);
        mCharRx = service.getCharacteristic(DefinedBleUUIDs.Characteristic.VSP_RX);
        // May be null when the service lacks this characteristic; run checks for that.
        mCharModemIn = service.getCharacteristic(DefinedBleUUIDs.Characteristic.VSP_MODEM_IN);
        mCharModemOut = service.getCharacteristic(DefinedBleUUIDs.Characteristic.VSP_MODEM_OUT);
    }

    @Override
    public void run() {
        if (mCharModemIn != null) {
            // 先写入Modem In特征，写入完成后再开启接收特征值通知
            byte[] val = {0x01};
            mCharModemIn.setValue(val);
            // The two GATT operations are chained rather than issued together: enabling
            // notifications waits for this write's confirmation in onCharacteristicWrite.
            gatt.writeCharacteristic(mCharModemIn);
        } else {
            // 开启接收特征值通知
            enableCharacteristicNotification(mCharTx);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        // Only the TX notification descriptor signals readiness; true marks VSP in the readiness
        // log.
        if (descriptor.getCharacteristic().getUuid().equals(DefinedBleUUIDs.Characteristic.VSP_TX)) {
            bleDeviceManager.postSerialCommSetup(true);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic ch) {
        // Confirmations of data chunks and of the Modem In write share this callback and are told
        // apart by UUID.
        if (ch.getUuid().equals(DefinedBleUUIDs.Characteristic.VSP_RX)) {
            if (serialManager != null) {
                serialManager.onDataSent();
            }
        } else if (ch.getUuid().equals(DefinedBleUUIDs.Characteristic.VSP_MODEM_IN)) {
            // Modem In写入完成，开启接收特征值通知
            enableCharacteristicNotification(mCharTx);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
        if (ch.getUuid().equals(DefinedBleUUIDs.Characteristic.VSP_TX)) {
            // The value is decoded from offset 0 and may be only part of a line; SerialManager
            // joins fragments until a CRLF arrives.
            String data = ch.getStringValue(0);


            SysLogHelper.getInstance().log("rcvd: " + data);
            Log.d(TAG, "rcvd: " + data);
            if (serialManager != null) {
                serialManager.onDataReceived(data);
            }
        }
    }

    @Override
    public void setSerialManager(SerialManager sMngr) {
        serialManager = sMngr;
    }

    @Override
    public boolean SendData(String data) {

        mCharRx.setValue(data);
        // A false return means Android did not queue the write, so no confirmation, and no next
        // chunk, follows for it.
        boolean result = gatt.writeCharacteristic(mCharRx);
        if (result) {
            SysLogHelper.getInstance().log("sent: " + data);
            Log.d(TAG, "sent:" + data);
        }
        return result;
    }


}
