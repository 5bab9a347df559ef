/*
 * Reads topic-action.xml from the classpath and maps each action's name to its attribute map, so
 * getClass can return the class attribute configured for an action name. The instance is created
 * lazily by getInstance and kept in a static field, and the attribute lookup itself goes through
 * the inherited getAttrValue.
 */
package com.ai.ipu.push.server.config;

import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 订阅主题的消息处理配置
 *
 */
public class TopicActionConfig extends AbstractConfig {

    private static final String TOPIC_ACTION_CONFIG_FILE = "topic-action.xml";
    private static final String ROOT_PATH = "actions";
    private static final String TOPIC_ACTION_PATH = "action";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_CLASS = "class";

    private static TopicActionConfig config;

    protected TopicActionConfig() throws Exception {
    }

    protected String getConfigFile() {
        return TOPIC_ACTION_CONFIG_FILE;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, ?> loadConfig() throws Exception {

        // The file is resolved through the class loader, so it must sit at the classpath root.
        Dom4jHelper dh = new Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(getConfigFile()));

        Map<String, Object> originData = dh.getAll();

        List<Map<String, Object>> datas = (List<Map<String, Object>>) originData.get(ROOT_PATH);
        Map<String, Object> attrsMap = null;
        Map<String, Object> datasMap = new HashMap<String, Object>();
        // Each entry under actions contributes its action_attr map, keyed by its name attribute;
        // when a name repeats, the last entry wins.
        for (Map<String, Object> data : datas) {
            attrsMap = (Map<String, Object>) data.get(TOPIC_ACTION_PATH + "_attr");

            datasMap.put((String) attrsMap.get(ATTR_NAME), attrsMap);
        }
        return datasMap;
    }

    protected static TopicActionConfig getInstance() throws Exception {
        if (config == null) {
            config = new TopicActionConfig();
        }
        return config;
    }

    public static String getClass(String name) throws Exception {
        return getInstance().getAttrValue(name, ATTR_CLASS);
    }

}
