/*
 * Disconnects every client in MqttEntityManager's channel map by passing each channel to the
 * DISCONNECT processer with a null message, then returns a fixed success message. Unlike the
 * single-client disconnect, it does not touch cluster routes.
 */
package com.ai.ipu.push.server.action.mqtt;

import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.mqtt.entity.ChannelEntity;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessageType;

import java.util.concurrent.ConcurrentMap;

public class DisconnectAllAction implements IPushAction {

    @Override
    public IData doAction(IData params) {
        // 处理断开
        IMqttProcesser processer = MqttProcesserManager.getProcesser(MqttMessageType.DISCONNECT);
        ConcurrentMap<String, ChannelEntity> channelEntityMap = MqttEntityManager.getChannelEntitys();
        // Iterating a ConcurrentMap's values does not throw ConcurrentModificationException if
        // entries change during the loop.
        for (ChannelEntity channelEntity : channelEntityMap.values()) {
            Channel channel = channelEntity.getChannel();
            processer.process(null, channel);
        }
        IData result = new DataMap();
        result.put("msg", "断开所有连接的任务成功");
        return result;
    }
}
