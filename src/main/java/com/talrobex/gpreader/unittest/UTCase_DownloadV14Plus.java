/*
 * Runs the two-round download test case for loggers at software version 14 or higher. Round one
 * connects, performs the handshake that reports the end-of-memory size and starts downloading.
 * Once progress reaches half a total above 128, it drops the BLE link, waits 10 seconds,
 * reconnects, performs the handshake again and downloads to the end. The step field walks from 1
 * to 8 through these phases, and every event handler checks it to know which round it is in. Only
 * a completed second round stores the raw file as test data for the parse cases.
 */
package com.talrobex.gpreader.unittest;

import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.DownloadFileHelper;

public class UTCase_DownloadV14Plus extends UTCaseBase {
    public static final String TAG = "UTCase_DownloadV14Plus";

    /**
     * Steps 1-3 are round one, 4-5 the forced disconnect and the wait, 6-8 round two;
     * onEventBLEConnected relies on each connect step being one less than its handshake step.
     */
    private static final int UT_CASE_STEP_CONNECT_1 = 1;
    private static final int UT_CASE_STEP_SHAKEHAND_1 = 2;
    private static final int UT_CASE_STEP_DOWNLOAD_1 = 3;
    private static final int UT_CASE_STEP_DISCONN = 4;
    private static final int UT_CASE_STEP_WAIT = 5;
    private static final int UT_CASE_STEP_CONNECT_2 = 6;
    private static final int UT_CASE_STEP_SHAKEHAND_2 = 7;
    private static final int UT_CASE_STEP_DOWNLOAD_2 = 8;

