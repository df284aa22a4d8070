/*
 * Stand-in for the Android support library's ArraySet, which no registry here serves. It is a
 * plain HashSet, since android.util.ArraySet is final.
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
