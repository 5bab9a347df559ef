/*
 * Answers PINGREQ with a PINGRESP built from the request, which MqttChannelHandler writes back.
 * The debug line is only built when debug logging is on.
 */
package com.ai.ipu.push.server.mqtt.processer;

import com.ai.ipu.push.server.util.NettyMqttUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.mqtt.MqttMessage;

import org.apache.log4j.Logger;

public class PingReqProcesser implements IMqttProcesser {
    protected final Logger logger = Logger.getLogger(PingReqProcesser.class);

    @Override
    public MqttMessage process(MqttMessage msg, Channel channel) {
        if (logger.isDebugEnabled()) {
            logger.debug("Channel[" + channel + "]接收到心跳包~");
        }
        return NettyMqttUtil.getMqttPingRespMessage(msg);
    }

}
