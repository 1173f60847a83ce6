/*
 * Checks, once per sensor row, that tapping Measure on a connected firmware 1.3 logger prints the
 * sensor ID and then the value layout of that sensor's type. Each run writes a logger config in
 * which sensor 0 has the row's ID and answers its M command with the row's values, and those
 * values also fill the single stored record. The test then connects, taps Measure and polls the
 * console for the expected start. Only after the logger's end-of-memory text appears does it check
 * that start once more.
 */
package com.talrobex.gpreader;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * Measure below firmware 1.4: the sensor ID and the values laid out for the sensor type of the
 * logged sensor (GPLITE, GPLITE 018, GPLITT, GPPRO, Stevens, generic; the GPLP layout is in
 * MainJobsTest). One 1.3 stand-in logger per type, connected once.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MeasureLayoutsTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Each row holds the sensor ID, the raw values answer and the expected layout, and the test is
     * named after the ID, so a failing run shows which sensor type broke. The rows differ in value
     * count: the GPLITE 018 row has one value and expects one Moisture line, while the Stevens row
     * has nine and expects nine lines plus a footnote.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> sensors() {
        return Arrays.asList(new Object[][] {
            {"013ESIENVIRGPLITE010SN123456", "+28.4+19.6", "Moisture:\n+28.4%\nTemperature:\n+19.6\u00B0C\n"},
            {"013ESIENVIRGPLITE018SN223344", "+33.2", "Moisture:\n+33.2%\n"},
            {"013ESIENVIRGPLITT010SN123457", "+31.0+18.5", "Moisture:\n+31.0%\nTemperature:\n+18.5\u00B0C\n"},
            {"013ESIENVIRGPPRO 010SN000111", "+30.1+0.25+21.3+0",
                    "Moist.: +30.1%\nE.C.: +0.25 dS/m\nTemperature: +21.3 \u00B0C\nW.F.: +0\n"},
            {"013STEVENSW000001 2.9 HP12345678", "+0.251+0.034+21.4+70.5+0.031+12.8+0.4+12.6+0.3",
                    "Moist.: +0.251 m\u00B3/m\u00B3\nSoil Cond. (T.C.): +0.034 S/m\nSoil Temp.: +21.4 \u00B0C\n"
                    + "Soil Temp.: +70.5 \u00B0F\nSoil Cond: +0.031 S/m\nReal Diel.: +12.8\nImag. Diel.: +0.4\n"
                    + "Real Diel. (T.C.): +12.6\nImag. Diel. (T.C.): +0.3\n\n(T.C.=Temperature Corrected)\n"},
            {"013DECAGON 5TE   400", "+12.5+0.03+21.4", "Val.1: +12.5\nVal.2: +0.03\nVal.3: +21.4\n"},
        });
    }

    private final String id;
    private final String values;
    private final String layout;

    public MeasureLayoutsTest(String id, String values, String layout) {
        this.id = id;
        this.values = values;
        this.layout = layout;
    }

    @Test
    public void measureShowsTheSensorsLayout() throws Exception {
        // The config is written into a fresh cfg folder under the temporary root. The record line
        // repeats the same values after a 00 prefix, so the stored data matches the measurement.
        File cfg = LoggerPhone.config(storage.newFolder("cfg"), "logger.cfg", String.join("\n",
                "ble.name=GPLogger-13M",
                "ble.address=C0:FF:EE:00:13:0A",
                "firmware=SwRev1.3",
                "interval=15",
                "measure=0M!",
                "logging=1",
                "start=20031501103000",
                "sensor.0=" + id,
                "sensor.0.M=" + values,
                "record=00" + values,
                ""));
        LoggerPhone p = new LoggerPhone(storage.getRoot(), cfg);
        p.connect();
        p.host.tap("Measure");
        // For the GPLITE 018 row this is "Sensor
        // ID:\n013ESIENVIRGPLITE018SN223344\n\nMoisture:\n+33.2%\n". Carriage returns are stripped
        // from the console first, so only \n line endings are compared.
        String expected = "Sensor ID:\n" + id + "\n\n" + layout;
        p.waitUntil(() -> p.console().replace("\r", "").startsWith(expected), 6000, "the layout:\n" + expected);
        // all values in: the logger's end of memory follows
        p.waitForConsole("bytes of data\navailable to download.", 3000);
        // Checked again after the download text so that output printed later has not changed the
        // head of the console.
        assertTrue(p.console().replace("\r", "").startsWith(expected));
    }
}
