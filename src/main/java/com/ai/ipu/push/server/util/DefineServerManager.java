/*
 * Keeps the MQTT and HTTP ports recorded at startup in static fields for other code to read.
 */
package com.ai.ipu.push.server.util;

/**
 * 保存启动时指定的mqtt和http服务端口
 */
public class DefineServerManager {

	private static int serverPort;
	private static int httpPort;

	public static void saveServerPort(int port) {
		serverPort = port;
	}

	/**
	 * Gives 0 until saveServerPort has been called.
	 */
	public static int takeServerPort() {
		return serverPort;
	}

	public static void saveHttpPort(int port) {
		httpPort = port;
	}

	public static int takeHttpPort() {
		return httpPort;
	}
}
