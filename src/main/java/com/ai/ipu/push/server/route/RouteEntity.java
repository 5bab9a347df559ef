/*
 * Records which push node holds a client's connection: the client id, a host and a port. The
 * no-argument constructor and the setters let JSON libraries build it, as the cluster test does
 * with fastjson; in that test the port is the node's HTTP port.
 */
package com.ai.ipu.push.server.route;

/**
 * 客户端路由信息：客户端连接所在的推送服务节点
 */
public class RouteEntity {

	private String clientId;
	private String host;
	private int port;

	public RouteEntity() {
	}

	public RouteEntity(String clientId, String host, int port) {
		this.clientId = clientId;
		this.host = host;
		this.port = port;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
