/*
 * Broadcasts the msg parameter as an MQTT publish to each client in MqttEntityManager's channel
 * map, using the topic "all". It returns a fixed success message without waiting for any write.
 */
package com.ai.ipu.push.server.action.mqtt;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyMqttUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.util.concurrent.ConcurrentMap;

public class PushToAllAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        String content = params.getString("msg");
        ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
        for (ChannelEntity channelEntity : channelEntityMap.values()) {
            Channel channel = channelEntity.getChannel();

            // The message id is the channel's remote port, so a client connected from port 51234
            // gets message id 51234.
            int messageId = IpUtil.getRemotePort(channel);
            MqttPublishMessage publishMessage = NettyMqttUtil.createMqttPublishMessage("all", messageId, content);
            // Closed channels are skipped, and a write that later fails closes its channel through
            // CLOSE_ON_FAILURE.
            if (channel.isOpen()) {
                channel.writeAndFlush(publishMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
        }
        IData result = new DataMap();
        result.put("msg", "推送消息给所有人的任务成功");
        return result;
    }
}
