/*
 * Computes a value once on the first getValue and shares it across threads, using double-checked
 * locking on a lock object.
 */
package app.lazy;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class SynchronizedLazy implements Lazy, Serializable {

  public kotlin.jvm.functions.Function0 initializer;

  public volatile Object value;

  public final Object lock;

  public SynchronizedLazy(kotlin.jvm.functions.Function0 initializer, Object lock) {
	Intrinsics.checkNotNullParameter(initializer, "initializer");
	this.initializer = initializer;
	this.value = Uninitialized.INSTANCE;
	// Without a caller-supplied lock, the instance itself is the monitor.
	this.lock = (lock == null ? this : lock);
  }

  public boolean isInitialized() {
	return value != Uninitialized.INSTANCE;
  }
  
  @Override
  public Object getValue() {
	// The volatile read lets callers skip the lock once a value is published.
	Object current = value;
	if (current != Uninitialized.INSTANCE) {
	  return current;
	}
	synchronized (lock) {
	  Object result = value;
	  // Rechecked under the lock so only one thread runs the initializer, which is then cleared
	  // for collection; if it throws, the state stays uninitialized and a later call retries.
	  if (result == Uninitialized.INSTANCE) {
		kotlin.jvm.functions.Function0 fn = initializer;
		Intrinsics.checkNotNull(fn);
		result = fn.invoke();
		value = result;
		initializer = null;
	  }
	  return result;
	}
  }
  
  @Override  
  public String toString() {
	// Does not force initialization.
	return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
  }

  // Bit 2 of the mask marks the lock argument as omitted.
  public SynchronizedLazy(kotlin.jvm.functions.Function0 initializer, Object lock, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
	this(initializer, (mask & 2) != 0 ? null : lock);
  }
  
}
