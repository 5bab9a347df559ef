/*
 * Handles SUBSCRIBE by registering the channel for each requested topic, then answers with a
 * SUBACK that grants each filter the QoS it asked for.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

public class SubscribeProcesser implements IMqttProcesser {
    private static final transient ILogger log = IpuLoggerFactory.createLogger(SubscribeProcesser.class);

    @Override
    public MqttMessage process(MqttMessage message, Channel channel) {
        MqttSubscribeMessage msg = (MqttSubscribeMessage) message;
        final List<MqttTopicSubscription> topicFilters = msg.payload().topicSubscriptions();

        // Granted levels are added in request order, so the i-th SUBACK code matches the i-th
        // filter. For example, filters at QoS 1 and 0 give [1, 0].
        List<Integer> grantedQoSLevels = new ArrayList<>(topicFilters.size());
        if (topicFilters != null) {
            for (MqttTopicSubscription topicSubscription : topicFilters) {
                grantedQoSLevels.add(topicSubscription.qualityOfService().value());

                String topic = topicSubscription.topicName();

                MqttEntityManager.registerTopic(channel, topic);
            }
        }

        // 响应消息
        MqttSubAckPayload payload = new MqttSubAckPayload(grantedQoSLevels);
        ConcurrentMap<String, TopicEntity> topicMap = MqttEntityManager.getTopicEntitys();

        if (null != topicMap) {
            // Logs when the total topic count is a multiple of 1000, for example 3000.
            if (topicMap.size() % 1000 == 0) {
                log.info("###12###" + IpUtil.getLocalHost(channel) + ":" + IpUtil.getLocalPort(channel) + "###"
                        + topicMap.size() + "###" + System.currentTimeMillis());
            }
        }
        // NettyMqttUtil builds the SUBACK from the request together with the granted levels.
        return NettyMqttUtil.createMqttSubAckMessage(msg, payload);

    }

}
