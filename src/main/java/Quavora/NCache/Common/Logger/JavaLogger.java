/*
 * Routes ILogger calls to a java.util.logging logger: info to INFO, errors to SEVERE, critical
 * messages to WARNING.
 */
package Quavora.NCache.Common.Logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/** ILogger over java.util.logging. */
public class JavaLogger implements ILogger {

    private final Logger logger;

    public JavaLogger(String name) {
        // Loggers with equal names share one underlying logger.
        logger = Logger.getLogger(name);
    }

    @Override
    public void Info(String message) {
        logger.info(message);
    }

    @Override
    public void Error(String module, String message) {
        // E.g. module "Sync" and message "failed" log "Sync failed".
        logger.log(Level.SEVERE, module + " " + message);
    }

    @Override
    public void CriticalInfo(String message) {
        logger.warning(message);
    }
}
