/*
 * Runs a test for a single attached sensor. After connecting and checking the software version, it
 * waits, sends "?!" in transparent mode to learn the sensor's address, and then sends an ID
 * request to that address. The steps chain through callbacks: onEventBLEConnected schedules a
 * delay, onEventAfterDelay sends the address query, and onEventBroadcastIntent dispatches each
 * transparent-mode result by the step field. sensorAddr carries the address from the first reply
 * into the second command.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;

public class UTCase_TransReadSingleSensorAddrID extends UTCaseBase {
    public static final String TAG = "UTCase_TransReadSingleSensorAddrID";

    private static final int  UT_CASE_STEP_CONNECT = 1;
    private static final int  UT_CASE_STEP_WAIT = 2;
    private static final int  UT_CASE_STEP_TRANS_READ_ADDR = 3;
    private static final int  UT_CASE_STEP_TRANS_READ_ID = 4;

    /**
     * Holds the address read from the "?!" reply. It is reset to '0' in run, and the ID command
     * uses that default if no DATA reply arrives.
     */
    private char sensorAddr = '0';

    public UTCase_TransReadSingleSensorAddrID(int index){
        super(index, "Read Sensor Addr/ID");
        // The case starts unchecked in the list.
        this.selected = false;
        this.description = "Read address and ID string through transparent mode command when only one sensor is connected.";
    }

    @Override
    public void onEventPrepareBroadcastReceiver(IntentFilter intentFilter) {
        intentFilter.addAction("com.talrobex.gpreader.action.TRANSPARENT_MODE");
    }

    @Override
    public void run() {
        // Step1: Connect to BTDL
        sensorAddr = '0';
        this.step = UT_CASE_STEP_CONNECT;
        appendMessage("Connecting ...");
        context.tc_task_conn();
    }

    @Override
    public void onEventBLEConnected() {
        appendMessage("Connected to BTDL (" + theApp.getSwVerStr() +  ")");

        // >= v1.4
        if(theApp.getSoftwareVersion() < 14){
            this.status = UT_CASE_STATUS_IGNORED;
            appendMessage("Ignored!");
            context.closeMe();
            return;
        }

        // The step stays WAIT while the delay runs, so a transparent-mode result arriving in that
        // window is reported as unexpected.
        this.step = UT_CASE_STEP_WAIT;
        // older versions need a long wait to skip the '6#' message
        if(theApp.getSoftwareVersion() < 30){
            appendMessage("Wait for 5s to skip '6#' message ...");
            context.tc_task_delay(5000);
        }else{
            // Version 30 and above waits only 200 ms before the address query.
            context.tc_task_delay(200);
        }
    }

    @Override
    public void onEventAfterDelay() {
        // The step is set before sending so that the reply is routed to onTransReadAddrResponse.
        this.step = UT_CASE_STEP_TRANS_READ_ADDR;
        appendMessage("send command: " + "?!");
        CommService.startActionTransparentMode(context, UTCase_TransReadSingleSensorAddrID.TAG, "?!");
    }

    @Override
    public void onEventBroadcastIntent(Intent intent) {
        if(!intent.getStringExtra(context.getString(R.string.action_param_tag)).equals(UTCase_TransReadSingleSensorAddrID.TAG))
            return;
        String next_act = intent.getAction();
        // Results from other actions are ignored quietly. Only a transparent-mode result in an
        // unknown step raises an error.
        if(!next_act.equals("com.talrobex.gpreader.action.TRANSPARENT_MODE")){
            return;
        }
        if(this.step == UT_CASE_STEP_TRANS_READ_ADDR){
            // step3: read sensor address
            onTransReadAddrResponse(intent);
        } else if(this.step == UT_CASE_STEP_TRANS_READ_ID){
            // step4: read sensor ID string
            onTransReadIDResponse(intent);
        } else{
            onEventError("Unexpected transparent mode response");
        }
    }


    private void onTransReadAddrResponse(Intent intent) {
        int rcode = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if(rcode == CommService.COMM_SUCCESS){
            if(intent.hasExtra("com.talrobex.gpreader.extra.DATA")){   // message ACK
                String addr = intent.getStringExtra("com.talrobex.gpreader.extra.DATA");
                // Only the first character of the reply is kept, so a reply of "3" gives
                // sensorAddr '3'.
                sensorAddr = addr.charAt(0);
                appendMessage("Sensor addr: " + sensorAddr);
            }else{
                // The completion result without DATA starts the ID request. With address '3' the
                // command is "3I!".
                this.step = UT_CASE_STEP_TRANS_READ_ID;
                String cmd = String.format("%cI!", sensorAddr);
                appendMessage("send command: " + cmd);
                CommService.startActionTransparentMode(context, UTCase_TransReadSingleSensorAddrID.TAG, cmd);
            }
        } else{
            onEventError("Failed with error code: " + rcode);
        }
    }

    private void onTransReadIDResponse(Intent intent) {
        int rcode = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if(rcode == CommService.COMM_SUCCESS){
            if(intent.hasExtra("com.talrobex.gpreader.extra.DATA")){   // message ACK
                // The ID reply is only logged, and the case passes on the completion result that
                // follows it.
                appendMessage("Sensor ID: " + intent.getStringExtra("com.talrobex.gpreader.extra.DATA"));
            }else{
                // done
                this.status = UT_CASE_STATUS_PASSED;
                appendMessage("Pass!");
                context.closeMe();
            }
        } else{
            onEventError("Failed with error code: " + rcode);
        }
    }

}
