package com.zalvania.xgate;

import java.io.File;

/**
 * The app keeps its files under /data/data/com.zalvania.xgate, real folders on this machine. Tests
 * empty them before they run; the folders stay, since Config makes them once per class loader.
 */
public final class TestFiles {
    public static final File APP_DIR = new File("/data/data/com.zalvania.xgate");

    private TestFiles() {
    }

    public static void clear() {
        clear(APP_DIR);
    }

    private static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                clear(f);
            } else {
                f.delete();
            }
        }
    }
}
