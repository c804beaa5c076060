/*
 * Common base for the recommendation blocks on the detail page. It holds the context, the
 * container view and the content list from VodRecommendInfo, leaves bindRecommend to subclasses,
 * and handles item clicks by reading the clicked view's id as a position in recommendList.
 */
package app.vod.detail;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.tellato.xmedia.elements.ElementMenuInfo;

import java.util.ArrayList;

public abstract class VodRecommendBase implements View.OnClickListener {
    protected Context context;
    protected View containerView;

    protected ArrayList<ElementMenuInfo.MenuRecommendContentInfo> recommendList;

    public VodRecommendBase(Context context, View view, Handler handler, VodRecommendInfo info) {
        this.context = context;
        containerView = view;

        recommendList = info.contents;
        recommendList.size();
    }

    public abstract void bindRecommend(String preType);

    @Override
    public void onClick(View v) {
        int position = v.getId();
        ElementMenuInfo.MenuRecommendContentInfo recommendContentInfo = recommendList.get(position);
        // Only items of type "vod" open VodDetailsActivity, with url passed as the content id; any
        // other type is ignored.
        if (recommendContentInfo.type.equals("vod")) {
            ActivityLauncher.startWithContentId(context, VodDetailsActivity.class, recommendContentInfo.url);
        }
    }
}
