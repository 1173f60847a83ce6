/*
 * Lets the user pick a new one-character sensor address on a circular picker and asks the
 * communication service to apply it. The current address arrives as an intent extra and is shown
 * on both labels and on a second wheel that is set once. The editable wheel rewrites newAddr
 * through the index mapping as it moves. Pressing OK shows the busy dialog and starts the service
 * action. A broadcast receiver, registered in onCreate and removed in onDestroy, waits for a reply
 * carrying this activity's tag. Success returns the confirmed address with RESULT_OK; failure
 * shows an error and keeps the screen open.
 */
package com.talrobex.gpreader;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jesusm.holocircleseekbar.lib.HoloCircleSeekBar;

public class SetAddrActivity extends AppCompatActivity {
    public static final String TAG = "AppCompatActivity";
    BroadcastReceiver broadcastReceiver;
    private TransparentBusyDialog busyDialog;
    private HoloCircleSeekBar pickerA;
    private HoloCircleSeekBar pickerB;
    private WheelDrawable drawable;
    /**
     * oldAddr keeps the received value so that back and OK can tell whether anything changed, and
     * it is passed to the service alongside newAddr.
     */
    private char oldAddr;
    private char newAddr;

    private TextView tvCurAddr;
    private TextView tvNewAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_addr);
        busyDialog = new TransparentBusyDialog(this);
        Intent intent = getIntent();
        // Both addresses start from the extra, falling back to '0' (index 0) when it is absent, so
        // an untouched picker leaves them equal.
        oldAddr = newAddr = intent.getCharExtra("com.talrobex.gpreader.extra.SENSOR_ADDR", '0');

        tvCurAddr = (TextView) findViewById(R.id.cur_addr);
        tvNewAddr = (TextView) findViewById(R.id.new_addr);
        tvCurAddr.setText(String.format("%c", newAddr));
        tvNewAddr.setText(String.format("%c", newAddr));

        pickerA = (HoloCircleSeekBar) findViewById(R.id.pickerA);
        // pickerA is positioned once here from the starting address and is not updated again in
        // this class.
        pickerA.setValue(getIndexOfAddr());


        drawable = new WheelDrawable();
        // The wheel background highlights the same index the picker starts on; for example 'C'
        // maps to 'C' - 'A' + 10 = 12.
        drawable.setIndex(getIndexOfAddr());
        pickerB = (HoloCircleSeekBar) findViewById(R.id.pickerB);
        pickerB.setBackground(drawable);
        pickerB.setValue(getIndexOfAddr());
        pickerB.setOnSeekBarChangeListener(new HoloCircleSeekBar.OnCircleSeekBarChangeListener() {
            @Override
            public void onProgressChanged(HoloCircleSeekBar seekBar, int value, boolean fromUser) {
                // Only indices 0 to 61 map to addresses (10 digits plus 26 upper-case and 26
                // lower-case letters), so any larger picker value snaps back to 0, which is '0'.
                if (value > 61) {
                    pickerB.setValue(0);
                    value = 0;
                }
                drawable.setIndex(value);
                setAddrByIndex(value);
                tvNewAddr.setText(String.format("%c", newAddr));
            }

            @Override
            public void onStartTrackingTouch(HoloCircleSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(HoloCircleSeekBar seekBar) {
            }
        });

        findViewById(R.id.btn_set_addr_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_set_addr_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The busy dialog makes onBackPressed ignore the back key until the receiver hides
                // it on the service reply.
                busyDialog.show();
                // TAG travels with the request so the receiver below can tell its own reply from
                // replies meant for other screens.
                CommService.startActionSetSensorAddr(SetAddrActivity.this, TAG, oldAddr, newAddr);
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String tag = intent.getStringExtra(getString(R.string.action_param_tag));
                // Broadcasts for this action are handled only when they carry this activity's tag.
                if (tag.equals(TAG) &&
                        intent.getAction().equals("com.talrobex.gpreader.action.SET_SENSOR_ADDR")) {
                    busyDialog.hide();
                    // A missing result code defaults to -100 and goes through the same check
                    // against COMM_SUCCESS.
                    int result = intent.getIntExtra(getString(R.string.action_result_rcode), -100);
                    // On failure the screen stays open with newAddr unchanged, so the user can
                    // retry or back out.
                    if (result != CommService.COMM_SUCCESS) {
                        new AlertDialog.Builder(SetAddrActivity.this)
                                .setTitle("Error!")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("Communication Error! Setting sensor address fails.")
                                .setPositiveButton(getString(R.string.dialog_btn_name_ack),
                                        new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // User clicked OK button
                                        }
                                }).setCancelable(false).show();
                    } else {
                        Intent i = new Intent();
                        // The caller gets the address reported in the reply, or newAddr if the
                        // reply carries none.
                        i.putExtra("com.talrobex.gpreader.extra.SENSOR_ADDR", intent.getCharExtra("com.talrobex.gpreader.extra.SENSOR_ADDR", newAddr));
                        SetAddrActivity.this.setResult(RESULT_OK, i);
                        finish();
                    }
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.talrobex.gpreader.action.SET_SENSOR_ADDR");
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without this call the receiver would stay
        // registered after the activity is gone.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight, back is ignored so the activity cannot finish before the
        // reply arrives.
        if (busyDialog.isBusy()) return;

        // An unchanged address finishes at once; a changed one needs confirmation before the edit
        // is discarded.
        if (newAddr == oldAddr) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Cancel setting address...")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(R.string.dialog_message_discard_config)
                    .setPositiveButton(getString(R.string.dialog_btn_name_confirm),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(RESULT_CANCELED, new Intent());
                            finish();
                        }
                    }
            )
                    .setNegativeButton(getString(R.string.dialog_btn_name_cancel),
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // User clicked cancel button
                        }
                    })
                    .show();
        }
    }

    /**
     * Maps the address character to a wheel index. Digits give 0-9 and 'A'-'Z' give 10-35.
     * Anything above 'Z' is read as lower case, so 'c' gives 2 + 36 = 38.
     */
    private int getIndexOfAddr() {
        int index;
        if (newAddr <= '9') {
            index = newAddr - '0';
        } else if (newAddr <= 'Z'){
            index = newAddr - 'A' + 10;
        } else {
            index = newAddr - 'a' + 36;
        }
        return index;
    }

    /**
     * Inverse of getIndexOfAddr: index 12 gives 'A' + 2 = 'C', and index 38 gives 'a' + 2 = 'c'.
     */
    private void setAddrByIndex(int index) {
        if (index <= 9) {
            newAddr = (char) ('0' + index);
        } else if (index <= 35) {
            newAddr = (char) ('A' + (index - 10));
        } else {
            newAddr = (char) ('a' + (index - 36));
        }
    }
}
