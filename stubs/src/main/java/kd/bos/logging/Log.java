// Stand-in for the host platform: written from the project's calls.
package kd.bos.logging;

import org.slf4j.Logger;

/** A logger over slf4j ("{}" placeholders; a last Throwable argument is logged with its trace). */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public void error(Throwable e) {
        logger.error(e.getMessage(), e);
    }
}
