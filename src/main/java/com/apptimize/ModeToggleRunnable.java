/*
 * Runnable that switches the SDK's value caching on or off while holding Apptimize.lock.
 */
package com.apptimize;

import java.util.HashMap;

final class ModeToggleRunnable implements Runnable {

	private final static String logTag;

	static {
		char[] chars = "".toCharArray();
		int index = 0;
		// XOR each character with a five-step rotating key
		if (chars.length > 0) do {
			int key;
			switch (index % 5) {
				case 0:
					key = 6;
					break;
				case 1:
					key = 110;
					break;
				case 2:
					key = 58;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 11;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		logTag = new String(chars).intern();
	}

	/**
	 * Target mode. Switching caching off also replaces both caches with new empty maps, so entries
	 * cached before the switch are dropped.
	 */
	final boolean enabled;

	ModeToggleRunnable(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void run() {
		synchronized (Apptimize.lock) {
			// If the log gate returns true for this verbose message, run returns before changing
			// any state.
			if (Apptimize.logGate != null && Apptimize.logGate.logMessage(
					ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, logTag)) {
				return;
			}
			if(!enabled) {
				Apptimize.cachedTestInfos = new HashMap<>();
				Apptimize.cachedValues = new HashMap<>();
			} 
			Apptimize.cachingEnabled = enabled;
		}
	}
}
