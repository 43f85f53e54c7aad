package com.valmetro.client.identity.utils.audit;

/**
 * EventLogger is part of the Audit framework that is used to improve the usability of the log files
 * for further analysis.
 * 
 * This class provides several helper methods to facilitate the logging and is meant
 * to be the primary class to write to the event log file.
 * 
 */
public class EventLogger {
	/**
	 * Both loggers encode line breaks, so a record that spans several lines is still written as
	 * one log line.
	 */
	protected static final SanitizingLogWrapper logger = SanitizingLogWrapper.getLog("eventLogger", SanitizingLogWrapper.SanitizingRules.LineBreakEncoding);
	protected static final SanitizingLogWrapper LcdLogger = SanitizingLogWrapper.getLog("eventLcdLogger", SanitizingLogWrapper.SanitizingRules.LineBreakEncoding);

	public static void logEvent(AuditRecord record) {
		logger.info(record);
	}
	
	public static void logEvent(LogEvent event) {
		logger.info(event);
	}

	/**
	 * Every event goes to the main log, and an LCD event is written to both logs. The flag must
	 * not be null, because unboxing it throws.
	 */
	public static void logEvent(LogEvent event, Boolean isLcdEvent) {
		logger.info(event);
		if (isLcdEvent) {
			LcdLogger.info(event);
		}
	}

	public static boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}
}
