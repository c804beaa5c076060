/*
 * Feeds a ViewPager with recommendation pages that repeat the item list many times over, so paging
 * appears to loop. Each page is inflated on demand from the item at its position modulo the list
 * size, and is removed from the container when the pager destroys it. Only items of type "vod"
 * react to clicks; they open the details screen with the item's url as the content id.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.tellato.xmedia.elements.ElementMenuInfo.MenuRecommendContentInfo;

import java.util.ArrayList;

public class RecommendPagerAdapter extends PagerAdapter {

    private ArrayList<MenuRecommendContentInfo> items;

    private ArrayList<View> views;

    private Context context;

    public RecommendPagerAdapter(ArrayList<MenuRecommendContentInfo> list, Context context) {
        this.context = context;
        items = list;
        views = new ArrayList<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The list repeats 500 times, so 4 items give 2000 pages; an empty list gives 0 pages,
        // which keeps instantiateItem from dividing by zero.
        return items.size()*500;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages not held in views report POSITION_NONE. ViewPager then destroys and rebuilds them
        // after notifyDataSetChanged, so setItems reaches pages already on screen.
        return views.contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 4 items, page 2001 shows item 1.
        final MenuRecommendContentInfo data = items.get(position % items.size());
        View itemView = LayoutInflater.from(context).inflate(R.layout.vod_viewpager_item, container,false);
        ImageView poster = itemView.findViewById(R.id.pad_poster);
        TextView nameView = itemView.findViewById(R.id.item_name);
        nameView.setText(data.title);
        ImageLoader.getInstance().loadImageWithResource(poster, data.poster, R.drawable.default_hor_big_poster, context);
        ImageView lockView = itemView.findViewById(R.id.lock);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(data.type.equals("vod")){
                    ActivityLauncher.startWithContentId(context, VodDetailsActivity.class, data.url);
                }
            }
        });
        // The page must be added here; destroyItem removes the same view object, and
        // isViewFromObject matches it by identity.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * The new list is used as passed, and the page count follows its size at once.
     */
    public void setItems(ArrayList<MenuRecommendContentInfo> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }
}
