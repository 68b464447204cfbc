package app.lazy;

import k1.k_2;

public abstract class LazyKt {
  public static Lazy lazy(j1.a_2 initializer) {
	k_2.e(initializer, "initializer");
	// Mask 2 marks the lock as omitted, so the instance locks on itself.
	return new SynchronizedLazy(initializer, null, 2, null);
  }
}
