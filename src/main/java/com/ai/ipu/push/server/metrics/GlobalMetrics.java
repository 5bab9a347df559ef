/*
 * Holds process-wide counters in static AtomicLong fields, so handlers on different event-loop
 * threads can update them without locks; each getter returns the value at the moment of the call.
 */
package com.ai.ipu.push.server.metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 *  全局指标
 */
public class GlobalMetrics {

	/** 进站的总字节数 */
	private static AtomicLong bytesReceived = new AtomicLong();
	/** 出站的总字节数 */
	private static AtomicLong bytesSent = new AtomicLong();

	/** 总连接数 */
	private static AtomicLong channelCount = new AtomicLong();
	/** 总消息数 */
	private static AtomicLong messageCount = new AtomicLong();

	public static void addBytesReceived(long delta) {
		bytesReceived.addAndGet(delta);
	}

	public static long getBytesReceived() {
		return bytesReceived.get();
	}

	public static void addBytesSent(long delta) {
		bytesSent.addAndGet(delta);
	}

	public static long getBytesSent() {
		return bytesSent.get();
	}

	public static void incrementChannels() {
		channelCount.incrementAndGet();
	}

	/**
	 * Paired with incrementChannels in ChannelMetricsHandler, so the count tracks channels open
	 * right now rather than a running total.
	 */
	public static void decrementChannels() {
		channelCount.decrementAndGet();
	}

	public static long getChannelCount() {
		return channelCount.get();
	}

	public static void incrementMessages() {
		messageCount.incrementAndGet();
	}

	public static long getMessageCount() {
		return messageCount.get();
	}
}
