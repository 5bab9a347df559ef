package com.ai.ipu.push.server.registe;

/**
 * 推送服务节点注册接口
 */
public interface IRegisterServer {

	/**
	 * 向推送管理服务注册节点
	 * 
	 * @param url 推送管理服务地址
	 * @param host 节点地址
	 * @param mqttPort mqtt服务端口
	 * @param httpPort http服务端口
	 */
	public void register(String url, String host, int mqttPort, int httpPort) throws Exception;
}
