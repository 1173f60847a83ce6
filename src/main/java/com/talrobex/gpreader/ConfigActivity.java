/*
 * Lets the user edit a logger's name, logging interval and list of measurement commands, test each
 * command against the logger, and write the changes back. The starting values come from the
 * launching intent and are kept in friendlyName, interval and measureStr as the baseline that
 * isClean compares the widgets against. Reads and writes go out through CommService and come back
 * as broadcasts tagged with TAG. The receiver registered in onCreate moves each chain on by one
 * step: tryReadData for the next test read, tryConfig for the next write. flagActionMute is set
 * while a chain runs, and the buttons and back key do nothing until it is cleared.
 */
package com.talrobex.gpreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

public class ConfigActivity extends AppCompatActivity {
    public final static String TAG = "ConfigActivity";
    private EditText editLoggerName;
    /**
     * Baseline logger name; it becomes the new name only after the logger confirms the write, so a
     * failed write leaves the edit still pending.
     */
    private String friendlyName = "";

    private Spinner intervalSpinner;
    /**
     * Baseline logging interval in minutes. The spinner table holds seconds, so every comparison
     * divides the spinner value by 60 first.
     */
    private int interval = 60;  //minute

    private ListView listView;
    private MyListViewAdapter adapter;

    private Button btnDelete;
    /**
     * Baseline measurement command string, compared with adapter.getData() to decide whether the
     * list was edited.
     */
    private String measureStr = "";

    /**
     * True while a test-read chain or a config-write chain is in progress. The test button and the
     * update confirmation set it; the end or failure of the chain clears it.
     */
    private boolean flagActionMute = false;

