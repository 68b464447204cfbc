/*
 * Exposes lazy as a static entry point that forwards to LazyKt.lazy.
 */
package app.lazy;

public abstract class Lazies extends LazyBase {
  public static Lazy lazy(kotlin.jvm.functions.Function0 initializer) { return LazyKt.lazy(initializer); }
}
