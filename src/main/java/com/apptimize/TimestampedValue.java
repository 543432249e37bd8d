/*
 * Pairs a string value with a Date; both are stored and returned as given.
 */
package com.apptimize;

import java.util.Date;

public class TimestampedValue {

	private final Date timestamp;
	private final String value;

	private TimestampedValue(Date timestamp, String value) {
		this.timestamp = timestamp;
		this.value = value;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The access argument is unused; this constructor only delegates to the private one.
	 */
	TimestampedValue(Date timestamp, String value, TimestampAccess access) {
		this(timestamp, value);
	}
}
