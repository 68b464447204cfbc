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
	// A sentinel, not null, marks "not computed", so an initializer that returns null is still
	// cached.
	this.value = Uninitialized.INSTANCE;
	this.lock = (lock == null ? this : lock);
  }

  public boolean isInitialized() {
	return value != Uninitialized.INSTANCE;
  }
  
  @Override
  public Object getValue() {
	// Fast path: once a value is set, a volatile read returns it without locking.
	Object _v1 = value;
	if (_v1 != Uninitialized.INSTANCE) {
	  return _v1;
	}
	synchronized (lock) {
	  // Re-checked under the lock because another thread may have set it meanwhile.
	  Object _v2 = value;
	  if (_v2 == Uninitialized.INSTANCE) {
		kotlin.jvm.functions.Function0 fn = initializer;
		Intrinsics.checkNotNull(fn);
		_v2 = fn.invoke();
		value = _v2;
		// Cleared only after a successful store. If the initializer throws, a later call retries
		// it.
		initializer = null;
	  }
	  return _v2;
	}
  }
  
  @Override  
  public String toString() {
	return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
  }

  // Bit 2 of the mask marks the lock argument as omitted.
  public SynchronizedLazy(kotlin.jvm.functions.Function0 initializer, Object lock, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
	this(initializer, (mask & 2) != 0 ? null : lock);
  }
  
}
