// Stand-in for the host platform's log factory, logging through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    public static Log getLog(final Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(final String name) {
        final Logger logger = Logger.getLogger(name);
        return new Log() {
            public void debug(final String msg) {
                logger.fine(msg);
            }

            public void info(final String msg) {
                logger.info(msg);
            }

            public void warn(final String msg, final Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }

            public void error(final String msg) {
                logger.severe(msg);
            }

            public void error(final String msg, final Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }
        };
    }
}
