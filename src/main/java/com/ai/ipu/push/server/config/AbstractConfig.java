/*
 * Loads a map from names to attributes once, when a subclass is constructed, and answers lookups
 * of one attribute under one name as text.
 */
package com.ai.ipu.push.server.config;

import java.util.Map;

/**
 * 配置基类：构造时加载一次配置，按名称和属性取值
 */
public abstract class AbstractConfig {

    private final Map<String, ?> configs;

    protected AbstractConfig() throws Exception {
        // loadConfig runs inside this constructor, before a subclass's own instance fields are
        // set, so it must not depend on them.
        this.configs = loadConfig();
    }

    protected abstract Map<String, ?> loadConfig() throws Exception;

    public String getAttrValue(String name, String attr) {
        Object attrs = configs.get(name);
        // A missing name, or a name whose entry is not a map, gives null, and so does a missing
        // attribute.
        if (!(attrs instanceof Map)) {
            return null;
        }
        Object value = ((Map<?, ?>) attrs).get(attr);
        return value == null ? null : value.toString();
    }
}
