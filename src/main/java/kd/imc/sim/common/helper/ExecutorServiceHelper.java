/*
 * Two factories for executor services: a plain JDK pool and a pool from the platform's thread pool
 * service.
 */
package kd.imc.sim.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.threads.ThreadPools;

/**
 * 线程池
 */
public class ExecutorServiceHelper {

    /**
     * 固定大小的线程池，任务多于线程时排队
     */
    public static ExecutorService newFixedExcecutorService(int corePoolSize, int maximumPoolSize) {
        // Because the queue is unbounded, tasks that arrive while corePoolSize threads are busy
        // wait in it instead of starting extra threads up to maximumPoolSize.
        return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    /**
     * 平台的业务线程池
     */
    public static ExecutorService newFixedExcecutorService() {
        // The pool is sized to the number of available processors.
        return ThreadPools.newExecutorService("imc-sim-fixed", Runtime.getRuntime().availableProcessors());
    }
}
