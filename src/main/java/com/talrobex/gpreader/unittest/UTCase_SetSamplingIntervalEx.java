/*
 * Checks that a variable sampling setup survives a BLE reconnect, then restores the logger's
 * original configuration. The step field moves through connect, handshake, an optional stop-log,
 * the variable write, a disconnect, a 10 s wait, a second connect and handshake, and the restore.
 * BLE callbacks, the delay callback and tagged CommService broadcasts each advance it. oldConfig
 * holds what the first handshake read and is written back at the end. samplingConfig holds the
 * written value that the second handshake is compared against. Versions 14 and below are marked
 * ignored right after connecting.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.SamplingConfig;

/**
 * Test Program
 *   Connect to device, set a variable sampling interval (stopping the logging first if needed), disconnect, reconnect.
 *   Then recover the original configuration on the device.
 *
 */
public class UTCase_SetSamplingIntervalEx extends UTCaseBase {
	/**
	 * Sent with each request here and matched against the tag extra of every broadcast to pick out
	 * this case's replies.
	 */
	public static final String TAG = "UTCase_SetSamplingIntervalEx";
	//step definitions
	private static final int UT_CASE_STEP_CONNECT_1    = 1;
	/**
	 * Each handshake step must be exactly one above its connect step, since onEventBLEConnected
	 * advances with step++.
	 */
	private static final int UT_CASE_STEP_SHAKEHAND_1  = 2;
	private static final int UT_CASE_STEP_STOP_LOG     = 3;
	private static final int UT_CASE_STEP_SET_INTERVAL_1 = 4; //to set the variable sampling
	private static final int UT_CASE_STEP_DISCONN      = 5;
	private static final int UT_CASE_STEP_WAIT         = 6; //wait before reconnecting
	/**
	 * Set after the wait so the shared connect callback moves on to SHAKEHAND_2 (8) rather than
	 * SHAKEHAND_1 (2).
	 */
	private static final int UT_CASE_STEP_CONNECT_2    = 7;
	private static final int UT_CASE_STEP_SHAKEHAND_2  = 8;
	private static final int UT_CASE_STEP_SET_INTERVAL_2 = 9; //to recover the original setting
	
	/**
	 * Read at each connect; the value 30 decides whether logging is stopped before the write.
	 */
	private int ver;
	/**
	 * The variable config written to the device and later compared with the config read after
	 * reconnecting.
	 */
	private SamplingConfig samplingConfig = null;
	private SamplingConfig oldConfig = null;
	
	public UTCase_SetSamplingIntervalEx(int id) {
		super(id, "Set Sampling Interval Ex");
		description = "Set variable sampling interval and check after reconnect. For swVer1.5 and higher.";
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
		samplingConfig = new SamplingConfig();
		oldConfig = new SamplingConfig();
		step = UT_CASE_STEP_CONNECT_1;
		this.appendMessage("Connecting ...");
		context.tc_task_conn();
	}

	@Override
	public void onEventBLEConnected() {
		this.appendMessage("Connected to BTDL (" + theApp.getSwVerStr() + ")");
		ver = theApp.getSoftwareVersion();
		//firmware versions are only on major and minor
		if(ver <= 14) {
			status = UT_CASE_STATUS_IGNORED;
			this.appendMessage("Data logger version mismatch.\nIgnored!");
			context.closeMe();
		} else {
			step++; //from a connect step to its handshake step
			this.appendMessage("Handshake to read the interval configuration ...");
			CommService.startActionShakeHandAfterConn(context, TAG);
		}
	}

	@Override
	public void onEventBLEDisconnected() {
		// Only the disconnect this case asked for starts the wait; any other drop goes to the base
		// class handling.
		if(step == UT_CASE_STEP_DISCONN){
			step = UT_CASE_STEP_WAIT;
			this.appendMessage("Disconnected!\nWait for 10s before reconnect ...");
			// 10000 ms, matching the 10 s in the message; onEventAfterDelay fires when it ends.
			context.tc_task_delay(10000);
		} else {
			super.onEventBLEDisconnected();
		}
	}

