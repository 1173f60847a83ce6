package com.talrobex.gpreader;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.talrobex.gpreader.bt.SerialManager;
import com.talrobex.gpreader.bt.ble.vsp.VirtualSerialPortDeviceCallback;
import com.talrobex.gpreader.lairdtoolkit.IBleBaseActivityUiCallback;
import com.talrobex.gpreader.lairdtoolkit.serialdevice.SerialManagerUiCallback;
import com.talrobex.gpreader.misc.DownloadDataParser;
import com.talrobex.gpreader.misc.DownloadFileHelper;
import com.talrobex.gpreader.misc.SamplingConfig;
import com.talrobex.gpreader.misc.SensorManager;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class CommService extends IntentService {
    /**
     * Each command sent to the sensor waits for its reply inside its own handler. The service
     * shares one SerialCallback buffer between commands, and the base class runs intents one at a
     * time, so only one command uses that buffer at once.
     */
    private static final String TAG = "CommService";
    private MyApplication theApp;
    private SerialManager mSerialManager;
    private SerialCallback callback = new SerialCallback ();

    /**
     * These values are broadcast under action_result_rcode. Zero is success and every failure is
     * negative.
     */
    public static final int COMM_SUCCESS       =  0;  // successful comm with sensor
    public static final int COMM_FAIL_TIMEOUT  = -1;  // timeout waiting for reply from sensor
    public static final int COMM_FAIL_MAL_RESP = -2;  // malformed response from sensor
    public static final int COMM_FAIL_NO_SENSOR= -3;  // no sensor on that port
    public static final int COMM_FAIL_NO_DATA  = -4;  // no data acquired from sensor
    public static final int COMM_FAIL_UNKNOWN  = -5;  // unknown communication error

    public CommService() {
        super("CommService");
    }

    @Override
    public void onCreate() {
        super.onCreate ();
        theApp = MyApplication.getInstance();
        mSerialManager = theApp.getSerialManager();
    }

    @Override
    public void onStart (Intent intent, int startId) {
        // The callback is installed before the base class queues the intent, so replies to the
        // queued command reach this service's buffer.
        mSerialManager.setCallback (callback);
        super.onStart (intent, startId);
    }

    /**
     * Starts this service to perform action ReadData with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionReadData(Context context, String tag, String reqData, int index) {
        Intent intent = new Intent(context, CommService.class);
        intent.setAction(context.getString (R.string.action_read_data));
        intent.putExtra(context.getString (R.string.action_param_req_data), reqData);
        intent.putExtra(context.getString (R.string.action_param_tag), tag);
        intent.putExtra(context.getString (R.string.action_param_index), index);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action Set Friendly Name with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionSetFriendlyName(Context context, String tag, String reqData) {
        Intent intent = new Intent(context, CommService.class);
        intent.setAction(context.getString (R.string.action_set_friendly_name));
        intent.putExtra(context.getString (R.string.action_param_req_data), reqData);
        intent.putExtra(context.getString (R.string.action_param_tag), tag);
        // The set actions always send index 0. Only the read action uses the index.
        intent.putExtra(context.getString (R.string.action_param_index), 0);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action Set Interval with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionSetInterval(Context context, String tag, int interval) {
        Intent intent = new Intent(context, CommService.class);
        intent.setAction(context.getString (R.string.action_set_interval));
        // This action stores an int under the req_data key, while the other actions store a String
        // there. The reader must use getIntExtra for this action only, and gets 60 if the value is
        // absent.
        intent.putExtra(context.getString (R.string.action_param_req_data), interval);
        intent.putExtra(context.getString (R.string.action_param_tag), tag);
        intent.putExtra(context.getString (R.string.action_param_index), 0);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action Set Measure String with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionSetMeasureStr(Context context, String tag, String reqData) {
        Intent intent = new Intent(context, CommService.class);
        intent.setAction(context.getString (R.string.action_set_measure_str));
        intent.putExtra(context.getString (R.string.action_param_req_data), reqData);
        intent.putExtra(context.getString (R.string.action_param_tag), tag);
        intent.putExtra(context.getString (R.string.action_param_index), 0);
        context.startService(intent);
    }

    // Actions of SetAddrActivity and the in-app test cases (unittest/). Each ends in a broadcast
    // of the same action carrying the caller's tag and a result code.
    private static final String ACTION_SHAKE_HAND_AFTER_CONN = "com.talrobex.gpreader.action.SHAKE_HAND_AFTER_CONN";
    private static final String ACTION_UPDATE_CONFIG = "com.talrobex.gpreader.action.UPDATE_CONFIG";
    private static final String ACTION_STOP_LOG = "com.talrobex.gpreader.action.STOP_LOG";
    private static final String ACTION_START_LOG = "com.talrobex.gpreader.action.START_LOG";
    private static final String ACTION_ERASE_FLASH = "com.talrobex.gpreader.action.ERASE_FLASH";
    private static final String ACTION_FIND_EOM = "com.talrobex.gpreader.action.FIND_EOM";
    private static final String ACTION_TRANSPARENT_MODE = "com.talrobex.gpreader.action.TRANSPARENT_MODE";
    private static final String ACTION_TEST_MEA_CMD = "com.talrobex.gpreader.action.TEST_MEA_CMD";
    private static final String ACTION_MEA = "com.talrobex.gpreader.action.MEA";
    private static final String ACTION_QUIT = "com.talrobex.gpreader.action.QUIT";
    private static final String ACTION_SET_SENSOR_ADDR = "com.talrobex.gpreader.action.SET_SENSOR_ADDR";

    private static Intent newRequest(Context context, String action, String tag) {
        Intent intent = new Intent(context, CommService.class);
        intent.setAction(action);
        intent.putExtra(context.getString (R.string.action_param_tag), tag);
        return intent;
    }

    /**
     * Reads what the newer screens take from MyApplication after a connect: friendly name,
     * sampling config and measurement commands (from 1.4), the sensors at those addresses, and
     * the end of memory (extra EOM).
     */
    public static void startActionShakeHandAfterConn(Context context, String tag) {
        context.startService(newRequest(context, ACTION_SHAKE_HAND_AFTER_CONN, tag));
    }

    /**
     * Writes the friendly name and the measurement commands when they are not null, and the
     * sampling config always.
     */
    public static void startActionConfig(Context context, String tag, String friendlyName,
                                         SamplingConfig samplingConfig, String meaCmdStr) {
        Intent intent = newRequest(context, ACTION_UPDATE_CONFIG, tag);
        intent.putExtra(context.getString (R.string.intent_param_friendly_name), friendlyName);
        intent.putExtra(context.getString (R.string.intent_param_log_interval), samplingConfig.serializeToString());
        intent.putExtra(context.getString (R.string.intent_param_mea_cmd), meaCmdStr);
        context.startService(intent);
    }

    public static void startActionStopLog(Context context, String tag) {
        context.startService(newRequest(context, ACTION_STOP_LOG, tag));
    }

    /**
     * Progress arrives as MSG broadcasts before the final one.
     */
    public static void startActionStartLog(Context context, String tag) {
        context.startService(newRequest(context, ACTION_START_LOG, tag));
    }

    /**
     * Erases the flash, stops logging and reads the end of memory again (extra EOM).
     */
    public static void startActionEraseFlash(Context context, String tag) {
        context.startService(newRequest(context, ACTION_ERASE_FLASH, tag));
    }

    public static void startActionFindEOM(Context context, String tag) {
        context.startService(newRequest(context, ACTION_FIND_EOM, tag));
    }

    /**
     * Sends one SDI-12 command (e.g. "0I!") through the logger: one DATA broadcast per reply line
     * from the sensor, then a final one without DATA.
     */
    public static void startActionTransparentMode(Context context, String tag, String sdi12Cmd) {
        Intent intent = newRequest(context, ACTION_TRANSPARENT_MODE, tag);
        intent.putExtra(context.getString (R.string.action_param_req_data), sdi12Cmd);
        context.startService(intent);
    }

    /**
     * Runs one measurement command (e.g. "1M1!") and fetches its data, as startActionReadData
     * does; one broadcast with the values in DATA.
     */
    public static void startActionTestMeaCmd(Context context, String tag, String cmd, int index) {
        Intent intent = newRequest(context, ACTION_TEST_MEA_CMD, tag);
        intent.putExtra(context.getString (R.string.action_param_req_data), cmd);
        intent.putExtra(context.getString (R.string.action_param_index), index);
        context.startService(intent);
    }

    /**
     * meas~. Below 1.4 one broadcast with BAT_LEVEL, SENSOR_ID, M0_DATA and M1_DATA; from 1.4 one
     * per reading (SENSOR_ADDR, MEA_IDX, DATA), then one with BAT_VOLTAGE.
     */
    public static void startActionMeasurement(Context context, String tag) {
        context.startService(newRequest(context, ACTION_MEA, tag));
    }

    /**
     * The firmware 2.0 quit test: several meas~ in a row. Replies QUIT once the logger falls
     * silent or the link drops.
     */
    public static void startActionTestCase(Context context, String tag) {
        context.startService(newRequest(context, ACTION_QUIT, tag));
    }

    /**
     * Gives the sensor at oldAddr the address newAddr (SDI-12 "aAb!"); the reply carries the
     * address the sensor confirmed as char extra SENSOR_ADDR.
     */
    public static void startActionSetSensorAddr(Context context, String tag, char oldAddr, char newAddr) {
        Intent intent = newRequest(context, ACTION_SET_SENSOR_ADDR, tag);
        intent.putExtra(context.getString (R.string.action_param_req_data), String.format("%cA%c!", oldAddr, newAddr));
        context.startService(intent);
    }

    private static final String ACTION_DOWNLOAD = "com.talrobex.gpreader.action.DOWNLOAD";
    private static final String ACTION_PARSE_DATA = "com.talrobex.gpreader.action.PARSE_DATA";

    /**
     * Starts this service to download the connected logger's memory into DownloadFileHelper's raw
     * file, resuming a partial one. Replies: ACTION_DOWNLOAD progress and MSG broadcasts, then a
     * final one with neither.
     */
    public static void startActionDownload(Context context, String tag) {
        context.startService(newRequest(context, ACTION_DOWNLOAD, tag));
    }

    /**
     * Starts this service to parse DownloadFileHelper's raw file into data files; no logger is
     * needed. Replies: ACTION_PARSE_DATA MSG and DATA broadcasts, then a final one with neither.
     */
    public static void startActionParseData(Context context, String tag) {
        context.startService(newRequest(context, ACTION_PARSE_DATA, tag));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String tag = intent.getStringExtra (getString (R.string.action_param_tag));
            // -1 when the caller supplied no index.
            int index = intent.getIntExtra (getString (R.string.action_param_index), -1);
            if (action.equals (getString (R.string.action_set_friendly_name))) {
                final String name = intent.getStringExtra(getString (R.string.action_param_req_data));
                handleIntentSetFriendlyName(name, tag);
            } else if (action.equals (getString (R.string.action_set_interval))) {
                final int  interval = intent.getIntExtra(getString (R.string.action_param_req_data), 60);
                handleIntentSetInterval(interval, tag);
            } else if (action.equals (getString (R.string.action_set_measure_str))) {
                    final String measureStr = intent.getStringExtra(getString(R.string.action_param_req_data));
                    handleIntentSetMeasureStr(measureStr, tag);
            } else if (action.equals(getString (R.string.action_read_data))) {
                final String reqData = intent.getStringExtra(getString (R.string.action_param_req_data));
                handleMeasureCmd(reqData, index, tag, action, getString (R.string.action_result_resp_data));
            } else if (action.equals(ACTION_SHAKE_HAND_AFTER_CONN)) {
                handleShakeHandAfterConn(tag);
            } else if (action.equals(ACTION_UPDATE_CONFIG)) {
                handleConfig(intent.getStringExtra(getString (R.string.intent_param_friendly_name)),
                        intent.getStringExtra(getString (R.string.intent_param_log_interval)),
                        intent.getStringExtra(getString (R.string.intent_param_mea_cmd)), tag);
            } else if (action.equals(ACTION_STOP_LOG)) {
                query("stop~", "8#OK", REPLY_TICKS);
                sendResult(new Intent(action), tag, lastRcode);
            } else if (action.equals(ACTION_START_LOG)) {
                handleStartLog(tag);
            } else if (action.equals(ACTION_ERASE_FLASH)) {
                handleEraseFlash(tag);
            } else if (action.equals(ACTION_FIND_EOM)) {
                int eom = findEom();
                sendResult(new Intent(action).putExtra("com.talrobex.gpreader.extra.EOM", eom), tag, lastRcode);
            } else if (action.equals(ACTION_TRANSPARENT_MODE)) {
                handleTransparentMode(intent.getStringExtra(getString (R.string.action_param_req_data)), tag);
            } else if (action.equals(ACTION_TEST_MEA_CMD)) {
                final String cmd = intent.getStringExtra(getString (R.string.action_param_req_data));
                handleMeasureCmd(cmd, index, tag, action, "com.talrobex.gpreader.extra.DATA");
            } else if (action.equals(ACTION_MEA)) {
                handleMeasurement(tag);
            } else if (action.equals(ACTION_QUIT)) {
                handleTestCase(tag);
            } else if (action.equals(ACTION_SET_SENSOR_ADDR)) {
                handleSetSensorAddr(intent.getStringExtra(getString (R.string.action_param_req_data)), tag);
            } else if (action.equals(ACTION_DOWNLOAD)) {
                handleDownload(tag);
            } else if (action.equals(ACTION_PARSE_DATA)) {
                handleParseData(tag);
            }
        }
    }

    /**
     * Handle action Set Friendly Name in the provided background thread with the provided
     * parameters.
     */
    private void handleIntentSetFriendlyName(String name, String tag) {
        // send command to sensor to set its friendly name
        String cmd = "sfrn" + name + '~';
        // Success only requires the reply to contain this text somewhere. An exact match is not
        // required.
        String expectResp = "F#" + name;

        // initialize callback before sending command
        callback.reset ();

        // send command
        mSerialManager.startDataTransfer(cmd);

        // start timer and wait for response or timeout
        theApp.startTimeout();

        // create intent to return results
        Intent result = new Intent (getString(R.string.action_set_friendly_name));
        result.putExtra(getString (R.string.action_param_tag), tag);

        // wait for response from sensor or timeout
        int rcode;
        // Polls without sleeping. The timer is restarted on every successful send and on every
        // received chunk, so the wait counts from the last link activity.
        while (!theApp.isTimeout ()) {
            // Only the first complete line is judged. Any other line ends the command as a
            // malformed response.
            String resp = callback.getResponse ();
            if (resp != null) {
                // response received, is it expected?
                if (resp.indexOf (expectResp) >= 0)
                    rcode = COMM_SUCCESS;
                else
                    rcode = COMM_FAIL_MAL_RESP;
                result.putExtra(getString (R.string.action_result_rcode), rcode);
                sendBroadcast(result);
                return;
            }
        }

        // timeout, report timeout error
        rcode = COMM_FAIL_TIMEOUT;
        result.putExtra(getString (R.string.action_result_rcode), rcode);
        sendBroadcast(result);
    }

    /**
     * Handle action Set Interval in the provided background thread with the provided
     * parameters.
     */
    private void handleIntentSetInterval(int interval, String tag) {
        // send command to sensor to set its measurement interval
        String cmd = "sint" + interval + '~';

        callback.reset ();

        mSerialManager.startDataTransfer (cmd);

        // start timer and wait for response or timeout
        theApp.startTimeout();

        // create intent to return results
        Intent result = new Intent (getString(R.string.action_set_interval));
        result.putExtra(getString (R.string.action_param_tag), tag);

        // wait for response from sensor or timeout
        int rcode;
        while (!theApp.isTimeout ()) {
            String resp = callback.getResponse ();
            if (resp != null) {
                // response received, is it expected?
                if (resp.indexOf ("8#OK") >= 0)
                    rcode = COMM_SUCCESS;
                else
                    rcode = COMM_FAIL_MAL_RESP;
                result.putExtra(getString (R.string.action_result_rcode), rcode);
                sendBroadcast(result);
                return;
            }
        }

        // timeout, report timeout error
        rcode = COMM_FAIL_TIMEOUT;
        result.putExtra(getString (R.string.action_result_rcode), rcode);
        sendBroadcast(result);
    }

    /**
     * Handle action Set Measure String in the provided background thread with the provided
     * parameters.
     */
    private void handleIntentSetMeasureStr(String measureStr, String tag) {
        // send command to sensor to set its measure string
        String cmd = "smea" + measureStr + '~';
        String expectResp = "M#" + measureStr;

        // initialize callback before sending command
        callback.reset ();

        // send command
        mSerialManager.startDataTransfer(cmd);

        // start timer and wait for response or timeout
        theApp.startTimeout();

        // create intent to return results
        Intent result = new Intent (getString(R.string.action_set_measure_str));
        result.putExtra(getString (R.string.action_param_tag), tag);

        // wait for response from sensor or timeout
        int rcode;
        while (!theApp.isTimeout ()) {
            String resp = callback.getResponse ();
            if (resp != null) {
                // response received, is it expected?
                if (resp.indexOf (expectResp) >= 0)
                    rcode = COMM_SUCCESS;
                else
                    rcode = COMM_FAIL_MAL_RESP;
                result.putExtra(getString (R.string.action_result_rcode), rcode);
                sendBroadcast(result);
                return;
            }
        }

        // timeout, report timeout error
        rcode = COMM_FAIL_TIMEOUT;
        result.putExtra(getString (R.string.action_result_rcode), rcode);
        sendBroadcast(result);
    }

    /**
     * Sends a measurement command to a sensor and collects the resulting data.
     * @param data command data, first character is the sensor address
     * @param index sensor index
     * @param tag tag receiving the response
     * @param action action of the result broadcast
     * @param dataKey extra that carries the data in the result broadcast
     */
    private void handleMeasureCmd (String data, int index, String tag, String action, String dataKey) {
        // Create the intent to return the result
        Intent result = new Intent (action);

        // save tag and index for response routing
        result.putExtra(getString (R.string.action_param_tag), tag);
        // The index is returned so the receiver can match the result to the sensor it asked for.
        result.putExtra(getString (R.string.action_param_index), index);

        // initialize callback before sending command
        callback.reset ();

        // send command to sensor
        String cmd = "tran" + data + '~';
        // The protocol has three steps: an "8#OK" acknowledgement, a "T#" header line giving the
        // delay and point count, then data fetched with D commands.
        mSerialManager.startDataTransfer(cmd);

        // start timer and wait for response or timeout
        theApp.startTimeout();

        // wait for response from sensor or timeout
        while (!theApp.isTimeout ()) {
            String resp = callback.getResponse ();
            if (resp == null)
                continue;
            // response received, is it OK?
            if (resp.indexOf ("8#OK") >= 0) {
                // OK received, go on to next step
                break;
            } else {
                // this is not an OK response, report to caller
                int rcode = COMM_FAIL_MAL_RESP;
                result.putExtra (getString (R.string.action_result_rcode), rcode);
                sendBroadcast (result);
                return;
            }
        }

        // if timer expires, report timeout error
        if (theApp.isTimeout ()) {
            // timeout, report timeout error
            int rcode = COMM_FAIL_TIMEOUT;
            result.putExtra(getString (R.string.action_result_rcode), rcode);
            sendBroadcast(result);
            return;
        }

        // initialize callback, start timer and wait for response or timeout
        String expectedTag = "T#" + data.charAt (0);
        callback.reset ();
        theApp.startTimeout();

        // wait for TMOK response from sensor or timeout
        int ndata = 0;
        int time = 0;
        while (!theApp.isTimeout ()) {
            // wait for response from sensor or timeout
            String resp = callback.getResponse ();
            if (resp == null)
                continue;
            // response received, is it a failure response?
            if (resp.indexOf ("3#TMFail") >= 0) {
                int rcode = COMM_FAIL_NO_SENSOR;
                result.putExtra (getString (R.string.action_result_rcode), rcode);
                sendBroadcast (result);
                return;
            }
            // response received, is it expected?
            if (resp.indexOf (expectedTag) < 0) {
                int rcode = COMM_FAIL_MAL_RESP;
                result.putExtra (getString (R.string.action_result_rcode), rcode);
                sendBroadcast (result);
                return;
            }
            // Header layout after the first '#': the address, three digits of seconds, then one
            // digit for the point count. For example, "T#1" + "005" + "3" gives time 5 * 1000 =
            // 5000 ms and ndata 3. A short header or a non-digit in the seconds or the count throws
            // and is reported as malformed.
            try {
                // locate '#' in the response
                int j = resp.indexOf( '#' );
                // extract time to expected data, in milliseconds
                time = Integer.parseInt (resp.substring(j+2, j+2+3)) * 1000;
                // extract number of data points
                ndata = Integer.parseInt (resp.substring(j+2+3, j+2+3+1));
                if (ndata == 0) {
                    int rcode = COMM_FAIL_NO_DATA;
                    result.putExtra (getString (R.string.action_result_rcode), rcode);
                    sendBroadcast (result);
                    return;
                }
            } catch (Exception xc) {
                // catch exception if the response cannot be parsed
                int rcode = COMM_FAIL_MAL_RESP;
                result.putExtra (getString (R.string.action_result_rcode), rcode);
                sendBroadcast (result);
                return;
            }
            // response correct, go on
            break;
        }

        if (theApp.isTimeout ()) {
            // timeout, report timeout error
            int rcode = COMM_FAIL_TIMEOUT;
            result.putExtra(getString (R.string.action_result_rcode), rcode);
            sendBroadcast(result);
            return;
        }

        // wait for data until specified time elapses
        char sensor = data.charAt(0);
        // The wait is scaled by ten. With time 5000 the argument is 50000. Whether a line arrives
        // or the timer expires, execution goes on to retrieval, and any line read here is
        // discarded.
        theApp.startTimeout( time * 10 );
        while (!theApp.isTimeout ()) {
            String resp = callback.getResponse ();
            if (resp == null)
                continue;
            // data available, go on
            break;
        }

        // Collects the data fragments from all retrieval replies in arrival order.
        String received = "";   // received data

        // get data from Data Buffer of sensor
        char value = '0';
        while (ndata > 0) {
            // build command to retrieve data from Data Buffer
            // D0!, D1!, .... D<n>!
            String ecmd = sensor + "D" + value + '!';
            // for next retrieval if necessary
            ++value;
            callback.reset ();
            mSerialManager.startDataTransfer("tran" + ecmd + '~');
            theApp.startTimeout();

            // wait for data transferred OK response or timeout
            while (!theApp.isTimeout ()) {
                String resp = callback.getResponse ();
                if (resp == null)
                    continue;
                // response received, is it OK?
                if (resp.indexOf ("8#OK") < 0) {
                    int rcode = COMM_FAIL_MAL_RESP;
                    result.putExtra (getString (R.string.action_result_rcode), rcode);
                    sendBroadcast (result);
                    return;
                }
                // correct response, go on
                break;
            }

            // if timer expires, report timeout error
            if (theApp.isTimeout ()) {
                // timeout, report timeout error
                int rcode = COMM_FAIL_TIMEOUT;
                result.putExtra(getString (R.string.action_result_rcode), rcode);
                sendBroadcast(result);
                return;
            }

            // now wait for data
            expectedTag = "T#" + sensor;
            callback.reset ();
            theApp.startTimeout();
            while (!theApp.isTimeout ()) {
                String resp = callback.getResponse ();
                if (resp == null)
                    continue;
                // response received, is it expected?
                if (resp.indexOf (expectedTag) < 0) {
                    int rcode = COMM_FAIL_MAL_RESP;
                    result.putExtra (getString (R.string.action_result_rcode), rcode);
                    sendBroadcast (result);
                    return;
                }
                // correct response, extract data following prefix T#X
                String fragment = resp.substring (3, resp.length () - 2);
                received += fragment;
                // update number of data points expected
                // count number of data values, i.e. number of + or - signs...
                ndata -= fragment.length() - fragment.replaceAll ("[+-]", "").length();
                if (ndata <= 0) {
                    // send the resulting data to caller and exit
                    result.putExtra(getString (R.string.action_result_rcode), COMM_SUCCESS);
                    result.putExtra(dataKey, received);
                    sendBroadcast(result);
                    return;
                }
            }

            // if timer expires, report timeout error
            if (theApp.isTimeout ()) {
                // timeout, report timeout error
                int rcode = COMM_FAIL_TIMEOUT;
                result.putExtra(getString (R.string.action_result_rcode), rcode);
                sendBroadcast(result);
                return;
            }
        }
    }

    /**
     * Sends a progress message to the caller: the action it listens for, its tag in the third
     * argument, rcode success.
     */
    public void broadcastMsgIntent(String msg, String intentAction, String intentExtraName) {
        broadcastTextIntent("com.talrobex.gpreader.extra.MSG", msg, intentAction, intentExtraName);
    }

    /**
     * Sends one line of data to the caller, as broadcastMsgIntent does a message.
     */
    public void broadcastDataIntent(String data, String intentAction, String intentExtraName) {
        broadcastTextIntent("com.talrobex.gpreader.extra.DATA", data, intentAction, intentExtraName);
    }

    private void broadcastTextIntent(String extra, String text, String intentAction, String tag) {
        sendResult(new Intent(intentAction).putExtra(extra, text), tag, COMM_SUCCESS);
    }

    private void delay (long ms) {
        try {
            Thread.sleep (ms);
        } catch (InterruptedException xc) {
            xc.printStackTrace();
        }
    }

    //---------------------------------------------------------------------------
    // Handlers of SetAddrActivity's and the test cases' actions
    //---------------------------------------------------------------------------

    private static final int REPLY_TICKS = 30;      // 3 s, as theApp.startTimeout()
    private static final int ERASE_TICKS = 650;     // erasing the flash takes up to 60 s
    private static final int START_LOG_ATTEMPTS = 2; // as MainActivity: once more when no sensor answers
    private static final int QUIT_MEAS_COUNT = 3;

    /**
     * Result code of the last query or answer: COMM_SUCCESS, or why it returned null.
     */
    private int lastRcode;

    private void sendResult(Intent result, String tag, int rcode) {
        result.putExtra(getString (R.string.action_param_tag), tag);
        result.putExtra(getString (R.string.action_result_rcode), rcode);
        sendBroadcast(result);
    }

    /**
     * Sends a command to the logger; nothing while the link is down.
     */
    private void send(String cmd) {
        if (!theApp.isLoggerConnected())
            return;
        try {
            mSerialManager.startDataTransfer(cmd);
        } catch (RuntimeException e) {
            // The link dropped while sending: SerialManager has no serial device any more, and
            // the wait for the answer ends with the link.
        }
    }

    /**
     * Waits up to ticks of 100 ms for the logger's next line, returned without its CRLF; null when
     * none comes or the link drops. The battery lines (6#) the logger sends on its own are
     * skipped unless battery is set. The callback restarts theApp's timer at 3 s whenever data
     * moves, and drops data while it has run out, so the wait keeps it running until its own
     * deadline.
     */
    private String nextLine(int ticks, boolean battery) {
        long deadline = System.currentTimeMillis() + ticks * 100L;
        long left;
        while ((left = deadline - System.currentTimeMillis()) > 0 && theApp.isLoggerConnected()) {
            theApp.startTimeout((int) (left / 100) + 1);
            String resp = callback.getResponse();
            if (resp != null && (battery || !resp.startsWith("6#")))
                return resp.replaceAll("\\r?\\n$", "");
        }
        return null;
    }

    /**
     * The text after prefix of the logger's next line; null when the line is missing (timeout),
     * reports no sensor (3#) or is anything else. lastRcode tells which.
     */
    private String answer(String prefix, int ticks) {
        String line = nextLine(ticks, false);
        if (line == null)
            lastRcode = COMM_FAIL_TIMEOUT;
        else if (line.startsWith(prefix))
            lastRcode = COMM_SUCCESS;
        else if (line.startsWith("3#"))
            lastRcode = COMM_FAIL_NO_SENSOR;
        else
            lastRcode = COMM_FAIL_MAL_RESP;
        return lastRcode == COMM_SUCCESS ? line.substring(prefix.length()) : null;
    }

    /**
     * Sends cmd and returns its answer (see answer).
     */
    private String query(String cmd, String prefix, int ticks) {
        callback.reset();
        send(cmd);
        return answer(prefix, ticks);
    }

    /**
     * One SDI-12 command through the logger (tran, 8#OK, then T#): the sensor's reply, or null
     * with lastRcode.
     */
    private String sdi12(String cmd) {
        if (query("tran" + cmd + '~', "8#OK", REPLY_TICKS) == null)
            return null;
        return answer("T#", REPLY_TICKS);
    }

    /**
     * find~: the number of bytes logged, or -1 with lastRcode.
     */
    private int findEom() {
        String hex = query("find~", "7#", REPLY_TICKS);
        try {
            return hex == null ? -1 : Integer.parseInt(hex.trim(), 16);
        } catch (NumberFormatException xc) {
            lastRcode = COMM_FAIL_MAL_RESP;
            return -1;
        }
    }

    private void handleShakeHandAfterConn(String tag) {
        Intent result = new Intent(ACTION_SHAKE_HAND_AFTER_CONN);
        sendResult(result, tag, shakeHand(result));
    }

    /**
     * Loads the logger's configuration into theApp and puts EOM in result; returns the result
     * code. Below 1.4 the logger has no friendly name, measurement commands or transparent mode.
     */
    private int shakeHand(Intent result) {
        boolean v14 = theApp.getSoftwareVersion() >= 14;
        String name = v14 ? query("gfrn~", "F#", REPLY_TICKS) : "";
        if (name == null) return lastRcode;
        String interval = query("gint~", "2#", REPLY_TICKS);
        if (interval == null) return lastRcode;
        String cmds = v14 ? query("gmea~", "M#", REPLY_TICKS) : "";
        if (cmds == null) return lastRcode;
        int eom = findEom();
        if (eom < 0) return lastRcode;
        theApp.setFriendlyName(name);
        // gint answers with what sint took: SamplingConfig's serialisation
        theApp.getSamplingConfig().serializeFromString(interval.trim());
        theApp.setStrCmdList(cmds);
        result.putExtra("com.talrobex.gpreader.extra.EOM", eom);
        SensorManager sensors = theApp.getSensorManager();
        sensors.clearSensors();
        if (v14) {
            for (char addr : SensorManager.parseMeaCmds(cmds)) {
                String id = sdi12(addr + "I!");
                if (id == null || id.isEmpty()) return id == null ? lastRcode : COMM_FAIL_MAL_RESP;
                sensors.profileSensorForMeasurement(id);
            }
        }
        return COMM_SUCCESS;
    }

    private void handleConfig(String name, String samplingConfig, String meaCmds, String tag) {
        if ((name == null || query("sfrn" + name + '~', "F#" + name, REPLY_TICKS) != null)
                && (meaCmds == null || query("smea" + meaCmds + '~', "M#" + meaCmds, REPLY_TICKS) != null))
            query("sint" + samplingConfig + '~', "8#OK", REPLY_TICKS);
        sendResult(new Intent(ACTION_UPDATE_CONFIG), tag, lastRcode);
    }

    /**
     * start<YYMMDD>01<hhmmss>~ with the phone's time, as MainActivity.startLogging; the logger
     * erases its flash first, and answers 3# when a sensor is missing.
     */
    private void handleStartLog(String tag) {
        for (int attempt = 1; attempt <= START_LOG_ATTEMPTS; attempt++) {
            broadcastMsgIntent(attempt == 1 ? "Erasing logger's flash ..."
                    : "No sensor detected. Trying logger launch again...", ACTION_START_LOG, tag);
            String time = new SimpleDateFormat("yyMMdd'01'HHmmss", Locale.US).format(new Date());
            if (query("start" + time + '~', "5#", ERASE_TICKS) != null || lastRcode != COMM_FAIL_NO_SENSOR)
                break;
        }
        sendResult(new Intent(ACTION_START_LOG), tag, lastRcode);
    }

    /**
     * erase~, then stop~ and find~ as MainActivity does after erasing.
     */
    private void handleEraseFlash(String tag) {
        Intent result = new Intent(ACTION_ERASE_FLASH);
        if (query("erase~", "8#", ERASE_TICKS) != null && query("stop~", "8#OK", REPLY_TICKS) != null) {
            int eom = findEom();
            if (eom >= 0) result.putExtra("com.talrobex.gpreader.extra.EOM", eom);
        }
        sendResult(result, tag, lastRcode);
    }

    private void handleTransparentMode(String cmd, String tag) {
        String reply = sdi12(cmd);
        if (reply != null)
            broadcastDataIntent(reply, ACTION_TRANSPARENT_MODE, tag);
        sendResult(new Intent(ACTION_TRANSPARENT_MODE), tag, lastRcode);
    }

    /**
     * meas~: the logger answers each measurement command with "aMn!atttn" (or 3#TMFail when no
     * sensor answers), its data "aD0!<values>" after ttt seconds, then its battery line 6#<mV>;
     * below 1.4 only the logged sensor's commands, after its ID "aI!<id>" ("?!" when it has none).
     */
    private void handleMeasurement(String tag) {
        boolean v14 = theApp.getSoftwareVersion() >= 14;
        Intent below14 = new Intent(ACTION_MEA);
        char addr = '0';
        int idx = 0;
        int ticks = REPLY_TICKS;
        boolean answered = false;
        callback.reset();
        send("meas~");
        String line;
        while ((line = nextLine(ticks, true)) != null) {
            ticks = REPLY_TICKS;
            if (line.matches("6#\\d+")) {
                // one that comes before any answer was sent on the logger's own after connecting
                if (!answered) continue;
                // as MainActivity shows it
                double volts = 0.3 + Integer.parseInt(line.substring(2)) / 1000.0;
                if (v14) {
                    sendResult(new Intent(ACTION_MEA).putExtra("com.talrobex.gpreader.extra.BAT_VOLTAGE", volts), tag, COMM_SUCCESS);
                } else {
                    below14.putExtra("com.talrobex.gpreader.extra.BAT_LEVEL", batteryLevel(volts));
                    sendResult(below14, tag, below14.hasExtra("com.talrobex.gpreader.extra.M0_DATA") ? COMM_SUCCESS : COMM_FAIL_NO_DATA);
                }
                return;
            }
            answered = true;
            if (line.startsWith("3#") || line.equals("?!")) {
                if (!v14) break;
                sendResult(new Intent(ACTION_MEA), tag, COMM_FAIL_NO_SENSOR);
            } else if (line.matches(".I!.+")) {
                below14.putExtra("com.talrobex.gpreader.extra.SENSOR_ID", line.substring(3));
            } else if (line.matches(".M\\d?!.\\d{4}")) {
                int at = line.indexOf('!');
                addr = line.charAt(0);
                idx = at == 2 ? 0 : line.charAt(2) - '0';
                ticks = Integer.parseInt(line.substring(at + 2, at + 5)) * 10 + REPLY_TICKS;
                if (v14 && line.charAt(at + 5) == '0')
                    sendResult(reading(addr, idx, ""), tag, COMM_FAIL_NO_DATA);
            } else if (line.matches(".D0!.*")) {
                if (v14)
                    sendResult(reading(addr, idx, line.substring(4)), tag, COMM_SUCCESS);
                else
                    below14.putExtra(idx == 0 ? "com.talrobex.gpreader.extra.M0_DATA" : "com.talrobex.gpreader.extra.M1_DATA", line.substring(4));
            }
        }
        sendResult(v14 ? new Intent(ACTION_MEA) : below14, tag, line == null ? COMM_FAIL_TIMEOUT : COMM_FAIL_NO_SENSOR);
    }

    private Intent reading(char addr, int idx, String data) {
        return new Intent(ACTION_MEA)
                .putExtra("com.talrobex.gpreader.extra.SENSOR_ADDR", addr)
                .putExtra("com.talrobex.gpreader.extra.MEA_IDX", idx)
                .putExtra("com.talrobex.gpreader.extra.DATA", data);
    }

    /**
     * Percent of the battery's useful range, taken as 3.0 V (empty) to 3.6 V (full).
     */
    private static int batteryLevel(double volts) {
        return (int) Math.round(Math.max(0, Math.min(100, (volts - 3.0) / 0.6 * 100)));
    }

    /**
     * Several meas~ in a row make firmware 2.0 quit to its interactive state; QUIT once the
     * logger falls silent.
     */
    private void handleTestCase(String tag) {
        callback.reset();
        for (int i = 0; i < QUIT_MEAS_COUNT; i++) {
            send("meas~");
            delay(200);
        }
        while (nextLine(REPLY_TICKS, true) != null)
            ;
        sendResult(new Intent(ACTION_QUIT), tag, COMM_SUCCESS);
    }

    /**
     * cmd is "aAb!"; the sensor answers with its new address.
     */
    private void handleSetSensorAddr(String cmd, String tag) {
        Intent result = new Intent(ACTION_SET_SENSOR_ADDR);
        String reply = sdi12(cmd);
        if (reply != null) {
            if (reply.isEmpty())
                lastRcode = COMM_FAIL_MAL_RESP;
            else
                result.putExtra("com.talrobex.gpreader.extra.SENSOR_ADDR", reply.charAt(0));
        }
        sendResult(result, tag, lastRcode);
    }

    /**
     * Stops the logger, reads its end of memory (find~ -> 7#<hex>) and then every 128-byte block
     * (read<hex6>~ -> 9#<block>) into the raw file that DownloadFileHelper names from the first
     * block; when that file already holds whole blocks, the download resumes after them. Progress
     * and messages go out with rcode 0, then a final broadcast with neither. A link that drops
     * ends the download without a further broadcast.
     */
    private void handleDownload(String tag) {
        int total;
        if (query("stop~", "8#", REPLY_TICKS) == null || (total = findEom()) < 0) {
            dlFailed(tag);
            return;
        }
        if (total == 0) {
            broadcastMsgIntent("Nothing to download.", ACTION_DOWNLOAD, tag);
            sendResult(new Intent(ACTION_DOWNLOAD), tag, COMM_FAIL_NO_DATA);
            return;
        }
        broadcastMsgIntent(total + " bytes to download.", ACTION_DOWNLOAD, tag);
        DownloadFileHelper fileHelper = DownloadFileHelper.getInstance();
        String name = null;
        for (int offset = 0; offset < total; ) {
            String block = query(String.format("read%06X~", offset), "9#", REPLY_TICKS);
            if (block == null) {
                dlFailed(tag);
                return;
            }
            if (name == null) {
                name = DownloadFileHelper.parseDataLoggerNameFromFirstBlock(block);
            }
            int next = fileHelper.saveBlock(block, offset, name);
            if (next < 0) {
                sendResult(new Intent(ACTION_DOWNLOAD), tag, COMM_FAIL_UNKNOWN);
                return;
            }
            if (offset == 0 && next > DownloadFileHelper.DL_BLOCK_SIZE)
                broadcastMsgIntent("Resuming the download after " + next + " bytes.", ACTION_DOWNLOAD, tag);
            offset = next;
            sendResult(new Intent(ACTION_DOWNLOAD)
                    .putExtra("com.talrobex.gpreader.extra.PROGRESS_A", Math.min(offset, total))
                    .putExtra("com.talrobex.gpreader.extra.PROGRESS_B", total), tag, COMM_SUCCESS);
        }
        broadcastMsgIntent("Downloaded to Documents/GPReader/" + fileHelper.getRawFileInfo().fn, ACTION_DOWNLOAD, tag);
        sendResult(new Intent(ACTION_DOWNLOAD), tag, COMM_SUCCESS);
    }

    /** A request failed: its result code is reported, a dropped link ends the download quietly. */
    private void dlFailed(String tag) {
        if (theApp.isLoggerConnected())
            sendResult(new Intent(ACTION_DOWNLOAD), tag, lastRcode);
    }

    /**
     * Parses DownloadFileHelper's raw file by the version in its name, with the separator, file
     * extension and temperature unit in "GPReaderPrefs" and the locale's decimal mark. The parser
     * broadcasts MSG and DATA lines and renames the raw file; then the result code goes out.
     */
    private void handleParseData(String tag) {
        DownloadFileHelper fileHelper = DownloadFileHelper.getInstance();
        int rcode = COMM_SUCCESS;
        try {
            if (!fileHelper.hasRawFile())
                fileHelper.scan();
            if (!fileHelper.hasRawFile()) {
                broadcastMsgIntent("No raw data file to parse.", ACTION_PARSE_DATA, tag);
                sendResult(new Intent(ACTION_PARSE_DATA), tag, COMM_FAIL_NO_DATA);
                return;
            }
            SharedPreferences prefs = getSharedPreferences("GPReaderPrefs", MODE_PRIVATE);
            String separator = prefs.getString("data_separator", ",");
            String ext = prefs.getString("download_file_ext", ".txt");
            boolean dataOnF = prefs.getInt("tempUnit", 1) == 0;
            char decChar = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            DownloadFileHelper.RawFileInfo raw = fileHelper.getRawFileInfo();
            DownloadDataParser parser = DownloadDataParser.getInstance();
            if (raw.swVer <= 12)
                parser.dlParseDataV12(this, raw.fn, separator, decChar, dataOnF, ext, ACTION_PARSE_DATA, tag);
            else if (raw.swVer == 13)
                parser.dlParseDataV13(this, raw.fn, separator, decChar, dataOnF, ext, ACTION_PARSE_DATA, tag);
            else if (raw.swVer < 30)
                parser.dlParseDataV14(this, raw.fn, separator, decChar, dataOnF, ext, ACTION_PARSE_DATA, tag);
            else
                parser.dlParseDataV30(this, raw.fn, separator, decChar, dataOnF, ext, ACTION_PARSE_DATA, tag);
            // The parser has renamed the raw file, so the selection is looked up again.
            fileHelper.scan();
        } catch (RuntimeException e) {
            rcode = COMM_FAIL_UNKNOWN;
        }
        sendResult(new Intent(ACTION_PARSE_DATA), tag, rcode);
    }


    //---------------------------------------------------------------------------
    // Serial Communications Callback Routine
    //---------------------------------------------------------------------------
    public class SerialCallback implements
            SerialManagerUiCallback,
            VirtualSerialPortDeviceCallback,
            IBleBaseActivityUiCallback {

        private MyApplication theApp;
        /**
         * Holds received text that has not been consumed yet. A response is one line ending in
         * '\n'. The main thread appends to it and the service's thread takes lines from it, so
         * both go through synchronized methods.
         */
        private String receiveBuffer = "";

        public SerialCallback () {
            theApp = MyApplication.getInstance();
        }

        /**
         * Discards partial and unread lines so that leftovers from an earlier command cannot be
         * taken as this command's reply.
         */
        public synchronized void reset () {
            receiveBuffer = "";
        }

        /**
         * Returns null until a full line is present. The returned line keeps its '\n' and is
         * removed from the buffer.
         */
        public synchronized String getResponse () {
            String s = null;
            int i = receiveBuffer.indexOf('\n');
            if (i >= 0) {
                // extract response including newline
                s = receiveBuffer.substring (0, i + 1);
                // remove it from the receive buffer
                receiveBuffer = receiveBuffer.substring (i + 1);
            }
            return s;
        }

        @Override
        public void setConsoleText(String text) {
        }

        @Override
        public void onUiConnected() {
        }

        @Override
        public void onUiConnecting() {
        }

        @Override
        public void onUiDisconnecting() {
        }

        @Override
        public void onUiDisconnected(int currentState) {
        }

        @Override
        public void onUiVspServiceFound(boolean isFound) {
        }

        @Override
        public void onUiUploaded() {
        }

        @Override
        public void onUiBatteryRead(int value) {
        }

        @Override
        public void onUiBatteryLevel(int value) {
        }

        @Override
        public void onUiSendDataSuccess(String writeString) {
            Log.d (TAG, "sent: " + writeString);
            // update the timer
            theApp.startTimeout();
        }

        @Override
        public synchronized void onUiReceiveData(String recvString) {
            Log.d (TAG, "received: " + recvString);
            // if we have a timeout, do not process new data
            if (theApp.isTimeout ()) {
                Log.d (TAG, "timeout ");
                return;
            }
            // characters received, store them
            receiveBuffer += recvString;
            // Each chunk extends the timer, so a long reply arriving in pieces does not expire
            // mid-line while the pieces keep coming.
            theApp.startTimeout();
        }

        @Override
        public void onUiReadRemoteRssi(int rssi) {
        }

        @Override
        public void onUiDidReadSerialNumber(String sn) {
        }

        @Override
        public void onUiDidReadHardwareVersion(String hw) {
        }

        @Override
        public void onUiDidReadSoftwareVersion(String sw) {
        }
    }   // end of SerialCallback class
}
