package com.talrobex.gpreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talrobex.gpreader.misc.DownloadFileHelper;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.Host;
import stubs.LoggerStandIn;

/**
 * CommService's DOWNLOAD and PARSE_DATA actions as the app runs them: started by an intent, run
 * by the phone stand-in, answered by broadcasts on the app context.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadParseTest {
    /**
     * Prefix of the reply extras' keys. MSG, DATA and PROGRESS_A/B are appended to it.
     */
    private static final String EXTRA = "com.talrobex.gpreader.extra.";
    private static final String TAG = "DownloadParseTest";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and never emptied by the helpers, so a test that runs two actions
     * must clear it between them.
     */
    private final List<Intent> replies = new ArrayList<>();
    private LoggerStandIn logger;

    @Before
    public void newProcess() throws Exception {
        LoggerPhone.newProcess();
    }

    private Host host(String config) throws Exception {
        Host host;
        if (config == null) {
            host = new Host(storage.getRoot(), null, System.out);
            host.start(MainActivity.class, new Intent(app, MainActivity.class));
        } else {
            LoggerPhone p = new LoggerPhone(storage.getRoot(), new File("stubs/loggers/" + config));
            logger = p.logger;
            host = p.host;
            p.connect();
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.talrobex.gpreader.action.DOWNLOAD");
        filter.addAction("com.talrobex.gpreader.action.PARSE_DATA");
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return host;
    }

    /**
     * The closing reply is the one with no message, data or progress extra.
     */
    private static boolean isFinal(Intent i) {
        return !i.hasExtra(EXTRA + "MSG") && !i.hasExtra(EXTRA + "DATA") && !i.hasExtra(EXTRA + "PROGRESS_A");
    }

    /** Pumps until the final broadcast; returns its result code. */
    private int pumpToFinal(Host host) {
        // The timeout is measured in wall-clock time, not pumped time, so a stuck action fails
        // after 20 s of real running.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            host.pump(50);
            for (Intent i : replies) {
                // The whole list is scanned from the start on every pass, so an earlier action's
                // closing reply would return at once unless replies was cleared. -100 marks a
                // closing reply that carries no result code.
                if (isFinal(i)) return i.getIntExtra(app.getString(R.string.action_result_rcode), -100);
            }
        }
        // fail throws, so the return below it is never reached. The collected messages are shown
        // to help explain the timeout.
        fail("no final broadcast: " + texts("MSG"));
        return 0;
    }

    private List<String> texts(String extra) {
        List<String> l = new ArrayList<>();
        for (Intent i : replies) if (i.hasExtra(EXTRA + extra)) l.add(i.getStringExtra(EXTRA + extra));
        return l;
    }

    private List<int[]> progress() {
        List<int[]> l = new ArrayList<>();
        for (Intent i : replies) {
            if (i.hasExtra(EXTRA + "PROGRESS_A")) {
                // Each progress reply becomes {done, total}, with -1 where an extra is missing.
                l.add(new int[] {i.getIntExtra(EXTRA + "PROGRESS_A", -1), i.getIntExtra(EXTRA + "PROGRESS_B", -1)});
            }
        }
        return l;
    }

    private static File data(String name) {
        return new File(Host.dataDir(), name);
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(data(name).toPath()), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ download

    @Test
    public void downloadAt12ThenParse() throws Exception {
        Host host = host("fw12.cfg");
        byte[] memory = logger.memoryImage();
        CommService.startActionDownload(app, TAG);
        assertEquals(0, pumpToFinal(host));
        assertEquals("190 bytes to download.", texts("MSG").get(0));
        List<int[]> p = progress();
        assertEquals(2, p.size());
        // Reading goes in 128-byte blocks: {128, 190} after the first block and {190, 190} after
        // the second.
        assertArrayEquals(new int[] {128, 190}, p.get(0));
        assertArrayEquals(new int[] {190, 190}, p.get(1));
        byte[] raw = Files.readAllBytes(data("612345.v12.raw").toPath());  // binary flash: whole blocks
        // Two whole blocks are saved: 2 × 128 = 256 bytes, of which 190 are the memory and 66 are
        // padding.
        assertEquals(256, raw.length);
        assertArrayEquals(memory, Arrays.copyOf(raw, memory.length));
        for (int i = memory.length; i < raw.length; i++) assertEquals((byte) 0xFF, raw[i]);

        // Without this clear, pumpToFinal would return the download's closing reply at once.
        replies.clear();
        CommService.startActionParseData(app, TAG);
        pumpToFinal(host);
        String[] rows = read("612345.txt").split("\r\n");
        // Split on CRLF, the file gives the header row plus eight readings.
        assertEquals(9, rows.length);
        assertEquals("2020-03-15 10:31,+25.5,+26.1,+26.7,+27.3,+27.9,+28.5,+20.1,+19.8,+19.5", rows[1]);
        assertTrue(data("612345.001").exists());
    }

    @Test
    public void downloadIntoStorageThatCannotBeWrittenFails() throws Exception {
        Host host = host("fw12.cfg");
        File dir = data("");
        // The data folder is replaced by a plain file of the same name, so saving the download
        // must fail before any block is reported.
        for (File f : dir.listFiles()) f.delete();
        assertTrue(dir.delete() && dir.createNewFile());    // Documents/GPReader is not a folder
        CommService.startActionDownload(app, TAG);
        // The failure is reported as COMM_FAIL_UNKNOWN, and no progress broadcast is sent.
        assertEquals(CommService.COMM_FAIL_UNKNOWN, pumpToFinal(host));
        assertTrue(progress().isEmpty());
    }

    @Test
    public void namesTheRawFileFromTheFirstBlock() {
        MyApplication.getInstance().setSoftwareVersion("SwRev1.3");    // RIOTTECH version 023: name in field 3
        assertEquals("ABC123", DownloadFileHelper.parseDataLoggerNameFromFirstBlock(
                "20031501103000:60:013RIOTTECHGPLPT 023SN612345:ABC123:0+25.50:"));
        MyApplication.getInstance().setSoftwareVersion("SwRev1.2");    // serial bytes erased
        assertEquals("Unknown", DownloadFileHelper.parseDataLoggerNameFromFirstBlock(
                "32303033313530313130333030303A36303AFFFFFFFFFFFF3A"));
    }

    // ------------------------------------------------------------------ parse

    private Host parse(String rawName, byte[] content, String sep, String ext, int tempUnit) throws Exception {
        // The prefs are committed synchronously so the service reads the new separator, extension
        // and unit when it starts.
        Host host = host(null);
        app.getSharedPreferences("GPReaderPrefs", Context.MODE_PRIVATE).edit()
                .putString("data_separator", sep).putString("download_file_ext", ext).putInt("tempUnit", tempUnit).commit();
        Host.dataDir().mkdirs();
        Files.write(data(rawName).toPath(), content);
        CommService.startActionParseData(app, TAG);
        pumpToFinal(host);
        // Every parse, including a failed one, must move the raw file away and leave the helper
        // with no raw file pending.
        assertFalse(rawName + " not renamed", data(rawName).exists());
        assertFalse(DownloadFileHelper.getInstance().hasRawFile());
        return host;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** A V12 flash image: header for a 6-segment ENVIRGPLPT probe, then the given 16-bit words. */
    private static byte[] v12(int... words) {
        byte[] header = ascii("20031501103000:60:612345:013ESIENVIRGPLPT 100:");
        // Each word is appended big-endian after the ASCII header. For example, 2550 becomes the
        // bytes 0x09, 0xF6 and is later written as +25.5.
        byte[] b = Arrays.copyOf(header, header.length + 2 * words.length);
        for (int i = 0; i < words.length; i++) {
            b[header.length + 2 * i] = (byte) (words[i] >> 8);
            b[header.length + 2 * i + 1] = (byte) words[i];
        }
        return b;
    }

    @Test
    public void parsesAV12FileThatEndsOneByteAfterTheReadings() throws Exception {
        byte[] words = v12(2550, 2610, 2700, 2800, 2900, 3000, 2010, 1980, 1950);
        // One extra zero byte after the nine words must not produce a second, partial row, so the
        // output holds the header and exactly one reading.
        parse("612345.v12.raw", Arrays.copyOf(words, words.length + 1), ",", ".txt", 1);
        String[] rows = read("612345.txt").split("\r\n");
        assertEquals(2, rows.length);
        assertEquals("2020-03-15 10:31,+25.5,+26.1,+27.0,+28.0,+29.0,+30.0,+20.1,+19.8,+19.5", rows[1]);
    }

    @Test
    public void aTruncatedV12FileIsReportedAndRenamed() throws Exception {
        // Cutting the image to 20 bytes leaves less than the header, so parsing reports an error
        // but still renames the raw file.
        parse("612345.v12.raw", Arrays.copyOf(v12(), 20), ",", ".txt", 1);
        assertTrue(texts("MSG").get(0).startsWith("Error occurred while parsing"));
    }

    @Test
    public void parsesV13WithTabs() throws Exception {
        // A plain GPLPT probe with 6 segments has 3 temperatures (GPLPTN's table would give 8).
        parse("612345.v13.raw", ascii("20031501103000:60:013RIOTTECHGPLPT 023SN612345:ABC123:"
                + "0+25.50+26.10+27.00+28.00+29.00+30.00:1+20.10+20.20+20.30:0+1+2+3+4+5+6:"), "\t", ".dat", 1);
        // The output begins with an empty line. The second reading has three empty fields because
        // its record carries no temperatures.
        assertEquals("\r\n2020-03-15 10:31\t+25.5\t+26.1\t+27.0\t+28.0\t+29.0\t+30.0\t+20.1\t+20.2\t+20.3"
                + "\r\n2020-03-15 11:31\t+1.0\t+2.0\t+3.0\t+4.0\t+5.0\t+6.0\t\t\t", read("612345.dat"));
        assertTrue(data("612345.001").exists());
    }

    @Test
    public void parsesV13ReadingsOfAGenericSensorPastOneWithNoLoggedMeasurement() throws Exception {
        parse("612345.v13.raw", ascii("20031501103000:60:013ACME SOIL 100:0+1.5:1+2.5:2+9.9:0+1.6:"), ",", ".txt", 1);
        // Each value keeps its own index column. An empty line stands where the reading with index
        // 2 was, and the next reading is stamped 12:31.
        assertEquals("\r\n2020-03-15 10:31,0,+1.5\r\n2020-03-15 10:31,1,+2.5\r\n\r\n2020-03-15 12:31,0,+1.6",
                read("612345.txt"));
    }

    @Test
    public void parsesV14GpLittRowWithoutItsMoistureAndTemperature() throws Exception {
        parse("Site3.v14.raw", ascii("20031501103000:Site3:60:0M!0M1!:013ESIENVIRGPLITT010SN123457:"
                + "00+31.0+18.5:01+0.5::01+0.6:"), ",", ".txt", 1);
        // The output file name joins the site name with the sensor's serial. The record after the
        // empty one fills only the last column.
        assertEquals("\r\n2020-03-15 10:31,0,+31.0,+18.5,+0.5\r\n2020-03-15 11:31,0,,,+0.6", read("Site3(123457).txt"));
    }

    @Test
    public void parsesV14IntoOneFilePerSensor() throws Exception {
        parse("Site2.v14.raw", ascii("20031501103000:Site2:15:0M!0M1!1M!:013RIOTTECHGPLPTC021SN612345:"
                + "113ESIENVIRGPPRO 010SN000111:00+25.50+26.10+27.00+28.00+29.00+30.00:01+20.10+20.20+20.30+20.40:"
                + "10+30.1+0.25+21.3+0::00+25.60+26.20+27.10+28.10+29.10+30.10::10+31.0+0.30+21.0+1::00$S:01$S:10$E::"
                + "01+19.90+19.80+19.70+19.60:10+29.0+0.20+20.0+0:"), ",", ".csv", 1);
        // The probe and the GPPRO sensor each get their own file. $S is written as (skip) and $E
        // as (Error), and a record with no second segment leaves those columns empty.
        assertEquals("\r\n2020-03-15 10:31,0,+25.5,+26.1,+27.0,+28.0,+29.0,+30.0,+20.1,+20.2,+20.3,+20.4"
                + "\r\n2020-03-15 10:46,0,+25.6,+26.2,+27.1,+28.1,+29.1,+30.1,,,,"
                + "\r\n2020-03-15 11:01,0,(skip)"
                + "\r\n2020-03-15 11:16,0,,,,,,,+19.9,+19.8,+19.7,+19.6", read("Site2(612345).csv"));
        // Values are rounded to one decimal place, so +0.25 is written as +0.3.
        assertEquals("\r\n2020-03-15 10:31,1,+30.1,+0.3,+21.3,+0.0"
                + "\r\n2020-03-15 10:46,1,+31.0,+0.3,+21.0,+1.0"
                + "\r\n2020-03-15 11:01,1,(Error)"
                + "\r\n2020-03-15 11:16,1,+29.0,+0.2,+20.0,+0.0", read("Site2(000111).csv"));
        assertTrue(data("Site2.001").exists());
        // The test expects eight DATA broadcasts, as many as the rows written to the two files.
        assertEquals(8, texts("DATA").size());
    }

    @Test
    public void parsesV30WithTheLocalesDecimalComma() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is changed for the parse only and restored in finally, so later tests
        // keep their own decimal point.
        Locale.setDefault(Locale.GERMANY);
        try {
            parse("Site1.v30.raw", ascii("20031501103000:Site1:60:0M!0M1!1M!:013RIOTTECHGPLPTC021SN612345:"
                    + "113ESIENVIRGPPRO 010SN000111:@00+25.50+26.10+27.00+28.00+29.00+30.00:01+20.10+20.20+20.30+20.40:"
                    + "10+30.1+0.25-1.5+1:@00$S:10$E:@:@01+19.90+19.80+19.70+19.60:10+31.0+0.30+21.0+0:"), ";", ".txt", 0);
        } finally {
            Locale.setDefault(before);
        }
        // With tempUnit 0, temperatures are written in Fahrenheit: 20.1 × 1.8 + 32 = 68.18, shown
        // as +68,2 with the German decimal comma.
        assertEquals("\r\n2020-03-15 10:31;0;+25,5;+26,1;+27,0;+28,0;+29,0;+30,0;+68,2;+68,4;+68,5;+68,7"
                + "\r\n2020-03-15 11:31;0;(skip)"
                + "\r\n2020-03-15 13:31;0;;;;;;;+67,8;+67,6;+67,5;+67,3", read("Site1(612345).txt"));
        // The GPPRO sensor's third value is converted as well: -1.5 becomes +29,3. The empty
        // record between the skip and the next readings takes the 12:31 slot, so those readings
        // are stamped 13:31.
        assertEquals("\r\n2020-03-15 10:31;1;+30,1;+0,3;+29,3;+1,0"
                + "\r\n2020-03-15 11:31;1;(Error)"
                + "\r\n2020-03-15 13:31;1;+31,0;+0,3;+69,8;+0,0", read("Site1(000111).txt"));
        assertTrue(data("Site1.001").exists());
    }

    @Test
    public void parseOfAFileWithNoData() throws Exception {
        // A header with no records sends only the no-data message, writes no sensor file and still
        // renames the raw file to .001.
        parse("Site9.v30.raw", ascii("20031501103000:Site9:60:0M!:013RIOTTECHGPLPTC021SN612345:"), ",", ".txt", 1);
        assertEquals(Arrays.asList("No data to parse!"), texts("MSG"));
        assertTrue(texts("DATA").isEmpty());
        assertTrue(data("Site9.001").exists());
        assertFalse(data("Site9(612345).txt").exists());
    }
}
