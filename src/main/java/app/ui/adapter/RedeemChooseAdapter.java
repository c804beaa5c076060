/*
 * Shows contents to choose from for a redeem, each with a poster, a name and a checkbox, and
 * tracks at most one chosen row. Tapping a poster flips that row's checkbox. If the box ends up
 * checked, that row becomes selectedPosition and every row redraws so only it stays checked.
 * getSelectedPosition returns the chosen row, or -1 when nothing is chosen.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.tellato.xmedia.elements.ElementContentInfo;

import java.util.List;

public class RedeemChooseAdapter extends RecyclerView.Adapter<RedeemChooseAdapter.ChoiceViewHolder> {

    private List<ElementContentInfo> items;

    private Context context;

    public RedeemChooseAdapter(Context context, List<ElementContentInfo> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * -1 means nothing is chosen.
     */
    private int selectedPosition = -1;

    @Override
    public void onBindViewHolder(ChoiceViewHolder holder, int position) {
        ElementContentInfo data = items.get(position);
        // While nothing is chosen, the bind leaves the checkbox untouched; once a row is chosen,
        // every bind checks that row and unchecks all the others.
        if (selectedPosition != -1) {
            holder.checkBox.setChecked(selectedPosition == position);
        }
        ImageLoader.getInstance().loadImage(holder.poster,data.poster,context);
        holder.title.setText(data.name);
        // Only the poster toggles the choice, and the position is the one captured at bind time.
        holder.poster.setOnClickListener(view -> toggleSelect(holder,position,view));
    }

    /**
     * Flips the checkbox. A checked result becomes the only selection, and all rows redraw so the
     * other boxes clear. Unchecking resets selectedPosition to -1.
     */
    private void toggleSelect(ChoiceViewHolder holder,int position,View view){
        holder.checkBox.setChecked(!holder.checkBox.isChecked());
        if (holder.checkBox.isChecked()) {
            selectedPosition = position;
            notifyDataSetChanged();
        } else {
            // No redraw here, because the other rows were already unchecked when this row was
            // chosen.
            selectedPosition = -1;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_redeem_choose, null, false);
        return new ChoiceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ChoiceViewHolder extends RecyclerView.ViewHolder {

        private ImageView poster;

        private TextView title;

        private CheckBox checkBox;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.poster);
            title = itemView.findViewById(R.id.title);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }
}
