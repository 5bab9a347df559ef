package com.ai.ipu.basic.log;

import org.apache.log4j.Logger;

/**
 * Stand-in for the outside logging library's factory: hands out loggers over log4j 1.2.
 */
public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        return createLogger(clazz.getName());
    }

    public static ILogger createLogger(String name) {
        final Logger logger = Logger.getLogger(name);
        return new ILogger() {
            public void debug(String message) {
                logger.debug(message);
            }

            public void info(String message) {
                logger.info(message);
            }

            public void error(String message) {
                logger.error(message);
            }

            public void error(String message, Throwable cause) {
                logger.error(message, cause);
            }
        };
    }
}
