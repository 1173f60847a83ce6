/*
 * Runs one data-parsing test case with Celsius, a semicolon separator and the .txt extension. It
 * writes these settings to the GPReaderPrefs preferences, makes the stored test data the raw file,
 * and starts a CommService parse. Results arrive as PARSE_DATA broadcasts carrying TAG. MSG and
 * DATA output is appended as it comes, and the intent with neither extra ends the case as passed
 * or failed. If no test data file exists the case is marked ignored and closed immediately.
 */
package com.talrobex.gpreader.unittest;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.DownloadFileHelper;

public class UTCase_DataParse_CST extends UTCaseBase {
    /**
     * Used as the request tag and matched against the tag extra of every broadcast, so other
     * cases' responses are skipped.
     */
    public static final String TAG = "UTCase_DownloadParse_CSDT";

    ///////////////////////////////////////////////////////////////////
    public UTCase_DataParse_CST(int idx) {
        // The title gives unit, separator and extension in order: Celsius, semicolon, .txt.
        super(idx, "Parse Data (C°|;|txt)");
        description = "Parse a previously downloaded raw data with configuration: Celsius as the temperature unit, semicolon as the data separator, and .txt as the file extension";
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onEventPrepareBroadcastReceiver(IntentFilter filter) {
        // A single action is enough, since onResponseParseData reads both interim output and the
        // final result from PARSE_DATA intents.
        filter.addAction("com.talrobex.gpreader.action.PARSE_DATA");
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void run() {
// first, set new data file extension, separator and temperature unit
        SharedPreferences sp = context.getSharedPreferences("GPReaderPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("download_file_ext", ".txt");
        spEditor.putString("data_separator", ";");
        spEditor.putInt("tempUnit", 1);     // Celsius
        // commit() blocks until written, so the parse started below sees the semicolon separator
        // and Celsius unit.
        spEditor.commit();
        spEditor.apply();   // Use this method to save data in asynchronous background thread.

// second, test data file exists?
        TestDataFileHelper tdfh = TestDataFileHelper.getInstance();
        // The test file is only present after a download case has passed and stored it.
        if (tdfh.hasTestFile()) {
            // Has to come before the raw file name is read and the parse is requested, so both
            // refer to the test data.
            tdfh.testFileToRawFile();

            appendMessage("Raw data file as: " + DownloadFileHelper.getInstance().getRawFileInfo().fn + "\nStarting data parsing...");
            CommService.startActionParseData(context, TAG);
        }
        else {
            status = UT_CASE_STATUS_IGNORED;    // not applicable
            appendMessage("Test data file not found.\nIgnored!");
            context.closeMe();
        }
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onEventError(String msg) {
        DownloadFileHelper.getInstance().renameRawFile();   // due to error, rename download file
        super.onEventError(msg);
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onEventBLEDisconnected() {
        // do nothing
    }

    ///////////////////////////////////////////////////////////////////
    @Override
    public void onEventBroadcastIntent(Intent intent) {
        String atag = intent.getStringExtra(context.getString(R.string.action_param_tag));
        // Broadcasts carrying a different tag are left for their own case.
        if (!atag.equals(TAG))
            return;

        String action = intent.getAction();
        if (action.equals("com.talrobex.gpreader.action.PARSE_DATA")) {
            onResponseParseData(intent);
        }
    }

    ///////////////////////////////////////////////////////////////////
    private void onResponseParseData(Intent data) {
        int rc = data.getIntExtra(context.getString(R.string.action_result_rcode), -100);

        // Interim MSG or DATA intents never end the case; only an intent without both is checked
        // against COMM_SUCCESS, e.g. a DATA intent with a success code is only displayed.
        if (data.hasExtra("com.talrobex.gpreader.extra.MSG")) {
            String msg = data.getStringExtra("com.talrobex.gpreader.extra.MSG");
            appendMessage(msg);
        }
        else if (data.hasExtra("com.talrobex.gpreader.extra.DATA")) {
            String msg = data.getStringExtra("com.talrobex.gpreader.extra.DATA");
            appendMessage(msg);
        }
        else if (rc == CommService.COMM_SUCCESS) {
            status = UT_CASE_STATUS_PASSED; // finished
            appendMessage("Pass!\nPlease also check the data files with extension '.txt'!");
            context.closeMe();
        }
        else {
            // Goes through the overridden onEventError, which renames the raw file before calling
            // the base handler.
            onEventError("Data parse failed");
        }
    }
}
