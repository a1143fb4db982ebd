// Stand-in for the maker's shared library (luwa.marlin.logging): hands the messages on to
// java.util.logging.
package luwa.marlin.logging;

import java.util.logging.Level;

public final class Logger {

    private static final Logger log = new Logger(java.util.logging.Logger.getLogger("captain"));

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger log() {
        return log;
    }

    public void info(Object message) {
        logger.info(String.valueOf(message));
    }

    public void debug(Object message) {
        logger.fine(String.valueOf(message));
    }

    public void error(Object message) {
        logger.severe(String.valueOf(message));
    }

    public void stackTrace(Throwable throwable) {
        logger.log(Level.SEVERE, throwable.toString(), throwable);
    }
}
