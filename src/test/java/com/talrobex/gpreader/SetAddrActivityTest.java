/*
 * Drives SetAddrActivity over a connected firmware 1.4 logger. First it asks to move an address
 * with no sensor behind it, and checks the error dialog, the discard prompt on Back and a
 * cancelled result. It then moves the sensor at '1' to 'B' and checks the result, the logger's
 * sensor table and that MainActivity can still send SDI-12 commands. Screen actions go through
 * Host, and each is followed by pump so that the app's main looper and BLE work run.
 */
package com.talrobex.gpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SetAddrActivityTest {
    /**
     * Name of the char extra that carries the current address into SetAddrActivity and the new
     * address back in its result.
     */
    private static final String SENSOR_ADDR = "com.talrobex.gpreader.extra.SENSOR_ADDR";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Once a screen is open, Host.start launches through that screen's startActivity, so the tests
     * read the result from the activity's shadow rather than from a delivered callback.
     */
    private static Activity open(Host host, char addr) {
        return host.start(SetAddrActivity.class, new Intent(RuntimeEnvironment.getApplication(), SetAddrActivity.class)
                .putExtra(SENSOR_ADDR, addr));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void setsTheSensorAddressThenMainActivityAnswersAgain() throws Exception {
        LoggerPhone p = new LoggerPhone(storage.getRoot(), new File("stubs/loggers/fw14.cfg"));
        Host host = p.host;
        p.connect();

        // no sensor at '5': the error dialog; Back after a change asks first
        Activity set = open(host, '5');
        // The drag ends at exactly 64 degrees, in steps of 0, 10, ..., 60, 64. The seek bar turns
        // that angle into round(64 × 62 / 360) = 11.
        host.drag("pickerB", 64);                                   // index 11 of 62: 'B'
        assertEquals("B", text(set, R.id.new_addr));
        host.tap("btn_set_addr_ok");
        host.pump(1500);
        assertTrue(host.screenText(), host.screenText().contains("Communication Error! Setting sensor address fails."));
        host.press("OK");
        host.pump(300);
        host.back();
        host.pump(300);
        assertTrue(host.screenText(), host.screenText().contains("Discard the changes?"));
        host.press("Confirm");
        host.pump(300);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(set).getResultCode());
        assertEquals(MainActivity.class, host.top().getClass());

        // the GP PRO at '1' becomes 'B'
        set = open(host, '1');
        assertEquals("1", text(set, R.id.cur_addr));
        host.drag("pickerB", 64);
        host.tap("btn_set_addr_ok");
        host.pump(1500);
        assertEquals(host.screenText(), MainActivity.class, host.top().getClass());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals('B', shadowOf(set).getResultIntent().getCharExtra(SENSOR_ADDR, '?'));
        // After the change the logger answers under 'B' with an ID whose first character is the
        // new address, and nothing is left at '1'.
        assertEquals("B13ESIENVIRGPPRO 010SN000111", p.logger.sensorId('B'));
        assertNull(p.logger.sensorId('1'));

        // MainActivity still has the link and answers an SDI-12 command
        host.hold("Measure");
        host.type("BI!");
        host.press("Send");
        p.waitForConsole("BI!B13ESIENVIRGPPRO 010SN000111", 6000);
    }
}
