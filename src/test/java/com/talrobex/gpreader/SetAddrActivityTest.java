package com.talrobex.gpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jesusm.holocircleseekbar.lib.HoloCircleSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.Host;
import stubs.LoggerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SetAddrActivityTest {
    private static final String SENSOR_ADDR = "com.talrobex.gpreader.extra.SENSOR_ADDR";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    /** A finger on the outer wheel: down at the top, moved round to the tick of index, lifted. */
    private static void drag(Activity activity, int index) {
        HoloCircleSeekBar wheel = activity.findViewById(R.id.pickerB);
        assertTrue(wheel.getWidth() > 0);
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, r = cx * 0.8f;
        double a = Math.toRadians(index * 360.0 / HoloCircleSeekBar.MAX_VALUE);
        float x = cx + (float) (r * Math.sin(a)), y = cy - (float) (r * Math.cos(a));
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy - r, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void setsTheSensorAddressOnTheLogger() throws Exception {
        LoggerStandIn logger = LoggerStandIn.load(new File("stubs/loggers/fw14.cfg"));
        Host host = new Host(storage.getRoot(), logger, System.out);
        host.start(MainActivity.class, new Intent(app, MainActivity.class));
        host.tap("Connect");
        host.pump(300);
        host.pick(logger.bleName());
        host.pump(2500);

        // no sensor at '5': the error dialog; Back after a change asks first
        Activity set = host.start(SetAddrActivity.class, new Intent(app, SetAddrActivity.class).putExtra(SENSOR_ADDR, '5'));
        drag(set, 11);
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
        set = host.start(SetAddrActivity.class, new Intent(app, SetAddrActivity.class).putExtra(SENSOR_ADDR, '1'));
        assertEquals("1", text(set, R.id.cur_addr));
        drag(set, 11);
        host.tap("btn_set_addr_ok");
        host.pump(1500);
        assertEquals(host.screenText(), MainActivity.class, host.top().getClass());
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals('B', shadowOf(set).getResultIntent().getCharExtra(SENSOR_ADDR, '?'));
        assertEquals("B13ESIENVIRGPPRO 010SN000111", logger.sensorId('B'));
        assertNull(logger.sensorId('1'));
    }
}
