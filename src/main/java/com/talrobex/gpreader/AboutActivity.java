/*
 * Shows the app's version and lets the user view and change three integer settings kept in the
 * "GPReaderPrefs" shared preferences: temperature unit, logging and showing advanced services.
 * onCreate reads each stored value and sets its widget to match. Each touch handler reads its
 * widget's new state and writes the matching int back under the same key. Two buttons open an
 * email draft and a web page through ACTION_VIEW intents.
 */
package com.talrobex.gpreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

public class AboutActivity extends Activity {
    /**
     * A mailto URI whose subject and body travel as query parameters; salesButtonTouch parses it
     * with Uri.parse.
     */
    private static final String URLEMail =
        "mailto:sales@vendor.example?subject=Please send me more information&body=Please send me more information about your sensors and accessories.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // display version
        TextView tv = findViewById(R.id.tvVersion);
        tv.setText("Version 1.1.8");

        // show temp unit setting
        SharedPreferences prefs = getSharedPreferences(
            "GPReaderPrefs", Context.MODE_PRIVATE);
        // Defaults to 1 when the key was never written, so a first launch shows the switch
        // unchecked.
        int tempUnit = prefs.getInt("tempUnit", 1);
        Switch tempSwitch = findViewById(R.id.tempUnitSwitch);
        // The switch is checked for unit 0 and unchecked for any other value, e.g. a stored 1
        // shows unchecked.
        tempSwitch.setChecked (tempUnit == 0);

        // show logging setting
        int logging = prefs.getInt("logging", 0);
        CheckBox logbox = findViewById(R.id.loggingCheckBox);
        // Unlike the unit switch, checked means 1 here, and the default 0 leaves the box clear.
        logbox.setChecked (logging == 1);

        // show advanced services setting 
        int showAdvanced = prefs.getInt("showAdvanced", 0);
        Switch advSwitch = findViewById(R.id.showAdvancedSwitch);
        advSwitch.setChecked (showAdvanced == 1);
    }

    public void backButtonTouch (View view) {
        Log.d ("AboutActivity", "Back Button touched.");
        // Closes this screen; settings need no saving here because each handler already stored
        // them.
        finish();
    }

    public void salesButtonTouch (View view) {
        Log.d ("AboutActivity", "Sales Button touched.");
        // The whole mailto URI is the data, so the handling app takes address, subject and body
        // from it.
        Intent emailIntent = new Intent (Intent.ACTION_VIEW);
        emailIntent.setData (Uri.parse(URLEMail));
        startActivity(emailIntent);
    }

    public void webButtonTouch (View view) {
        Log.d ("AboutActivity", "Web Button touched.");
        Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse("https://vendor.example"));
        startActivity (intent);
    }

    public void tempUnitSwitchTouch (View view) {
        Log.d ("AboutActivity", "Temp Unit Switch touched.");
        // get state of switch
        Switch tempSwitch = findViewById(R.id.tempUnitSwitch);
        boolean switchState = tempSwitch.isChecked();
        // The inverse of onCreate's mapping: checked stores 0, unchecked stores 1, so reopening
        // the screen shows the same state.
        int tempUnit = switchState ? 0 : 1;
        // store the current setting in shared preferences
        SharedPreferences prefs = getSharedPreferences (
            "GPReaderPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit ();
        editor.putInt("tempUnit", tempUnit);
        editor.commit ();
        editor.apply ();
    }

    public void loggingCheckBoxTouch (View view) {
        Log.d ("AboutActivity", "Logging CheckBox touched.");
        // get state of CheckBox
        CheckBox logbox = findViewById(R.id.loggingCheckBox);
        boolean boxState = logbox.isChecked();
        // Checked stores 1 and cleared stores 0, matching how onCreate reads "logging".
        int logging = boxState ? 1 : 0;
        // store the current setting in shared preferences
        SharedPreferences prefs = getSharedPreferences (
            "GPReaderPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit ();
        editor.putInt("logging", logging);
        editor.commit ();
        editor.apply ();
    }

    public void showAdvancedSwitchTouch (View view) {
        Log.d ("AboutActivity", "Show Advanced Switch touched.");
        // get state of switch
        Switch advSwitch = findViewById(R.id.showAdvancedSwitch);
        boolean switchState = advSwitch.isChecked();
        // Checked stores 1 and unchecked stores 0, matching onCreate's reading of "showAdvanced".
        int showAdvanced = switchState ? 1 : 0;
        // store the current setting in shared preferences
        SharedPreferences prefs = getSharedPreferences (
            "GPReaderPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit ();
        editor.putInt("showAdvanced", showAdvanced);
        editor.commit ();
        editor.apply ();
    }
}
