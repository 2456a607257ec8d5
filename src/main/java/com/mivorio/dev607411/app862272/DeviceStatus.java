package com.mivorio.dev607411.app862272;

import android.os.Environment;

/**
 * What the device allows right now, for the screens' cache checks.
 */
public final class DeviceStatus
{
	private DeviceStatus()
	{
	}

	/**
	 * True while external storage is mounted, so cached files can be read.
	 */
	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True while a download can start: the network is available.
	 */
	public static boolean isDownloadAllowed()
	{
		return NetworkChecker.isAvailable();
	}
}
