/*
 * Handles a published message by decoding its whole payload as a UTF-8 string and printing it to
 * standard output.
 */
package com.ai.ipu.push.server.topic.response;

import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

public class PrintTopicResponse implements ITopicResponse{

	@Override
	public void doResponse(String topic,Channel channel, MqttPublishMessage publishMessage) throws Exception {
		// Reading advances the payload's reader index, leaving no readable bytes for later readers
		// of the buffer.
		String msg = NettyMqttUtil.transByteBufToString(publishMessage.payload());
		System.out.println("DefineTopicResponse参数:" + msg);
	}

}