    ///////////////////////////////////////////////////////////////////
    public UTCase_DownloadV14Plus(int idx) {
        super(idx, "Data Download (>=V1.4)");
        description = "Two rounds of data download. The first round terminates in the middle. The second round will resume the download. For swVer1.4 and higher";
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
        step = UT_CASE_STEP_CONNECT_1;
        appendMessage("Connecting ...");
        context.tc_task_conn();
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onEventBLEConnected() {
        appendMessage("Connected to BTDL (" + theApp.getSwVerStr() + ")");
        // Older loggers belong to the single-pass case; any raw file found is renamed before the
        // case is ignored.
        if (theApp.getSoftwareVersion() < 14) {
            if (DownloadFileHelper.getInstance().scan())
                DownloadFileHelper.getInstance().renameRawFile();
            status = UT_CASE_STATUS_IGNORED;    // not applicable
            appendMessage("Data logger version mismatch.\nIgnored!");
            context.closeMe();
            return;
        }

        // connect step -> matching hand shake step (1 -> 2, 6 -> 7)
        ++step;
        appendMessage("Hand shake to find EOM ...");
        CommService.startActionShakeHandAfterConn(context, TAG);
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onEventBLEDisconnected() {
        // Only the disconnect this case requested at step 4 starts the wait; any other drop, e.g.
        // during round two, goes to the base handler.
        if (step == UT_CASE_STEP_DISCONN) { // 4
            step = UT_CASE_STEP_WAIT;   // 5
            String msg = "Disconnected!\nWait for 10s before reconnect ...";
            appendMessage(msg);
            // The delay is in milliseconds (10000 for 10 s); when it ends, onEventAfterDelay is
            // called.
            context.tc_task_delay(10000);

        } else {
            super.onEventBLEDisconnected();
        }
    }

    @Override
    public void onEventAfterDelay() {
        // Setting step 6 before connecting makes the increment in onEventBLEConnected land on
        // handshake step 7.
        step = UT_CASE_STEP_CONNECT_2;  // 6
        appendMessage("Connect again ... ");
        context.tc_task_conn();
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
        // Handshake replies are accepted only at steps 2 and 7; DOWNLOAD is passed on at any step
        // and filtered by step inside onResponseDownload.
        if (action.equals("com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN")
                && (step == UT_CASE_STEP_SHAKEHAND_1 || step == UT_CASE_STEP_SHAKEHAND_2)) {
            onResponseHandShake(intent);
        }
        else if (action.equals("com.talrobex.gpreader.action.DOWNLOAD")) {
            onResponseDownload(intent);
        }
        else {
            DownloadFileHelper.getInstance().renameRawFile();   // due to error, rename download file
            onEventError("Unexpected response");
        }
    }

    private void onResponseHandShake(Intent data) {
        int rc = data.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if (rc == CommService.COMM_SUCCESS) {
            int sz = data.getIntExtra("com.talrobex.gpreader.extra.EOM", -1); // EOM

            // Round one only starts downloading when scan finds no raw file present.
            if (step == UT_CASE_STEP_SHAKEHAND_1) {
                DownloadFileHelper dh = DownloadFileHelper.getInstance();
                if (dh.scan()) {
                    status = UT_CASE_STATUS_IGNORED;    // not applicable
                    appendMessage("A raw data file named: " + dh.getRawFileInfo().fn + " exists!\nIgnore!");
                    context.closeMe();
                    return;
                }

                // EOM defaults to -1 when absent, so a missing size or a size of 0 renames the raw
                // file and ignores the case.
                if (sz <= 0) {
                    status = UT_CASE_STATUS_IGNORED;    // not applicable
                    DownloadFileHelper.getInstance().renameRawFile();
                    appendMessage("Nothing to download.\nIgnored!");
                    context.closeMe();
                    return;
                }
                appendMessage(String.format("%d bytes to download", sz));

                step = UT_CASE_STEP_DOWNLOAD_1;
                appendMessage("Start data downloading ...");
                CommService.startActionDownload(context, TAG);
            }
            else {
                // Round two skips the scan that round one uses to reject any existing raw file, so
                // a raw file left by the first round does not stop it.
                step = UT_CASE_STEP_DOWNLOAD_2;
                appendMessage("Download again ...");
                CommService.startActionDownload(context, TAG);
            }
        }
        else {
            onEventError("Failed with error code: " + rc);
            DownloadFileHelper.getInstance().renameRawFile();   // due to error, rename download file
        }
    }

    private void onResponseDownload(Intent data) {
        int rc = data.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        if (rc == CommService.COMM_SUCCESS) {
            // A success intent outside steps 3 and 8 is dropped, e.g. progress still arriving
            // after step moved to 4.
            if (step == UT_CASE_STEP_DOWNLOAD_1) {
                onResponseDownload_1(data);
            }
            else if (step == UT_CASE_STEP_DOWNLOAD_2) {
                onResponseDownload_2(data);
            }
        }
        else if (step == UT_CASE_STEP_DOWNLOAD_1 || step == UT_CASE_STEP_DOWNLOAD_2) {
            // A failure code outside the two download steps does not reach this branch and is
            // ignored.
            DownloadFileHelper.getInstance().renameRawFile();   // due to error, rename download file
            onEventError("Failed with error code: " + rc);
        }
    }

    private void onResponseDownload_1(Intent data) {
        if (data.hasExtra("com.talrobex.gpreader.extra.PROGRESS_A")) {
            int a = data.getIntExtra("com.talrobex.gpreader.extra.PROGRESS_A", 0);
            int b = data.getIntExtra("com.talrobex.gpreader.extra.PROGRESS_B", a);
            appendMessage(String.format("%d/%d", a, b));

            // half way through: interrupt the first round by disconnecting
            if (a >= (b / 2) && b > 128) {
                // b / 2 is integer division: with b = 1000 the link is dropped once a reaches 500,
                // and with b = 257 at a = 128. Totals of 128 or less never interrupt, so round one
                // then runs to completion. Leaving step 3 makes later round-one intents drop out
                // in onResponseDownload, and lets onEventBLEDisconnected recognise this
                // disconnect.
                step = UT_CASE_STEP_DISCONN;
                appendMessage("terminate download by BLE disconnecting ... ");
                context.tc_task_disconn();
            }
        }
        else if (data.hasExtra("com.talrobex.gpreader.extra.MSG")) {
            String msg = data.getStringExtra("com.talrobex.gpreader.extra.MSG");
            appendMessage("Message: " + msg);
        }
        else {
            // Round one completing without interruption passes the case without storing test data,
            // unlike the end of round two.
            status = UT_CASE_STATUS_PASSED;
            String fn = DownloadFileHelper.getInstance().renameRawFile();
            appendMessage("See downloaded data in file: " + fn);
            appendMessage("Pass!");
            context.closeMe();
        }
    }

    private void onResponseDownload_2(Intent data) {
        if (data.hasExtra("com.talrobex.gpreader.extra.PROGRESS_A")) {
            int a = data.getIntExtra("com.talrobex.gpreader.extra.PROGRESS_A", 0);
            int b = data.getIntExtra("com.talrobex.gpreader.extra.PROGRESS_B", a);
            appendMessage(String.format("%d/%d", a, b));
        }
        else if (data.hasExtra("com.talrobex.gpreader.extra.MSG")) {
            String msg = data.getStringExtra("com.talrobex.gpreader.extra.MSG");
            appendMessage("Message: " + msg);
        }
        else {
            status = UT_CASE_STATUS_PASSED;
            // Copied from the raw file before renameRawFile, whose returned name is printed next.
            TestDataFileHelper.getInstance().rawFileToTestFile();   // as test data for the following tests
            String fn = DownloadFileHelper.getInstance().renameRawFile();
            appendMessage("See downloaded data in file: " + fn);
            appendMessage("The downloaded file will also be used for the following data parsing tests.");
            appendMessage("Pass!");
            context.closeMe();
        }
    }
}
