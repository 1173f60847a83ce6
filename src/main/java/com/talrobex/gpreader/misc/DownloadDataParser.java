/*
 * Turns logger download files kept in Documents/GPReader into appended text data files and streams
 * the rows to the UI through CommService broadcasts. Four parsers handle four download layouts.
 * Each one reads the file with getAsString or getRaw and decodes a header giving the first
 * timestamp, the logging interval and the sensor setup. It opens output writers only after
 * ensureInDataDir accepts the path, then writes one timestamped row per reading while advancing a
 * Calendar by the interval. Once the file has been read, every path ends in renameDLfile, which
 * moves the download aside under a numbered extension; the parsers share no state beyond the
 * singleton.
 */
package com.talrobex.gpreader.misc;

import android.os.Environment;
import android.util.Log;

import com.talrobex.gpreader.CommService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-parse fields; every parse method builds its own writers, sensors and calendar, so
 * one call's results never depend on an earlier call.
 */
public class DownloadDataParser {
	public static final String TAG = "DownloadDataParser";
	
	/**
	 * Rows are counted across all sensors of one download: counts 0 to 199 are broadcast, count
	 * 200 sends the truncation notice instead, and later rows go only to the files.
	 */
	private static final int MAX_DATA_LINES_TO_PRINT = 200;

	/*
	 * Singleton pattern
	 */
	private DownloadDataParser() {
	}

	private static DownloadDataParser instance;

	/**
	 * Created lazily on the first call and kept for the life of the process.
	 */
	public static DownloadDataParser getInstance() {
		if (instance == null)
			instance = new DownloadDataParser();

		return instance;
	}
	
	/**
	 * For V14 only, determine the number of lines that make up the data group starting
	 * at lineOffset of 'lines' input.  Headers are matched in the order of the measurement
	 * commands for the sensors, which must be sent in 'meaCmds'.
	 */
	private int parseDataGroupSizeV14(String[] meaCmds, String[] lines, int lineOffset)
	{
		// Keys are the command's first character plus its third, or '0' when the command has two
		// characters or fewer, so "1M2" gives "12" and "1M" gives "10".
		String headerKeys[] = new String[meaCmds.length];
		for (int i = 0; i < meaCmds.length; i++)
		{
			String meaCmd = meaCmds[i];
			char varLetter = meaCmd.charAt(0);
			char varCounter = (meaCmd.length() > 2) ? meaCmd.charAt(2) : '0';
			headerKeys[i] = String.format("%c%c", varLetter, varCounter);
		}
		// Starts one ahead of the lines seen, so the line that uses up the keys is included in the
		// returned count. With keys "10","11" and lines "10+1.2","11+3.4", the first line moves to
		// key 1 and makes the count 2, and the second uses the last key, so 2 is returned. The
		// result is never below 1, which keeps the caller's loop moving.
		int numLines = 1;
		int nextHeader = 0;
		for (int curline = lineOffset; curline < lines.length; curline++)
		{
			String line = lines[curline];
			
			// Lines of two characters or less stay in the group without using up a header
			if (line.length() > 2)
			{
				// Look for the next header in order, skipping those that are absent
				while (nextHeader < headerKeys.length)
				{
					if (line.startsWith(headerKeys[nextHeader++]))
						break;
				}
				
				// All headers used up: the group ends here
				if (nextHeader >= headerKeys.length)
					return numLines;
			}
			numLines++;
		}
		
		// Running out of lines returns one more than the lines left; dlParseDataV14 stops its copy
		// loop at the end of the array for that reason.
		return numLines;
	}
	
