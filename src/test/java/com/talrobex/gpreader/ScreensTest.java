/*
 * Robolectric checks of two screen behaviours. The About screen's three toggles must survive an
 * activity recreation and must store the temperature unit. A two-finger spread must enlarge the
 * console text on both MainActivity and UTCaseHolderActivity. The pinch helper sends one whole
 * gesture through the activity's dispatchTouchEvent and builds each event with finger.
 */
package com.talrobex.gpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.talrobex.gpreader.unittest.UTCaseHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void aboutTogglesPersistAcrossRecreation() {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = controller.get();
        ((Switch) about.findViewById(R.id.tempUnitSwitch)).performClick();
        ((CheckBox) about.findViewById(R.id.loggingCheckBox)).performClick();
        ((Switch) about.findViewById(R.id.showAdvancedSwitch)).performClick();
        // recreate destroys and rebuilds the activity as a configuration change would, so the
        // checks below read the states that the new instance restored.
        about = controller.recreate().get();
        assertTrue(((Switch) about.findViewById(R.id.tempUnitSwitch)).isChecked());
        assertTrue(((CheckBox) about.findViewById(R.id.loggingCheckBox)).isChecked());
        assertTrue(((Switch) about.findViewById(R.id.showAdvancedSwitch)).isChecked());
        // The default of 1 given here makes the assertion fail if the key was never written; after
        // one toggle the stored unit must be 0.
        assertEquals(0, about.getSharedPreferences("GPReaderPrefs", 0).getInt("tempUnit", 1));
        assertTrue(((TextView) about.findViewById(R.id.tvVersion)).getText().length() > 0);
    }

    /** Two fingers 400 px apart spread to 520 px on a 2x screen: the console's text grows by under a fifth. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void pinchGrowsTheConsoleTextByTheFingersSpread() {
        pinch(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.consoleText);
        pinch(Robolectric.buildActivity(UTCaseHolderActivity.class).setup().get(), R.id.ut_console_text);
    }

    private static void pinch(Activity screen, int consoleId) {
        TextView console = screen.findViewById(consoleId);
        float before = console.getTextSize();
        // The first finger goes down at span 400, then the second pointer goes down; its pointer
        // index 1 is shifted into the action bits, as Android expects for ACTION_POINTER_DOWN.
        screen.dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, 1, 400));
        screen.dispatchTouchEvent(finger(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 400));
        // The moves happen at spans 440, 480 and 520, so the last span is 1.3 times the first.
        for (int span = 440; span <= 520; span += 40) screen.dispatchTouchEvent(finger(MotionEvent.ACTION_MOVE, 2, span));
        screen.dispatchTouchEvent(finger(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 520));
        float after = console.getTextSize();
        // The upper bound of 1.2 is below that 1.3 ratio, so the text must grow, but by less than
        // the fingers spread; on failure the message shows both sizes.
        assertTrue(before + " -> " + after, after > before && after < 1.2f * before);
    }

    private static MotionEvent finger(int action, int fingers, int span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers sit symmetrically about x = 300 on one row. Span 400 puts finger 0 at
            // 100 and finger 1 at 500, and the one-finger down event uses only x = 100.
            coords[i].x = 300 + (i == 0 ? -span : span) / 2f;
            coords[i].y = 500;
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now. The trailing arguments are meta state and button
        // state, x and y precision of 1, then device, edge flags, source and flags, all 0.
        return MotionEvent.obtain(t, t, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
