/*
 * An exception thrown by run() reaches JobCallback.onError.
 */
package task;

/** Work that Tasks runs off the main thread. */
public interface BackgroundJob<T> {
    T run() throws Exception;
}
