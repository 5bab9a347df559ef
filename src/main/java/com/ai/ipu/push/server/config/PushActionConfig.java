/*
 * Maps HTTP action names to handler class names read from push-action.xml. The config is built on
 * the first lookup and kept in a static field.
 */
package com.ai.ipu.push.server.config;

/**
 * 
 * HTTP推送接口的处理配置，格式同topic-action.xml
 *
 */
public class PushActionConfig extends TopicActionConfig {

    private static final String PUSH_ACTION_CONFIG_FILE = "push-action.xml";

    private static PushActionConfig config;

    private PushActionConfig() throws Exception {
    }

    @Override
    protected String getConfigFile() {
        return PUSH_ACTION_CONFIG_FILE;
    }

    /**
     * Gives the "class" attribute configured under the action name; the first call loads the file.
     */
    public static String getClass(String name) throws Exception {
        if (config == null) {
            config = new PushActionConfig();
        }
        return config.getAttrValue(name, "class");
    }

}
