package com.ai.ipu.basic.log;

/**
 * Stand-in for the outside logging library's logger interface: only the members this project calls.
 */
public interface ILogger {

    void debug(String message);

    void info(String message);

    void error(String message);

    void error(String message, Throwable cause);
}
