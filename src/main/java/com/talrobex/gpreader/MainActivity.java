/*
 * Drives a Bluetooth data-logger screen. It sends short text commands ending in '~' through the
 * shared SerialManager, rebuilds the line-based replies in processReceivedData and sends each line
 * to a handler picked by its second character, with '#' replies going to processSpecialCommand.
 * Live SDI-12 measurements fill the 1-based M0Data and M1Data slots, and updateConsoleTextView
 * renders them. A download runs as a small state machine in dlSendNextCommand: stop, find end of
 * memory, then read 128-byte blocks. Each special reply moves it on by one command, and saveBlock
 * writes each block under Documents/GPReader. When all blocks are in, the logger is relaunched,
 * and the launch reply runs the parser for the firmware version, which turns the raw file into
 * timestamped comma-separated text files.
 */
package com.talrobex.gpreader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrobex.gpreader.bt.SerialManager;
import com.talrobex.gpreader.lairdtoolkit.BleBaseActivity;
import com.talrobex.gpreader.lairdtoolkit.serialdevice.SerialManagerUiCallback;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * Received text from onUiReceiveData is parsed into the fields below, and the download,
 * measurement and configuration code all read and change those same fields.
 */
public class MainActivity extends BleBaseActivity implements SerialManagerUiCallback {
    private static final String TAG = "MainActivity";
    /**
     * Request code for ConfigActivity; onActivityResult matches it to copy the edited name,
     * interval and measure commands back.
     */
    private static final int REQ_CODE_CONFIG = 0;
    private static final int REQ_CODE_OTHER = 1;
    private ProgressDialogHelper progressDialogHelper;

    /**
     * Request code shared by requestPermissions in onCreate and the switch in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    private  Button	eraseButton;
    private  Button	downloadButton;
    private  Button	measureButton;
    private  Button intervalButton;
    private	 LinearLayout loggerButtonsLayout;
    private	 Button connectButton;
    private ProgressBar mPgrBar;
    /**
     * Number of stored bytes the logger reports, parsed from the hex '7' reply; 0 makes the
     * download button read "Start Log" instead of "Download".
     */
    private int dlBytesToGet;
    /**
     * Byte address of the next block to request. It is reset to 0 when a download starts, moved to
     * an existing file's length by saveBlock, and advanced by dlBlockSize after each saved block.
     */
    private int dlBlockAddr;
    /**
     * Block size of 128 bytes; both the read address and the progress bar advance by this amount
     * per saved block, whatever length the block actually had.
     */
    private static final int dlBlockSize = 0x80;
    /**
     * Firmware version times ten: 10 to 14 for "SwRev1.0" to "SwRev1.4" and 99 for any other
     * string. It stays 0 until onUiDidReadSoftwareVersion runs, and it selects command sets, block
     * format and parser.
     */
    private int softwareVersion;
    private int tempUnit;
    /**
     * Last sensor ID line received; a different line resets the value counts, and its substrings
     * choose the console layout.
     */
    private String sensorID = "";
    /**
     * Names the .bin download file for firmware 1.2 and 1.3. It is taken from the first block, set
     * to "Unknown" before that, and cleared before a manual launch.
     */
    private String serialNumber = "";
    private String[] M0Data = new String[]{"", "", "", "", "", "", "", "", "", "", ""};  // Skip index 0 (for 1 based indexing)
    private String[] M1Data = new String[]{"", "", "", "", "", "", "", "", "", "", ""};  // Skip index 0 (for 1 based indexing)
    /**
     * Number of values to show from M0Data (M1Count does the same for M1Data), taken from the
     * digit in the M reply; both drop to 0 when a new sensor ID arrives.
     */
    private int M0Count;
    private int M1Count;
    /**
     * Values still expected from D replies for the current measurement; each stored value
     * decrements it, and reaching 0 triggers the end-of-memory query on firmware 1.1 to 1.3.
     */
    private int TotalValues;
    /**
     * ASCII digit from the M reply that holds the value count; subtracting 48 ('0') gives the
     * number.
     */
    private char numValues;
    /**
     * Count of values already stored for the current measurement, so a second D reply continues
     * after the first instead of overwriting it.
     */
    private int offset;
    /**
     * Which measurement the D replies belong to: '1' fills M1Data, while '0' or the initial zero
     * char fills M0Data.
     */
    private char mCmd;
    /**
     * Divisor for the console font size, kept between 0.4 and 9.5 by the pinch handler.
     */
    private float   mScale = 1.0f;
    /**
     * Console text size in pixels as laid out, captured once in onCreate as the base that mScale
     * divides.
     */
    private float fontSize;
    GestureDetector gestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private TextView mConsole;
    /**
     * Download state for dlSendNextCommand: 0 idle, 1 send stop, 2 send find, 3 read blocks; any
     * save error puts it back to 0.
     */
    private int step;
    /**
     * Logging level from preferences: 0 writes nothing, 1 skips lines whose second character is
     * '#', and 2 or more writes those lines too.
     */
    private int gLogging;
    /**
     * Logger interval in minutes; -1 until a '2' reply or ConfigActivity supplies one.
     */
    private int logInterval = -1;
    private int showAdvanced;
    /**
     * Measurement command string from the last 'M' special reply or from ConfigActivity.
     */
    private String measureCommands = "";
    /**
     * Prefill for the comment dialog; each added comment becomes the next prefill.
     */
    private String default_comment = "Enter comment...";
    /**
     * When true, the next '2', 'M' or 'F' special reply opens an edit dialog instead of printing
     * the value.
     */
    private boolean setFlag = false;
    /**
     * Tag of the last command whose reply needs a follow-up: "erase~" and "sint" for the '8'
     * acknowledgement, "loadingconfig" for the config read chain, and "" for none.
     */
    private String lastCommand = "";
    /**
     * Logger name. It names the 1.4 download file (name + ".txt") and is sent with sfrn.
     */
    public String friendlyName = "";
    /**
     * Runs dlCmdTimeout. Every special reply removes its pending callbacks, so the timeout only
     * fires when no special reply arrives in time.
     */
    final Handler mainActivityHandler = new Handler();
    /**
     * Launch tries left. It is set to 2 before each launch and decremented on each '3' failure,
     * which gives exactly one retry.
     */
    private int startLogAttempts = 0;
    /**
     * Last raw SDI-12 command sent in transparent mode; it also decides whether a 'T' reply
     * triggers a follow-up D0! request.
     */
    public String lastSDI12Command = "?!";
    /**
     * Raw M reply line on firmware 1.4, used as the console heading and in the no-data message.
     */
    public String mCmdString = "";

    /**
     * Serial link taken from the application object; every command to the logger goes out through
     * its startDataTransfer.
     */
    private SerialManager mSerialManager;

    final boolean devMode = true;
    /**
     * Set while ConfigActivity is open so a second showConfigActivity call does nothing;
     * onActivityResult clears it.
     */
    private boolean flagActionMute = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes the layout to the base activity; the findViewById calls below depend on that
        // layout being set.
        super.onCreate(savedInstanceState, R.layout.activity_main);

        bindViews();

        // Takes the application-wide serial manager and registers this activity for its callbacks,
        // so logger text arrives in onUiReceiveData.
        mSerialManager = MyApplication.getInstance().getSerialManager();
        mSerialManager.setCallback(this);
        setBleBaseDeviceManager(mSerialManager.getBleDeviceManager());

        // Progress dialog shown while the logger is busy
        progressDialogHelper = new ProgressDialogHelper(this);
        initialiseDialogFoundDevices("VSP");

        mConsole = (TextView) findViewById(R.id.consoleText);
        mPgrBar = (ProgressBar) findViewById(R.id.progressBar);

        eraseButton = (Button) findViewById(R.id.eraseButton);
        downloadButton = (Button) findViewById(R.id.downloadButton);
        intervalButton = (Button) findViewById(R.id.intervalButton);
        loggerButtonsLayout = (LinearLayout) findViewById(R.id.loggerButtons);
        measureButton = (Button) findViewById(R.id.measureButton);
        connectButton =  (Button) findViewById(R.id.btnScan);

