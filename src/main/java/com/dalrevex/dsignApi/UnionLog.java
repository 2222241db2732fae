/*
 * Prints debug messages to standard output only while the global ISDEBUG flag equals 1.
 */
package com.dalrevex.dsignApi;

public class UnionLog {
	public static int ISDEBUG = 0;

	public static void debug(String msg) {
		if (ISDEBUG == 1)
			System.out.println(msg + "\n");
	}

	public static void OpenDebug() {
		ISDEBUG = 1;
	}

	public static void CloseDebug() {
		ISDEBUG = 0;
	}
}
