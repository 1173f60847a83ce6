/*
 * Writes a long friendly name to the logger, then restores the name read during the handshake.
 * After connecting, only software versions from 14 up to, but not including, 30 run the test, and
 * any other version ends as ignored. A successful handshake saves the current name and sends the
 * long one. A successful reply to that write sends the saved name back, and a successful reply to
 * the second write passes the case. step decides which reply is accepted and which write comes
 * next.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;

public class UTCase_SetLongFriendlyName extends UTCaseBase {
  public static final String TAG = "UTCase_SetLongFriendlyName";

  public UTCase_SetLongFriendlyName(int id) {
    super(id, "Set Long Friendly Name");
    description = "Set a long (length 128) friendly name then set back. Ignored for swV1.2 and 1.3.";
  }

  final static private int UT_CASE_STEP_CONNECT = 1;
  final static private int UT_CASE_STEP_TRANS_HAND_SHAKE = UT_CASE_STEP_CONNECT + 1;
  final static private int UT_CASE_STEP_SET_FRDLY_NAME_1 = UT_CASE_STEP_TRANS_HAND_SHAKE + 1;
  final static private int UT_CASE_STEP_SET_FRDLY_NAME_2 = UT_CASE_STEP_SET_FRDLY_NAME_1 + 1;

  /**
   * Built from repeated "LongName" to exercise a long friendly-name field.
   */
  final private static String LONG_FRIENDLY_NAME = "LongNameLongNameLongNameLongNameLongNameLongNameLongNameLongNameLongNameLongNameLongNameLongNameLongNameLongNameLongNameLongName";

  /**
   * Holds the name read at the handshake so it can be written back; run resets it.
   */
  private String friendlyName = "";

  @Override
  public void onEventPrepareBroadcastReceiver(IntentFilter intentFilter) {
    intentFilter.addAction("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN");
    intentFilter.addAction("com.talrobex.gpreader.action.UPDATE_CONFIG");
  }

  @Override
  public void run() {
    this.friendlyName = "";
    step = UT_CASE_STEP_CONNECT;
    appendMessage("Connecting ...");
    context.tc_task_conn();
  }

  @Override
  public void onEventBLEConnected() {
    appendMessage("Connected to BTDL (" + theApp.getSwVerStr() + ")");
    // Example: version 14 or 29 goes on to the handshake, while 13 or 30 takes the ignored branch.
    int ver = theApp.getSoftwareVersion();
    // ignored for sw1.2, sw1.3 and sw3.0 or higher
    if (ver >= 14 && ver < 30) {
      //--- send shakehand command
      step = UT_CASE_STEP_TRANS_HAND_SHAKE;
      appendMessage("Handshake to read friendly name ...");
      CommService.startActionShakeHandAfterConn(context, UTCase_SetLongFriendlyName.class.getSimpleName());
    }
    else { // finished!
      status = UT_CASE_STATUS_IGNORED;
      appendMessage("Ignored!");
      context.closeMe();
    }

  }

  @Override
  public void onEventBroadcastIntent(Intent resultIntent) {
    String param = resultIntent.getStringExtra(context.getString(R.string.action_param_tag));
    if (!param.equals(UTCase_SetLongFriendlyName.class.getSimpleName()))
      return;

    String action = resultIntent.getAction();
    // A reply is accepted only when its action matches the current step; any other reply tagged
    // for this case fails it.
    if (action.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN") && step == UT_CASE_STEP_TRANS_HAND_SHAKE) {
      onAfterHandShake(resultIntent);
    }
    else if (action.equals("com.talrobex.gpreader.action.UPDATE_CONFIG") && (step == UT_CASE_STEP_SET_FRDLY_NAME_1 || step == UT_CASE_STEP_SET_FRDLY_NAME_2)) {
      onSetFriendlyNameResponse(resultIntent);
    }
    else {
      onEventError("Unexpected response");
    }
  }

  private void onAfterHandShake(Intent resultIntent) {
    int rcode = resultIntent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
    if (rcode == CommService.COMM_SUCCESS) {
      { // we got the old friendly name, set the long one
        // Read from the app after the handshake, and it must be taken before the long name is
        // written.
        friendlyName = theApp.getFriendlyName();
        appendMessage("The old friendly name: " + friendlyName);

        step = UT_CASE_STEP_SET_FRDLY_NAME_1;
        appendMessage("Set a new friendly name: " + LONG_FRIENDLY_NAME + " ...");
        // Only the friendly name is varied here; the sampling configuration comes from the app and
        // the command-string argument is null.
        CommService.startActionConfig(context, UTCase_SetLongFriendlyName.class.getSimpleName(),
                LONG_FRIENDLY_NAME, theApp.getSamplingConfig(), null);
      }
    }
    else {
      onEventError("Failed with error code: " + rcode);
    }
  }

  private void onSetFriendlyNameResponse(Intent resultIntent) {
    int rcode = resultIntent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
    if (rcode == CommService.COMM_SUCCESS) {
      appendMessage("Friendly name is set successfully");
      // onEventBroadcastIntent calls this only in the two write steps, so any step other than the
      // first write is the final restore.
      if (step != UT_CASE_STEP_SET_FRDLY_NAME_1) { // step == UT_CASE_STEP_SET_FRDLY_NAME_2
        status = UT_CASE_STATUS_PASSED;
        appendMessage("Pass!");
        context.closeMe();
      }
      else { // step == UT_CASE_STEP_SET_FRDLY_NAME_1
        step = UT_CASE_STEP_SET_FRDLY_NAME_2;
        appendMessage("Set friendly name again ...");
        CommService.startActionConfig(context, UTCase_SetLongFriendlyName.class.getSimpleName(),
                friendlyName, theApp.getSamplingConfig(), null);
      }
    }
    else {
      onEventError("Failed with error code: " + rcode);
    }
  }

}
