/*
 * Pairs a topic name with the set of channels subscribed to it. The set is concurrent, so channels
 * can be added and removed from different threads.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

/**
 * 主题实体：主题及订阅它的连接
 */
public class TopicEntity {

	private final String topic;
	private final ConcurrentSet<Channel> channels = new ConcurrentSet<Channel>();

	public TopicEntity(String topic) {
		this.topic = topic;
	}

	public String getTopic() {
		return topic;
	}

	public void addChannel(Channel channel) {
		// Adding a channel that is already present leaves the set unchanged.
		this.channels.add(channel);
	}

	public void removeChannel(Channel channel) {
		this.channels.remove(channel);
	}

	/**
	 * Returns the live set, not a copy, so later adds and removes show through it.
	 */
	public ConcurrentSet<Channel> getChannels() {
		return this.channels;
	}
}
