/*
 * A single shared marker object; the private constructor keeps INSTANCE the only one.
 */
package app.lazy;

/**
 * The sentinel that SynchronizedLazy holds until its initializer has run.
 */
public final class Uninitialized {
  public static final Uninitialized INSTANCE = new Uninitialized();

  private Uninitialized() {}
}
