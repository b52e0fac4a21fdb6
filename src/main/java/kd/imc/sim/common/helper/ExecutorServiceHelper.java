package kd.imc.sim.common.helper;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;

/**
 * 业务线程池
 */
public class ExecutorServiceHelper {

    public static ExecutorService newFixedExcecutorService() {
        return ThreadPools.newExecutorService("imc-sim-fixed", Runtime.getRuntime().availableProcessors());
    }
}
