/*
 * Runs a device test as a step machine that saves the logger's sampling configuration and writes a
 * fixed interval of 30. On software version 15 and up it also writes a variable sampling setup,
 * and it finally writes the saved configuration back. Each request goes out through CommService
 * with TAG. Its reply arrives as a broadcast that onEventBroadcastIntent routes by action and by
 * the current step, so a reply only counts when it matches the step set just before its request.
 * The version read at connect picks the request type: the interval-only action below 14, a
 * stop-log first from 30, and otherwise the config action.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.SamplingConfig;

/**
 * Test Program
 *   Connect to device, stop logging, set a new normal interval (30), set a new variable sampling on software version 15 or higher.
 *   Then recover the original configuration on the device.
 *
 */
public class UTCase_SetSamplingInterval extends UTCaseBase {
	/**
	 * Sent with each request here and matched against the tag extra of every broadcast, so replies
	 * meant for other test cases are skipped.
	 */
	public static final String TAG = "UTCase_SetSamplingInterval";
	//step definitions
	private static final int UT_CASE_STEP_CONNECT = 1;
	private static final int UT_CASE_STEP_TRANS_HAND_SHAKE = 2;
	private static final int UT_CASE_STEP_STOP_LOG = 3;
	private static final int UT_CASE_STEP_SET_INTERVAL_1 = 4; //to set normal interval
	private static final int UT_CASE_STEP_SET_INTERVAL_2 = 5; //to set variable sampling
	private static final int UT_CASE_STEP_SET_INTERVAL_3 = 6; //to recover the original setting

	/**
	 * Software version captured at connect; the thresholds 14 and 30 choose between the
	 * interval-only action, the config action and a stop-log first.
	 */
	private int ver;
	/**
	 * Working config sent to the device; it is used first for the fixed interval and then rebuilt
	 * as variable sampling.
	 */
	private SamplingConfig samplingConfig = null;
	/**
	 * Copy of the config read by the handshake, written back in the last step so the device ends
	 * with its starting setup.
	 */
	private SamplingConfig oldConfig = null;
	
	public UTCase_SetSamplingInterval(int id) {
		super(id, "Set Sampling Interval");
		description = "Change sampling interval. Also configure variable sampling for swVer1.5 and later.";
	}
	
	@Override
	public void onEventPrepareBroadcastReceiver(IntentFilter filter)
	{
		filter.addAction("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN");
		filter.addAction("com.talrobex.gpreader.action.SET_INTERVAL");
		filter.addAction("com.talrobex.gpreader.action.UPDATE_CONFIG");
		filter.addAction("com.talrobex.gpreader.action.STOP_LOG");
	}

	@Override
	public void run() {
		// New objects on each run, so a rerun does not start from the values left by an earlier
		// one.
		samplingConfig = new SamplingConfig();
		oldConfig = new SamplingConfig();
		step = UT_CASE_STEP_CONNECT;		
		this.appendMessage("Connecting ...");
		context.tc_task_conn();
	}

	@Override
	public void onEventBLEConnected() {
		this.appendMessage("Connected to BTDL (" + theApp.getSwVerStr() + ")");
		ver = theApp.getSoftwareVersion();
		step = UT_CASE_STEP_TRANS_HAND_SHAKE;
		this.appendMessage("Handshake to read the interval configuration ...");
		CommService.startActionShakeHandAfterConn(context, TAG);
	}
	
	@Override
	public void onEventBroadcastIntent(Intent intent) {
		// Broadcasts tagged for other cases do nothing. A tagged reply advances only when its
		// action fits the current step; any other tagged reply fails the case.
		if(intent.getStringExtra(context.getString(R.string.action_param_tag)).equals(TAG)) {
			String action = intent.getAction();
			if(action.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN") && step == UT_CASE_STEP_TRANS_HAND_SHAKE){
				onAfterHandShake(intent);
			} else if ((action.equals("com.talrobex.gpreader.action.UPDATE_CONFIG") || action.equals("com.talrobex.gpreader.action.SET_INTERVAL"))
					&& (step == UT_CASE_STEP_SET_INTERVAL_1 || step == UT_CASE_STEP_SET_INTERVAL_2 || step == UT_CASE_STEP_SET_INTERVAL_3)) {
				// UPDATE_CONFIG and SET_INTERVAL share one handler because the version decides
				// which of the two actions was sent.
				onSetIntervalResponse(intent);
			} else if(action.equals("com.talrobex.gpreader.action.STOP_LOG") && step == UT_CASE_STEP_STOP_LOG){
				// Reached only on version 30 or higher after the stop-log request; the reply's
				// result code is not read, and the fixed interval of 30 is sent at once.
				this.appendMessage("Set a new normal interval: 30 ...");
				step = UT_CASE_STEP_SET_INTERVAL_1;
				samplingConfig.setType(SamplingConfig.SamplingType.FIXED);
				samplingConfig.setInterval(30);
				CommService.startActionConfig(context, TAG, null, samplingConfig, null);
			} else {
				onEventError("Unexpected response");
			}
		}
	}

