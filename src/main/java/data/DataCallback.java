package data;

/**
 * Result of one load; event names which load it was.
 */
public interface DataCallback<T> {

    void onSuccess(Object event, T result);

    void onError(Object event, int code);
}
