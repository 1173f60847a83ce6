/*
 * Handles a sensor reporting a single moisture value: only holder 0 exists, the display shows the
 * first parsed value as a percentage, and a ready holder writes only its first value to the row.
 */
package com.talrobex.gpreader.misc;

import java.util.ArrayList;
import java.util.List;

class Sdi12Sensor_GPLITE018 extends Sdi12Sensor {
    public Sdi12Sensor_GPLITE018(char addr, String idStr) {
        super(addr, idStr);
        m0ValCount = 1;
        measurements[0] = new Sdi12MeaDataHolder(0);
    }

    @Override
    public List<Object> parseShowMeasuredData(String result, int idx, char sDecimalPoint, boolean isDegF) {
        // Process the contents for User Interface display
        String str;
        switch(idx) {
            case 0: {
                // 0: Moisture
                String[] dataStrs = breakDataStr(result);
                // Only the first parsed value is shown, and the count is fixed at 1 whatever else
                // the response held.
                str = "Moisture:\n" + dataStrs[0].replace('.', sDecimalPoint) + "%\n";
                List<Object> list = new ArrayList<>();
                list.add(1);
                list.add(str);
                return list;
            }
            default: {
                // Additional
                return super.parseShowMeasuredData(result, idx, sDecimalPoint, isDegF);
            }
        }
    }

    @Override
    public String retriveDataForMea(Sdi12MeaDataHolder dataHolder, String separator, char sDecimalPoint, boolean isDegF) {
        String strTmpCard = "";
        switch (dataHolder.getState()) {
            case Sdi12MeaDataHolder.MEA_STATE_DATA: {  // data ready
                // Only the moisture value is written
                List<Float> dataList = dataHolder.getDataList();
                // Values after the first are dropped and one decimal is kept, so 23.456 gives
                // "+23.5". A holder that is not ready yields one empty field, matching its single
                // column.
                strTmpCard += String.format("%+.1f", dataList.get(0)).replace('.', sDecimalPoint) + separator;
                break;
            }
            default:
                strTmpCard += separator;
        }
        return strTmpCard;
    }
}
