// Stand-in for seamless-util's LoggingUtil (used by the Cling UPnP library): swaps the handlers of
// the java.util.logging root logger.
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.Logger;

public class LoggingUtil {

	public static void resetRootHandler(Handler... handlers) {
		Logger rootLogger = Logger.getLogger("");
		for (Handler handler : rootLogger.getHandlers()) {
			rootLogger.removeHandler(handler);
		}
		for (Handler handler : handlers) {
			if (handler != null) {
				rootLogger.addHandler(handler);
			}
		}
	}
}
