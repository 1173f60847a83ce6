/*
 * Handles a soil sensor whose single M0 measurement yields four values in a fixed order: moisture,
 * EC, temperature and wetting front. parseShowMeasuredData builds display text, while parseDataV12
 * and retriveDataForMea render data rows for two log formats. generateDataHeadersV12 writes the
 * header matching parseDataV12's columns. Temperature, at index 2, is the only value converted
 * when Fahrenheit is chosen.
 */
package com.talrobex.gpreader.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensor type for soil sensor with moisture, EC, temperature and wetting front
 */
class Sdi12Sensor_GPPRO extends Sdi12Sensor
{
    public Sdi12Sensor_GPPRO(char addr, String idStr)
    {
        super(addr, idStr);

        // Only the M0 holder is created, so this sensor stores no other measurement index.
        m0ValCount = 4;
        measurements[0] = new Sdi12MeaDataHolder(0);
    }


    @Override
    public List<Object> parseShowMeasuredData(String dataStr, int meaIdx, char decimalPoint, boolean isFahrenheit)
    {
        if (meaIdx != 0)
        {
            return super.parseShowMeasuredData(dataStr, meaIdx, decimalPoint, isFahrenheit);
        }

        // At least four values are needed, since indices 0 to 3 are read without a length check.
        String[] vals = breakDataStr(dataStr);

        String dataString = "Moist.: " + vals[0].replace('.', decimalPoint) + "%\n";
        dataString += "E.C.: " + vals[1].replace('.', decimalPoint) + " dS/m\n";
        if(isFahrenheit)
            dataString += "Temperature:\n" + convertCtoF(vals[2]).replace('.', decimalPoint) + "°F\n";
        else
            dataString += "Temperature:\n" + vals[2].replace('.', decimalPoint) + "°C\n";
        dataString += "W.F.: " + vals[3].replace('.', decimalPoint) + "\n";

        List<Object> result = new ArrayList<Object>();
        // The reported count is fixed at 4, regardless of how many values the reply held.
        result.add(4);
        result.add(dataString);
        return result;
    }


    @Override
    public String parseDataV12(DataHolderV12 dataHolder, String separator, char decimalPoint, boolean isFahrenheit)
    {
        // Every value is preceded by the separator, so the row continues after a leading timestamp
        // column, as in the "Date/Time" header.
        List<Float> vals = extractDataValuesV12(dataHolder);

        String log = "";

        // The position counter singles out the third value, the temperature, for conversion.
        int i = 0;
        for (float val : vals)
        {
            if(i == 2)
            {
                if(isFahrenheit)
                    log += separator + String.format("%+.1f", val * 9.0f / 5.0f + 32.0f).replace('.', decimalPoint);
                else
                    log += separator + String.format("%+.1f", val).replace('.', decimalPoint);
            }
            else
                log += separator + String.format("%+.1f", val).replace('.', decimalPoint);

            i++;
        }

        return log;
    }


    @Override
    public String retriveDataForMea(Sdi12MeaDataHolder dataHolder, String separator, char decimalPoint, boolean isFahrenheit)
    {
        int state = dataHolder.getState();

        String log = "";

        // state 0: no data
        if (state == Sdi12MeaDataHolder.MEA_STATE_EMPTY)
        {
            // An empty holder yields four bare separators, one per expected column.
            for (int i = 0; i < m0ValCount; i++)
                log += separator;
        }
        else
        {
            // Any state other than empty is rendered from the parsed float list, with each value
            // followed by the separator.
            List<Float> vals = dataHolder.getDataList();

            log += String.format("%+.1f", vals.get(0)).replace('.', decimalPoint) + separator;
            log += String.format("%+.1f", vals.get(1)).replace('.', decimalPoint) + separator;
            if(isFahrenheit)
                log += String.format("%+.1f", vals.get(2) * 9.0f / 5.0f + 32.0f).replace('.', decimalPoint) + separator;
            else
                log += String.format("%+.1f", vals.get(2)).replace('.', decimalPoint) + separator;
            log += String.format("%+.1f", vals.get(3)).replace('.', decimalPoint) + separator;
        }

        return log;
    }


    @Override
    public String generateDataHeadersV12(String separator)
    {
        // The column order matches the value order written by parseDataV12.
        String title = "Date/Time";
        title += separator + "Moisture";
        title += separator + "EC";
        title += separator + "Temperature";
        title += separator + "Wetting Front";
        return title;
    }
}
