/*
 * Immutable pair of two nullable objects with value equality; getLeft and getRight return the same
 * fields as getFirst and getSecond.
 */
package app.lazy;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class Tuple implements Serializable {

    public final Object first;
    public final Object second;

    public Tuple(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final Object getFirst() {
        return first;
    }

    public final Object getSecond() {
        return second;
    }

    public final Object getLeft() {
        return first;
    }

    public final Object getRight() {
        return second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Tuple)) {
            return false;
        }
        Tuple tuple = (Tuple) other;
        // areEqual treats two nulls as equal and otherwise delegates to equals.
        if (!Intrinsics.areEqual(first, tuple.first)) {
            return false;
        }
        if (!Intrinsics.areEqual(second, tuple.second)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Null parts count as 0, consistent with equals; e.g. a first with hash 1 and a null
        // second gives 1 * 31 + 0 = 31.
        int result = first == null ? 0 : first.hashCode();
        result = result * 31 + (second == null ? 0 : second.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints in the form (a, null).
        return "(" + first + ", " + second + ")";
    }
}
