package com.talrobex.gpreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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
    public void mainActivityShowsConnectAndConsole() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button connect = activity.findViewById(R.id.btnScan);
        assertEquals("Connect", connect.getText().toString());
        assertTrue(activity.findViewById(R.id.consoleText).isShown());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loggerButtons).getVisibility());
    }

    @Test
    public void configActivityShowsWhatMainActivityPasses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = new Intent(main, ConfigActivity.class)
                .putExtra(main.getString(R.string.intent_param_friendly_name), "Field7")
                .putExtra(main.getString(R.string.intent_param_log_interval), 60)
                .putExtra(main.getString(R.string.intent_param_mea_cmd), "0M!1M1!");
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        assertEquals("Field7", ((EditText) config.findViewById(R.id.logger_name)).getText().toString());
        Spinner interval = config.findViewById(R.id.spinnerInterval);
        assertTrue(interval.getSelectedItem().toString().startsWith("60 "));
        assertEquals(2, ((ListView) config.findViewById(R.id.list_mea_cmd)).getAdapter().getCount());
    }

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
