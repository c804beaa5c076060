/*
 * Shows a list dialog whose rows are the keys of a LinkedHashMap and passes the map value of the
 * tapped row to a caller's listener. The constructor lets BaseDialog build the dialog and then
 * binds the title, list and cancel views. setItems wires the RecyclerView, the adapter and the
 * mapping from row to value. setTitle and setCancelTextRes return the dialog so calls can be
 * chained, and tapping the cancel view dismisses it.
 */
package app.account.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;

import app.ui.adapter.SelectDialogAdapter;
import dialog.BaseDialog;
import common.ListItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ListDialog<T> extends BaseDialog {

    private RecyclerView listView;
    private SelectDialogAdapter adapter;
    private List<String> keys;
    private TextView cancelText;
    private TextView titleText;

    /**
     * Held weakly, so getContext can return null once the activity is collected; setItems passes
     * that result straight to the adapter, the layout manager and the decoration.
     */
    private WeakReference<Context> contextRef;

    public ListDialog(Activity activity, boolean needDismiss, int layoutId) {
        super(activity, needDismiss, layoutId);
        this.contextRef = new WeakReference<>(activity);
        initView();
    }


    private Context getContext() {
        return this.contextRef.get();
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    public void initView() {
        titleText = dialog.findViewById(R.id.title);
        listView = dialog.findViewById(R.id.recycler_view);
        cancelText = dialog.findViewById(R.id.cancel);
        // Layouts without a cancel view are tolerated here, but setCancelTextRes dereferences
        // cancelText without this check.
        if (cancelText != null) {
            cancelText.setOnClickListener(this);
        }
    }

    // Sets the text of the cancel button.
    public ListDialog setCancelTextRes(int resId) {
        cancelText.setText(resId);
        return this;
    }

    public ListDialog setItems(final LinkedHashMap<String, T> items, final OnItemSelectListener listener) {
        // Copies the keys in the map's insertion order, so row n is the n-th key; with keys [a,
        // b], a tap on row 1 delivers items.get("b") to the listener.
        keys = new ArrayList<>(items.keySet());
        adapter = new SelectDialogAdapter(keys, getContext());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);
        // Each call adds another decoration to the same RecyclerView, so calling setItems twice
        // stacks two decorations.
        listView.addItemDecoration(new ListItemDecoration(getContext(), layoutManager));
        adapter.setOnItemCLickListener(new SelectDialogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (listener != null) {
                    listener.onItemSelected(items.get(keys.get(position)));
                }
            }
        });
        listView.setAdapter(adapter);
        return this;
    }

    public ListDialog setTitle(String title) {
        titleText.setText(title);
        return this;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cancel:
                ListDialog.this.dismiss();
                break;
        }
    }

    public static interface OnItemSelectListener<T> {
        void onItemSelected(T object);
    }
}
