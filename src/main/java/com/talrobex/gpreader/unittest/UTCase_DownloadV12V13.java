/*
 * Runs the single-pass download test case for loggers whose software version is below 14. It
 * connects over BLE and asks CommService for a handshake that reports the end-of-memory size, then
 * requests one download. The step field records which response is awaited, and a tagged broadcast
 * that does not match it fails the case. Progress and messages are shown as they arrive. The final
 * download intent stores the raw file as test data for the parse cases, then renames it. A version
 * mismatch, an existing raw file or an empty logger end the case as ignored.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.DownloadFileHelper;

public class UTCase_DownloadV12V13 extends UTCaseBase {
    public static final String TAG = "UTCase_DownloadV12V13";

    /**
     * Values for the inherited step field; each handler sets the next step before sending the
     * request whose reply that step accepts.
     */
    private static final int UT_CASE_STEP_CONNECT = 1;
    private static final int UT_CASE_STEP_SHAKEHAND = 2;
    private static final int UT_CASE_STEP_DOWNLOAD = 3;

    ///////////////////////////////////////////////////////////////////
    public UTCase_DownloadV12V13(int idx) {
        super(idx, "Data Download (V1.2, V1.3)");
        description = "Data download. No download resumption. Only for swVer1.2 and 1.3.";
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onEventPrepareBroadcastReceiver(IntentFilter filter) {
        filter.addAction("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN");
        filter.addAction("com.talrobex.gpreader.action.DOWNLOAD");
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void run() {
        step = UT_CASE_STEP_CONNECT;
        appendMessage("Connecting ...");
        context.tc_task_conn();
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onEventBLEConnected() {
        appendMessage("Connected to BTDL (" + theApp.getSwVerStr() + ")");
        // Version 14 and up is handled by the resuming download case; a raw file found here is
        // renamed before ignoring, which the existing-file branch below does not do.
        if (theApp.getSoftwareVersion() >= 14) {
            if (DownloadFileHelper.getInstance().scan())
                DownloadFileHelper.getInstance().renameRawFile();
            status = UT_CASE_STATUS_IGNORED;    // not applicable
            appendMessage("Data logger version mismatch.\nIgnored!");
            context.closeMe();
            return;
        }
        else if (DownloadFileHelper.getInstance().scan()) {
            // Below version 14, a raw file that is already present stops the case, so the download
            // only starts when scan finds none.
            status = UT_CASE_STATUS_IGNORED;    // not applicable
            appendMessage("A raw data file named: " + DownloadFileHelper.getInstance().getRawFileInfo().fn + " exists!\nIgnore!");
            context.closeMe();
            return;
        }

        // step must be set before the request goes out, because the handshake reply is only
        // accepted at this step.
        step = UT_CASE_STEP_SHAKEHAND;
        appendMessage("Hand shake to find EOM ...");
        CommService.startActionShakeHandAfterConn(context, TAG);
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onEventError(String msg) {
        DownloadFileHelper.getInstance().renameRawFile();   // due to error, rename download file
        super.onEventError(msg);
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onEventBroadcastIntent(Intent intent) {
        String atag = intent.getStringExtra(context.getString(R.string.action_param_tag));
        if (!atag.equals(TAG))
            return;

        String action = intent.getAction();
        // A known action at the wrong step, e.g. DOWNLOAD while step is still 2, falls into the
        // error branch, as does any other tagged action.
        if (action.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN") && step == UT_CASE_STEP_SHAKEHAND) {
            onResponseHandShake(intent);
        }
        else if (action.equals("com.talrobex.gpreader.action.DOWNLOAD") && step == UT_CASE_STEP_DOWNLOAD) {
            onResponseDownload(intent);
        }
        else {
            onEventError("Unexpected response");
        }
    }

    private void onResponseHandShake(Intent data) {
        int rc = data.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if (rc == CommService.COMM_SUCCESS) {
            // EOM defaults to -1 when absent, so a missing size and a size of 0 both end the case
            // as ignored.
            int sz = data.getIntExtra("com.talrobex.gpreader.extra.EOM", -1); // EOM
            if (sz <= 0) {
                status = UT_CASE_STATUS_IGNORED;    // not applicable
                appendMessage("Nothing to download.\nIgnored!");
                context.closeMe();
                return;
            }

            step = UT_CASE_STEP_DOWNLOAD;
            appendMessage("Start data downloading ...");
            CommService.startActionDownload(context, TAG);
        }
        else {
            onEventError("Failed with error code: " + rc);
        }
    }

    private void onResponseDownload(Intent data) {
        int rc = data.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if (rc == CommService.COMM_SUCCESS) {
            // Progress and message intents keep the step at 3; only a success intent with neither
            // extra finishes the case.
            if (data.hasExtra("com.talrobex.gpreader.extra.PROGRESS_A")) {
                int a = data.getIntExtra("com.talrobex.gpreader.extra.PROGRESS_A", 0);
                // PROGRESS_B defaults to PROGRESS_A, so an intent with only A = 300 prints
                // 300/300.
                int b = data.getIntExtra("com.talrobex.gpreader.extra.PROGRESS_B", a);
                appendMessage(String.format("%d/%d", a, b));
            }
            else if (data.hasExtra("com.talrobex.gpreader.extra.MSG")) {
                String msg = data.getStringExtra("com.talrobex.gpreader.extra.MSG");
                appendMessage("Message: " + msg);
            }
            else {
                status = UT_CASE_STATUS_PASSED;
                // Taken from the raw file before renameRawFile, which returns the new name shown
                // in the next message.
                TestDataFileHelper.getInstance().rawFileToTestFile();   // as test data for the following tests
                String fn = DownloadFileHelper.getInstance().renameRawFile();
                appendMessage("See downloaded data in file: " + fn);
                appendMessage("The downloaded file will also be used for the following data parsing tests.");
                appendMessage("Pass!");
                context.closeMe();
            }
        }
        else {
            onEventError("Failed with error code: " + rc);
        }
    }
}
