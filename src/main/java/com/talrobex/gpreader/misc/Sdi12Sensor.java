/*
 * Models one sensor known by its ID string: create picks a subclass from substrings of that ID,
 * and the shown subclasses set per-group value counts and fill some of ten measurement holder
 * slots. enableMeaDataHolder switches holders on from measurement commands. retrieveDataV13 and
 * retrieveDataV14 then check holder states, join the enabled holders' values into one
 * separator-delimited row and call clear on every holder. The V12 methods instead decode values
 * from a byte buffer whose read position carries over between calls.
 */
package com.talrobex.gpreader.misc;

import java.util.ArrayList;
import java.util.List;

public class Sdi12Sensor {
    /**
     * extractDataValuesV12 advances it by two for each value it decodes.
     */
    static public class DataHolderV12
    {
        public byte[] content;
        public int it; // Iterator
    }

    protected char addr;
    protected String idStr = null;
    /**
     * Values per group. generateDataHeadersV12 labels m0ValCount columns as moisture and
     * m1ValCount plus m2ValCount as temperature, while extractDataValuesV12 reads at most
     * m0ValCount plus m1ValCount values.
     */
    protected int m0ValCount = 0;
    protected int m1ValCount = 0;
    protected int m2ValCount = 0;
    /**
     * Ten slots, 0 to 9; every loop over them skips null entries.
     */
    protected  Sdi12MeaDataHolder[] measurements;

    public Sdi12Sensor(char addr, String idStr)
    {
        this.addr = addr;
        this.idStr = idStr;
        measurements = new Sdi12MeaDataHolder[10];
    }

    public char getAddr(){
        return addr;
    }

    public String getIdStr(){
        return idStr;
    }

    public String getSN(){
        String sn;
        // A null ID or one shorter than six characters falls back to the address as a
        // one-character string.
        if (idStr != null && idStr.length() >= 6) {
            sn = idStr.substring(idStr.length() - 6);
        } else {
            sn = Character.toString(addr);
        }

        return sn;
    }

    public boolean isGPLPSensor()
    {
        return true;
    }

    /**
     * Substrings are tested in this order, so an ID matching several families takes the first
     * branch; for example, one with both "GPLP_" and "GPPRO" becomes GPLP. Unmatched IDs become
     * Sdi12Sensor_NonGPLP.
     */
    public static Sdi12Sensor create(String idStr) {
        Sdi12Sensor sensor;
        char addr = idStr.charAt(0);

        if (idStr.contains("ENVIRGPLPT") || idStr.contains("GPLPT") || idStr.contains("GPLP_")) {
            // Parse sensor serial number
            int pos = idStr.indexOf("SN");
            int sn = 0;
            if(pos >= 0) {
                // The single character after "SN" is read as a digit, so "SN6" gives 6; without
                // "SN" the value stays 0.
                sn = idStr.charAt(pos + 2) - '0';
            }

            // When pos > 3, the three characters before "SN" must parse as a number or create
            // throws. For an ID ending "TM028SN6": "028" is 28, at least 27; five before "SN" is
            // 'T', so isPTDV is true; four before is 'M', so Sdi12Sensor_GPLP_2V4 gets segment 6
            // and true.
            if(pos > 3 && Integer.parseInt(idStr.substring(pos-3, pos)) >= 27) {
                boolean isPTDV = false;
                char c = idStr.charAt(pos-5);
                if(c == 'T') {
                    isPTDV = true;
                }
                pos -= 4;
                c = idStr.charAt(pos);
                if(c == 'M') {
                    sensor = new Sdi12Sensor_GPLP_2V4(addr, idStr, sn, isPTDV, true);
                } else if(c == 'N') {
                    sensor = new Sdi12Sensor_GPLP_2V4(addr, idStr, sn, isPTDV, false);
                } else {
                    sensor = new Sdi12Sensor_GPLP(addr, idStr, sn);
                }
            } else {
                sensor = new Sdi12Sensor_GPLP(addr, idStr, sn);
            }
        } else if (idStr.contains("ENVIRGPLITE") || idStr.contains("GPLITE")) {
            // Parse sensor model
            int pos = idStr.indexOf("SN");
            String tmpStr = idStr;
            // Only the part before "SN" is searched, so an "018" inside the serial number cannot
            // select the 018 model.
            if(pos>=0) tmpStr = idStr.substring(0, pos);
            if (tmpStr.contains("018")) {
                sensor = new Sdi12Sensor_GPLITE018(addr, idStr);
            } else {
                sensor = new Sdi12Sensor_GPLITE_GPLITT(addr, idStr);
            }
        } else if (idStr.contains("ENVIRGPLITT") || idStr.contains("GPLITT")) {
            sensor = new Sdi12Sensor_GPLITE_GPLITT(addr, idStr);
        } else if (idStr.contains("ENVIRGPPRO") || idStr.contains("GPPRO")) {
            sensor = new Sdi12Sensor_GPPRO(addr, idStr);
        } else if (idStr.contains("STEVENSW000001")) {
            sensor = new Stevens_W000001(addr, idStr);
        } else {
            sensor = new Sdi12Sensor_NonGPLP(addr, idStr);
        }

        return sensor;
    }

