package databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.auth.TVodListData;
import com.ralvivo.pad.android.utils.DateUtils;
import com.ralvivo.pad.android.utils.ImageLoader;

/**
 * Written by hand in place of the data binding compiler's output for layout item_voo_cinema (the
 * app's mapper names this implementation of ItemVooCinemaBinding). A row shows the content name,
 * its expiry and its poster; on the first level a series row shows the series poster.
 */
public class CinemaItemBindingImpl extends ItemVooCinemaBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.cinema_poster, 1);
        sViewsWithIds.put(R.id.cinema_name, 2);
        sViewsWithIds.put(R.id.cinema_expire, 3);
    }

    public CinemaItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private CinemaItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (ImageView) bindings[1], (TextView) bindings[2], (TextView) bindings[3]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setItem(TVodListData.Content item) {
        mItem = item;
        markDirty(1);
    }

    @Override
    public void setLevel(int level) {
        mLevel = level;
        markDirty(2);
    }

    @Override
    void bind(long dirtyFlags) {
        TVodListData.Content item = mItem;
        cinemaName.setText(item == null ? null : item.getContentName());
        cinemaExpire.setText(item == null ? null : DateUtils.formatTimestamp(item.getExpiredTime()));
        if (item != null) {
            String poster = mLevel == 1 && !TextUtils.isEmpty(item.getParentPoster())
                    ? item.getParentPoster() : item.getPoster();
            ImageLoader.getInstance().loadImageWithResource(cinemaPoster, poster, R.drawable.default_hor_poster,
                    cinemaPoster.getContext());
        }
    }
}
