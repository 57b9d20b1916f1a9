package com.melleno.selene;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CLogger
{
	public static final int MODULE_KEYSTORE = 100059;
	public static final int MODULE_VERSIONMANAGER = 100065;
	private static final int DEFAULT_MODULE = 100034;

	// System is unusable
	public static final int LOG_ALERT = 100;
	// Critical conditions
	public static final int LOG_CRIT = 200;
	// Warning conditions
	public static final int LOG_WARNING = 300;
	// Normal, but significant, condition
	public static final int LOG_NOTICE = 400;
	// Informational message
	public static final int LOG_INFO = 500;
	// Debug level message
	public static final int LOG_DEBUG = 600;
	// Tedious message, used for very low-level development debugging.
	public static final int LOG_TEDIOUS = 700;
	
	/**
	 * Module 0 means the default module. Smaller priority values are more severe, from LOG_ALERT
	 * 100 up to LOG_TEDIOUS 700.
	 */
	public static void Log(int priority, int module, String note)
	{
		// The helper is initialised on every call so that logging also works before the service
		// starts.
		CogAndroidHelper.init();
		if(module == 0)
			module = DEFAULT_MODULE;
		CLog(priority, module, note);
	}

	// as Log, and the line is also copied to adb's log (android.util.Log) whatever the log settings
	public static void LogInsecureAlwaysCopyToADB(int priority, int module, String note)
	{
		Log(priority, module, note);
		android.util.Log.println(priority <= LOG_CRIT ? android.util.Log.ERROR : priority <= LOG_WARNING ? android.util.Log.WARN : android.util.Log.INFO, "CIQM", note);
	}

	// the same as Log
	public static void log(int priority, int module, String note)
	{
		Log(priority, module, note);
	}

	// the first argument is the module; stack traces are always logged at alert level
	public static void LogStackTrace(int module, String note, Throwable throwable)
	{
		CogAndroidHelper.init();

		if(module == 0)
			module = DEFAULT_MODULE;
		
		// the stack trace needs to be converted to a string
		StringWriter errors = new StringWriter();
		throwable.printStackTrace(new PrintWriter(errors));
		
		CLog(LOG_ALERT, module, note + "\n" + errors.toString());
	}
	
    /**
     * Implemented in a native library that this class does not load itself.
     */
    private static native void CLog(int priority, int module, String note);
}
