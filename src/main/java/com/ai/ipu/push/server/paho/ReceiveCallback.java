/*
 * Receives Paho MQTT callbacks for one PahoMqttClient. On a lost connection it closes, reconnects
 * and resubscribes that client, and it prints arrived messages and delivery completion to standard
 * output.
 */
package com.ai.ipu.push.server.paho;

import com.ai.ipu.push.server.util.PushConstant;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ReceiveCallback implements MqttCallback {

	private PahoMqttClient mqttClient;

	public ReceiveCallback(PahoMqttClient mqttClient) {
		this.mqttClient = mqttClient;
	}

	@Override
	public void connectionLost(Throwable cause) {
		System.out.println("服务端主动断开连接，触发重连逻辑");
		System.err.println("连接重连信息:" + cause.getMessage());
		// The order is close, then connect, then subscribe; a failure in any step is only printed,
		// and no further retry is made from here.
		try {
			mqttClient.close();
			mqttClient.connect();
			mqttClient.subscribe();
		} catch (Exception e) {
			System.err.println("连接重连异常:" + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		System.out.println("接收消息主题:" + topic);
		System.out.println("接收消息质量:" + message.getQos());
		System.out.println("接收消息内容:" + new String(message.getPayload(), PushConstant.ENCODE));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		System.out.println("交付完成：" + token.isComplete());
	}

}
