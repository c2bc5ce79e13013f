package callbacks;

/**
 * Outcome of an ImageLoader request, reported on the main thread.
 */
public interface LoadCallback {
    void onSuccess();

    void onError(Exception error);
}
