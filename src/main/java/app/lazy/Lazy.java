/*
 * Contract for a value that is computed when getValue is first called.
 */
package app.lazy;

/**
 * A value computed on first use; Lazies.lazy and LazyKt.lazy return a SynchronizedLazy.
 */
public interface Lazy {
  Object getValue();
}
