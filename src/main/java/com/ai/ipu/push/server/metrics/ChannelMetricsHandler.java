/*
 * Counts traffic per connection and server-wide as decoded messages pass through the pipeline.
 * channelActive stores a fresh MsgMetrics on the channel and raises the global channel count.
 * channelRead and write bump that object's read or write count, reads also raise the global
 * message count, and channelInactive lowers the channel count. The per-channel counter is set in
 * channelActive, which Netty fires before any read on a channel.
 */
package com.ai.ipu.push.server.metrics;

import com.ai.ipu.push.server.metrics.counter.MsgMetrics;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

/**
 * Channel指标监控处理器
 */
public class ChannelMetricsHandler extends ChannelDuplexHandler {

	private static final AttributeKey<MsgMetrics> ATTR_KEY_MSG_METRICS;

	static {
		// 使用属性记录单个连接的消息指标, 因为和具体连接有关
		ATTR_KEY_MSG_METRICS = AttributeKey.valueOf("MsgMetrics");
	}

	@Override
	public void channelActive(final ChannelHandlerContext ctx) throws Exception {
		// 把消息指标存到channel的属性中
		Attribute<MsgMetrics> attr = ctx.channel().attr(ATTR_KEY_MSG_METRICS);
		attr.set(new MsgMetrics());
		// 记录全局channel数量
		GlobalMetrics.incrementChannels();
		super.channelActive(ctx);
	}

	@Override
	public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
		// 获取channel的属性, 增加读计数
		MsgMetrics msgMetrics = ctx.channel().attr(ATTR_KEY_MSG_METRICS).get();
		// Counts one per decoded MQTT message, because this handler sits after the decoder in the
		// pipeline.
		msgMetrics.incrementReadCount();
		// 记录全局消息数量
		GlobalMetrics.incrementMessages();
		ctx.fireChannelRead(msg);
	}

	@Override
	public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
		// 获取channel的属性, 增加写计数
		MsgMetrics msgMetrics = ctx.channel().attr(ATTR_KEY_MSG_METRICS).get();
		msgMetrics.incrementWriteCount();
		// The same promise is passed on so the caller still sees the real write result; the count
		// is taken before the write completes, so failed writes are counted too.
		ctx.write(msg, promise);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// 减少全局channel数量, 读count和写count从属性获取, 在监控的时候再取, 不用全局变量记录
		GlobalMetrics.decrementChannels();
		super.channelInactive(ctx);
	}

	@Override
	public void close(final ChannelHandlerContext ctx, final ChannelPromise promise) throws Exception {
		super.close(ctx, promise);
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) throws Exception {
		super.exceptionCaught(ctx, cause);
	}
}
