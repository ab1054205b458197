package androidx.databinding;

/**
 * The component interface the binding compiler generates for the app; this app's layouts use no
 * instance binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
