/*
 * Declares an empty class with no fields or methods.
 */
package com.ai.ipu.push.server.metrics.counter;

public class MetricsPlaceholder {

}
