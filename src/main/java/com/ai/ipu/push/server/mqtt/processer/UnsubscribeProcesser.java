/*
 * Handles UNSUBSCRIBE by removing the channel from each listed topic, then returns an UNSUBACK
 * built from the request for MqttChannelHandler to write.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;

import java.util.List;

public class UnsubscribeProcesser implements IMqttProcesser {

    @Override
    public MqttMessage process(MqttMessage msg, Channel channel) {
        MqttUnsubscribeMessage unsubscribeMessage = (MqttUnsubscribeMessage) msg;
        List<String> topics = unsubscribeMessage.payload().topics();
        // Each listed topic is unregistered for this channel in turn; an empty list still gets an
        // UNSUBACK.
        for (String topic : topics) {
            MqttEntityManager.unregisterTopic(channel, topic);
        }
        // 构建响应的消息
        return NettyMqttUtil.createMqttUnsubAckMessage(unsubscribeMessage);
    }

}
