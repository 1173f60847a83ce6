/*
 * Runs the one test case chosen by the "tc_index" extra from UTCenter's list. onCreate resets the
 * case, binds it to this activity, registers a receiver for the connection-state and
 * software-version actions plus any the case adds, and starts the case after 1 s. The case calls
 * back through tc_task_conn(), tc_task_disconn(), tc_task_delay() and closeMe(). Broadcasts become
 * onEventBLEConnected(), onEventBLEDisconnected() or onEventBroadcastIntent(). One Handler carries
 * every timer, and each new task clears the pending ones, so only the latest timeout or delay
 * fires.
 */
package com.talrobex.gpreader.unittest;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.talrobex.gpreader.MyApplication;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.bt.BleDeviceManager;
import com.talrobex.gpreader.misc.ConsoleHelper;

/**
 * Hosts a single unit test case and provides the connect, disconnect and delay tasks it uses.
 */
public class UTCaseHolderActivity  extends AppCompatActivity {

    BroadcastReceiver broadcastReceiver;
    private BleDeviceManager bleDeviceManager;
    private MyApplication theApp;
    private UTBLEScanHelper bleScanner;
    private ConsoleHelper mConsole;
    private TextView tvTitle;

    /**
     * Shared by the start, delay, connect-timeout and close timers.
     */
    final Handler handler = new Handler();

    /**
     * Null when no index is given, and null again after closeMe().
     */
    private UTCaseBase theCase = null;

    public UTBLEScanHelper getBLEScanner() { return bleScanner; }

    /**
     * Back is ignored, so the screen ends only through closeMe() or the no-case path in onCreate.
     */
    @Override
    public void onBackPressed() {
        // disable "Back" operation

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ut_case_holder);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        mConsole = new ConsoleHelper(this,findViewById(R.id.ut_console_text),findViewById(R.id.ut_console_scroll));
        Intent it = getIntent();
        // -1 is the default and means no case; for example, index 2 selects the third case in the
        // list.
        int i = it.getIntExtra("tc_index", -1);
        if (i >= 0){
            theCase = UTCenter.getInstance().getTestCaseList().get(i);
            theCase.reset();
            theCase.setContext(this);
            String title = "TC: " + theCase.getTitle();
            // Titles longer than 30 characters are cut to 27 plus "...", giving exactly 30
            // characters.
            if (title.length()>30) {
                title = title.substring(0, 27) + "...";
            }
            tvTitle.setText(title);
        }

        theApp = MyApplication.getInstance();
        bleDeviceManager = theApp.getSerialManager().getBleDeviceManager();

        bleScanner = new UTBLEScanHelper(this, bleDeviceManager);

        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // No case loaded (no index given): nothing to tell, and the close stays pending.
                if (theCase == null) return;
                String action = intent.getAction();

                if (action.equals("com.talrobex.gpreader.action.BLE_CONNECT_STATE_CHANGED"))
                {
                    onBroadcastIntentConnectStateChanged();
                }else if(action.equals("com.talrobex.gpreader.action.RCV_SW_VER")) {
                    onBroadcastIntentSwVerReceived();
                }
                else{
                    // Other actions can only be ones the case added in
                    // onEventPrepareBroadcastReceiver().
                    theCase.onEventBroadcastIntent(intent);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talrobex.gpreader.action.BLE_CONNECT_STATE_CHANGED");
        intentFilter.addAction("com.talrobex.gpreader.action.RCV_SW_VER");
        // The case's extra actions must be in the filter before registerReceiver(), because the
        // filter is not changed afterwards.
        if (theCase != null) {
            theCase.onEventPrepareBroadcastReceiver(intentFilter);
        }
        registerReceiver(broadcastReceiver, intentFilter);

        handler.removeCallbacksAndMessages(null);
        // The case starts 1000 ms after onCreate; with no case, the receiver is unregistered and
        // the activity finishes with RESULT_OK.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (theCase != null){
                    theCase.run();
                }
                else {
                    unregisterReceiver(broadcastReceiver);
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            }
        },1000);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event is still dispatched to the views, but the return value comes from the console
        // helper.
        super.dispatchTouchEvent(event);
        return mConsole.onTouchEvent(event);
    }

    public void closeMe() {
        // Unregistering and detaching first keep broadcasts from reaching the case once it is
        // gone.
        unregisterReceiver(broadcastReceiver);
        theCase.setContext(null);
        theCase = null;
        bleDeviceManager.disconnect();

        // Clearing the handler drops any pending timeout or delay that would call into the now
        // null case; the finish then follows 2000 ms later.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        },2000);
    }

    public void appendMessage(String msg) {
        mConsole.print(msg+"\n", ConsoleHelper.FormatOption.APPEND);
    }

    public void tc_task_delay(int millis) {
        // Replaces any pending timer, including the connect timeout, with one that calls
        // onEventAfterDelay() after millis.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                theCase.onEventAfterDelay();
            }
        },millis);
    }

    public void tc_task_conn(){
        // Scanning starts only when the app reports no logger connection and the manager is
        // neither connected nor connecting; otherwise the case fails at once.
        if(!theApp.isLoggerConnected() && (bleDeviceManager.getConnectionState()!=BluetoothProfile.STATE_CONNECTED) && (bleDeviceManager.getConnectionState()!=BluetoothProfile.STATE_CONNECTING)   ) {
            ringtone();
            Toast toast = Toast.makeText(this, "Press button to connect ...", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
            handler.removeCallbacksAndMessages(null);
            // A 30 s timeout fails the case. It is cleared when the software version broadcast
            // arrives, or replaced by the next handler task.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    theCase.onEventError("BLE connection failed!");
                }
            },30000);
            bleScanner.startScan();
        }
        else{
            theCase.onEventError("BLE connected or is connecting.");
        }
    }

    public void tc_task_disconn(){
        // Both the app flag and the manager state must report a connection; the outcome reaches
        // the case later through the connect-state broadcast.
        if (theApp.isLoggerConnected() && (bleDeviceManager.getConnectionState()==BluetoothProfile.STATE_CONNECTED) ) {
            bleDeviceManager.disconnect();
        }
        else{
            theCase.onEventError("BLE already disconnected.");
        }
    }


    /**
     * Receiving the software version counts as the connected signal, and the 30 s connect timeout
     * is cleared first.
     */
    private void onBroadcastIntentSwVerReceived()
    {
        handler.removeCallbacksAndMessages(null);
        theCase.onEventBLEConnected();
    }

    private void onBroadcastIntentConnectStateChanged()
    {
        // State changes that leave the logger connected are ignored.
        if (!theApp.isLoggerConnected()) {
            theCase.onEventBLEDisconnected();
        }
    }

    private void ringtone() {
        // A failure to play the notification sound is only printed, and the connect flow goes on.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
