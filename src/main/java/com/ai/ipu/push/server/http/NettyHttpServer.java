/*
 * Runs the HTTP entry point on one port, optionally over TLS. The constructor creates both event
 * loop groups. start binds the port and blocks the calling thread until the server channel closes,
 * after which both groups are shut down. Because the groups are created only once, an instance
 * cannot be started again after shutdown.
 */
package com.ai.ipu.push.server.http;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.NettyServerConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;

import org.apache.log4j.Logger;

public class NettyHttpServer implements INettyServer {
	protected final static transient Logger log = Logger.getLogger(NettyHttpServer.class);
    /**
     * The boss group size is twice the processor count, e.g. 8 threads on a 4-core machine; the
     * worker group uses a fixed 4.
     */
    protected final static int BIZGROUPSIZE = Runtime.getRuntime().availableProcessors()*2;  //默认
    protected final static int BIZTHREADSIZE = 4;
    protected int port;
	private boolean isSsl;
	private final EventLoopGroup bossGroup;
	private final EventLoopGroup workerGroup;
	
	public NettyHttpServer(int port, boolean isSsl) {
		this.port = port;
		this.isSsl = isSsl;
		bossGroup = new NioEventLoopGroup(BIZGROUPSIZE);
      	workerGroup = new NioEventLoopGroup(BIZTHREADSIZE);
	}

	@Override
	public void start() throws Exception {
		final SslContext sslCtx = NettyServerConfig.createSslContext(isSsl);
        
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
             .channel(NioServerSocketChannel.class)
             .handler(new LoggingHandler(LogLevel.INFO))
             .childHandler(new HttpChannelInitializer(sslCtx));
            Channel channel = bootstrap.bind(port).sync().channel();
            channel.closeFuture().sync();
        } finally {
            // Runs also when binding fails, so a failed start still releases both thread groups.
            shutdown();
        }	
	}

	@Override
	public void shutdown() {
		workerGroup.shutdownGracefully();
		bossGroup.shutdownGracefully();
	}

}
