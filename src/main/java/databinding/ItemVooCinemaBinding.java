/*
 * Declares the three views and the two variables of a cinema row. A subclass's setItem and
 * setLevel store into mItem and mLevel and mark them dirty, and its bind reads them back to fill
 * the views.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvivo.pad.android.auth.TVodListData;

/**
 * Written by hand in place of the data binding compiler's output for layout item_voo_cinema, with
 * the variables item and level.
 */
public abstract class ItemVooCinemaBinding extends BindingBase {
    public final ImageView cinemaPoster;
    public final TextView cinemaName;
    public final TextView cinemaExpire;

    /**
     * Null until setItem is called; CinemaItemBindingImpl then clears both texts and leaves the
     * poster as it was.
     */
    protected TVodListData.Content mItem;
    /**
     * Starts at 0; only level 1 lets CinemaItemBindingImpl prefer the parent poster over the
     * item's own.
     */
    protected int mLevel;

    protected ItemVooCinemaBinding(Object bindingComponent, View root, ImageView cinemaPoster,
                                   TextView cinemaName, TextView cinemaExpire) {
        super(bindingComponent, root);
        this.cinemaPoster = cinemaPoster;
        this.cinemaName = cinemaName;
        this.cinemaExpire = cinemaExpire;
    }

    public abstract void setItem(TVodListData.Content item);

    public TVodListData.Content getItem() {
        return mItem;
    }

    public abstract void setLevel(int level);

    public int getLevel() {
        return mLevel;
    }
}
