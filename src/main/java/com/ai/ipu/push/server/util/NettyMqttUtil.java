/*
 * Builds outgoing Netty MQTT messages (connect, publish, subscribe and unsubscribe
 * acknowledgements, ping and disconnect replies, and publishes) and decodes payloads to strings.
 * Most builders first get a fixed header from createMqttFixedHeader, which picks flags by message
 * type and may copy the remaining length from the request. For PUBACK, SUBACK and UNSUBACK they
 * add the request's message ID, then hand everything to MqttMessageFactory. PINGRESP and
 * DISCONNECT are also cached in static fields, built once from the first message passed in.
 */
package com.ai.ipu.push.server.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnAckVariableHeader;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageFactory;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPubAckMessage;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttPublishVariableHeader;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubAckPayload;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubAckMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribeMessage;
import io.netty.handler.codec.mqtt.MqttUnsubscribePayload;
import io.netty.util.CharsetUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * netty Message 创建工具类
 * 
 *
 */
public class NettyMqttUtil {

	/**
	 * Filled on the first getMqttDisconnectMessage call and returned unchanged after that.
	 */
	private static MqttMessage DISCONNECT = null;
	/**
	 * Filled on the first getMqttPingRespMessage call and shared by every later caller.
	 */
	private static MqttMessage PING_RESP = null;

