/*
 * Base class for one test case. It holds an index, title, status code, selection flag, step
 * counter and message log, and its event methods are called by the UTCaseHolderActivity set
 * through setContext(). A case ends by setting status and calling context.closeMe(). The default
 * run() passes at once, and a lost BLE connection fails the case unless a subclass overrides
 * onEventBLEDisconnected().
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.MyApplication;

public class UTCaseBase {
    /**
     * Negative codes mean failed (-1) or ignored (-2), 0 means not run, and 1 means passed.
     */
    public static final int UT_CASE_STATUS_FAILED = -1;
    public static final int UT_CASE_STATUS_NONE = 0;
    public static final int UT_CASE_STATUS_IGNORED = -2;
    public static final int UT_CASE_STATUS_PASSED = 1;

    /**
     * Subclasses define their own step constants above this zero value.
     */
    public static final int UT_CASE_STEP_NONE = 0;

    private int index;
    private String title;
    protected int status;
    protected boolean selected;
    private String msgLog;
    protected String description;
    protected MyApplication theApp;
    protected UTCaseHolderActivity context;
    protected int step;

    public UTCaseBase(int index, String title) {
        selected = true; // selected / deselect. Only selected should be executed.
        status = UT_CASE_STATUS_NONE; // Failed/none/normal/...
        msgLog = ""; // Further details
        description = "A blank test case."; // Additional description of the test cases
        step = UT_CASE_STEP_NONE;
        context = null;
        this.index = index;
        this.title = title;

        // Application singleton that subclasses read, for example for connection state and the
        // software version string.
        theApp = MyApplication.getInstance();
    }

    public int getIndex(){
        return index;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status;}

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected;}

    public String getMsgLog() {return msgLog; }
    public String getDescription() { return description;}
    public void setContext(UTCaseHolderActivity context) { this.context = context; }

    /**
     * The holder calls this before each run, so a rerun starts with an empty log; index, title and
     * selection are kept.
     */
    public void reset(){
        status = UT_CASE_STATUS_NONE;
        step = UT_CASE_STEP_NONE;
        msgLog = "";
    }
    public void run() {
        status = UT_CASE_STATUS_PASSED;
        appendMessage("Pass!");
        // Needs a context, since closeMe() is reached through it and ends with setContext(null).
        context.closeMe();
    }

    public void onEventBLEConnected() {

    }

    public void onEventBLEDisconnected() {
        // Any disconnect that a subclass does not expect fails the case.
        onEventError("BLE connection is lost!");
    }
    public void onEventAfterDelay(){

    }
    public void onEventBroadcastIntent(Intent intent){

    }

    /**
     * Marks the case failed, logs the message and ends the case through the holder; context must
     * still be set.
     */
    public void onEventError(String msg) {
        status = UT_CASE_STATUS_FAILED;
        appendMessage(msg);
        System.out.println("=================================guess this triggers disconnecting");
        context.closeMe();
    }

    protected void appendMessage(String msg) {
        // Every message is prefixed with a newline, so after one message msgLog is "\nPass!".
        msgLog = msgLog + "\n" + msg;
        context.appendMessage(msg);
    }

    /**
     * Called before the holder registers its receiver, so actions added here reach
     * onEventBroadcastIntent().
     */
    public void onEventPrepareBroadcastReceiver(IntentFilter intentFilter) {
    }
}
