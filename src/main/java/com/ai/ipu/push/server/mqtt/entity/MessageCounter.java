/*
 * Counts received messages in an atomic counter that callers can increment or read.
 */
package com.ai.ipu.push.server.mqtt.entity;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 消息计数器
 */
public class MessageCounter {

	private final AtomicLong receiveCount = new AtomicLong();

	public long addAndGetReceiveCount() {
		// The increment is atomic, so concurrent calls lose no counts; the first call returns 1.
		return receiveCount.incrementAndGet();
	}

	public AtomicLong getReceiveCount() {
		return receiveCount;
	}
}
