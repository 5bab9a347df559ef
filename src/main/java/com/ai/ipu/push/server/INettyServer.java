package com.ai.ipu.push.server;

/**
 * A Netty listener that can be started and shut down.
 */
public interface INettyServer {

	/**
	 * 启动服务
	 */
	public void start() throws Exception;

	/**
	 * 关闭服务
	 */
	public void shutdown();
}
