package com.ailk.common.data;

import java.util.Map;

/**
 * Stand-in for the outside data library's map type: only the members this project calls.
 */
public interface IData extends Map<String, Object> {

    String getString(String name);

    int getInt(String name);
}
