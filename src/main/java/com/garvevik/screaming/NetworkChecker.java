package com.garvevik.screaming;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells from the device's network interfaces whether a network is up, and whether one is up that
 * is not a mobile data link.
 */
final class NetworkChecker {

	private NetworkChecker() {
	}

	static boolean isAvailable() {
		return hasNetwork(false);
	}

	static boolean isRegularNetworkAvailable() {
		return hasNetwork(true);
	}

	private static boolean hasNetwork(boolean regularOnly) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()
						&& !(regularOnly && isMobile(networkInterface.getName()))) {
					return true;
				}
			}
		} catch (SocketException e) {
			// An interface that can't be read counts as no network.
		}
		return false;
	}

	private static boolean isMobile(String name) {
		return name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp");
	}
}
