package databinding;

import android.view.View;

/**
 * Written by hand in place of the data binding compiler's output for layout activity_cinema.
 */
public abstract class ActivityCinemaBinding extends BindingBase {
    public final View backButton;

    protected ActivityCinemaBinding(Object bindingComponent, View root, View backButton) {
        super(bindingComponent, root);
        this.backButton = backButton;
    }
}
