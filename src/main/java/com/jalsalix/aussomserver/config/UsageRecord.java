/*
 * An immutable value object holding the start and end times as text and four counters. The
 * constructor sets them once and the getters only read them afterwards.
 */
package com.jalsalix.aussomserver.config;

/**
 * The server's usage counters at one moment, from its start time to endTime.
 */
public class UsageRecord {
	/**
	 * Both times are kept as the strings given; nothing here parses them or checks the counters
	 * against each other.
	 */
	private final String startTime;
	private final String endTime;
	private final long totalRequests;
	private final long totalUnhandledExceptions;
	private final long totalDocRequests;
	private final long totalApiRequests;

	public UsageRecord(String startTime, String endTime, long totalRequests, long totalUnhandledExceptions,
			long totalDocRequests, long totalApiRequests) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.totalRequests = totalRequests;
		this.totalUnhandledExceptions = totalUnhandledExceptions;
		this.totalDocRequests = totalDocRequests;
		this.totalApiRequests = totalApiRequests;
	}

	public String getStartTime() { return startTime; }

	public String getEndTime() { return endTime; }

	public long getTotalRequests() { return totalRequests; }

	public long getTotalUnhandledExceptions() { return totalUnhandledExceptions; }

	public long getTotalDocRequests() { return totalDocRequests; }

	public long getTotalApiRequests() { return totalApiRequests; }
}
