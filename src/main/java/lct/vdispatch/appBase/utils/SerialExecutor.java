/*
 * Runs submitted tasks one at a time, in the order they were submitted, on top of another
 * Executor. Each task is wrapped so that, when it ends or throws, it clears the active slot and
 * starts the next queued task; the queue and the active slot are shared under one lock.
 */
package lct.vdispatch.appBase.utils;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    private final Executor mExecutor;

    private final Queue<Runnable> mTasks = new ArrayDeque<>();
    private Runnable mActive;

    private final Object mLocker = new Object();

    public SerialExecutor(Executor executor) {
        mExecutor = executor;
    }

    @Override
    public void execute(final Runnable runnable) {
        synchronized (mLocker) {
            // The wrapper prints and swallows any throwable, so a failing task still hands control
            // to the next one in the queue.
            mTasks.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        synchronized (mLocker) {
                            mActive = null;
                        }
                        scheduleNext();
                    }
                }
            });
        }
        if (mActive == null) {
            scheduleNext();
        }
    }

    /**
     * Takes the next task only when none is active, and marks it active before releasing the lock
     * so a concurrent call cannot start a second task. The underlying executor is called outside
     * the lock.
     */
    private void scheduleNext() {
        Runnable r;
        synchronized (mLocker) {
            if (mActive != null) {
                return;
            }
            r = mTasks.poll();
            mActive = r;
        }
        if (r != null) {
            mExecutor.execute(r);
        }
    }
}
