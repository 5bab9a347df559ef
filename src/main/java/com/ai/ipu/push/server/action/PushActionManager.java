/*
 * Creates push action instances through InstanceManager and runs submitted work on one shared
 * fixed-size thread pool.
 */
package com.ai.ipu.push.server.action;

import com.ai.ipu.basic.instance.InstanceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 推送接口实例和线程池管理类
 */
public class PushActionManager {

    /**
     * The pool has twice as many threads as there are processors, e.g. 4 cores give 8 threads, and
     * extra tasks wait in the pool's queue.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    public static <T extends IPushAction> T createPushAction(Class<T> clazz) throws Exception {
        return InstanceManager.createBean(clazz);
    }

    public static void executeActionByThreadPool(Runnable runnable) {
        threadPool.execute(runnable);
    }
}
