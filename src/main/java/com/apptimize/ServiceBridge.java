/*
 * Contract offering a write transaction, a read-side session listener, and shutdown.
 */
package com.apptimize;

public interface ServiceBridge {
	public WriteTransaction beginWrite();
	public SessionListener beginRead();
	public void shutdown();
}
