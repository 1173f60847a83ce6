/*
 * Represents a generic SDI-12 sensor with holders for every measurement index from 0 to 9.
 * retrieveDataV13 writes one line per holder that is skipped, in error or parsed, getting the
 * parsed values from retriveDataForMea. Afterwards it clears the holders, so each call reports
 * what was collected since the previous call.
 */
package com.talrobex.gpreader.misc;

import java.util.List;

/**
 * Sdi12 Compatible Sensors in General
 */
class Sdi12Sensor_NonGPLP extends Sdi12Sensor
{
    public Sdi12Sensor_NonGPLP(char addr, String idStr)
    {
        super(addr, idStr);

        // All ten indices get a holder, so an M0 to M9 reply can be stored for any generic sensor.
        for(int i = 0; i<10; i++)
            measurements[i] = new Sdi12MeaDataHolder(i);
    }


    @Override
    public String getSN()
    {
        // The serial number is just the address character.
        return Character.toString(this.addr);
    }


    @Override
    public String retrieveDataV13(String timeStamp, String separator, char decimalPoint, boolean isFahrenheit)
    {
        // Each measurement data set gets a line of its own; the holders are
        // cleared afterwards.
        String log = "";

        for(int i = 0; i < 10; i++)
        {
            Sdi12MeaDataHolder mdH = measurements[i];
            if(mdH == null)
                continue;

            int state = mdH.getState();

            // states: 1 = skip, 2 = error, 3 = parsed
            if(state == Sdi12MeaDataHolder.MEA_STATE_SKIP)
            {
                log += timeStamp + separator + mdH.getMeaIndex() + separator + "(skip)\r\n";
            }
            else if(state == Sdi12MeaDataHolder.MEA_STATE_ERR)
            {
                log += timeStamp + separator + mdH.getMeaIndex() + separator + "(error)\r\n";
            }
            else if(state == Sdi12MeaDataHolder.MEA_STATE_DATA)
            {
                String tmp = log;
                tmp += timeStamp + separator + mdH.getMeaIndex() + separator;
                tmp += retriveDataForMea(mdH, separator, decimalPoint, isFahrenheit);
                // Drops the last character, the separator that retriveDataForMea appends after the
                // final value, so a single-character separator is assumed.
                tmp = tmp.substring(0, tmp.length() - 1);

                log = tmp + "\r\n";
            }
        }

        // Clearing runs only after every line has been built from the holders.
        for(int i = 0; i < 10; i++)
        {
            Sdi12MeaDataHolder mdH = measurements[i];
            if(mdH == null)
                continue;
            mdH.clear();
        }

        // Removes the final "\r\n"; with no holder in a state the result stays empty.
        log = log.substring(0, Math.max(0, log.length() - 2));

        return log;
    }


    @Override
    public String retriveDataForMea(Sdi12MeaDataHolder dataHolder, String separator, char decimalPoint, boolean isFahrenheit)
    {
        int state = dataHolder.getState();
        String log = "";

        if (state == Sdi12MeaDataHolder.MEA_STATE_DATA)
        {
            // Values are kept as the received strings, with only the decimal point swapped, so
            // their precision is preserved.
            List<String> valList = dataHolder.getDataStrList();

            for (String val : valList)
                log += val.replace('.', decimalPoint) + separator;
        }
        else
        {
            // A holder without parsed data contributes a single empty column.
            log += separator;
        }

        return log;
    }
}
