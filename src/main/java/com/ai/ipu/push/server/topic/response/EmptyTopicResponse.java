/*
 * A topic response that ignores every published message; TopicResponseManager returns it as the
 * default when none is set.
 */
package com.ai.ipu.push.server.topic.response;

import com.ai.ipu.push.server.topic.ITopicResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

/**
 * 订阅主题回调，不对消息做反应
 * 
 *
 */
public class EmptyTopicResponse implements ITopicResponse {

	@Override
	public void doResponse(String topic,Channel channel, MqttPublishMessage publishMessage) {
		// empty opt
	}

}
