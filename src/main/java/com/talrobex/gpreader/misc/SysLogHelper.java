/*
 * Appends timestamped lines to a log file in the app's data storage directory, gated by a level
 * stored in shared preferences. The single instance is created on first use; it then reads the
 * level and creates the file. setLogLevel clamps and persists the level, and log writes one line
 * per call.
 */
package com.talrobex.gpreader.misc;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrobex.gpreader.MyApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SysLogHelper
{
    public static final int LOG_LEVEL_DISABLED = 0;
    public static final int LOG_LEVEL_ENABLED = 1;
    public static final int LOG_LEVEL_VERBOSE = 2;

    private static SysLogHelper instance = null;
    private int logLevel = LOG_LEVEL_DISABLED;
    private File logFile;


    /**
     * The first call constructs the instance, and later calls return the same object.
     */
    public static SysLogHelper getInstance()
    {
        if (instance == null)
            instance = new SysLogHelper();

        return instance;
    }

    private SysLogHelper()
    {
        // The stored level is clamped to 0..2, so an out-of-range stored value maps to the nearest
        // valid level.
        logLevel = Math.min(Math.max(MyApplication.getInstance().getSharedPreferences("GPReaderPrefs", Context.MODE_PRIVATE).getInt("logging", LOG_LEVEL_DISABLED), LOG_LEVEL_DISABLED), LOG_LEVEL_VERBOSE);

        File fDir = DownloadDataParser.getInstance().makeDataStorageDir();
        logFile = new File(fDir, "GPReaderLog.txt");
        // A failure to create the file is only printed, and each log call still opens the file for
        // writing.
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    public int getLogLevel()
    {
        return logLevel;
    }


    public void setLogLevel(int level)
    {
        // Out-of-range levels are clamped before saving, so 5 becomes 2 and -1 becomes 0.
        logLevel = Math.min(Math.max(level, LOG_LEVEL_DISABLED), LOG_LEVEL_VERBOSE);

        SharedPreferences prefs = MyApplication.getInstance().getSharedPreferences("GPReaderPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("logging", logLevel);
        editor.commit();
        editor.apply();
    }


    public void log(String theString)
    {
        if (logLevel == LOG_LEVEL_DISABLED)
            return;

        // messages marked with '#' are written only at verbose level
        if ((theString.charAt(1) == '#') && (logLevel < LOG_LEVEL_VERBOSE))
            return;

        // The file is opened in append mode and closed by try-with-resources on every call, so the
        // line is on disk when the method returns.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true)))
        {
            Calendar cal = Calendar.getInstance();
            // Each line starts with the local date and time in brackets, followed by a space.
            SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ");
            writer.append(sdf.format(cal.getTime()));
            writer.append(theString);
            writer.newLine();
            writer.flush();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
}
