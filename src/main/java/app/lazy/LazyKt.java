/*
 * Creates a lazy holder that locks on itself, rejecting a null initializer.
 */
package app.lazy;

import kotlin.jvm.internal.Intrinsics;

public abstract class LazyKt {
  public static Lazy lazy(kotlin.jvm.functions.Function0 initializer) {
	Intrinsics.checkNotNullParameter(initializer, "initializer");
	return new SynchronizedLazy(initializer, null, 2, null);
  }
}
