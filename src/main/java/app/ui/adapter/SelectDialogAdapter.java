/*
 * Lists strings as rows of a bottom select dialog and reports the tapped position to the listener
 * set by setOnItemCLickListener. The list passed in is stored by reference, not copied, so
 * getItemCount and binding read the caller's list directly.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;

import java.util.List;

import app.util.ScreenUtils;

public class SelectDialogAdapter extends RecyclerView.Adapter<SelectDialogAdapter.DialogItemViewHolder> {
    private Context context;
    /**
     * May be null; taps are then ignored.
     */
    private OnItemClickListener itemClickListener;
    private List<String> items;

    public SelectDialogAdapter(List<String> dataList, Context c) {
        this.items = dataList;
        this.context = c;
    }

    class DialogItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        DialogItemViewHolder(View itemView) {
            super(itemView);
            ScreenUtils.applyTopInset(itemView);
            titleView = itemView.findViewById(R.id.name);
        }

    }

    @Override
    public void onBindViewHolder(DialogItemViewHolder holder, int position) {
        holder.titleView.setText(items.get(position));
        // Only the text view is clickable, not the whole row. The reported position is the one
        // captured when this row was bound.
        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public DialogItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_dialog_bottom_select, parent, false);
        DialogItemViewHolder holder = new DialogItemViewHolder(rootView);
        return holder;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemCLickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

}
