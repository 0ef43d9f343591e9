/*
 * Loads a native library: first with System.loadLibrary, else from the app's APK, where
 * lib/<abi>/lib<name>.so is extracted into the app's own folder for the first supported ABI that
 * holds it. The DT_NEEDED libraries that the APK also holds are loaded before it.
 */
package com.bytedance.mobsec.matrix.relinker;

import android.content.Context;
import android.os.Build;

import com.bytedance.mobsec.matrix.relinker.elf.ElfParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ReLinker {
    private static final String LIB_DIR = "lib";

    private ReLinker() {}

    public static void loadLibrary(Context context, String library) {
        if (context == null) {
            throw new IllegalArgumentException("Given context is null");
        }
        if (TextUtils.isEmpty(library)) {
            throw new IllegalArgumentException("Given library is either null or empty");
        }
        try {
            System.loadLibrary(library);
            return;
        } catch (UnsatisfiedLinkError e) {
            // not on the library path: look in the APK
        }
        String fileName = "lib" + library + ".so";
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            if (loadFromApk(context, apk, fileName, new HashSet<String>())) {
                return;
            }
        } catch (IOException e) {
            UnsatisfiedLinkError error = new UnsatisfiedLinkError("Could not load " + fileName);
            error.initCause(e);
            throw error;
        }
        throw new UnsatisfiedLinkError("Could not find " + fileName + " for any of "
                + String.join(",", Build.SUPPORTED_ABIS));
    }

    /**
     * Returns false when the APK holds fileName for none of the supported ABIs.
     */
    private static boolean loadFromApk(Context context, ZipFile apk, String fileName, Set<String> loading)
            throws IOException {
        loading.add(fileName);
        for (String abi : Build.SUPPORTED_ABIS) {
            ZipEntry entry = apk.getEntry(LIB_DIR + "/" + abi + "/" + fileName);
            if (entry == null) {
                continue;
            }
            File file = new File(context.getDir(LIB_DIR, Context.MODE_PRIVATE), fileName);
            try (InputStream in = apk.getInputStream(entry)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            try (ElfParser parser = new ElfParser(file)) {
                for (String needed : parser.parseNeededDependencies()) {
                    if (!loading.contains(needed)) {
                        loadFromApk(context, apk, needed, loading);
                    }
                }
            }
            System.load(file.getAbsolutePath());
            return true;
        }
        return false;
    }
}
