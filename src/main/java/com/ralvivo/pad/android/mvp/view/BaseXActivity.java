/*
 * Base activity that holds one presenter, created lazily by the subclass's createPresenter on the
 * first getPresenter call and detached in onDestroy only if it was ever created.
 */
package com.ralvivo.pad.android.mvp.view;

import android.app.Activity;

import com.zhy.autolayout.AutoLayoutActivity;

import presenter.Presenter;
import view.BaseView;

public abstract class BaseXActivity<P extends Presenter> extends AutoLayoutActivity implements BaseView {

    private P presenter;

    public P getPresenter() {
        // Until getPresenter is first called, no presenter exists, and onDestroy then has nothing
        // to detach.
        if (presenter == null) {
            presenter = createPresenter();
        }
        return presenter;
    }

    protected abstract P createPresenter();

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detach();
        }
    }

}
