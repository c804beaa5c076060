package androidx.databinding;

/**
 * Written by hand in place of the data binding compiler's output, which generates this interface
 * in every app; this app declares no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
