/*
 * Drives a HomeView from HomeDataSource results. Each request turns on the loading indicator, and
 * both callbacks turn it off and route the outcome to the view by the event string the data source
 * used. Callbacks that arrive after the view is detached are ignored, and detach also cancels
 * pending loads.
 */
package home;

import android.util.Log;

import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import data.DataCallback;
import presenter.BasePresenter;

public class HomePresenterImpl extends BasePresenter<HomeView> implements HomePresenter, DataCallback<ReturnDefaultElement> {

    private HomeDataSource dataSource;

    public HomePresenterImpl(HomeView homeView) {
        super(homeView);
        dataSource = new HomeDataSourceImpl();
    }

    @Override
    public void loadAppInfo() {
        getView().showLoading(true);
        dataSource.loadConfig(this);
    }

    @Override
    public void detach() {
        super.detach();
        dataSource.cancel();
    }

    @Override
    public void loadSpecialInfo() {
        getView().showLoading(true);
        dataSource.loadSpecial(this);
    }

    /**
     * The error code is ignored, and a failure shows the matching view section empty by passing
     * null.
     */
    @Override
    public void onError(Object event, int code) {
        if (!isViewAttached())
            return;
        getView().showLoading(false);
        if (event.equals("getAPPInfo")) {
            getView().showLogo(null);
        } else if (event.equals("getMenuInfo")) {
            getView().showMenuInfo(null);
        } else if (event.equals("getSpecialInfo")) {
            getView().showSpecialInfo(null);
        }
    }

    @Override
    public void getMenuInfo() {
        getView().showLoading(true);
        dataSource.loadMenu(this);
    }

    @Override
    public void onSuccess(Object event, ReturnDefaultElement returnObject) {
        if (!isViewAttached())
            return;
        getView().showLoading(false);
        // When ErrorDialogHandler reports that it handled the result code, the view is left
        // without data.
        if (ErrorDialogHandler.handleErrorCode(getView().getActivity(), returnObject.resultCode))
            return;
        if (event.equals("getAPPInfo")) {
            // sysInfo is non-null here for "getAPPInfo", because the data source sends that event
            // to onSuccess only after checking it.
            getView().showLogo(returnObject.sysInfo.logo);
        } else if (event.equals("getMenuInfo")) {
            getView().showMenuInfo(returnObject.menus);
            Log.d("HomePtr", "onSuccess: " + returnObject.menus);
            AppSettings.saveHomeMenu(returnObject.menus);
        } else if (event.equals("getSpecialInfo")) {
            getView().showSpecialInfo(returnObject.specials);
        }
    }
}
