/*
 * Acts as the GATT callback for one BLE connection and drives it through setup. connect opens the
 * GATT client, a successful connection starts service discovery, and discovery hands control to a
 * DISDevice that reads the software version. postSoftwareVersionFound then installs either a
 * VSPDevice or an NUSDevice as the serial transport inside the SerialManager. Whichever stage is
 * held in bleDeviceFacet receives every read, write, notification and descriptor callback. On
 * disconnect or a failed status it clears the stage, resets the SerialManager and closes the GATT,
 * unless the device is bonding; then a bond-state receiver finishes that cleanup later.
 */
package com.talrobex.gpreader.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.talrobex.gpreader.MyApplication;

// 蓝牙设备管理
public class BleDeviceManager extends BluetoothGattCallback {
    private static final String TAG = "BleDeviceManager";

    /**
     * Used both for connectGatt and for registering and unregistering mReceiver; both receiver
     * calls go through this same context.
     */
    private Context mContext;

    private BluetoothGatt mBluetoothGatt = null; // 主动连接蓝牙设备后生成的GATT代理
    private BluetoothDevice mBluetoothDevice = null; // 主动连接的目标设备
    private IBleDeviceManagerCallback callback = null; // BleDeviceManager在连接状态有变化或通信就绪时，通过该回调通知调用方

    /**
     * Changed only in onConnectionStateChange, so it stays STATE_DISCONNECTED while a connect
     * attempt is still pending.
     */
    private int bltConnState = BluetoothProfile.STATE_DISCONNECTED; // 利用BluetoothGattCallback的onConnectionStateChange记录当前设备连接状态，并据此决定是否关闭GATT客户端

    /**
     * 配对状态变化广播接收者是否已注册
     */
    private boolean mIsReceiverRegistered = false;

    /**
     * SerialManager passes itself in, so disconnect handling can reset it and the chosen serial
     * device can be registered with it.
     */
    public BleDeviceManager(SerialManager sMngr) {
        this.serialManager = sMngr;
        mContext = MyApplication.getInstance(); // 获取Application实例
    }

    public void setCallback(IBleDeviceManagerCallback cb) {
        this.callback = cb;
    }

    // 获取目前连接的蓝牙设备实例
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    // 获取当前设备连接状态
    public int getConnectionState() {
        return bltConnState;
    }

    public void connect(BluetoothDevice device) {
        Log.d(TAG, "connect " + toString());
        mBluetoothDevice = device;
        // autoConnect is false, so this is a direct connection attempt; the outcome arrives
        // asynchronously in onConnectionStateChange on this object.
        mBluetoothGatt = device.connectGatt(mContext, false, this); // 连接蓝牙设备，生成GATT
    }

    /**
     * Only requests the disconnect; the GATT is closed later by manageGatt, once
     * onConnectionStateChange reports the disconnected state. Does nothing if no GATT is open.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // On any other status newState is ignored and the link is treated as lost (see the else
        // branch).
        if (status == BluetoothGatt.GATT_SUCCESS) { // 正常收到成功回调
            bltConnState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) { // 已经连接
                if (callback != null) {
                    callback.onBleConnected();
                }
                // Registered once the link is up, so that bond-state changes during setup can run
                // the deferred cleanup in mReceiver.
                registerReceiver();
                // The result arrives in onServicesDiscovered, which starts the DIS stage.
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // 已经断开
                if (callback != null) {
                    callback.onBleDisconnected();
                }

                // Dropping the stage stops later GATT callbacks from reaching a stale DIS, VSP or
                // NUS handler.
                bleDeviceFacet = null;
                serialManager.reset();

                // Runs after bltConnState was set above, so manageGatt sees STATE_DISCONNECTED and
                // closes the GATT unless bonding is in progress.
                manageGatt();

                unregisterReceiver();
            }
        } else { // 不正常回调
            // Send as disconnected
            bltConnState = BluetoothProfile.STATE_DISCONNECTED;
            if (callback != null) {
                callback.onBleDisconnected();
            }

            bleDeviceFacet = null;
            serialManager.reset();

            manageGatt();

            unregisterReceiver();
        }
    }

    /*** Bluetooth bonding(pairing) started ***/
    protected void onBonding() {
    }

    /*** Bluetooth bonded ***/
    protected void onBonded() {
    }

    /*** Bluetooth NOT bonded ***/
    protected void notBonded() {
    }
    // 广播接收者，接收系统配对状态变化信息
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 配对信息有改变时
            if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                // With BluetoothDevice.ERROR as the default, a missing extra matches none of the
                // three branches and is ignored.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);

