package com.ai.ipu.push.server.config;

import java.io.File;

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

    /**
     * TLS证书链文件（PEM），未配置时为null，启动时生成自签名证书
     */
    public static File getSslCertFile() {
        String value = PushConfig.getValue("sslCertFile");
        return value == null || value.isEmpty() ? null : new File(value);
    }

    /**
     * TLS证书私钥文件（PKCS#8 PEM）
     */
    public static File getSslKeyFile() {
        String value = PushConfig.getValue("sslKeyFile");
        return value == null || value.isEmpty() ? null : new File(value);
    }
}