	@Override
	public void onEventAfterDelay() {
		// The only delay this case requests is the post-disconnect wait, so this handler goes
		// straight to the second connect.
		step = UT_CASE_STEP_CONNECT_2;
		this.appendMessage("Connecting ...");
		context.tc_task_conn();
	}

	@Override
	public void onEventBroadcastIntent(Intent intent) {
		if(intent.getStringExtra(context.getString(R.string.action_param_tag)).equals(TAG)) {
			String action = intent.getAction();
			// One handshake handler serves both rounds and tells them apart by step.
			if(action.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN") && (step == UT_CASE_STEP_SHAKEHAND_1 || step == UT_CASE_STEP_SHAKEHAND_2)){
				onAfterHandShake(intent);
			} else if ((action.equals("com.talrobex.gpreader.action.UPDATE_CONFIG") || action.equals("com.talrobex.gpreader.action.SET_INTERVAL"))
					&& (step == UT_CASE_STEP_SET_INTERVAL_1 || step == UT_CASE_STEP_SET_INTERVAL_2)) {
				onSetIntervalResponse(intent);
			} else if(action.equals("com.talrobex.gpreader.action.STOP_LOG") && step == UT_CASE_STEP_STOP_LOG){
				step = UT_CASE_STEP_SET_INTERVAL_1;
				samplingConfig.setType(SamplingConfig.SamplingType.VARIABLE);
				samplingConfig.setInterval(30);
				samplingConfig.setDailyActivateTime(16 * 60);
				samplingConfig.setThresholdTemperature(-10.0F);
				this.appendMessage("Set variable sampling: " + printSamplingConfig(samplingConfig) + "...");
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
			// The first handshake saves the original config. The second one, after the reconnect,
			// checks the variable sampling was kept, then writes the old config back.
			if(step == UT_CASE_STEP_SHAKEHAND_1){
				oldConfig.copy(theApp.getSamplingConfig());
				this.appendMessage("The current config: " + printSamplingConfig(oldConfig));
				//firmware versions are only on major and minor
				if(ver<30) {
					step = UT_CASE_STEP_SET_INTERVAL_1;
					samplingConfig.setType(SamplingConfig.SamplingType.VARIABLE);
					samplingConfig.setInterval(30);
					samplingConfig.setDailyActivateTime(16 * 60);
					samplingConfig.setThresholdTemperature(-10.0F);
					this.appendMessage("Set variable sampling: " + printSamplingConfig(samplingConfig) + "...");
					CommService.startActionConfig(context, TAG, null, samplingConfig, null);
				} else {
					step = UT_CASE_STEP_STOP_LOG;
					this.appendMessage("Try to stop logging first ...");
					CommService.startActionStopLog(context, TAG);
				}
			} else if(!theApp.getSamplingConfig().isEqual(samplingConfig)){
				// The config read by this handshake must be the one written before the reconnect.
				onEventError("Not kept after reconnect: " + printSamplingConfig(theApp.getSamplingConfig()));
			} else {
				// Step 9 marks the restore, so its config reply is routed to the pass branch.
				step = UT_CASE_STEP_SET_INTERVAL_2;
				this.appendMessage("Write back the old config ...");
				CommService.startActionConfig(context, TAG, null, oldConfig, null);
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
				// Keeps the app copy in step with the config just written before the link is
				// dropped.
				theApp.getSamplingConfig().copy(samplingConfig);
				step = UT_CASE_STEP_DISCONN;
				this.appendMessage("BLE disconnect ... ");
				// From here the disconnect callback, not a broadcast, carries the case on.
				context.tc_task_disconn();
			} else {
				// Only SET_INTERVAL_2 reaches this branch because the dispatcher admits no other
				// step; the restore is mirrored into the app copy and the case passes.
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
	 * Same summary format as in the other sampling test, e.g. Normal(Int: 30) for a fixed 30.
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
