/*
 * Parses the stored test data file with the preferences set to ".dat", a comma separator and
 * temperature unit 1. Unlike the ".csv" case, there is no locale check. run() writes the
 * preferences, copies the test file into the raw file through TestDataFileHelper and starts
 * CommService's parse action tagged with TAG. Tagged PARSE_DATA replies are logged while they
 * carry MSG or DATA; a reply without either passes on COMM_SUCCESS or fails after the raw file is
 * renamed.
 */
package com.talrobex.gpreader.unittest;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.talrobex.gpreader.CommService;
import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.DownloadFileHelper;

public class UTCase_DataParse_CCD extends UTCaseBase {
    /**
     * Matched against the tag extra of incoming PARSE_DATA broadcasts to pick out this case's
     * replies.
     */
    public static final String TAG = "UTCase_DownloadParse_CCDD";

    public UTCase_DataParse_CCD(int index) {
        super(index, "Parse Data (C°|,|dat)");
        description = "Parse a previously downloaded raw data with configuration: Celsius as the temperature unit, comma as the data separator, and .dat as the file extension";
    }


    @Override
    public void onEventPrepareBroadcastReceiver(IntentFilter intentFilter) {
        intentFilter.addAction("com.talrobex.gpreader.action.PARSE_DATA");
    }
    @Override
    public void run() {
        SharedPreferences prefs = context.getSharedPreferences("GPReaderPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("download_file_ext", ".dat");
        editor.putString("data_separator", ",");
        editor.putInt("tempUnit", 1);
        // Written synchronously before the parse starts; the apply() that follows writes the same
        // values again.
        editor.commit();
        editor.apply();

        TestDataFileHelper tdfh = TestDataFileHelper.getInstance();
        // When no ".test" file exists the case is marked ignored rather than failed.
        if (tdfh.hasTestFile()) {
            tdfh.testFileToRawFile();
            appendMessage("Raw data file as: "+DownloadFileHelper.getInstance().getRawFileInfo().fn+"\nStarting data parsing...");
            CommService.startActionParseData(context, TAG);
        }
        else{
            status = UT_CASE_STATUS_IGNORED;
            appendMessage("Test data file not found.\nIgnored!");
            context.closeMe();
        }
    }

    @Override
    public void onEventError(String msg) {
        DownloadFileHelper fileHelper = DownloadFileHelper.getInstance();
        // The raw file is renamed before super closes the case.
        fileHelper.renameRawFile();
        super.onEventError(msg);
    }

    @Override
    public void onEventBroadcastIntent(Intent intent) {
            // Tag and action must both match; anything else is dropped.
            if(intent.getStringExtra(context.getString(R.string.action_param_tag)).equals(TAG) && intent.getAction().equals("com.talrobex.gpreader.action.PARSE_DATA")){
                onResponseParseData(intent);
            }
    }

    private void onResponseParseData(Intent data) {
        // The result code is -100 when the extra is absent.
        int rc = data.getIntExtra(context.getString(R.string.action_result_rcode), -100);
        // A MSG or DATA reply is logged as progress and does not end the case.
        if (data.hasExtra("com.talrobex.gpreader.extra.MSG")) {
            appendMessage(data.getStringExtra("com.talrobex.gpreader.extra.MSG"));
        } else {
            if (data.hasExtra("com.talrobex.gpreader.extra.DATA")) {
                appendMessage(data.getStringExtra("com.talrobex.gpreader.extra.DATA"));
            } else {
                if (rc == CommService.COMM_SUCCESS) {
                    status = UT_CASE_STATUS_PASSED;
                    appendMessage("Pass!\nPlease also check the data files with extension '.dat'!");
                    context.closeMe();
                } else {
                    onEventError("Data parse failed");
                }
            }
        }
    }

    /**
     * Left empty so that disconnect events do not fail this case, which uses no BLE connection.
     */
    @Override
    public void onEventBLEDisconnected() {
    }

}
