/*
 * Gives true only for the MEDIA_MOUNTED state; a read-only mount, removed media or any other state
 * gives false.
 */
package com.mivorio.dev607411.app862272;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the downloaded tracks (see
 * {@link AudioCacheMap#getDirectory()}) can be written and read.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
