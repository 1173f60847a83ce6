package com.talrobex.gpreader;

import android.app.Application;

import com.talrobex.gpreader.lairdtoolkit.serialdevice.SerialManager;

/**
 * Holds the shared SerialManager and a countdown in 100 ms ticks used as a timeout.
 */
public class MyApplication extends Application {
    private SerialManager mSerialManager;
    private TimeoutHelper timeoutHelper;

    private static MyApplication theInstance;

    /**
     * Null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return theInstance;
    }

    public SerialManager getSerialManager() {
        return mSerialManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSerialManager = new SerialManager(this);
        timeoutHelper = new TimeoutHelper();
        theInstance = this;
    }

    @Override
    public void onTerminate() {
        timeoutHelper.flagStop = true;
        super.onTerminate();
        // Ends the process after telling the timer thread to stop.
        System.exit(0);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory ends the whole process through onTerminate.
        onTerminate();
    }

    public void startTimeout() {
        timeoutHelper.flagTimer = 30;   //3s
    }
    // timeout in ticks of 100 ms
    public void startTimeout(int val) {
        // For example, 50 expires after about 5 s.
        timeoutHelper.flagTimer = val;
    }

    public void clearTimeout() {
        timeoutHelper.flagTimer = -1;
    }

    public boolean isTimeout(){
        // True at 0 and also at -1, so a cleared or never-started timer counts as timed out.
        return timeoutHelper.flagTimer <= 0;
    }

    private class TimeoutHelper {
        public int flagTimer = -1;
        public boolean flagStop = false;
        private Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!flagStop){
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                    }
                    // Counting stops at -1, the idle value.
                    if(flagTimer >= 0)
                        flagTimer--;
                }
            }
        });

        public TimeoutHelper() {
            thread.start();
        }
    }
}
