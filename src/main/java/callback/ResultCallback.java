package callback;

/**
 * Gets the result of a background load, or null when it failed.
 */
public interface ResultCallback {

    void onComplete(Object data);
}
