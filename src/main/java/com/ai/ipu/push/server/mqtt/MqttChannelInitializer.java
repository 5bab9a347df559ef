/*
 * Builds the pipeline for each accepted MQTT socket: optional TLS, idle detection, MQTT decoding
 * and encoding, logging, metrics, then the business handler. Netty calls initChannel once per new
 * channel, and initChannel hands it to initPipeline.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.metrics.ChannelMetricsHandler;
import com.ai.ipu.push.server.mqtt.handler.ChannelIdleTimeoutHandler;
import com.ai.ipu.push.server.mqtt.handler.MqttChannelHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;

public class MqttChannelInitializer extends ChannelInitializer<SocketChannel> {

	private SslContext sslContext;

	public MqttChannelInitializer(SslContext sslCtx) {
		this.sslContext = sslCtx;
	}

	public void initPipeline(SocketChannel ch) throws Exception {
		MqttDecoder decoder = new MqttDecoder();
		MqttEncoder encoder = MqttEncoder.INSTANCE;
		ChannelPipeline pipeline = ch.pipeline();
		// TLS goes first so every later handler sees plaintext; with a null context the connection
		// stays unencrypted.
		if (sslContext != null) {
			pipeline.addLast(sslContext.newHandler(ch.alloc()));
		}
		// Only the writer-idle time is set, in seconds; the zeros turn off reader and all-idle
		// checks, so an idle event fires after that long without a write.
		pipeline.addLast("idleStateHandler", new IdleStateHandler(0, NettyServerConfig.getChannelIdleTimeout(), 0));
		pipeline.addAfter("idleStateHandler", "idleEventHandler", new ChannelIdleTimeoutHandler());

		pipeline.addLast("decoder", decoder);
		pipeline.addLast("encoder", encoder);
		
		pipeline.addLast("logging", new LoggingHandler(LogLevel.INFO));

		// 上面的decoder, encoder 和 MqttChannelHandler之间插入 指标监控, 获取消息体数量并计数
		pipeline.addLast("metrics", new ChannelMetricsHandler());

		pipeline.addLast("handler", new MqttChannelHandler());
	}

	@Override
	public void initChannel(SocketChannel channel) throws Exception {
		initPipeline(channel);
	}
}
