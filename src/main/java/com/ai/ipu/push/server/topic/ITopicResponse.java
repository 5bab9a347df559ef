/*
 * Contract for handling a message published on a subscribed topic, given the topic, the channel
 * and the MQTT PUBLISH message.
 */
package com.ai.ipu.push.server.topic;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * 订阅主题的消息处理接口
 */
public interface ITopicResponse {

	public void doResponse(String topic, Channel channel, MqttPublishMessage publishMessage) throws Exception;
}
