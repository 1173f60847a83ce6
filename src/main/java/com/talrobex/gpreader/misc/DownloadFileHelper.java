/*
 * Manages the raw download file that data-logger blocks are appended to, kept in a GPReader folder
 * under the public Documents directory. A single shared instance creates that folder on first use.
 * scan then picks an existing file named like name.v14.raw and records it in rawFileInfo, which
 * saveBlock, getRawFileSize and renameRawFile all read. saveBlock builds a file name when none is
 * selected, appends each block and reports the next offset. renameRawFile moves a finished file to
 * a numbered name and clears the selection, so the next download starts a new file.
 */
package com.talrobex.gpreader.misc;

import android.os.Environment;
import android.util.Log;

import com.talrobex.gpreader.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadFileHelper {
    private static final String TAG = "DownloadFileHelper";
    /**
     * Bytes per download block: saveBlock advances offsets and rounds resume points by this
     * amount, and the copy helpers use it as their buffer size.
     */
    public static final int DL_BLOCK_SIZE = 128;
    public static final String RAW_DL_FILE_EXTENSION = ".raw";

    /**
     * Set once by the constructor; every file path in this class is resolved inside it.
     */
    private File dataFolder = null;

    /**
     * The file chosen by scan or created by saveBlock; null means no file is selected, and both
     * scan and renameRawFile reset it.
     */
    private RawFileInfo rawFileInfo = null;
    public boolean hasRawFile() {
        return rawFileInfo != null;
    }

    public RawFileInfo getRawFileInfo() {
        return rawFileInfo;
    }

    /**
     * Splits a name of the form <name>.v<digits>.<ext> into its parts, e.g. "AB12.v14.raw" gives
     * basename "AB12.v14", name "AB12" and swVer 14.
     */
    public class RawFileInfo {
        public String fn;
        public int swVer;
        public String name;

        public RawFileInfo(String fileName) {
            fn = fileName;
            // The name needs two dots with a two-character prefix and then digits between them;
            // otherwise substring or parseInt throws, and the callers shown here don't catch it.
            String basename = fn.substring(0, fn.lastIndexOf('.'));
            int posLastDot2 = basename.lastIndexOf('.');
            String namePart = basename.substring(0, posLastDot2);
            // The +2 skips the dot and the 'v' that come before the version digits.
            String swVerPart = basename.substring(posLastDot2 + 2);
            int swVerInt = Integer.parseInt(swVerPart);
            name = namePart;
            swVer = swVerInt;
            // Versions outside 10 to 30 are recorded as 99, so ".v5.raw" yields swVer 99, which
            // saveBlock then writes as text rather than hex.
            if (swVerInt < 10 || swVerInt > 30) swVer = 99;
        }

        @Override
        public String toString() {
            if (rawFileInfo.swVer < 14) {
                return "S/N: " + rawFileInfo.name;
            }
            return "friendly name: " + rawFileInfo.name;
        }
    }

    private static DownloadFileHelper instance = null;

    private DownloadFileHelper() {
        // Documents/GPReader on shared storage; if mkdirs fails, the failure is only logged and
        // dataFolder still points at the missing folder.
        dataFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "GPReader");
        if (!dataFolder.exists()) {
            Log.e(TAG, "Directory does not exist yet.");
            if (!dataFolder.mkdirs()) {
                Log.e(TAG, "Directory not created.");
            } else {
                Log.e(TAG, "Directory created.");
            }
        } else {
            Log.e(TAG, "Directory exists.");
        }
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /**
     * Creates the helper on the first call, so the folder check runs once per process.
     */
    public static DownloadFileHelper getInstance() {
        if (instance == null) {
            instance = new DownloadFileHelper();
        }
        return instance;
    }

    public boolean scan() {
        // Cleared first, so every false return leaves no file selected.
        rawFileInfo = null;
        if (dataFolder == null) return false;
        // listFiles gives null when the folder can't be listed, which is handled just below.
        File[] rawFiles = dataFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String fileName) {
                File file = new File(dir, fileName);
                // Accepts only regular files whose names end in .v, digits and .raw, such as
                // "AB12.v14.raw"; renamed files like "AB12.007" don't match.
                return fileName.matches(".*\\.v\\d+\\" + RAW_DL_FILE_EXTENSION) && file.isFile();
            }
        });
        if (rawFiles == null) return false;
        if (rawFiles.length > 0) {
            MyApplication myApp = MyApplication.getInstance();
            // Name matching is tried only when MyApplication reports software version 14 or later;
            // otherwise the first listed file is taken, and listFiles gives no particular order.
            if (myApp.getSoftwareVersion() >= 14)
            {
                // 名前が判別でき、バージョンが合致するrawファイルが見付かった場合はそのファイルを優先する。
                for (File file : rawFiles) {
                    RawFileInfo fileInfo = new RawFileInfo(file.getName());
                    // Both the parsed name and the parsed version must equal the values held by
                    // MyApplication.
                    if (fileInfo.name.compareTo(myApp.getFriendlyName()) == 0 && fileInfo.swVer == myApp.getSoftwareVersion()) {
                        rawFileInfo = fileInfo;
                        return true;
                    }
                }
            }
            // 名前が判別できない、又は合致するファイルが見付からない場合は、先頭のファイルを選択する。
            rawFileInfo = new RawFileInfo(rawFiles[0].getName());
            return true;
        } else if (rawFiles.length == 1) {
            rawFileInfo = new RawFileInfo(rawFiles[0].getName());
            return true;
        }
        return false;
    }

    public long getRawFileSize() {
        // Returns 0 when no file is selected; File.length also gives 0 for a file that doesn't
        // exist yet.
        if (rawFileInfo == null) return 0;
        return (new File(dataFolder, rawFileInfo.fn)).length();
    }

    /**
     * Gives the selected file the first free name from <name>.001 to <name>.999, clears the
     * selection and returns the new name, or null when nothing is selected.
     */
    public String renameRawFile() {
        if (rawFileInfo != null) {
            String newName = "";
            for (int i = 1; i < 1000 ; i++) { // #.001 - #.999
                String suffix = "000" + String.valueOf(i);
                // Keeps the last three digits: i = 7 gives "0007" and then "007", so the name
                // becomes "AB12.007".
                suffix = suffix.substring(suffix.length() - 3);
                newName = rawFileInfo.name + "." + suffix;
                if (!(new File(dataFolder, newName)).exists()) {
                    break;
                }
            }
            (new File(dataFolder, rawFileInfo.fn)).renameTo(new File(dataFolder, newName));
            // After this, the next saveBlock builds a fresh .v<version>.raw name.
            rawFileInfo = null;
            return newName;
        }
        return null;
    }

    /**
     * Turns each pair of hex digits into one byte, e.g. "4A3A" gives {0x4A, 0x3A}; an odd-length
     * string makes charAt(i+1) throw.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Pulls the logger name from the first downloaded block, whose layout depends on
     * MyApplication's software version; any exception yields "Unknown".
     */
    public static String parseDataLoggerNameFromFirstBlock(String dataBlock) {
        try {
            MyApplication myApplication = MyApplication.getInstance();
            int swVer = myApplication.getSoftwareVersion();
            if (swVer <= 12) {
                byte[] rawData = hexStringToByteArray(dataBlock);
                // the name is the 6 bytes following the first ':' found from offset 15
                int index = 15;
                for (; index < rawData.length; index++) {
                    if (rawData[index] == ':') {
                        // Takes the 6 bytes after the colon, decoded with the platform charset; if
                        // fewer than 6 bytes remain the constructor throws, which ends in
                        // "Unknown".
                        String fn = new String(rawData, index + 1, 6);
                        // 0xfffd is the Unicode replacement character, which decoding produces for
                        // bytes that aren't valid in the charset.
                        if (fn.indexOf(0xfffd) < 0) {
                            return fn;
                        } else {
                            return "Unknown";
                        }
                    }
                }
                return "Unknown";
            } else if (swVer == 13) {
                String[] dataStr = dataBlock.split(":");
                // Java groups this as (first marker and "023" at characters 17 to 20) or the
                // second marker; both cases return the fourth colon-separated field.
                if (dataStr[2].contains("RIOTTECH") && (dataStr[2].substring(17, 20).equals("023"))
                        || dataStr[2].contains("ESIENVIR")) {
                    return dataStr[3];
                } else if (dataStr[2].contains("RIOTTECH")) {
                    return dataStr[2].substring(22);
                } else if (dataStr[2].contains("STEVENSW000001")) {
                    return dataStr[2].substring(25);
                } else {
                    return "Unknown";
                }
            }
            // Versions 14 and above carry the name in the second colon-separated field.
            String[] dataStr = dataBlock.split(":");
            return dataStr[1];
        } catch (Exception ignored) {
        }
        return "Unknown";
    }

    /**
     * Appends one block to the selected raw file and returns offset + DL_BLOCK_SIZE, or -1 on a
     * write error; with no file selected it first builds the name fileName.v<version>.raw from
     * MyApplication's version.
     */
    public int saveBlock(String dataBlock, int offset, String fileName) {
        if (rawFileInfo == null) {
            int swVer = MyApplication.getInstance().getSoftwareVersion();
            fileName = fileName + ".v" + String.format("%d", swVer) + RAW_DL_FILE_EXTENSION;
            rawFileInfo =  new RawFileInfo(fileName);
        }
        File file = new File(dataFolder, rawFileInfo.fn);
        // When a download restarts at offset 0 and data is already on disk, nothing is written;
        // the length rounded down to whole blocks is returned as the resume point, e.g. 300 bytes
        // gives 256.
        if (file.exists() && offset == 0 && file.length() >= DL_BLOCK_SIZE) {
            long blocks = (file.length() / DL_BLOCK_SIZE);
            return (int)(blocks * DL_BLOCK_SIZE);
        }
        // Append mode puts blocks after the existing content in the order of the calls.
        try (FileOutputStream outputStream = new FileOutputStream(file, true)) {
            // Up to version 12 the block arrives as hex and is stored as bytes; later versions are
            // stored as text.
            if (rawFileInfo.swVer <= 12) {
                byte[] blockData = hexStringToByteArray(dataBlock);
                outputStream.write(blockData);
            } else {
                int pos = dataBlock.indexOf(0xfffd);
                // Text is cut at the first replacement character unless it sits at index 0, and
                // getBytes encodes the rest with the platform charset.
                if (pos > 0) {
                    dataBlock = dataBlock.substring(0, pos);
                }
                outputStream.write(dataBlock.getBytes());
            }
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A block that could not be written gives -1, so the caller stops.
            return -1;
        }
        return offset + DL_BLOCK_SIZE;
    }

    public int saveBlock(String dataBlock, int offset) {
        // Needs a selected file, from scan or an earlier saveBlock, because it reads
        // rawFileInfo.name.
        return saveBlock(dataBlock, offset, rawFileInfo.name);
    }

    /**
     * Moves rawFile to temp_file.temp, copies it back in reads of DL_BLOCK_SIZE until at least
     * maxBytes are written, then deletes the temp file; whole reads are kept, so with full reads a
     * maxBytes of 200 leaves 256 bytes.
     */
    private void trimRawFile(File rawFile, int maxBytes) {
        File temp = new File(dataFolder, "temp_file.temp");
        InputStream in = null;
        OutputStream out = null;
        rawFile.renameTo(temp);
        try {
            in = new FileInputStream(temp);
            out = new FileOutputStream(rawFile);
            byte[] buf = new byte[DL_BLOCK_SIZE];
            int len;
            int total = 0;
            while ((len = in.read(buf)) > 0) {
                if (total >= maxBytes) break;
                out.write(buf, 0, len);
                total += len;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (temp.exists())
                temp.delete();
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does the same copy-back as trimRawFile, stopping once at least maxPos bytes have been
     * written.
     */
    private void trancateRawFile(File rawFile, int maxPos) {
        File temp = new File(dataFolder, "temp_file.temp");
        InputStream in = null;
        OutputStream out = null;
        rawFile.renameTo(temp);
        try {
            in = new FileInputStream(temp);
            out = new FileOutputStream(rawFile);
            byte[] buf = new byte[DL_BLOCK_SIZE];
            int len;
            int pos = 0;
            while ((len = in.read(buf)) > 0) {
                if (pos >= maxPos) break;
                out.write(buf, 0, len);
                pos += len;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (temp.exists())
                temp.delete();
            try {
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
