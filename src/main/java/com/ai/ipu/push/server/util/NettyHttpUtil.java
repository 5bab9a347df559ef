/*
 * Helpers for Netty HTTP requests: flattening query parameters into a map, checking a host against
 * the configured hostLimit list, and copying request cookies into a response.
 */
package com.ai.ipu.push.server.util;

import com.ai.ipu.push.server.config.PushConfig;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * http请求工具类
 */
public class NettyHttpUtil {

	public static Map<String, String> parseQuery(HttpRequest request) {
		return parseQuery(request.uri());
	}

	/**
	 * 解析uri中的参数，同名参数取第一个值
	 */
	public static Map<String, String> parseQuery(String uri) {
		// Percent-escapes are decoded and each name keeps only its first value, e.g.
		// "/?a=1&a=2&b=x%20y" gives {a=1, b=x y}. A uri without a query gives an empty map.
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> param : new QueryStringDecoder(uri).parameters().entrySet()) {
			params.put(param.getKey(), param.getValue().get(0));
		}
		return params;
	}

	/**
	 * 地址是否在受信任的hostLimit（逗号分隔）中
	 */
	public static boolean isHostLimit(String host) {
		String hostLimit = PushConfig.getValue("hostLimit");
		return hostLimit != null && Arrays.asList(hostLimit.split("\\s*,\\s*")).contains(host);
	}

	/**
	 * 把请求的cookie写回响应
	 */
	public static void setCookies(HttpRequest request, HttpResponse response) {
		String cookieString = request.headers().get(HttpHeaderNames.COOKIE);
		// Without a Cookie header nothing is added.
		if (cookieString != null) {
			for (Cookie cookie : ServerCookieDecoder.STRICT.decode(cookieString)) {
				// Each cookie becomes its own Set-Cookie header, carrying only the name and value
				// taken from the request.
				response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(cookie));
			}
		}
	}
}
