/*
 * Handles PUBLISH by choosing a branch from the QoS in the fixed header. The QoS 0 path counts the
 * message, logs a sample, and passes a copy to a topic response chosen from the topic name.
 * process returns null for every QoS, so MqttChannelHandler writes no reply.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.config.TopicActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.topic.ITopicResponse;
import com.ai.ipu.push.server.topic.TopicResponseManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.UnsupportedEncodingException;

public class PublishProcesser implements IMqttProcesser {
    private final transient ILogger log = IpuLoggerFactory.createLogger(PublishProcesser.class);

    @Override
    public MqttMessage process(MqttMessage msg, Channel channel) {
        MqttQoS qos = msg.fixedHeader().qosLevel();
        switch (qos) {
            case AT_MOST_ONCE:
                handleAtMostOnce(channel, msg);
                break;
            case AT_LEAST_ONCE:
                handleAtLeastOnce(channel, msg);
                break;
            case EXACTLY_ONCE:
                handleExactlyOnce(channel, msg);
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * 处理 qos0 的消息
     *
     * @param msg
     */
    private void handleAtMostOnce(Channel channel, MqttMessage msg) {
        MqttPublishMessage publishMessage = (MqttPublishMessage) msg;
        recordReceived(channel, publishMessage);
        String topic = publishMessage.variableHeader().topicName();
        dispatchToTopic(topic, channel, publishMessage);
    }

    /**
     * Increments the shared receive counter. When the count is a multiple of 1000, or logging is
     * enabled, it logs the local address, the count and the payload text. The payload is copied,
     * so reading it leaves the original buffer's indices unchanged.
     */
    private void recordReceived(Channel channel, MqttPublishMessage publishMessage) {
        MqttEntityManager.getMessageCounter().addAndGetReceiveCount();
        if (MqttEntityManager.getMessageCounter().getReceiveCount().intValue() % 1000 == 0 || PushConfig.getEnableLog()) {
            try {
                log.info("###10###" + IpUtil.getLocalHost(channel) + ":" + IpUtil.getLocalPort(channel) + "###" +
                        MqttEntityManager.getMessageCounter().getReceiveCount() + "###"
                        + NettyMqttUtil.transByteBufToString(publishMessage.payload().copy()) + "###" + System.currentTimeMillis());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picks the response by the part of the topic before the first '-': 'order-12' looks up
     * 'order', while 'order' and '-x' (dash at index 0) use the whole topic. A null or empty class
     * name falls back to the default response. If a class name is found but no response is
     * registered for it, nothing is sent. Each response gets its own copy of the message, and any
     * exception is logged with the MQTT port.
     */
    private void dispatchToTopic(String topic, Channel channel, MqttPublishMessage publishMessage) {
        try {
            String className;
            if (topic != null && topic.indexOf("-") > 0) {
                className = TopicActionConfig.getClass(topic.substring(0, topic.indexOf("-")));
            } else {
                className = TopicActionConfig.getClass(topic);
            }
            if (className != null && !"".equals(className)) {
                ITopicResponse topicResponse = TopicResponseManager.getTopicResponse(className);
                if (topicResponse != null) {
                    topicResponse.doResponse(topic, channel, publishMessage.copy());
                }
            } else {
                ITopicResponse topicResponse = TopicResponseManager.getDefaultTopicResponse();
                if (topicResponse != null) {
                    topicResponse.doResponse(topic, channel, publishMessage.copy());
                }
            }
        } catch (Exception e) {
            log.error(MqttServer.getMqttPort()+" topic定制化异常", e);
        }
    }

    /**
     * 处理 qos1 消息
     *
     * @param msg
     */
    private void handleAtLeastOnce(Channel channel, MqttMessage msg) {

    }

    /**
     * 处理 qos2 的消息
     *
     * @param msg
     */
    private void handleExactlyOnce(Channel channel, MqttMessage msg) {

    }

}