    /**
     * Like create(String), but when "SN" is missing the segment digit comes from the first
     * character of serialNumber. Here the 2V4 path needs exactly "027" or "028", not any value of
     * 27 or more. Non-GPLP IDs are delegated.
     */
    public static Sdi12Sensor create(String idStr, String serialNumber) {
        Sdi12Sensor sensor;
        char addr = idStr.charAt(0);

        if (idStr.contains("ENVIRGPLPT") || idStr.contains("GPLPT") || idStr.contains("GPLP_")) {
            // Parse sensor serial number
            int pos = idStr.indexOf("SN");
            int sn = 0;
            if (pos < 0)
            {
                // Without "SN" the first character of serialNumber is used; an empty or null
                // serialNumber throws here.
                sn = serialNumber.charAt(0);
            } else {
                sn = idStr.charAt(pos + 2);
            }
            sn -= '0';

            // When "SN" is absent pos is -1, so this test fails and the serialNumber path always
            // yields a plain Sdi12Sensor_GPLP.
            if(pos > 3 && (idStr.substring(pos-3, pos).compareTo("027")==0 || idStr.substring(pos-3, pos).compareTo("028")==0)) {
                boolean isPTDV = false;
                char c = idStr.charAt(pos-5);
                if(c == 'T') {
                    isPTDV = true;
                }
                pos -= 4;
                c = idStr.charAt(pos);
                if(c == 'M') {
                    sensor = new Sdi12Sensor_GPLP_2V4(addr, idStr, sn, isPTDV, true);
                } else if(c == 'N') {
                    sensor = new Sdi12Sensor_GPLP_2V4(addr, idStr, sn, isPTDV, false);
                } else {
                    sensor = new Sdi12Sensor_GPLP(addr, idStr, sn);
                }
            } else {
                sensor = new Sdi12Sensor_GPLP(addr, idStr, sn);
            }

        } else {
            sensor = create(idStr);
        }

        return sensor;
    }

    /**
     * From version 14, each command starting with addr enables one holder: "0M" maps to 0, "0M3"
     * to 3, and "0MC" gives 'C' minus '0' = 19, clamped to 9. Earlier versions enable holder 0
     * and, if present, holder 1. Any exception is caught and ignored, which also skips the
     * remaining commands.
     */
    public void enableMeaDataHolder(String[] meaCmds, int version) {
        try {
            if (version >= 14) {
                // V14 mode
                for (String tmpCard : meaCmds) {
                    char tmpAddr = tmpCard.charAt(0);
                    int idx;
                    if (tmpCard.length() == 2) {
                        idx = 0;
                    } else {
                        idx = tmpCard.charAt(2) - '0';
                    }
                    idx = Math.max(0,Math.min(9,idx));
                    if (tmpAddr == addr && measurements[idx] != null) {
                        measurements[idx].enable();
                    }
                }
            } else {
                // V12 mode
                measurements[0].enable();
                if (measurements[1] != null) {
                    measurements[1].enable();
                }
            }
        } catch (Exception e) {

        }
    }

