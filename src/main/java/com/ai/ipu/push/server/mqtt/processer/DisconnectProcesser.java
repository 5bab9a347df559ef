/*
 * Handles DISCONNECT by releasing the client data on the channel and closing it; returning null
 * means no reply is written.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.util.NettyAttrUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

public class DisconnectProcesser implements IMqttProcesser {

    @Override
    public MqttMessage process(MqttMessage msg, Channel channel) {
        //将存储的网络相关信息全部清除
        NettyAttrUtil.releaseClient(channel);
        channel.close();
        return null;
    }

}
