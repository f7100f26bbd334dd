/*
 * Stand-in for Google's APK expansion zip library (not served): the entries of the expansion
 * files, read with java.util.zip. A file that is missing adds nothing.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<ZipFile> zipFiles = new ArrayList<ZipFile>();

    void addPatchFile(File file) throws IOException {
        if (file.isFile()) {
            zipFiles.add(0, new ZipFile(file));
        }
    }

    /** The entry from the newest file that holds it, or null when none does. */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zipFile : zipFiles) {
            ZipEntry entry = zipFile.getEntry(assetPath);
            if (entry != null) {
                return zipFile.getInputStream(entry);
            }
        }
        return null;
    }
}
