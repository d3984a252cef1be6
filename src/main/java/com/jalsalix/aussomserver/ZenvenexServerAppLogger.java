/*
 * A logger with a level filter that reopens its per-name file in append mode for every accepted
 * line. The constructor creates the directory and fixes the level once. All five level methods go
 * through one synchronized log method, so lines from different threads don't interleave in the
 * file or on stdout.
 */
package com.jalsalix.aussomserver;

import com.zenvenex.LoggingInt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Logger of the server or of one app. Each line carries a timestamp and its level, goes to
 * stdout and is appended to <logDir>/<name>.log. Lines below the logger's level are dropped.
 */
public class ZenvenexServerAppLogger implements LoggingInt {
	/**
	 * Indexed by the numbers 0 to 4 that levelOf returns and the level methods pass, so the two
	 * must stay in step.
	 */
	private static final String[] LEVELS = { "TRC", "DBG", "INFO", "WARN", "ERR" };
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private final String logFile;
	private final int level;

	public ZenvenexServerAppLogger(String logDir, String name) {
		this(logDir, name, "info");
	}

	public ZenvenexServerAppLogger(String logDir, String name, String logLevel) {
		// The result of mkdirs is ignored; if the directory can't be made, each write fails and is
		// reported on stderr instead.
		new File(logDir).mkdirs();
		this.logFile = logDir + "/" + name + ".log";
		this.level = levelOf(logLevel);
	}

	private static int levelOf(String logLevel) {
		// Unknown, blank or null names fall back to 2 (info); for example " Warning " trims and
		// lowercases to "warning", which gives 3.
		switch (logLevel == null ? "" : logLevel.trim().toLowerCase()) {
		case "trc": case "trace": return 0;
		case "dbg": case "debug": return 1;
		case "warn": case "warning": return 3;
		case "err": case "error": return 4;
		default: return 2;
		}
	}

	private synchronized void log(int lvl, String msg) {
		// With level 3, info (2) and dbg (1) return here, while warn and err are written.
		if (lvl < level) {
			return;
		}
		String line = LocalDateTime.now().format(FORMAT) + " [" + LEVELS[lvl] + "] " + msg;
		System.out.println(line);
		try (FileWriter fw = new FileWriter(logFile, true)) {
			fw.write(line + System.lineSeparator());
		} catch (IOException e) {
			System.err.println("Failed to write log file '" + logFile + "': " + e.getMessage());
		}
	}

	@Override
	public void trc(String msg) { log(0, msg); }

	@Override
	public void dbg(String msg) { log(1, msg); }

	@Override
	public void info(String msg) { log(2, msg); }

	@Override
	public void warn(String msg) { log(3, msg); }

	@Override
	public void err(String msg) { log(4, msg); }
}
