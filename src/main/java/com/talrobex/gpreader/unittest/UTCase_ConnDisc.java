/*
 * Connects, waits, disconnects, and passes if the disconnect arrives during the disconnect step.
 * run() calls tc_task_conn(), the connected event calls tc_task_delay(1000), and the delay
 * callback calls tc_task_disconn(). onEventBLEDisconnected() passes only when step is
 * UT_CASE_STEP_DISCONNECT; otherwise the base class fails the case.
 */
package com.talrobex.gpreader.unittest;

public class UTCase_ConnDisc extends UTCaseBase {
    private static final int UT_CASE_STEP_CONNECT = 1;
    private static final int UT_CASE_STEP_WAIT = 2;
    private static final int UT_CASE_STEP_DISCONNECT = 3;

    public UTCase_ConnDisc(int index) {
        super(index, "Connect/Disconnect");
        description = "Connect, then disconnect after 10 seconds.";
    }

    @Override
    public void run() {
        step = UT_CASE_STEP_CONNECT;
        appendMessage("Connecting ...");
        context.tc_task_conn();
    }


    @Override
    public void onEventBLEConnected() {
        appendMessage("Connected to BTDL ("+theApp.getSwVerStr()+")");
        step = UT_CASE_STEP_WAIT;
        appendMessage("Wait for 10s ...");
        // Schedules onEventAfterDelay() 1000 ms from now on the holder's handler.
        context.tc_task_delay(1000);
    }

    @Override
    public void onEventAfterDelay(){
        // Set before disconnecting, so the disconnect event that follows is counted as the pass.
        step = UT_CASE_STEP_DISCONNECT;

        appendMessage("Disconnecting ...");
        context.tc_task_disconn();
    }

    @Override
    public void onEventBLEDisconnected() {
        if(step == UT_CASE_STEP_DISCONNECT) {
            status = UT_CASE_STATUS_PASSED;
            appendMessage("Data logger disconnected.\nPass!");
            context.closeMe();
        }
        else{
            super.onEventBLEDisconnected();
        }
    }
}