	/*------------------------------------------------------*
	 *                Event Processing                      * 
	 *------------------------------------------------------*/
	private void onAfterHandShake(Intent intent) {
		// A reply without the result extra reads as -100.
		int ret = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
		if (ret == CommService.COMM_SUCCESS) {
			oldConfig.copy(theApp.getSamplingConfig());
			this.appendMessage("The current config: " + printSamplingConfig(oldConfig));
			//firmware versions are only on major and minor
			if(ver<14) {
				this.appendMessage("Set a new normal interval: 30 ...");
				step = UT_CASE_STEP_SET_INTERVAL_1;
				CommService.startActionSetInterval(context, TAG, 30);
			} else if(ver<30){
				this.appendMessage("Set a new normal interval: 30 ...");
				step = UT_CASE_STEP_SET_INTERVAL_1;
				samplingConfig.setType(SamplingConfig.SamplingType.FIXED);
				samplingConfig.setInterval(30);
				CommService.startActionConfig(context, TAG, null, samplingConfig, null);
			} else {
				step = UT_CASE_STEP_STOP_LOG;
				this.appendMessage("Try to stop logging first ...");
				CommService.startActionStopLog(context, TAG);
			}
		} else {
			onEventError("Failed with error code: " + ret);
		}
	}
	
	private void onSetIntervalResponse(Intent intent) {
		int ret = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
		if (ret == CommService.COMM_SUCCESS) {
			this.appendMessage("Sampling Interval is cinfigured successfully");
			if(step == UT_CASE_STEP_SET_INTERVAL_1){
				// Mirrors the value the device just accepted into the app-wide config.
				theApp.getSamplingConfig().copy(samplingConfig);
				//firmware version have to be 1.5 or higher to support variable sampling
				if( theApp.getSoftwareVersion() > 14 ) {
					step = UT_CASE_STEP_SET_INTERVAL_2;
					samplingConfig.setType(SamplingConfig.SamplingType.VARIABLE);
					samplingConfig.setInterval(30);
					samplingConfig.setDailyActivateTime(16 * 60);
					samplingConfig.setThresholdTemperature(-10.0F);
					this.appendMessage("Set variable sampling: " + printSamplingConfig(samplingConfig) + "...");
					CommService.startActionConfig(context, TAG, null, samplingConfig, null);
					// Returns so the step 2 block below waits for the variable config reply
					// instead of running in this call.
					return;
				} else {
					// Version 14 or lower has no variable step, so the step moves to 2 and the
					// block below runs straight away, sending the restore in this same call.
					step = UT_CASE_STEP_SET_INTERVAL_2;
				}
			}
			if(step == UT_CASE_STEP_SET_INTERVAL_2) {
				if( theApp.getSoftwareVersion() > 14 ) {
					theApp.getSamplingConfig().copy(samplingConfig);
				}
				step = UT_CASE_STEP_SET_INTERVAL_3;
				this.appendMessage("Write back the old config ...");
				// Example: version 10 restores only oldConfig's interval through the interval
				// action, while version 14 and above send the whole oldConfig through the config
				// action.
				if(theApp.getSoftwareVersion() < 14) {
					CommService.startActionSetInterval(context, TAG, oldConfig.getInterval());
				} else {
					CommService.startActionConfig(context, TAG, null, oldConfig, null);
				}
			} else {
				// Step 3 reply: the restore succeeded, so the app's copy is set back to the saved
				// config before the case passes.
				theApp.getSamplingConfig().copy(oldConfig);
				status = UT_CASE_STATUS_PASSED;
				this.appendMessage("Pass!");
				context.closeMe();
			}
		} else {
			onEventError("Failed with error code: " + ret);
		}
	}

	/**
	 * Builds a one-line summary for the log, e.g. a fixed 30 becomes Normal(Int: 30). A variable
	 * config lists the interval, the threshold to one decimal and the 12-hour activate time
	 * followed by am or pm.
	 */
	private String printSamplingConfig(SamplingConfig cfg) {
		String str; 
		if(cfg.getType() == SamplingConfig.SamplingType.FIXED) {
			str = String.format("Normal(Int: %d)", cfg.getInterval());
		} else {
			str = String.format("Var (Int: %d, thd: %.1f, Tm: %d", 
					cfg.getInterval(), cfg.getThresholdTemperature(), cfg.getDailyActivateHour12());
			str += cfg.isDailyActivateHourPM() ? "pm" : "am";
			str += ")";
		}
		return str;
	}

}
