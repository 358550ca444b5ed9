/*
 * Sends info and error messages to one shared java.util.logging logger named "cl.welderel", at
 * INFO and SEVERE.
 */
package cl.welderel.admcmr.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{

	private static final Logger logger = Logger.getLogger("cl.welderel");

	public static void info(String message)
	{
		logger.log(Level.INFO, message);
	}

	public static void error(String message)
	{
		logger.log(Level.SEVERE, message);
	}

}
