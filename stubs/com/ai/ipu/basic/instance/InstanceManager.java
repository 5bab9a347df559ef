package com.ai.ipu.basic.instance;

/**
 * Stand-in for the outside instance manager: a new instance through the public no-argument
 * constructor.
 */
public class InstanceManager {

    public static <T> T createBean(Class<T> clazz) throws Exception {
        return clazz.getConstructor().newInstance();
    }
}
