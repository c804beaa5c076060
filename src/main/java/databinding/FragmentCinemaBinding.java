package databinding;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Written by hand in place of the data binding compiler's output for layout fragment_cinema.
 */
public abstract class FragmentCinemaBinding extends BindingBase {
    public final RecyclerView recyclerView;

    protected FragmentCinemaBinding(Object bindingComponent, View root, RecyclerView recyclerView) {
        super(bindingComponent, root);
        this.recyclerView = recyclerView;
    }
}
