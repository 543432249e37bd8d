package com.apptimize;

public interface ServiceBridge {
	public ServiceState getState();
	public SessionListener getConfig();
	public void shutdown();
}
