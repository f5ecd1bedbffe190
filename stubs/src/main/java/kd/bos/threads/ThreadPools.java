// Stand-in for the host platform: runs a job once on its own thread; awaitAll() is the host action that waits.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThreadPools {

    private static final List<Thread> RUNNING = new CopyOnWriteArrayList<>();

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable job) {
        Thread thread = new Thread(job, name);
        RUNNING.add(thread);
        thread.start();
    }

    /** Host action: waits for every job started so far. */
    public static void awaitAll() throws InterruptedException {
        for (Thread thread : RUNNING) {
            thread.join();
            RUNNING.remove(thread);
        }
    }
}
