/*
 * Reads the push server settings from a resource bundle that is loaded on first use. It uses the
 * bundle named by Config.NETTY_SERVER_CONFIG and falls back to Config.NETTY_SERVER_DEFAULT_CONFIG
 * when that bundle is absent.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.push.server.util.PushConstant.Config;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 推送服务配置：优先读取classpath根目录的netty_server.properties，没有则读取默认配置
 */
public class PushConfig {

    private static ResourceBundle bundle;

    /**
     * Synchronized, so concurrent first calls load the bundle only once; later calls return the
     * cached bundle.
     */
    private static synchronized ResourceBundle getBundle() {
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(Config.NETTY_SERVER_CONFIG);
            } catch (MissingResourceException e) {
                bundle = ResourceBundle.getBundle(Config.NETTY_SERVER_DEFAULT_CONFIG);
            }
        }
        return bundle;
    }

    public static String getValue(String key) {
        // An absent key gives null and a present value is trimmed, e.g. "isCluster= true " yields
        // "true".
        return getBundle().containsKey(key) ? getBundle().getString(key).trim() : null;
    }

    public static boolean isCluster() {
        // An unset value, or any value other than "true", means the server is not clustered.
        return Boolean.parseBoolean(getValue(Config.IS_CLUSTER));
    }

    public static boolean getEnableLog() {
        return Boolean.parseBoolean(getValue(Config.ENABLE_LOG));
    }
}
