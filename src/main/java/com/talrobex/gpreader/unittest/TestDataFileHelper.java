/*
 * Keeps one test-data file ending in ".test" in a documents subfolder on shared storage and copies
 * it to and from the raw file that DownloadFileHelper tracks. The lazily created singleton builds
 * the folder and runs scan(), which caches the base name of a matching file in testFileName.
 * hasTestFile() rescans only while that name is empty. testFileToRawFile() hands any existing raw
 * file to renameRawFile(), copies X.test to X.raw and rescans DownloadFileHelper.
 * rawFileToTestFile() deletes the current test file and copies the raw file back as a ".test"
 * file.
 */
package com.talrobex.gpreader.unittest;

import android.os.Environment;

import com.talrobex.gpreader.misc.DownloadFileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TestDataFileHelper {
    private static final String TAG = "TestDataFileHelper";
    private static final String TEST_FILE_EXTENSION = ".test";
    private File dataFolder = null;
    private static TestDataFileHelper instance = null;
    /**
     * Base name without its extension; the empty string means no test file is known.
     */
    private String testFileName = "";

    private TestDataFileHelper() {
        // Folder under the public Documents directory, created together with its parents when
        // absent.
        dataFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "GPReader");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        scan();
    }

    public File getDataFolder() { return dataFolder; }

    public boolean hasTestFile() {
        // Once a name is cached, the folder is not checked again, so this keeps answering from the
        // cache.
        if (testFileName.length()<=0){
            scan();
        }

        return testFileName.length()>0;
    }

    /**
     * Creates the instance on the first call; every later call returns the same object and its
     * cached name.
     */
    public static TestDataFileHelper getInstance() {
        if (instance == null) {
            instance = new TestDataFileHelper();
        }
        return instance;
    }

    /**
     * Takes the first regular file ending in ".test" in the order listFiles() returns, and skips
     * directories with that suffix. When nothing matches it returns false and leaves testFileName
     * at its previous value.
     */
    public boolean scan() {
        boolean ret = false;
        if (dataFolder != null) {
            File[] files = dataFolder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(TEST_FILE_EXTENSION);
                }
            });

            File fn=null;
            // listFiles() returns null when the folder cannot be listed, which is handled the same
            // as finding no file.
            if (files != null) {
                for (File file:files ) {
                    if (file.isFile()) {
                        fn = file;
                        break;
                    }
                }
            }

            if (fn != null) {
                // For example, "sample.test" is cached as "sample".
                testFileName = getFileNameWithoutExtension(fn.getName());
                ret = true;
            } else {
                ret= false;
            }
        }

        return ret;
    }

    private static String getFileNameWithoutExtension(String fn) {
        // Cuts at the last dot, so "log.2.test" becomes "log.2".
        int i = fn.lastIndexOf('.');
        return fn.substring(0, i);
    }

    private static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read() returns -1 at the end of the stream.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            // The finally block closes both streams even when the copy throws, closing the input
            // first.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    public boolean testFileToRawFile(){
        boolean ret = false;
        if (!hasTestFile()){
            return false;
        }
        DownloadFileHelper fileHelper = DownloadFileHelper.getInstance();
        // Refreshes DownloadFileHelper only when it reports no raw file, then passes any raw file
        // it knows to renameRawFile() before the new copy is written.
        if (!fileHelper.hasRawFile()) {
            fileHelper.scan();
        }
        if (fileHelper.hasRawFile()) {
            fileHelper.renameRawFile();
        }

        try {
            // For example, "sample.test" is copied to "sample.raw" in the same folder.
            copyFileUsingStream(new File(dataFolder, testFileName+TEST_FILE_EXTENSION), new File(dataFolder, testFileName+".raw"));
            ret = true;
        } catch (IOException e) {
            return false;
        }

        // Rescans so that DownloadFileHelper sees the new .raw file; this step is skipped when the
        // copy throws.
        fileHelper.scan();
        return ret;
    }

    public boolean rawFileToTestFile() {
        boolean ret = false;

        // The old test file is deleted and the cache cleared before the copy, so a failed copy
        // leaves no test file behind.
        if (hasTestFile()){
            File f = new File(dataFolder, testFileName+TEST_FILE_EXTENSION);
            f.delete();
            testFileName="";
        }

        DownloadFileHelper fileHelper = DownloadFileHelper.getInstance();
        if (!fileHelper.hasRawFile()) {
            fileHelper.scan();
        }

        if (!fileHelper.hasRawFile()) {
            return false;
        }

        try {
            // The raw file name from getRawFileInfo().fn is resolved inside this folder, so
            // "x.raw" is copied to "x.test".
            copyFileUsingStream(new File(dataFolder, fileHelper.getRawFileInfo().fn), new File(dataFolder, getFileNameWithoutExtension(fileHelper.getRawFileInfo().fn)+TEST_FILE_EXTENSION));
            ret = true;
        } catch (IOException e) {
            ret = false;
        }

        return ret;
    }

}
