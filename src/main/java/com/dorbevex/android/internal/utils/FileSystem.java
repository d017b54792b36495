/*
 * Deletes a file or a whole directory tree depth first, returning true only if every entry and the
 * target itself were removed.
 */
package com.dorbevex.android.internal.utils;

import java.io.File;

public final class FileSystem {

    private FileSystem() {}

    public static boolean delete(File file) {
        // A null or missing path returns false, as does one that is neither file nor directory;
        // after a child fails, the remaining children are still attempted but the directory itself
        // is kept.
        boolean res = false;
        if (file != null && file.exists()) {
            res = true;
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File nestedFile : files) {
                        boolean nestedFileDeleted = FileSystem.delete(nestedFile);
                        res = res && nestedFileDeleted;
                    }
                }
                if (res) {
                    res = file.delete();
                }
            } else if (file.isFile()) {
                res = file.delete();
            } else {
                res = false;
            }
        }

        return res;
    }

}