    /**
     * Characters refused in the logger name; the filter below drops any insertion containing one
     * of them.
     */
    private String blockCharacterSet = "<>:\"/\\|?*";
    private InputFilter filter = new InputFilter()
    {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // An insertion holding any character of the set is dropped, a single typed ':' as
            // well as pasted text; a deletion (empty source) passes. Returning null keeps the
            // input as typed.
            for (int i = start; source != null && i < end; i++)
            {
                if (blockCharacterSet.indexOf(source.charAt(i)) >= 0)
                    return "";
            }
            return null;
        }
    };

    /**
     * Handles CommService results only when the tag extra equals TAG, so results sent for other
     * screens are ignored here.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_config);

        Intent intent = getIntent();
        friendlyName = intent.getStringExtra(getString(R.string.intent_param_friendly_name));
        // Falls back to 60 minutes when the intent carries no interval.
        interval = intent.getIntExtra(getString(R.string.intent_param_log_interval), 60);
        measureStr = intent.getStringExtra(getString(R.string.intent_param_mea_cmd));

        //logger name
        editLoggerName = (EditText)findViewById(R.id.logger_name);
        editLoggerName.setText(friendlyName);
        // Puts the cursor after the last character of the loaded name.
        editLoggerName.setSelection(friendlyName.length());

        //filter invalid characters for filename
        editLoggerName.setFilters(new InputFilter[] {filter, new InputFilter.LengthFilter(127)});

        //log interval in minutes
        intervalSpinner = (Spinner)findViewById(R.id.spinnerInterval);
        // Finds the spinner position by exact match on minutes; e.g. 15 gives position 3, and a
        // value not in the table falls back to position 0 (1 minute).
        intervalSpinner.setSelection(getSpinnerIndexOfInterval(interval));

        listView = (ListView)findViewById(R.id.list_mea_cmd);
        adapter = new MyListViewAdapter(this);
        listView.setAdapter(adapter);
        // Fills the list from the stored command string; getData later gives back the string that
        // is compared with measureStr.
        adapter.setData(measureStr);

        btnDelete = (Button)findViewById(R.id.delSensor);
        // Delete starts disabled. The selection listener below enables it only when a row is
        // selected and more than one row exists, so this button can never empty the list.
        btnDelete.setEnabled(false);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flagActionMute)
                    return;
                adapter.remove();
            }
        });

        adapter.setOnSelectionChangeListener(new MyListViewAdapter.OnSelectionChangeListener() {
            @Override
            public void onSelectionChange(boolean hasSelectedItem) {
                btnDelete.setEnabled((adapter.getCount() > 1 && hasSelectedItem));
            }
        });

        findViewById(R.id.addSensor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flagActionMute)
                    return;
                adapter.add();

                // The new row is the last one; if it is not among the rows on screen, the list
                // scrolls so it comes into view.
                int newItemPosition = adapter.getCount()-1;
                View vItem = getVisibleListItemViewByItemPosition(newItemPosition, listView);
                if (vItem == null) {
                    listView.setSelection(adapter.getCount()-1);
                }
            }
        });

        findViewById(R.id.testSensor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(flagActionMute)
                    return;

                // Mutes the other actions before anything is sent, so a second tap cannot start a
                // parallel chain.
                flagActionMute = true;
                for(int i=0;i<adapter.getCount();i++) {
                    MyListViewAdapter.MyListItem item = (MyListViewAdapter.MyListItem) adapter.getItem(i);
                    // Clears every row's previous result and marks it as success, so rows on
                    // screen show empty green text until their reply arrives.
                    item.comment = "";
                    item.commState = CommService.COMM_SUCCESS;
                    View vItem = getVisibleListItemViewByItemPosition(i, listView);
                    if(vItem != null) {
                        MyListViewAdapter.MyListItemViewHolder holder = (MyListViewAdapter.MyListItemViewHolder) vItem.getTag();
                        holder.tvResult.setText(item.comment);
                        holder.tvResult.setTextColor(item.commState == CommService.COMM_SUCCESS ? Color.parseColor("#43A100") : Color.RED);
                    }
                }
                // Reads only the first item; each reply in the receiver starts the read of the
                // next index.
                tryReadData(0);
            }
        });

        findViewById(R.id.btn_update_config).setOnClickListener(new OnUpdateBtnClickListener());

        findViewById(R.id.btn_update_cancel).setOnClickListener(new OnCancelBtnClickListener());

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String taskTag = intent.getStringExtra(getString(R.string.action_param_tag));
                if(taskTag.equals(TAG)){
                    String act = intent.getAction();
                    if(act.equals(getString(R.string.action_read_data))){
                        // -1 when the extra is missing. An index outside the list ends the chain
                        // by clearing the mute, with no dialog.
                        int index = intent.getIntExtra(getString(R.string.action_param_index), -1);
                        if(index >= 0 && index < adapter.getCount()){
                            // A missing result code reads as COMM_FAIL_UNKNOWN and shows as an unknown error.
                            int result = intent.getIntExtra(getString(R.string.action_result_rcode), CommService.COMM_FAIL_UNKNOWN);
                            MyListViewAdapter.MyListItem item = (MyListViewAdapter.MyListItem)adapter.getItem(index);
                            item.commState = result;
                            // result codes: 0 success, -1 no response, -3 missing sensor, -4 invalid measurement
                            if(item.commState == CommService.COMM_SUCCESS)
                                item.comment = intent.getStringExtra(getString(R.string.action_result_resp_data));
                            else if(item.commState == CommService.COMM_FAIL_TIMEOUT)
                                item.comment = "No response!";
                            else if(item.commState == CommService.COMM_FAIL_NO_SENSOR)
                                item.comment = "Missing sensor!";
                            else if(item.commState == CommService.COMM_FAIL_NO_DATA)
                                item.comment = "Invalid measurement!";
                            else
                                item.comment = "Unknown error!";

                            // A visible row is updated directly through its view holder; a row off
                            // screen is scrolled to instead.
                            View vItem = getVisibleListItemViewByItemPosition(index, listView);
                            if(vItem != null) {
                                MyListViewAdapter.MyListItemViewHolder holder = (MyListViewAdapter.MyListItemViewHolder) vItem.getTag();
                                holder.tvResult.setText(item.comment);
                                holder.tvResult.setTextColor(item.commState == CommService.COMM_SUCCESS ? Color.parseColor("#43A100") : Color.RED);
                            }else
                                listView.setSelection(index);

                            // Continues until the last index; e.g. with 3 items the reads run 0,
                            // 1, 2, and the reply for 2 shows the finished dialog and unmutes.
                            if(index < adapter.getCount()-1)
                                tryReadData(index+1);
                            else {
                                new AlertDialog.Builder(ConfigActivity.this)
                                    .setTitle(getString(R.string.title_dialog_alert))
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setMessage(getString(R.string.dialog_message_test_finish))
                                    .setPositiveButton(getString(R.string.dialog_btn_name_ack), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                                flagActionMute = false;
                            }
                        }else{
                            flagActionMute = false;
                        }
                    }else {
                        // Any other action is the result of a write. A failure goes to tryConfig,
                        // which shows the error and ends the chain.
                        int result = intent.getIntExtra(getString(R.string.action_result_rcode), CommService.COMM_FAIL_UNKNOWN);
                        if(result != CommService.COMM_SUCCESS){
                            tryConfig(result);
                        }else {
                            // record the value just written, then continue with the next change
                            if(act.equals(getString(R.string.action_set_friendly_name))){
                                friendlyName = editLoggerName.getText().toString();
                            }else if(act.equals(getString(R.string.action_set_interval))){
                                // On success the current widget value becomes the baseline, so the
                                // next tryConfig(COMM_SUCCESS) skips this field. Uses the same
                                // conversion and clamp as tryConfig and isClean.
                                interval = getIntervalValueFromSpinner(intervalSpinner.getSelectedItemId())/60;
                                if(interval < 0)
                                    interval = 60;
                                if(interval > 24*60)
                                    interval = 24*60;
                            }else if(act.equals(getString(R.string.action_set_measure_str))){
                                // The list as it is now becomes the baseline, matching the string
                                // that tryConfig sent.
                                measureStr = adapter.getData();
                            }
                            tryConfig(CommService.COMM_SUCCESS);
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.action_set_friendly_name));
        filter.addAction(getString(R.string.action_set_interval));
        filter.addAction(getString(R.string.action_set_measure_str));
        filter.addAction(getString(R.string.action_read_data));
        // The receiver is live from here until onDestroy, also while another screen covers this one.
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * ListView keeps child views only for rows on screen, with child 0 at the first visible
     * position. E.g. first visible 5 and 4 children cover positions 5 to 8: position 7 returns
     * child 2, and position 9 returns null.
     */
    public View getVisibleListItemViewByItemPosition(int itemIndex, ListView listView) {
        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (itemIndex < firstListItemPosition || itemIndex > lastListItemPosition ) {
            return null;
        } else {
            int childIndex = itemIndex - firstListItemPosition;
            return  listView.getChildAt(childIndex);
        }
    }

    /**
     * Turns minutes into a spinner position. The table must list the spinner entries in their
     * order, in minutes.
     */
    private int getSpinnerIndexOfInterval(int interval){
        int[] intervals = {1, 5, 10, 15, 20, 30, 60, 120, 180, 240, 320, 640};
        int len = intervals.length;
        int index = 0;
        for(int i=0;i<len;i++){
            if(intervals[i] == interval){
                index = i;
                break;
            }
        }
        return index;
    }
    /**
     * Uses the spinner item id as an index into the seconds table; e.g. id 6 gives 3600 s, which
     * callers divide to 60 minutes. The entries must match the spinner's order.
     */
    private int getIntervalValueFromSpinner(long selectedItemId){
        int[] intervals = {60, 300, 600, 900, 1200, 1800, 60*60, 120*60, 180*60, 240*60, 320*60, 640*60};
        return intervals[(int)selectedItemId];
    }

    private void tryReadData(int index){
        MyListViewAdapter.MyListItem item = (MyListViewAdapter.MyListItem)adapter.getItem(index);
        // The item's text is the command sent to the logger. The index goes along so the reply can
        // be matched to its row.
        String para = item.toString();
        CommService.startActionReadData(this, TAG, para, index);
    }
    /**
     * Drives the write chain. Any rcode but COMM_SUCCESS ends it with an error dialog, with
     * COMM_FAIL_TIMEOUT shown as a timeout. With COMM_SUCCESS it sends only the first differing
     * field, in the order name, interval, measurement list, and returns. The receiver calls back
     * here after each success. When nothing differs, the stored values are returned with RESULT_OK.
     */
    private void tryConfig(int rcode){
        if(rcode != CommService.COMM_SUCCESS){
            flagActionMute = false;
            String msg = "";
            if(rcode == CommService.COMM_FAIL_TIMEOUT)
                msg = getString(R.string.dialog_message_comm_timeout);
            else
                msg = getString(R.string.dialog_message_comm_error);

            new AlertDialog.Builder(ConfigActivity.this)
                    .setTitle(getString(R.string.title_dialog_error))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.dialog_btn_name_ack), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setCancelable(false)
                    .show();
            return;
        }
        // Reached once every field equals its baseline, including after the last successful write.
        // The baseline values, now confirmed, are returned to the caller.
        if(isClean()){
            flagActionMute = false;
            Intent intent = new Intent();
            intent.putExtra(getString(R.string.intent_param_friendly_name), friendlyName);
            intent.putExtra(getString(R.string.intent_param_log_interval), interval);
            intent.putExtra(getString(R.string.intent_param_mea_cmd), measureStr);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        // E.g. with the name and interval both changed, the first call sends the name. Its success
        // updates friendlyName, so the second call sends the interval, and the third call finds
        // everything clean and finishes.
        String name = editLoggerName.getText().toString();
        if(name.compareTo(friendlyName) != 0){
            CommService.startActionSetFriendlyName(this, TAG, name);
            return;
        }
        int val = getIntervalValueFromSpinner(intervalSpinner.getSelectedItemId())/60;
        if(val < 0)
            val = 60;
        if(val > 24*60)
            val = 24*60;
        if(val != interval){
            CommService.startActionSetInterval(this, TAG, val);
            return;
        }
        String mea_str_new = adapter.getData();
        if(mea_str_new.compareTo(measureStr) != 0){
            CommService.startActionSetMeasureStr(this, TAG, mea_str_new);
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a chain is running, so the screen cannot close with a write or
        // read still pending.
        if(flagActionMute)
            return;

        // Nothing was edited, so the screen closes with RESULT_CANCELED without asking.
        if(isClean()){
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        // With unsaved edits the user must confirm the discard. Confirm closes with
        // RESULT_CANCELED; Cancel keeps the screen open.
        new AlertDialog.Builder(ConfigActivity.this)
                .setTitle("Cancel update...")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.dialog_message_discard_config)
                .setPositiveButton(getString(R.string.dialog_btn_name_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_btn_name_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate.
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * True when all three widget values equal their baselines. It uses the same minute conversion
     * as tryConfig, so both agree on whether a write is still pending.
     */
    private boolean isClean(){
        String name = editLoggerName.getText().toString();
        int val = getIntervalValueFromSpinner(intervalSpinner.getSelectedItemId())/60;
        if(val < 0)
            val = 60;
        if(val > 24*60)
            val = 24*60;
        String meaStr = adapter.getData();
        return (name.compareTo(friendlyName) == 0 && val == interval && meaStr.compareTo(measureStr) == 0);
    }

    private class OnCancelBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The cancel button follows the back-key path exactly: it is ignored while muted and
            // asks before discarding edits.
            onBackPressed();
        }
    }

    private class OnUpdateBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(flagActionMute)
                return;

            // With no edits there is nothing to send; the screen closes with RESULT_CANCELED once
            // the user acknowledges.
            if(isClean()){
                new AlertDialog.Builder(ConfigActivity.this)
                        .setTitle("Info")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("All configurations are up to date.")
                        .setPositiveButton(getString(R.string.dialog_btn_name_ack), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED, new Intent());
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return;
            }

            new AlertDialog.Builder(ConfigActivity.this)
                    .setTitle(getString(R.string.title_dialog_alert))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(R.string.dialog_message_update_config)
                    .setPositiveButton(getString(R.string.dialog_btn_name_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Mutes before the first write, so the buttons stay inactive until
                            // tryConfig finishes or shows an error.
                            flagActionMute = true;
                            tryConfig(CommService.COMM_SUCCESS);
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_btn_name_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }
}
