/*
 * Writes a jar whose only entry is FileUtil.JAR_PROPERTIES, holding a fixed package name and base
 * version and the given implementation version, so that FileUtil.obtainPropertiesFromJarFile and
 * AppUpgradeServer can read it.
 */
package com.evvinor.bigdatasdk;

import com.evvinor.bigdatasdk.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Writes implementation jars that hold only their versions, as the default jar does.
 */
public final class TestJars {

    public static File write(File file, int implVersion) throws IOException {
        // Creates missing parent folders so that a path under a new directory can be written.
        file.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        try {
            out.putNextEntry(new ZipEntry(FileUtil.JAR_PROPERTIES));
            out.write(("sdkpackagename=com.evvinor.bigdatasdk\nsdkbaseversion=10009\nsdkimplversion="
                    + implVersion + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return file;
    }
}
