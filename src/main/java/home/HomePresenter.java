/*
 * Adds the home screen's three load requests to the Presenter contract.
 */
package home;

import presenter.Presenter;

public interface HomePresenter extends Presenter{

    void loadAppInfo();

    void loadSpecialInfo();

    void getMenuInfo();
}
