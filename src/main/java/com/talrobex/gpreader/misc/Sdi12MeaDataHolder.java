/*
 * Keeps the latest result for one SDI-12 measurement index: the parsed values, their source
 * strings, and a state of empty, skip, error or data. Input is ignored until enable is called, and
 * clear empties the lists and resets the state without disabling the holder.
 */
package com.talrobex.gpreader.misc;

import java.util.ArrayList;
import java.util.List;

public class Sdi12MeaDataHolder {
    private int index;
    private int state; // 0: no data, 1: skip, 2:error, 3:data
    public static final int MEA_STATE_EMPTY = 0;
    public static final int MEA_STATE_SKIP = 1;
    public static final int MEA_STATE_ERR = 2;
    public static final int MEA_STATE_DATA = 3;
    private boolean enabled = false;
    private List<Float> dataList = new ArrayList<>();

    public int getMeaIndex() {
        return index;
    }
    public int getState() {
        return state;
    }

    private List<String> dataStrList = new ArrayList<>();
    public Sdi12MeaDataHolder(int index) {
        this.index = index;
        this.state = MEA_STATE_EMPTY;
    }

    public boolean isEnabled() {
        return enabled;
    }
    public void enable() {
        this.enabled = true;
    }
    /**
     * Returns the list itself, not a copy, so callers see later changes.
     */
    public List<Float> getDataList() {
        return dataList;
    }
    public List<String> getDataStrList() {
        return dataStrList;
    }

    public void clear() {
        this.dataList.clear();
        this.dataStrList.clear();
        this.state = MEA_STATE_EMPTY;
    }

    /**
     * A skip or error marker sets the state only when it is empty, so it never replaces stored
     * data or an earlier marker; any other string replaces both lists.
     */
    public void parseDataStr(String dataStr) {
        if (!enabled) return;
        if (dataStr.indexOf("$S") >= 0) {
            if (this.state == Sdi12MeaDataHolder.MEA_STATE_EMPTY) {
                this.state = Sdi12MeaDataHolder.MEA_STATE_SKIP;
            }
        } else if (dataStr.indexOf("$E") >= 0) {
            if (this.state == Sdi12MeaDataHolder.MEA_STATE_EMPTY) {
                this.state = Sdi12MeaDataHolder.MEA_STATE_ERR;
            }
        } else {
            this.dataList.clear();
            this.dataStrList.clear();
            try {
                for (String d : Sdi12Sensor.breakDataStr(dataStr)) {
                    this.dataStrList.add(d);
                    this.dataList.add(Float.parseFloat(d));
                }
                this.state = Sdi12MeaDataHolder.MEA_STATE_DATA;
            } catch (Exception e) {
                dataStrList.clear();
                this.dataList.clear();
                this.state = Sdi12MeaDataHolder.MEA_STATE_ERR;
            }
        }
    }
}
