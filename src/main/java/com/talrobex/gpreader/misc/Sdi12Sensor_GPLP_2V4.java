/*
 * Models a segmented SDI-12 sensor whose M0 measurement returns one value per segment and whose
 * optional M1 and M2 measurements return temperatures. The constructor derives the expected value
 * count of each measurement from the segment count and the board flag. It creates data holders
 * only for measurements expected to carry values. parseShowMeasuredData turns a raw reply into
 * display text, and retriveDataForMea renders a holder as separator-terminated columns. Both defer
 * to the base class when a reply or state doesn't fit the expected shape.
 */
package com.talrobex.gpreader.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Sdi12 segmented sensor with optional temperature readings
 */
class Sdi12Sensor_GPLP_2V4 extends Sdi12Sensor
{
    /**
     * Stays 0 when the constructor gets a segment count outside 2, 3, 4, 5, 6 and 8, and then no
     * M0 reply passes the length check in parseShowMeasuredData.
     */
    private int segNum = 0;

    private boolean tempEn = false;
    private int tempNumM1 = 0;
    private int tempNumM2 = 0;


    public Sdi12Sensor_GPLP_2V4(char addr, String idStr, int segNum, boolean tempEn, boolean is2SegLeadingBoard)
    {
        super(addr, idStr);

        this.tempEn = tempEn;

        // Each supported count fixes the M1 and M2 temperature counts; for example, 6 segments
        // give 7 M1 values and 3 M2 values on a leading board with two segments, otherwise 4 M2
        // values.
        switch (segNum)
        {
            case 2:
                this.segNum = segNum;
                tempNumM1 = 4;
                tempNumM2 = 0;
                break;
            case 3:
                this.segNum = segNum;
                tempNumM1 = 6;
                tempNumM2 = 0;
                break;
            case 4:
                this.segNum = segNum;
                tempNumM1 = 7;
                tempNumM2 = 0;
                break;
            case 5:
                this.segNum = segNum;
                tempNumM1 = 7;
                tempNumM2 = 2;
                break;
            case 6:
                this.segNum = segNum;
                tempNumM1 = 7;
                tempNumM2 = (is2SegLeadingBoard ? 3 : 4);
                break;
            case 8:
                this.segNum = segNum;
                tempNumM1 = 7;
                tempNumM2 = (is2SegLeadingBoard ? 6 : 7);
                break;
            default:
                break;
        }

        // When temperatures are disabled, the M1 and M2 counts are 0, so only the M0 holder is
        // created below.
        m0ValCount = segNum;
        m1ValCount = (tempEn ? tempNumM1 : 0);
        m2ValCount = (tempEn ? tempNumM2 : 0);


        // Slot 0 is always filled, while slots 1 and 2 stay unset unless values are expected
        // there.
        measurements[0] = new Sdi12MeaDataHolder(0);
        if(m1ValCount > 0)
            measurements[1] = new Sdi12MeaDataHolder(1);
        if(m2ValCount > 0)
            measurements[2] = new Sdi12MeaDataHolder(2);
    }



    @Override
    public List<Object> parseShowMeasuredData(String dataStr, int meaIdx, char decimalPoint, boolean useFahrenheit)
    {
        String[] vals = breakDataStr(dataStr);
        String dataString = "";

        switch(meaIdx)
        {
            case 0:
                // The reply is formatted here only when it has exactly one value per segment; with
                // segNum 2, two values become the lines "Seg.1" and "Seg.2".
                if (vals.length == segNum)
                {
                    for (int i = 0; i < vals.length; i++)
                        dataString += "Seg." + (i + 1) + ": " + vals[i].replace('.', decimalPoint) + "%\n";
                    break;
                }
                else
                {
                    return super.parseShowMeasuredData(dataStr, meaIdx, decimalPoint, useFahrenheit);
                }
            case 1:
                if (tempEn && (vals.length == tempNumM1))
                {
                    for (int i = 0; i < vals.length; i++)
                    {
                        if(useFahrenheit)
                            dataString += "Temp." + (i + 1) + ": " + convertCtoF(vals[i]).replace('.', decimalPoint) + "°F\n";
                        else
                            dataString += "Temp." + (i + 1) + ": " + vals[i].replace('.', decimalPoint) + "°C\n";
                    }
                    break;
                }
                else
                {
                    return super.parseShowMeasuredData(dataStr, meaIdx, decimalPoint, useFahrenheit);
                }
            case 2:
                // M2 is also accepted with six or more values, whatever tempNumM2 is. Labels
                // continue after the M1 count, so with tempNumM1 of 7 the first M2 value is
                // "Temp.8".
                if (tempEn && ((vals.length == tempNumM2) || (vals.length >= 6)))
                {
                    for (int i = 0; i < vals.length; i++)
                    {
                        if(useFahrenheit)
                            dataString += "Temp." + (i + 1 + tempNumM1) + ": " + convertCtoF(vals[i]).replace('.', decimalPoint) + "°F\n";
                        else
                            dataString += "Temp." + (i + 1 + tempNumM1) + ": " + vals[i].replace('.', decimalPoint) + "°C\n";
                    }
                    break;
                }
                else
                {
                    return super.parseShowMeasuredData(dataStr, meaIdx, decimalPoint, useFahrenheit);
                }
            default:
                return super.parseShowMeasuredData(dataStr, meaIdx, decimalPoint, useFahrenheit);
        }

        // The result holds the number of values first and the display text second.
        List<Object> result = new ArrayList<Object>();
        result.add(vals.length);
        result.add(dataString);
        return result;
    }


    @Override
    public String retriveDataForMea(Sdi12MeaDataHolder dataHolder, String separator, char decimalPoint, boolean useFahrenheit)
    {
        int meaIdx = dataHolder.getMeaIndex();
        int state = dataHolder.getState();
        String log = "";

        // state 3: data has been parsed
        if (state == Sdi12MeaDataHolder.MEA_STATE_DATA)
        {
            List<Float> valList = dataHolder.getDataList();

            // For an 8-segment sensor expecting 6 M2 values, the count is reset to the number
            // actually parsed, so later padding for an unparsed holder matches what the device
            // returned.
            if((meaIdx == 2) && (segNum == 8) && (m2ValCount == 6))
                m2ValCount = valList.size();

            // Only the temperature measurements are converted; 20.0 °C becomes "+68.0", and
            // "%+.1f" always gives a sign and one decimal.
            if(((meaIdx == 1) || (meaIdx == 2)) && (useFahrenheit))
            {
                for (float val : valList)
                    log += String.format("%+.1f", val * 9.0f / 5.0f + 32.0f).replace('.', decimalPoint) + separator;
            }
            else
            {
                for (float val : valList)
                    log += String.format("%+.1f", val).replace('.', decimalPoint) + separator;
            }
        }
        else
        {
            // Without parsed data, one separator per expected value keeps the columns aligned; M1
            // with 7 values gives 7 separators.
            int valNum = 0;

            if (meaIdx == 0)
                valNum = m0ValCount;
            else if (meaIdx == 1)
                valNum = m1ValCount;
            else
                valNum = m2ValCount;

            for (int i = 0; i < valNum; i++)
                log += separator;
        }

        return log;
    }
}
