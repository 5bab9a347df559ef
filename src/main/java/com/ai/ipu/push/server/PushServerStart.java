/*
 * Starts the push service: reads the mqtt port, the http port and an optional ssl flag from the
 * arguments, and records both ports in DefineServerManager. It then runs the HTTP server on its
 * own thread and the MQTT server on the main thread. At least two numeric arguments are required,
 * or parsing fails before anything starts.
 */
package com.ai.ipu.push.server;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.push.server.http.NettyHttpServer;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.DefineServerManager;

/**
 * 推送服务启动类，参数: mqttPort httpPort [ssl]
 */
public class PushServerStart {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(PushServerStart.class);

	public static void main(String[] args) throws Exception {
		int mqttPort = Integer.parseInt(args[0]);
		int httpPort = Integer.parseInt(args[1]);
		// TLS is on for both servers only when the third argument equals "ssl" in any case, e.g.
		// "SSL" turns it on and "tls" does not.
		boolean isSsl = args.length > 2 && "ssl".equalsIgnoreCase(args[2]);
		DefineServerManager.saveServerPort(mqttPort);
		DefineServerManager.saveHttpPort(httpPort);

		final NettyHttpServer httpServer = new NettyHttpServer(httpPort, isSsl);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					httpServer.start();
				} catch (Exception e) {
					// A failed HTTP start is only logged and does not stop the MQTT server below.
					log.error(httpPort + " http服务启动失败", e);
				}
			}
		}, "http-server").start();

		new MqttServer(mqttPort, isSsl).start();
	}
}
