/*
 * Runs a list of unit test cases one after another and writes a text report of the results.
 * Pressing Start clears every case through UTCenter and sets testCaseIndex to 0. runNextTestCase
 * then either opens UTCaseHolderActivity for the case at that index or marks the case ignored.
 * When the holder activity returns, onActivityResult refreshes that case's row. In a full run it
 * also moves the index forward and schedules the next case one second later. testCaseIndex and
 * curCase are the state this loop shares, and runTestCaseOnce reuses the row refresh without
 * moving the index.
 */
package com.talrobex.gpreader.unittest;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrobex.gpreader.R;
import com.talrobex.gpreader.misc.DownloadFileHelper;
import com.talrobex.gpreader.misc.SysLogHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UTMainActivity extends AppCompatActivity {
    /**
     * The two request codes tell onActivityResult whether the returning case was a single run,
     * which only refreshes its row, or part of a full run, which also moves on to the next case.
     */
    private static final int REQ_CODE_UNIT_TEST_ONE = 122;
    private static final int REQ_CODE_UNIT_TEST_ALL = 123;

    private static final int PERMISSION_REQUEST_COARSE_FINE_LOCATION = 124;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * It is used only to delay the start of the next case.
     */
    final Handler handler = new Handler();

    private ListView listView;
    private UTListViewAdapter adapter;

    private Button btnStart; // text -> Start/Testing
    private Button btnExport;

    /**
     * Position in the adapter of the case a full run is on. It moves forward only through
     * updateListItemView(true).
     */
    private int testCaseIndex = 0;
    /**
     * Case whose result is awaited. updateListItemView reads its index and status, so it must be
     * set before any holder activity returns. It becomes null when a full run ends.
     */
    private UTCaseBase curCase = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ut_main);

        btnStart = (Button) findViewById(R.id.btnStart);
        btnExport = (Button) findViewById(R.id.btn_export);
        // Export looks disabled until a run starts.
        btnExport.setTextColor(Color.GRAY);

        listView = (ListView) findViewById(R.id.ut_list);
        adapter = new UTListViewAdapter(this);
        listView.setAdapter(adapter);

        SysLogHelper.getInstance().setLogLevel(SysLogHelper.LOG_LEVEL_ENABLED);

        checkPermissions();
    }

    private void checkPermissions() {
        // Android 6 through 9 ask for coarse location and Android 10 and later ask for fine
        // location. In both cases the system prompt is requested from the dismiss listener, so it
        // appears only after the user closes the explanation dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // Android >= 6.0, request location permission
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("GP Reader needs location access");
                builder.setMessage("Please grant location access so GP Reader can detect Bluetooth Loggers.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_COARSE_FINE_LOCATION);
                    }
                });
                builder.show();

            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("GP Reader needs location access");
                builder.setMessage("Please grant location access so GP Reader can detect Bluetooth Loggers.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSION_REQUEST_COARSE_FINE_LOCATION);
                    }
                });
                builder.show();
            }
        }

        // The storage request runs on every version, even with a location dialog showing. It uses
        // request code 1, which is separate from the location code.
        ActivityCompat.requestPermissions(this,
                new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 1);
    }

    public void onStartButtonClick(View view) {
        btnStart.setText("Testing ...");
        btnStart.setEnabled(false);
        btnStart.setTextColor(Color.GRAY);

        btnExport.setEnabled(true);
        btnExport.setTextColor(Color.rgb(0x0b, 0x60, 0xfe));

        // Statuses from the previous run are cleared before starting, and notifyDataSetChanged
        // redraws the rows so they show the reset state.
        testCaseIndex = 0;
        UTCenter.getInstance().resetAllTestCases();
        adapter.notifyDataSetChanged();

        runNextTestCase();
    }

    public void onExportButtonClick(View view) {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The timestamp only goes down to the second. Two exports in the same second share a name,
        // and because the writer opens in append mode, the second report is added to the end of
        // the same file.
        String fileName = "ut_report_" + sdf.format(currentTime) + ".txt";
        File file = new File(DownloadFileHelper.getInstance().getDataFolder(), fileName);

        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            writer.write("GPReader App Unit Test Report\n\n");
            writer.write(currentTime.toString() + "\n\n");
            writer.write("=========================================================================\n");

            // Every case in the adapter is written, including unselected ones, and they are
            // numbered from 1.
            for (int i = 0; i < adapter.getCount(); i++) {
                writer.write("=========================================================================\n\n");

                UTCaseBase tc = (UTCaseBase) adapter.getItem(i);
                writer.write("UT#" + (i + 1) + ": " + tc.getTitle() + "\n\n");
                writer.write("Description: \n");
                writer.write(tc.getDescription() + "\n\n");

                // passed or failed, anything else = ignored
                if (tc.getStatus() == UTCaseBase.UT_CASE_STATUS_PASSED || tc.getStatus() == UTCaseBase.UT_CASE_STATUS_FAILED) {
                    writer.write("Result: " + (tc.getStatus() == UTCaseBase.UT_CASE_STATUS_PASSED ? "Passed" : "Failed") + "\n\n");
                } else {
                    writer.write("Result: Ignored\n\n");
                }

                // A case with an empty message log is written as "Detail: N/A" instead of a blank
                // section.
                if (tc.getMsgLog().length() == 0) {
                    writer.write("Detail: N/A\n");
                } else {
                    writer.write("Detail:\n");
                    writer.write(tc.getMsgLog() + "\n\n");
                }

                writer.write("=========================================================================\n");
            }

            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Export stays enabled, so it can be tried again.
            Toast.makeText(UTMainActivity.this, "Export failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        // After a successful write, Export stays disabled until the next Start.
        btnExport.setEnabled(false);
        btnExport.setTextColor(Color.GRAY);

        Toast toast = Toast.makeText(UTMainActivity.this, "Done! See: " + fileName, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0); // 中央显示
        toast.show();
    }

    private void runNextTestCase() {
        // The full run has finished, so Start is restored and can be pressed again.
        if (testCaseIndex >= adapter.getCount()) {
            curCase = null;

            btnStart.setText("Start!");
            btnStart.setEnabled(true);
            btnStart.setTextColor(Color.rgb(0x0b, 0x60, 0xfe));
            return;
        }

        curCase = (UTCaseBase)adapter.getItem(testCaseIndex);
        // An unselected case is not launched. It goes through the same updateListItemView(true)
        // path, so the run still moves on after the one-second delay.
        if (curCase.isSelected()) {
            Intent intent = new Intent();
            // The holder activity finds its case by this adapter position, passed in the
            // "tc_index" extra.
            intent.putExtra("tc_index", testCaseIndex);
            intent.setClass(UTMainActivity.this, UTCaseHolderActivity.class);
            startActivityForResult(intent, REQ_CODE_UNIT_TEST_ALL);
        } else {
            // mark as ignored
            curCase.setStatus(UTCaseBase.UT_CASE_STATUS_IGNORED);
            updateListItemView(true);
        }
    }

    /**
     * Sets curCase so the result handler refreshes this case's row. It sends the case's own index,
     * leaves testCaseIndex unchanged, and uses the single-run request code so no next case is
     * scheduled.
     */
    public void runTestCaseOnce(UTCaseBase theCase) {
        curCase = theCase;

        Intent intent = new Intent();
        intent.putExtra("tc_index", theCase.getIndex());
        intent.setClass(UTMainActivity.this, UTCaseHolderActivity.class);
        startActivityForResult(intent, REQ_CODE_UNIT_TEST_ONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not read. The status shown comes from curCase itself.
        if (requestCode == REQ_CODE_UNIT_TEST_ALL) {
            updateListItemView(true);
        } else if (requestCode == REQ_CODE_UNIT_TEST_ONE) {
            updateListItemView(false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showTestCaseRunningDetail(UTCaseBase theCase) {
        // A case not yet run has no detail to show, so no dialog opens.
        if (theCase.getStatus() == UTCaseBase.UT_CASE_STATUS_NONE) {
            return;
        }

        // The dialog cannot be cancelled with back or an outside tap, so OK is the only way to
        // close it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Running Detail")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // let dialog automatically dismiss
                    }})
                .setCancelable(false)
                .create();

        TextView msg = new TextView(dialog.getContext());
        msg.setText(theCase.getMsgLog());
        // The height is a fixed 250 pixels. LinkMovementMethod lets the log scroll inside that
        // height and makes links in it clickable.
        msg.setHeight(250);
        msg.setMovementMethod(LinkMovementMethod.getInstance());

        msg.setPadding(10, 10, 10, 10);
        dialog.setView(msg);
        dialog.show();
    }

    /**
     * manually fetch view displayed on screen
     */
    private View getVisibleListItemViewByItemPosition(int itemPosition, ListView listView) {
        // Only rows on screen have child views. For example, if the first visible position is 5
        // and there are 4 children, positions 5 to 8 are covered. Item 7 maps to child 2, while
        // item 9 returns null and its row is redrawn by the adapter when scrolled into view.
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = firstPosition + listView.getChildCount() - 1;
        if (itemPosition < firstPosition || itemPosition > lastPosition) {
            return null;
        }

        // get item view from top by index
        return listView.getChildAt(itemPosition - firstPosition);
    }

    private void updateListItemView(boolean launchNext) {
        // The row refresh is skipped when the case is off screen, but the run still moves on.
        View theView = getVisibleListItemViewByItemPosition(curCase.getIndex(), listView);
        if (theView != null) {
            UTListViewAdapter.UTListItemViewHolder holder =
                    (UTListViewAdapter.UTListItemViewHolder)theView.getTag();
            holder.updateStatusDisplay(curCase.getStatus());
        }

        if (launchNext) {
            testCaseIndex += 1;

            // Removing every pending callback first means at most one delayed runNextTestCase is
            // waiting. The next case starts 1000 ms after the current one's row is refreshed.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                public void run() {
                    //run new test
                    runNextTestCase();
                }
            }, 1000);
        }
    }
}