	/**
	 * 创建 MqttFixedHeader
	 * 
	 * @param messageType消息类型
	 * @param reqFixedHeader原始
	 *            MqttFixedHeader，有部分内容需要从原始fixedHeader复制
	 * @return MqttFixedHeader
	 */
	public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType,
			MqttFixedHeader reqFixedHeader) {
		MqttFixedHeader mqttFixedHeader = null;
		// Chooses header fields by type. CONNECT, the acknowledgements, PINGREQ, PINGRESP and
		// DISCONNECT get QoS 0 with no dup or retain. PUBREL, SUBSCRIBE and UNSUBSCRIBE copy the
		// request's flags only when it is marked retain. PUBLISH and any other type return the
		// request header itself.
		switch (messageType) {
			case CONNECT :
			case CONNACK :
			case PUBACK :
			case PUBREC :
			case PUBCOMP :
			case SUBACK :
			case UNSUBACK :
			case PINGREQ :
			case PINGRESP :
			case DISCONNECT :
				// 从原始fixedHeader复制，只复制部分内容
				if (reqFixedHeader == null) {
					// With no request header the remaining length is 0, which the one-argument
					// overload relies on.
					mqttFixedHeader = new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false,
							0);
				} else {
					// The request's remaining length is copied as is; for example, a PUBACK built
					// from a PUBLISH header carries that PUBLISH's length value.
					mqttFixedHeader = new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false,
							reqFixedHeader.remainingLength());
				}
				break;
			case PUBREL :
			case SUBSCRIBE :
			case UNSUBSCRIBE :
				// 从原始fixedHeader复制，只复制部分内容
				if (reqFixedHeader != null && reqFixedHeader.isRetain()) {
					mqttFixedHeader = new MqttFixedHeader(messageType, reqFixedHeader.isDup(),
							MqttQoS.AT_MOST_ONCE, reqFixedHeader.isRetain(), reqFixedHeader.remainingLength());
				} else {
					// 否则使用默认值
					mqttFixedHeader = new MqttFixedHeader(messageType, false, MqttQoS.AT_MOST_ONCE, false,
							0);
				}
				break;
			case PUBLISH :
			default :
				// 直接使用原始的fixedHeader
				mqttFixedHeader = reqFixedHeader;
				break;
		}
		return mqttFixedHeader;
	}

	/**
	 * 创建 MqttFixedHeader，消息类型一般使用默认 config MqttQoS，dup=false，retain=false，remainingLength=0
	 * 
	 * @param messageType消息类型
	 * @return MqttFixedHeader
	 */
	public static MqttFixedHeader createMqttFixedHeader(MqttMessageType messageType) {
		// Passes a null request header, so the listed control types get default flags and
		// remaining length 0, while PUBLISH and unlisted types yield null.
		return createMqttFixedHeader(messageType, null);
	}

	/**
	 * 创建 MqttConnAckMessage，variable header 对象 MqttConnAckVariableHeader需要设置
	 * 
	 * @param returnCode
	 * @param sessionPresent
	 * @return
	 */
	public static MqttConnAckMessage createMqttConnAckMessage(MqttConnectReturnCode returnCode,
			boolean sessionPresent) {
		// No request header, so the remaining length is 0; the CONNACK carries only its variable
		// header with the return code and session-present flag.
		MqttFixedHeader mqttFixedHeader = createMqttFixedHeader(MqttMessageType.CONNACK);

		MqttConnAckVariableHeader mqttConnAckVariableHeader = new MqttConnAckVariableHeader(returnCode, sessionPresent);
		return (MqttConnAckMessage) MqttMessageFactory.newMessage(
				mqttFixedHeader, mqttConnAckVariableHeader, null);
	}

	/**
	 * 创建 MqttMessage PINGRESP，variable header Payload都为空
	 * 
	 * @return MqttMessage PINGRESP
	 */
	public static MqttMessage createMqttPingRespMessage(MqttMessage message) {
		// Copies the PINGREQ's remaining length into the response header.
		MqttFixedHeader mqttFixedHeader = createMqttFixedHeader(MqttMessageType.PINGRESP,
				message.fixedHeader());
		// PINGRESP has no variable header or payload, only the fixed header.
		return MqttMessageFactory.newMessage(mqttFixedHeader, null, null);
	}

	/**
	 * 获取 MqttMessage PINGRESP，variable header Payload都为空
	 * 
	 * @return MqttMessage PINGRESP
	 */
	public static MqttMessage getMqttPingRespMessage(MqttMessage message) {
		// PINGRESP 消息缓存为单例
		if (PING_RESP == null) {
			// Built from whichever message arrives first; later calls ignore their argument and
			// get this same instance.
			PING_RESP = createMqttPingRespMessage(message);
		}
		return PING_RESP;
	}

	/**
	 * 创建 MqttMessage DISCONNECT，variable header Payload都为空
	 * 
	 * @return MqttMessage DISCONNECT
	 */
	public static MqttMessage createMqttDisconnectMessage(MqttMessage message) {
		MqttFixedHeader mqttFixedHeader = createMqttFixedHeader(MqttMessageType.DISCONNECT,
				message.fixedHeader());
		// Built fresh on each call, unlike getMqttDisconnectMessage, which keeps the first one.
		return MqttMessageFactory.newMessage(mqttFixedHeader, null, null);
	}

	/**
	 * 获取 MqttMessage DISCONNECT，variable header Payload都为空
	 * 
	 * @return MqttMessage DISCONNECT
	 */
	public static MqttMessage getMqttDisconnectMessage(MqttMessage message) {
		// DISCONNECT 消息缓存为单例
		if (DISCONNECT == null) {
			// Same one-time caching as PING_RESP: the first caller's header decides the stored
			// message.
			DISCONNECT = createMqttDisconnectMessage(message);
		}
		return DISCONNECT;
	}

	/**
	 * 创建 MqttPubAckMessage，主要使用在没有异常情况下，fixedHeader需要copy自原消息
	 * 
	 * @param publishMessage
	 * @return MqttPubAckMessage
	 */
	public static MqttPubAckMessage createMqttPubAckMessage(
			MqttPublishMessage publishMessage) {
		// Reuses the PUBLISH packet's message ID so the sender can match the acknowledgement to
		// its publish.
		MqttFixedHeader mqttFixedHeader = createMqttFixedHeader(MqttMessageType.PUBACK,
				publishMessage.fixedHeader());
		MqttMessageIdVariableHeader mqttMessageIdVariableHeader = MqttMessageIdVariableHeader
				.from(publishMessage.variableHeader().messageId());
		return (MqttPubAckMessage) MqttMessageFactory.newMessage(
				mqttFixedHeader, mqttMessageIdVariableHeader, null);
	}

	/**
	 * 创建 MqttSubAckMessage
	 * 
	 * @param subscribeMessage subscribeMessage参数
	 * @param subAckPayload
	 * @return MqttSubAckMessage
	 */
	public static MqttSubAckMessage createMqttSubAckMessage(
			MqttSubscribeMessage subscribeMessage, MqttSubAckPayload subAckPayload) {
		// Uses a header with length 0 and the subscribe's message ID; the caller supplies the
		// granted QoS list in subAckPayload.
		MqttFixedHeader mqttFixedHeader = createMqttFixedHeader(MqttMessageType.SUBACK);
		MqttMessageIdVariableHeader mqttMessageIdVariableHeader = MqttMessageIdVariableHeader
				.from(subscribeMessage.variableHeader().messageId());
		return (MqttSubAckMessage) MqttMessageFactory.newMessage(
				mqttFixedHeader, mqttMessageIdVariableHeader, subAckPayload);
	}

	/**
	 * 创建 MqttUnsubAckMessage
	 * 
	 * @param unsubscribeMessage原
	 *            MqttUnsubscribeMessage
	 * @return MqttUnsubAckMessage
	 */
	public static MqttUnsubAckMessage createMqttUnsubAckMessage(
			MqttUnsubscribeMessage unsubscribeMessage) {
		MqttFixedHeader mqttFixedHeader = createMqttFixedHeader(MqttMessageType.UNSUBACK,
				unsubscribeMessage.fixedHeader());
		MqttMessageIdVariableHeader mqttMessageIdVariableHeader = MqttMessageIdVariableHeader
				.from(unsubscribeMessage.variableHeader().messageId());

		// The requested topics are carried back as the UNSUBACK payload.
		List<String> topics = unsubscribeMessage.payload().topics();
		MqttUnsubscribePayload unsubscribePayload = new MqttUnsubscribePayload(topics);
		return (MqttUnsubAckMessage) MqttMessageFactory.newMessage(
				mqttFixedHeader, mqttMessageIdVariableHeader, unsubscribePayload);
	}

	/**
	 * 创建 MqttPublishMessage
	 * 
	 * @param topic topic名称
	 * @param messageId消息ID
	 * @param content消息内容
	 * @return MqttPublishMessage
	 */
	public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId,
			String content) {
		// Encoded as UTF-8, the charset transByteBufToString decodes with.
		ByteBuf payload = Unpooled.buffer().writeBytes(content.getBytes(CharsetUtil.UTF_8));
		return createMqttPublishMessage(topic, messageId, payload);
	}

	/**
	 * 创建 MqttPublishMessage
	 * 
	 * @param topic topic名称
	 * @param messageId消息ID
	 * @param payload消息内容
	 * @return MqttPublishMessage
	 */
	public static MqttPublishMessage createMqttPublishMessage(String topic, int messageId,
			ByteBuf payload) {
		// 只发送一次，交付级别为 at mostonce;
		MqttFixedHeader mqttFixedHeader = new MqttFixedHeader(MqttMessageType.PUBLISH, false,
				MqttQoS.AT_MOST_ONCE, false, 0);
		MqttPublishVariableHeader variableHeader = new MqttPublishVariableHeader(topic, messageId);
		return (MqttPublishMessage) MqttMessageFactory.newMessage(
				mqttFixedHeader, variableHeader, payload);
	}

	/**
	 * 将ByteBuf转化string
	 * 
	 * @param payload 需要转化的ByteBuf
	 * @return 转化后的字符串
	 * @throws UnsupportedEncodingException 不支持编码会抛出该异常
	 */
	public static String transByteBufToString(ByteBuf payload) throws UnsupportedEncodingException {
		// Reads all readable bytes and advances the reader index, so a second call on the same
		// buffer returns an empty string.
		byte[] byteArray = new byte[payload.readableBytes()];
		payload.readBytes(byteArray);
		// Decodes with PushConstant.ENCODE, which is UTF-8, matching the encoding used by
		// createMqttPublishMessage(String).
		return new String(byteArray, PushConstant.ENCODE);
	}

}
