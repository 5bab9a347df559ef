package com.ai.ipu.push.server.paho;

import com.ai.ipu.push.server.util.PushConstant;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Console MQTT client: connects, subscribes its topics and prints what arrives through
 * ReceiveCallback, which connects again when the server drops it.
 */
public class PahoMqttClient {

	private final String serverUri;
	private final String clientId;
	private final String userName;
	private final String[] topics;
	private MqttClient client;

	public PahoMqttClient(String host, int port, String clientId, String userName, String... topics) {
		// For example, host "h" and port 1883 give the URI prefix followed by "h:1883".
		this.serverUri = PushConstant.PREFIX_PROTOCOL + host + ":" + port;
		this.clientId = clientId;
		this.userName = userName;
		this.topics = topics;
	}

	/**
	 * A new paho client for each connect, so a client closed from the callback can be replaced.
	 */
	public void connect() throws MqttException {
		// State is kept in memory only, so unfinished QoS exchanges are lost when the process
		// ends.
		client = new MqttClient(serverUri, clientId, new MemoryPersistence());
		client.setCallback(new ReceiveCallback(this));
		MqttConnectOptions options = new MqttConnectOptions();
		// Without a user name the options keep their defaults. A password is never set.
		if (userName != null) {
			options.setUserName(userName);
		}
		client.connect(options);
	}

	public void subscribe() throws MqttException {
		// Must follow connect. Paho subscribes every topic in the array with QoS 1.
		client.subscribe(topics);
	}

	public void close() throws MqttException {
		// Paho throws on disconnecting a client that is not connected. close still runs so the
		// client's resources are released.
		if (client.isConnected()) {
			client.disconnect();
		}
		client.close();
	}

	/**
	 * 参数: host port clientId userName [topic...]
	 */
	public static void main(String[] args) throws Exception {
		// Fewer than four arguments give a negative array size and an exception. Exactly four give
		// no topics. For example, "h 1883 c u a b" gives topics {a, b}.
		String[] topics = new String[args.length - 4];
		System.arraycopy(args, 4, topics, 0, topics.length);
		PahoMqttClient mqttClient = new PahoMqttClient(args[0], Integer.parseInt(args[1]), args[2], args[3], topics);
		mqttClient.connect();
		mqttClient.subscribe();
		System.out.println("已连接" + mqttClient.serverUri + "，订阅主题数:" + topics.length);
	}
}
