package android.support.v4.util;

import java.util.HashSet;

/**
 * Stand-in for the support library's ArraySet: a java.util.Set, here a HashSet.
 */
public final class ArraySet<E> extends HashSet<E> {
}
