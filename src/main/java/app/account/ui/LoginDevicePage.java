/*
 * Lists the devices logged in to the account in a RecyclerView and lets the user remove any device
 * other than this one. LoadDevicesTask fetches the list once, at construction, and builds a
 * DeviceAdapter over the shared devices list. Each row's delete icon starts a RemoveDeviceTask
 * with the device's terminal id and row position. On success, that task removes the entry and
 * refreshes the adapter.
 */
package app.account.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.DeviceUtil;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.tellato.xmedia.acpi.APIXMediaDevice;
import com.tellato.xmedia.elements.ElementDeviceInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;
import java.util.List;

public class LoginDevicePage extends dialog.BaseDialog {
    private RecyclerView deviceList;



    public LoginDevicePage(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        initViews();
    }

    @Override
    public void unregisterPage() {
        DialogManager.getInstance().removeDialog(LoginDevicePage.class.getName());
    }

    @Override
    public void registerPage() {
        super.registerPage();
        DialogManager.getInstance().addDialog(LoginDevicePage.class.getName(), dialog);
    }

    public void initViews() {
        deviceList = (RecyclerView) dialog.findViewById(R.id.device_rv_content);
        // Loading starts as soon as the views are found, so the list fills in whenever the
        // response arrives.
        new LoadDevicesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadDevicesTask extends AsyncTask<Void,Void,ReturnDefaultElement> {

        @Nullable
        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }
            APIXMediaDevice api = new APIXMediaDevice();
            return api.getLoginDevices();
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnDefaultElement) {
            // If ErrorDialogHandler takes over the result code, every managed dialog is dismissed
            // and processing stops here.
            if (returnDefaultElement != null && ErrorDialogHandler.handleErrorCode(activity, returnDefaultElement.resultCode)) {
                DialogManager.getInstance().dismissAll();
                return;
            }
            if (isCancelled() || returnDefaultElement == null) {
                return;
            }
            // A missing or empty device list leaves the RecyclerView with no adapter or layout
            // manager.
            if (returnDefaultElement.devices == null || returnDefaultElement.devices.isEmpty()) {
                return;
            }
            if (devices == null) {
                devices = new ArrayList<ElementDeviceInfo>();
            }
            // The same ArrayList is cleared and refilled, and each successful load sets a new
            // adapter and layout manager.
            devices.clear();
            devices.addAll(returnDefaultElement.devices);
            adapter = new DeviceAdapter(activity,R.layout.me_device_item,devices);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            deviceList.setLayoutManager(layoutManager);
            deviceList.setAdapter(adapter);
        }
    }

    private class RemoveDeviceTask extends AsyncTask<String,Void,ReturnDefaultElement>{
        private int position;
        @Nullable
        @Override
        protected ReturnDefaultElement doInBackground(String... prams) {
            // The position arrives as a decimal string from the click handler and is parsed back,
            // so "2" becomes 2, which is then used as the index into devices.
            position = Integer.valueOf(prams[1]);
            APIXMediaDevice api = new APIXMediaDevice();
            return api.removeLoginDevice(prams[0]);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnDefaultElement) {
            // Unlike LoadDevicesTask, this does not return after the global error handling, so a
            // non-null result still reaches the code checks below.
            if (returnDefaultElement != null && ErrorDialogHandler.handleErrorCode(activity, returnDefaultElement.resultCode)) {
                DialogManager.getInstance().dismissAll();
            }
            if (returnDefaultElement == null) {
                return;
            }
            int code = returnDefaultElement.resultCode;
            if (code == 0) {
                // Removes the entry at the position captured when the row was bound.
                // notifyDataSetChanged then rebinds every row, so later rows get their new
                // positions.
                devices.remove(position);
                adapter.notifyItemRemoved(position);
                adapter.notifyDataSetChanged();
            } else if (code == 1067){
                ErrorCodeToast.showErrorCode(activity,code);
            }
        }
    }
    /**
     * Shared by the load and remove tasks. It stays null until a load returns a non-empty list.
     */
    private ArrayList<ElementDeviceInfo> devices;
    private DeviceAdapter adapter;
    public class DeviceAdapter extends app.ui.base.BaseAdapter<ElementDeviceInfo> {

        public DeviceAdapter(Activity context, int layoutResId, List<ElementDeviceInfo> data) {
            super(context, layoutResId, data);
        }

        @Override
        protected void convert(app.ui.base.RecyclerViewHolder helper, final ElementDeviceInfo item, final int position) {
            helper.setText(R.id.device_name, item.terminalName);
            // the current device cannot be removed
            final boolean isCurrent = item.mac.equalsIgnoreCase(DeviceUtil.getMac());
            helper.setVisible(R.id.device_delete_icon, !isCurrent);
            helper.setOnClickListener(R.id.device_delete_icon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // execute() runs on AsyncTask's default serial executor, so removal requests
                    // are queued and run one after another.
                    new RemoveDeviceTask().execute(item.terminalId, position +"");

                }
            });


        }
    }
}
