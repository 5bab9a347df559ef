package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.NettyServerConfig;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.registe.RegisterServerManager;
import com.ai.ipu.push.server.util.DefineServerManager;
import com.ai.ipu.push.server.util.IpUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;

/**
 * Builds and runs the MQTT listener. start blocks until the server channel closes.
 */
public class MqttServer implements INettyServer {

	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;

	private int mqttPort;

	private boolean isSsl = false;

	public MqttServer(int mqttPort, boolean isSsl) {
		this.mqttPort = mqttPort;
		this.isSsl = isSsl;
	}
	
	/**
	 * 	创建一个不需要SSl认证的Server端。
	 * @param mqttPort
	 */
	public MqttServer(int mqttPort) {
		this.mqttPort = mqttPort;
		this.isSsl = false;
	}

	@Override
	public void start() throws Exception {
		// With SSL on, the configured certificate identifies the server; without one a new
		// self-signed certificate is generated on each start.
		final SslContext sslCtx = NettyServerConfig.createSslContext(isSsl);
		bossGroup = new NioEventLoopGroup();
		workerGroup = new NioEventLoopGroup();
		ServerBootstrap bootstrap = new ServerBootstrap();
		// Options set with option apply to the listening socket, and those set with childOption
		// apply to each accepted connection.
		bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.childHandler(new MqttChannelInitializer(sslCtx)).option(ChannelOption.SO_BACKLOG, NettyServerConfig.getSoBacklog())
				.option(ChannelOption.SO_REUSEADDR, NettyServerConfig.getSoReuseaddr())
				.option(ChannelOption.TCP_NODELAY, NettyServerConfig.getTcpNodelay())
				.childOption(ChannelOption.SO_KEEPALIVE, NettyServerConfig.getSoKeepalive());

		// The hook shuts down both event loop groups when the JVM exits, including on a signal.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				destory();
			}
		});
		
		// Bind and start to accept incoming connections; sync throws when the port cannot be bound.
		ChannelFuture future = bootstrap.bind(mqttPort).sync();

		//集群模式下对mqtt服务端做注册
		if(PushConfig.isCluster()){
			// In cluster mode, the server registers itself under this host's address once it
			// listens.
			RegisterServerManager.register(this, IpUtil.getHostAddress());
		}

		// Blocks the calling thread until the server channel closes, so any code after start runs
		// only after shutdown.
		future.channel().closeFuture().sync();
	}

	@Override
	public void shutdown() {
		// Null checks cover a shutdown that happens before start has created the groups.
		if (bossGroup != null) {
			bossGroup.shutdownGracefully();
		}
		if (workerGroup != null) {
			workerGroup.shutdownGracefully();
		}
	}

	/**
	 * Exceptions are caught here so that the shutdown hook cannot throw.
	 */
	protected void destory() {
		try {
			shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取得http服务端口。
	 * 
	 * @return
	 */
	public static int getHttpPort() {
		return DefineServerManager.takeHttpPort();
	}

	/**
	 * 取得mqtt服务端口。
	 * 
	 * @return
	 */
	public static int getMqttPort() {
		return DefineServerManager.takeServerPort();
	}

}
