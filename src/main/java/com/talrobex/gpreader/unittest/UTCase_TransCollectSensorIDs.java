/*
 * Runs a test that connects to the data logger, skips software versions below 14, does the
 * post-connect handshake, and then sends an ID request to each sensor address parsed from the
 * logger's measurement command string. Control moves through callbacks: run starts the connection,
 * onEventBLEConnected starts the handshake, and onEventBroadcastIntent routes each CommService
 * result by its action and the current step. sensorAddrList is the shared queue. onAfterHandShake
 * fills it, and iterateSensorID removes its head for each command sent, so the case passes when a
 * final response arrives and the queue is empty.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.SensorManager;

import java.util.ArrayList;
import java.util.List;

public class UTCase_TransCollectSensorIDs extends UTCaseBase {
    public static final String TAG = "UTCase_TransCollectSensorIDs";

    /**
     * Values stored in step. onEventBroadcastIntent accepts a result only when its action matches
     * the step that expects it.
     */
    private static final int  UT_CASE_STEP_CONNECT = 1;
    private static final int  UT_CASE_STEP_TRANS_HAND_SHAKE = 2;
    private static final int  UT_CASE_STEP_TRANS_GET_IDS = 3;

    /**
     * Queue of sensor addresses still to query. It is cleared in run so a rerun does not keep
     * addresses from an earlier run.
     */
    private List<Character> sensorAddrList = new ArrayList<>();

    public UTCase_TransCollectSensorIDs(int index){
        super(index, "Collect Sensor IDs");
        this.description = "Read ID strings of all sensors connected through transparent mode command. Sensor addresses are derived " +
                "from the measurement command string. Ignored for swVer1.2 and 1.3.";
    }

    @Override
    public void onEventPrepareBroadcastReceiver(IntentFilter intentFilter) {
        // Both actions are registered because the handshake result and each transparent-mode
        // result arrive as these broadcasts.
        intentFilter.addAction("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN");
        intentFilter.addAction("com.talrobex.gpreader.action.TRANSPARENT_MODE");
    }

    @Override
    public void run() {
        // Step1: Connect to BTDL
        sensorAddrList.clear();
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

        // Step2: Hand shake with the data logger
        this.step = UT_CASE_STEP_TRANS_HAND_SHAKE;
        appendMessage("Hand shake with the data logger ...");
        CommService.startActionShakeHandAfterConn(context, TAG);
    }

    @Override
    public void onEventBroadcastIntent(Intent intent) {
        // Results tagged for another case return here, so only intents carrying this class's TAG
        // drive the steps.
        if(!intent.getStringExtra(context.getString(R.string.action_param_tag)).equals(UTCase_TransCollectSensorIDs.TAG))
            return;
        String next_act = intent.getAction();

            // step2: transparent hand shaking
        if(next_act.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN") && this.step == UT_CASE_STEP_TRANS_HAND_SHAKE){
            onAfterHandShake(intent);
            // step3: read sensor ids
        } else if(next_act.equals("com.talrobex.gpreader.action.TRANSPARENT_MODE") && this.step == UT_CASE_STEP_TRANS_GET_IDS){
            onTransGetIDResponse(intent);
        } else{
            // An action that arrives in the wrong step, such as a transparent-mode result during
            // the handshake, fails the case.
            onEventError("Unexpected response");
        }
    }

    private void onAfterHandShake(Intent intent) {
        int rcode = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if(rcode == CommService.COMM_SUCCESS){
            String strCmdList = theApp.getStrCmdList();
            appendMessage("The command string: " + strCmdList);
            // Addresses are parsed from the command string that theApp holds after the handshake.
            // If nothing parses, the case fails before any ID command is sent.
            sensorAddrList.addAll(SensorManager.parseMeaCmds(strCmdList));
            if(sensorAddrList.size() == 0){
                onEventError("Failed to retrieve the command string!");
                return;
            }

            // iterate all sensors
            this.step = UT_CASE_STEP_TRANS_GET_IDS;
            // The step is set before the first command is sent so that its response passes the
            // step check in onEventBroadcastIntent.
            appendMessage("Read ID strings of all the sensors ...");
            iterateSensorID();
        } else{
            onEventError("Failed with error code: " + rcode);
        }
    }

    private void onTransGetIDResponse(Intent intent) {
        int rcode = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if(rcode == CommService.COMM_SUCCESS){
            // A success carrying DATA only logs the sensor's reply. The following success without
            // DATA marks the command finished and moves on.
            if(intent.hasExtra("com.talrobex.gpreader.extra.DATA")){   // message ACK
                appendMessage("Received: " + intent.getStringExtra("com.talrobex.gpreader.extra.DATA"));
            }else{
                // iterate next sensor or pass
                if(sensorAddrList.size() > 0){
                    // Sensors are queried one at a time, and the next command goes out only after
                    // the previous one finishes.
                    iterateSensorID();
                }else{
                    this.status = UT_CASE_STATUS_PASSED;
                    appendMessage("Pass!");
                    context.closeMe();
                }
            }
        } else{
            onEventError("Failed with error code: " + rcode);
        }
    }

    private void iterateSensorID() {
        // Takes the head of the queue, and both callers check first that the list is non-empty.
        // For address '2' the command is "2I!".
        Character addr = sensorAddrList.remove(0);
        String cmd = String.format("%cI!", addr);
        appendMessage("send command: " + cmd);
        CommService.startActionTransparentMode(context, UTCase_TransCollectSensorIDs.TAG, cmd);
    }

}
