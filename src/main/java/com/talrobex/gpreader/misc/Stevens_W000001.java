/*
 * Soil moisture sensor built on the generic SDI-12 sensor, expecting nine values in its M0 reply.
 * It keeps the generic ten holders and line-per-measurement output, and overrides the serial
 * number, display text, V12 header and V12 row formatting.
 */
package com.talrobex.gpreader.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Sdi12 Stevens Water Company Soil Moisture Sensor
 */
class Stevens_W000001 extends Sdi12Sensor_NonGPLP
{
    public Stevens_W000001(char addr, String idStr)
    {
        super(addr, idStr);

        // Overrides the generic sensor's M0 count with the nine values this device reports.
        m0ValCount = 9;
    }


    @Override
    public String getSN()
    {
        String sn = Character.toString(this.addr);
        // With an ident string of at least eight characters, its last eight are used; otherwise
        // the address character is used.
        if (idStr != null && idStr.length() >= 8)
            sn = idStr.substring(idStr.length() - 8);
        return sn;
    }


    @Override
    public List<Object> parseShowMeasuredData(String dataStr, int meaIdx, char decimalPoint, boolean isFahrenheit)
    {
        if (meaIdx != 0)
        {
            return super.parseShowMeasuredData(dataStr, meaIdx, decimalPoint, isFahrenheit);
        }

        // Indices 0 to 8 are read directly, so the reply must hold at least nine values.
        String[] vals = breakDataStr(dataStr);

        String dataString = "Moist.: " + vals[0].replace('.', decimalPoint) + " m³/m³\n";
        dataString += "Soil Cond. (T.C.): " + vals[1].replace('.', decimalPoint) + " S/m\n";
        // The values at 2 and 3 are both temperatures and are shown as received, so the Fahrenheit
        // flag has no effect here.
        dataString += "Soil Temp.: " + vals[2].replace('.', decimalPoint) + " °C\n";
        dataString += "Soil Temp.: " + vals[3].replace('.', decimalPoint) + " °F\n";
        dataString += "Soil Cond: " + vals[4].replace('.', decimalPoint) + " S/m\n";
        dataString += "Real Diel.: " + vals[5].replace('.', decimalPoint) + "\n";
        dataString += "Imag. Diel.: " + vals[6].replace('.', decimalPoint) + "\n";
        dataString += "Real Diel. (T.C.): " + vals[7].replace('.', decimalPoint) + "\n";
        dataString += "Imag. Diel. (T.C.): " + vals[8].replace('.', decimalPoint) + "\n\n";
        dataString += "(T.C.=Temperature Corrected)\n";

        List<Object> result = new ArrayList<Object>();
        result.add(10);
        result.add(dataString);
        return result;
    }


    @Override
    public String generateDataHeadersV12(String separator)
    {
        // The column order matches the nine values written by parseDataV12.
        String title = "Date/Time";
        title += separator + "Moist.";
        title += separator + "Soil Cond.(T.C.)";
        title += separator + "Temp.C";
        title += separator + "Temp.F";
        title += separator + "Soil Cond";
        title += separator + "Real Diel.";
        title += separator + "Imag. Diel.";
        title += separator + "Real Diel.(T.C.)";
        title += separator + "Imag. Diel.(T.C.)";
        return title;
    }


    @Override
    public String parseDataV12(DataHolderV12 dataHolder, String separator, char decimalPoint, boolean isFahrenheit)
    {
        List<Float> vals = extractDataValuesV12(dataHolder);

        String log = "";

        // "%+f" gives six decimals, so 0.25 becomes "+0.250000", and no temperature conversion is
        // applied.
        for (float val : vals)
            log += separator + String.format("%+f", val).replace('.', decimalPoint);

        return log;
    }
}
