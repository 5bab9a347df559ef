/*
 * Hook that MqttChannelHandler runs after a message's processor.
 */
package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

public interface IMqttEndProcesser {


    public void doEnd(MqttMessage msg, Channel channel);

}
