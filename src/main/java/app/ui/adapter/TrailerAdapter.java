/*
 * Shows trailer posters and plays the tapped trailer by opening the clip player with its asset id.
 * The handler checks clickDisabled at click time, so after disableClicks, taps on every row are
 * ignored, including rows bound earlier. Nothing in this class turns clicks back on.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.VodClipPlayerActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.tellato.xmedia.elements.ElementContentInfo.TrailerInfo;

import app.ui.base.BaseAdapter;
import app.ui.base.RecyclerViewHolder;

import java.util.List;

public class TrailerAdapter extends BaseAdapter<TrailerInfo> {

    private boolean clickDisabled;

    public TrailerAdapter(Activity activity, int layoutId, List<TrailerInfo> data) {
        super(activity, layoutId, data);
    }

    @Override
    protected void convert(RecyclerViewHolder holder,final TrailerInfo trailer, int position) {
        holder.setImage(R.id.recommend_poster,trailer.poster,R.drawable.default_hor_poster,activity);
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickDisabled)
                    return;
                ActivityLauncher.startWithContentId(activity, VodClipPlayerActivity.class,trailer.assetId);
            }
        });
    }

    public void disableClicks() {
        clickDisabled = true;
    }
}
