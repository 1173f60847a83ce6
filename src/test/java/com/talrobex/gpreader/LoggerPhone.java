package com.talrobex.gpreader;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.talrobex.gpreader.misc.DownloadFileHelper;
import com.talrobex.gpreader.misc.SysLogHelper;
import com.talrobex.gpreader.unittest.TestDataFileHelper;
import com.talrobex.gpreader.unittest.UTCenter;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.LoggerStandIn;

/**
 * The phone stand-in with one stand-in logger in range, MainActivity started, as the tests of
 * MainActivity's logger jobs use it: the user's actions go through Host, the checks read the screen,
 * the files and the logger's state.
 */
final class LoggerPhone {
    final LoggerStandIn logger;
    final Host host;

    LoggerPhone(File storage, File loggerConfig) throws Exception {
        logger = LoggerStandIn.load(loggerConfig);
        host = new Host(storage, logger, System.out);
        host.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** As a new process on a phone: Robolectric keeps the app's statics between tests. */
    static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[] {DownloadFileHelper.class, TestDataFileHelper.class, SysLogHelper.class, UTCenter.class}) {
            Field f = c.getDeclaredField(c == UTCenter.class ? "_instance" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A logger config written from text into folder (format: stubs/host/java/stubs/LoggerFirmware.java). */
    static File config(File folder, String name, String text) throws IOException {
        File f = new File(folder, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** About: flips the temperature switch (to °F) and/or the logging box, then Back. */
    void about(boolean fahrenheit, boolean logging) {
        host.tap("About");
        host.pump(300);
        if (fahrenheit) host.tap("tempUnitSwitch");
        if (logging) host.tap("loggingCheckBox");
        host.back();
        host.pump(300);
    }

    /** Connect, pick the logger, and wait for the bytes available to download (the find at connect). */
    void connect() {
        host.tap("Connect");
        host.pump(300);
        host.pick(logger.bleName());
        waitForConsole("available to download.", 6000);
        waitUntil(() -> text(R.id.batteryLevel).endsWith("V"), 4000, "the battery line");
    }

    String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    String console() {
        return text(R.id.consoleText);
    }

    void waitForConsole(String part, long ms) {
        waitUntil(() -> host.top() instanceof MainActivity && console().contains(part), ms,
                "console to show \"" + part + "\"");
    }

    void waitUntil(BooleanSupplier done, long ms, String what) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen:\n" + host.screenText());
            }
            host.pump(100);
        }
    }

    /** Waits for the front dialog (a progress dialog, dismissed from its own thread) to close. */
    void waitForNoDialog(long ms) {
        waitUntil(() -> host.frontDialog() == null, ms, "the dialog to close");
    }

    Activity top() {
        return host.top();
    }

    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /** The lines of a file in Documents/GPReader (CRLF or LF). */
    static List<String> lines(String name) throws IOException {
        File f = new File(Host.dataDir(), name);
        if (!f.exists()) return new ArrayList<>();
        return new ArrayList<>(List.of(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r?\n", -1)));
    }

    static boolean exists(String name) {
        return new File(Host.dataDir(), name).exists();
    }
}
