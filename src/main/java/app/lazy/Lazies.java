package app.lazy;

public abstract class Lazies extends LazyBase {
  /**
   * Delegates to LazyKt.lazy, which builds a SynchronizedLazy.
   */
  public static Lazy lazy(j1.a_2 initializer) { return LazyKt.lazy(initializer); }
}
