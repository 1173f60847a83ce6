/*
 * Runs a test that changes a lone sensor's address and then restores it. After connecting,
 * checking the version and waiting, it queries the current address with "?!". It then sends a
 * change from the old address to a new one, checks the reply, sends the reverse change, and checks
 * that the old address came back. onEventBroadcastIntent dispatches each transparent-mode result
 * by the step field. oldSensorAddr and newSensorAddr carry the addresses between steps, and every
 * command goes out through sendTransCmd.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;

public class UTCase_TransSetSensorAddr extends UTCaseBase {
    public static final String TAG = "UTCase_TransSetSensorAddr";

    private static final int  UT_CASE_STEP_CONNECT = 1;
    private static final int  UT_CASE_STEP_WAIT = 2;
    private static final int  UT_CASE_STEP_TRANS_GET_ADDR = 3;
    private static final int  UT_CASE_STEP_TRANS_SET_ADDR_1 = 4;
    private static final int  UT_CASE_STEP_TRANS_SET_ADDR_2 = 5;

    /**
     * Both addresses are reset to '0' in run. oldSensorAddr keeps that value if the query reply
     * carries no DATA.
     */
    private char oldSensorAddr = '0';
    private char newSensorAddr = '0';

    public UTCase_TransSetSensorAddr(int index){
        super(index, "Set Sensor Addr");
        // The case starts unchecked in the list.
        this.selected = false;
        this.description = "Change sensor address through transparent mode command when only one sensor is connected.";
    }

    @Override
    public void onEventPrepareBroadcastReceiver(IntentFilter intentFilter) {
        intentFilter.addAction("com.talrobex.gpreader.action.TRANSPARENT_MODE");
    }

    @Override
    public void run() {
        // Step1: Connect to BTDL
        oldSensorAddr = '0';
        newSensorAddr = '0';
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

        // The step stays WAIT while the delay runs, so a transparent-mode result in that window
        // fails the case.
        this.step = UT_CASE_STEP_WAIT;
        // older versions need a long wait to skip the '6#' message
        if(theApp.getSoftwareVersion() < 30){
            appendMessage("Wait for 5s to skip '6#' message ...");
            context.tc_task_delay(5000);
        }else{
            context.tc_task_delay(200);
        }
    }

    @Override
    public void onEventAfterDelay() {
        // step3: send command to get old sensor address;
        this.step = UT_CASE_STEP_TRANS_GET_ADDR;
        // The step is set before sending so that the reply reaches onTransGetAddrResponse.
        sendTransCmd("?!");
    }

    @Override
    public void onEventBroadcastIntent(Intent intent) {
        if(!intent.getStringExtra(context.getString(R.string.action_param_tag)).equals(UTCase_TransSetSensorAddr.TAG))
            return;
        String next_act = intent.getAction();
        if(!next_act.equals("com.talrobex.gpreader.action.TRANSPARENT_MODE")){
            return;
        }
        // Each step accepts results for one command only. Any transparent-mode result outside
        // these three steps fails the case.
        if(this.step == UT_CASE_STEP_TRANS_GET_ADDR){
            // step3: get old address
            onTransGetAddrResponse(intent);
        } else if(this.step == UT_CASE_STEP_TRANS_SET_ADDR_1){
            // step4: set new address
            onTransSetAddrResponse_1(intent);
        } else if(this.step == UT_CASE_STEP_TRANS_SET_ADDR_2){
            // step5: set the addr back to the old address
            onTransSetAddrResponse_2(intent);
        } else{
            onEventError("Unexpected transparent mode response");
        }
    }

    private void onTransGetAddrResponse(Intent intent) {
        int rcode = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if(rcode == CommService.COMM_SUCCESS){
            if(intent.hasExtra("com.talrobex.gpreader.extra.DATA")){   // message ACK
                String addr = intent.getStringExtra("com.talrobex.gpreader.extra.DATA");
                // Only the first character of the reply is taken as the address.
                oldSensorAddr = addr.charAt(0);
                appendMessage("Old sensor addr: " + oldSensorAddr);
            }else{
                this.step = UT_CASE_STEP_TRANS_SET_ADDR_1;
                // The new address is 'A' unless the sensor already uses 'A', in which case it is
                // '0', so the new address always differs from the old one. With old '0' the
                // command is "0AA!".
                newSensorAddr = (oldSensorAddr == 'A') ? '0' : 'A';
                sendTransCmd(String.format("%cA%c!", oldSensorAddr, newSensorAddr));
            }
        } else{
            onEventError("Failed with error code: " + rcode);
        }
    }

    private void onTransSetAddrResponse_1(Intent intent) {
        int rcode = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if(rcode == CommService.COMM_SUCCESS){
            if(intent.hasExtra("com.talrobex.gpreader.extra.DATA")){   // message ACK
                String addr = intent.getStringExtra("com.talrobex.gpreader.extra.DATA");
                char newAddr = addr.charAt(0);
                appendMessage("Current address: '" + newAddr + "'");
                // The check runs on the DATA reply. The completion result that follows is what
                // starts the restore.
                if(newAddr != newSensorAddr){
                    onEventError("The expected new address '" + newSensorAddr + "' is not set!");
                }
            }else{
                // step5: set the addr back to the old address
                this.step = UT_CASE_STEP_TRANS_SET_ADDR_2;
                // Reverses the change by addressing the sensor at its new address. With old '0'
                // and new 'A' this sends "AA0!".
                sendTransCmd(String.format("%cA%c!", newSensorAddr, oldSensorAddr));
            }
        } else{
            onEventError("Failed with error code: " + rcode);
        }
    }

    private void onTransSetAddrResponse_2(Intent intent) {
        int rcode = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if(rcode == CommService.COMM_SUCCESS){
            if(intent.hasExtra("com.talrobex.gpreader.extra.DATA")){   // message ACK
                String addr = intent.getStringExtra("com.talrobex.gpreader.extra.DATA");
                char currAddr = addr.charAt(0);
                appendMessage("Current address: '" + currAddr + "'");
                // The restore is judged by comparing the reply with the address read in the first
                // query.
                if(currAddr != this.oldSensorAddr){
                    onEventError("The old address '" + oldSensorAddr + "' is failed to set back!");
                }
            }else{
                // done!
                this.status = UT_CASE_STATUS_PASSED;
                appendMessage("Pass!");
                context.closeMe();
            }
        } else{
            onEventError("Failed with error code: " + rcode);
        }
    }


    private void sendTransCmd(String cmd) {
        // Every command in this case is logged and then handed to CommService with this class's
        // TAG, which the tag check in onEventBroadcastIntent relies on.
        appendMessage("send command: " + cmd);
        CommService.startActionTransparentMode(context, UTCase_TransSetSensorAddr.TAG, cmd);
    }
}
