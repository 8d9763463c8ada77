package androidx.databinding;

/**
 * The component that the data-binding compiler makes for each app; with no binding adapters of
 * the app's own, it has no members.
 */
public interface DataBindingComponent {
}
