/*
 * Accepts a message and does nothing with it, so every Logger.log call has no output.
 */
package com.lorrania.util;

public class Logger {

	public static void log(String str){
	}
	
}