        // Base size for pinch zoom. It is read before any scaling, so later sizes are computed
        // from it rather than from an already scaled size.
        fontSize = mConsole.getTextSize();
        gestureDetector = new GestureDetector(this, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.d("onScale","" + detector.getScaleFactor());
                // A factor below 1 (fingers closing) raises mScale and shrinks the text; a factor
                // above 1 lowers it and enlarges the text. Example: factor 0.9 gives mScale 1.0 +
                // 0.1 = 1.1 and a size of fontSize / 1.1.
                float tempScale = 1.0f - detector.getScaleFactor();
                mScale = mScale + tempScale;

                // Clamping keeps the text between fontSize / 9.5 and fontSize / 0.4, which is 2.5
                // times the base size.
                if(mScale < 0.4f) mScale = 0.4f;
                if(mScale > 9.5f) mScale = 9.5f;

                mConsole.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize / mScale);
                return true;
            }
        });

        setMyLongClickListeners();

        // Runtime permissions exist from API 23. The explanation dialog is shown first, and the
        // actual request is made only when it is dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("GP Reader needs location access");
                builder.setMessage("Please grant location access so GP Reader can detect Bluetooth Loggers.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
        }

        // Asks for storage write access under request code 2; the download and log files are
        // written to the public Documents directory.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

        // Respond to button press for erasing logger's flash memory first
        // then stopping logging
        eraseButton.setOnClickListener(new Button.OnClickListener() {
            // The button was clicked
            @Override
            public void onClick(View v){
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Stop Logger/Erase Memory");
                builder.setMessage("This will erase logger memory and cannot be reversed!\nErasing the logger also stops it. You may also choose to Stop Only (leave data to be downloaded at a later time). Or choose Cancel to exit without erasing or stopping.");
                builder.setCancelable(true);
                // Erase & Stop only sends the erase; the stop follows later from the '8'
                // acknowledgement in processSpecialCommand, because eraseFlash tags lastCommand.
                builder.setPositiveButton("Erase & Stop", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        eraseFlash();
                    }
                });
                builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Stop Only", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Stop Only sends stop directly and leaves the stored data in place for a
                        // later download.
                        String stopCommand = "stop" + (char)0x7E; // string terminated with ~ in case there is line noise before
                        mSerialManager.startDataTransfer(stopCommand);
                        mConsole.append("\nLogger has been stopped.");
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });
    }

    // Long presses: add a log file comment, send an SDI-12 command, find end of memory
    private void setMyLongClickListeners() {
        downloadButton.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AddComment();
                        // Returning true consumes the long press, so the button's normal click
                        // action does not also run.
                        return true;
                    }
                });
        measureButton.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Raw SDI-12 commands and end-of-memory queries by long press are offered
                        // only from firmware 1.4 (softwareVersion 14) on.
                        if (softwareVersion >= 14) transparentMode();
                        return true;
                    }
                });
        eraseButton.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (softwareVersion >= 14) mSerialManager.startDataTransfer("find~");
                        return true;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                // Only the coarse-location request is handled. A refusal just shows a notice, and
                // nothing in this activity changes because of it.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, GP Reader will not be able to discover Bluetooth Loggers.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                return;
        }
    }

    // Create the 'Add Comment...' popup request to get text string.
    public void AddComment() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Add Comment to Log File:");

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(default_comment);
        builder.setView(input);
        builder.setCancelable(true);

        // Set up the buttons
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The entered text becomes the next prefill and goes to logData, which writes it
                // only when logging is on in preferences.
                default_comment = input.getText().toString();
                logData(default_comment);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    // Get/set friendly name string.
    public void friendlyNameAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Enter Logger Friendly Name");

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(friendlyName);
        builder.setView(input);
        builder.setCancelable(true);

        // Set up the buttons
        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Updates friendlyName at once, without waiting for the logger's reply; the 1.4
                // download file name is built from this field.
                friendlyName = input.getText().toString();
                // Example: the name "Box1" sends "sfrnBox1~".
                String frnCommand = "sfrn" + friendlyName + "~";
                mSerialManager.startDataTransfer(frnCommand);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    // Transparent mode - send a raw SDI-12 command to the sensor
    public void transparentMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Enter SDI-12 command");

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(lastSDI12Command); // Default to the last command sent
        builder.setView(input);
        builder.setCancelable(true);

        // Set up the buttons
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                lastSDI12Command = input.getText().toString();

                // Make sure the command is terminated with '!'
                if ((lastSDI12Command.length() == 0) || (lastSDI12Command.charAt(lastSDI12Command.length() - 1) != '!')) {
                    lastSDI12Command = lastSDI12Command + "!";
                }

                // Wrapped as "tran0M!~". The answer comes back as a 'T' special reply, where an M
                // command is followed up with the matching D0! request.
                String tranCommand = "tran" + lastSDI12Command + "~";
                mSerialManager.startDataTransfer(tranCommand);
                mConsole.append(lastSDI12Command);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers as the serial callback each time this activity returns to the foreground,
        // so replies are routed here again.
        mSerialManager.setCallback(this);

        // Preferences are read again on every resume, so changes to logging level or temperature
        // unit take effect on return.
        SharedPreferences mPrefs = getSharedPreferences("GPReaderPrefs", MODE_PRIVATE);
        gLogging = mPrefs.getInt("logging", 0);
        tempUnit = mPrefs.getInt("tempUnit", 1);  // 0 = F, 1 = C

        // Redraws with the possibly changed unit, but only once a sensor has reported an ID.
        if(sensorID.length() > 0) updateConsoleTextView();
    }

    @Override
    public void bindViews() {
        super.bindViews();

        mConsole = (TextView) findViewById(R.id.consoleText);
    }

    /**
     * Turns pairs of hex digits into bytes, high digit first: "0aFF" gives {0x0A, (byte)0xFF}. An
     * odd length makes charAt(i+1) throw StringIndexOutOfBoundsException, and a non-hex character
     * contributes the -1 from Character.digit.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Stores one block from a '9' reply. The first block (dlBlockAddr 0) sets the file name; if
     * that file already exists, it only moves dlBlockAddr to the file's length so reading resumes
     * after the saved data. Later blocks are appended. A file error sets step to 0, which ends the
     * download because dlSendNextCommand then sends nothing.
     */
    private void saveBlock(String blockData) {
        // Up to firmware 1.2 the block is hex text and becomes raw bytes; from 1.3 it is kept as
        // text and blockBytes stays null.
        byte[] blockBytes = softwareVersion <= 12 ? hexStringToByteArray(blockData) : null;  // text blocks from 1.3 on
        File dlDataDir = makeDataStorageDir();
        String DataFileName = "";

        if(dlBlockAddr == 0) { // make a new file if there are no saved download blocks
            serialNumber = "Unknown";
            if(softwareVersion <= 12) {
                //  Grab the serial number from block 0
                int snStart = 15;
                // Scans forward from byte 15 to the first ':' and takes the six bytes after it as
                // the serial number.
                while ((blockBytes[snStart++] != ':') && (snStart < blockBytes.length))
                    ;
                serialNumber = new String(blockBytes, snStart, 6);
                DataFileName = serialNumber + ".bin";
            }else if(softwareVersion == 13) {
                // The 1.3 header is ':'-separated and field 2 holds the sensor ID. Depending on
                // which ID family it matches, the serial comes from field 3 or from a fixed offset
                // in field 2; if none match, serialNumber stays "Unknown".
                String[] blockSplit = blockData.split(":");
                if((blockSplit[2].contains("RIOTTECH") && blockSplit[2].substring(17,20).equals("023"))
                        || blockSplit[2].contains("ESIENVIR")){
                    serialNumber = blockSplit[3];
                }else if(blockSplit[2].contains("RIOTTECH")){
                    serialNumber = blockSplit[2].substring(22);
                }else if(blockSplit[2].contains("STEVENSW000001")) {
                    serialNumber = blockSplit[2].substring(25);
                }
                DataFileName = serialNumber  + ".bin";
            }else if(softwareVersion == 14) {
                // Cuts the header at the first U+FFFD character. Field 1 of the remaining
                // ':'-separated text is the friendly name that names the .txt file.
                int endOfHeader = blockData.indexOf(0xFFFD);  // throw away rest of block after Friendly name if needed
                if(endOfHeader > 0) {
                    blockData = blockData.substring(0,endOfHeader);
                }
                serialNumber = "BTDL_V14";
                String[] blockSplit = blockData.split(":");
                friendlyName = blockSplit[1];
                DataFileName = friendlyName  + ".txt";
            }else{
                DataFileName = "Unknown.bin";
            }
            // Try to open a file
            File file = new File(dlDataDir, DataFileName);
            // The name comes from device data, so its canonical path must stay inside the data
            // directory; otherwise the download stops here.
            if(!isInDir(dlDataDir, file)){
                Log.e(TAG, "Invalid file name: " + DataFileName);
                mConsole.append("\nInvalid data file name, download stopped.\n");
                step = 0;
                return;
            }
            if(file.exists()){  // Existing file found for current serial number
                // Example: an existing 384-byte file sets dlBlockAddr to 384, so the next request
                // is "read000180~" and block 0 is not written again.
                dlBlockAddr = (int) file.length();  // Patch dlBlockAddr to end of file
                Log.d(TAG, file.toString() + " exists, size is: " + dlBlockAddr);
                mPgrBar.setProgress(dlBlockAddr);
                mConsole.append(mPgrBar.getProgress() + " of " + dlBytesToGet + "\n");
                // Since data previously downloaded, don't write a new block
                return;
            } else {
                Log.d(TAG, "Creating new file: " + DataFileName);
            }
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                if(softwareVersion <= 12) {
                    fileOutputStream.write(blockBytes);
                }else{
                    fileOutputStream.write(blockData.getBytes());
                }
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                mConsole.append("\nCould not save the data, download stopped.\n");
                step = 0;
                return;
            }
        }else{ //Append block to existing file
            // Later blocks go to the file the first block chose: friendlyName for 1.4 and above,
            // serialNumber otherwise, both set while handling that first block.
            if(softwareVersion >= 14) {
                Log.d(TAG, "Opening existing file for append: " + friendlyName + ".txt");
                DataFileName = friendlyName  + ".txt";
            }else{
                Log.d(TAG, "Opening existing file for append: " + serialNumber  + ".bin");
                DataFileName = serialNumber  + ".bin";
            }
            try {
                File file = new File(dlDataDir, DataFileName);
                if(!isInDir(dlDataDir, file)){
                    throw new IOException("Invalid file name: " + DataFileName);
                }
                FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                if(softwareVersion <= 12) {
                    fileOutputStream.write(blockBytes);
                }else{
                    // Drops everything from the first U+FFFD on, so a partly filled block appends
                    // only its stored part.
                    int endOfHeader = blockData.indexOf(0xFFFD);  // throw away rest of block after header if needed
                    if(endOfHeader >= 0) {
                        blockData = blockData.substring(0,endOfHeader);
                    }
                    fileOutputStream.write(blockData.getBytes());
                }
                fileOutputStream.flush();
                fileOutputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
                mConsole.append("\nCould not save the data, download stopped.\n");
                step = 0;
                return;
            }
        }
        // Progress and address advance by a full block after every write, the first included.
        // Example: 0 becomes 128, so the next request is "read000080~".
        mPgrBar.incrementProgressBy(dlBlockSize);

        mConsole.setText(mPgrBar.getProgress() + " of " + dlBytesToGet);
        dlBlockAddr = dlBlockAddr + dlBlockSize;
    }

    /**
     * Appends one line, a "[yyyy-MM-dd HH:mm:ss] " stamp and then the text, to GPReaderLog.txt in
     * the data directory. Write failures only print a stack trace.
     */
    private void logData(String data){
        if(gLogging == 0) return;
        // Lines whose second character is '#' are special replies, and they are logged only at
        // level 2 or higher.
        if((data.length() > 1) && (data.charAt(1) == '#') && (gLogging < 2)) return;

        File dlDataDir = makeDataStorageDir();
        String LogFileName = "GPReaderLog.txt";
        File file = new File(dlDataDir, LogFileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            Calendar dNow = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ");
            String timeStamp = dateFormat.format(dNow.getTime());
            buf.append(timeStamp);
            buf.append(data);
            buf.newLine();
            buf.flush();
            buf.close();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds received text that has no closing line feed yet. The method parameter of the same name
     * is only the new chunk, so "this." is needed to reach this field.
     */
    private String receivedText = "";
    private void processReceivedData(String receivedText)
    {
        // A chunk can split a line anywhere, so new text is appended first and only complete lines
        // are taken off the front.
        this.receivedText = this.receivedText + receivedText;

        // Each pass removes one line up to its line feed; the LF is dropped but a trailing CR is
        // kept. Any tail without an LF waits for the next chunk.
        int index = this.receivedText.indexOf((char)0x0A);
        while ((index >= 0) && (this.receivedText.length() != 0)) {
            String data = this.receivedText.substring(0, index);
            if (index <= this.receivedText.length()) {
                this.receivedText = this.receivedText.substring(index + 1);
            }
            Log.v("processReceivedData", data);
            // Lines shorter than two characters have no type character and are skipped.
            if(data.length() < 2){
                index = this.receivedText.indexOf((char)0x0A);
                continue;
            }
            // The second character is the reply type; the first character is not examined for the
            // choice.
            char data_cmd = data.charAt(1);

            //----------- CHECK DATA COMMAND TYPE ----------------------------------
            switch(data_cmd) {
                case 'I':  // Sensor ID format
                    //  Log data received here
                    logData(data);
                    // Only a different ID resets the counts, so repeated ID lines from the same
                    // sensor keep the values already shown.
                    if (!sensorID.equals(data)) {
                        sensorID = data;
                        M0Count = 0;
                        M1Count = 0;
                    }

                    break;
                case 'D':   // Sensor measurement format
                    logData(data);
                    // Five characters or fewer leave no room for a value.
                    if(data.length() <= 5){
                        if(softwareVersion < 14){
                            mConsole.setText("No data returned from measurement!");
                        }else{
                            mConsole.append("\r\nNo data returned from " + mCmdString);
                        }
                        break;
                    }
                    // A newline is put before each sign and the line is split on it. Element 0 is
                    // the prefix and is skipped, so "0D0!0+12.3-4.5" yields "+12.3" and "-4.5" as
                    // slots 1 and 2.
                    String BDataTemp = data;
                    BDataTemp = BDataTemp.replace("+","\n+");
                    BDataTemp = BDataTemp.replace("-","\n-");
                    BDataTemp = BDataTemp.trim();
                    String[] dataSplit = BDataTemp.split("\n");
                    // The check against 0 covers the initial char value before any M reply has
                    // been parsed.
                    if((mCmd == '0') || (mCmd == 0)){
                        for(int mIdx = 1; mIdx < dataSplit.length; mIdx++){
                            // Slots are 1-based and the arrays hold eleven entries, so at most ten
                            // values per measurement fit; offset + mIdx above 10 throws
                            // ArrayIndexOutOfBoundsException.
                            M0Data[offset + mIdx] = dataSplit[mIdx];
                            TotalValues--;
                        }
                    }else{
                        for(int mIdx = 1; mIdx < dataSplit.length; mIdx++){
                            M1Data[offset + mIdx] = dataSplit[mIdx];
                            TotalValues--;
                        }
                    }
                    // Example: two values stored at offset 0 move offset to 2, so the next D reply
                    // starts at slot 3.
                    offset += (dataSplit.length - 1);
                    updateConsoleTextView();

                    // All values received: look for the end of logger memory
                    if(TotalValues == 0){
                        // Firmware 1.1 to 1.3 then asks for end of memory; the '7' reply sets
                        // dlBytesToGet and the download button text.
                        if((softwareVersion >= 11) && (softwareVersion < 14)) mSerialManager.startDataTransfer("find~");
                    }
                    break;
                case 'M':
                    logData(data);
                    // Shorter lines cannot hold the count digit at index 7 or 8.
                    if(data.length() < 9) break;
                    // On 1.4 every M reply counts as measurement 0. Example "0M!00013\r": index 2
                    // is '!', so the count is the digit at index 7, which is 3. The longer form
                    // "0M1!00012\r" has its count at index 8.
                    if(softwareVersion >= 14){  //Looking for M! response with total number of values
                        mCmd = '0';
                        mCmdString = data;
                        if(data.charAt(2) == '!'){  // Measurement command is only 1 character
                            TotalValues = Integer.parseInt(data.substring(7,8));
                        }else{  // Measurement command is two characters, long form
                            TotalValues = Integer.parseInt(data.substring(8,9));
                        }
                        M0Count = TotalValues;
                        offset = 0;
                    }else {
                        if (data.charAt(2) == '!') {
                            mCmd = '0';
                            numValues = data.charAt(7);
                        } else {
                            // Takes the character after 'M' as the measurement number; '!' at
                            // index 2 means the plain M command, which counts as measurement 0.
                            mCmd = data.charAt(2);
                            numValues = data.charAt(8);
                        }
                        offset = 0;
                        // Only M and M1 have their own arrays; M2 and higher are stored as
                        // measurement 0.
                        if (mCmd > '1') mCmd = '0';
                        if (mCmd == '1') {
                            // numValues - 48 turns the ASCII digit into its value; a character
                            // above '9' gives more than 9 and is replaced by 0.
                            M1Count = numValues - 48;
                            if (M1Count > 9) M1Count = 0;
                        } else {
                            M0Count = numValues - 48;
                            if (M0Count > 9) M0Count = 0;
                            TotalValues = M0Count;
                            // Some ID families send more values in D replies than the M count
                            // states. For the first family checked here half the count again is
                            // added (6 becomes 9); for the second, the variant lookup helper
                            // further down gives the total.
                            if (sensorID.contains("ENVIRGPLPT")) {
                                TotalValues += (M0Count / 2);
                            }else if (sensorID.contains("RIOTTECH")) {  //Manually fix number of Riot Tech sensor values
                                TotalValues = getRiotTechNumValues(sensorID,numValues - 48);
                            }
                        }
                    }
                    break;
                case '#':   //Special command response
                    //Request we received starts with #
                    Log.d(TAG, "Special Command: " + data);
                    // Every '#' reply is handled there, and that method also advances any running
                    // download.
                    processSpecialCommand(data);
                    break;
                case '!':  //ACK
                    String mDeviceName = mSerialManager.getBluetoothDevice().getName();
                    // A bare echoed "?!" is shown as a lost or missing sensor, depending on
                    // whether an ID was seen earlier.
                    if(data.equals("?!\r")){
                        mConsole.setText("\nConnected to " + mDeviceName + "\n");
                        // Example: softwareVersion 13 prints as "Ver. 1.3".
                        mConsole.append("Ver. " + (softwareVersion / 10) + "." + softwareVersion % 10);
                        if(!sensorID.equals("")){
                            mConsole.append("\n\nLost connection to sensor!");
                        }else{
                            mConsole.append("\n\nNo sensor detected.");
                        }
                        mConsole.append("\n\nCheck connection between sensor and logger.");
                    }else{
                        break;
                    }
                    break;
                default:
                    // Measurement reply: address, 3-digit time and value count
                    if (Pattern.matches("[0-9A-Za-z]{1}\\d{4}\r", data)) {
                        numValues = data.charAt(4);
                        M0Count = numValues - 48;
                        TotalValues = M0Count;
                        offset = 0;
                    }
                    Log.d(TAG, "Default: " + data);
            }
            // Looks for the next complete line in what is left of the buffer.
            index = this.receivedText.indexOf((char)0x0A);
        }
    }

    /**
     * Rebuilds the console text from sensorID and the stored values. The layout is chosen by
     * testing sensorID substrings in order, and the first family that matches wins. Firmware below
     * 1.4 replaces the console text, while 1.4 appends to it.
     */
    void updateConsoleTextView(){
        String consoleText = "";
        // The first three characters of the ID line are dropped; an ID of three characters or
        // fewer counts as unknown.
        if(sensorID.length() > 3){
            consoleText = "Sensor ID:\n" + sensorID.substring(3) + "\n\n";
        }else{
            if(softwareVersion >= 14){
                consoleText = mCmdString + "\n";
            }else{
                consoleText = "Sensor ID: ?\n";
            }
        }

        boolean showDownloadButton = true;
        // In this layout M0Data holds moisture and M1Data temperature; with no M1 values yet, the
        // download button is not revealed.
        if((sensorID.contains("ENVIRGPLPT")) || (sensorID.contains("GPLPT"))){
            // Package measurement values
            for(int mIdx = 1; mIdx <= M0Count; mIdx++)
            {
                consoleText = consoleText.concat("Seg." + mIdx + ": " + M0Data[mIdx] + "%\n");
            }
            for(int mIdx = 1; mIdx <= M1Count; mIdx++)
            {
                // tempUnit 0 shows Fahrenheit through convertCtoF; the stored strings stay in
                // Celsius.
                if(tempUnit == 0) {
                    consoleText = consoleText.concat("Temp." + mIdx + ": " + convertCtoF(M1Data[mIdx]) + "\u00B0F\n");
                }else{
                    consoleText = consoleText.concat("Temp." + mIdx + ": " + M1Data[mIdx] + "\u00B0C\n");
                }
            }
            if(M1Count == 0) showDownloadButton = false;
        }else if((sensorID.contains("ENVIRGPLITE")) || (sensorID.contains("GPLITE"))) {
            // Package measurement values
            consoleText = consoleText.concat("Moisture:\n" + M0Data[1] + "%\n");
            // An ID containing "018" shows moisture only, with no temperature line.
            if(!sensorID.contains("018")) {
                if (tempUnit == 0) {
                    consoleText = consoleText.concat("Temperature:\n" + convertCtoF(M0Data[2]) + "\u00B0F\n");
                } else {
                    consoleText = consoleText.concat("Temperature:\n" + M0Data[2] + "\u00B0C\n");
                }
            }
        }else if((sensorID.contains("ENVIRGPLITT")) || (sensorID.contains("GPLITT"))) {
            // Package measurement values
            consoleText = consoleText.concat("Moisture:\n" + M0Data[1] + "%\n");
            if (tempUnit == 0) {
                consoleText = consoleText.concat("Temperature:\n" + convertCtoF(M0Data[2]) + "\u00B0F\n");
            } else {
                consoleText = consoleText.concat("Temperature:\n" + M0Data[2] + "\u00B0C\n");
            }
        }else if((sensorID.contains("ENVIRGPPRO")) || (sensorID.contains("GPPRO"))){
            consoleText = consoleText.concat("Moist.: " + M0Data[1] + "%\n");
            consoleText = consoleText.concat("E.C.: " + M0Data[2] + " dS/m\n");
            if(tempUnit == 0) {
                consoleText = consoleText.concat("Temperature: " + convertCtoF(M0Data[3]) + " \u00B0F\n");     // Converts Celsius to Fahrenheit
            }else{
                consoleText = consoleText.concat("Temperature: " + M0Data[3] + " \u00B0C\n");
            }
            consoleText = consoleText.concat("W.F.: " + M0Data[4] + "\n");
        }else if(sensorID.contains("STEVENSW000001")){
            consoleText = consoleText.concat("Moist.: " + M0Data[1] + " m\u00B3/m\u00B3\n");
            consoleText = consoleText.concat("Soil Cond. (T.C.): " + M0Data[2] + " S/m\n");
            consoleText = consoleText.concat("Soil Temp.: " + M0Data[3] + " \u00B0C\n");                 // celsius
            consoleText = consoleText.concat("Soil Temp.: " + M0Data[4] + " \u00B0F\n");                 // fahrenheit
            consoleText = consoleText.concat("Soil Cond: " + M0Data[5] + " S/m\n");
            consoleText = consoleText.concat("Real Diel.: " + M0Data[6] + "\n");
            consoleText = consoleText.concat("Imag. Diel.: " + M0Data[7] + "\n");
            consoleText = consoleText.concat("Real Diel. (T.C.): " + M0Data[8] + "\n");
            consoleText = consoleText.concat("Imag. Diel. (T.C.): " + M0Data[9] + "\n\n");

            consoleText = consoleText.concat("(T.C.=Temperature Corrected)\n");
        }else {
            // Package measurement values
            for(int mIdx = 1; mIdx <= M0Count; mIdx++)
            {
                // Unknown IDs list the first M0Count values with generic labels.
                consoleText = consoleText.concat("Val." + mIdx + ": " + M0Data[mIdx] + "\n");
            }
        }
        // Below 1.4 the console shows only the latest reading; 1.4 keeps a running transcript.
        if(softwareVersion < 14){
            mConsole.setText(consoleText);
        }else{
            mConsole.append(consoleText);
        }

        // From firmware 1.1 on, the progress bar is reset and the download button may be offered.
        if(showDownloadButton && (softwareVersion >= 11)) {
            mPgrBar.setProgress(0);
            mPgrBar.setVisibility(View.VISIBLE);

            //  Enable Download button here instead
            Button downloadButton = (Button) findViewById(R.id.downloadButton);
            Button connectButton = (Button) findViewById(R.id.btnScan);
            // A connect button that still reads "Connect" means no logger link, so downloading is
            // not offered.
            if (connectButton.getText().toString().equals("Connect")) {  //Only show when connected to hardware device
                downloadButton.setVisibility(View.INVISIBLE);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                // downloadButtonClick chooses between download and launch from this label, so the
                // label is the state: no stored bytes means "Start Log".
                if (dlBytesToGet > 0) {
                    downloadButton.setText("Download");
                } else {
                    downloadButton.setText("Start Log");
                }
            }
        }
    }

    /**
     * Converts a Celsius value string to Fahrenheit with one decimal and an explicit sign, like
     * SDI-12 values: "+25.0" gives "+77.0" and "-40" gives "-40.0". Text that is not a number
     * throws NumberFormatException.
     */
    String convertCtoF(String TC) {
        if(TC.isEmpty()) return TC;     // no value yet
        float t = Float.parseFloat(TC);
        t = 9*t/5 + 32;
        if(t < 0) {
            return String.format("%.1f", t);
        }else{
            return String.format("+%.1f", t);
        }
    }


    // --------------------- Menu Selects --------------------------------
    public void showAboutActivity(View v) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Opens ConfigActivity with the current name, interval and measure commands. On 1.4 it is
     * reached at the end of the gint, gmea, gfrn reply chain.
     */
    public void showConfigActivity() {
        // Guards against a second launch while the config screen is still open.
        if(flagActionMute) return;
        flagActionMute = true;

        Intent intent = new Intent();
        intent.putExtra(getString(R.string.intent_param_friendly_name), friendlyName);
        intent.putExtra(getString(R.string.intent_param_log_interval), logInterval);
        intent.putExtra(getString(R.string.intent_param_mea_cmd), measureCommands);

        intent.setClass(this, ConfigActivity.class);

        startActivityForResult(intent, REQ_CODE_CONFIG);
    }
    // ---------- End of Menus --------------------------------------

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQ_CODE_CONFIG:
                // Only a RESULT_OK result overwrites the local settings; the interval falls back
                // to 60 if the extra is absent.
                if(resultCode == RESULT_OK){
                    friendlyName = intent.getStringExtra(getString(R.string.intent_param_friendly_name));
                    logInterval = intent.getIntExtra(getString(R.string.intent_param_log_interval), 60);
                    measureCommands = intent.getStringExtra(getString(R.string.intent_param_mea_cmd));
                    mConsole.setText("Current friendly name: " + friendlyName + "\n");
                    mConsole.append("Current log interval: " + logInterval + "\n");
                    mConsole.append("Current measure commands string: " + measureCommands + "\n");
                    resumeTimeoutAfterConfig();
                }
                // Re-registers as the serial callback and re-enables showConfigActivity, whether
                // or not the user confirmed.
                mSerialManager.setCallback(this);
                flagActionMute = false;
                return;
            // Request code 123 returns a picked document. The text after the first encoded '/'
            // ("%2F") in its URI is used as the file name in the data directory, or "BTDLdata.txt"
            // if the URI has none.
            case 123:  // File selected for parsing
                if(resultCode == RESULT_OK){
                    Uri uri = intent.getData();
                    String dlFilename = "BTDLdata.txt";
                    int gpIdx = uri.toString().indexOf("%2F");  // "%2F" has been encoded to upper case
                    if(gpIdx > 0){
                        dlFilename = uri.toString().substring(gpIdx + 3);
                    }

                    dlParseDataV14(dlFilename);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Logging interval input dialog
    public void setIntervalAlert() {
        // Clears setFlag, so the '2' reply to the later gint read-back prints the interval instead
        // of reopening this dialog.
        setFlag = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Logging Interval (minutes):");

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(logInterval));
        builder.setView(input);
        builder.setCancelable(true);

        // Set up the buttons
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // An empty field returns before any parsing; digits beyond the int range make
                // parseInt throw NumberFormatException.
                if(input.getText().length() == 0) return;     // an empty field changes nothing
                int valueInt = Integer.parseInt(input.getText().toString());
                if(valueInt < 0) valueInt = 60;
                // Caps the interval at 1440 minutes. Example: 2000 sends "sint1440~".
                valueInt = (valueInt > 1440) ? 1440 : valueInt;
                String sintCommand = "sint" + valueInt;
                sintCommand = sintCommand + (char)0x7E; // string terminated with ~ in case there is line noise before
                mSerialManager.startDataTransfer(sintCommand);
                // Tags the command so its '8' acknowledgement sends gint and shows the interval
                // the logger now holds.
                lastCommand = "sint";
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }
    // Set up the measurement string input
    public void setMeasureStringAlert(String alertTitle, String alertMeasureStr) {
        setFlag = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(alertTitle);

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(alertMeasureStr);
        builder.setView(input);
        builder.setCancelable(true);

        // Set up the buttons
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Sends the edited text as "smea<text>~". lastCommand is not set, so the '8'
                // acknowledgement triggers no follow-up.
                String smeaCommand = "smea" + input.getText();
                smeaCommand = smeaCommand + (char)0x7E; // string terminated with ~ in case there is line noise before
                mSerialManager.startDataTransfer(smeaCommand);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    // Erase the logger's flash and show a progress dialog
    public void eraseFlash() {
        String eraseCommand = "erase" + (char)0x7E; // string terminated with ~ in case there is line noise before
        mSerialManager.startDataTransfer(eraseCommand);
        // The '8' acknowledgement sees this tag, stops the logger, closes the progress dialog and
        // queries end of memory.
        lastCommand = "erase~";
        progressDialogHelper.enable("Erasing Logger's Flash", "Please wait. This may take up to 60 seconds.");
    }

    /**
     * Handles a reply whose second character is '#': the first character selects the kind and the
     * payload starts at index 2. Some kinds send the next command of a chain (config load, erase,
     * interval update, launch retry). Every call ends in dlSendNextCommand, so a running download
     * moves on by one command per reply.
     */
    private void processSpecialCommand(String data)
    {
        // Any special reply cancels a pending dlCmdTimeout.
        mainActivityHandler.removeCallbacksAndMessages(null);
        // Trimming removes the trailing CR that processReceivedData leaves on each line.
        String response = data.trim();
        switch(response.charAt(0)){
            case '4':
                mConsole.append(response.substring(2) + "\n");
                break;
            case '0':
                // Positions 2 to 7 hold two-digit year, month and day, and positions 10 to 15 hold
                // hour, minute and second. Positions 8 and 9 are skipped, matching the "01" that
                // startLogging and setRTC put there.
                TextView dateTimeText = (TextView) findViewById(R.id.dateTimeTextView);
                dateTimeText.setText("20");
                dateTimeText.append(response,2,4);  //Year
                dateTimeText.append("/");
                dateTimeText.append(response,4,6); //Month
                dateTimeText.append("/");
                dateTimeText.append(response,6,8);  //Day of month
                dateTimeText.append(" ");
                dateTimeText.append(response,10,12);  //Hour
                dateTimeText.append(":");
                dateTimeText.append(response,12,14);  //Minute
                dateTimeText.append(":");
                dateTimeText.append(response,14,16); //Seconds
                break;
            case 'M':
                measureCommands = response.substring(2);
                // In the 1.4 config chain, the gint reply asked for gmea, and this reply in turn
                // asks for the friendly name with gfrn.
                if(lastCommand.equals("loadingconfig")) {
                    mSerialManager.startDataTransfer("gfrn~");
                }else if(setFlag){
                    setMeasureStringAlert("Measurement Commands:",measureCommands);
                }else {
                    mConsole.append("\nCurrent measurement string:\n" + measureCommands + "\n");
                }
                break;
            case '2':
                // The payload is parsed as decimal minutes; a payload that is not a number throws
                // NumberFormatException.
                logInterval = Integer.parseInt(response.substring(2));
                if(lastCommand.equals("loadingconfig")) {
                    mSerialManager.startDataTransfer("gmea~");
                }else if(setFlag) {
                    setIntervalAlert();
                }else{
                    mConsole.append("Current log interval: " + logInterval + "\n");
                }
                break;
            case '9':
                Log.d(TAG, "Saving block, next step is: " + step + ", dlBlockAddr: " + dlBlockAddr + ", dlBytesToGet: " + dlBytesToGet);
                // Block data goes to saveBlock, which moves dlBlockAddr before the
                // dlSendNextCommand call at the end requests the next block.
                saveBlock(response.substring(2).trim());
                break;
            case '7':
                // The byte count comes in hex; a payload of "180" gives 384 bytes, and the
                // progress bar is scaled to it.
                dlBytesToGet = Integer.parseInt(response.substring(2),16);
                if(dlBytesToGet == 0) {
                    downloadButton.setText("Start Log");
                }else{
                    downloadButton.setText("Download");
                }
                mConsole.append("\n\n" + dlBytesToGet + " bytes of data\navailable to download.\n\n");
                downloadButton.setVisibility(View.VISIBLE);
                mPgrBar.setMax(dlBytesToGet);
                mPgrBar.setProgress(0);
                mPgrBar.setSecondaryProgress(0);
                mPgrBar.setVisibility(View.VISIBLE);
                break;
            case '8':
                // If response to erase command
                if (lastCommand.equals("erase~")) {
                    // Erase confirmed: the tag is cleared, the logger stopped, the eraseFlash
                    // dialog closed and find~ sent so the stored size is reported again.
                    mConsole.append("\n" + "Logger memory erased.");

                    lastCommand = "";
                    String stopCommand = "stop" + (char)0x7E; // string terminated with ~ in case there is line noise before
                    mSerialManager.startDataTransfer(stopCommand);
                    mConsole.append("\n" + "Logger stopped.");
                    progressDialogHelper.disable();

                    mSerialManager.startDataTransfer("find~");
                }
                else if (lastCommand.equals("sint")){
                    // Interval change confirmed: gint reads the value back.
                    lastCommand = "";
                    String gintCommand = "gint" + (char)0x7E; // string terminated with ~ in case there is line noise before
                    mSerialManager.startDataTransfer(gintCommand);
                }
                break;
            case '3':
                // A "TMFail" payload only prints a notice; any other '3' reply counts as a failed
                // launch.
                if (response.contains("TMFail")) {
                    mConsole.append("No response" + "\r\n");
                    progressDialogHelper.disable();
                } else {
                    mConsole.append("\nWarning: No sensor detected, start logging failed!");
                    // With startLogAttempts at 2, the first failure leaves 1 and retries, and the
                    // second leaves 0 and parses whatever was downloaded.
                    startLogAttempts--;
                    if (startLogAttempts > 0) {
                        mConsole.append("\nTrying logger launch again...\n");
                        progressDialogHelper.setMessage("No sensor detected. Trying logger launch again...");
                        startLogging();
                    } else {  //Just download - might contain some data
                        downloadButton.setText("Start Log");  //Patch just in case dlSendNextCommand thinks no data to download
                        // The parser is chosen by firmware: up to 1.2 binary by serial number, 1.3
                        // text by serial number, 1.4 text by friendly name.
                        if (softwareVersion <= 12) {
                            dlParseDataV12();
                        }else if (softwareVersion == 13) {
                            dlParseDataV13();
                        }else if(softwareVersion == 14){
                            dlParseDataV14(friendlyName + ".txt") ;
                        }else {
                            mConsole.append("\nUnrecognized software version.\nUnable to parse downloaded data.\n");
                        }
                        progressDialogHelper.disable();
                    }
                }
                break;
            case '5':
                mConsole.append("\n" + "Logger successfully launched.\n");
                // Only the "Logging Started" text closes the progress dialog, but every '5' reply
                // parses the downloaded file.
                if (response.startsWith("5#Logging Started")) {
                    progressDialogHelper.disable();
                }
                if (softwareVersion <= 12) {
                    dlParseDataV12();
                }else if (softwareVersion == 13) {
                    dlParseDataV13();
                }else if(softwareVersion == 14){
                    dlParseDataV14(friendlyName + ".txt") ;
                }else {
                    mConsole.append("\nUnrecognized software version.\nUnable to parse downloaded data.\n");
                }
                break;
            case 'F':  // Friendly name?
                // A pending config load ends here by opening ConfigActivity; with setFlag set, the
                // name dialog opens instead.
                friendlyName = response.substring(2);
                if(lastCommand.equals("loadingconfig")) { //Intercept and continue loading menu if needed
                    lastCommand = "";
                    showConfigActivity();
                }else if(setFlag) {
                    setFlag = false;
                    friendlyNameAlert();
                }
                // fall through
            case 'T':
                // Reached for 'T' transparent-mode replies and, by fall-through, for 'F' replies,
                // so a friendly name is printed as well.
                mConsole.append(response.substring(2) + "\r\n");
                if(lastSDI12Command.length() > 2){
                    if(lastSDI12Command.charAt(1) == 'M'){  // Follow an M! command with the matching D0! command
                        // A trimmed reply of exactly three characters after an M-type command
                        // triggers the data request. Example: after "0M!" it sends "tran0D0!~".
                        if(response.length() == 3){
                            String moveToD = "tran" + lastSDI12Command.charAt(0) + "D0!" + (char)0x7E; // string terminated with ~ in case there is line noise before
                            mSerialManager.startDataTransfer(moveToD);
                            mConsole.append(lastSDI12Command.charAt(0) + "D0!");
                        }
                    }
                }
                break;
            case '6':
                // Millivolts become volts plus a fixed 0.3: "6#3900" shows "4.200V".
                double millivolts = Integer.parseInt(response.substring(2));
                mValueBattery.setVisibility(View.VISIBLE);
                mValueBattery.setText("Battery Level: " + String.format("%.3f", (0.3 + millivolts / 1000)) + "V");
                break;
            default:
                break;
        }
        //Call next block download command if needed
        dlSendNextCommand();
    }

    /**
     * The button label holds the mode: "Download" starts the state machine at step 1, and any
     * other label launches logging with one retry.
     */
    public void downloadButtonClick(View v){
        if(downloadButton.getText().toString().equals("Download")){
            step = 1;  //Send first step - stop command
            dlSendNextCommand();
        }else{
            serialNumber = ""; //Trigger new filename to be created
            startLogAttempts = 2;
            startLogging();
        }
    }

    /**
     * Sends "start" plus YYMMDD, a fixed "01" and hhmmss, 14 digits in all, then '~'. A '5' or '3'
     * special reply follows. The spinner stays until the "Logging Started" reply, a final '3' or a
     * disconnect closes it.
     */
    public void startLogging(){
        Calendar dNow = Calendar.getInstance();
        String startLogString = "start";
        // The two-digit year is the calendar year minus 2000; Calendar months are 0-based, hence
        // the +1.
        startLogString = startLogString + String.format("%02d", (dNow.get(Calendar.YEAR)-2000));
        startLogString = startLogString + String.format("%02d", (dNow.get(Calendar.MONTH) + 1));
        startLogString = startLogString + String.format("%02d", dNow.get(Calendar.DAY_OF_MONTH));
        startLogString = startLogString + "01";
        startLogString = startLogString + String.format("%02d", dNow.get(Calendar.HOUR_OF_DAY));
        startLogString = startLogString + String.format("%02d", dNow.get(Calendar.MINUTE));
        startLogString = startLogString + String.format("%02d", dNow.get(Calendar.SECOND));
        startLogString = startLogString + (char)0x7E; // string terminated with ~ in case there is line noise before;
        mSerialManager.startDataTransfer(startLogString);
        progressDialogHelper.enable("Starting Logging", "Erasing logger's flash ...");
    }

    public void measure(View v){
        // The sensor's ID, M and D lines come back through processReceivedData as they arrive.
        mConsole.setText("Getting measurement\n\nPlease wait...\n");
        String measureCommand = "meas" + (char)0x7E; // string terminated with ~ in case there is line noise before;
        mSerialManager.startDataTransfer(measureCommand);
    }

    public void setIntervalBtn(View v){
        // Below 1.4, the gint reply opens the interval dialog because setFlag is set. From 1.4, it
        // starts the gint, gmea, gfrn chain that ends in ConfigActivity.
        if(softwareVersion < 14) {
            setFlag = true;
            String getCommand = "gint" + (char) 0x7E; // string terminated with ~ in case there is line noise before;
            mSerialManager.startDataTransfer(getCommand);
        }else{
            lastCommand = "loadingconfig";
            String getCommand = "gint" + (char) 0x7E; // string terminated with ~ in case there is line noise before;
            mSerialManager.startDataTransfer(getCommand);
        }
    }

    public void findEOM(View v){
        String findCommand = "find" + (char)0x7E; // string terminated with ~ in case there is line noise before;
        mSerialManager.startDataTransfer(findCommand);
    }

    public void parseDataBtn(View v){
        dlParseDataV14("");
    }

    public void stopLogging(View v){
        String stopCommand = "stop" + (char)0x7E; // string terminated with ~ in case there is line noise before;
        mSerialManager.startDataTransfer(stopCommand);
    }

    /**
     * Moves the download on by one command per call, and processSpecialCommand calls it after
     * every special reply. The order is stop, then find (whose '7' reply sets dlBytesToGet), then
     * one read per block until the address passes the reported size, then a relaunch.
     */
    public void dlSendNextCommand(){
        switch(step){
            case 0:
                break;
            case 1:  // Send stop command
                String stopCommand = "stop" + (char)0x7E; // string terminated with ~ in case there is line noise before;
                mSerialManager.startDataTransfer(stopCommand);
                dlBlockAddr = 0;
                step = 2;
                break;
            case 2: // Find end of memory, then start reading blocks
                mSerialManager.startDataTransfer("find~");
                dlBytesToGet = 0;
                dlBlockAddr = 0;
                step = 3;
                break;
            case 3: //Keep sending read commands until all data has been downloaded
                Log.d(TAG, "download a block, dlBlockAddr: " + dlBlockAddr + ", dlBytesToGet: " + dlBytesToGet);
                // The <= test also reads the block that starts exactly at dlBytesToGet. With 384
                // bytes, reads go to 0, 128, 256 and 384, and at 512 the download ends.
                if(dlBlockAddr <= dlBytesToGet){
                    // The address is written as six uppercase hex digits: 384 becomes
                    // "read000180~".
                    String readCommand = "read" + String.format("%06X", dlBlockAddr) + "~";
                    mSerialManager.startDataTransfer(readCommand);
                    //Increment progress bar 2nd number
                    mPgrBar.incrementSecondaryProgressBy(dlBlockSize);
                }else{
                    Log.d(TAG, "To get: " + dlBytesToGet + " received: " + dlBlockAddr);
                    mPgrBar.setVisibility(View.INVISIBLE); //Hide progress bar
                    mConsole.append("\nDownload complete, relaunching logger...\n");
                    // The relaunch gets the same single retry as a manual launch, and its '5' or
                    // '3' reply then triggers parsing.
                    startLogAttempts = 2;
                    if(softwareVersion <= 12) {
                        startLogging();
                    }
                    if(softwareVersion == 13) {
                        startLogging();
                    }
                    if(softwareVersion == 14) {
                        startLogging();
                    }
                    // Back to idle, so later replies do not send more download commands.
                    step = 0;
                }
                break;
            default:
                // Any unknown step value resets the machine to idle.
                step = 0;
                break;
        }
    }

    /**
     * Posted one second after a firmware version is read, and runs only if no special reply has
     * cancelled it. During a download it repeats the next read; otherwise it asks for end of
     * memory.
     */
    Runnable dlCmdTimeout = new Runnable() {
        @Override public void run() {
            if(step == 3){
                Log.d(TAG, "Reconnect during ongoing download, try dlSendNextCommand()");
                dlSendNextCommand();
            }else {
                Log.d(TAG, "Trying FindEOM command...");
                mSerialManager.startDataTransfer("find~");
            }
        }
    };

    /**
     * Returns Documents/GPReader in public storage and creates it on first use. The directory is
     * returned even if mkdirs fails, so the file calls that follow report the failure.
     */
    public File makeDataStorageDir() {
        //Get a File object representing the desired data directory
        File dir = new File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOCUMENTS), "GPReader");

        //Does the directory exist?
        if (!dir.exists()) {
            Log.e(TAG, "Directory does not exist yet.");
            //It doesn't exist, so make it and make sure that it
            //worked
            if (!dir.mkdirs()) {
                Log.e(TAG, "Directory not created.");
            }else{
                Log.e(TAG, "Directory created.");
            }
        }else{
            Log.e(TAG, "Directory exists.");
        }

        return dir;
    }

    /**
     * Reads a whole file from the data directory into memory. A name that leaves the directory
     * gives an empty array, and on a read error the array keeps the file's length with whatever
     * had been read.
     */
    public byte[] getRaw(String fName){
        File dir = makeDataStorageDir();
        File file = new File(dir, fName);
        Log.d(TAG, dir.toString());
        Log.d(TAG, file.toString());
        byte[] data = new byte[0];
        if(!isInDir(dir, file)) return data;

        try {
            data = new byte[(int) file.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            dis.readFully(data);
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    // Dump .txt file as a string
    public String getAsString(String fName){
        File dir = makeDataStorageDir();
        File file = new File(dir, fName);
        Log.d(TAG, dir.toString());
        Log.d(TAG, file.toString());
        byte[] data = new byte[0];
        if(!isInDir(dir, file)) return "";

        try {
            data = new byte[(int) file.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            dis.readFully(data);
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Decodes with the platform default charset; byte sequences invalid in it become U+FFFD,
        // which the 1.3 and 1.4 parsers treat as the end of the data.
        return new String(data);
    }

    /**
     * Removes name + ".bin" from the data directory. The logged deleteFile call acts on the app's
     * private files directory, and file.delete() removes the public copy.
     */
    public void deleteBinFile(String fName){
        File dir = makeDataStorageDir();
        File file = new File(dir, fName + ".bin");
        if(file.exists()) {  //Make sure .bin file actually exists
            Log.d(TAG, "deleteFile(" + fName + ".bin): " + deleteFile(fName + ".bin"));
            file.delete();
        }else{
            Log.d(TAG, "deleteFile: File not found! " + fName + ".bin");
        }

    }

    /**
     * Creates or truncates the output file and writes only the header row, with no line end; each
     * data row begins with "\r\n", so it follows the header. Column names depend on the sensor
     * type, and for some types the first serial character gives the moisture count.
     */
    public void makeNewFile(String DataFileName,String sensorType,String serialNumber,int numValues){
        //Create a file for output data
        try {
            FileWriter file = new FileWriter(DataFileName);

            // Write the header line
            file.write("Date/Time");
            if(sensorType.contains("ENVIRGPLPT")) {
                // Example: a serial starting with '6' gives Moisture 1 to 6 and then Temperature 1
                // to 3.
                int mCount = serialNumber.charAt(0) - 48;
                for (int mIdx = 1; mIdx <= mCount; mIdx++) {
                    file.write(", Moisture " + mIdx);
                }
                mCount = mCount / 2;
                for (int mIdx = 1; mIdx <= mCount; mIdx++) {
                    file.write(", Temperature " + mIdx);
                }
            }else if(sensorType.contains("ENVIRGPLITE")) {
                file.write(",Moisture");
                if(!sensorType.contains("018")) {
                    file.write(", Temperature");
                }
            }else if(sensorType.contains("ENVIRGPLITT")) {
                file.write(", Moisture, Temperature");
            }else if(sensorType.contains("ENVIRGPPRO")) {
                file.write(", Moisture, EC, Temperature, Wetting Front");
            }else if(sensorType.contains("RIOTTECH")) {  // Riot Tech Sensor
                int mCount = serialNumber.charAt(0) - 48;
                for (int mIdx = 1; mIdx <= mCount; mIdx++) {
                    file.write(", Moisture " + mIdx);
                }
                // Temperature columns are the variant's total value count minus the moisture
                // count.
                mCount = getRiotTechNumValues(sensorType,mCount) - mCount;
                for (int mIdx = 1; mIdx <= mCount; mIdx++) {
                    file.write(", Temperature " + mIdx);
                }
            }else if(sensorType.contains("STEVENSW000001")) {
                file.write(",Moist.,Soil Cond.(T.C.),Temp.C,Temp.F,Soil Cond,Real Diel.,Imag. Diel.,Real Diel.(T.C.),Imag. Diel.(T.C.)");
            }else{
                for (int mIdx = 1; mIdx <= numValues; mIdx++) {
                    file.write(", Value " + mIdx);
                }
            }

            file.flush();
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a moisture value count to total values per reading by variant substring. The
     * space-terminated variant adds half (6 gives 9), the second adds a set amount per count (3
     * gives 5, 5 gives 8, 8 gives 13), and the third gives 3 to 7 and 6 to 14. Other counts or
     * variants come back unchanged.
     */
    private int getRiotTechNumValues(String sensorType,int numSharedValues){
        int totalValues = 0;
        if ((sensorType.contains("GPLPT "))) {
            totalValues = numSharedValues + (numSharedValues / 2);
        }else if (sensorType.contains("GPLPTC")) {
            if (numSharedValues == 3) {
                totalValues = numSharedValues + 2;
            } else if (numSharedValues == 5) {
                totalValues = numSharedValues + 3;
            } else if ((numSharedValues == 6) || (numSharedValues == 7)) {
                totalValues = numSharedValues + 4;
            } else if (numSharedValues == 8) {
                totalValues = numSharedValues + 5;
            } else { //Unexpected, don't adjust
                totalValues = numSharedValues;
            }
        }else  if (sensorType.contains("GPLPTN")) {
            if (numSharedValues == 3) {
                totalValues = numSharedValues + 4;
            } else if (numSharedValues == 6) {
                totalValues = numSharedValues + 8;
            }else{ //Unexpected, don't adjust
                totalValues = numSharedValues;
            }
        }else{
            totalValues = numSharedValues;
        }
        return totalValues;
    }


    /**
     * Values per logged reading, used by the parsers to group records; it defaults to 1. For the
     * first family the serial's first digit n gives n / 2 * 3 in integer math, so '6' gives 9 and
     * '5' gives 6.
     */
    public int numValuesPerReading(String sensorType,String serialNumber){
        int numValues = 1;
        if(sensorType.contains("ENVIRGPLPT")) {
            numValues = serialNumber.charAt(0) - 0x30; // Ascii to integer
            numValues = numValues / 2 * (2 + 1);  // Adjust for # of temperature sensors
        }else if(sensorType.contains("ENVIRGPLITE")){  //Do the ID check to avoid defaulting to within ENVIRGPLPT
            numValues = 1;
            if(!sensorType.contains("018")){
                numValues = numValues + 1;
            }
        }else if(sensorType.contains("ENVIRGPLITT")){  //Do the ID check to avoid defaulting to generic 1
            numValues = 2;
        }else if(sensorType.contains("ENVIRGPPRO")){  //Do the ID check to avoid defaulting to generic 1
            numValues = 4;
        }else if(sensorType.contains("RIOTTECH")) {
            numValues = serialNumber.charAt(0) - 0x30; // Ascii to integer
            numValues = getRiotTechNumValues(sensorType,numValues);
        }else if(sensorType.contains("STEVENSW000001")){
            numValues = 9;
        }
        return numValues;
    }

    /**
     * Reads the start time from the ASCII digits at the start of a 1.2 download, in the
     * start-command layout: YYMMDD at bytes 0 to 5 and hhmm at bytes 8 to 11. It returns one
     * minute later with seconds zeroed, so a stored 23:59 rolls to 00:00 of the next day.
     */
    public Calendar getStartDateTime(byte[] tempArray){
        int yyyy = 2000 + ((tempArray[0] - 0x30)*10 + (tempArray[1] - 0x30));
        // Only the low bit of the month's tens digit is used, since '0' and '1' differ in that
        // bit; the result is 0-based for Calendar.
        int mm = ((tempArray[2] & 0x01)*10 + (tempArray[3] - 0x30)) - 1;  // -1 for zero based month
        int dd = (tempArray[4] - 0x30)*10 + (tempArray[5] - 0x30);
        int hr = (tempArray[8] - 0x30)*10 + (tempArray[9] - 0x30);
        int mi = (tempArray[10] - 0x30)*10 + (tempArray[11] - 0x30);
        Calendar calStartDate = Calendar.getInstance();  //Get instance as a placeholder
        calStartDate.set(yyyy,mm,dd,hr,mi,0);
        calStartDate.add(Calendar.MINUTE,1); //Start one minute after the stored time
        calStartDate.set(Calendar.SECOND,0); //Clear any seconds

        return calStartDate;
    }

    /**
     * Same layout and one-minute offset as getStartDateTime, for the text header of 1.3 and 1.4
     * downloads; non-digits throw NumberFormatException.
     */
    public Calendar getStartDateTimeStr(String tempStr){
        int yyyy = 2000 + Integer.parseInt(tempStr.substring(0,2));
        int mm = ((tempStr.charAt(2) & 0x01)*10 + (tempStr.charAt(3) - 0x30)) - 1;  // -1 for zero based month
        int dd = Integer.parseInt(tempStr.substring(4,6));
        int hr = Integer.parseInt(tempStr.substring(8,10));
        int m = Integer.parseInt(tempStr.substring(10,12));
        Calendar calStartDate = Calendar.getInstance();
        calStartDate.set(yyyy,mm,dd,hr,m,0);
        calStartDate.add(Calendar.MINUTE,1); //Start one minute after the stored time
        calStartDate.set(Calendar.SECOND,0); //Clear any seconds

        return calStartDate;
    }

    /**
     * Counts signs, since each SDI-12 value starts with '+' or '-': "0+1.2-3.4+5" gives 3.
     */
    public int countValues(String tempString){
        int valCount = 0;
        for(int iIdx = 0; iIdx < tempString.length(); iIdx++){
            if((tempString.charAt(iIdx) == '+') || (tempString.charAt(iIdx) == '-')){
                valCount++;
            }
        }
        return valCount;
    }

    /**
     * Splits on '!' and counts distinct first characters of the pieces, which are the sensor
     * addresses: "0I!1I!0I" gives 2.
     */
    public int getUniqueAddrCount(String recordString){
        String[] recordSplit = recordString.split("!");
        int sensorCount = 0;
        String uniqueAddrs = ""; //concatenate all found unique sensor addresses
        for(int sIdx = 0; sIdx < recordSplit.length; sIdx++){
            String currentChar = recordSplit[sIdx].substring(0,1);
            if(!uniqueAddrs.contains(currentChar)){
                uniqueAddrs = uniqueAddrs + currentChar;
                sensorCount++;
            }
        }
        return sensorCount;
    }

    /**
     * True only if the file's canonical path lies strictly inside dir. Canonical paths resolve
     * ".." and links, and the trailing separator stops a sibling such as GPReaderX from matching.
     * The directory itself, or any path error, gives false.
     */
    private static boolean isInDir(File dir, File file){
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Renames name + ".txt" to the first free name + ".NNN", numbered from 001. Example: with .001
     * and .002 present, it becomes .003.
     */
    private void renameDLfile(String dlFilename){
        File dlDataDir = makeDataStorageDir();
        String DataFileName = "";
        int fileNum = 1;
        while(fileNum < 1000) {
            String extensionStr = "000" + fileNum;
            // Pads the number to three digits: 7 gives "0007" and its last three characters,
            // "007".
            DataFileName = dlFilename + "." + extensionStr.substring(extensionStr.length()-3);
            File validFile = new File(dlDataDir, DataFileName);
            if(validFile.exists()){
                fileNum++;
            }else{
                break;
            }
        }
        File dfile = new File(dlDataDir, dlFilename + ".txt");
        File rfile = new File(dlDataDir, DataFileName);
        dfile.renameTo(rfile);
    }

    /**
     * Splits a 1.4 download into per-sensor files. The ':'-separated text holds start time, logger
     * name, interval, an address list, one ID record per sensor, then the readings. Each empty
     * field starts a new reading, and the records that follow carry each sensor's values, up to a
     * field starting with U+FFFD.
     */
    public void dlParseDataV14(String dlFilename){
        // ".txt" alone is what friendlyName + ".txt" gives when no name is set.
        if((dlFilename.length() == 0) || (dlFilename.equals(".txt"))) return;

        File dlDataDir = makeDataStorageDir();

        String dlRecords = getAsString(dlFilename);
        if(dlRecords.length() == 0) return;
        String[] dlRecordsSplit = dlRecords.split(":");
        // Four fields or fewer mean only a header; the warning is printed and parsing still
        // continues.
        if(dlRecordsSplit.length <= 4){
            mConsole.append("No sensor data detected,\r\nProbable failure to launch!\r\nCheck/test sensor connections, erase memory and relaunch logger.");
        }

        Calendar timeStamp = getStartDateTimeStr(dlRecordsSplit[0]);
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Field 1 is the logger name; it becomes part of every output path, so it is checked
        // against the data directory first.
        String Box = dlRecordsSplit[1];
        if(!isInDir(dlDataDir, new File(dlDataDir, Box + ".txt"))){
            mConsole.append("Invalid logger name in log file.\r\nNo data to parse!");
            return;
        }
        int logInterval = Integer.parseInt(dlRecordsSplit[2]);
        // Starts one interval early because the first empty field adds one interval before the
        // first reading.
        timeStamp.add(Calendar.MINUTE,-logInterval); // Get time stamp one interval before first record
        int sensorIdx = 3;
        // Field 3 lists the addresses, and at least that many ID records must follow it.
        int numSensors = getUniqueAddrCount(dlRecordsSplit[sensorIdx]);
        if(dlRecordsSplit.length < (sensorIdx + numSensors + 1)){
            mConsole.append("Missing or incomplete ID scans at start of log file.\r\nNo data to parse!");
            return;
        }

        ArrayList<Character> sensorIDs = new ArrayList<Character>();
        ArrayList<String> sensorDLSplit = new ArrayList<String>(); // Serial Number+SDI-12 address records
        ArrayList<String> fileNames = new ArrayList<String>();
        ArrayList<FileWriter> fWriters = new ArrayList<FileWriter>();
        int fIdx = 0;
        // Open a file for each sensor ID record before the first empty record
        try {
            // Starts at field 4 and opens one appending writer per ID record up to the first empty
            // field, which then stays at sensorIdx for the reading loop.
            while((++sensorIdx < dlRecordsSplit.length) && !dlRecordsSplit[sensorIdx].matches("")) {
                String sensorFileName = Environment.getExternalStoragePublicDirectory
                        (Environment.DIRECTORY_DOCUMENTS) + "/GPReader/" + Box + "(" + dlRecordsSplit[sensorIdx].charAt(0) + ")" + ".txt";
                // Records of 28 characters or more carry a serial from index 22, used in the file
                // name instead of the address when that path stays inside the directory.
                if(dlRecordsSplit[sensorIdx].length() >= 28){
                    String serialFileName = Environment.getExternalStoragePublicDirectory
                            (Environment.DIRECTORY_DOCUMENTS) + "/GPReader/" + Box + "(" + dlRecordsSplit[sensorIdx].substring(22) + ")" + ".txt";
                    if(isInDir(dlDataDir, new File(serialFileName))){
                        sensorFileName = serialFileName;
                    }
                }
                if(!isInDir(dlDataDir, new File(sensorFileName))){
                    throw new IOException("Invalid file name: " + sensorFileName);
                }
                FileWriter sensorWriter = new FileWriter(sensorFileName,true);  //true for append
                // The four lists are filled together only after the writer opens, so index i in
                // each refers to the same sensor.
                sensorIDs.add(dlRecordsSplit[sensorIdx].charAt(0));
                sensorDLSplit.add(dlRecordsSplit[sensorIdx]);  //Just grab everything starting at the SDI-12 address
                fileNames.add(sensorFileName);
                fWriters.add(sensorWriter);
                fIdx++;
            }
            mConsole.append("\n\n(See Documents/GPReader/ folder for\ncomplete data set)\n");
        }catch (IOException e) {
            e.printStackTrace();
        }
        final String CRLF = (char)0x0D + "" + (char)0x0A;
        Log.d(TAG, "/dlParseDataV14: Found " + fIdx + " unique sensors.");
        mConsole.append("\nHere is the data\njust downloaded:\n");
        // Main loop: an empty field moves the time on and starts a new row in every sensor file;
        // any other field holds values for the sensor named by its first character.
        for(; sensorIdx < dlRecordsSplit.length; ){
            if(dlRecordsSplit[sensorIdx].matches("")){
                timeStamp.add(Calendar.MINUTE,logInterval); // Time stamp of the next record
                sensorIdx++;
                for(int sIdx = 0; sIdx < sensorIDs.size(); sIdx++){
                    try {
                        // New row: time stamp and address; the value records that follow are
                        // appended to this row.
                        fWriters.get(sIdx).write("\r\n" + dateTimeFormat.format(timeStamp.getTime()) + "," + sensorIDs.get(sIdx).toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                continue;
            }

            // U+FFFD marks the end of the stored data.
            if(dlRecordsSplit[sensorIdx].charAt(0) == (char)0xFFFD){
                break; //Throw away the rest of the data
            }
            mConsole.append(CRLF + dateTimeFormat.format(timeStamp.getTime()) + "," + dlRecordsSplit[sensorIdx].charAt(0) + "," + dlRecordsSplit[sensorIdx].charAt(1));
            char thisSensor = dlRecordsSplit[sensorIdx].charAt(0);
            if(sensorIDs.contains(thisSensor)) {
                int sIdx = sensorIDs.indexOf(thisSensor);
                //write record in the file of its sensor address
                String tempString = dlRecordsSplit[sensorIdx];
                // Commas before each sign turn "0X+1.2-3.4" into "0X,+1.2,-3.4", and dropping the
                // first two characters leaves ",+1.2,-3.4".
                tempString = tempString.replace("+",",+");
                tempString = tempString.replace("-",",-");

                try {
                    fWriters.get(sIdx).write(tempString.substring(2));  //Don't write Address+Sensor code
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mConsole.append(tempString.substring(2)); //Don't show Address+Sensor code
            }else{
                // A record from an address without an ID record is only shown on the console; no
                // file receives it.
                mConsole.append(CRLF + "Unexpected sensor address in record:" + CRLF +dlRecordsSplit[sensorIdx]);
                mConsole.append(CRLF + "Unable to parse this data record");
            }
            sensorIdx++;
        }

        for(int sIdx = 0; sIdx < sensorIDs.size(); sIdx++){
            try {
                fWriters.get(sIdx).flush();
                fWriters.get(sIdx).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Moves the raw download aside, so saveBlock finds no existing file on the next download
        // and starts at block 0 instead of resuming.
        renameDLfile(Box);
        return;
    }

    /**
     * Parses serialNumber.bin from firmware 1.3 into serialNumber.txt, appending timestamped rows.
     * Its fields are start time, interval, sensor info, then value records, and records are
     * grouped into one row until valuesPerReading values are counted. The .bin is deleted
     * afterwards, or at once when it holds no new data.
     */
    public void dlParseDataV13(){
        makeDataStorageDir();

        if(serialNumber.equals("")) return;
        String dlRecords = getAsString(serialNumber + ".bin");
        if(dlRecords.length() == 0) return;
        String[] dlRecordsSplit = dlRecords.split(":");

        Calendar timeStamp = getStartDateTimeStr(dlRecordsSplit[0]);
        int logInterval = Integer.parseInt(dlRecordsSplit[1]);
        int firstDataRecord = 3;
        String sensorInfo = dlRecordsSplit[2];
        // These ID families carry an extra header field, so their data starts at field 4.
        if(sensorInfo.contains("ESIENVIR") ||
                (sensorInfo.contains("RIOTTECH") && (sensorInfo.substring(17,20).equals("023")))) firstDataRecord = 4;
        if(firstDataRecord < dlRecordsSplit.length) {
            if( dlRecordsSplit[firstDataRecord].charAt(0) == (char)0xFFFD){
                //  NO NEW DATA this round
                mConsole.append("\nNo new data or previous\n launch failed. See \nDocuments/GPReader/" + serialNumber + ".txt\n for complete data set.\n");
                deleteBinFile(serialNumber);
                return;
            }
        }else {
            //  NO NEW DATA this round
            mConsole.append("\nNo new data or previous\n launch failed. See \nDocuments/GPReader/" + serialNumber + ".txt\n for complete data set.\n");
            deleteBinFile(serialNumber);
            return;
        }

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String filename = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOCUMENTS) + "/GPReader/" + serialNumber + ".txt";
        try {
            File file = new File(filename);
            int valuesPerReading = numValuesPerReading(sensorInfo,serialNumber);
            // If there is no file yet, write the header first
            if (!file.exists()) {
                // The header row is written only when the .txt does not exist yet; later downloads
                // append below it.
                makeNewFile(filename, sensorInfo, serialNumber,valuesPerReading);
            }
            FileWriter fWriter = new FileWriter(filename,true);  //true for append

            //Now write the actual data
            mConsole.append("\nHere is the data\njust downloaded:\n");
            do {
                mConsole.append("\r\n" + dateTimeFormat.format(timeStamp.getTime()));
                fWriter.write("\r\n" + dateTimeFormat.format(timeStamp.getTime()));
                int valCount = 0;
                // Example: with 9 values per reading and records of 5 and 4 values, two records
                // make one row; a record that overshoots still ends up on the current row.
                while((valCount < valuesPerReading) && (firstDataRecord < dlRecordsSplit.length)){
                    String tempString = dlRecordsSplit[firstDataRecord].replace("+",", +").replace("-",", -");
                    fWriter.write(tempString.substring(1));  //Skip the SDI-12 address
                    mConsole.append(tempString.substring(1));
                    valCount += countValues(tempString);
                    firstDataRecord++;
                }
                // Each row is stamped one logger interval after the previous one.
                timeStamp.add(Calendar.MINUTE,logInterval); // Time stamp of the next record
            } while((firstDataRecord < dlRecordsSplit.length) && (dlRecordsSplit[firstDataRecord].charAt(0) != (char)0xFFFD));

            fWriter.flush();
            fWriter.close();

            File deleteFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS) + "/GPReader/", serialNumber + ".bin");
            // Make sure .bin file actually exists
            if(deleteFile.exists()) {
                Log.d(TAG, "deleteFile(" + serialNumber + ".bin");
                // The .bin is removed once its rows are in the .txt, so the next download starts a
                // fresh one.
                deleteFile.delete();
            }
            mConsole.append("\n\n(See Documents/GPReader/" + serialNumber + ".txt\nfor complete data set)\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Parses the binary 1.2 download serialNumber.bin, an ASCII header followed by 16-bit
     * readings, into rows in serialNumber.txt.
     */
    public void dlParseDataV12(){
        makeDataStorageDir();

        if(serialNumber.equals("")) return;
        // A serial that does not start with a digit, such as "Unknown", is rejected, because the
        // value counts read that first digit.
        if(!Character.isDigit(serialNumber.charAt(0))){
            mConsole.append("\nBad serial number, possibly logger\nfailed to launch properly.\n");
            return;
        }
        byte[] tempByteArray = getRaw(serialNumber  + ".bin");

        if(tempByteArray.length == 0) return;

        Calendar timeStamp = getStartDateTime(tempByteArray);

        int sensorPointer = 15;    //Offset is hard-wired
        //Grab the data logging interval (minutes), terminated by ':'
        int ptrIdx = 0;
        // Reads the interval digits from byte 15 up to ':'. Example: "60:" gives ptrIdx 2 and
        // leaves sensorPointer just past the ':'.
        while((tempByteArray[sensorPointer++] != (byte)0x0003A) && (sensorPointer < tempByteArray.length)){
            ptrIdx++;
        }
        int logInterval = Integer.parseInt(new String(tempByteArray, 15, ptrIdx));

        //Grab the sensor type string, terminated by ':'
        ptrIdx = 0;
        // Skips seven bytes, then reads the sensor type up to the next ':'.
        sensorPointer += 7;
        int sensorStart = sensorPointer;
        while((tempByteArray[sensorPointer++] != (byte)0x0003a) && (sensorPointer < tempByteArray.length))
            ptrIdx++;
        String sensorInfoString = new String(tempByteArray,sensorStart,ptrIdx);
        Log.d(TAG, serialNumber + ", " + logInterval + " minutes, " + sensorInfoString);

        // Start sensor data at the closest location with word alignment
        int dataIdx = sensorPointer;
        // Readings sit on even offsets; (dataIdx / 2) * 2 differs from dataIdx only when it is
        // odd, so 25 becomes 26.
        if((dataIdx / 2)*2 != dataIdx) dataIdx = dataIdx + 1;  //If odd, bump up by one byte

        // 0xFFFF right at the data start means nothing new was logged.
        if((dataIdx < tempByteArray.length) && ((tempByteArray[dataIdx] != (byte)0xFF) || (tempByteArray[dataIdx+1] != (byte)0xFF))){
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String filename = Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_DOCUMENTS) + "/GPReader/" + serialNumber + ".txt";
            try {
                File file = new File(filename);
                int valuesPerReading = numValuesPerReading(sensorInfoString,serialNumber);
                // If there is no file yet, write the header first
                if (!file.exists())
                    makeNewFile(filename, sensorInfoString, serialNumber,valuesPerReading);

                FileWriter fWriter = new FileWriter(filename,true);  //true for append

                mConsole.append("\nHere is the data\njust downloaded:\n");
                int nextWord;
                do {
                    String currentString = dateTimeFormat.format(timeStamp.getTime());
                    mConsole.append("\r\n" + currentString);
                    fWriter.write("\r\n" + currentString);
                    for(int valIdx = 0 ; valIdx < valuesPerReading; valIdx++){
                        // Big-endian signed hundredths: 0x04 0xD2 is 1234, written ",12.3"; 0xFF
                        // 0x38 is -200 as a short, written ",-2.0". 0xFFFF ends the data.
                        int dataCalc = ((tempByteArray[dataIdx] & 0xFF) << 8) + (tempByteArray[dataIdx+1] & 0xFF);
                        if(dataCalc == 65535) break; //End of data
                        float dataFloat = (((short) dataCalc) / 100.0f);
                        String dataString = String.format(",%.1f", dataFloat);
                        mConsole.append(dataString);
                        fWriter.write(dataString);
                        dataIdx = dataIdx + 2;
                        if(dataIdx >= tempByteArray.length) break;
                    }
                    timeStamp.add(Calendar.MINUTE,logInterval); // Time stamp of the next record
                    // Reads the next word to decide whether another row follows; running off the
                    // end counts as 0xFFFF.
                    nextWord = (dataIdx + 1 < tempByteArray.length) ? ((tempByteArray[dataIdx] & 0xFF) << 8) + (tempByteArray[dataIdx+1] & 0xFF) : 65535;
                } while((dataIdx < tempByteArray.length) && (nextWord != 65535));
                fWriter.flush();
                fWriter.close();

                // The .bin is deleted once parsed, so the next download begins a new one.
                deleteBinFile(serialNumber);
                mConsole.append("\n\n(See Documents/GPReader/" + serialNumber + ".txt\nfor complete data set)\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        //  NO NEW DATA this round
        mConsole.append("\nNo new data or previous\n launch failed. See \nDocuments/GPReader/" + serialNumber + ".txt\n for complete data set.\n");
        // No new data: the message points to the existing .txt, and the .bin is still removed.
        deleteBinFile(serialNumber);
    }


    /**
     * Asks for the logger clock; the '0' special reply fills the date/time view.
     */
    public void getRTC(View v){
        String getRtc = "getr" + (char)0x7E; // string terminated with ~ in case there is line noise before;
        mSerialManager.startDataTransfer(getRtc);
    }

    /**
     * Sends the phone's local time in the same 14-digit layout as startLogging, with the prefix
     * "set".
     */
    public void setRTC(View v){

            Calendar dNow = Calendar.getInstance();
            String setRTCString = "set";
            setRTCString = setRTCString + String.format("%02d",(dNow.get(Calendar.YEAR)-2000));
            setRTCString = setRTCString + String.format("%02d",(dNow.get(Calendar.MONTH) + 1));
            setRTCString = setRTCString + String.format("%02d",dNow.get(Calendar.DAY_OF_MONTH));
            setRTCString = setRTCString + "01";
            setRTCString = setRTCString + String.format("%02d",dNow.get(Calendar.HOUR_OF_DAY));
            setRTCString = setRTCString + String.format("%02d",dNow.get(Calendar.MINUTE));
            setRTCString = setRTCString + String.format("%02d",dNow.get(Calendar.SECOND));
            setRTCString = setRTCString + (char)0x7E; // string terminated with ~ in case there is line noise before

            mSerialManager.startDataTransfer(setRTCString);
    }


    //------------------------LISTENERS----------------------------
    @Override
    public void onUiBatteryLevel(final int valueBattery) {
        Log.d(TAG, "OnUiBatteryLevel()");

        // The view update is posted to the UI thread. This callback shows a percentage, while the
        // '6' special reply shows volts in the same view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mValueBattery.setVisibility(View.VISIBLE);
                mValueBattery.setText("Battery Level: " + valueBattery + "%");
            }
        });
    }

    @Override
    public void onUiUploaded() {
    }

    @Override
    public void onUiDidReadHardwareVersion(String hwVer) {
        Log.d(TAG, "onUiDidReadHardwareVersion: " + hwVer);
    }
    @Override
    public void onUiDidReadSoftwareVersion(final String SwVer) {
        // Maps the firmware string to softwareVersion and sets up the buttons on the UI thread.
        // From 1.1 on it arms dlCmdTimeout one second later, first removing any earlier one. 1.0
        // hides the download and logger buttons and waits for a measurement.
        Log.d(TAG, "onUiDidReadSoftwareVersion: " + SwVer);
        if(SwVer.equals("SwRev1.0")){
            softwareVersion = 10;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Disable download button
                    mDownloadBtn.setVisibility(View.INVISIBLE);
                    mLoggerBtns.setVisibility(View.INVISIBLE);
                    mConsole.append("\n\nWaiting for\nmeasurement...");
                }
            });
        }else if(SwVer.equals("SwRev1.1")){
            softwareVersion = 11;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mValueBattery.setText("Battery Level: ?");
                    mDownloadBtn.setVisibility(View.VISIBLE);
                    mLoggerBtns.setVisibility(View.VISIBLE);
                }
            });
            mainActivityHandler.removeCallbacksAndMessages(null);
            mainActivityHandler.postDelayed(dlCmdTimeout, 1000);
        }else if(SwVer.equals("SwRev1.2")){
            softwareVersion = 12;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConsole.append("\nGP-BTDL " + SwVer + "\n");
                    mValueBattery.setText("Battery Level: ?");
                    mDownloadBtn.setVisibility(View.VISIBLE);
                    Button lastButton = (Button) findViewById(R.id.intervalButton);
                    lastButton.setText("Interval...");
                    mLoggerBtns.setVisibility(View.VISIBLE);
                }
            });
            mainActivityHandler.removeCallbacksAndMessages(null);
            mainActivityHandler.postDelayed(dlCmdTimeout, 1000);
        }else if(SwVer.equals("SwRev1.3")){
            softwareVersion = 13;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConsole.append("\nGP-BTDL " + SwVer + "\n");
                    mValueBattery.setText("Battery Level: ?");
                    mDownloadBtn.setVisibility(View.VISIBLE);
                    Button lastButton = (Button) findViewById(R.id.intervalButton);
                    lastButton.setText("Interval...");
                    mLoggerBtns.setVisibility(View.VISIBLE);
                }
            });
            mainActivityHandler.removeCallbacksAndMessages(null);
            mainActivityHandler.postDelayed(dlCmdTimeout, 1000);
        }else if(SwVer.equals("SwRev1.4")){
            softwareVersion = 14;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConsole.append("\nGP-BTDL " + SwVer + "\n");
                    mValueBattery.setText("Battery Level: ?");
                    mDownloadBtn.setVisibility(View.VISIBLE);
                    Button lastButton = (Button) findViewById(R.id.intervalButton);
                    lastButton.setText("Config..."); //Rename to Configuration
                    mLoggerBtns.setVisibility(View.VISIBLE);
                }
            });
            mainActivityHandler.removeCallbacksAndMessages(null);
            mainActivityHandler.postDelayed(dlCmdTimeout, 1000);
        }else{
            // Unknown strings become 99, which passes every "at least" version check and matches
            // none of the per-version parsers.
            softwareVersion = 99;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mConsole.append("\nGP-BTDL " + SwVer + "???\n");
                    mValueBattery.setText("Battery Level: ?");
                    mDownloadBtn.setVisibility(View.VISIBLE);
                    mLoggerBtns.setVisibility(View.VISIBLE);
                }
            });
            mainActivityHandler.removeCallbacksAndMessages(null);
            mainActivityHandler.postDelayed(dlCmdTimeout, 1000);
        }
    }
    @Override
    public void onUiDidReadSerialNumber(String num) { Log.d(TAG, "onUiDidReadSerialNumber: " + num); }

    @Override
    public void onUiReceiveData(final String dataReceived) {
        // All received text is handled on the UI thread, so processReceivedData's buffer and its
        // view updates are only touched there.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.v("onUiReceiveData", dataReceived);
                processReceivedData(dataReceived);
            }
        });
    }

    @Override
    public void onUiSendDataSuccess(final String data) {
        runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }

    @Override
    public void onUiVspServiceFound(boolean found) {

    }

    @Override
    public void onUiDisconnected(int status){
        super.onUiDisconnected(status);

        // A lost link closes any progress dialog, since no '5', '3' or '8' reply can arrive to
        // close it.
        progressDialogHelper.disable();

    }
    // MULTI-TOUCH PINCH and DOUBLE - TAP LISTENERS
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Lets the views handle the touch first, then feeds it to the pinch and gesture detectors;
        // the gesture detector's result is returned.
        super.dispatchTouchEvent(e);
        mScaleDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Returns true from onDown so the detector keeps following the gesture; double taps are
     * consumed with no further action.
     */
    private class GestureListener  extends GestureDetector.SimpleOnGestureListener {
        @Override public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override public boolean onDown(MotionEvent e) {
            return true;
        }
    }


    /**
     * Shows at most one non-cancelable spinner. A background thread polls the enabled flag every
     * 100 ms and dismisses the dialog after disable(), so reply handlers only need to clear the
     * flag.
     */
    public class ProgressDialogHelper {
        private Context context = null;
        private boolean enabled = false;
        private ProgressDialog dialog = null;
        public ProgressDialogHelper(Context context) {
            this.context = context;
        }

        public void enable(String title, String message) {
            // A second enable while a dialog is showing is ignored, so the first title and message
            // stay.
            if (enabled) {
                return;
            }

            dialog = new ProgressDialog(context);
            dialog.setMessage(message);
            dialog.setTitle(title);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
            dialog.setCancelable(false);
            enabled = true;
            // Dismiss the dialog once disable() has been called
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (enabled) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    dialog.dismiss();
                }
            }).start();
        }

        /**
         * Updates the message only while a dialog is showing; otherwise the call does nothing.
         */
        public void setMessage(String message) {
            if (enabled) {
                dialog.setMessage(message);
            }
        }

        /**
         * Only clears the flag; the polling thread started in enable() dismisses the dialog within
         * about 100 ms.
         */
        public void disable() {
            enabled = false;
        }
    }
    //------------------------END OF LISTENERS----------------------------
}
