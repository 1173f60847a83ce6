/*
 * Stops logging and erases the logger's flash, checking the EOM value before and after. After
 * connecting it waits 5 s, queries EOM, then sends stop-log and then erase-flash. Each request is
 * tagged with TAG, and each reply is accepted only when its action matches the current step. The
 * case passes only when the erase reply reports an EOM of 0.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;

/**
 * Test Program
 *   Connect to device, stop logging, erase flash.
 *   
 */
public class UTCase_StopErase extends UTCaseBase {
	/**
	 * Sent with each request here and matched against every broadcast's tag extra to pick out this
	 * case's replies.
	 */
	public static final String TAG = "UTCase_StopErase";
	//step definitions
	private static final int UT_CASE_STEP_CONNECT = 1;
	/**
	 * Step during the 5 s pause; no broadcast is expected then, so any tagged reply at this step
	 * fails the case.
	 */
	private static final int UT_CASE_STEP_WAIT = 2;
	private static final int UT_CASE_STEP_FIND_EOM = 3;
	private static final int UT_CASE_STEP_STOP = 4;
	private static final int UT_CASE_STEP_ERASE = 5;
	
	public UTCase_StopErase(int id) {
		super(id, "Stop & Erase");
		description = "Stop logging then erase flash.";
	}
	
	@Override
	public void onEventPrepareBroadcastReceiver(IntentFilter filter)
	{
		filter.addAction("com.talrobex.gpreader.action.FIND_EOM");
		filter.addAction("com.talrobex.gpreader.action.STOP_LOG");
		filter.addAction("com.talrobex.gpreader.action.ERASE_FLASH");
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
		step = UT_CASE_STEP_WAIT;
		this.appendMessage("Wait for 5s to skip '6#' command ...");
		// 5000 ms; the find-EOM request is sent from onEventAfterDelay when it ends.
		context.tc_task_delay(5000);
	}

	@Override
	public void onEventAfterDelay() {
		step = UT_CASE_STEP_FIND_EOM;
		CommService.startActionFindEOM(context, TAG);
	}

	@Override
	public void onEventBroadcastIntent(Intent intent) {
		// Replies with other tags are skipped; a tagged reply whose action does not fit the
		// current step fails the case.
		if(intent.getStringExtra(context.getString(R.string.action_param_tag)).equals(TAG)) {
			String action = intent.getAction();
			if(action.equals("com.talrobex.gpreader.action.FIND_EOM") && step == UT_CASE_STEP_FIND_EOM){
				onResponseFindEOM(intent);
			} else if(action.equals("com.talrobex.gpreader.action.STOP_LOG") && step == UT_CASE_STEP_STOP){
				onResponseStopLog(intent);
			} else if(action.equals("com.talrobex.gpreader.action.ERASE_FLASH") && step == UT_CASE_STEP_ERASE){
				onResponseEraseFlash(intent);
			} else {
				onEventError("Unexpected response");
			}
		}
	}

	/*------------------------------------------------------*
	 *                Event Processing                      * 
	 *------------------------------------------------------*/
	private void onResponseFindEOM(Intent intent) {
		int ret = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
		if (ret == CommService.COMM_SUCCESS) {
			// A missing EOM extra reads as 0 and is accepted; only a negative value fails here.
			int eom = intent.getIntExtra("com.talrobex.gpreader.extra.EOM", 0);
			if(eom<0) {
				onEventError("Illegal EOM value: " + eom);
			} else {
				this.appendMessage("EOM: " + eom);
				step = UT_CASE_STEP_STOP;
				this.appendMessage("Stop logging ...");
				CommService.startActionStopLog(context, TAG);
			}
		} else {
			onEventError("Failed with error code: " + ret);
		}
	}
	
	private void onResponseStopLog(Intent intent) {
		int ret = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
		if (ret == CommService.COMM_SUCCESS) {
			this.appendMessage("Logging stopped successfully!");
			// Erase is requested only after the stop-log reply reports success.
			step = UT_CASE_STEP_ERASE;
			this.appendMessage("Start erasing flash ...");
			CommService.startActionEraseFlash(context, TAG);
		} else {
			onEventError("Failed with error code: " + ret);
		}
	}
	
	private void onResponseEraseFlash(Intent intent) {
		int ret = intent.getIntExtra(context.getString(R.string.action_result_rcode), -100);
		if (ret == CommService.COMM_SUCCESS) {
			// Erase must leave EOM at 0; e.g. 0 passes and 128 fails with Wrong EOM (128) after
			// erase!. A missing extra also reads as 0.
			int eom = intent.getIntExtra("com.talrobex.gpreader.extra.EOM", 0);
			if(eom == 0) {
				this.appendMessage("Flash erased successfully!");
				status = UT_CASE_STATUS_PASSED;
				this.appendMessage("Pass!");
				context.closeMe();
			} else {
				onEventError("Wrong EOM (" + eom + ") after erase!");
			}
		} else {
			onEventError("Failed with error code: " + ret);
		}
	}

}
