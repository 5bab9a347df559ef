/*
 * Builds the pipeline for each accepted HTTP connection: optional TLS, then request decoding,
 * response encoding and aggregation into whole messages. It ends in a fresh HttpRequestHandler per
 * channel, so that handler's per-request fields are not shared between connections.
 */
package com.ai.ipu.push.server.http;

import com.ai.ipu.push.server.http.handler.HttpRequestHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.ssl.SslContext;

/**
 * HttpServer初始化处理类
 *
 */
public class HttpChannelInitializer extends ChannelInitializer<SocketChannel> {
	private final SslContext sslContext;
	public HttpChannelInitializer(SslContext sslCtx) {
		this.sslContext  = sslCtx;
	}
	
	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // TLS goes first so the HTTP codecs after it see plain bytes; a null context means plain
        // HTTP.
        if(sslContext != null){
        	pipeline.addLast(sslContext.newHandler(ch.alloc()));
        }
        pipeline.addLast(new HttpRequestDecoder());
        pipeline.addLast(new HttpResponseEncoder());
        pipeline.addLast(new HttpObjectAggregator(1048576));
        pipeline.addLast(new HttpRequestHandler());
	}


}
