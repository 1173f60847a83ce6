/*
 * First setup stage after service discovery. It reads the Software Revision String from the Device
 * Information Service, stores it in MyApplication and hands the version back to BleDeviceManager,
 * which picks the serial service.
 */
package com.talrobex.gpreader.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talrobex.gpreader.MyApplication;

// Device Information Service.     读取Software Version特征值
public class DISDevice extends BleDeviceFacetBase {

    public DISDevice(BleDeviceManager devMngr, BluetoothGatt gatt) {
        // 获取指定Service，并保存
        super(devMngr, gatt.getService(DefinedBleUUIDs.Service.DEVICE_INFORMATION), gatt);
    }

    @Override
    public void run() {
        BluetoothGattCharacteristic ch;

        // 读取Software Version 特征值
        ch = service.getCharacteristic(DefinedBleUUIDs.Characteristic.SOFTWARE_REVISION_STRING);
        // The value comes back through BleDeviceManager.onCharacteristicRead, which forwards it
        // here only on GATT_SUCCESS.
        gatt.readCharacteristic(ch);
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic ch) {
        MyApplication theApp;

        if (DefinedBleUUIDs.Characteristic.SOFTWARE_REVISION_STRING.equals(ch.getUuid())) {
            // 保存读取到的固件版本字符串
            theApp = MyApplication.getInstance();
            theApp.setSoftwareVersion(ch.getStringValue(0));

            // The version is read back from the application as an int rather than passed on as the
            // raw string.
            bleDeviceManager.postSoftwareVersionFound(theApp.getSoftwareVersion());
        }
    }
}
