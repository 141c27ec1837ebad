package androidx.databinding;

/**
 * Stand-in for androidx.databinding's DataBindingComponent (its runtime AAR is not on Maven Central):
 * the holder of binding adapters handed to the generated mappers. No project code defines adapters.
 */
public interface DataBindingComponent {
}
