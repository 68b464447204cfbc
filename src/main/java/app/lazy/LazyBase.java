package app.lazy;

/**
 * Base of the static entry points in Lazies.
 */
public abstract class LazyBase {
}
