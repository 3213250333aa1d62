// Stand-in for the Kingdee BOS platform, which cannot be had here: an in-memory store, not Kingdee's code.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void debug(String message) {
        logger.log(Level.FINE, message);
    }
}
