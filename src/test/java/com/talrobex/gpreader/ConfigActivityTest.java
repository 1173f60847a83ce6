/*
 * Tests ConfigActivity, opened from MainActivity on a firmware 1.4 logger config. It covers
 * editing the measure-command rows, running the sensor test, writing name, interval and commands
 * with Update, and leaving with unsaved changes. openConfig connects a new phone and taps
 * Config..., and each test then works the screen through the Host. Results are checked both in the
 * views and in what the logger object stores.
 */
package com.talrobex.gpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.Host;
import stubs.LoggerStandIn;

/** ConfigActivity from MainActivity's Config button at firmware 1.4, on the stand-in logger. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LoggerStandIn logger;

    /**
     * Waits 1500 ms for the config to be read and the screen to open, then requires ConfigActivity
     * to be on top.
     */
    private Host openConfig(File config) throws Exception {
        LoggerPhone p = new LoggerPhone(tmp.newFolder("phone"), config);
        logger = p.logger;
        Host host = p.host;
        p.connect();
        host.tap("Config...");
        host.pump(1500);
        assertTrue(host.top() instanceof ConfigActivity);
        return host;
    }

    private static TextView result(Host host, int row) {
        ListView list = host.top().findViewById(R.id.list_mea_cmd);
        // getChildAt counts visible children, so row equals the list position only while the list
        // shows its first item at the top.
        return list.getChildAt(row).findViewById(R.id.list_item_cfg_result);
    }

    @Test
    public void testSensorsOverTwoRowsOneWithoutSensor() throws Exception {
        Host host = openConfig(new File("stubs/loggers/fw14.cfg"));       // rows 0M! 0M1! 1M!
        ListView list = host.top().findViewById(R.id.list_mea_cmd);
        host.tap("item_layout", 1);                                         // select 0M1!, remove it
        host.tap("delSensor");
        // The button is disabled at the moment of the tap, before the list redraws.
        assertFalse(host.top().findViewById(R.id.delSensor).isEnabled());  // no second removal before the redraw
        host.pump(300);
        host.select("list_item_cfg_spinner_addr", 2, 1);                    // 1M! -> 2M!, no sensor at 2
        host.pump(300);
        // The adapter's data is the rows joined in order: 0M! kept, 0M1! removed, and 1M! changed
        // to 2M!.
        assertEquals("0M!2M!", ((MyListViewAdapter) list.getAdapter()).getData());

        // Covering the screen and returning to it must keep the edited rows.
        host.start(AboutActivity.class, new Intent(host.top(), AboutActivity.class));  // covered, then back
        host.back();
        host.pump(300);
        host.tap("Test");
        assertTrue(host.screenText(), host.waitFor("Sensor test finished.", 20000));
        host.press("OK");
        host.pump(300);
        // A row that got a reply shows the data in green; a row whose address has no sensor shows
        // a red message.
        assertEquals("+25.50+26.10+27.00+28.00+29.00+30.00", result(host, 0).getText().toString());
        assertEquals(Color.parseColor("#43A100"), result(host, 0).getCurrentTextColor());
        assertEquals("Missing sensor!", result(host, 1).getText().toString());
        assertEquals(Color.RED, result(host, 1).getCurrentTextColor());

        // Held before Back, so its result code can still be read after the activity finishes.
        Activity config = host.top();                                       // unsaved rows: Back asks
        host.back();
        host.pump(300);
        assertTrue(host.screenText(), host.screenText().contains("Discard the changes?"));
        host.press("Confirm");
        host.pump(500);
        // Discarding returns RESULT_CANCELED and leaves the logger's commands as they were.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertEquals("0M!0M1!1M!", logger.measureCommands());
    }

    @Test
    public void addedRowTestedThenUpdateWritesNameIntervalCommandsAndReturnsThem() throws Exception {
        Host host = openConfig(new File("stubs/loggers/fw14.cfg"));
        EditText name = host.top().findViewById(R.id.logger_name);
        name.getText().append("Plot:7");                                    // pasted at once: refused too
        // The whole paste is refused, not only the colon.
        assertEquals("Site14", name.getText().toString());
        host.type("North:Field2");                                          // a typed ':' is refused
        assertEquals("NorthField2", ((EditText) host.top().findViewById(R.id.logger_name)).getText().toString());
        host.select("spinnerInterval", 8);                                  // 180 minutes
        host.tap("Add");                                                    // a fourth row, 0M!
        host.pump(300);
        host.select("list_item_cfg_spinner_addr", 1, 3);                    // -> 1M1!
        host.select("list_item_cfg_spinner_cmd", 1, 3);
        host.pump(300);
        host.tap("Test");
        assertTrue(host.screenText(), host.waitFor("Sensor test finished.", 20000));
        host.press("OK");
        host.pump(300);
        String[] values = {"+25.50+26.10+27.00+28.00+29.00+30.00", "+20.10+20.20+20.30+20.40", "+30.1+0.25+21.3+0", "+12.4+0.31"};
        // Rows 0 to 3 hold the replies of 0M!, 0M1!, 1M! and the new 1M1!.
        for (int row = 0; row < 4; row++) assertEquals(values[row], result(host, row).getText().toString());
        host.tap("Update");
        host.pump(300);
        host.press("Confirm");
        // 5 s is allowed for writing the three settings and returning to MainActivity.
        host.pump(5000);

        assertTrue(host.top() instanceof MainActivity);
        String screen = host.screenText();
        // MainActivity shows the written values, with the new row appended to the command string.
        assertTrue(screen, screen.contains("Current friendly name: NorthField2 / Current log interval: 180 / "
                + "Current measure commands string: 0M!0M1!1M!1M1!"));
        assertEquals("NorthField2", logger.friendlyName());
        assertEquals("180", logger.interval());
        assertEquals("0M!0M1!1M!1M1!", logger.measureCommands());

        host.tap("Config...");                                              // a later read shows them
        host.pump(1500);
        Activity config = host.top();
        screen = host.screenText();
        // Reopening reads the new values back from the logger, with the added row at index 3.
        assertTrue(screen, screen.contains("logger_name: NorthField2") && screen.contains("spinnerInterval: 180 minutes"));
        assertTrue(screen, screen.contains("list_mea_cmd[3]: list_item_cfg_spinner_addr: 1 | list_item_cfg_spinner_cmd: M1!"));
        host.tap("Update");
        host.pump(300);
        // With nothing changed, Update finds nothing to write and says so; leaving then returns
        // RESULT_CANCELED as well.
        assertTrue(host.screenText(), host.screenText().contains("All configurations are up to date."));
        host.press("OK");
        host.pump(500);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void writeTheLoggerDoesNotConfirmEndsWithError() throws Exception {
        // A copy of fw14.cfg with an extra ignore line, written into the temporary folder.
        File cfg = LoggerPhone.config(tmp.getRoot(), "fw14-no-sint.cfg",
                Files.readString(new File("stubs/loggers/fw14.cfg").toPath()) + "ignore=sint\n");
        Host host = openConfig(cfg);
        host.type("Site15");
        host.select("spinnerInterval", 5);                                  // 30 minutes
        host.tap("Update");
        host.pump(300);
        host.press("Confirm");
        host.pump(5000);

        // The name write goes through, but the interval write ends in a timeout, and the screen
        // stays open.
        assertTrue(host.screenText(), host.screenText().contains("Communication timed out."));
        assertTrue(host.top() instanceof ConfigActivity);
        assertEquals("Site15", logger.friendlyName());                      // written before the interval
        assertEquals("60", logger.interval());
        host.press("OK");
        host.pump(300);
        // Cancel, like Back, asks before discarding.
        host.tap("Cancel");                                                 // the interval is still pending
        host.pump(300);
        assertTrue(host.screenText(), host.screenText().contains("Discard the changes?"));
    }
}
