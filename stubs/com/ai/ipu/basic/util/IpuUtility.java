package com.ai.ipu.basic.util;

/**
 * Stand-in for the outside utility library: raising an error and reading the innermost message.
 */
public class IpuUtility {

    public static void error(String message) {
        throw new RuntimeException(message);
    }

    public static String getBottomMessage(Throwable e) {
        Throwable bottom = e;
        while (bottom.getCause() != null && bottom.getCause() != bottom) {
            bottom = bottom.getCause();
        }
        return bottom.getMessage();
    }
}
