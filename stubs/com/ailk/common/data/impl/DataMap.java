package com.ailk.common.data.impl;

import com.ailk.common.data.IData;
import com.alibaba.fastjson.JSON;

import java.util.HashMap;

/**
 * Stand-in for the outside data library's map, over fastjson: built from a JSON object text,
 * written back as JSON by toString().
 */
public class DataMap extends HashMap<String, Object> implements IData {

    private static final long serialVersionUID = 1L;

    public DataMap() {
    }

    public DataMap(String json) {
        putAll(JSON.parseObject(json));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
