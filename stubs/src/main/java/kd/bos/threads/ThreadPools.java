/*
 * Stand-in for the host platform (kd.bos): thread pools that run their work at once, on the
 * calling thread, so that a run or a test sees its result when the call returns.
 */
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }

    /** A pool of the size, which runs each task at once on the calling thread. */
    public static java.util.concurrent.ExecutorService newExecutorService(String name, int size) {
        return com.google.common.util.concurrent.MoreExecutors.newDirectExecutorService();
    }
}
