/*
 * Runs the remote configuration and menu queries on AsyncTask's shared thread pool. Each result
 * goes back on the main thread to the DataCallback given with the request, tagged "getAPPInfo" or
 * "getMenuInfo". Each load first cancels its own previous task and keeps the new one in a field,
 * so cancel() can stop whatever is in flight. A missing result or a resultCode of -1 becomes
 * onError with code -1. The configuration path also copies three playback durations into
 * AppSettings before it reports success.
 */
package home;

import android.os.AsyncTask;

import com.ralvivo.pad.android.utils.AppSettings;
import com.tellato.xmedia.acpi.APIXMediaBase;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ElementConfigInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import data.BaseDataSource;
import data.DataCallback;

public class HomeDataSourceImpl extends BaseDataSource implements HomeDataSource {

    private ConfigTask configTask;
    private MenuTask menuTask;
    private SpecialInfoTask specialTask;

    /**
     * Only a task that is already running is cancelled, and cancel(true) also asks to interrupt
     * its worker thread. A null field, meaning that load was never started, is skipped.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    /**
     * 获取APP 配置信息
     *
     * @param callback 回调
     */
    @Override
    public void loadConfig(DataCallback callback) {
        cancelTask(configTask);
        configTask = new ConfigTask(callback);
        // executeOnExecutor uses the shared pool, so a config load and a menu load can run at the
        // same time instead of queuing behind each other on the serial executor.
        configTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 获取APP头部菜单信息
     *
     * @param callback 回调
     */
    @Override
    public void loadMenu(DataCallback callback) {
        cancelTask(menuTask);
        menuTask = new MenuTask(callback);
        menuTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancel() {
        cancelTask(configTask);
        cancelTask(menuTask);
        cancelTask(specialTask);
    }

    @Override
    public void loadSpecial(DataCallback callback) {
    }

    private class SpecialInfoTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            throw new AbstractMethodError();
        }
    }

    private class MenuTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

        DataCallback callback;

        public MenuTask(DataCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            // The query blocks on the background thread, and the language is read from AppSettings
            // at the moment the task runs.
            return new APIXMediaVod().queryMenuList(0, AppSettings.getInstance().getLanguage(), "", true);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnDefaultElement) {
            // The result is dropped when the task stored in menuTask has been cancelled, so
            // cancel() silences a pending result.
            if (menuTask.isCancelled()) {
                return;
            }
            if (returnDefaultElement == null || returnDefaultElement.resultCode == -1) {
                callback.onError("getMenuInfo", -1);
            } else {
                callback.onSuccess("getMenuInfo", returnDefaultElement);
                super.onPostExecute(returnDefaultElement);
            }
        }
    }

    private class ConfigTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        DataCallback callback;

        public ConfigTask(DataCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            return new APIXMediaBase().queryConfig();
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnDefaultElement) {
            if (configTask.isCancelled()) {
                return;
            }
            if (returnDefaultElement == null || returnDefaultElement.resultCode == -1) {
                callback.onError("getAPPInfo", -1);
                return;
            }
            // sysInfo carries the durations and is also where the presenter reads the logo from,
            // so a success without it is reported as an error instead.
            ElementConfigInfo sysInfo = returnDefaultElement.sysInfo;
            if (sysInfo != null) {
                AppSettings.getInstance().setLiveDuration(sysInfo.pLiveDuration);
                AppSettings.getInstance().setVodDuration(sysInfo.pVodDuration);
                AppSettings.getInstance().setPlayerLimitDuration(sysInfo.playerLimitDuration);
                callback.onSuccess("getAPPInfo", returnDefaultElement);
                super.onPostExecute(returnDefaultElement);
            } else {
                callback.onError("getAPPInfo", -1);
            }
        }
    }
}
