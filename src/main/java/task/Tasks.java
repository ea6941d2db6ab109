/*
 * Starts a new thread for every call, with no pool, and posts either the result or the exception
 * to the main looper.
 */
package task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Tasks {
    /** Runs the job on a thread of its own and answers the callback on the main thread. */
    public static <T> void execute(Context context, BackgroundJob<T> job, JobCallback<T> callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                T result = job.run();
                // The callback runs only once the main thread handles this post, after run() has
                // returned.
                mainHandler.post(() -> callback.onSuccess(context, result));
            } catch (Exception e) {
                mainHandler.post(() -> callback.onError(context, e));
            }
        }).start();
    }
}
