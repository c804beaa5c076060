package presenter;

import view.BaseView;

/**
 * Holds the view until detach(); after that getView() is null and isViewAttached() false, so late
 * results can be dropped.
 */
public abstract class BasePresenter<V extends BaseView> implements Presenter {

    private V view;

    public BasePresenter(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    public boolean isViewAttached() {
        return view != null;
    }

    @Override
    public void detach() {
        view = null;
    }
}
