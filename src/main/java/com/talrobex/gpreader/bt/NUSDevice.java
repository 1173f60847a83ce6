/*
 * Serial transport over the NUS service. run enables notifications on the TX characteristic, and
 * the descriptor write that follows tells BleDeviceManager the link is ready. Incoming TX
 * notifications go to SerialManager as text. SendData writes outgoing chunks to the RX
 * characteristic, and each write confirmation asks SerialManager for the next chunk.
 */
package com.talrobex.gpreader.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.talrobex.gpreader.misc.SysLogHelper;

// Nordic UART Service(NUS)
public class NUSDevice extends BleDeviceFacetBase implements SerialManager.ISerialDevice {
    private static final String TAG = "NUSDevice";

    /**
     * Set by SerialManager.addSerialDevice; until then, received data and write confirmations are
     * dropped.
     */
    private SerialManager serialManager = null;

    private BluetoothGattCharacteristic mCharTx;
    private BluetoothGattCharacteristic mCharRx;

    public NUSDevice(BleDeviceManager devMngr, BluetoothGatt gatt) {
        super(devMngr, gatt.getService(DefinedBleUUIDs.Service.NUS), gatt);

        // 获取发送接收特征，保存
        mCharTx = service.getCharacteristic(DefinedBleUUIDs.Characteristic.NUS_TX);
        mCharRx = service.getCharacteristic(DefinedBleUUIDs.Characteristic.NUS_RX);
    }

    @Override
    public void run() {
        // 开启接收特征值通知
        enableCharacteristicNotification(mCharTx);
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        // Only the TX notification descriptor signals readiness; false marks NUS in the readiness
        // log.
        if (descriptor.getCharacteristic().getUuid().equals(DefinedBleUUIDs.Characteristic.NUS_TX)) {
            bleDeviceManager.postSerialCommSetup(false);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
        if (ch.getUuid().equals(DefinedBleUUIDs.Characteristic.NUS_TX)) {
            // Decodes the whole value from offset 0; one notification may hold only part of a
            // line, which SerialManager reassembles.
            String data = ch.getStringValue(0);
            SysLogHelper.getInstance().log("rcvd: " + data);
            Log.d(TAG, "rcvd: " + data);
            if (serialManager != null) {
                serialManager.onDataReceived(data);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic ch) {
        if (ch.getUuid().equals(DefinedBleUUIDs.Characteristic.NUS_RX)) {
            if (serialManager != null) {
                serialManager.onDataSent();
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
        // If Android refuses to queue the write, this returns false, and no onCharacteristicWrite,
        // and so no onDataSent, follows for this chunk.
        boolean result = gatt.writeCharacteristic(mCharRx);
        if (result) {
            SysLogHelper.getInstance().log("sent: " + data);
            Log.d(TAG, "sent:" + data);
        }
        return result;
    }

}
