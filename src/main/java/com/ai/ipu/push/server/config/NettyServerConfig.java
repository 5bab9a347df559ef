/*
 * Reads the socket and TLS settings from PushConfig on every call and parses the text each time.
 * It builds a TLS context from the configured PEM files or from a freshly generated self-signed
 * certificate.
 */
package com.ai.ipu.push.server.config;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;

/**
 * netty服务端的socket配置
 */
public class NettyServerConfig {

    /**
     * 写空闲超时时间（秒）
     */
    public static int getChannelIdleTimeout() {
        // A missing key gives Integer.parseInt(null), which throws NumberFormatException, so
        // channelIdleTimeout and soBacklog must be set.
        return Integer.parseInt(PushConfig.getValue("channelIdleTimeout"));
    }

    public static int getSoBacklog() {
        return Integer.parseInt(PushConfig.getValue("soBacklog"));
    }

    public static boolean getSoReuseaddr() {
        // Boolean.parseBoolean gives false for a missing key or for any text other than "true" in
        // any case, so these three options are off unless they are set.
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
        // An empty value counts as not configured, e.g. "sslCertFile=" gives null just as an
        // absent key does.
        return value == null || value.isEmpty() ? null : new File(value);
    }

    /**
     * TLS证书私钥文件（PKCS#8 PEM）
     */
    public static File getSslKeyFile() {
        String value = PushConfig.getValue("sslKeyFile");
        return value == null || value.isEmpty() ? null : new File(value);
    }

    /**
     * mqtt和http服务共用的TLS上下文：不启用ssl时为null；配置了证书时用它标识服务端，否则每次启动生成新的自签名证书
     */
    public static SslContext createSslContext(boolean isSsl) throws Exception {
        if (!isSsl) {
            return null;
        }
        File certFile = getSslCertFile();
        if (certFile != null) {
            // The configured certificate chain is paired with the file from getSslKeyFile(), so
            // both settings must be given together.
            return SslContextBuilder.forServer(certFile, getSslKeyFile()).build();
        }
        // Without a configured certificate, each call generates a new self-signed certificate, so
        // the server identity changes on every start.
        SelfSignedCertificate ssc = new SelfSignedCertificate();
        return SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
    }
}
