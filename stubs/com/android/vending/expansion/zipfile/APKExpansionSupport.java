/*
 * Stand-in for Google's APK expansion zip library (not served): finds the main and patch
 * expansion files, Android/obb/<package>/main.<version>.<package>.obb in external storage.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
    public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
        String packageName = context.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ZipResourceFile resourceFile = new ZipResourceFile();
        if (mainVersion > 0) {
            resourceFile.addPatchFile(new File(obbDir, "main." + mainVersion + "." + packageName + ".obb"));
        }
        if (patchVersion > 0) {
            resourceFile.addPatchFile(new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb"));
        }
        return resourceFile;
    }
}
