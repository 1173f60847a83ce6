/*
 * Forces the data logger out of its running firmware. The case connects, checks the software
 * version, asks the comm service for a test-case action, then waits for a QUIT broadcast tagged
 * with this class's name. Loggers below version 20 end as ignored right after connecting.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;

public class UTCase_Quit extends UTCaseBase {
  public static final String TAG = "UTCase_Quit";

  public UTCase_Quit(int id) {
    super(id, "Test To Quit");
    selected = false;
    description = "Force the data logger to quit firmware running and return to interactive state. Only valid for swVer2.0 and higher";
  }

  final static private int UT_CASE_STEP_CONNECT = 1;
  final static private int UT_CASE_STEP_QUIT = UT_CASE_STEP_CONNECT + 1;

  @Override
  public void onEventPrepareBroadcastReceiver(IntentFilter intentFilter) {
    intentFilter.addAction("com.talrobex.gpreader.action.QUIT");
  }

  @Override
  public void run() {
    step = UT_CASE_STEP_CONNECT;
    appendMessage("Connecting ...");
    context.tc_task_conn();
  }

  @Override
  public void onEventBLEConnected() {
    appendMessage("Connected to BTDL (" + theApp.getSwVerStr() + ")");
    // Versions 20 and higher run this case, and every lower version ends as ignored (-2).
    if (theApp.getSoftwareVersion() < 20) {
      status = UT_CASE_STATUS_IGNORED;
      appendMessage("Ignored!");
      context.closeMe();
      return;
    }

    //--- send command
    step = UT_CASE_STEP_QUIT;
    appendMessage("Sending multiple meas~ commands ...");
    // The reply carries the class simple name as its param tag, which onEventBroadcastIntent
    // matches.
    CommService.startActionTestCase(context, UTCase_Quit.class.getSimpleName());
  }

  @Override
  public void onEventBLEDisconnected() {
    // the logger may drop the connection while quitting
    if (step != UT_CASE_STEP_QUIT) {
      // In any step other than QUIT, the base class handles a lost link.
      super.onEventBLEDisconnected();
    }
  }

  @Override
  public void onEventBroadcastIntent(Intent resultIntent) {
    String param = resultIntent.getStringExtra(context.getString(R.string.action_param_tag));
    if (!param.equals(UTCase_Quit.class.getSimpleName()))
      return;

    String action = resultIntent.getAction();
    // Any QUIT broadcast tagged for this case marks it passed, whatever the current step.
    if (action.equals("com.talrobex.gpreader.action.QUIT")) {
      status = UT_CASE_STATUS_PASSED;
      appendMessage("Try interactive mode, now!");
      appendMessage("Pass!");
      context.closeMe();
    }
    else {
      onEventError("Unexpected response");
    }
  }

}
