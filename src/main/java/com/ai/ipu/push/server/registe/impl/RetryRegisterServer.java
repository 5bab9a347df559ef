/*
 * Registers this push server with a management service by HTTP POST on a background thread. When
 * the call throws or the reply's X_RESULTCODE is negative, it pauses ten seconds, bumps a counter
 * and calls register again. Once the counter reaches 3, the next register call shuts down the
 * netty server and exits the JVM.
 */
package com.ai.ipu.push.server.registe.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.common.http.UnirestUtil;
import com.ai.ipu.push.server.INettyServer;
import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.registe.IRegisterServer;
import com.ai.ipu.push.server.util.PushConstant.Config;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 实现注册接口，增加了3次重试机制
 * 
 *
 */
public class RetryRegisterServer implements IRegisterServer {

	protected final static transient ILogger log = IpuLoggerFactory.createLogger(RetryRegisterServer.class);

	/**
	 * Failed attempts so far. Register stops the process once this reaches 3, which allows three
	 * HTTP attempts in total.
	 */
	private int count;

	private INettyServer nettyServer;

	public RetryRegisterServer(INettyServer nettyServer) {
		this.nettyServer = nettyServer;
		this.count = 0;
	}

	@Override
	public void register(final String url, final String host, final int mqttPort, final int httpPort)
			throws Exception {
		if (count >= 3) {
			log.error(MqttServer.getMqttPort() + " 推送管理服务注册失败，启动失败");
			try {
				nettyServer.shutdown();
			} catch (Exception e1) {
				log.error(MqttServer.getMqttPort() + " " + e1.getMessage());
			}
			// Exit status -1 ends the whole process even if shutdown threw.
			System.exit(-1);
			return;
		}

		final Map<String, Object> param = new HashMap<String, Object>();
		param.put("action", "RegisterPushServer");
		IData data = new DataMap();
		data.put("server_register_key", PushConfig.getValue(Config.SERVER_REGISTER_KEY));
		data.put("host", host);
		data.put("mqttPort", mqttPort);
		data.put("httpPort", httpPort);
		// The data map is serialized to one string and sent as a single field beside the action
		// name.
		param.put("data", data.toString());
		
		// 因为是同步获取返回值，使用多线程非阻塞
		new Thread(new Runnable() {
			// The blocking POST and any retry pause run here, not on the caller's thread.
			public void run() {
				try {
					String response = UnirestUtil.requestByPost(url, param);
					IData result = new DataMap(response);
					if (result.getInt("X_RESULTCODE") < 0) {
						retryRegister(url, host, mqttPort, httpPort);
					} else {
						log.info("推送服务[" + host + ":" + mqttPort + "]注册成功:" + result);
					}
				} catch (Exception e) {
					retryRegister(url, host, mqttPort, httpPort);
				}
			}
		}).start();
	}

	public void retryRegister(String url, String host, int mqttPort, int httpPort) {
		try {
			// 休眠10秒中后继续注册连接服务
			Thread.sleep(10000);
			// Example: after the third failed attempt the count reaches 3, and the following
			// register call exits instead of posting.
			count++;
			log.error("推送服务注册失败[" + host + ":" + httpPort + "]，再次尝试");
			register(url, host, mqttPort, httpPort);
		} catch (Exception e1) {
			log.error(MqttServer.getMqttPort() + " 注册服务异常", e1);
		}
	}

}
