/*
 * Holds one shared IRegisterServer and uses it to register this push server node with the
 * management server. The URL comes from the mgmtServer config key, and the call passes the host
 * and MqttServer's MQTT and HTTP ports.
 */
package com.ai.ipu.push.server.registe;

import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.registe.impl.RetryRegisterServer;
import com.ai.ipu.push.server.util.PushConstant.Config;

/**
 * 注册接口管理类
 * 
 */
public class RegisterServerManager {

	/**
	 * 默认注册为RetryRegisterServer
	 */
	private static IRegisterServer registerServer;

	/**
	 * 注册推送服务节点，支持重试机制
	 * 
	 * @param nettyServer 推送服务节点
	 * @param host外网IP地址
	 * @throws Exception 注册失败或者发生异常时抛出该异常
	 */
	public static void register(INettyServer nettyServer, String host) throws Exception {
		// Created lazily on the first call only when no implementation was set through
		// register(IRegisterServer); later calls reuse it and ignore their nettyServer argument.
		if (registerServer == null) {
			registerServer = new RetryRegisterServer(nettyServer);
		}
		String mgmtServerUrl = PushConfig.getValue(Config.MGMT_SERVER);
		registerServer.register(mgmtServerUrl, host, MqttServer.getMqttPort(), MqttServer.getHttpPort());
	}

	/**
	 * 注册接口实现
	 * 
	 * @param registerServer 注册接口实现类
	 */
	public static void register(IRegisterServer registerServer) {
		RegisterServerManager.registerServer = registerServer;
	}

}
