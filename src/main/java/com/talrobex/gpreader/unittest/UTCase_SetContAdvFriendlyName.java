/*
 * Changes the logger's friendly name, which must match the BLE device name, and checks that the
 * change survives a reconnect before restoring the old name. The flow is: connect, handshake to
 * read the name, stop logging first on version 30 and up, set a name derived from the old one,
 * disconnect, wait 10 s, reconnect, handshake again to verify the new name, then set the old name
 * back. step drives this sequence. The connect, disconnect, delay and broadcast callbacks each
 * advance it, and a reply out of order fails the case. Loggers below version 20 are ignored.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;

public class UTCase_SetContAdvFriendlyName extends UTCaseBase {
  public static final String TAG = "UTCase_SetContAdvFriendlyName";

  public UTCase_SetContAdvFriendlyName(int id) {
    super(id, "Set Friendly Name (BLE device name)");
    description = "Set the friendly name (also the BLE device name) for continuous advertising. For SwV2.0 and higher";
  }

  /**
   * These constants must stay consecutive and in this order, because onEventBLEConnected moves
   * from each connect step to its handshake step with step++.
   */
  final static private int UT_CASE_STEP_CONNECT_1 = 1;
  final static private int UT_CASE_STEP_TRANS_HAND_SHAKE_1 = UT_CASE_STEP_CONNECT_1 + 1;
  final static private int UT_CASE_STEP_STOP_LOG = UT_CASE_STEP_TRANS_HAND_SHAKE_1 + 1;
  final static private int UT_CASE_STEP_SET_FRDLY_NAME_1 = UT_CASE_STEP_STOP_LOG + 1;
  final static private int UT_CASE_STEP_DISCONNECT = UT_CASE_STEP_SET_FRDLY_NAME_1 + 1;
  final static private int UT_CASE_STEP_WAIT = UT_CASE_STEP_DISCONNECT + 1;
  final static private int UT_CASE_STEP_CONNECT_2 = UT_CASE_STEP_WAIT + 1;
  final static private int UT_CASE_STEP_TRANS_HAND_SHAKE_2 = UT_CASE_STEP_CONNECT_2 + 1;
  final static private int UT_CASE_STEP_SET_FRDLY_NAME_2 = UT_CASE_STEP_TRANS_HAND_SHAKE_2 + 1;

  /**
   * Software version read at each connect; onAfterHandShake uses it to decide whether to stop
   * logging first.
   */
  private int ver;
  /**
   * Old name saved at the first handshake and written back at the end.
   */
  private String friendlyName = "";
  /**
   * Name derived from the old one; it is set in the first round and expected back at the second
   * handshake.
   */
  private String newFriendlyName = "";

  @Override
  public void onEventPrepareBroadcastReceiver(IntentFilter intentFilter) {
    intentFilter.addAction("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN");
    intentFilter.addAction("com.talrobex.gpreader.action.UPDATE_CONFIG");
    intentFilter.addAction("com.talrobex.gpreader.action.STOP_LOG");
  }

  @Override
  public void run() {
    // Cleared on each run, so a rerun does not start with the previous run's saved name.
    this.friendlyName = "";
    step = UT_CASE_STEP_CONNECT_1;
    appendMessage("Connecting ...");
    context.tc_task_conn();
  }

  @Override
  public void onEventBLEConnected() {
    appendMessage("Connected to BTDL (" + theApp.getSwVerStr() + ")");
    ver = theApp.getSoftwareVersion();

    // for sw 1.x, don't set the friendly name
    if (ver < 20) {
      status = UT_CASE_STATUS_IGNORED;
      appendMessage("Ignored!");
      context.closeMe();
      return;
    }

    // From CONNECT_1 this gives TRANS_HAND_SHAKE_1, and from CONNECT_2 it gives
    // TRANS_HAND_SHAKE_2.
    step++; // = UT_CASE_STEP_TRANS_HAND_SHAKE_1 or 2
    appendMessage("Handshake to read friendly name ...");
    CommService.startActionShakeHandAfterConn(context, UTCase_SetContAdvFriendlyName.class.getSimpleName());
  }

  @Override
  public void onEventBLEDisconnected() {
    // Only the disconnect requested after the first name change is expected; any other loss of the
    // link goes to the base class.
    if (step == UT_CASE_STEP_DISCONNECT) {
      step = UT_CASE_STEP_WAIT;
      appendMessage("Disconnected!\nWait for 10s before reconnect ...");
      // The delay ends in onEventAfterDelay, which starts the second connection.
      context.tc_task_delay(10000);
    } else {
      super.onEventBLEDisconnected();
    }
  }

  @Override
  public void onEventAfterDelay() {
    // Setting CONNECT_2 here makes the next onEventBLEConnected step into the second handshake.
    step = UT_CASE_STEP_CONNECT_2;
    appendMessage("Connecting ...");
    context.tc_task_conn();
  }

  @Override
  public void onEventBroadcastIntent(Intent resultIntent) {
    String param = resultIntent.getStringExtra(context.getString(R.string.action_param_tag));
    if (!param.equals(UTCase_SetContAdvFriendlyName.class.getSimpleName()))
      return;

    String action = resultIntent.getAction();
    // Both handshake rounds share one handler, which branches on step.
    if (action.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN") && (step == UT_CASE_STEP_TRANS_HAND_SHAKE_1 || step == UT_CASE_STEP_TRANS_HAND_SHAKE_2)) {
      onAfterHandShake(resultIntent);
    }
    else if (action.equals("com.talrobex.gpreader.action.UPDATE_CONFIG") && (step == UT_CASE_STEP_SET_FRDLY_NAME_1 || step == UT_CASE_STEP_SET_FRDLY_NAME_2)) {
      onSetFriendlyNameResponse(resultIntent);
    }
    else if (action.equals("com.talrobex.gpreader.action.STOP_LOG") && step == UT_CASE_STEP_STOP_LOG) {
      // The stop-log reply only moves on to setting the name, which is sent together with the
      // app's sampling configuration and a null command string.
      step = UT_CASE_STEP_SET_FRDLY_NAME_1;
      appendMessage("Set a new friendly name: " + newFriendlyName + " ...");
      CommService.startActionConfig(context, UTCase_SetContAdvFriendlyName.class.getSimpleName(),
              newFriendlyName, theApp.getSamplingConfig(), null);
    }
    else {
      onEventError("Unexpected response");
    }
  }

  private void onAfterHandShake(Intent resultIntent) {
    int rcode = resultIntent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
    if (rcode == CommService.COMM_SUCCESS) {
      String curFriendlyName = theApp.getFriendlyName();
      appendMessage("The friendly name read: " + curFriendlyName);
      // verify that the friendly is the same as the BLE device name
      if (curFriendlyName.compareTo(context.getBLEScanner().getBleDevName()) != 0) {
        onEventError("Friendly name not same to BLE device name");
        return;
      }

      if (step == UT_CASE_STEP_TRANS_HAND_SHAKE_1) {
        friendlyName = curFriendlyName;
        step = UT_CASE_STEP_SET_FRDLY_NAME_1;
        // Replaces the first character with 'x': "Logger01" becomes "xogger01". An empty name
        // becomes "x", because substring then starts at min(1, 0) = 0.
        newFriendlyName = "x" + curFriendlyName.substring(Math.min(1, curFriendlyName.length()));
        if (ver >= 30) { // for sw3.0 or higher version, try to stop first
          step = UT_CASE_STEP_STOP_LOG;
          appendMessage("Try to stop logging first ...");
          CommService.startActionStopLog(context, UTCase_SetContAdvFriendlyName.class.getSimpleName());
        }
        else { // or set the friendly name directly to sw2.0
          step = UT_CASE_STEP_SET_FRDLY_NAME_1;
          appendMessage("Set a new friendly name: " + newFriendlyName + " ...");
          CommService.startActionConfig(context, UTCase_SetContAdvFriendlyName.class.getSimpleName(),
                  newFriendlyName, theApp.getSamplingConfig(), null);
        }
      }
      else { // step == UT_CASE_STEP_TRANS_HAND_SHAKE_2
        // is the same as the new friendly name
        if (curFriendlyName.compareTo(newFriendlyName) != 0) {
          onEventError("Friendly name not set correctly");
          return;
        }
        // Reaching here means the name read back over a fresh connection equals the new name, so
        // the change was stored.
        step = UT_CASE_STEP_SET_FRDLY_NAME_2;
        appendMessage("Set back old friendly name: " + friendlyName + " ...");
        CommService.startActionConfig(context, UTCase_SetContAdvFriendlyName.class.getSimpleName(),
                friendlyName, theApp.getSamplingConfig(), null);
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
      // A second successful set means the old name is back in place, which ends the case.
      if (step != UT_CASE_STEP_SET_FRDLY_NAME_1) { // step == UT_CASE_STEP_SET_FRDLY_NAME_2
        status = UT_CASE_STATUS_PASSED;
        appendMessage("Pass!");
        context.closeMe();
      }
      else { // step == UT_CASE_STEP_SET_FRDLY_NAME_1
        // The link is dropped on purpose, so the next handshake reads the name over a new
        // connection.
        step = UT_CASE_STEP_DISCONNECT;
        appendMessage("Disconnecting ...");
        context.tc_task_disconn();
      }
    }
    else {
      onEventError("Failed with error code: " + rcode);
    }
  }

}
