/*
 * Answers whether any non-loopback network interface is up, by scanning every interface the system
 * lists.
 */
package com.Obnetec.Sebastien;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil
{
	/**
	 * True when this machine has a network interface, other than the loopback, that is up.
	 */
	public static boolean isOnline()
	{
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				// A SocketException from isUp on any interface also ends the scan with false.
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException e)
		{
			// No interfaces can be listed: offline.
		}
		return false;
	}
}
