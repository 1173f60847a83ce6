/*
 * Drives CommService actions against a logger loaded from a firmware config file, through a Host
 * that pumps the app's main loop. Each action starts through its static CommService.startAction
 * helper. Its replies come back as broadcasts whose action is A plus the action name and whose tag
 * extra is TAG, and call pumps until the last one meets the test's predicate. Firmware 1.2 and 1.4
 * are reached by a LoggerPhone connection, firmware 3.0 through the in-app test screen. The
 * asserts check both the broadcast extras and what the logger object holds afterwards.
 */
package com.talrobex.gpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.misc.SamplingConfig;
import com.talrobex.gpreader.unittest.UTMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubs.Host;
import stubs.LoggerStandIn;

/**
 * The actions of SetAddrActivity and the in-app test cases, run as the app runs them: the service
 * started by an intent, the stand-in logger answering, the replies read from the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class CommServiceActionsTest {
    /**
     * Action names and extra keys share these prefixes; for example, A + "MEA" is the measurement
     * reply action and X + "EOM" is the end-of-memory extra.
     */
    private static final String A = "com.talrobex.gpreader.action.", X = "com.talrobex.gpreader.extra.";
    /**
     * Passed with every action and echoed back in the tag extra; call keeps only broadcasts that
     * carry it.
     */
    private static final String TAG = "UTCase_Test";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;
    private LoggerStandIn logger;

    private MyApplication theApp() {
        return MyApplication.getInstance();
    }

    /**
     * Builds a fresh phone in a new temporary folder with the named logger config and connects it.
     * host and logger must be set this way before call, because call pumps host.
     */
    private void connect(String config) throws Exception {
        LoggerPhone p = new LoggerPhone(storage.newFolder(), new File("stubs/loggers/" + config));
        logger = p.logger;
        host = p.host;
        p.connect();
    }

    /** Starts an action and pumps until the broadcast that last accepts; returns every broadcast with the tag. */
    private List<Intent> call(String action, Predicate<Intent> last, Runnable start) {
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TAG.equals(intent.getStringExtra(app.getString(R.string.action_param_tag)))) got.add(intent);
            }
        };
        // Registered before start runs, so a broadcast sent straight away is not missed.
        app.registerReceiver(receiver, new IntentFilter(A + action));
        start.run();
        // A 30 s wall-clock limit. Each round pumps the host for 50 ms, and the action's work and
        // its broadcasts run inside those pumps.
        long end = System.currentTimeMillis() + 30000;
        while (got.isEmpty() || !last.test(got.get(got.size() - 1))) {
            // Fails the test instead of looping forever when the final broadcast never comes.
            assertTrue("no final " + action + " broadcast", System.currentTimeMillis() < end);
            host.pump(50);
        }
        // Unregistered so that a later call of the same action does not also fill this list.
        app.unregisterReceiver(receiver);
        return got;
    }

    /** For actions with one broadcast. */
    private Intent call(String action, Runnable start) {
        // A predicate that accepts anything stops after the first pump that delivers a broadcast;
        // the size check fails if that pump brought more than one.
        List<Intent> got = call(action, i -> true, start);
        assertEquals(1, got.size());
        return got.get(0);
    }

    private int rc(Intent i) {
        // -100 marks a broadcast that has no result code.
        return i.getIntExtra(app.getString(R.string.action_result_rcode), -100);
    }

    /** TRANSPARENT_MODE: the DATA lines, then the final rcode. */
    private List<String> transparent(String cmd) {
        List<String> out = new ArrayList<>();
        // Stops at the first broadcast without DATA, which is the final one. For example, "?!"
        // gives the DATA line "0" and then rc 0, so the result is ["0", "rc 0"].
        for (Intent i : call("TRANSPARENT_MODE", i -> !i.hasExtra(X + "DATA"),
                () -> CommService.startActionTransparentMode(app, TAG, cmd))) {
            out.add(i.hasExtra(X + "DATA") ? i.getStringExtra(X + "DATA") : "rc " + rc(i));
        }
        return out;
    }

    private Intent shakeHand() {
        return call("SHAKE_HAND_AFTER_CONN", () -> CommService.startActionShakeHandAfterConn(app, TAG));
    }

    @Test
    public void below14HandshakeReadsIntervalAndMeasurementComesInOneBroadcast() throws Exception {
        connect("fw12.cfg");
        Intent hs = shakeHand();
        assertEquals(0, rc(hs));
        // The handshake reports the end of memory as the logger's stored byte count.
        assertEquals(logger.memoryBytes(), hs.getIntExtra(X + "EOM", -1));
        assertEquals(60, theApp().getSamplingConfig().getInterval());
        // At firmware 1.2 the handshake leaves the name and the command list empty.
        assertEquals("", theApp().getFriendlyName());
        assertEquals("", theApp().getStrCmdList());

        Intent mea = call("MEA", () -> CommService.startActionMeasurement(app, TAG));
        assertEquals(0, rc(mea));
        assertEquals("013ESIENVIRGPLPT 100", mea.getStringExtra(X + "SENSOR_ID"));
        assertEquals("+25.5+26.1+27.0+28.0+29.0+30.0", mea.getStringExtra(X + "M0_DATA"));
        assertEquals("+20.1+19.8+19.5", mea.getStringExtra(X + "M1_DATA"));
        assertEquals(100, mea.getIntExtra(X + "BAT_LEVEL", -100));  // 3350 mV: 3.65 V
    }

    @Test
    public void v14HandshakeConfigAndLogging() throws Exception {
        connect("fw14.cfg");
        Intent hs = shakeHand();
        assertEquals(0, rc(hs));
        assertEquals(logger.memoryBytes(), hs.getIntExtra(X + "EOM", -1));
        assertEquals("Site14", theApp().getFriendlyName());
        assertEquals("0M!0M1!1M!", theApp().getStrCmdList());
        assertEquals(SamplingConfig.SamplingType.FIXED, theApp().getSamplingConfig().getType());
        assertEquals(60, theApp().getSamplingConfig().getInterval());
        assertEquals(logger.sensorId('0'), theApp().getSensorManager().findSensorByAddr('0').getIdStr());
        assertEquals(logger.sensorId('1'), theApp().getSensorManager().findSensorByAddr('1').getIdStr());

        SamplingConfig variable = new SamplingConfig();
        variable.setType(SamplingConfig.SamplingType.VARIABLE);
        variable.setInterval(30);
        variable.setDailyActivateTime(16 * 60);
        variable.setThresholdTemperature(-10.0f);
        // The logger stores the interval, the threshold in tenths and the daily time in minutes:
        // 30, -10.0 × 10 = -100 and 16 × 60 = 960 give "30 -100 960".
        assertEquals(0, rc(call("UPDATE_CONFIG", () -> CommService.startActionConfig(app, TAG, "Field7", variable, "0M!1M!"))));
        assertEquals("Field7", logger.friendlyName());
        assertEquals("30 -100 960", logger.interval());
        assertEquals("0M!1M!", logger.measureCommands());
        // null name and commands stay as they are
        assertEquals(0, rc(call("UPDATE_CONFIG", () -> CommService.startActionConfig(app, TAG, null, variable, null))));
        assertEquals("Field7", logger.friendlyName());
        assertEquals(0, rc(shakeHand()));
        // The new handshake reads back the variable config written above.
        assertTrue(variable.isEqual(theApp().getSamplingConfig()));
        assertEquals("0M!1M!", theApp().getStrCmdList());

        assertEquals(0, rc(call("STOP_LOG", () -> CommService.startActionStopLog(app, TAG))));
        assertFalse(logger.logging());
        Intent eom = call("FIND_EOM", () -> CommService.startActionFindEOM(app, TAG));
        assertEquals(logger.memoryBytes(), eom.getIntExtra(X + "EOM", -1));
        Intent erased = call("ERASE_FLASH", () -> CommService.startActionEraseFlash(app, TAG));
        assertEquals(0, rc(erased));
        // After an erase, the reported end of memory is 0.
        assertEquals(0, erased.getIntExtra(X + "EOM", -1));
        assertEquals(0, logger.memoryBytes());

        // START_LOG first sends a progress MSG, so the predicate waits for the broadcast without
        // MSG.
        List<Intent> start = call("START_LOG", i -> !i.hasExtra(X + "MSG"), () -> CommService.startActionStartLog(app, TAG));
        assertEquals(2, start.size());
        assertEquals("Erasing logger's flash ...", start.get(0).getStringExtra(X + "MSG"));
        assertEquals(0, rc(start.get(1)));
        assertTrue(logger.logging());
        assertTrue(logger.memoryBytes() > 0);
    }

    @Test
    public void v14Sdi12ActionsAndMeasurement() throws Exception {
        connect("fw14.cfg");
        assertEquals(List.of("0", "rc 0"), transparent("?!"));
        assertEquals(List.of("113ESIENVIRGPPRO 010SN000111", "rc 0"), transparent("1I!"));

        Intent test = call("TEST_MEA_CMD", () -> CommService.startActionTestMeaCmd(app, TAG, "0M1!", 0));
        assertEquals(0, rc(test));
        assertEquals("+20.10+20.20+20.30+20.40", test.getStringExtra(X + "DATA"));

        assertEquals(0, rc(shakeHand()));
        // At firmware 1.4, MEA sends one broadcast per command in the list and then one with the
        // battery voltage, which ends the wait; "0M!0M1!1M!" gives three plus one.
        List<Intent> mea = call("MEA", i -> i.hasExtra(X + "BAT_VOLTAGE"), () -> CommService.startActionMeasurement(app, TAG));
        assertEquals(4, mea.size());
        String[] expected = {"0 0 +25.50+26.10+27.00+28.00+29.00+30.00", "0 1 +20.10+20.20+20.30+20.40", "1 0 +30.1+0.25+21.3+0"};
        for (int i = 0; i < 3; i++) {
            Intent r = mea.get(i);
            assertEquals(0, rc(r));
            // MEA_IDX tells apart two commands on the same address: 0M! is index 0 and 0M1! is
            // index 1.
            assertEquals(expected[i], r.getCharExtra(X + "SENSOR_ADDR", '?') + " " + r.getIntExtra(X + "MEA_IDX", -1)
                    + " " + r.getStringExtra(X + "DATA"));
            assertNotNull(theApp().getSensorManager().findSensorByAddr(r.getCharExtra(X + "SENSOR_ADDR", '?')));
        }
        // Here the battery comes as a voltage in volts, where firmware 1.2 sends BAT_LEVEL
        // instead.
        assertEquals(3.6, mea.get(3).getDoubleExtra(X + "BAT_VOLTAGE", -100), 1e-9);
    }

    @Test
    public void errorPathsNoSensorAndNoReply() throws Exception {
        connect("fw14.cfg");
        // No sensor answers at address 5, so only the final broadcast arrives, with no DATA line.
        assertEquals(List.of("rc " + CommService.COMM_FAIL_NO_SENSOR), transparent("5I!"));

        // a measurement command for an address without sensor
        SamplingConfig cfg = theApp().getSamplingConfig();
        assertEquals(0, rc(call("UPDATE_CONFIG", () -> CommService.startActionConfig(app, TAG, null, cfg, "0M!5M!"))));
        // The handshake now fails, because 5M! names an address without a sensor.
        assertEquals(CommService.COMM_FAIL_NO_SENSOR, rc(shakeHand()));
        List<Intent> mea = call("MEA", i -> i.hasExtra(X + "BAT_VOLTAGE"), () -> CommService.startActionMeasurement(app, TAG));
        // The last broadcast is the battery one, so the one before it belongs to 5M!.
        assertEquals(CommService.COMM_FAIL_NO_SENSOR, rc(mea.get(mea.size() - 2)));
        List<Intent> start = call("START_LOG", i -> !i.hasExtra(X + "MSG"), () -> CommService.startActionStartLog(app, TAG));
        assertEquals(3, start.size());   // two attempts, as MainActivity makes
        assertEquals(CommService.COMM_FAIL_NO_SENSOR, rc(start.get(2)));

        // From here on the logger answers nothing, so each action ends with the timeout code.
        logger.hang();
        Intent eom = call("FIND_EOM", () -> CommService.startActionFindEOM(app, TAG));
        assertEquals(CommService.COMM_FAIL_TIMEOUT, rc(eom));
        assertEquals(CommService.COMM_FAIL_TIMEOUT, rc(shakeHand()));
    }

    /** The one test of the NUS link (3.0): MainActivity knows firmware up to 1.4, so the test screen connects. */
    @Test
    public void v30FriendlyNameAndLongCommandsOverNus() throws Exception {
        LoggerPhone.newProcess();
        logger = LoggerStandIn.load(new File("stubs/loggers/fw30.cfg"));
        // The Host is built by hand instead of through connect, because this test starts
        // UTMainActivity itself.
        host = new Host(storage.newFolder(), logger, System.out);
        host.start(UTMainActivity.class, new Intent(app, UTMainActivity.class));
        for (int row : new int[] {7, 10}) {                  // Set Friendly Name (BLE name), Set Long Mea Cmd String
            host.tap("ut_list_item_run", row);               // each writes its long value, reads it back, restores
            String prefix = "ut_list[" + row + "]";
            long end = System.currentTimeMillis() + 60000;
            // Polls the screen lines for this row's Passed or Failed result, pumping 100 ms per
            // round for up to 60 s.
            while (host.snapshot().stream().noneMatch(l -> l.startsWith(prefix) && (l.endsWith("Passed") || l.endsWith("Failed")))
                    && System.currentTimeMillis() < end) host.pump(100);
            // The screen text is the failure message, so a failing run shows what the screen held.
            assertTrue(host.screenText(), host.snapshot().stream().anyMatch(l -> l.startsWith(prefix) && l.endsWith("Passed")));
        }
        assertEquals("Site30", logger.friendlyName());       // each case puts the original back
        assertEquals("0M!0M1!1M!", logger.measureCommands());
    }
}
