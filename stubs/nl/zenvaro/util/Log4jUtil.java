// Stand-in for nl.zenvaro.util (outside code that can't be had): see README.md.
package nl.zenvaro.util;

import org.apache.log4j.Logger;

public final class Log4jUtil {
	private Log4jUtil() {
	}

	/** The log4j logger of the calling class. */
	public static Logger createLogger() {
		return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
