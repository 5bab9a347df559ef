package com.ai.ipu.push.server.mqtt.processer;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

/**
 * The returned message is written back to the channel by the handler; null means nothing is
 * written.
 */
public interface IMqttProcesser {

    /**
     * 逻辑处理
     *
     * @param msg
     * @param channel
     * @return
     */
    public MqttMessage process(MqttMessage msg, Channel channel);

}
