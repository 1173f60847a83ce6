/*
 * Keeps the SDI-12 sensors known by address and routes raw reply lines into their measurement data
 * holders. parseMeaCmds extracts addresses from a command string. The profile methods replace any
 * sensor with the same address by a fresh one from Sdi12Sensor.create. parseRawDataLine stores a
 * reply in the matching sensor's holder, so a sensor must be profiled before its data lines
 * arrive.
 */
package com.talrobex.gpreader.misc;

import java.util.ArrayList;
import java.util.List;

public class SensorManager
{
    List<Sdi12Sensor> sensors = new ArrayList<Sdi12Sensor>();


    public static List<Character> parseMeaCmds(String inputCmds)
    {
        List<Character> result = new ArrayList<Character>();

        // For "0M!1M1!aM!" the pieces "0M", "1M1" and "aM" give the addresses '0', '1' and 'a';
        // only pieces of 2 or 3 characters with 'M' second count.
        String[] cmds = inputCmds.split("!");

        for(String cmd : cmds)
        {
            if(cmd.length() <= 1 || cmd.length() >= 4)
                continue;
            if(cmd.charAt(1) != 'M')
                continue;

            char addr = cmd.charAt(0);
            // Only the characters 0-9, A-Z and a-z are accepted as addresses.
            if(addr < '0')
                continue;
            if(addr > '9' && addr < 'A')
                continue;
            if(addr > 'Z' && addr < 'a')
                continue;
            if(addr > 'z')
                continue;

            if(result.indexOf(addr) < 0)
                result.add(addr);
        }

        // With no valid command, address '0' is used by default.
        if(result.size() == 0)
            result.add('0');

        return result;
    }


    public Sdi12Sensor findSensorByAddr(char addr)
    {
        Sdi12Sensor tmp = null;

        // The first sensor with the address wins, and null means none is known.
        for(Sdi12Sensor sensor : sensors)
        {
            if(sensor.getAddr() == addr)
            {
                tmp = sensor;
                break;
            }
        }

        return tmp;
    }


    public void profileSensorForDataParse(String ident, String[] meaCmds, int version)
    {
        // The first character of the ident string is the address, and a new sensor replaces any
        // earlier one at that address.
        Sdi12Sensor sensor = findSensorByAddr(ident.charAt(0));
        if(sensor != null)
            sensors.remove(sensor);

        sensor = Sdi12Sensor.create(ident);
        sensor.enableMeaDataHolder(meaCmds, version);
        sensors.add(sensor);
    }

    public void profileSensorForMeasurement(String ident)
    {
        Sdi12Sensor sensor = findSensorByAddr(ident.charAt(0));
        if(sensor != null)
            sensors.remove(sensor);

        sensor = Sdi12Sensor.create(ident);
        sensors.add(sensor);
    }


    public void clearSensors()
    {
        sensors.clear();
    }


    public void parseRawDataLine(String dataLine) throws Exception
    {
        // Lines shorter than two characters or containing 'M' anywhere are ignored.
        if(dataLine.length() < 2)
            return;
        if(dataLine.indexOf('M') >= 0)
            return;

        // A bare address and index such as "01" is passed to the holder as "$E".
        if(dataLine.length() == 2) dataLine += "$E";

        try
        {
            char addr = dataLine.charAt(0);
            // A digit at position 1 maps to its measurement index, so '2' gives 2.
            int meaIdx = dataLine.charAt(1) - 0x30; // '0' - '9'

            // An unknown address gives a null sensor; the resulting exception is swallowed below,
            // and the line is dropped.
            Sdi12Sensor sensor = findSensorByAddr(addr);
            Sdi12MeaDataHolder mdh = sensor.getMeaDataHolderByIndex(meaIdx);
            if(mdh != null)
                mdh.parseDataStr(dataLine.substring(2));
        }
        catch (Exception e)
        {
        }
    }
}
