/*
 * Reads addresses and ports: the local machine's address, and the local and remote ends of a Netty
 * channel.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * 地址工具类
 */
public class IpUtil {

	/**
	 * 本机地址
	 */
	public static String getHostAddress() throws UnknownHostException {
		// The local host name is resolved first, so this throws UnknownHostException when that
		// name does not resolve.
		return InetAddress.getLocalHost().getHostAddress();
	}

	public static String getLocalHost(Channel channel) {
		// The casts assume a channel bound to an IP socket; a channel with no local address throws
		// NullPointerException here.
		return ((InetSocketAddress) channel.localAddress()).getAddress().getHostAddress();
	}

	public static int getLocalPort(Channel channel) {
		return ((InetSocketAddress) channel.localAddress()).getPort();
	}

	public static String getRemoteHost(Channel channel) {
		// Remote lookups need a connected channel; before it connects, remoteAddress() is null and
		// this throws NullPointerException.
		return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
	}

	public static int getRemotePort(Channel channel) {
		return ((InetSocketAddress) channel.remoteAddress()).getPort();
	}
}
