/*
 * File helpers for implementation jars: the MD5 of a file or stream, the properties entry inside a
 * jar, copying a stream to a file, creating folders and deleting trees. Read failures are logged
 * and turned into empty results ("" or empty Properties) instead of exceptions.
 * copyAssetFileToLocal is the exception and passes its IOException on. Streams opened here are
 * closed here, while a stream passed to calculateMD5OfInputStream is read to its end but not
 * closed.
 */
package com.evvinor.bigdatasdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.xutils.common.util.IOUtil;
import org.xutils.common.util.MD5;

public class FileUtil {

    /**
     * The entry of an implementation jar that holds its sdkpackagename, sdkbaseversion and
     * sdkimplversion.
     */
    public static final String JAR_PROPERTIES = "forestdatareport.properties";

    /**
     * Opens the file and hands the stream to calculateMD5OfInputStream; a missing file throws
     * FileNotFoundException, which is an IOException, so it also gives "".
     */
    public static String calculateMD5(String path) {
        InputStream input = null;
        try {
            input = new FileInputStream(path);
            return calculateMD5OfInputStream(input);
        } catch (IOException e) {
            LogUtil.logError("calculateMD5 " + path + " error : " + e.getMessage());
            return "";
        } finally {
            IOUtil.closeQuietly(input);
        }
    }

    /**
     * The MD5 of what the stream holds, in hex; "" when it can't be read.
     */
    public static String calculateMD5OfInputStream(InputStream input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads 8 KB at a time, so a large jar is never held whole in memory.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            return MD5.toHexString(digest.digest());
        } catch (Exception e) {
            LogUtil.logError("calculateMD5OfInputStream error : " + e.getMessage());
            return "";
        }
    }

    /**
     * The jar's properties entry; empty when the jar or the entry can't be read.
     */
    public static Properties obtainPropertiesFromJarFile(File file) {
        Properties properties = new Properties();
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(file);
            // A jar without this entry is no error: the Properties stay empty, so every
            // getProperty on them gives null.
            ZipEntry entry = jarFile.getEntry(JAR_PROPERTIES);
            if (entry != null) {
                InputStream input = jarFile.getInputStream(entry);
                try {
                    properties.load(input);
                } finally {
                    // Closes the entry stream even when load throws; the jar itself is closed in
                    // the outer finally.
                    input.close();
                }
            }
        } catch (IOException e) {
            LogUtil.logError("obtainPropertiesFromJarFile " + file + " error : " + e.getMessage());
        } finally {
            IOUtil.closeQuietly(jarFile);
        }
        return properties;
    }

    /**
     * An existing file is overwritten, and the output stream is closed even when the copy throws.
     */
    public static void copyAssetFileToLocal(InputStream input, File file) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            IOUtil.copy(input, output);
        } finally {
            output.close();
        }
    }

    public static void createFolder(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            // mkdirs also creates missing parent folders; its result is only logged, so a failure
            // surfaces later, when the folder is used.
            boolean flag = folder.mkdirs();
            LogUtil.log("createFolder " + path + " flag : " + flag);
        }
    }

    /**
     * Deletes a file, or a folder with all that it holds.
     */
    public static void deleteFiles(File file) {
        // listFiles gives null for a plain file or a missing path, so the recursion stops there
        // and only the delete below runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child);
            }
        }
        // Checking exists first keeps a path that is already gone from being logged as a failed
        // delete.
        if (file.exists() && !file.delete()) {
            LogUtil.log("deleteFiles failed : " + file.getAbsolutePath());
        }
    }
}
