/*
 * Holds the single shared list of test cases that the UI shows and runs. getInstance creates the
 * instance lazily and fills the list once through initialize. getTestCaseList hands out that same
 * list, and resetAllTestCases calls reset on every case in it.
 */
package com.talrobex.gpreader.unittest;

import java.util.ArrayList;
import java.util.List;

/**
 * Central manager for all the test cases which will be invoked by UTMainActivity (UI class).
 */
public class UTCenter {
    private static UTCenter _instance = null;
    /**
     * The list is returned directly, so callers such as the list adapter see and change the same
     * case objects.
     */
    private List<UTCaseBase> utCases = new ArrayList<>();

    public List<UTCaseBase> getTestCaseList(){
        return utCases;
    }

    public static UTCenter getInstance(){
        // initialize runs only here, when the instance is first created.
        if(_instance == null){
            _instance = new UTCenter();
            _instance.initialize();
        }
        return _instance;
    }

    public void initialize(){
        // Each call appends without clearing, so a second call would add another full set. The
        // index passed to each case matches its position in the list, from 0 through 22.
        utCases.add(new UTCaseBase(0, "Sample test Case"));
        utCases.add(new UTCase_ConnDisc(1));

        // transparent mode
        utCases.add(new UTCase_TransReadSingleSensorAddrID(2));
        utCases.add(new UTCase_TransSetSensorAddr(3));
        utCases.add(new UTCase_TransCollectSensorIDs(4));
        utCases.add(new UTCase_TransTestMeaCmds(5));

        utCases.add(new UTCase_SetLongFriendlyName(6));
        utCases.add(new UTCase_SetContAdvFriendlyName(7));

        utCases.add(new UTCase_SetSamplingInterval(8));
        utCases.add(new UTCase_SetSamplingIntervalEx(9));

        utCases.add(new UTCase_SetLongMeaCmdStr(10));

        utCases.add(new UTCase_Measure(11));

        // download test cases
        utCases.add(new UTCase_DownloadV12V13(12));
        utCases.add(new UTCase_DownloadV14Plus(13));

        // data parse test cases
        utCases.add(new UTCase_DataParse_CCT(14));
        utCases.add(new UTCase_DataParse_CCC(15));
        utCases.add(new UTCase_DataParse_CCD(16));
        utCases.add(new UTCase_DataParse_FCT(17));
        utCases.add(new UTCase_DataParse_CST(18));
        utCases.add(new UTCase_DataParse_CTT(19));

        utCases.add(new UTCase_StopErase(20));
        utCases.add(new UTCase_StartLog(21));
        utCases.add(new UTCase_Quit(22));
    }

    public void resetAllTestCases(){
        for(UTCaseBase tc : utCases){
            tc.reset();
        }
    }
}