    public Sdi12MeaDataHolder getMeaDataHolderByIndex(int idx) {
        if (idx < 0 || idx > 9) return null;
        return measurements[idx];
    }

    public boolean isValid() {
        return (idStr != null && idStr.length() > 3);
    }

    /**
     * Puts a line break before every '+' and '-', drops everything up to the first break and
     * splits the rest, so "0+1.5-2.25" becomes ["+1.5", "-2.25"]. With no sign, start is -1 and
     * the whole trimmed string becomes one element.
     */
    public static String[] breakDataStr(String str) {
        str = str.replace("+", "\n+");
        str = str.replace("-", "\n-");
        int start = str.indexOf('\n');
        return str.substring(start + 1).trim().split("\n");
    }

    /**
     * Decodes big-endian 16-bit values, signed and divided by 100: bytes 0xFF 0x38 give 0xFF38,
     * which is -200 as a short, so -2.0. Reading stops at the 0xFFFF marker and leaves the
     * position on it; reading past the end of content throws.
     */
    protected ArrayList<Float> extractDataValuesV12(DataHolderV12 dataHolder)
    {
        ArrayList<Float> data = new ArrayList<Float>();
        for (int i = 0; i < m0ValCount + m1ValCount; ++i)
        {
            int c = ((dataHolder.content[dataHolder.it] & 0xFF) << 8) + (dataHolder.content[dataHolder.it + 1] & 0xFF);

            if (c == 0xFFFF)
            {  // EOD
                break;
            } else
            {  // Valid data
                data.add(((short)c) / 100.0f);

                dataHolder.it += 2;
            }
        }
        return data;
    }

    /**
     * Every value is preceded by the separator, so a non-empty result starts with one. The first
     * m0ValCount values stay unchanged, and later ones are converted when isDegF is set, so 25.0
     * becomes "+77.0".
     */
    public String parseDataV12(Sdi12Sensor.DataHolderV12 dataHolder, String separator, char sDecimalPoint, boolean isDegF)
    {
        ArrayList<Float> data = extractDataValuesV12(dataHolder);
        int index = 0;
        String result = "";
        for (float c : data)
        {
            if (index < m0ValCount || !isDegF)
            {  // Moisture or Deg. C
                result += separator + String.format("%+.1f", c).replace('.', sDecimalPoint);
            } else
            {  // Deg. F
                result += separator + String.format("%+.1f", 9.0f * c / 5.0f + 32.0f).replace('.', sDecimalPoint);
            }
            ++index;
        }

        return result;
    }

    public String generateDataHeadersV12(String separator)
    {
        String str = "Date/Time";
        for (int i = 1; i <= m0ValCount; ++i)
        {
            str += separator + "Moisture " + i;
        }
        for (int i = 1; i <= m1ValCount + m2ValCount; ++i)
        {
            str += separator + "Temperature " + i;
        }

        return str;
    }

    /**
     * This version ignores idx and isDegF and numbers values from 0. The list holds the value
     * count as an Integer, then the text.
     */
    public List<Object> parseShowMeasuredData(String result, int idx, char sDecimalPoint, boolean isDegF)
    {
        // Process the contents for User Interface display
        String[] dataStrs = breakDataStr(result);
        String str = "";
        for (int i = 0; i < dataStrs.length; ++i)
        {
            str += "Val." + i + ": ";

            str += dataStrs[i].replace('.', sDecimalPoint);
            str += "\n";
        }
        List<Object> list = new ArrayList<>();
        list.add(dataStrs.length);
        list.add(str);
        return list;
    }

