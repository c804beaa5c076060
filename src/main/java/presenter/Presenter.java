package presenter;

/**
 * A presenter that can let go of its view when the screen goes away.
 */
public interface Presenter {

    void detach();
}
