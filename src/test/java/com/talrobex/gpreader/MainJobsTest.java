package com.talrobex.gpreader;

import static com.talrobex.gpreader.LoggerPhone.count;
import static com.talrobex.gpreader.LoggerPhone.exists;
import static com.talrobex.gpreader.LoggerPhone.lines;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import stubs.Host;

/**
 * MainActivity's logger jobs, each from "tap Connect" on, against the stand-in logger: measure,
 * download and parse (1.2, 1.3, 1.4), start log, stop/erase, interval and config, SDI-12 command,
 * end of memory, log comment, clock, battery, stop logging. Each test connects once.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private static final DateTimeFormatter ROW_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private static String plain(String console) {
        return console.replace("\r", "");
    }

    /** The time stamp of the first reading after the start time in a memory header. */
    private static String firstReading(String header) {
        LocalDateTime start = LocalDateTime.parse(header.substring(0, 6) + header.substring(8, 12),
                DateTimeFormatter.ofPattern("yyMMddHHmm"));
        return start.plusMinutes(1).format(ROW_TIME);
    }

    private static String today(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    @Test
    public void firmware14MeasureSdi12EndOfMemoryCommentClockBatteryStopConfig() throws Exception {
        LoggerPhone p = new LoggerPhone(storage.getRoot(), new File("stubs/loggers/fw14.cfg"));
        p.about(false, true);                                    // About: logging box checked
        p.connect();

        // Battery: the logger's 6#3300 line
        p.waitUntil(() -> p.text(R.id.batteryLevel).equals("Battery Level: 3.600V"), 4000, "the battery level");

        // Measure: each measurement command's reply and its values
        p.host.tap("Measure");
        p.waitForConsole("Val.4: +0", 8000);
        String c = plain(p.console());
        assertTrue(c, c.contains("0M!00016\nVal.1: +25.50\nVal.2: +26.10\nVal.3: +27.00\nVal.4: +28.00\nVal.5: +29.00\nVal.6: +30.00\n"));
        assertTrue(c, c.contains("0M1!00014\nVal.1: +20.10\nVal.2: +20.20\nVal.3: +20.30\nVal.4: +20.40\n"));
        assertTrue(c, c.contains("1M!10014\nVal.1: +30.1\nVal.2: +0.25\nVal.3: +21.3\nVal.4: +0\n"));

        // SDI-12 command (long-press Measure): '!' added, the D0! follow-up after an M command
        p.host.hold("Measure");
        p.host.type("1M");
        p.host.press("Send");
        p.waitForConsole("1D0!1+30.1+0.25+21.3+0", 6000);
        assertTrue(plain(p.console()).contains("1M!10014\n1\n1D0!1+30.1+0.25+21.3+0"));

        // End of memory: long-press Erase, then the Find EOM button
        String eom = p.logger.memoryBytes() + " bytes of data\navailable to download.";
        int shown = count(p.console(), eom);
        p.host.hold("Erase");
        p.waitUntil(() -> count(p.console(), eom) == shown + 1, 3000, "end of memory (long-press Erase)");
        p.host.tap("Find EOM");
        p.waitUntil(() -> count(p.console(), eom) == shown + 2, 3000, "end of memory (Find EOM)");

        // Comment (long-press Download) with About's logging box checked
        p.host.hold("Download");
        p.host.type("Probe 3 replaced");
        p.host.press("Add");
        p.host.pump(200);
        assertTrue(lines("GPReaderLog.txt").stream()
                .anyMatch(l -> l.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] Probe 3 replaced")));

        // Clock: get, set to the phone's time, get again
        p.host.tap("Get Time");
        p.waitUntil(() -> p.text(R.id.dateTimeTextView).startsWith("2020/03/15 12:0"), 3000, "the logger's clock");
        p.host.tap("Set Time");
        p.host.pump(500);
        assertTrue(p.logger.clock(), p.logger.clock().startsWith(today("yyMMdd") + "01"));
        p.host.tap("Get Time");
        p.waitUntil(() -> p.text(R.id.dateTimeTextView).startsWith(today("yyyy/MM/dd ")), 3000, "the phone's time on the logger");

        // Stop Logging
        assertTrue(p.logger.logging());
        p.host.tap("Stop Logging");
        p.waitUntil(() -> !p.logger.logging(), 3000, "the logger to stop");

        // Config: interval, measurement commands and name read in turn, then ConfigActivity opens with them
        p.host.tap("Config...");
        p.waitUntil(() -> p.top() instanceof ConfigActivity, 4000, "ConfigActivity");
        Activity config = p.top();
        Intent extras = config.getIntent();
        assertEquals("Site14", extras.getStringExtra(config.getString(R.string.intent_param_friendly_name)));
        assertEquals(60, extras.getIntExtra(config.getString(R.string.intent_param_log_interval), -1));
        assertEquals("0M!0M1!1M!", extras.getStringExtra(config.getString(R.string.intent_param_mea_cmd)));
        // ConfigActivity (its own screen is tested elsewhere) closes with RESULT_OK and the values
        // the logger holds, as it does once its writes are done
        config.setResult(Activity.RESULT_OK, new Intent().putExtras(extras));
        config.finish();
        p.waitForConsole("Current friendly name: Site14\n", 3000);
        assertEquals("Current friendly name: Site14\nCurrent log interval: 60\nCurrent measure commands string: 0M!0M1!1M!\n",
                p.console());
    }

    @Test
    public void firmware14DownloadTwiceThenEraseStopAndStartLog() throws Exception {
        LoggerPhone p = new LoggerPhone(storage.getRoot(), new File("stubs/loggers/fw14.cfg"));
        p.connect();

        // A comment with About's logging box unchecked writes nothing
        p.host.hold("Download");
        p.host.type("not logged");
        p.host.press("Add");
        p.host.pump(200);
        assertFalse(String.join("\n", lines("GPReaderLog.txt")).contains("not logged"));

        // Download: the memory saved as Site14.txt, parsed per sensor, then renamed Site14.001
        byte[] memory = p.logger.memoryImage();
        p.host.tap("Download");
        p.waitUntil(() -> exists("Site14.001"), 20000, "the download");
        p.waitForNoDialog(2000);
        assertArrayEquals(memory, Files.readAllBytes(new File(Host.dataDir(), "Site14.001").toPath()));
        assertFalse(exists("Site14.txt"));
        String c = plain(p.console());
        assertTrue(c, c.contains("Download complete, relaunching logger...\n"));
        assertTrue(c, c.contains("Logger successfully launched."));
        assertTrue(c, c.contains("Here is the data\njust downloaded:\n\n2020-03-15 10:31,0,0,+25.50,+26.10,+26.70,+27.30,+27.90,+28.50\n"));
        assertTrue(c, c.endsWith("2020-03-15 15:31,1,0,+30.6,+0.25,+20.8,+0"));
        List<String> probe = lines("Site14(612345).txt");
        List<String> pro = lines("Site14(000111).txt");
        assertEquals(7, probe.size());
        assertEquals("2020-03-15 10:31,0,+25.50,+26.10,+26.70,+27.30,+27.90,+28.50,+20.10,+20.20,+20.30,+20.40", probe.get(1));
        assertEquals("2020-03-15 15:31,0,+26.00,+26.60,+27.20,+27.80,+28.40,+29.00,+19.60,+19.70,+19.80,+19.90", probe.get(6));
        assertEquals("2020-03-15 10:31,1,+30.1,+0.25,+21.3,+0", pro.get(1));
        assertEquals(7, pro.size());
        assertTrue(p.logger.logging());                          // relaunched

        // Downloading again at once: only the new header, no readings yet (Site14.002)
        String header = new String(p.logger.memoryImage(), StandardCharsets.ISO_8859_1);
        p.host.tap("Download");
        p.waitUntil(() -> exists("Site14.002"), 20000, "the second download");
        p.waitForNoDialog(2000);
        assertEquals(header, new String(Files.readAllBytes(new File(Host.dataDir(), "Site14.002").toPath()), StandardCharsets.ISO_8859_1));
        assertEquals(7, lines("Site14(612345).txt").size());

        // Three hours on the logger has four new readings; the next download appends them
        header = new String(p.logger.memoryImage(), StandardCharsets.ISO_8859_1);
        p.logger.timePasses(Duration.ofMinutes(181));
        p.host.tap("Download");
        p.waitUntil(() -> exists("Site14.003"), 20000, "the third download");
        p.waitForNoDialog(2000);
        probe = lines("Site14(612345).txt");
        pro = lines("Site14(000111).txt");
        assertEquals(11, probe.size());
        assertEquals(11, pro.size());
        String first = firstReading(header);
        assertEquals(first + ",0,+25.50,+26.10,+27.00,+28.00,+29.00,+30.00,+20.10,+20.20,+20.30,+20.40", probe.get(7));
        assertEquals(first + ",1,+30.1,+0.25,+21.3,+0", pro.get(7));
        assertTrue(probe.get(10).startsWith(LocalDateTime.parse(first, ROW_TIME).plusHours(3).format(ROW_TIME) + ",0,"));

        // Erase: Cancel does nothing, Stop Only stops, Erase & Stop erases and stops
        int bytes = p.logger.memoryBytes();
        p.host.tap("Erase");
        p.host.press("Cancel");
        p.host.pump(500);
        assertTrue(p.logger.logging());
        assertEquals(bytes, p.logger.memoryBytes());
        p.host.tap("Erase");
        p.host.press("Stop Only");
        p.waitUntil(() -> !p.logger.logging(), 3000, "Stop Only");
        assertTrue(p.console().contains("Logger has been stopped."));
        assertEquals(bytes, p.logger.memoryBytes());
        p.host.tap("Erase");
        p.host.press("Erase & Stop");
        p.host.pump(100);                                         // the dialog runs its button's listener
        assertTrue(p.host.screenText(), p.host.screenText().contains("Erasing Logger's Flash"));
        p.waitForConsole("Logger memory erased.\nLogger stopped.\n\n0 bytes of data\navailable to download.", 5000);
        p.waitForNoDialog(2000);
        assertEquals(0, p.logger.memoryBytes());
        assertEquals("Start Log", p.text(R.id.downloadButton));

        // Start Log: starts with the phone's date and time; 5#Logging Started closes the dialog
        p.host.tap("Start Log");
        assertTrue(p.host.screenText(), p.host.screenText().contains("Starting Logging"));
        p.waitForConsole("Logger successfully launched.", 5000);
        p.waitForNoDialog(2000);
        assertTrue(p.logger.logging());
        assertTrue(new String(p.logger.memoryImage(), StandardCharsets.ISO_8859_1).startsWith(today("yyMMdd") + "01"));
    }

    @Test
    public void firmware14DownloadEndingOnABlockBoundary() throws Exception {
        // 128 bytes of memory: the download reads a second block, all erased flash (0xFF)
        File cfg = LoggerPhone.config(storage.newFolder("cfg"), "block.cfg", """
                ble.name=GPLogger-14B
                ble.address=C0:FF:EE:00:14:0B
                firmware=SwRev1.4
                name=FieldStation-0000001
                interval=60
                measure=0M!
                logging=1
                start=20031501103000
                sensor.0=013ESIENVIRGPLITT010SN123457
                sensor.0.M=+21.0+22.0
                record=00+21.0+22.0
                record=00+21.1+22.1
                record=00+21.2+22.2
                record=00+21.3+22.3
                """);
        LoggerPhone p = new LoggerPhone(storage.getRoot(), cfg);
        p.connect();
        byte[] memory = p.logger.memoryImage();
        assertEquals(128, memory.length);
        p.host.tap("Download");
        p.waitUntil(() -> exists("FieldStation-0000001.001"), 20000, "the download");
        p.waitForNoDialog(2000);
        assertArrayEquals(memory, Files.readAllBytes(new File(Host.dataDir(), "FieldStation-0000001.001").toPath()));
        assertEquals(List.of("", "2020-03-15 10:31,0,+21.0,+22.0", "2020-03-15 11:31,0,+21.1,+22.1",
                "2020-03-15 12:31,0,+21.2,+22.2", "2020-03-15 13:31,0,+21.3,+22.3"), lines("FieldStation-0000001(123457).txt"));
    }

    /** A fw14 logger with this friendly name and one reading. */
    private File namedLogger(String name) throws Exception {
        return LoggerPhone.config(storage.newFolder("cfg"), "named.cfg", String.join("\n", "ble.name=GPLogger-14N",
                "ble.address=C0:FF:EE:00:14:0C", "firmware=SwRev1.4", "name=" + name, "interval=60", "measure=0M!",
                "logging=1", "start=20031501103000", "sensor.0=013ESIENVIRGPLITT010SN123457", "sensor.0.M=+21.0+22.0",
                "record=00+21.0+22.0", ""));
    }

    @Test
    public void firmware14DownloadOfANameWithAnAccent() throws Exception {
        // 'ü' is two bytes: the first block arrives as 127 characters of text
        LoggerPhone p = new LoggerPhone(storage.getRoot(), namedLogger("Süd"));
        p.connect();
        p.host.tap("Download");
        p.waitUntil(() -> exists("Süd.001"), 20000, "the download");
        assertEquals(List.of("", "2020-03-15 10:31,0,+21.0,+22.0"), lines("Süd(123457).txt"));
    }

    @Test
    public void firmware14DownloadThatCannotBeSavedStops() throws Exception {
        // "Plot 3/4.txt" would be a file in a folder "Plot 3" that does not exist
        LoggerPhone p = new LoggerPhone(storage.getRoot(), namedLogger("Plot 3/4"));
        p.connect();
        p.host.tap("Download");
        p.waitForConsole("Could not save the data, download stopped.", 8000);
        p.host.pump(1000);
        assertFalse(p.console(), p.console().contains("Download complete"));
    }

    @Test
    public void firmware12MeasureInFahrenheitAndDownloadTwice() throws Exception {
        LoggerPhone p = new LoggerPhone(storage.getRoot(), new File("stubs/loggers/fw12.cfg"));
        p.about(true, false);                                    // About: temperature in °F
        p.connect();

        p.host.tap("Measure");
        p.waitForConsole("Temp.3: +67.1\u00B0F", 8000);
        assertTrue(plain(p.console()), plain(p.console()).startsWith("Sensor ID:\n013ESIENVIRGPLPT 100\n\n"
                + "Seg.1: +25.5%\nSeg.2: +26.1%\nSeg.3: +27.0%\nSeg.4: +28.0%\nSeg.5: +29.0%\nSeg.6: +30.0%\n"
                + "Temp.1: +68.2\u00B0F\nTemp.2: +67.6\u00B0F\nTemp.3: +67.1\u00B0F\n"));
        p.waitForConsole("available to download.", 3000);       // all values in: the end of memory follows

        // Download: binary memory saved as 612345.bin, parsed into 612345.txt with a header row
        p.host.tap("Download");
        p.waitForConsole("(See Documents/GPReader/612345.txt", 20000);
        p.waitForNoDialog(2000);
        List<String> rows = lines("612345.txt");
        assertEquals(9, rows.size());
        assertEquals("Date/Time, Moisture 1, Moisture 2, Moisture 3, Moisture 4, Moisture 5, Moisture 6, "
                + "Temperature 1, Temperature 2, Temperature 3", rows.get(0));
        assertEquals("2020-03-15 10:31,25.5,26.1,26.7,27.3,27.9,28.5,20.1,19.8,19.5", rows.get(1));
        assertEquals("2020-03-15 17:31,26.2,26.8,27.4,28.0,28.6,29.2,19.4,19.1,18.8", rows.get(8));
        assertFalse(exists("612345.bin"));
        assertTrue(plain(p.console()).contains("2020-03-15 10:31,25.5,26.1,26.7,27.3,27.9,28.5,20.1,19.8,19.5"));
        assertTrue(p.logger.logging());

        // Twelve hours on, thirteen readings (more bytes than the first download had): the second
        // download finds the new end of memory and appends them all to the same file
        String header = new String(p.logger.memoryImage(), StandardCharsets.ISO_8859_1);
        p.logger.timePasses(Duration.ofMinutes(12 * 60 + 1));
        assertTrue(p.logger.memoryBytes() > 190);
        p.host.tap("Download");
        p.waitUntil(() -> uncheckedLines("612345.txt").size() >= 22, 20000, "the second download");
        p.waitForNoDialog(2000);
        rows = lines("612345.txt");
        assertEquals(22, rows.size());
        assertEquals(1, count(String.join("\n", rows), "Date/Time"));
        String first = firstReading(header);
        assertEquals(first + ",25.5,26.1,27.0,28.0,29.0,30.0,20.1,19.8,19.5", rows.get(9));
        assertEquals(LocalDateTime.parse(first, ROW_TIME).plusHours(12).format(ROW_TIME)
                + ",25.5,26.1,27.0,28.0,29.0,30.0,20.1,19.8,19.5", rows.get(21));
    }

    @Test
    public void firmware13IntervalAndDownloadTwice() throws Exception {
        LoggerPhone p = new LoggerPhone(storage.getRoot(), new File("stubs/loggers/fw13.cfg"));
        p.connect();

        // Interval: read, shown in the dialog, values above 1440 become 1440, read back
        p.host.tap("Interval...");
        p.waitUntil(() -> p.host.screenText().contains("Logging Interval (minutes):"), 3000, "the interval dialog");
        assertTrue(p.host.screenText(), p.host.screenText().contains("\n15\n"));
        p.host.type("");                                         // an empty field changes nothing
        p.host.press("Update");
        p.host.pump(500);
        assertEquals("15", p.logger.interval());
        p.host.tap("Interval...");
        p.waitUntil(() -> p.host.screenText().contains("Logging Interval (minutes):"), 3000, "the interval dialog");
        p.host.type("2000");
        p.host.press("Update");
        p.waitForConsole("Current log interval: 1440", 3000);
        assertEquals("1440", p.logger.interval());

        // Download: text memory saved as 612345.bin, parsed into 612345.txt with a header row
        p.host.tap("Download");
        p.waitForConsole("(See Documents/GPReader/612345.txt", 20000);
        p.waitForNoDialog(2000);
        List<String> rows = lines("612345.txt");
        assertEquals(7, rows.size());
        assertEquals("Date/Time, Moisture 1, Moisture 2, Moisture 3, Moisture 4, Moisture 5, Moisture 6, "
                + "Temperature 1, Temperature 2, Temperature 3, Temperature 4", rows.get(0));
        assertEquals("2020-03-15 10:31, +25.50, +26.10, +26.70, +27.30, +27.90, +28.50, +20.10, +20.20, +20.30, +20.40", rows.get(1));
        assertEquals("2020-03-15 11:46, +26.00, +26.60, +27.20, +27.80, +28.40, +29.00, +19.60, +19.70, +19.80, +19.90", rows.get(6));
        assertFalse(exists("612345.bin"));

        // A day and a minute on at the new interval, two readings: appended to the same file
        String header = new String(p.logger.memoryImage(), StandardCharsets.ISO_8859_1);
        assertTrue(header, header.startsWith(header.substring(0, 14) + ":1440:"));
        p.logger.timePasses(Duration.ofMinutes(1441));
        p.host.tap("Download");
        p.waitUntil(() -> uncheckedLines("612345.txt").size() >= 9, 20000, "the second download");
        p.waitForNoDialog(2000);
        rows = lines("612345.txt");
        String first = firstReading(header);
        String next = LocalDateTime.parse(first, ROW_TIME).plusDays(1).format(ROW_TIME);
        String values = ", +25.50, +26.10, +27.00, +28.00, +29.00, +30.00, +20.10, +20.20, +20.30, +20.40";
        assertEquals(first + values, rows.get(7));
        assertEquals(next + values, rows.get(8));
    }

    @Test
    public void firmware13RiotTech023TakesTheSerialFromTheHeader() throws Exception {
        File cfg = LoggerPhone.config(storage.newFolder("cfg"), "riot023.cfg", """
                ble.name=GPLogger-13R
                ble.address=C0:FF:EE:00:13:23
                firmware=SwRev1.3
                serial=512345
                interval=30
                measure=0M!0M1!
                clock=20031501120000
                logging=1
                start=20031501103000
                sensor.0=013RIOTTECHGPLPTC023
                sensor.0.M=+21.0+22.0+23.0+24.0+25.0
                sensor.0.M1=+18.0+18.5+19.0
                record=00+21.0+22.0+23.0+24.0+25.0:01+18.0+18.5+19.0
                record=00+21.5+22.5+23.5+24.5+25.5:01+18.1+18.6+19.1
                record=00+22.0+23.0+24.0+25.0+26.0
                """);
        LoggerPhone p = new LoggerPhone(storage.getRoot(), cfg);
        p.connect();
        p.host.tap("Download");
        p.waitForConsole("(See Documents/GPReader/512345.txt", 20000);
        p.waitForNoDialog(2000);
        List<String> rows = lines("512345.txt");
        assertEquals(List.of(
                "Date/Time, Moisture 1, Moisture 2, Moisture 3, Moisture 4, Moisture 5, Temperature 1, Temperature 2, Temperature 3",
                "2020-03-15 10:31, +21.0, +22.0, +23.0, +24.0, +25.0, +18.0, +18.5, +19.0",
                "2020-03-15 11:01, +21.5, +22.5, +23.5, +24.5, +25.5, +18.1, +18.6, +19.1",
                "2020-03-15 11:31, +22.0, +23.0, +24.0, +25.0, +26.0"), rows);      // the last reading cut short
    }

    @Test
    public void firmware13NoDataAndStartLogWithAMissingSensor() throws Exception {
        // Sensor 0 answers with no values; the measurement commands name a sensor 2 that is not there
        File cfg = LoggerPhone.config(storage.newFolder("cfg"), "nosensor.cfg", """
                ble.name=GPLogger-13N
                ble.address=C0:FF:EE:00:13:02
                firmware=SwRev1.3
                serial=612345
                interval=15
                measure=0M!2M!
                clock=20031501120000
                logging=0
                start=
                sensor.0=013ESIENVIRGPLITE010SN223344
                """);
        LoggerPhone p = new LoggerPhone(storage.getRoot(), cfg);
        p.connect();
        assertTrue(p.console().contains("\n0 bytes of data\navailable to download."));
        assertEquals("Start Log", p.text(R.id.downloadButton));

        p.host.tap("Measure");
        p.waitForConsole("No data returned from measurement!", 6000);
        p.about(true, false);                                    // back in °F with no temperature yet
        assertTrue(p.console(), plain(p.console()).startsWith("Sensor ID:\n013ESIENVIRGPLITE010SN223344\n\nMoisture:\n%\n"));

        // Start Log: "3#..." (no sensor) retries once, then gives up and closes the dialog
        p.host.tap("Start Log");
        assertTrue(p.host.screenText(), p.host.screenText().contains("Starting Logging"));
        p.waitUntil(() -> count(p.console(), "Warning: No sensor detected, start logging failed!") == 2, 6000, "two failed starts");
        p.waitForNoDialog(2000);
        assertEquals(1, count(p.console(), "Trying logger launch again..."));
        assertFalse(p.logger.logging());
    }

    private static List<String> uncheckedLines(String name) {
        try {
            return lines(name);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
