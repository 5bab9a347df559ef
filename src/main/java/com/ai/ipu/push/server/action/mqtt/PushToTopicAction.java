/*
 * Publishes the msg parameter to every channel subscribed to the topic parameter. It submits one
 * task per channel to PushActionManager's thread pool, so the caller returns before the writes
 * run.
 */
package com.ai.ipu.push.server.action.mqtt;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.entity.TopicEntity;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.util.internal.ConcurrentSet;

public class PushToTopicAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        String content = params.getString("msg");
        String topic = params.getString("topic");

        TopicEntity topicEntity = MqttEntityManager.getTopicEntity(topic);
        // An unknown topic yields null rather than a result map, the same as the empty action.
        if (topicEntity == null) {
            return null;
        }
        ConcurrentSet<Channel> channels = topicEntity.getChannels();

        for (Channel chn : channels) {
            // Each task captures its own channel along with the effectively final topic and
            // content. It builds a separate publish message whose id is that channel's remote
            // port.
            PushActionManager.executeActionByThreadPool(new Runnable() {
                @Override
                public void run() {
                    int messageId = IpUtil.getRemotePort(chn);
                    MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage(topic, messageId, content);
                    if (chn.isOpen()) {
                        chn.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
                    }
                }
            });
        }

        // Success here means the tasks were submitted, not that any message was written.
        IData result = new DataMap();
        result.put("msg", "推送消息给指定主题的任务成功");
        return result;
    }
}
