/*
 * Netty inbound handler that sends each decoded MQTT message to the processor registered for its
 * type in MqttProcesserManager, runs any end hook, and writes the reply the processor returned. A
 * channel must send CONNECT first: any other type that arrives before ConnectProcesser has saved a
 * client id on the channel closes it. Replies are only written while reading and are flushed
 * together in channelReadComplete. When the channel goes inactive, its client data is released and
 * a disconnect event is sent over UDP if that is configured. Any caught exception closes the
 * channel.
 */
package com.ai.ipu.push.server.mqtt.handler;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.net.udp.UdpUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.processer.IMqttEndProcesser;
import com.ai.ipu.push.server.mqtt.processer.IMqttProcesser;
import com.ai.ipu.push.server.mqtt.processer.MqttProcesserManager;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyAttrUtil;
import com.ai.ipu.push.server.util.PushConstant.Config;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.ReadTimeoutException;

/**
 * Marked sharable, so one instance may sit in many pipelines. Per-connection data is kept in
 * channel attributes through NettyAttrUtil, not in fields.
 */
@ChannelHandler.Sharable
public class MqttChannelHandler extends ChannelInboundHandlerAdapter {
    static final transient ILogger log = IpuLoggerFactory.createLogger(MqttChannelHandler.class.getName());

    /**
     * Guards the debug lines in channelActive and channelRead, so their strings are only built
     * when this is true.
     */
    private boolean debugEnabled = false;

    // 注册
    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
    }

    // 连接可用
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        if (debugEnabled) {
            log.debug("连上可用连接：[ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + " ,channel:" + ctx.channel());
        }
    }

    // 登出
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        // Runs after the inactive event has been passed on, and drops the client data stored on
        // the channel.
        NettyAttrUtil.releaseClient(ctx.channel());
        // 通过UDP上报断开连接日志
        reportDisconnect(ctx.channel());
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        MqttMessage msg = (MqttMessage) message;
        if (msg == null || msg.fixedHeader() == null) {
            return;
        }
        // Types without a processor, such as PUBACK or PUBREC, are dropped with no reply.
        IMqttProcesser processer = MqttProcesserManager.getProcesser(msg.fixedHeader().messageType());
        if (processer == null) {
            return;
        }
        // In the shown code, only ConnectProcesser saves the client id, so a null id means no
        // CONNECT has passed that point yet. For example, a PUBLISH sent first closes the channel.
        if (msg.fixedHeader().messageType() != MqttMessageType.CONNECT && NettyAttrUtil.takeClientId(ctx.channel()) == null) {
            ctx.close();
            return;
        }
        if (debugEnabled) {
            log.debug("[channelRead][ClientId]:" + NettyAttrUtil.takeClientId(ctx.channel()) + ",channel:" + ctx.channel());
        }
        MqttMessage mqttMessage = processer.process(msg, ctx.channel());
        // The end hook runs even when the processor returned null, including after
        // ConnectProcesser refused and closed the channel.
        IMqttEndProcesser endProcesser = MqttProcesserManager.getEndProcesser(msg.fixedHeader().messageType());
        if (endProcesser != null) {
            endProcesser.doEnd(msg, ctx.channel());
        }
        if (mqttMessage == null) {
            return;
        }
        // A DISCONNECT reply closes the channel once it is written; any other reply closes it only
        // if the write fails.
        if (mqttMessage.fixedHeader().messageType() == MqttMessageType.DISCONNECT) {
            ctx.write(mqttMessage).addListener(ChannelFutureListener.CLOSE);
        } else {
            ctx.write(mqttMessage).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Flushes everything channelRead wrote during this read batch.
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        try {
            // Only a ReadTimeoutException wrapped as the cause gets a PINGRESP written first; the
            // channel is closed below in every case.
            if (cause.getCause() instanceof ReadTimeoutException) {
                MqttFixedHeader header = new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0);
                MqttMessage message = MqttMessageFactory.newMessage(header, null, null);
                ctx.write(message).addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        cause.printStackTrace();
        ctx.close();
    }

    /**
     * Sends one '##'-separated line to the configured UDP log host: event, client id, local and
     * remote address, and time. Nothing is sent unless both host and port are set, and a
     * non-numeric port or a send error is only printed.
     */
    private void reportDisconnect(Channel channel) {
        try {
            String udpHost = PushConfig.getValue(Config.UDP_LOG_HOST);
            String udpPort = PushConfig.getValue(Config.UDP_LOG_PORT);
            if (udpHost != null && udpPort != null) {
                StringBuilder udpLog = new StringBuilder();
                udpLog.append("event:").append("断开连接").append("##");
                udpLog.append("clientId:").append(NettyAttrUtil.takeClientId(channel)).append("##");
                udpLog.append("localHost:").append(IpUtil.getLocalHost(channel)).append("##");
                udpLog.append("localPort:").append(IpUtil.getLocalPort(channel)).append("##");
                udpLog.append("time:").append(TimeUtil.getSysTime()).append("##");
                udpLog.append("remoteHost:").append(IpUtil.getRemoteHost(channel)).append("##");
                udpLog.append("remotePort:").append(IpUtil.getRemotePort(channel)).append("##");
                UdpUtil.send(udpHost, Integer.parseInt(udpPort), udpLog.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
