package com.ai.ipu.push.server.topic;

import com.ai.ipu.basic.instance.InstanceManager;
import com.ai.ipu.push.server.topic.response.EmptyTopicResponse;
import com.ai.ipu.push.server.util.PushServerException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TopicResponse实例管理类
 * 
 */
public class TopicResponseManager {

	/**
	 * 默认处理响应类
	 */
	private static ITopicResponse defaultTopicResponse;

	/**
	 * 缓存已经实例化
	 */
	private static Map<String, ITopicResponse> topicResponseCache = new ConcurrentHashMap<String, ITopicResponse>();

	/**
	 * 私有构造函数
	 */
	private TopicResponseManager() {
		throw new PushServerException("TopicResponseManager无法被实例化");
	}

	/**
	 * 获取指定类的实例对象
	 * 
	 * @param className 指定类名
	 * @return 指定类的实例对象
	 * @throws Exception
	 */
	public static ITopicResponse getTopicResponse(String className) throws Exception {
		// Unsynchronised first read; the lock and second check below stop two threads from each
		// creating an instance for a missing class name.
		ITopicResponse topicResponse = topicResponseCache.get(className);
		// 此处防止多线程并发
		if (topicResponse == null) {
			// One lock for all class names, so equal names in distinct String instances share it.
			synchronized (TopicResponseManager.class) {
				if (topicResponseCache.get(className) == null) {
					Class<?> clazz = Class.forName(className);
					topicResponse = (ITopicResponse) InstanceManager.createBean(clazz);
					topicResponseCache.put(className, topicResponse);
				}
			}
		}
		// Read again from the map so that a thread losing the race returns the instance stored by
		// the winner.
		return topicResponseCache.get(className);
	}

	/**
	 * 获得默认实例类
	 * 
	 * @return 默认实例类
	 */
	public static ITopicResponse getDefaultTopicResponse() {
		// Lazily falls back to a no-op response when none was set.
		if (defaultTopicResponse == null) {
			defaultTopicResponse = new EmptyTopicResponse();
		}
		return defaultTopicResponse;
	}

	/**
	 * 设置默认实例类
	 * 
	 * @param defaultTopicResponse
	 */
	public static void setDefaultTopicResponse(ITopicResponse defaultTopicResponse) {
		TopicResponseManager.defaultTopicResponse = defaultTopicResponse;
	}
}
