/*
 * Writes a long measurement command string to the logger, then restores the string read during the
 * handshake. After connecting, versions below 14 end as ignored, and from version 30 on, logging
 * is stopped before the first write. The order is handshake, optional stop log, write the long
 * string, write back the saved string, pass. step decides which broadcast reply is accepted, and a
 * reply tagged for this case in the wrong step fails it.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;

public class UTCase_SetLongMeaCmdStr extends UTCaseBase {
  public static final String TAG = "UTCase_SetLongMeaCmdStr";

  public UTCase_SetLongMeaCmdStr(int id) {
    super(id, "Set Long Mea Cmd String");
    description = "Set a long (length around 128) measurement command string then set back. Ignored for swV1.2 and 1.3.";
  }

  final static private int UT_CASE_STEP_CONNECT = 1;
  final static private int UT_CASE_STEP_TRANS_HAND_SHAKE = UT_CASE_STEP_CONNECT + 1;
  final static private int UT_CASE_STEP_STOP_LOG = UT_CASE_STEP_TRANS_HAND_SHAKE + 1;
  final static private int UT_CASE_STEP_SET_MEA_CMD_1 = UT_CASE_STEP_STOP_LOG + 1;
  final static private int UT_CASE_STEP_SET_MEA_CMD_2 = UT_CASE_STEP_SET_MEA_CMD_1 + 1;

  /**
   * Repeated "0M!" commands to exercise a long command string.
   */
  private String newCmdStr = "0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!0M!";

  /**
   * Saved command string restored at the end; it starts as "0M!" and is replaced by the value read
   * at the handshake.
   */
  private String meaCmdStr = "0M!";
  /**
   * Version stored on connect and checked in onAfterHandShake to choose whether to stop logging
   * first.
   */
  private int ver;

  @Override
  public void onEventPrepareBroadcastReceiver(IntentFilter filter) {
    filter.addAction("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN");
    filter.addAction("com.talrobex.gpreader.action.UPDATE_CONFIG");
    filter.addAction("com.talrobex.gpreader.action.STOP_LOG");
  }

  @Override
  public void run() {
    // Reset so that a rerun does not start from the previous run's saved string.
    this.meaCmdStr = "0M!";
    step = UT_CASE_STEP_CONNECT;
    appendMessage("Connecting ...");
    context.tc_task_conn();
  }

  @Override
  public void onEventBLEConnected() {
    appendMessage("Connected to BTDL (" + theApp.getSwVerStr() + ")");
    ver = theApp.getSoftwareVersion();
    // for sw1.2 and sw1.3, ignore long cmd strings
    if (ver < 14) {
      status = UT_CASE_STATUS_IGNORED;
      appendMessage("Ignored!");
      context.closeMe();
      return;
    }

    //--- send shakehand command
    step = UT_CASE_STEP_TRANS_HAND_SHAKE;
    appendMessage("Handshake to read mea cmds ...");
    CommService.startActionShakeHandAfterConn(context, UTCase_SetLongMeaCmdStr.class.getSimpleName());
  }

  @Override
  public void onEventBroadcastIntent(Intent resultIntent) {
    String param = resultIntent.getStringExtra(context.getString(R.string.action_param_tag));
    if (!param.equals(UTCase_SetLongMeaCmdStr.class.getSimpleName()))
      return;

    String action = resultIntent.getAction();
    if (action.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN") && step == UT_CASE_STEP_TRANS_HAND_SHAKE) {
      onAfterHandShake(resultIntent);
    }
    else if (action.equals("com.talrobex.gpreader.action.UPDATE_CONFIG") && (step == UT_CASE_STEP_SET_MEA_CMD_1 || step == UT_CASE_STEP_SET_MEA_CMD_2)) {
      onSetMeaCmdResponse(resultIntent);
    }
    else if (action.equals("com.talrobex.gpreader.action.STOP_LOG") && step == UT_CASE_STEP_STOP_LOG) {
      // With logging stopped, the long string is written next.
      step = UT_CASE_STEP_SET_MEA_CMD_1;
      appendMessage("Set a new cmd str: " + newCmdStr + " ...");
      // The friendly-name argument is null and the command string goes in the last slot, the
      // reverse of the friendly-name cases.
      CommService.startActionConfig(context, UTCase_SetLongMeaCmdStr.class.getSimpleName(),
              null, theApp.getSamplingConfig(), newCmdStr);
    }
    else {
      onEventError("Unexpected response");
    }
  }

  private void onAfterHandShake(Intent resultIntent) {
    int rcode = resultIntent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
    if (rcode == CommService.COMM_SUCCESS) {
      { // we got the old mea cmd string, set the long one
        // Must be saved before the long string is written, since the second write restores it.
        meaCmdStr = theApp.getStrCmdList();
        appendMessage("The old mea cmd: " + meaCmdStr);

        // Example: version 14 to 29 writes at once, while version 30 or higher first waits for the
        // STOP_LOG reply.
        if (ver >= 30) { // for sw3.0 or higher version, try to stop first
          step = UT_CASE_STEP_STOP_LOG;
          appendMessage("Try to stop logging first ...");
          CommService.startActionStopLog(context, UTCase_SetLongMeaCmdStr.class.getSimpleName());
        }
        else {
          step = UT_CASE_STEP_SET_MEA_CMD_1;
          appendMessage("Set a new cmd str: " + newCmdStr + " ...");
          CommService.startActionConfig(context, UTCase_SetLongMeaCmdStr.class.getSimpleName(),
                  null, theApp.getSamplingConfig(), newCmdStr);
        }
      }
    }
    else {
      onEventError("Failed with error code: " + rcode);
    }
  }

  private void onSetMeaCmdResponse(Intent resultIntent) {
    int rcode = resultIntent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
    if (rcode == CommService.COMM_SUCCESS) {
      appendMessage("Mea cmd is set successfully");
      // onEventBroadcastIntent calls this only in SET_MEA_CMD_1 or SET_MEA_CMD_2, so any step
      // other than the first write is the final restore.
      if (step != UT_CASE_STEP_SET_MEA_CMD_1) { // step == UT_CASE_STEP_SET_MEA_CMD_2
        status = UT_CASE_STATUS_PASSED;
        appendMessage("Pass!");
        context.closeMe();
      }
      else { // step == UT_CASE_STEP_SET_MEA_CMD_1
        // Step advances before the restore write, so its reply is treated as the final one.
        step = UT_CASE_STEP_SET_MEA_CMD_2;
        appendMessage("Set back old mea cmd ...");
        CommService.startActionConfig(context, UTCase_SetLongMeaCmdStr.class.getSimpleName(),
                null, theApp.getSamplingConfig(), meaCmdStr);
      }
    }
    else {
      onEventError("Failed with error code: " + rcode);
    }
  }

}
