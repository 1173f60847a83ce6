/*
 * Handles a segmented sensor whose segment count comes from create: there is one moisture value
 * per segment, and the temperature count is derived from the model substring in the ID. Holder 0
 * carries moisture and holder 1 temperature. The display labels these as segments with % and as
 * temperatures, and row output converts only holder 1 to Fahrenheit.
 */
package com.talrobex.gpreader.misc;

import java.util.ArrayList;
import java.util.List;

class Sdi12Sensor_GPLP extends Sdi12Sensor {
    /**
     * The digit read after "SN". It is 0 when create found no "SN", which makes getSN return the
     * address.
     */
    private int segNum;
    public Sdi12Sensor_GPLP(char addr, String idStr, int segNum) {
        super(addr, idStr);
        this.segNum = segNum;
        m0ValCount = segNum;

        // Checked before the shorter "GPLPT", which it contains. Integer division matters: segNum
        // 6 gives 6/2*3-6 = 3, segNum 5 gives 2*3-5 = 1, and segNum 3 gives 0.
        if(idStr.indexOf("ENVIRGPLPT") >= 0) {
            m1ValCount = segNum / 2 * 3 - segNum;
        } else if(idStr.indexOf("GPLPTC") >= 0) {
            switch(segNum) {
                case 3: {
                    m1ValCount = 2;
                    break;
                }
                case 5: {
                    m1ValCount = 3;
                    break;
                }
                case 6:
                case 7: {
                    m1ValCount = 4;
                    break;
                }
                case 8: {
                    m1ValCount = 5;
                    break;
                }
            }
        } else if (idStr.indexOf("GPLPTN") >= 0) {
            switch(segNum) {
                case 3: {
                    m1ValCount = 4;
                    break;
                }
                case 6: {
                    m1ValCount = 8;
                    break;
                }
            }
        } else if(idStr.indexOf("GPLPT") >= 0) {
            // Half the segments rounded down, so 5 gives 2.
            m1ValCount = segNum / 2;
        }

        // Both holders are created for every model, even where m1ValCount is 0.
        measurements[0] = new Sdi12MeaDataHolder(0);
        measurements[1] = new Sdi12MeaDataHolder(1);
    }

    @Override
    public String getSN()
    {
        if (segNum == 0) {
            return Character.toString(addr);
        }
        else {
            return super.getSN();
        }
    }

    @Override
    public List<Object> parseShowMeasuredData(String result, int idx, char sDecimalPoint, boolean isDegF) {
        // Process the contents for User Interface display
        String[] dataStrs = breakDataStr(result);
        String str = "";
        switch(idx) {
            case 0: {
                // 0: Moisture
                for (int i = 0; i < dataStrs.length; ++i) {
                    str += "Seg." + (i+1) + ": ";
                    str += dataStrs[i].replace('.', sDecimalPoint) + "%\n";
                }
                break;
            }
            case 1: {
                // 1: Temperature
                for (int i = 0; i < dataStrs.length; ++i) {
                    if(isDegF) {
                        str += "Temp." + (i+1) + ": ";
                        str += convertCtoF(dataStrs[i]).replace('.', sDecimalPoint) + "°F\n";
                    } else {
                        str += "Temp." + (i+1) + ": ";
                        str += dataStrs[i].replace('.', sDecimalPoint) + "°C\n";
                    }
                }
                break;
            }
            default: {
                // Additional
                return super.parseShowMeasuredData(result, idx, sDecimalPoint, isDegF);
            }
        }
        List<Object> list = new ArrayList<>();
        list.add(dataStrs.length);
        list.add(str);
        return list;
    }

    @Override
    public String retriveDataForMea(Sdi12MeaDataHolder dataHolder, String separator, char sDecimalPoint, boolean isDegF) {
        String strTmpCard = "";
        // Process success data
        int meaIndex = dataHolder.getMeaIndex();
        switch (dataHolder.getState()) {
            case Sdi12MeaDataHolder.MEA_STATE_DATA: {  // data ready
                List<Float> dataList = dataHolder.getDataList();
                // Only holder 1 is converted: 21.5 becomes 9*21.5/5+32 = 70.7, written "+70.7".
                if (meaIndex == 1 && isDegF) {
                    for (float f : dataList) {
                        strTmpCard += String.format("%+.1f", 9.0f * f / 5.0f + 32.0f).replace('.', sDecimalPoint) + separator;
                    }
                } else {
                    for (float f : dataList) {
                        strTmpCard += String.format("%+.1f", f).replace('.', sDecimalPoint) + separator;
                    }
                }
                break;
            }
            default: {
                // A holder that is not ready emits one empty field per expected value, so holder 1
                // of a GPLPT sensor with 6 segments gives 3.
                int val_count = (meaIndex == 0) ? m0ValCount : m1ValCount;
                for (int i = 0; i < val_count; ++i) {
                    strTmpCard += separator;
                }
            }
        }
        return strTmpCard;
    }
}
