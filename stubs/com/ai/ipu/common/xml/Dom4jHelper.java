package com.ai.ipu.common.xml;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside XML helper, over dom4j. getAll() maps the root element's name to the
 * list of its children, each child as {"NAME_attr": {attribute: value}}.
 */
public class Dom4jHelper {

    private final Document document;

    public Dom4jHelper(InputStream in) throws Exception {
        this.document = new SAXReader().read(in);
    }

    public Map<String, Object> getAll() {
        Element root = document.getRootElement();
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        for (Element element : root.elements()) {
            Map<String, Object> attrs = new HashMap<String, Object>();
            for (Attribute attribute : element.attributes()) {
                attrs.put(attribute.getName(), attribute.getValue());
            }
            Map<String, Object> child = new HashMap<String, Object>();
            child.put(element.getName() + "_attr", attrs);
            children.add(child);
        }
        Map<String, Object> all = new HashMap<String, Object>();
        all.put(root.getName(), children);
        return all;
    }
}
