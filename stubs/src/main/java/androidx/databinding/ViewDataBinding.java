package androidx.databinding;

/**
 * Stand-in for androidx.databinding's ViewDataBinding (its runtime AAR is not on Maven Central): the
 * base of generated layout bindings. The project has no binding layouts, so nothing extends it.
 */
public abstract class ViewDataBinding {
}
