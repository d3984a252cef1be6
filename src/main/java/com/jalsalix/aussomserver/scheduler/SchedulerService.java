package com.jalsalix.aussomserver.scheduler;

import com.zenvenex.stdlib.console;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs app jobs at a fixed interval. Jobs scheduled before start() wait for it; its threads are
 * daemon threads, so they never keep the JVM alive on their own.
 */
public class SchedulerService {
	private static final SchedulerService instance = new SchedulerService();

	private record Job(String owner, String name, long intervalMs, Runnable task) {
	}

	private int poolSize = 1;
	private ScheduledExecutorService executor;
	private final List<Job> pending = new ArrayList<>();
	private final Map<String, List<ScheduledFuture<?>>> runningByOwner = new HashMap<>();

	public static SchedulerService get() {
		return instance;
	}

	public synchronized void init(int poolSize) {
		this.poolSize = Math.max(1, poolSize);
	}

	public synchronized void start() {
		if (executor != null) {
			return;
		}
		AtomicInteger count = new AtomicInteger();
		executor = Executors.newScheduledThreadPool(poolSize, r -> {
			Thread t = new Thread(r, "zenvenex-scheduler-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		for (Job job : pending) {
			submit(job);
		}
		pending.clear();
	}

	/**
	 * Runs task every intervalMs, the first run one interval after the scheduler has started.
	 * An interval of 0 or less is refused at once, also before the scheduler has started.
	 */
	public synchronized void schedule(String owner, String name, long intervalMs, Runnable task) {
		if (intervalMs <= 0) {
			throw new IllegalArgumentException("Job '" + name + "': interval must be greater than 0, got " + intervalMs + ".");
		}
		Job job = new Job(owner, name, intervalMs, task);
		if (executor == null) {
			pending.add(job);
		} else {
			submit(job);
		}
	}

	/**
	 * Stops the jobs of the owner, those waiting for start() too; a run in progress ends first.
	 */
	public synchronized void cancel(String owner) {
		pending.removeIf(job -> job.owner().equals(owner));
		for (ScheduledFuture<?> future : runningByOwner.getOrDefault(owner, List.of())) {
			future.cancel(false);
		}
		runningByOwner.remove(owner);
	}

	private void submit(Job job) {
		runningByOwner.computeIfAbsent(job.owner(), k -> new ArrayList<>()).add(executor.scheduleAtFixedRate(() -> {
			try {
				job.task().run();
			} catch (Throwable t) {
				console.get().err("[scheduler " + job.name() + "] failed: " + t.getMessage());
			}
		}, job.intervalMs(), job.intervalMs(), TimeUnit.MILLISECONDS));
	}

	/**
	 * Stops the jobs, waiting up to graceMs for running ones to end.
	 */
	public void shutdown(long graceMs) {
		ScheduledExecutorService ex;
		synchronized (this) {
			ex = executor;
			executor = null;
		}
		if (ex == null) {
			return;
		}
		ex.shutdown();
		try {
			if (!ex.awaitTermination(graceMs, TimeUnit.MILLISECONDS)) {
				ex.shutdownNow();
			}
		} catch (InterruptedException e) {
			ex.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