                // 正在配对中
                if (bondState == BluetoothDevice.BOND_BONDING) {
                    Log.i(TAG, "On Bonding...");
                    onBonding();
                }
                // 配对已完成
                else if (bondState == BluetoothDevice.BOND_BONDED) {
                    // Bonding is over at this point, so manageGatt closes the GATT if the link has
                    // already dropped, and unregisterReceiver is no longer held back.
                    Log.i(TAG, "On Bonded");
                    // 若已断开则释放GATT
                    manageGatt();

                    // 解绑广播接收者
                    unregisterReceiver();

                    onBonded();
                }
                // 未配对
                else if (bondState == BluetoothDevice.BOND_NONE) {
                    // Bonding failed: the cleanup held back during BOND_BONDING runs here too.
                    Log.i(TAG, "Not Bonded");
                    // If the link is still connected, manageGatt leaves the GATT open and only the
                    // receiver is removed.
                    manageGatt();
                    unregisterReceiver();
                    notBonded();
                }
            }
        }
    };

    /**
     * Current setup stage: the DISDevice first, then the VSPDevice or NUSDevice. It is null before
     * discovery and after a disconnect.
     */
    private BleDeviceFacetBase bleDeviceFacet = null; // 实际连接的设备实例
    private SerialManager serialManager; // 串行通信管理器

    // 注册接收广播
    private void registerReceiver() {
        // The flag keeps repeated connections from registering the receiver more than once.
        if (!mIsReceiverRegistered) {
            mIsReceiverRegistered = true;
            IntentFilter iFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(mReceiver, iFilter);
        }
    }

    // 取消注册接收广播
    private void unregisterReceiver() {
        // While bonding is in progress the receiver stays registered, so that the BOND_BONDED or
        // BOND_NONE broadcast can still run the deferred cleanup.
        if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDING) {
            if (mIsReceiverRegistered && mReceiver != null) {
                mContext.unregisterReceiver(mReceiver);
                // Clearing the flag lets the next connection register the receiver again.
                mIsReceiverRegistered = false;
            }
        }
    }

    // 获取到固件版本，开始建立对应的蓝牙服务
    public void postSoftwareVersionFound(int softwareVersion) {
        Log.d(TAG, "SwVer: " + softwareVersion);
        // A version of exactly 99 disconnects without installing a serial device; bleDeviceFacet
        // stays the DISDevice until the disconnect callback clears it.
        if (softwareVersion == 99) {
            Log.d(TAG, "Illegal swVer. Disconnecting ...");
            disconnect();
            return;
        } else if (softwareVersion < 30) { // 使用Laird VSP服务
            Log.d(TAG, "Use Laird VSP service ...");
            // Example: version 25 takes this branch, while 30 or 45 takes the NUS branch. The same
            // threshold of 30 sets the chunk interval in SerialManager.onDataSent.
            VSPDevice vspDev = new VSPDevice(this, mBluetoothGatt);
            serialManager.addSerialDevice(vspDev);
            // Replacing the DISDevice here routes all later GATT callbacks to the serial device.
            bleDeviceFacet = vspDev;
        } else { // 使用Nordic NUS服务
            Log.d(TAG, "Use Nordic NUS service ...");
            NUSDevice nusDev = new NUSDevice(this, mBluetoothGatt);
            serialManager.addSerialDevice(nusDev);
            bleDeviceFacet = nusDev;
        }

        // 启动GATT，发送接收
        bleDeviceFacet.run();
    }

    // 串行服务建立完成，可以通信
    public void postSerialCommSetup(boolean useLairdApp) {
        // VSPDevice calls this with true and NUSDevice with false, once the notification
        // descriptor write on their TX characteristic succeeds. The flag only changes the log
        // text.
        Log.d(TAG, (useLairdApp? "VSP" : "NUS") + " service Ready!!!");
        if (callback != null) {
            callback.onBleCommReady();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The status is not checked. The version read always comes first, because the choice of
        // serial service depends on it.
        bleDeviceFacet = new DISDevice(this, mBluetoothGatt);
        bleDeviceFacet.run();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
        // Failed reads are only logged and not forwarded, so a stage waiting on that read does not
        // advance.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Failed to read char: " + ch.getUuid());
            return;
        }

        if (bleDeviceFacet != null) {
            bleDeviceFacet.onCharacteristicRead(ch);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
        // Failed writes are not forwarded either, so SerialManager gets no onDataSent for that
        // chunk.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Failed to write char: " + ch.getUuid());
            return;
        }

        if (bleDeviceFacet != null) {
            bleDeviceFacet.onCharacteristicWrite(ch);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
        // Notifications carry no status and go straight to the current stage.
        if (bleDeviceFacet != null) {
            bleDeviceFacet.onCharacteristicChanged(ch);
        }
    }


    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "Failed to write descriptor: " + descriptor.getUuid());
            return;
        }
        Log.w(TAG, "Write descriptor: " + descriptor.getUuid());

        if (bleDeviceFacet != null) {
            bleDeviceFacet.onDescriptorWrite(descriptor);
        }
    }

    /**
     * The GATT is closed and dropped only when disconnected and not mid-bonding. During bonding,
     * the close waits for the BOND_BONDED or BOND_NONE broadcast.
     */
    private void manageGatt() {
        // If the profile is disconnected, release GATT instance, unless its bonding is in progress.
        if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDING) {
            // Setting the field to null after close turns later disconnect calls into no-ops.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
    }

    /**
     * Its methods are called from within the BluetoothGattCallback methods, so they run on
     * whatever thread Android delivers those callbacks on.
     */
    public interface IBleDeviceManagerCallback {
        void onBleConnected();
        void onBleDisconnected();
        void onBleCommReady();
    }
}
