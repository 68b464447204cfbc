/*
 * Tests lazy initialization and Tuple through their observable behavior. Each lazy test counts
 * initializer runs with an AtomicInteger and checks toString before and after getValue; the Tuple
 * test pins equality, hash and text for null and non-null components.
 */
package app.lazy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LazyTest {

  @Test
  public void lazyRunsInitializerOnceEvenForNull() {
    AtomicInteger runs = new AtomicInteger();
    // A null result must still count as initialized, so the second getValue may not run the
    // initializer again.
    Lazy lazy = Lazies.lazy(() -> { runs.incrementAndGet(); return null; });
    assertEquals("Lazy value not initialized yet.", lazy.toString());
    assertNull(lazy.getValue());
    assertNull(lazy.getValue());
    assertEquals(1, runs.get());
    assertEquals("null", lazy.toString());
  }

  @Test
  public void lazyKtLocksOnItselfAndRetriesAfterThrow() {
    AtomicInteger runs = new AtomicInteger();
    SynchronizedLazy lazy = (SynchronizedLazy) LazyKt.lazy(() -> {
      if (runs.incrementAndGet() == 1) throw new IllegalStateException("first");
      return "v";
    });
    assertSame(lazy, lazy.lock);
    // The first run throws, the exception reaches the caller, and the lazy stays uninitialized, so
    // the next getValue runs the initializer again and succeeds.
    try {
      lazy.getValue();
      fail();
    } catch (IllegalStateException expected) {
    }
    assertEquals("Lazy value not initialized yet.", lazy.toString());
    assertEquals("v", lazy.getValue());
    assertEquals("v", lazy.toString());
    assertEquals(2, runs.get());
  }

  @Test
  public void tupleComparesHashesAndPrintsNullComponents() {
    assertEquals(new Tuple(null, "b"), new Tuple(null, "b"));
    assertNotEquals(new Tuple(null, "b"), new Tuple("a", "b"));
    assertNotEquals(new Tuple("a", null), new Tuple("a", "b"));
    // These exact hash values are asserted, so any change to Tuple's hash formula makes this test
    // fail.
    assertEquals(0, new Tuple(null, null).hashCode());
    assertEquals(33, new Tuple(1, 2).hashCode());
    assertEquals("(null, 2)", new Tuple(null, 2).toString());
  }
}
