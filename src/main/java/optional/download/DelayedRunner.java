/*
 * Runs Runnables, with an optional delay, on one dedicated HandlerThread. Until the thread's
 * looper exists, posts go into a concurrent queue. When onLooperPrepared creates the Handler, it
 * drains that queue, and later posts go straight to the Handler. start() must be called before any
 * queued task can run.
 */
package optional.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DelayedRunner {

    private LooperThread thread;
    private Queue<PendingTask> pendingTasks;
    private Object lock;
    private Handler handler;

    public DelayedRunner(String name) {
        lock = new Object();
        pendingTasks = new ConcurrentLinkedQueue<>();
        thread = new LooperThread(name);
    }

    public void start() {
        thread.start();
    }

    public void post(Runnable r) {
        postDelayed(r, 0);
    }

    public void postDelayed(Runnable r, long delay) {
        // Tasks posted before the looper is ready are queued and replayed later
        if (handler == null) {
            // The second check runs under the lock that also guards the Handler assignment. A post
            // racing with that assignment therefore either enqueues before the Handler is set, and
            // is drained, or sees the new Handler.
            synchronized (lock) {
                if (handler == null) {
                    pendingTasks.add(new PendingTask(r, delay));
                    return;
                }
            }
        }
        handler.postDelayed(r, delay);
    }

    class PendingTask {
        public Runnable task;
        public long delayMs;

        public PendingTask(Runnable r, long delayMs) {
            this.task = r;
            this.delayMs = delayMs;
        }
    }

    class LooperThread extends HandlerThread {

        LooperThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            Looper looper = getLooper();
            synchronized (lock) {
                handler = new Handler(looper);
            }
            // Draining starts only after the Handler is set, so every task queued before that
            // point is still posted. A queued task's delay counts from drain time, not from its
            // original post.
            while (!pendingTasks.isEmpty()) {
                PendingTask pendingTask = pendingTasks.poll();
                handler.postDelayed(pendingTask.task, pendingTask.delayMs);
            }
        }
    }

}
