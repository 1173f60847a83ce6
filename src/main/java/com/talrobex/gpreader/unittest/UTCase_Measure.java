/*
 * Runs one real-time measurement against the data logger as a test case driven by steps. run
 * starts a connection, and the connected callback sends a handshake. A successful handshake reply
 * starts a measurement. onEventBroadcastIntent delivers each reply, accepting only intents tagged
 * with this class's simple name and only the action expected for the current step, so step is the
 * shared state that orders the calls. The measurement reply is decoded one way for software
 * versions below 14 and another way for the rest, and a fully decoded reply marks the case passed.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.Sdi12Sensor;

public class UTCase_Measure extends UTCaseBase {
  public static final String TAG = "UTCase_Measure";

  public UTCase_Measure(int id) {
    super(id, "Realtime measure");
    description = "Do a real-time measurement.";
  }

  /**
   * Step values only need to be distinct, because each handler compares step against the one value
   * it expects.
   */
  final static private int UT_CASE_STEP_CONNECT = 1;
  final static private int UT_CASE_STEP_SHAKEHAND = UT_CASE_STEP_CONNECT + 1;
  final static private int UT_CASE_STEP_MEA = UT_CASE_STEP_SHAKEHAND + 1;

  @Override
  public void onEventPrepareBroadcastReceiver(IntentFilter intentFilter) {
    // Both actions must be registered here, or the handshake and measurement replies never reach
    // onEventBroadcastIntent.
    intentFilter.addAction("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN");
    intentFilter.addAction("com.talrobex.gpreader.action.MEA");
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

    //--- send shakehand command
    step = UT_CASE_STEP_SHAKEHAND;
    appendMessage("Shake hand to get the mea cmd string ...");
    // The class simple name goes out as a tag and comes back in the reply's param extra, which is
    // how onEventBroadcastIntent picks out its own replies.
    CommService.startActionShakeHandAfterConn(context, UTCase_Measure.class.getSimpleName());
  }

  @Override
  public void onEventBroadcastIntent(Intent resultIntent) {
    String param = resultIntent.getStringExtra(context.getString(R.string.action_param_tag));
    // Replies tagged for another case are dropped without an error, so several cases can listen
    // for the same actions.
    if (!param.equals(UTCase_Measure.class.getSimpleName()))
      return;

    String action = resultIntent.getAction();
    // Requiring the matching step rejects replies that arrive out of order, such as a MEA reply
    // while the handshake is still pending; such a reply fails the case.
    if (action.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN") && step == UT_CASE_STEP_SHAKEHAND) {
      onAfterHandShake(resultIntent);
    }
    else if (action.equals("com.talrobex.gpreader.action.MEA") && step == UT_CASE_STEP_MEA) {
      onMeasureResponse(resultIntent);
    }
    else {
      onEventError("Unexpected response");
    }
  }

  private void onAfterHandShake(Intent resultIntent) {
    // When the intent carries no result code, the fallback -100 is used.
    int rcode = resultIntent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
    if (rcode == CommService.COMM_SUCCESS) {
      //--- here start the measurement
      step = UT_CASE_STEP_MEA;
      appendMessage("Measuring ...");
      // Step was moved to MEA just above, before sending, so that the reply to this request is
      // accepted.
      CommService.startActionMeasurement(context, UTCase_Measure.class.getSimpleName());
    }
    else {
      onEventError("Failed with error code: " + rcode);
    }
  }

  private void onMeasureResponse(Intent resultIntent) {
    int rcode = resultIntent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
    if (rcode == CommService.COMM_SUCCESS) {
      try {
        if (theApp.getSoftwareVersion() < 14) { // sw1.2 or sw1.3
          // A missing extra yields -100, which the negative check below reports as a wrong battery
          // level.
          int batLevel = resultIntent.getIntExtra("com.talrobex.gpreader.extra.BAT_LEVEL", -100);
          if (batLevel < 0) {
            onEventError("Wrong battery level value received!");
            return;
          }
          appendMessage("Battery Level: " + batLevel + "%");
          // the sensor info
          String sensorId = resultIntent.getStringExtra("com.talrobex.gpreader.extra.SENSOR_ID");
          Sdi12Sensor tempSensor = Sdi12Sensor.create(sensorId);
          appendMessage("Sensor ID: " + tempSensor.getIdStr());
          // the raw M0 data
          String rawData = resultIntent.getStringExtra("com.talrobex.gpreader.extra.M0_DATA");
          appendMessage("Raw M0 data: " + rawData);
          // Measurement index 0 is passed for the M0 data, and the element at position 1 of the
          // returned list is what gets shown.
          appendMessage("Parsed data: \n" + tempSensor.parseShowMeasuredData(rawData, 0, '.', false).get(1).toString());

          // the raw M1 data
          if (resultIntent.hasExtra("com.talrobex.gpreader.extra.M1_DATA")) {
            // Reached only when the logger sent M1 data, which is optional in this reply.
            rawData = resultIntent.getStringExtra("com.talrobex.gpreader.extra.M1_DATA");
            appendMessage("Raw M1 data: " + rawData);
            appendMessage("Parsed data: \n" + tempSensor.parseShowMeasuredData(rawData, 0, '.', false).get(1).toString());
          }
        }
        else { // for sw1.4 or higher
          if (resultIntent.hasExtra("com.talrobex.gpreader.extra.SENSOR_ADDR")) { // sensor measurement result
            char sensorAddr = resultIntent.getCharExtra("com.talrobex.gpreader.extra.SENSOR_ADDR", '0');
            int measIdx = resultIntent.getIntExtra("com.talrobex.gpreader.extra.MEA_IDX", 0);
            String strData = resultIntent.getStringExtra("com.talrobex.gpreader.extra.DATA");
            // for logging
            String cmd;
            // Builds the command text for the log: address '0' with index 0 gives "0M!", and with
            // index 2 gives "0M2!".
            if (measIdx == 0) cmd = String.format("%cM", sensorAddr) + '!';
            else cmd = String.format("%cM", sensorAddr) + measIdx + "!";
            appendMessage("Raw data for " + cmd + ": " + strData);

            // The sensor is looked up by the address in the reply, so parsing depends on the
            // sensor manager already knowing that address.
            Sdi12Sensor sensor = theApp.getSensorManager().findSensorByAddr(sensorAddr);
            if (sensor != null) {
              appendMessage("Parsed data: \n" + sensor.parseShowMeasuredData(strData, measIdx, '.', false).get(1).toString());
            } else {
              onEventError("Unknown sensor for " + cmd);
              return;
            }
          }
          else { // battery voltage measurement result
            // A missing voltage extra gives -100.0, which the negative check below catches.
            double batVol = resultIntent.getDoubleExtra("com.talrobex.gpreader.extra.BAT_VOLTAGE", -100.0);
            if (batVol < 0) {
              onEventError("Wrong battery value received!");
              return;
            }
            appendMessage("Battery voltage: " + batVol + "V");
          }
        }

        // Reached only when no branch above returned early with an error.
        status = UT_CASE_STATUS_PASSED;
        appendMessage("Pass!");
        context.closeMe();
      } catch (Exception e) {
        // Any exception thrown while reading or parsing the extras becomes one error report and
        // does not leave the receiver.
        onEventError("Exception happened!");
      }
    }
    else {
      onEventError("Failed with error code: " + rcode);
    }
  }

}
