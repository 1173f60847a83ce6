/*
 * Brings the logger to a known setup and starts logging. After connecting it checks the friendly
 * name and sampling config, writes only what differs from the name test and a fixed 1-minute
 * interval, and then sends start-log. Replies come back as broadcasts tagged with TAG and are
 * accepted only when their action matches the current step. On software version below 14 the
 * handshake and config steps are skipped, and logging starts right after connecting.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.SamplingConfig;

/**
 * Test Program
 *   Connect to device then start the logging.
 *   
 */
public class UTCase_StartLog extends UTCaseBase {
	/**
	 * Sent with each request here and matched against every broadcast's tag extra to pick out this
	 * case's replies.
	 */
	public static final String TAG = "UTCase_StopEraseStartLog";
	//step definitions
	private static final int UT_CASE_STEP_CONNECT = 1;
	private static final int UT_CASE_STEP_HANDSHAKE = 2;
	private static final int UT_CASE_STEP_CONFIG = 3;
	private static final int UT_CASE_STEP_START_LOG = 4;
	//setting parameters
	private static final String LITERAL_FRIENDLY_NAME = "test";
	/**
	 * Interval in minutes, as the config message and description state.
	 */
	private static final int NORMAL_INTERVAL = 1;
	
	public UTCase_StartLog(int id) {
		super(id, "Start Log");
		description = "Start logging with configuration: 'test' as the friendly name, 1 minute as the normal interval.";
	}
	
	@Override
	public void onEventPrepareBroadcastReceiver(IntentFilter filter)
	{
		filter.addAction("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN");
		filter.addAction("com.talrobex.gpreader.action.UPDATE_CONFIG");
		filter.addAction("com.talrobex.gpreader.action.START_LOG");
	}

	@Override
	public void run() {
		step = UT_CASE_STEP_CONNECT;		
		this.appendMessage("Connecting ...");
		context.tc_task_conn();
	}

	@Override
	public void onEventBLEConnected() {
		this.appendMessage("Connected to BTDL (" + theApp.getSwVerStr() + ")");
		//firmware version 1.4 or higher reads the configuration in the handshake
		if( theApp.getSoftwareVersion() >= 14 ) {
			step = UT_CASE_STEP_HANDSHAKE;
			this.appendMessage("Hand shake to get configuration ...");
			CommService.startActionShakeHandAfterConn(context, TAG);
		} else {
			// Older versions skip the config check, so the name and interval stay as the device
			// has them.
			step = UT_CASE_STEP_START_LOG;
			this.appendMessage("Start logging ...");
			CommService.startActionStartLog(context, TAG);
		}
	}
	
	@Override
	public void onEventBroadcastIntent(Intent intent) {
		// Tagged replies that do not fit the current step fail the case; replies with other tags
		// are skipped.
		if(intent.getStringExtra(context.getString(R.string.action_param_tag)).equals(TAG)) {
			String action = intent.getAction();
			if(action.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN") && step == UT_CASE_STEP_HANDSHAKE){
				onResponseHandShake(intent);
			} else if(action.equals("com.talrobex.gpreader.action.UPDATE_CONFIG") && step == UT_CASE_STEP_CONFIG){
				onResponseConfig(intent);
			} else if(action.equals("com.talrobex.gpreader.action.START_LOG") && step == UT_CASE_STEP_START_LOG){
				onResponseStartLog(intent);
			} else {
				onEventError("Unexpected response");
			}
		}
	}

	/*------------------------------------------------------*
	 *                Event Processing                      * 
	 *------------------------------------------------------*/
	private void onResponseHandShake(Intent intent) {
		int ret = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
		if (ret == CommService.COMM_SUCCESS) {
			String friendlyName = theApp.getFriendlyName();
			boolean mustConfig = false;
			// Works on a copy so the app's config is not changed before the device accepts the
			// write.
			SamplingConfig samplingConfig = new SamplingConfig();
			samplingConfig.copy(theApp.getSamplingConfig());
			// compareTo returns 0 only for an identical name; e.g. Test differs from test and is
			// rewritten.
			if(friendlyName.compareTo(LITERAL_FRIENDLY_NAME) != 0) {
				friendlyName = LITERAL_FRIENDLY_NAME; //set as "test"
				mustConfig = true;
			} else {
				friendlyName = null; //unchanged
			}
			// Example: a fixed interval of 5 or any variable config is replaced with a fixed 1,
			// while a fixed 1 is left alone.
			if(!(samplingConfig.getType() == SamplingConfig.SamplingType.FIXED && samplingConfig.getInterval()==NORMAL_INTERVAL)) {
				samplingConfig.setType(SamplingConfig.SamplingType.FIXED);
				samplingConfig.setInterval(NORMAL_INTERVAL);
				mustConfig = true;
			}
			// When both the name and the sampling already match, the config write is skipped and
			// logging starts at once.
			if(mustConfig){
				step = UT_CASE_STEP_CONFIG;
				this.appendMessage("Setting configuration: friendly name as 'test', normal logging interval as 1 minute ...");
				CommService.startActionConfig(context, TAG, friendlyName, samplingConfig, null);
			} else {
				step = UT_CASE_STEP_START_LOG;
				this.appendMessage("Start logging ...");
				CommService.startActionStartLog(context, TAG);
			}
		} else {
			onEventError("Failed with error code: " + ret);
		}
	}
	
	private void onResponseConfig(Intent intent) {
		int ret = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
		if (ret == CommService.COMM_SUCCESS) {
			step = UT_CASE_STEP_START_LOG;
			this.appendMessage("Start logging ...");
			CommService.startActionStartLog(context, TAG);
		} else {
			onEventError("Failed with error code: " + ret);
		}
	}
	
	private void onResponseStartLog(Intent intent) {
		int ret = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
		if (ret == CommService.COMM_SUCCESS) {
			// A reply carrying a message is shown but ends nothing: the step stays START_LOG, so a
			// later START_LOG reply can still pass the case.
			if(intent.hasExtra("com.talrobex.gpreader.extra.MSG")) {
				this.appendMessage("Message: " + intent.getStringExtra("com.talrobex.gpreader.extra.MSG"));
			} else {
				status = UT_CASE_STATUS_PASSED;
				this.appendMessage("Pass!");
				context.closeMe();
			}
		} else {
			onEventError("Failed with error code: " + ret);
		}
	}
}
