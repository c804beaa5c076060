package databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Written by hand in place of the data binding compiler's output: the bookkeeping the app's
 * bindings share. Each variable has a dirty bit; there are no observable fields and no BR ids.
 */
abstract class BindingBase extends ViewDataBinding {
    private long mDirtyFlags = -1;

    BindingBase(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }

    /** Marks variables as changed and schedules the bindings to run again. */
    void markDirty(long flags) {
        synchronized (this) {
            mDirtyFlags |= flags;
        }
        requestRebind();
    }

    /** Applies the variables whose dirty bits are set; layouts without expressions bind nothing. */
    void bind(long dirtyFlags) {
    }

    @Override
    public void invalidateAll() {
        markDirty(-1);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        bind(dirtyFlags);
    }
}
