/*
 * Stores and removes per-client route records in the client_route cache group, keyed by client ID,
 * with each route serialized to JSON by fastjson. Registration writes the route plus a companion
 * clientId_takePush entry set to 0. Unregistration removes the route only when it still names this
 * server's address and HTTP port, so a record written by another node stays in place.
 */
package com.ai.ipu.push.server.route;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.CacheFactory.CacheType;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.alibaba.fastjson.JSON;

/**
 * memcache缓存路由信息登记和去除路由信息登记管理类
 * 
 *
 */
public class ServerRouteManager {
	protected final static transient ILogger log = IpuLoggerFactory.createLogger(ServerRouteManager.class);

	/**
	 * 客户端路由信息的Memcache分组
	 */
	public static final String CLIENT_ROUTE_CACHE = "client_route";

	/**
	 * 注册路由信息
	 * 
	 * @param clientId
	 * @param routeEntity
	 * @return 注册是否成功
	 */
	public static boolean registerRouteServer(String clientId, RouteEntity routeEntity) {
		// Stays true unless a step of the cache write throws.
		boolean isRegister = true;

		try {
			log.debug("*****************write memcache begin**********************");
			String routeEntityJson = JSON.toJSONString(routeEntity);
			ICache cache;
			// Uses the wadeMem cache type when client_route is not configured as an IPU cache, and
			// otherwise the group's configured cache; unregisterRouteServer repeats the same
			// choice.
			if (!CacheFactory.isIpuCache(CLIENT_ROUTE_CACHE)) {
				cache = CacheFactory.getCache(CacheType.wadeMem, CLIENT_ROUTE_CACHE);
			} else {
				cache = CacheFactory.getCache(CLIENT_ROUTE_CACHE);
			}
			log.debug("*****************write memcache:[clientId]:[" + clientId + "],[route]:[" + routeEntityJson
					+ "]**********************");
			cache.put(clientId, routeEntityJson);
			cache.put(clientId + "_takePush",0);
			log.debug("*****************write memcache end**********************");
		} catch (Exception e) {
			log.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常", e);
			IpuUtility.error(MqttServer.getHttpPort() + " 注册客户端ID[" + clientId + "]异常");
			isRegister = false;
		}
		return isRegister;

	}

	/**
	 * 去除路由信息
	 * 
	 * @param clientId
	 */
	public static void unregisterRouteServer(String clientId) {
		try {
			ICache cache;
			if (!CacheFactory.isIpuCache(CLIENT_ROUTE_CACHE)) {
				cache = CacheFactory.getCache(CacheType.wadeMem, CLIENT_ROUTE_CACHE);
			} else {
				cache = CacheFactory.getCache(CLIENT_ROUTE_CACHE);
			}
			String routeEntityJson = (String) cache.get(clientId);
			if (routeEntityJson != null) {
				RouteEntity routeEntity = JSON.parseObject(routeEntityJson, RouteEntity.class);
				// The host is compared case-insensitively and the port exactly; for example, a
				// route saved with another node's HTTP port is only logged, not removed.
				if (IpUtil.getHostAddress().equalsIgnoreCase(routeEntity.getHost())
						&& MqttServer.getHttpPort() == routeEntity.getPort()) {
					cache.remove(clientId);
				} else {
					log.info(MqttServer.getHttpPort() + "[" + clientId + "]信息被更改,路由无法生成");
				}
			}

		} catch (Exception e) {
			log.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常", e);
			IpuUtility.error(MqttServer.getHttpPort() + " 注销客户端ID[" + clientId + "]异常");
		}
	}
}
