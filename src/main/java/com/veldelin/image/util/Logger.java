package com.veldelin.image.util;

/**
 * Log helper; both methods are no-ops.
 */
public class Logger {
	
	/**
	 * Callers still build their message strings, even though nothing is logged.
	 */
	public static void info(String tag, String msg){
	}
	
	public static void error(String tag, String msg){
	}

}
