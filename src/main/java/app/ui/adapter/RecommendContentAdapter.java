/*
 * Binds recommended content items to rows with a name, a lock marker and a poster, and opens the
 * details screen of the tapped item.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.tellato.xmedia.elements.ElementContentInfo;

import app.ui.base.BaseAdapter;
import app.ui.base.RecyclerViewHolder;

import java.util.List;

public class RecommendContentAdapter extends BaseAdapter<ElementContentInfo> {

    public RecommendContentAdapter(Activity activity, int layoutId, List<ElementContentInfo> data) {
        super(activity, layoutId, data);
    }

    @Override
    protected void convert(RecyclerViewHolder holder,final ElementContentInfo content, int position) {
        holder.setText(R.id.recommend_name,content.name);
        // hPosterPad is used when it is non-empty; otherwise the row falls back to poster.
        String posterUrl = content.hPosterPad.isEmpty() ? content.poster : content.hPosterPad;
        holder.setVisibility(R.id.lock,content.isLock);
        holder.setImage(R.id.recommend_poster,posterUrl,R.drawable.default_hor_poster,activity);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current activity is finished before the details screen starts, so it does
                // not stay in the back stack behind the new screen.
                activity.finish();
                ActivityLauncher.startWithContentId(activity, VodDetailsActivity.class,content.contentId);
            }
        });
    }
}
