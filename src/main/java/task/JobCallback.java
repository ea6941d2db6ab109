/*
 * Tasks.execute calls exactly one of these, passing the context it was given.
 */
package task;

import android.content.Context;

/** Gets a BackgroundJob's outcome on the main thread. */
public interface JobCallback<T> {
    void onError(Context context, Exception e);

    void onSuccess(Context context, T result);
}
