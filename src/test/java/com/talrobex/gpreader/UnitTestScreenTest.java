/*
 * Runs the in-app test screen UTMainActivity against logger configs for firmware 1.4, 1.3 and 3.1.
 * start loads the logger from a config and opens the screen as the first activity. The tests then
 * either tap Start! and wait for the whole run, or use runRow to run a single list row and poll
 * its status. Results are read from the screen's text snapshot, from files in Host.dataDir() and
 * from the logger's memory and settings.
 */
package com.talrobex.gpreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talrobex.gpreader.unittest.UTMainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.Host;
import stubs.LoggerStandIn;

/** The in-app test screen (UTMainActivity), started by class name, against the stand-in logger. */
@RunWith(RobolectricTestRunner.class)
public class UnitTestScreenTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Set by start, so the tests can read the logger's memory and interval after the app has
     * worked on it.
     */
    private LoggerStandIn logger;

    @Before
    public void newProcess() throws Exception {
        LoggerPhone.newProcess();
    }

    /**
     * The stack is empty here, so Host builds UTMainActivity directly, and Host's output goes to
     * standard output.
     */
    private Host start(File config) throws Exception {
        logger = LoggerStandIn.load(config);
        Host host = new Host(storage.getRoot(), logger, System.out);
        host.start(UTMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), UTMainActivity.class));
        return host;
    }

    /**
     * Row lines come from Host's snapshot in the form "ut_list[i]: a | b | ...", and the closing
     * bracket keeps row 1 from matching row 12. An empty string comes back when the row is not
     * shown, so endsWith checks on it fail.
     */
    private static String row(Host host, int i) {
        for (String line : host.snapshot()) if (line.startsWith("ut_list[" + i + "]")) return line;
        return "";
    }

    private static void runRow(Host host, int i, String status) {
        host.tap("ut_list_item_run", i);
        // Polls every 100 ms for up to 60 s. The status is the row's last text, which is why
        // endsWith is used to test it.
        long end = System.currentTimeMillis() + 60000;
        while (!row(host, i).endsWith("ut_list_item_status: " + status) && System.currentTimeMillis() < end) host.pump(100);
        assertTrue(row(host, i), row(host, i).endsWith("ut_list_item_status: " + status));
    }

    @Test
    public void startRunsEverySelectedCaseThenShowsADetailAndExportsTheReport() throws Exception {
        Host host = start(new File("stubs/loggers/fw14.cfg"));
        // Taken before the run so the downloaded file can be compared byte for byte with what the
        // logger held.
        byte[] memory = logger.memoryImage();
        host.tap("Start!");
        // Waits up to five minutes for the button to read Start! again.
        assertTrue(host.waitFor("btnStart: Start!", 300000));
        String screen = host.screenText();
        assertFalse(screen, screen.contains("Failed"));
        // split with a limit of -1 keeps a trailing empty piece, so the piece count minus one is
        // exactly the number of occurrences; 17 rows must have passed.
        assertEquals(screen, 17, screen.split("ut_list_item_status: Passed", -1).length - 1);
        assertTrue(row(host, 12), row(host, 12).endsWith("Ignored"));   // V1.2/V1.3 download: not at 1.4
        assertTrue(row(host, 22), row(host, 22).endsWith("Ignored"));   // not selected
        // the resumed download is the logger's memory; the parse cases made the data files from it
        assertArrayEquals(memory, Files.readAllBytes(new File(Host.dataDir(), "Site14.v14.test").toPath()));
        assertTrue(new File(Host.dataDir(), "Site14(612345).csv").isFile());
        assertTrue(new File(Host.dataDir(), "Site14(000111).dat").isFile());
        // The memory size after the run must differ from the image taken before it.
        assertFalse(logger.memoryBytes() == memory.length);             // erased and started again

        host.tap("ut_list_item_title", 13);
        assertTrue(host.screenText(), host.screenText().contains("Resuming the download after 384 bytes."));
        host.press("OK");
        host.pump(300);

        host.tap("Export");
        // Report names are ut_report_ followed by 14 digits and .txt, and exactly one such file
        // must exist after one Export.
        File[] reports = Host.dataDir().listFiles((dir, name) -> name.matches("ut_report_\\d{14}\\.txt"));
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.startsWith("GPReader App Unit Test Report\n"));
        assertTrue(report, report.contains("UT#14: Data Download (>=V1.4)\n\nDescription: \nTwo rounds"));
        // (?s) lets the dot span lines, so the Detail text of UT#14 can be matched across its many
        // lines.
        assertTrue(report, report.matches("(?s).*UT#14: .*?Result: Passed\n\nDetail:\n\nConnecting ...\n.*terminate download by BLE.*"));
        assertTrue(report, report.contains("UT#23: Test To Quit\n\nDescription: \nForce the data logger to quit firmware running and return to interactive state. Only valid for swVer2.0 and higher\n\nResult: Ignored\n\nDetail: N/A\n"));
        // The Export button must be disabled after the export.
        assertTrue(host.screenText().contains("btn_export: Export (disabled)"));
    }

    @Test
    public void aRowsRunButtonRunsThatCaseOnly() throws Exception {
        // The fw13 config with an extra ignore=meas line appended, written out as a new
        // logger.cfg.
        File config = LoggerPhone.config(storage.getRoot(), "logger.cfg",    // a 1.3 logger that leaves meas~ unanswered
                Files.readString(new File("stubs/loggers/fw13.cfg").toPath()) + "\nignore=meas\n");
        Host host = start(config);
        runRow(host, 14, "Ignored");                  // no test file yet
        runRow(host, 12, "Passed");                   // V1.2/V1.3 download: leaves 612345.v13.test
        runRow(host, 14, "Passed");                   // parses that file
        assertTrue(new File(Host.dataDir(), "612345.v13.test").isFile());
        assertTrue(new File(Host.dataDir(), "612345.txt").isFile());
        runRow(host, 11, "Failed");                   // the measurement gets no answer
        String screen = host.screenText();
        // Each shown status has its own ut_list_item_status line, so only the three rows that ran
        // (14, 12 and 11) may show one. Start! shows that no run is still going.
        assertEquals(screen, 3, screen.split("ut_list_item_status", -1).length - 1);
        assertTrue(screen, screen.contains("btnStart: Start!"));
        host.tap("ut_list_item_title", 11);
        assertTrue(host.screenText(), host.screenText().contains("Failed with error code: -1"));
    }

    @Test
    public void aLoggerAbove30RunsTheIntervalAndQuitCases() throws Exception {
        // The fw30 config with its firmware string changed from SwRev3.0 to SwRev3.1.
        File config = LoggerPhone.config(storage.getRoot(), "logger.cfg",    // a 3.1 logger
                Files.readString(new File("stubs/loggers/fw30.cfg").toPath()).replace("SwRev3.0", "SwRev3.1"));
        Host host = start(config);
        runRow(host, 8, "Passed");                    // Set Sampling Interval: stops logging first, as at 3.0
        assertEquals("60", logger.interval());          // the old interval written back
        runRow(host, 22, "Passed");                   // Test To Quit: from 2.0 on
    }
}
