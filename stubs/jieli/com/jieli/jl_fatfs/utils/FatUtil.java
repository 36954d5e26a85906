// Stand-in for Jieli's watch SDK (not served by any registry): only the members this project calls.
package com.jieli.jl_fatfs.utils;

import java.io.File;

public final class FatUtil {
    private FatUtil() {
    }

    /** The watch-side path of a local file: its name under the watch's root. */
    public static String getFatFilePath(String localPath) {
        if (localPath == null) return null;
        return "/" + new File(localPath).getName();
    }
}
