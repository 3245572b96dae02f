/*
 * Stand-in for the platform's log: java.util.logging, with each {} filled by the next argument.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        logger.info(() -> format(message, args));
    }

    public void debug(String message, Object... args) {
        logger.fine(() -> format(message, args));
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }

    private static String format(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(arg)));
        }
        return message;
    }
}
