/*
 * Closes a channel when an idle-state event reaches it, and passes every other user event on.
 */
package com.ai.ipu.push.server.mqtt.handler;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * 连接空闲超时后关闭连接
 */
public class ChannelIdleTimeoutHandler extends ChannelDuplexHandler {

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Any IdleStateEvent closes the channel, whether reader, writer or all idle; which of
		// these fire depends on the idle handler placed before this one in the pipeline.
		if (evt instanceof IdleStateEvent) {
			ctx.close();
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}
}
