/*
 * Runs a test that sends each measurement command stored on the data logger and logs the reply.
 * After connecting and skipping software versions below 14, it does the post-connect handshake,
 * splits the command string held by theApp into commands, and queues them in meaCmdList.
 * onEventBroadcastIntent routes handshake and test results by action and step. iterateMeaCmd
 * removes and sends one command per successful result, and the case passes once the queue is
 * empty.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;

import java.util.ArrayList;
import java.util.List;

public class UTCase_TransTestMeaCmds extends UTCaseBase {
    public static final String TAG = "UTCase_TransTestMeaCmds";

    private static final int  UT_CASE_STEP_CONNECT = 1;
    private static final int  UT_CASE_STEP_TRANS_HAND_SHAKE = 2;
    private static final int  UT_CASE_STEP_TRANS_TEST = 3;

    /**
     * Cleared in run so a rerun starts with only the freshly parsed commands.
     */
    private List<String> meaCmdList = new ArrayList<>();

    public UTCase_TransTestMeaCmds(int index){
        super(index, "Test Mea Cmds");
        this.description = "Test all measurement commands through transparent mode command. Ignored for swVer1.2 and 1.3.";
    }

    @Override
    public void onEventPrepareBroadcastReceiver(IntentFilter intentFilter) {
        intentFilter.addAction("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN");
        // Results for each command arrive under the TEST_MEA_CMD action rather than
        // TRANSPARENT_MODE.
        intentFilter.addAction("com.talrobex.gpreader.action.TEST_MEA_CMD");
    }

    @Override
    public void run() {
        // Step1: Connect to BTDL
        meaCmdList.clear();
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
        if(!intent.getStringExtra(context.getString(R.string.action_param_tag)).equals(UTCase_TransTestMeaCmds.TAG))
            return;

        String next_act = intent.getAction();

        // Each action is accepted only in its own step, and anything else fails the case.
        if(next_act.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN") && this.step == UT_CASE_STEP_TRANS_HAND_SHAKE){
            onAfterHandShake(intent);
        } else if(next_act.equals("com.talrobex.gpreader.action.TEST_MEA_CMD") && this.step == UT_CASE_STEP_TRANS_TEST){
            onTransTestMeaCmdResponse(intent);
        } else{
            onEventError("Unexpected response");
        }
    }

    private void onAfterHandShake(Intent intent) {
        int rcode = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if(rcode == CommService.COMM_SUCCESS){
            appendMessage("The command string: " + theApp.getStrCmdList());

            // Parse measurement commands
            String[] tokens = theApp.getStrCmdList().split("!");
            // Splitting on '!' drops the terminator, so it is appended back. "0M!1M1!" gives "0M!"
            // and "1M1!".
            for(int i = 0; i < tokens.length; i ++){
                if(tokens[i].isEmpty()) continue; // an empty command string splits into one empty token
                String cmd = tokens[i] + "!";
                meaCmdList.add(cmd);
            }
            // An empty command string leaves the queue empty and fails the case before any command
            // is sent.
            if(meaCmdList.size() == 0){
                onEventError("Failed to retrieve the command string!");
                return;
            }

            // iterate all measurement commands
            this.step = UT_CASE_STEP_TRANS_TEST;
            appendMessage("Test all the measurement commands ...");
            iterateMeaCmd();
        } else{
            onEventError("Failed with error code: " + rcode);
        }
    }

    private void onTransTestMeaCmdResponse(Intent intent) {
        int rcode = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if(rcode == CommService.COMM_SUCCESS){
             // Every success result logs DATA and advances, so exactly one result is consumed per
             // command.
             appendMessage("Received: " + intent.getStringExtra("com.talrobex.gpreader.extra.DATA"));
            // iterate next command or pass
            if(meaCmdList.size() > 0){
                iterateMeaCmd();
            }else{
                this.status = UT_CASE_STATUS_PASSED;
                appendMessage("Pass!");
                context.closeMe();
            }
        } else{
            onEventError("Failed with error code: " + rcode);
        }
    }

    private void iterateMeaCmd() {
        // Removes the head of the queue, and both callers call this only when the queue is
        // non-empty.
        String cmd = meaCmdList.remove(0);
        appendMessage("Test command: " + cmd);
        CommService.startActionTestMeaCmd(context, UTCase_TransTestMeaCmds.TAG, cmd, 0);
    }

}
