/*
 * Prints messages to standard output with a "[IETP/name] " prefix when their level reaches a
 * compile-time threshold. Each print method checks a constant flag before doing any work, and
 * printAt cuts long messages and ignores unknown levels. With the threshold at LEVEL_NONE every
 * flag is false, so nothing is printed.
 */
package com.belretra.ietp;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Simple logging utility.
 */
public class Log {

	// log level
	public static final int LEVEL_DBG = 0;
	public static final int LEVEL_MSG = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_ERR = 3;
	public static final int LEVEL_NONE = 4;

	/**
	 * Lowering this raises verbosity: at LEVEL_WARN, WARN and ERR become true while DBG and MSG
	 * stay false.
	 */
	private static final int LEVEL_THRESHOLD = LEVEL_NONE;

	public static final boolean DBG = LEVEL_THRESHOLD <= LEVEL_DBG;
	public static final boolean MSG = LEVEL_THRESHOLD <= LEVEL_MSG;
	public static final boolean WARN = LEVEL_THRESHOLD <= LEVEL_WARN;
	public static final boolean ERR = LEVEL_THRESHOLD <= LEVEL_ERR;

	private static final String TAG = "IETP";

	public static Log createLog(String name) {

		return new Log(name);
	}

	/**
	 * An unnamed log gets an empty prefix.
	 */
	public static Log createLog() {

		return new Log(null);
	}

	private final String prefix;

	private Log(String name) {
		if (name == null) {
			this.prefix = "";
		} else {
			// For name "IetpClient" the prefix is "[IETP/IetpClient] ".
			this.prefix = new StringBuilder("[").append(TAG).append("/")
					.append(name).append("] ").toString();
		}
	}

	/**
	 * Prints the full stack trace as one error message, subject to the same length cut.
	 */
	public void printEx(Throwable e) {
		if (ERR && e != null) {
			printErr(stackTraceOf(e));
		}
	}

	public void printDbg(String msg) {
		if (DBG)
			printAt(LEVEL_DBG, msg);
	}

	public void printMsg(String msg) {
		if (MSG)
			printAt(LEVEL_MSG, msg);
	}

	public void printWarn(String msg) {
		if (WARN)
			printAt(LEVEL_WARN, msg);
	}

	public void printErr(String msg) {
		if (ERR)
			printAt(LEVEL_ERR, msg);
	}

	protected void printAt(int level, String msg) {

		// A message over 1000 characters keeps only its first 999.
		if (msg != null && msg.length() > 1000) {
			msg = msg.substring(0, 999);
		}

		// Any level outside 0..3, including LEVEL_NONE, prints nothing.
		switch (level) {
		case LEVEL_DBG:
		case LEVEL_MSG:
		case LEVEL_WARN:
		case LEVEL_ERR:
			System.out.println(new StringBuilder(prefix).append(msg)
					.toString());
			break;
		default:
			break;
		}
	}

	private String stackTraceOf(Throwable exc) {
		if (exc == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exc.printStackTrace(pw);
		return sw.toString();
	}
}
