package com.company.product.libs.office365.services.graph.service;

import org.slf4j.Logger;

/**
 * The loggers ExchangeGraphService writes to: the main log, the dump log (full objects, debug mode
 * only) and the exception log.
 */
public class LoggerInfo {

    private final Logger logger;
    private final Logger dumpLogger;
    private final Logger exceptionLogger;
    private final boolean debugMode;

    public LoggerInfo(final Logger logger, final Logger dumpLogger, final Logger exceptionLogger, final boolean debugMode) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.exceptionLogger = exceptionLogger;
        this.debugMode = debugMode;
    }

    public Logger getLogger() {
        return logger;
    }

    public Logger getDumpLogger() {
        return dumpLogger;
    }

    public Logger getExceptionLogger() {
        return exceptionLogger;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
