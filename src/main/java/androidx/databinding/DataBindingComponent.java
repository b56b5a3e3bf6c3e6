package androidx.databinding;

/**
 * Holds the instance binding adapters of the app's layouts. No layout of this app uses an instance
 * binding adapter, so the interface has no getters.
 */
public interface DataBindingComponent {
}