	/**
	 * Parses a download whose records are separated by '@'. The header record carries
	 * colon-separated fields: start time, site name, interval in minutes, the '!'-separated
	 * measurement commands and one profile field per sensor. Each later record is one reading time
	 * for all sensors. Output goes to one appended file per sensor, named after the site and the
	 * sensor's serial number.
	 */
	public void dlParseDataV30(CommService commserv, final String binFileName, String delimiter, char decChar,
										final boolean dataOnF, final String dataFileExt, final String intentAction,
										final String intentExtraName)
	{
		// An empty name or a bare ".txt" returns before anything is read or renamed.
		if (binFileName.length() == 0 || binFileName.equals(".txt"))
		{
			return;
		}
	
		String talrobexLoggerDir = "GPReader";
		
		this.makeDataStorageDir();
		// A missing file reads back as an empty string, which is handled like an empty download:
		// the file is only renamed.
		String rawDataAsStr = getAsString(binFileName);
		if (rawDataAsStr.length() == 0)
		{
			renameDLfile(binFileName);
			return;
		}
		
		// Keyed by sensor address and created before the try, so the catch block can close
		// whichever writers were opened before a failure.
		Map<Character, FileWriter> dataFiles = new HashMap<Character, FileWriter>();
		try
		{
			String dlDataFileLines[] = rawDataAsStr.split("@"); // Line 0 is the header; line 1 and-on is the data
		
			if (dlDataFileLines.length <= 1) { // No data to parse
				commserv.broadcastMsgIntent("No data to parse!", intentAction, intentExtraName);
				renameDLfile(binFileName);
				return;
			}
			
			// Separate into fields of line 0 (the header)
			String headerLineFields[] = dlDataFileLines[0].split("(:)+");
			
			// Header field 0 is read at fixed character positions by getStartDateTimeStr.
			Calendar loggerCal = getStartDateTimeStr(headerLineFields[0]);
			SimpleDateFormat uploadDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			
			// The site name becomes part of every output file name.
			String siteName = headerLineFields[1];
			
			// A non-numeric interval throws into the error path below. The command field that
			// follows loses its last character before the split on '!', so "0M!1M!" yields "0M"
			// and "1M".
			int loggingInterval = Integer.parseInt(headerLineFields[2]);
			
			// Get each sensor command
			String measureCommands[] = headerLineFields[3].substring(0, headerLineFields[3].length() - 1).split("\\!");

			SensorManager sensorMgr = new SensorManager();
			// Parse the measurement list and ensure that the file headers are available in the same order as per the device
			List<Character> usedSensorAddrs = SensorManager.parseMeaCmds(headerLineFields[3]);
			// Header fields from index 4 on are sensor profiles, one per address returned here, in
			// the same order; a header with fewer fields throws and ends in the error message.
			int numSensors = usedSensorAddrs.size();
			for (int m=0;m<numSensors;m++)
				sensorMgr.profileSensorForDataParse(headerLineFields[m+4], measureCommands, 30);
			
			for (char addr : usedSensorAddrs)
			{
				Sdi12Sensor curSensor = sensorMgr.findSensorByAddr(addr);
				// Rows from repeated downloads of the same site and sensor accumulate in one file
				// because the writer appends. ensureInDataDir rejects a site name or serial that
				// would place the file outside the GPReader folder.
				String loggerPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)  + "/"
						+ talrobexLoggerDir + "/" +  siteName + "(" + curSensor.getSN() + ")" + dataFileExt;
				ensureInDataDir(loggerPath, talrobexLoggerDir);
				
				FileWriter dataFile = new FileWriter(loggerPath, true);
				dataFiles.put(addr, dataFile);
			}
			
			int truncatePt = 0;
			commserv.broadcastMsgIntent("Here is the data downloaded:", intentAction, intentExtraName);
			for (int l=1;l<dlDataFileLines.length;l++)
			{
				// Records of two characters or fewer are skipped, but the clock still advances
				// below, so they keep their reading slot and later timestamps stay aligned.
				if (dlDataFileLines[l] != null && dlDataFileLines[l].length() > 2)
				{
					String dataStrs[] = dlDataFileLines[l].split("(:)+");
					for (int l2=0;l2<dataStrs.length;l2++)
					{
						String valueToParse = dataStrs[l2];
						// Bytes the decoder could not map appear as U+FFFD; everything from the
						// first one on is dropped from the field before it reaches the sensor
						// manager.
						int badCharIdx = valueToParse.indexOf(0xFFFD);
						if (badCharIdx >= 0)
							valueToParse = valueToParse.substring(0, badCharIdx);
						// All fields of a record are fed in before any row is read back below, so
						// each row reflects the whole record.
						sensorMgr.parseRawDataLine(valueToParse);
					}
					
					for (char addr : usedSensorAddrs)
					{
						Sdi12Sensor curSensor = sensorMgr.findSensorByAddr(addr);
						final String dataLine = curSensor.retrieveDataV14(uploadDataFormat.format(loggerCal.getTime()), delimiter, decChar, dataOnF);
						
						// A null row is skipped: nothing is written for that sensor and the
						// display count does not move.
						if(dataLine != null){
							// Each row is preceded by CRLF, so it starts on a new line after
							// whatever the file already holds.
							dataFiles.get(addr).write("\r\n"+dataLine); 
							
							if (truncatePt < MAX_DATA_LINES_TO_PRINT)
							{
								commserv.broadcastDataIntent(dataLine, intentAction, intentExtraName);
							}
							else if (truncatePt == MAX_DATA_LINES_TO_PRINT)
								commserv.broadcastDataIntent("\n\nOnly displaying first " + MAX_DATA_LINES_TO_PRINT + " lines of downloaded data due to large \n" +
										"download size. Refer \"Documents/GP Reader\" folder " + "for \ncomplete data files.", intentAction, intentExtraName);
							truncatePt++;
						}
					}
				}
				loggerCal.add(Calendar.MINUTE, loggingInterval);
			}
			
	
			// Each writer is closed in its own try, so one failing close does not stop the others.
			for (char addr : usedSensorAddrs)
			{
				try
				{
					FileWriter dataFile = dataFiles.get(addr);
					dataFile.flush();
					dataFile.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			// closeAll copes with a partly filled map. The rename below still runs, so a failed
			// download is moved aside just like a parsed one.
			closeAll(dataFiles.values());
			commserv.broadcastMsgIntent("Error occurred while parsing the download data. Please contact " +
					"Vendor customer support at support@vendor.example for possible cause and assistance recovering data.",
					intentAction, intentExtraName);
		}
		
		renameDLfile(binFileName);
	}
	
	/**
	 * Parses a download that is one colon-separated stream. Fields 0 to 3 are start time, site
	 * name, interval and measurement commands. The next field per sensor is a sensor profile, and
	 * the rest are readings split into groups by parseDataGroupSizeV14. File naming, row writing
	 * and the display limit work as in dlParseDataV30.
	 */
	public void dlParseDataV14(CommService commserv, final String binFileName, String delimiter,
			char decChar, final boolean dataOnF, final String dataFileExt, final String intentAction,
			final String intentExtraName)
	{
		if (binFileName.length() == 0 || binFileName.equals(".txt"))
		{
			return;
		}
		String talrobexLoggerDir = "GPReader";
		
		this.makeDataStorageDir();
		String rawDataAsStr = getAsString(binFileName);
		if (rawDataAsStr.length() == 0)
		{
			renameDLfile(binFileName);
			return;
		}
		
		Map<Character, FileWriter> dataFiles = new HashMap<Character, FileWriter>();
		try
		{			
			String dlDataFileLines[] = rawDataAsStr.split("(:)+");
			
			Calendar loggerCal = getStartDateTimeStr(dlDataFileLines[0]);
			SimpleDateFormat uploadDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			
			String siteName = dlDataFileLines[1];
			
			int loggingInterval = Integer.parseInt(dlDataFileLines[2]);
			
			String measureCommands[] = dlDataFileLines[3].substring(0, dlDataFileLines[3].length() - 1).split("\\!");
			int numMeaCmds = measureCommands.length;
			SensorManager sensorMgr = new SensorManager();
			List<Character> usedSensorAddrs = SensorManager.parseMeaCmds(dlDataFileLines[3]);
			int numSensors = usedSensorAddrs.size();
			
			// At least one field beyond the header and the profiles is needed; with 2 sensors, a
			// stream of 6 fields or fewer has no readings.
			if (dlDataFileLines.length <= 4 + numSensors)
			{
				commserv.broadcastMsgIntent("No data to parse!", intentAction, intentExtraName);
				renameDLfile(binFileName);
				return;
			}
			
			for (int m=0;m<numSensors;m++)
				sensorMgr.profileSensorForDataParse(dlDataFileLines[m+4], measureCommands, 14);
			
			for (char addr : usedSensorAddrs)
			{
				Sdi12Sensor curSensor = sensorMgr.findSensorByAddr(addr);
				String loggerPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)  + "/"
						+ talrobexLoggerDir + "/" +  siteName + "(" + curSensor.getSN() + ")" + dataFileExt;
				ensureInDataDir(loggerPath, talrobexLoggerDir);
				
				FileWriter dataFile = new FileWriter(loggerPath, true);
				dataFiles.put(addr, dataFile);
			}
			
			int truncatePt = 0;
			commserv.broadcastMsgIntent("Here is the data downloaded:", intentAction, intentExtraName);
			// The loop has no step: l moves by the group size below, which is at least 1.
			for (int l=4+numSensors;l<dlDataFileLines.length;)
			{
				// A group holds the lines of one reading time, and all of them are fed to the
				// sensor manager before rows are read back.
				int groupSize = parseDataGroupSizeV14(measureCommands, dlDataFileLines, l);
				int groupIdx = l;
				for (int d=0;d<groupSize;d++)
				{
					String valueToParse = dlDataFileLines[groupIdx];
					int badCharIdx = valueToParse.indexOf(0xFFFD);
					if (badCharIdx >= 0)
						valueToParse = valueToParse.substring(0, badCharIdx);
					sensorMgr.parseRawDataLine(valueToParse);
					groupIdx++;
					
					// Guards against the group size returned at the end of the data, which can
					// exceed the lines left by one.
					if (groupIdx == dlDataFileLines.length)
						break;
				}
				
				// Moving past the end here ends the outer loop after this last group's rows are
				// written.
				l+= groupSize;
				// Put data into file(s)
				for (char addr : usedSensorAddrs)
				{
					Sdi12Sensor curSensor = sensorMgr.findSensorByAddr(addr);
					String dataLine = curSensor.retrieveDataV14(uploadDataFormat.format(loggerCal.getTime()), delimiter, decChar, dataOnF);
					if(dataLine != null){

						dataFiles.get(addr).write("\r\n"+dataLine); //Write the downloaded data to a file
						
						if (truncatePt < MAX_DATA_LINES_TO_PRINT) //Prints only the first lines on display
						{
							commserv.broadcastDataIntent(dataLine, intentAction, intentExtraName);
						}
						else if (truncatePt == MAX_DATA_LINES_TO_PRINT)
							commserv.broadcastDataIntent("\n\nOnly displaying first " + MAX_DATA_LINES_TO_PRINT + " lines of downloaded data due to large \n" +
									"download size. Refer \"Documents/GP Reader\" folder " + "for \ncomplete data files.", intentAction, intentExtraName);
						truncatePt++;
					}
				}
				// The clock advances once per group, so all rows from one group share a timestamp.
				loggerCal.add(Calendar.MINUTE, loggingInterval);
			}
			
			for (char addr : usedSensorAddrs)
			{
				try
				{
					FileWriter dataFile = dataFiles.get(addr);
					dataFile.flush();
					dataFile.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			closeAll(dataFiles.values());
			commserv.broadcastMsgIntent("Error occurred while parsing the download data. Please contact " +
					"Vendor customer support at support@vendor.example for possible cause and assistance recovering data.",
					intentAction, intentExtraName);
		}
		
		renameDLfile(binFileName);
	}
	
	/**
	 * Parses a single-sensor download. Colon-separated fields give the start time, the interval
	 * and the device report. Readings follow, each of up to two fields, and each field is a holder
	 * index digit followed by its value. Rows go to an appended file named after the download
	 * file's base name.
	 */
	public void dlParseDataV13(CommService commserv, final String binFileName, String delimiter,
			char decChar, final boolean dataOnF, final String dataFileExt, final String intentAction,
			final String intentExtraName)
	{
		if (binFileName.length() == 0)
		{
			return;
		}
		
		// The base name is the text before the first dot; a name like ".bin" gives an empty base
		// and returns without renaming.
		String talrobexLoggerName = binFileName.split("\\.")[0];
		if (talrobexLoggerName.equals(""))
			return;
		String talrobexLoggerDir = "GPReader";

		makeDataStorageDir();
		
		String rawDataAsStr = getAsString(binFileName);
		// Unlike in the multi-sensor parsers, the whole download is cut at the first U+FFFD before
		// splitting, so nothing after an undecodable byte is parsed.
		int badCharIdx = rawDataAsStr.indexOf(0xFFFD);
		if (badCharIdx >= 0)
			rawDataAsStr = rawDataAsStr.substring(0,  badCharIdx);
		if (rawDataAsStr.length() == 0)
		{
			renameDLfile(binFileName);
			return;
		}
		
		FileWriter dataFileWriter = null;
		try
		{
			String dlDataFileLines[] = rawDataAsStr.split("(:)+");
			
			String loggerPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)  + "/"
					+ talrobexLoggerDir + "/" + talrobexLoggerName + dataFileExt;
			ensureInDataDir(loggerPath, talrobexLoggerDir);
			dataFileWriter = new FileWriter(loggerPath, true);
			
			Calendar loggerCal = getStartDateTimeStr(dlDataFileLines[0]);
			SimpleDateFormat uploadDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			
			int loggingInterval = Integer.parseInt(dlDataFileLines[1]);
			String deviceReport = dlDataFileLines[2];
			Log.d(TAG, talrobexLoggerName + ", " + loggingInterval + " minutes, "
					+ deviceReport);
			
			Sdi12Sensor sensor = Sdi12Sensor.create(deviceReport);
			sensor.enableMeaDataHolder(null, 13);
			// Data fields begin after these three header fields, or after four when the report is
			// followed by the extra field checked below.
			int headerParts = 3;

			commserv.broadcastMsgIntent("Here is the data downloaded:", intentAction, intentExtraName);
			int parse_index = 0;
			
			// Some device reports are followed by one more header field
			int extraHeaderParts = 0;
			// The test compares characters 17 to 19 of the report; a shorter report that contains
			// the first marker throws and ends in the error message.
			if ((deviceReport.contains("RIOTTECH") && deviceReport.substring(17, 20).equals("023"))
					|| deviceReport.contains("ESIENVIR"))
				extraHeaderParts = 1;
			
			for (int i=headerParts+extraHeaderParts;i<dlDataFileLines.length;)
			{
				// With fields "0+1.5", "1+2.3", "0+1.6", the first two form one reading. "0+1.6"
				// is left unconsumed by the second-slot check, so it opens the next reading.
				for (int d=0;d<2;d++)
				{
					String curValueStr = dlDataFileLines[i];
					int badCharIdx2 = curValueStr.indexOf(0xFFFD);
					if (badCharIdx2 >= 0)
						curValueStr = curValueStr.substring(0,  badCharIdx2);
					if (curValueStr.length() <= 0)
						break;
					
					// Check character value, and subtract ASCII offset for '0'
					int index = curValueStr.charAt(0) - '0';
					
					// An index of 0 in the second slot ends this reading
					if (d == 1 && index == 0)
						break;
					// The holder gets the field without its index digit. An index with no holder
					// is skipped, but its field is still consumed.
					Sdi12MeaDataHolder curHolder = sensor.getMeaDataHolderByIndex(index);
					if (curHolder != null)
						curHolder.parseDataStr(curValueStr.substring(1));
					i++;
					
					if (i == dlDataFileLines.length)
						break;
				}

				// A row is written for every reading, even when no field reached a holder.
				final String dataLine = sensor.retrieveDataV13(uploadDataFormat.format(loggerCal.getTime()), delimiter, decChar, dataOnF);
				dataFileWriter.write("\r\n"+dataLine);
				if (parse_index < MAX_DATA_LINES_TO_PRINT)
					commserv.broadcastDataIntent(dataLine, intentAction, intentExtraName);
				else if (parse_index == MAX_DATA_LINES_TO_PRINT)
					commserv.broadcastDataIntent("\n\nOnly displaying first " + MAX_DATA_LINES_TO_PRINT + " lines of downloaded data due to large "
							+ " download size. ", intentAction, intentExtraName);
				
				parse_index++;
				loggerCal.add(Calendar.MINUTE, loggingInterval);
			}
			
			dataFileWriter.flush();
			dataFileWriter.close();
		
			commserv.broadcastMsgIntent("See Documents/GPReader"+loggerPath+"\n"
					+ "for complete data set.", intentAction, intentExtraName);
		}
		catch (Exception e)
		{
			closeAll(Collections.singletonList(dataFileWriter));
			commserv.broadcastMsgIntent("Error occurred while parsing the download data. Please contact " +
					"Vendor customer support at support@vendor.example for possible cause and assistance recovering data.",
					intentAction, intentExtraName);
		}
		renameDLfile(binFileName);
	}
	
	/** Closes the writers a failed parse leaves open, so the rows written before the failure are kept. */
	private static void closeAll(Iterable<FileWriter> writers)
	{
		for (FileWriter writer : writers)
		{
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses a binary download. The ASCII start time sits in bytes 0 to 11, the interval runs from
	 * byte 15 up to a colon, and a device report runs up to the next colon. Readings start at the
	 * next even offset and are decoded by Sdi12Sensor.parseDataV12 until a 0xFFFF word or the end
	 * of the data. The base file name is the logger serial and must begin with a digit.
	 */
	public void dlParseDataV12(CommService commserv, final String binFileName, String delimiter,
			char decChar, final boolean dataOnF, final String dataFileExt, final String intentAction,
			final String intentExtraName)
	{
		String talrobexLoggerName = binFileName.split("\\.")[0];
		String talrobexLoggerDir = "GPReader";
		makeDataStorageDir();
		// An empty base name returns just below without renaming.
		byte rawData[] = null;
		if (talrobexLoggerName.equals(""))
			return;
		// A base name not starting with a digit is reported as a bad serial, and the download is
		// renamed without being read.
		if (Character.isDigit(talrobexLoggerName.charAt(0)))
		{
			rawData = getRaw(binFileName);
			if (rawData.length == 0)
			{
				renameDLfile(binFileName);
				return;
			}
		}
		else
		{
			commserv.broadcastMsgIntent("Bad serial number, possibly logger\n" +
					"failed to launch properly.",
					intentAction, intentExtraName);
			renameDLfile(binFileName);
			return;
		}
		
		FileWriter dataFileWriter = null;
		try
		{
			Calendar loggerCal = getStartDateTime(rawData);
		
			// Scanning stops one byte past the colon. For bytes 15 to 17 = '1','5',':' the loop
			// counts 2 and leaves curLoc at 18, so the interval is 15 minutes.
			int curLoc = 15, intervalSize = 0;
			while (rawData[curLoc++] != ':' && curLoc < rawData.length)
				intervalSize++;
			int loggingInterval = Integer.parseInt(new String(rawData,	15, intervalSize));
			
			// The device report starts seven bytes after the interval field
			int deviceReportStart = curLoc + 7;
			// With the interval colon at byte 17, the report starts at byte 25, and curPtr ends
			// one past the report's closing colon.
			int curPtr = deviceReportStart;
			int deviceReportSize = 0;
			while (rawData[curPtr++] != ':' && curPtr < rawData.length)
				deviceReportSize++;
			
			String deviceReport = new String(rawData, deviceReportStart, deviceReportSize);
			Log.d(TAG, talrobexLoggerName + ", " + loggingInterval + " minutes, " + deviceReport);
			
			Sdi12Sensor sensor = Sdi12Sensor.create(deviceReport, talrobexLoggerName);
			
			// For example 41 becomes 42, while 42 stays.
			if ((curPtr / 2) * 2 != curPtr)	// Round to two-byte alignment
				curPtr++;
			 
			// No whole word, or a 0xFFFF word, where the data should start means the logger holds
			// no readings.
			if (curPtr + 1 >= rawData.length || (rawData[curPtr] == (byte)0xFF &&
					rawData[curPtr + 1] == (byte)0xFF))
			{
				commserv.broadcastMsgIntent("No new data or previous\n launch failed. See \nDocuments/GPReader/"
						+ talrobexLoggerName +
						".bin\n for complete data set.", intentAction, intentExtraName);
				renameDLfile(binFileName);
				return;
			}
			
			SimpleDateFormat uploadDataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String loggerPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)  + "/"
					+ talrobexLoggerDir + "/" +  talrobexLoggerName + dataFileExt;
			ensureInDataDir(loggerPath, talrobexLoggerDir);
			File dataFile = new File(loggerPath);
			// numValues only shapes the generic header that makeNewFile writes when no sensor is
			// given.
			int numValues = numValuesPerReading(deviceReport, talrobexLoggerName);
			// The header is written only when the file is new, so appended downloads do not repeat
			// it.
			if (!dataFile.exists())
				makeNewFile(loggerPath, sensor, delimiter, numValues); // Model #12 encodes data differently
			dataFileWriter = new FileWriter(loggerPath, true);
			int parse_index = 0;
			commserv.broadcastMsgIntent("Here is the data downloaded:", intentAction, intentExtraName);
			// The loop below relies on parseDataV12 advancing curData.it past each reading it
			// decodes.
			Sdi12Sensor.DataHolderV12 curData = new Sdi12Sensor.DataHolderV12();
			curData.content = rawData;
			curData.it = curPtr;
			// Runs at least once; the check above has already ensured the first word is not
			// 0xFFFF.
			do
			{
				dataFileWriter.write("\r\n"+uploadDataFormat.format(loggerCal.getTime()));
				String curData_string = sensor.parseDataV12(curData, delimiter, decChar, dataOnF);
				dataFileWriter.write(curData_string);
				if (parse_index < MAX_DATA_LINES_TO_PRINT)
				{
					commserv.broadcastDataIntent(uploadDataFormat.format(loggerCal.getTime())+curData_string, intentAction, intentExtraName);
				}
				else if (parse_index == MAX_DATA_LINES_TO_PRINT)
					commserv.broadcastDataIntent("\n\nOnly displaying first " + MAX_DATA_LINES_TO_PRINT + " lines of downloaded data due to large "
							+ "download size. ", intentAction, intentExtraName);
				
				parse_index++;
				loggerCal.add(Calendar.MINUTE, loggingInterval);
			}
			// Bytes are masked with 0xFF because Java bytes are signed: without the mask 0xFF
			// reads as -1, and the word could never equal 0xFFFF.
			while (curData.it + 1 < rawData.length &&
					(((rawData[curData.it] & 0xFF) << 8) + (rawData[curData.it + 1] & 0xFF)) != 0xFFFF);
			
			dataFileWriter.flush();
			dataFileWriter.close();
			
			commserv.broadcastMsgIntent("See Documents/GPReader"+loggerPath+"\n"
					+ "for complete data set)", intentAction, intentExtraName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeAll(Collections.singletonList(dataFileWriter));
			commserv.broadcastMsgIntent("Error occurred while parsing the download data. Please contact " +
					"Vendor customer support at support@vendor.example for possible cause and assistance recovering data.",
					intentAction, intentExtraName);
		}
		renameDLfile(binFileName);	
	}
	
	/**
	 * Returns the GPReader folder under the public Documents directory whether or not mkdirs
	 * succeeded; every outcome logs at error level.
	 */
	public File makeDataStorageDir()
	{
		File externalFilesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "GPReader");
		
		if (!externalFilesDir.exists()) {
			Log.e(TAG, "Directory does not exist yet.");
			if (!externalFilesDir.mkdirs()) {
				Log.e(TAG, "Directory not created.");
			}
			else
				Log.e(TAG, "Directory created.");
		}
		else {
			Log.e(TAG, "Directory exists.");
		}
		
		return externalFilesDir;
	}

	/**
	 * Both paths are made canonical, so ".." parts and symbolic links are resolved before the
	 * prefix test. The separator appended to the base keeps a sibling such as "GPReaderX" from
	 * passing, and the base folder itself is rejected too. The exception lands in the calling
	 * parser's catch.
	 */
	private static void ensureInDataDir(String path, String dirName) throws IOException
	{
		File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), dirName).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!target.getPath().startsWith(baseDir.getPath() + File.separator))
			throw new IOException("Data file outside storage directory: " + path);
	}

	/**
	 * The whole file is read into an array sized from File.length, and a missing file has length 0
	 * and yields an empty string. Decoding uses the platform default charset, UTF-8 on Android, so
	 * malformed bytes become U+FFFD, which the parsers cut at.
	 */
	public String getAsString(String fileName)
	{
		File externalFilesDir = makeDataStorageDir();
		File fin = new File(externalFilesDir, fileName);
		Log.d(TAG, externalFilesDir.toString());
		Log.d(TAG, fin.toString());
		byte fileContent[] = new byte[0];
		try
		{
			fileContent = new byte[(int)fin.length()];
	
			DataInputStream dis = new DataInputStream(new FileInputStream(fin));
			dis.readFully(fileContent);
			dis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return new String(fileContent);
	}
	
	/**
	 * Same read as getAsString without decoding; a missing file gives an empty array.
	 */
	public byte[] getRaw(String fileName)
	{
		File externalFilesDir = makeDataStorageDir();
		File fin = new File(externalFilesDir, fileName);
		Log.d(TAG, externalFilesDir.toString());
		Log.d(TAG, fin.toString());
		byte fileContent[] = new byte[0];
		try
		{
			fileContent = new byte[(int)fin.length()];
	
			DataInputStream dis = new DataInputStream(new FileInputStream(fin));
			dis.readFully(fileContent);
			dis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return fileContent;
	}
	
	/**
	 * Reads fixed positions: year from characters 0-1 plus 2000, month from 2-3, day from 4-5,
	 * hour from 8-9 and minute from 10-11. Characters 6 and 7 are not used.
	 */
	public Calendar getStartDateTimeStr(String data)
	{
		int year = Integer.parseInt(data.substring(0, 2)) + 2000;
		// Only the lowest bit of the tens digit counts, so '0' adds 0 and '1' adds 10; "12" gives
		// 1*10+2-1 = 11.
		int month = (data.charAt(2) & 0x01) * 10 + (data.charAt(3) - '0') - 1; // Remember that calendar months go 0 to 11, not 1 to 12
		int day = Integer.parseInt(data.substring(4, 6));
		int hour = Integer.parseInt(data.substring(8, 10));
		int minute = Integer.parseInt(data.substring(10, 12));
		
		Calendar loggerCal = Calendar.getInstance();
		loggerCal.set(year, month, day, hour, minute, 0);
		
		loggerCal.add(Calendar.MINUTE, 1); // Add a minute for the first reading
		loggerCal.set(Calendar.SECOND, 0);
		return loggerCal;
	}
	/**
	 * Picks the first free suffix from 001 to 999 in place of the extension. For example
	 * "7001.bin" becomes "7001.001", or "7001.002" if that exists. If every suffix is taken, the
	 * name tried last, ending in .999, is used.
	 */
	public String renameDLfile(String oldName)
	{
		File externalFilesDir = makeDataStorageDir();
		
		String newName = "";
	    for (int fileCt = 1; fileCt < 1000; fileCt++)
	    {
			// Zero-pads to three digits: 7 gives "0007", cut to "007"; 123 gives "000123", cut to
			// "123".
			String suffix = "000" + fileCt;
			suffix = suffix.substring(suffix.length() - 3);
			newName = oldName.substring(0, oldName.indexOf('.')) + "." + suffix;
			File newFile = new File(externalFilesDir, newName);
			if (!newFile.exists())
				break;
	    }
		File f = new File(externalFilesDir, oldName);
		f.renameTo(new File(externalFilesDir, newName));
		
		return newName;
	}

	/**
	 * Deletes the named file in the GPReader folder and logs whether it was found.
	 */
	public void deleteBinFile(String fileName)
	{
		File externalFilesDir = makeDataStorageDir();
		File f = new File(externalFilesDir, fileName);
		if (f.exists()) {
			Log.d(TAG, "delete file:"
					+ fileName);
			f.delete();
		} else {
			Log.d(TAG, "deleteFile: File not found! " + fileName);
		}
	}
	
	/**
	 * The first marker substring the report contains decides the count, tested in the order below;
	 * no match gives 1. For the first marker the count is 3 times half the serial's first digit,
	 * rounded down: '5' gives 3*(5/2) = 6.
	 */
	public int numValuesPerReading(String talrobexDeviceReport, String serialNumber)
	{
		int numValues = 1;
		if (talrobexDeviceReport.contains("ENVIRGPLPT"))
			numValues = 3 * ((serialNumber.charAt(0) - '0')/2);
		else if (talrobexDeviceReport.contains("ENVIRGPLITE"))
		{
			// Within this branch, a report that also contains "018" keeps 1 value; any other gets
			// 2.
			if (!talrobexDeviceReport.contains("018"))
				numValues = 2;
		}
		else if (talrobexDeviceReport.contains("ENVIRGPLITT"))
			numValues = 2;
		else if (talrobexDeviceReport.contains("ENVIRGPPRO"))
			numValues = 4;
		else if (talrobexDeviceReport.contains("RIOTTECH"))
		{
			// The serial's first digit is passed as the command count.
			numValues = this.getRiotTechNumValues(talrobexDeviceReport, serialNumber.charAt(0) - '0');
		}
		else if (talrobexDeviceReport.contains("STEVENSW000001"))
		{
			numValues = 9;
		}
			
		return numValues;
	}
	
	/**
	 * Starts from numMeaCmds and adds extra values chosen by model code; a code matching none of
	 * the three adds nothing.
	 */
	public int getRiotTechNumValues(String modelCode, int numMeaCmds)
	{
		int numValuesPerReading = numMeaCmds;
		// The trailing space keeps the two longer codes tested below from matching here. This case
		// adds half the count, rounded down: 5 gives 5+2 = 7.
		if(modelCode.contains("GPLPT ")) {//For GPLPT sensors
			
				numValuesPerReading +=numMeaCmds/2;
		}
		else if(modelCode.contains("GPLPTC")) {//For GPLPTC sensors
			// Counts absent from this table, such as 4, add nothing; 6 or 7 give 10 or 11, and 8
			// gives 13.
			if (numMeaCmds == 3)
				numValuesPerReading +=2;
			else if (numMeaCmds == 5)
				numValuesPerReading +=3;
			else if ((numMeaCmds == 6) || (numMeaCmds == 7))
				numValuesPerReading +=4;
			else if (numMeaCmds == 8)
				numValuesPerReading +=5;
			else	
				numValuesPerReading +=0;
		}
		
		else if (modelCode.contains("GPLPTN")) {//For GPLPTN sensors
			// Only 3 and 6 add values: 3 gives 7 and 6 gives 14.
			if (numMeaCmds == 3)
				numValuesPerReading +=4;
			else if (numMeaCmds == 6)
				numValuesPerReading +=8;
			else
				numValuesPerReading +=0;
		}
	
		return numValuesPerReading;
	}
	
	/**
	 * Creates or truncates the file and writes one header line without a trailing newline; data
	 * rows start with CRLF, so each begins on its own line. With no sensor, two values and "," the
	 * line is "Date/Time,Value 1,Value 2". A write failure is only printed.
	 */
	public void makeNewFile(String fPath, Sdi12Sensor sensor, String delimiter, int numValues)
	{
		try
		{
			FileWriter dataFile = new FileWriter(fPath);

			if (sensor != null)
				dataFile.write(sensor.generateDataHeadersV12(delimiter));
			else	// No sensor given: write generic value headers
			{
				dataFile.write("Date/Time");
				for (int v=1;v<=numValues;v++)
				{
					dataFile.write(delimiter + "Value " + v);
				}
			}
			dataFile.flush();
			dataFile.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts '+' and '-' characters: "+1.2-0.5+3" gives 3.
	 */
	public int countValues(String str)
	{
		int numValues = 0;
		for (int i=0;i<str.length();i++)
			if (str.charAt(i) == '+' || str.charAt(i) == '-')
				numValues++;
		return numValues;
	}
	/**
	 * Byte form of getStartDateTimeStr with the same positions, computed from ASCII digits without
	 * validation: bytes '0','9' at positions 8 and 9 give hour 9.
	 */
	public Calendar getStartDateTime(byte rawData[])
	{
		int year = (rawData[0] - '0') * 10 + (rawData[1] - '0') + 2000;
		int month = (rawData[2] & 0x01) * 10 + (rawData[3] - '0') - 1; // Remember that calendar months go 0 to 11, not 1 to 12
		int day = (rawData[4] - '0') * 10 + (rawData[5] - '0');
		int hour = (rawData[8] - '0') * 10 + (rawData[9] - '0');
		int minute = (rawData[10] - '0') * 10 + (rawData[11] - '0');
		
		Calendar loggerCal = Calendar.getInstance();
		loggerCal.set(year, month, day, hour, minute, 0);

		loggerCal.add(Calendar.MINUTE, 1); // Add a minute for the first reading
		loggerCal.set(Calendar.SECOND, 0);
		return loggerCal;
	}
}
