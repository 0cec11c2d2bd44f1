/*
 * Manages the on-disk analytics queues: event files (.txt) under Analytics/DispatchQueue and batch
 * files (.gz) under Analytics/Batches. Each queue is rooted in either the app's external or
 * internal files directory. Writers get one directory from getEventsDir or getBatchDir, which
 * prefer external storage and fall back to internal. Readers list both roots through getFiles, so
 * files left under either are still found, oldest first. readFile, writeFile and deleteFile do
 * whole-file I/O, with optional gzip on write.
 */
package com.lorrazo.analytics;

import android.content.Context;
import android.util.Log;

import com.lorrazo.io.CyGZIPOutputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FileUtility {
    /**
     * Relative folder paths, appended to a files-directory root.
     */
    public static final String DispatchQueueFolder = "Analytics/DispatchQueue";
    public static final String BatchFolder =  "Analytics/Batches";


    /**
     * Returns null instead of throwing, both for a null context and when the files directory
     * cannot be resolved, so callers only need a null check.
     */
    private static String getInternalFilesDir(Context context) {
        if(context == null) return null;
        try {
            return context.getApplicationContext().getFilesDir().getAbsolutePath();
        }
        catch(Exception e) {
            android.util.Log.e("CANative", "getFilesDir: " + e.getMessage());

            return null;
        }
    }
    private static String getExternalFilesDir(Context context) {
        if(context == null) return null;
        try {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting exception is caught and turned into null.
            return context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
        }
        catch(Exception e) {
            android.util.Log.e("CANative", "getFilesDirExternal: " + e.getMessage());

            return null;
        }
    }

    private static String getInternalEventsDir(Context context) {
        String baseDir = getInternalFilesDir(context);
        if(baseDir == null) return null;
        return baseDir + "/" + DispatchQueueFolder;
    }
    private static String getExternalEventsDir(Context context) {
        String baseDir = getExternalFilesDir(context);
        if(baseDir == null) return null;
        return baseDir + "/" + DispatchQueueFolder;
    }
    private static String getInternalBatchDir(Context context) {
        String baseDir = getInternalFilesDir(context);
        if(baseDir == null) return null;
        return baseDir + "/" + BatchFolder;
    }
    private static String getExternalBatchDir(Context context) {
        String baseDir = getExternalFilesDir(context);
        if(baseDir == null) return null;
        return baseDir + "/" + BatchFolder;
    }

    public static String getEventsDir(Context context) {
        // External is preferred; the internal path is used only if the external one resolves to
        // null.
        String externalEventsDir = getExternalEventsDir(context);
        if(externalEventsDir != null) return externalEventsDir;
        return getInternalEventsDir(context);
    }
    public static String getBatchDir(Context context) {
        String externalBatchDir = getExternalBatchDir(context);
        if(externalBatchDir != null) return externalBatchDir;
        return getInternalBatchDir(context);
    }

    /**
     * Collects matching files from every non-null root into one array, creating missing roots on
     * the way. It returns absolute paths sorted by last-modified time, oldest first; with no
     * matches it returns an empty array.
     */
    private static String[] getFiles(String[] baseDirs, String[] extensions) {
        File[] allFiles = new File[0];

        for (String baseDir : baseDirs) {
            // skip null result (e.g. external dir)
            if(baseDir == null) continue;

            ///////////////////////////////////
            //              ensure the directory exists
            File dir = new File(baseDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            ///////////////////////////////////
            //              Filter for the files we are interested in (extension) and only files not dirs
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if(file.isDirectory()) return false;
                    // A null extension list accepts every plain file.
                    if(extensions == null) return true;

                    for(String extension : extensions) {
                        if (file.getName().endsWith(extension)) return true;
                    }
                    return false;
                }
            };

            File[] files = dir.listFiles(filter);
            // listFiles returns null on an I/O error or when the path is not a directory; that
            // case is treated as no files.
            if(files == null) {
                files = new File[0];
            }
            Log.d("CANative", "getFiles: Found " + files.length + " files in directory: " + baseDir);

            if(files.length != 0) {
                // Grow the combined array and copy the new files onto its end.
                allFiles = Arrays.copyOf(allFiles, allFiles.length + files.length);
                System.arraycopy(files, 0, allFiles, allFiles.length - files.length, files.length);
            }
        }
        ///////////////////////////////////
        //              Sort oldest first
        Arrays.sort(allFiles, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
        ///////////////////////////////////
        //              Intermediate array of path strings
        String[] fileNames = new String[allFiles.length];
        for(int i = 0; i < allFiles.length; ++i) {
            fileNames[i] = allFiles[i].getAbsolutePath();
        }

        return fileNames;
    }

    public static String[] getEventFiles(Context context) {
        // Both roots are scanned, not just the preferred one, so files written under the other
        // location are still listed.
        String[] baseDirs = new String[] { getInternalEventsDir(context), getExternalEventsDir(context) };
        return getFiles(baseDirs, new String[] { ".txt" });
    }

    public static String[] getBatchFiles(Context context) {
        String[] baseDirs = new String[] { getInternalBatchDir(context), getExternalBatchDir(context) };
        return getFiles(baseDirs, new String[] { ".gz" });
    }

    /**
     * Reads the whole file into one array sized from File.length; a missing file raises
     * FileNotFoundException.
     */
    public static byte[] readFile(String path) throws IOException {
        File file = new File(path);

        if(!file.exists()) {
            throw new FileNotFoundException("File not found: " + path);
        }
        // cast potential long to int.. assume normal files are smallish
        byte[] result = new byte[(int)file.length()];
        // readFully throws EOFException if the file is shorter than the length read earlier.
        try (DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            stream.readFully(result);
        }
        return result;
    }

    public static int writeFile(String path, byte[] data) throws IOException {
        return writeFile(path, data, false);
    }
    /**
     * Creates any missing parent folders, overwrites the file, and returns the number of bytes on
     * disk: the compressed size when gzipping, otherwise the input length.
     */
    public static int writeFile(String path, byte[] data, boolean gzipCompress) throws IOException {
        // ensure the folder exists
        File file = new File(path);
        File parent = file.getParentFile();
        if(parent != null && !parent.exists()) parent.mkdirs();
        if(!file.exists()) file.createNewFile();

        // plain or compressed OutputStream
        OutputStream stream = new FileOutputStream(file);
        // Compression is layered over the file stream; only the outer stream is closed below.
        if(gzipCompress) stream = new CyGZIPOutputStream(stream);

        // write data
        try {
            stream.write(data);
        } finally {
            stream.close();
        }

        // debug
        if(gzipCompress) {
            // Measured only after close, once the stream has been flushed to disk.
            int compressedLength = (int)file.length();
            System.out.println("CANativewriteFile: Compressed file: " + file.getName() + " from " + data.length + " bytes to " + compressedLength + " bytes");
            return compressedLength;
        }

        return data.length;
    }

    public static int writeFile(String path, String data, boolean gzipCompress) throws IOException {
        // Strings are stored as UTF-8.
        return writeFile(path, data.getBytes(StandardCharsets.UTF_8), gzipCompress);
    }


    /**
     * A missing file is ignored, and a false result from delete is not reported; only exceptions
     * are logged.
     */
    public static void deleteFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) file.delete();
        }
        catch(Exception e) {
            AnalyticsUtility.logEx(new Exception("FileUtility: failed to delete file: " + path, e));
        }
    }
}
