/*
 * Counters for server traffic that are safe across threads, each an AtomicLong bumped by its own
 * method, plus a start time captured when the instance is made. A snapshot reads each counter
 * separately into a new UsageRecord. Counters bumped during that read may therefore be a step
 * apart from one another.
 */
package com.jalsalix.aussomserver.config;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the server's requests and unhandled exceptions since it started.
 */
public class KpiUsage {
	/**
	 * ISO-8601 text from Instant.toString, fixed when the instance is constructed.
	 */
	private final String startTime = Instant.now().toString();
	private final AtomicLong totalRequests = new AtomicLong();
	private final AtomicLong totalUnhandledExceptions = new AtomicLong();
	private final AtomicLong totalDocRequests = new AtomicLong();
	private final AtomicLong totalApiRequests = new AtomicLong();

	public void incrementTotalRequests() { totalRequests.incrementAndGet(); }

	public void incrementTotalUnhandledExceptions() { totalUnhandledExceptions.incrementAndGet(); }

	public void incrementTotalDocRequests() { totalDocRequests.incrementAndGet(); }

	public void incrementTotalApiRequests() { totalApiRequests.incrementAndGet(); }

	/**
	 * The counters as they stand now, with now as the end time.
	 */
	public UsageRecord getUsageSnapshot() {
		// getUsageRecord delegates here, so both calls give a fresh record each time.
		return new UsageRecord(startTime, Instant.now().toString(), totalRequests.get(),
				totalUnhandledExceptions.get(), totalDocRequests.get(), totalApiRequests.get());
	}

	public UsageRecord getUsageRecord() {
		return getUsageSnapshot();
	}
}
