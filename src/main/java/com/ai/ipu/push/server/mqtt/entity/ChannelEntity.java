/*
 * Ties one client id to its channel and to the topics it has subscribed, and keeps both sides in
 * step: adding or removing a topic also adds or removes this channel on the shared TopicEntity
 * held by MqttEntityManager.
 */
package com.ai.ipu.push.server.mqtt.entity;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

/**
 * 连接对象实体
 */
public class ChannelEntity {

	private final String clientId;
	private final Channel channel;
	private final ConcurrentSet<TopicEntity> topics = new ConcurrentSet<TopicEntity>();

	public ChannelEntity(String clientId, Channel channel) {
		this.clientId = clientId;
		this.channel = channel;
	}

	public String getClientId() {
		return clientId;
	}

	public Channel getChannel() {
		return channel;
	}

	/**
	 * Expects the topic to exist already in MqttEntityManager; registerTopic creates it before
	 * calling here.
	 */
	public void addTopic(String topic) {
		TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
		topicEntity.addChannel(this.channel);
		this.topics.add(topicEntity);
	}

	public void removeTopic(String topic) {
		TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
		topicEntity.removeChannel(this.channel);
		this.topics.remove(topicEntity);
	}

	public ConcurrentSet<TopicEntity> getTopics() {
		return this.topics;
	}

}
