/*
 * Binds layout fragment_cinema. The public constructor collects the root and the recycler view
 * into a two-slot array, and the private one hands the list to the parent, tags the root and marks
 * every binding pending.
 */
package databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;

/**
 * Written by hand in place of the data binding compiler's output for layout fragment_cinema,
 * which binds no expressions.
 */
public class FragmentCinemaBindingImpl extends FragmentCinemaBinding {
    /**
     * Puts recycler_view's id in slot 1 of the bindings array; slot 0 holds the root, hence the
     * array size of 2 below.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.recycler_view, 1);
    }

    public FragmentCinemaBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private FragmentCinemaBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (RecyclerView) bindings[1]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
