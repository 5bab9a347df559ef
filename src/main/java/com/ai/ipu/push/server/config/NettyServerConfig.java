package com.ai.ipu.push.server.config;

/**
 * netty服务端的socket配置
 */
public class NettyServerConfig {

    /**
     * 写空闲超时时间（秒）
     */
    public static int getChannelIdleTimeout() {
        return Integer.parseInt(PushConfig.getValue("channelIdleTimeout"));
    }

    public static int getSoBacklog() {
        return Integer.parseInt(PushConfig.getValue("soBacklog"));
    }

    public static boolean getSoReuseaddr() {
        return Boolean.parseBoolean(PushConfig.getValue("soReuseaddr"));
    }

    public static boolean getTcpNodelay() {
        return Boolean.parseBoolean(PushConfig.getValue("tcpNodelay"));
    }

    public static boolean getSoKeepalive() {
        return Boolean.parseBoolean(PushConfig.getValue("soKeepalive"));
    }
}
