/*
 * Adapts SignalR futures and Retrofit calls into Bolts tasks, and turns one Bolts task into
 * another with a different result type. Each adapter creates a TaskCompletionSource, registers
 * callbacks on the source that forward cancellation, error or result, and returns the source's
 * task at once. Only the first trySet call on a completion source takes effect, so later calls on
 * it are ignored.
 */
package lct.vdispatch.appBase.utils;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.github.signalr4j.client.Action;
import com.github.signalr4j.client.ErrorCallback;
import com.github.signalr4j.client.SignalRFuture;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskUtils {

    /**
     * Returns null instead of a task when future is null. A Throwable that is not an Exception is
     * wrapped, since Bolts stores errors as Exceptions.
     */
    public static <T> Task<T> toTask(SignalRFuture<T> future) {
        if (future == null) return null;
        final TaskCompletionSource<T> tcs = new TaskCompletionSource<>();

        future.onCancelled(new Runnable() {
            @Override
            public void run() {
                tcs.trySetCancelled();
            }
        });

        future.done(new Action<T>() {
            @Override
            public void run(T t) throws Exception {
                tcs.trySetResult(t);
            }
        });

        future.onError(new ErrorCallback() {
            @Override
            public void onError(Throwable throwable) {
                if (throwable instanceof Exception) tcs.trySetError((Exception) throwable);
                else tcs.trySetError(new Exception(throwable.getMessage(), throwable));
            }
        });

        return tcs.getTask();
    }

    /**
     * The result is true only when the source task yields a Boolean true; a null or non-Boolean
     * result gives false. Cancellation and errors pass through unchanged.
     */
    public static <T> Task<Boolean> toBoolTask(Task<T> task) {
        final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
        task.continueWith(new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {
                try {
                    if (task.isCancelled()) tcs.trySetCancelled();
                    else if (task.isFaulted()) tcs.trySetError(task.getError());
                    else {
                        boolean ret = false;
                        T result = task.getResult();
                        if (result != null && result instanceof Boolean) {
                            ret = (Boolean) result;
                        }
                        tcs.trySetResult(ret);
                    }
                } finally {
                    // Runs after the branch above. Once tcs has completed, trySet is ignored, so
                    // this only takes effect when that branch threw before completing tcs, and
                    // then it yields true.
                    tcs.trySetResult(true);
                }
                return null;
            }
        });
        return tcs.getTask();
    }

    /**
     * Copies the outcome of task into a completion source the caller already holds, without
     * creating a new task.
     */
    public static <T> void fill(final TaskCompletionSource<T> tcs, Task<T> task) {
        task.continueWith(new Continuation<T, Object>() {
            @Override
            public Object then(Task<T> task) throws Exception {
                try {
                    if (task.isCancelled()) tcs.trySetCancelled();
                    else if (task.isFaulted()) tcs.trySetError(task.getError());
                    else tcs.trySetResult(task.getResult());
                } finally {
                    // Has no effect once the branch above has completed tcs; it makes sure tcs
                    // still completes, with null, if that branch threw.
                    tcs.trySetResult(null);
                }
                return null;
            }
        });
    }

    /**
     * Drops the result but keeps cancellation and failure, for callers that only wait for
     * completion.
     */
    public static <T> Task<Void> toVoidTask(Task<T> ret) {
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        ret.continueWith(new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {
                try {
                    if (task.isCancelled()) tcs.trySetCancelled();
                    else if (task.isFaulted()) tcs.trySetError(task.getError());
                    else tcs.trySetResult(null);
                } finally {
                    tcs.trySetResult(null);
                }
                return null;
            }
        });
        return tcs.getTask();
    }

    /**
     * Enqueues the call asynchronously. Any HTTP response that arrives counts as success with its
     * body, which may be null, while transport failures reach onFailure and become errors.
     */
    public static <T> Task<T> enqueueAsTask(Call<T> req) {
        final TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        req.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                try {
                    // A throw while reading the body becomes a task error, wrapped as an
                    // Exception.
                    tcs.trySetResult(response.body());
                } catch (Throwable e) {
                    tcs.trySetError(new Exception(e.getMessage(), e));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                tcs.trySetError(new Exception(t.getMessage(), t));
            }
        });
        return tcs.getTask();
    }
}
