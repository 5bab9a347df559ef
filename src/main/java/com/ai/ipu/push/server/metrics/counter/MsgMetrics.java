/*
 * Holds the read and write counts for one connection as plain longs; ChannelMetricsHandler updates
 * them from that channel's event loop.
 */
package com.ai.ipu.push.server.metrics.counter;

/**
 * 消息指标监控记录, 考虑统计单个客户端的指标, 吞吐量
 */
public class MsgMetrics {

	private long readCount;
	private long writeCount;

	public MsgMetrics() {
		this.readCount = 0;
		this.writeCount = 0;
	}

	public void incrementReadCount() {
		this.readCount++;
	}

	public void incrementWriteCount() {
		this.writeCount++;
	}

	public long getReadCount() {
		return readCount;
	}

	public long getWriteCount() {
		return writeCount;
	}
}
