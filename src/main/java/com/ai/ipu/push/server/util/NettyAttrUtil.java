/*
 * Stores per-connection MQTT session data as typed Netty channel attributes: keep-alive,
 * clean-session flag, client ID and user name. Each save and take pair shares one AttributeKey, so
 * a value written by one is read by the other. releaseClient reads the saved client ID, removes
 * its cluster route when clustering is on, then unregisters it from MqttEntityManager.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;
import com.ai.ipu.push.server.mqtt.entity.MqttEntityManager;
import com.ai.ipu.push.server.route.ServerRouteManager;

import io.netty.channel.Channel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

/**
 * netty客户端属性管理类
 * 
 *
 */
public class NettyAttrUtil {

	/* 保持alive */
	public static final String ATTR_KEEP_ALIVE = "keepAlive";

	/* 客户端ID */
	public static final String ATTR_CLIENTID = "ClientId";

	/* 是否是clean session */
	public static final String ATTR_CLEAN_SESSION = "cleanSession";

	/* 用户名 */
	public static final String ATTR_USERNAME = "username";

	/**
	 * Only the name is declared; no AttributeKey in this class is built from it.
	 */
	public static final String ATTR_CHANNEL_STATUS = "channelStatus";

	/* 保持alive */
	private static final AttributeKey<Integer> ATTR_KEY_KEEPALIVE = AttributeKey.valueOf(ATTR_KEEP_ALIVE);

	/* 是否是clean session */
	private static final AttributeKey<Boolean> ATTR_KEY_CLEANSESSION = AttributeKey.valueOf(ATTR_CLEAN_SESSION);

	/* 客户端ID */
	private static final AttributeKey<String> ATTR_KEY_CLIENTID = AttributeKey.valueOf(ATTR_CLIENTID);

	/* 用户名 */
	private static final AttributeKey<String> ATTR_KEY_USERNAME = AttributeKey.valueOf(ATTR_USERNAME);

	/**
	 * 从Channel 中通过AttributeKey获取属性值
	 * 
	 * @param channel channel
	 * @param key属性key
	 * @return 返回该属性值
	 */
	public static <Type> Type getAttribute(Channel channel, AttributeKey<Type> key) {
		Attribute<Type> attr = channel.attr(key);
		return attr.get();
	}

	/**
	 * 将属性设置到channel中
	 * 
	 * @param channel channel
	 * @param key属性key
	 * @param value属性值
	 */
	public static <Type> void setAttribute(Channel channel, AttributeKey<Type> key, Type value) {
		channel.attr(key).set(value);
	}

	public static void saveKeepAlive(Channel channel, int keepAlive) {
		channel.attr(ATTR_KEY_KEEPALIVE).set(keepAlive);
	}

	/**
	 * Unboxes the stored Integer, so calling this before saveKeepAlive on the same channel throws
	 * NullPointerException.
	 */
	public static int takeKeepAlive(Channel channel) {
		return getAttribute(channel, ATTR_KEY_KEEPALIVE);
	}

	public static void saveCleanSession(Channel channel, boolean cleanSession) {
		channel.attr(ATTR_KEY_CLEANSESSION).set(cleanSession);
	}

	/**
	 * This unboxes as well, so it must follow saveCleanSession on the same channel.
	 */
	public static boolean isCleanSession(Channel channel) {
		return getAttribute(channel, ATTR_KEY_CLEANSESSION);
	}

	public static void saveClientId(Channel channel, String clientId) {
		channel.attr(ATTR_KEY_CLIENTID).set(clientId);
	}

	public static String takeClientId(Channel channel) {
		return getAttribute(channel, ATTR_KEY_CLIENTID);
	}

	public static void saveUserName(Channel channel, String username) {
		channel.attr(ATTR_KEY_USERNAME).set(username);
	}

	public static String takeUserName(Channel channel) {
		return getAttribute(channel, ATTR_KEY_USERNAME);
	}

	/**
	 * 释放用户连接
	 * 
	 * @param channel channel
	 */
	public static void releaseClient(Channel channel) {
		String clientId = takeClientId(channel);
		// A null or empty client ID means nothing was saved, so both cleanup steps are skipped.
		if (clientId != null && !"".equals(clientId)) {
			try {
				if (PushConfig.isCluster()) {
					// 去除路由表数据
					ServerRouteManager.unregisterRouteServer(clientId);
				}
			} catch (Exception e) {
				// A failure here is only printed, and the local unregistration below still runs.
				e.printStackTrace();
			}

		}
		if (clientId != null && !"".equals(clientId)) {
			MqttEntityManager.unregisterClientId(clientId);
		}
	}
}
