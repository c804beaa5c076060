package search;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.SearchActivity;
import com.ralvivo.pad.android.utils.ViewVisibility;

import java.util.ArrayList;

import app.ui.base.BaseAdapter;
import app.ui.base.RecyclerViewHolder;

/**
 * The search screen's history panel: the keywords whose results were opened, newest first, kept
 * across starts. A tap on a keyword sends the handler message 1 with it, which searches again.
 * The history list is the search state handed to SearchResultController, which adds to it.
 */
public class SearchNormalController {
    static final String HISTORY_KEY = "search_history";
    static final int HISTORY_SIZE = 12;

    private final Activity activity;
    private final View panel;
    private final ArrayList<String> history;
    private final BaseAdapter<String> adapter;

    public SearchNormalController(Activity activity, View panel, Handler handler) {
        this.activity = activity;
        this.panel = panel;
        history = Hawk.get(HISTORY_KEY, new ArrayList<>());
        RecyclerView list = panel.findViewById(R.id.search_rv_history);
        list.setLayoutManager(new GridLayoutManager(activity, 6));
        adapter = new BaseAdapter<String>(activity, R.layout.search_history_item, history) {
            @Override
            protected void convert(RecyclerViewHolder holder, String keyword, int position) {
                holder.setText(R.id.search_history_keyword, keyword)
                        .setItemClickListener(v -> handler.obtainMessage(1, keyword).sendToTarget());
            }
        };
        list.setAdapter(adapter);
    }

    public void show() {
        adapter.notifyDataSetChanged();
        ((SearchActivity) activity).setDeleteButtonVisible(!history.isEmpty());
        ViewVisibility.show(panel);
    }

    public void hide() {
        ViewVisibility.hide(panel);
    }

    public ArrayList<String> getSearchState() {
        return history;
    }

    public void clearHistory() {
        history.clear();
        Hawk.delete(HISTORY_KEY);
        show();
    }
}
