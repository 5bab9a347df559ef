/*
 * Keeps the server's subscription state in two static concurrent maps, one from client id to
 * ChannelEntity and one from topic to TopicEntity, and keeps them consistent. Connecting a client
 * registers its channel. Subscribing puts the channel into the topic's entry and the topic into
 * the client's set, and unsubscribing or disconnecting undoes both. A topic entry is dropped once
 * its last channel leaves, and removeTopicIfEmpty checks again inside the map so that a subscriber
 * joining at the same time is not lost.
 */
package com.ai.ipu.push.server.mqtt.entity;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.util.internal.ConcurrentSet;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 *	功能：保存订阅主题池和监听主题池
 */
public class MqttEntityManager {

	/**
	 * key:clientId <br>
	 * value:当前客户端订阅的所有主题，也就是记录订阅的主题
	 */
	private static final ConcurrentMap<String, ChannelEntity> channelEntitysMap = new ConcurrentHashMap<String, ChannelEntity>(
			1000000, 0.9f, 256);

	/**
	 * key:主题,原始名称,未做变更,即消息中标识的名称<br>
	 * value:主题对应的客户端信息，也就是记录监听主题对应的客户端
	 */
	private static final ConcurrentMap<String, TopicEntity> topicEntitysMap = new ConcurrentHashMap<String, TopicEntity>(
			1000000, 0.9f, 256);

	private static volatile MessageCounter messageCounter = new MessageCounter();

	public static void registerClienId(String clientId, Channel channel) {
		if (channel == null || clientId == null) {
			return;
		}
		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			channelEntity = new ChannelEntity(clientId, channel);
		} else {
			// A reconnect under the same client id first strips the old channel from all its
			// topics, so the new entity starts with no subscriptions.
			unregisterClientId(channelEntity.getClientId());
			channelEntity = new ChannelEntity(clientId, channel);
		}
		channelEntitysMap.put(clientId, channelEntity);
	}

	public static void unregisterClientId(String clientId) {
		if (clientId == null) {
			return;
		}
		ChannelEntity channelEntity = channelEntitysMap.remove(clientId);
		if (channelEntity == null) {
			return;
		}
		ConcurrentSet<TopicEntity> topicEntitys = channelEntity.getTopics();
		//移除所有订阅的主题信息
		for ( TopicEntity te :  topicEntitys){
			te.removeChannel(channelEntity.getChannel());
			// For example, if this client was a topic's only subscriber the topic entry is
			// dropped; with two subscribers it stays.
			if( te.getChannels().isEmpty() ){
				removeTopicIfEmpty(te.getTopic());
			}
		}
	}

	public static void registerTopic(Channel channel, String topic) {
		if (channel == null || topic == null) {
			return;
		}
		// The client id is read from the channel's attribute, so the client must have been
		// registered through registerClienId before subscribing, or the error below is logged.
		String clientId = NettyAttrUtil.takeClientId(channel);
		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			IpuUtility.error(MqttServer.getMqttPort() + " " + clientId + "客户端订阅主题" + topic + "失败");
			return;
		}
		// compute is atomic for the topic: two subscribers share one new entry, and the channel is
		// in it before a removal, which checks for an empty topic inside computeIfPresent, runs.
		topicEntitysMap.compute(topic, (key, topicEntity) -> {
			if (topicEntity == null) {
				topicEntity = new TopicEntity(topic);
			}
			topicEntity.addChannel(channel);
			return topicEntity;
		});

		// The topic entry is present here because compute has just stored it with this channel in
		// it, and removeTopicIfEmpty leaves non-empty entries alone.
		channelEntity.addTopic(topic);
	}

	public static void unregisterTopic(Channel channel, String topic) {
		if (channel == null || topic == null) {
			return;
		}
		String clientId = NettyAttrUtil.takeClientId(channel);
		ChannelEntity channelEntity = channelEntitysMap.get(clientId);
		if (channelEntity == null) {
			IpuUtility.error(MqttServer.getMqttPort() + " " + clientId + "客户端取消主题" + topic + "失败");
			return;
		}
		TopicEntity topicEntity = topicEntitysMap.get(topic);
		if (topicEntity == null) {
			// Unsubscribing from an unknown topic does nothing.
			return;
		}
		channelEntity.removeTopic(topic);
		
		if (topicEntity.getChannels().isEmpty()) {
			removeTopicIfEmpty(topic);
		}
	}

	/**
	 * computeIfPresent checks again atomically, so a subscriber that has just joined keeps the topic.
	 */
	private static void removeTopicIfEmpty(String topic) {
		// Returning null from computeIfPresent deletes the mapping, so the entry goes only if it
		// is still empty at that moment.
		topicEntitysMap.computeIfPresent(topic, (key, current) -> current.getChannels().isEmpty() ? null : current);
	}

	public static ChannelEntity getChannelEntity(String clientId) {
		return channelEntitysMap.get(clientId);
	}

	public static TopicEntity getTopicEntity(String topic) {
		return topicEntitysMap.get(topic);
	}

	/**
	 * Returns the live map, not a copy, so changes made through it alter registration state
	 * directly.
	 */
	public static ConcurrentMap<String, ChannelEntity> getChannelEntitys() {
		return channelEntitysMap;
	}
	
	public static ConcurrentMap<String, TopicEntity> getTopicEntitys() {
		return topicEntitysMap;
	}
	
	public static MessageCounter getMessageCounter(){
		return messageCounter;
	}
}
