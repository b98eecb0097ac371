/*
 * Runs submitted tasks on one shared cached thread pool, which reuses idle threads and starts new
 * ones when all are busy.
 */
package com.sunmi.emv.l2.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPoolUtil {

    /**
     * Created when the class loads and never shut down in this class.
     */
    private static final ExecutorService CACHE_POOL = Executors.newCachedThreadPool();

    private ThreadPoolUtil() {
        throw new AssertionError("create instance of ThreadPoolUtil is prohibited");
    }

    public static void executeInCachePool(Runnable runnable) {
        CACHE_POOL.execute(runnable);
    }
}
