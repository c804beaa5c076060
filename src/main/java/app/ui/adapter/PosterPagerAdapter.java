/*
 * Feeds a ViewPager with static poster images given as drawable resource ids, inflating one page
 * per id.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvivo.pad.android.R;

import java.util.ArrayList;

public class PosterPagerAdapter extends PagerAdapter{

    private Context context;
    private ArrayList<Integer> posters;

    public PosterPagerAdapter(ArrayList<Integer> posters,Context context) {
        this.context = context;
        // Keeps the caller's list itself, not a copy, so getCount reads its current size each
        // time.
        this.posters = posters;
    }

    @Override
    public int getCount() {
        return posters.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the page's key, so a view matches its
        // key only by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int poster = posters.get(position);

        View view = LayoutInflater.from(context).inflate(R.layout.main_poster_item, container, false);
        ImageView posterView = (ImageView)view.findViewById(R.id.main_poster);
        posterView.setImageResource(poster);
        // The page is added to the container here and removed again in destroyItem.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
