/*
 * Static checks that the screens call before cache actions. The download check walks the device's
 * network interfaces and looks for one that is up and is not loopback.
 */
package com.mivorio.dev607411.app862272;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * What the device allows right now, for the screens' cache checks.
 */
public final class DeviceStatus
{
	private DeviceStatus()
	{
	}

	/**
	 * True while the storage that holds the downloaded tracks can be read.
	 */
	public static boolean isStorageAvailable()
	{
		return NetworkChecker.isAvailable();
	}

	/**
	 * True while a download can start: a network interface other than loopback is up.
	 */
	public static boolean isDownloadAllowed()
	{
		try
		{
			// Collections.list copies the enumeration into a list so the for-each loop can walk
			// it.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				// The first matching interface decides. Whether that interface can actually reach
				// the server is not checked.
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// No interface can be read: no network.
		}
		return false;
	}
}
