package com.talrobex.gpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void aboutTogglesPersistAcrossRecreation() {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = controller.get();
        ((Switch) about.findViewById(R.id.tempUnitSwitch)).performClick();
        ((CheckBox) about.findViewById(R.id.loggingCheckBox)).performClick();
        ((Switch) about.findViewById(R.id.showAdvancedSwitch)).performClick();
        about = controller.recreate().get();
        assertTrue(((Switch) about.findViewById(R.id.tempUnitSwitch)).isChecked());
        assertTrue(((CheckBox) about.findViewById(R.id.loggingCheckBox)).isChecked());
        assertTrue(((Switch) about.findViewById(R.id.showAdvancedSwitch)).isChecked());
        assertEquals(0, about.getSharedPreferences("GPReaderPrefs", 0).getInt("tempUnit", 1));
        assertTrue(((TextView) about.findViewById(R.id.tvVersion)).getText().length() > 0);
    }
}
