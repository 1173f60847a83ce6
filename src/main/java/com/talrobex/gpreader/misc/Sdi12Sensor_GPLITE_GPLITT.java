/*
 * Handles a sensor with one moisture and one temperature value, held in holder 0 beside an extra
 * holder 1. Display of index 0 shows both values with the temperature in °C or °F. Row output
 * writes holder 0 as moisture then temperature, and the V12 header always has exactly these two
 * columns.
 */
package com.talrobex.gpreader.misc;

import java.util.ArrayList;
import java.util.List;

class Sdi12Sensor_GPLITE_GPLITT extends Sdi12Sensor {
    public Sdi12Sensor_GPLITE_GPLITT(char addr, String idStr) {
        super(addr, idStr);
        m0ValCount = 1;
        m1ValCount = 1;
        measurements[0] = new Sdi12MeaDataHolder(0);
        measurements[1] = new Sdi12MeaDataHolder(1);
    }

    @Override
    public List<Object> parseShowMeasuredData(String result, int idx, char sDecimalPoint, boolean isDegF) {
        // Process the contents for User Interface display
        String str;
        switch(idx) {
            case 0: {
                // 0: Moisture and Temperature
                String[] dataStrs = breakDataStr(result);
                // Expects at least two parsed values, moisture first; a response with one value
                // throws at dataStrs[1].
                str = "Moisture:\n" + dataStrs[0].replace('.', sDecimalPoint) + "%\n";
                if (isDegF) {
                    // convertCtoF turns "+20.0" into "+68.0" before the decimal point is replaced.
                    str += "Temperature:\n" + convertCtoF(dataStrs[1]).replace('.', sDecimalPoint) + "°F\n";
                } else {
                    str += "Temperature:\n" + dataStrs[1].replace('.', sDecimalPoint) + "°C\n";
                }
                List<Object> list = new ArrayList<>();
                // The count is fixed at 2 however many values were parsed.
                list.add(2);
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
        // Process success data
        int meaIndex = dataHolder.getMeaIndex();
        switch (dataHolder.getState()) {
            case Sdi12MeaDataHolder.MEA_STATE_DATA: {  // data ready
                List<Float> dataList = dataHolder.getDataList();
                switch (meaIndex) {
                    // Only the first two values of holder 0 are written, and only the second is
                    // converted, so 20.0 with isDegF gives "+68.0".
                    case 0: {   // Moisture and Temperature 1
                        // <data(Moist)>, <data(Temp)>
                        strTmpCard += String.format("%+.1f", dataList.get(0)).replace('.', sDecimalPoint) + separator;
                        if (isDegF) {
                            strTmpCard += String.format("%+.1f", 9.0f * dataList.get(1) / 5.0f + 32.0f).replace('.', sDecimalPoint) + separator;
                        } else {
                            strTmpCard += String.format("%+.1f", dataList.get(1)).replace('.', sDecimalPoint) + separator;
                        }
                        break;
                    }
                    // Other holders write every value with one decimal and no Fahrenheit
                    // conversion.
                    default: {  // Other
                        for (float f : dataList) {
                            strTmpCard += String.format("%+.1f", f).replace('.', sDecimalPoint) + separator;
                        }
                    }
                }
                break;
            }
            default: {
                // A holder that is not ready still emits one empty field per expected value, so
                // columns stay aligned. Holder 0 carries moisture and temperature, so it uses
                // m0ValCount + m1ValCount, and any other holder uses m1ValCount.
                int val_count = (meaIndex == 0) ? m0ValCount + m1ValCount : m1ValCount;
                for (int i = 0; i < val_count; ++i) {
                    strTmpCard += separator;
                }
            }
        }
        return strTmpCard;
    }

    @Override
    public String generateDataHeadersV12(String separator)
    {
        String str = "Date/Time";
        str += separator + "Moisture";
        str += separator + "Temperature";
        return str;
    }
}