    /**
     * In the state scan, holder 0 in error followed by holder 1 with data gives a data row,
     * because data clears the flag before the break. Holder 0 with data followed by holder 1 in
     * error also gives data, because the scan stops at holder 0.
     */
    public String retrieveDataV14(String tsStr, String separator, char sDecimalPoint, boolean isDegF) {
        boolean isSkip = false;
        boolean isError = false;

        // Check state: the first skip or data-ready holder decides, otherwise any error marks the row
        for (int i=0 ; i<10; ++i) {
            if(measurements[i] == null) continue;
            int state = measurements[i].getState();
            if (state == Sdi12MeaDataHolder.MEA_STATE_SKIP) {  // skip
                isSkip = true;
                break;
            } else if (state == Sdi12MeaDataHolder.MEA_STATE_ERR) {  // error
                isError = true;
            } else if (state == Sdi12MeaDataHolder.MEA_STATE_DATA) {  // data ready
                isError = false;
                break;
            }
        }

        String contentStr = "";
        if (isSkip) {
            contentStr = "(skip)";
        } else if (isError) {
            contentStr = "(Error)";
        } else {
            for (int i=0 ; i<10; ++i) {
                if(measurements[i] != null && measurements[i].isEnabled()) {
                    contentStr += retriveDataForMea(measurements[i], separator, sDecimalPoint, isDegF);
                }
            }
            // Each formatted holder ends with a separator, and this removes one trailing
            // character. With no enabled holder the string is empty and substring(0, -1) throws.
            contentStr = contentStr.substring(0, contentStr.length() - 1);
        }

        for (int i=0 ; i<10; ++i) {
            if (measurements[i] != null)
                measurements[i].clear();
        }
        return tsStr + separator + addr + separator + contentStr;
    }

    /**
     * Same state scan, formatting and clearing as retrieveDataV14, but the row omits the address.
     */
    public String retrieveDataV13(String tsStr, String separator, char sDecimalPoint, boolean isDegF) {
        boolean isSkip = false;
        boolean isError = false;

        // Check state: the first skip or data-ready holder decides, otherwise any error marks the row
        for (int i=0 ; i<10; ++i) {
            if(measurements[i] == null) continue;
            int state = measurements[i].getState();
            if (state == Sdi12MeaDataHolder.MEA_STATE_SKIP) {  // skip
                isSkip = true;
                break;
            } else if (state == Sdi12MeaDataHolder.MEA_STATE_ERR) {  // error
                isError = true;
            } else if (state == Sdi12MeaDataHolder.MEA_STATE_DATA) {  // data ready
                isError = false;
                break;
            }
        }

        String contentStr = "";
        if (isSkip) {
            contentStr = "(skip)";
        } else if (isError) {
            contentStr = "(Error)";
        } else {
            for (int i=0 ; i<10; ++i) {
                if(measurements[i] != null && measurements[i].isEnabled()) {
                    contentStr += retriveDataForMea(measurements[i], separator, sDecimalPoint, isDegF);
                }
            }
            contentStr = contentStr.substring(0, contentStr.length() - 1);
        }

        // Clear
        for (int i=0 ; i<10; ++i) {
            if (measurements[i] != null)
                measurements[i].clear();
        }
        return tsStr + separator + contentStr;
    }

    /**
     * Base formatting uses "%+f" with six decimals, so 1.5 becomes "+1.500000", and applies no
     * Fahrenheit conversion. A holder not in the data state yields a single empty field whatever
     * its value count.
     */
    public String retriveDataForMea(Sdi12MeaDataHolder dataHolder, String separator, char sDecimalPoint, boolean isDegF) {
        String strTmpCard = "";
        switch (dataHolder.getState()) {
            case Sdi12MeaDataHolder.MEA_STATE_DATA: {  // data ready
                List<Float> dataList = dataHolder.getDataList();
                for (float f : dataList) {
                    strTmpCard += String.format("%+f", f).replace('.', sDecimalPoint) + separator;
                }
                break;
            }
            default:
                strTmpCard += separator;
        }
        return strTmpCard;
    }

    /**
     * Float.parseFloat accepts a leading sign, so "+20.0" gives 68.0 and the method returns
     * "+68.0".
     */
    public static String convertCtoF(String C) {
        float F = Float.parseFloat(C);
        F = F * 9.0f / 5 + 32;
        return String.format("%+.1f", F);
    }
}
