// Stand-in for the host platform's thread pools: a task runs at once, in the caller's thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
