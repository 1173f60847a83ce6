/*
 * Holds a sampling setup: fixed or variable mode, an interval in minutes, a daily activation time
 * in minutes after midnight and a threshold in degrees Celsius. It converts to and from a
 * space-separated string of integers that stores the threshold in tenths, and reads the same
 * numbers from a "$C" response. Both parsers fill a temporary object and copy it only on success,
 * so bad input leaves the current values unchanged.
 */
package com.talrobex.gpreader.misc;

public class SamplingConfig {
    public SamplingType getType() {
        return type;
    }
    public void setType(SamplingType type) {
        this.type = type;
    }
    public int getInterval() {
        return interval;
    }
    public void setInterval(int interval) {
        this.interval = interval;
    }
    public int getDailyActivateTimeInMinutes() {
        return dailyActivateTime;
    }
    public void setDailyActivateTime(int dailyActivateTime) {
        this.dailyActivateTime = dailyActivateTime;
    }
    public float getThresholdTemperature() {
        return tempThreshold;
    }
    public void setThresholdTemperature(float tempThreshold) {
        this.tempThreshold = tempThreshold;
    }

    public SamplingType type = SamplingType.FIXED;
    public int interval = 60; // [minutes]
    public int dailyActivateTime = 14 * 60; // [minutes]
    public float tempThreshold = -2; // [deg-c]

    public enum SamplingType {
        FIXED,
        VARIABLE
    }

    /**
     * Converts minutes to a 12-hour clock hour and drops the minutes: 0 gives 12, 840 gives 2 and
     * 720 gives 12.
     */
    public int getDailyActivateHour12() {
        int hour12 = dailyActivateTime / 60;
        if (hour12 == 0) hour12 = 12;
        else if (hour12 > 12) hour12 -= 12;
        return hour12;
    }

    public boolean isDailyActivateHourPM() {
        return dailyActivateTime >= 720;
    }

    /**
     * Sets a whole hour from 12-hour form: 12 AM gives 0, 12 PM gives 720 and 2 PM gives 840
     * minutes.
     */
    public void setDailyActivateTime(int hour12, boolean isPM) {
        if (hour12 != 12) {
            if (isPM) {
                hour12 += 12;
            }
        } else if (!isPM) {
            hour12 = 0;
        }
        this.dailyActivateTime = hour12 * 60;
    }

    public String thresholdTemperatureToString(boolean useFahrenheit) {
        // -2 °C gives 28.4 °F; String.format uses the default locale, so the decimal mark may be a
        // comma.
        float temperature = useFahrenheit?(9.f * tempThreshold / 5.f + 32.f):tempThreshold;
        return String.format("%.1f", temperature);
    }

    public void copy(SamplingConfig from) {
        this.type = from.type;
        this.interval = from.interval;
        this.tempThreshold = from.tempThreshold;
        this.dailyActivateTime = from.dailyActivateTime;
    }

    /**
     * Compares every field, including the float threshold, with exact ==.
     */
    public boolean isEqual(SamplingConfig secondItem) {
        return this.type == secondItem.type
                && this.interval == secondItem.interval
                && this.tempThreshold == secondItem.tempThreshold
                && this.dailyActivateTime == secondItem.dailyActivateTime;
    }

    public void fromGintCmdResponse(String response) {
        // like this...   "$C 10"  or "$C 10 -150 840"
        SamplingConfig tmpConfig = new SamplingConfig();
        try {
            // Drops the two-character prefix and splits on runs of whitespace, so "$C 10 -150 840"
            // gives interval 10, VARIABLE, -15.0 °C and 840 minutes.
            String[] intervalParts = response.substring(2).trim().split("\\s+");
            tmpConfig.interval = Math.min(Math.max(Integer.parseInt(intervalParts[0]), 0), 1440); // 0-1440の範囲に丸め込む
            // Exactly two values, or any non-number, throws and is caught, which leaves this
            // object as it was.
            if (intervalParts.length > 1) {
                tmpConfig.type = SamplingType.VARIABLE;
                tmpConfig.tempThreshold = Integer.parseInt(intervalParts[1]) * 0.1f;
                tmpConfig.dailyActivateTime = Integer.parseInt(intervalParts[2]);
            } else {
                tmpConfig.type = SamplingType.FIXED;
            }
        } catch (Exception e) {
            return;
        }
        this.copy(tmpConfig);
    }

    public void serializeFromString(String confString) {
        SamplingConfig tmpConfig = new SamplingConfig();
        try {
            // Splits on single spaces only, unlike fromGintCmdResponse; a single value keeps the
            // default FIXED type.
            String[] intervalParts = confString.split(" ");
            tmpConfig.interval = Math.min(Math.max(Integer.parseInt(intervalParts[0]), 0), 1440); // 0-1440の範囲に丸め込む
            if (intervalParts.length > 1) {
                tmpConfig.type = SamplingType.VARIABLE;
                tmpConfig.tempThreshold = Integer.parseInt(intervalParts[1]) * 0.1f;
                tmpConfig.dailyActivateTime = Integer.parseInt(intervalParts[2]);
            }
        } catch (Exception e) {
            return;
        }
        this.copy(tmpConfig);
    }

    /**
     * The threshold is written in tenths and cast toward zero, so -2.0 becomes -20 and the result
     * is "60 -20 840".
     */
    public String serializeToString() {
        if (type == SamplingType.FIXED) {
            return String.format("%d", interval);
        } else {
            return String.format("%d %d %d", interval, (int)(10.f * tempThreshold), dailyActivateTime);
        }
    }
}
