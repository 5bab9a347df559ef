package com.ai.ipu.cache;

/**
 * Stand-in for the outside cache library's cache interface: only the members this project calls.
 */
public interface ICache {

    void put(String key, Object value) throws Exception;

    Object get(String key) throws Exception;

    void remove(String key) throws Exception;
}
