/*
 * Holds state shared across the app for one logger connection: the serial manager, cached firmware
 * version, name, sampling configuration, command list and sensors, all reachable through
 * getInstance once onCreate has run. It receives the BLE connection callbacks, passes them to
 * whatever UI callback the serial manager holds, and broadcasts changes in connection state. An
 * inactivity timer disconnects the logger unless it is renewed. A background thread counts down a
 * shared tick counter every 100 ms, which startTimeout, clearTimeout and isTimeout set and read.
 */
package com.talrobex.gpreader;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.talrobex.gpreader.bt.BleDeviceManager;
import com.talrobex.gpreader.bt.SerialManager;
import com.talrobex.gpreader.lairdtoolkit.serialdevice.SerialManagerUiCallback;
import com.talrobex.gpreader.misc.SamplingConfig;
import com.talrobex.gpreader.misc.SensorManager;

public class MyApplication extends Application implements BleDeviceManager.IBleDeviceManagerCallback {
    /**
     * 3 × 60 × 1000 = 180000 ms of inactivity before disconnecting.
     */
    private static final long BLE_ACTIVE_TIMEOUT_MS = 3 * 60 * 1000;

    private SerialManager mSerialManager;
    private TimeoutHelper timeoutHelper;
    private BleActiveTimeout bleActiveTimeout;

    private String swVerStr = "";
    private int softwareVersion = 0;
    private String friendlyName = "";
    private boolean loggerConnected = false;
    // The logger's configuration as CommService's handshake last read it (SHAKE_HAND_AFTER_CONN).
    private final SamplingConfig samplingConfig = new SamplingConfig();
    private String strCmdList = "";
    private final SensorManager sensorManager = new SensorManager();

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static MyApplication theInstance;

    public static MyApplication getInstance() {
        return theInstance;
    }

    public SerialManager getSerialManager() {
        return mSerialManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        theInstance = this;
        bleActiveTimeout = new BleActiveTimeout();
        mSerialManager = new SerialManager();
        // Registers this object so that the BLE events handled below arrive here.
        mSerialManager.getBleDeviceManager().setCallback(this);
        timeoutHelper = new TimeoutHelper();
    }

    /**
     * Keeps the firmware's revision string, e.g. "SwRev1.4", and its number, 14; 99 when the
     * string does not read as a version.
     */
    public void setSoftwareVersion(String swVer) {
        swVerStr = swVer;
        try {
            softwareVersion = Integer.parseInt(swVer.replace("SwRev", "").replace(".", "").trim());
        } catch (NumberFormatException e) {
            softwareVersion = 99;
        }
    }

    public int getSoftwareVersion() {
        return softwareVersion;
    }

    public String getSwVerStr() {
        return swVerStr;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String name) {
        friendlyName = name == null ? "" : name;
    }

    /**
     * The live cached object: callers change it with copy().
     */
    public SamplingConfig getSamplingConfig() {
        return samplingConfig;
    }

    /**
     * The measurement commands, e.g. "0M!1M1!"; empty when unknown, never null.
     */
    public String getStrCmdList() {
        return strCmdList;
    }

    public void setStrCmdList(String cmds) {
        strCmdList = cmds == null ? "" : cmds;
    }

    /**
     * The sensors at the addresses of the measurement commands, profiled by ID.
     */
    public SensorManager getSensorManager() {
        return sensorManager;
    }

    public boolean isLoggerConnected() {
        return loggerConnected;
    }

    public BleActiveTimeout getBleActiveTimeout() {
        return bleActiveTimeout;
    }

    @Override
    public void onBleConnected() {
        // The inactivity timer starts at connection.
        bleActiveTimeout.renew();
        SerialManagerUiCallback ui = mSerialManager.getCallback();
        if (ui != null) {
            ui.onUiConnected();
        }
    }

    @Override
    public void onBleCommReady() {
        // The logger counts as connected only when communication is ready, not at the earlier link
        // callback.
        loggerConnected = true;
        sendBroadcast(new Intent("com.talrobex.gpreader.action.BLE_CONNECT_STATE_CHANGED"));
        SerialManagerUiCallback ui = mSerialManager.getCallback();
        if (ui != null) {
            ui.onUiDidReadSoftwareVersion(swVerStr);
        }
        sendBroadcast(new Intent("com.talrobex.gpreader.action.RCV_SW_VER"));
    }

    @Override
    public void onBleDisconnected() {
        // Stops the pending expiry so no disconnect is issued for a link that is already down.
        bleActiveTimeout.cancel();
        loggerConnected = false;
        SerialManagerUiCallback ui = mSerialManager.getCallback();
        if (ui != null) {
            ui.onUiDisconnected(0);
        }
        sendBroadcast(new Intent("com.talrobex.gpreader.action.BLE_CONNECT_STATE_CHANGED"));
    }

    /**
     * Disconnects the logger after three minutes with no traffic; each message renews it.
     */
    public class BleActiveTimeout {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable expire = new Runnable() {
            @Override
            public void run() {
                mSerialManager.getBleDeviceManager().disconnect();
            }
        };

        public void renew() {
            // Removing before posting keeps a single pending expiry; e.g. renew at 0 s and again
            // at 60 s disconnects at 240 s.
            handler.removeCallbacks(expire);
            handler.postDelayed(expire, BLE_ACTIVE_TIMEOUT_MS);
        }

        public void cancel() {
            handler.removeCallbacks(expire);
        }
    }

    @Override
    public void onTerminate() {
        // Ends the countdown loop after its current sleep.
        timeoutHelper.flagStop = true;
        super.onTerminate();
        System.exit(0);
    }

    public synchronized void startTimeout() {
        // 30 ticks × 100 ms = 3 s.
        timeoutHelper.timerTicks = 30;   //3s
    }
    // timeout in ticks of 100 ms
    public synchronized void startTimeout(int val) {
        timeoutHelper.timerTicks = val;
    }

    public synchronized void clearTimeout() {
        // -1 stops the countdown, since the thread only decrements values of 0 or more. isTimeout
        // also reads -1 as timed out.
        timeoutHelper.timerTicks = -1;
    }

    /**
     * True once the counter reaches 0; it is not synchronized and reads the volatile field
     * directly.
     */
    public boolean isTimeout(){
        return timeoutHelper.timerTicks <= 0;
    }

    private class TimeoutHelper {
        public volatile int timerTicks = -1;
        public volatile boolean flagStop = false;
        private Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!flagStop){
                    try {
                        // An interrupt only cuts the sleep short; the loop goes on until flagStop
                        // is set.
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                    // Locks the same monitor as the synchronized setters, so a new value cannot be
                    // lost between the check and the decrement.
                    synchronized (MyApplication.this) {
                        if(timerTicks >= 0)
                            timerTicks--;
                    }
                }
            }
        });

        public TimeoutHelper() {
            // The countdown thread runs from construction in onCreate until flagStop is set.
            thread.start();
        }
    }
}
