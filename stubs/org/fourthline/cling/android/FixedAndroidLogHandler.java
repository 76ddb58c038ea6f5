// Stand-in for Cling UPnP's FixedAndroidLogHandler: a java.util.logging handler that writes each
// record to android.util.Log, tagged with the logger's name.
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FixedAndroidLogHandler extends Handler {

	@Override
	public void publish(LogRecord record) {
		if (record == null || !isLoggable(record)) {
			return;
		}
		String tag = record.getLoggerName() == null ? "cling" : record.getLoggerName();
		// Android tags are limited to 23 characters; the end of a class name is the telling part.
		if (tag.length() > 23) {
			tag = tag.substring(tag.length() - 23);
		}
		int level = record.getLevel().intValue();
		int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
				: level >= Level.WARNING.intValue() ? Log.WARN
				: level >= Level.INFO.intValue() ? Log.INFO
				: Log.DEBUG;
		String message = record.getMessage();
		if (record.getThrown() != null) {
			message = message + "\n" + Log.getStackTraceString(record.getThrown());
		}
		Log.println(priority, tag, "" + message);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
