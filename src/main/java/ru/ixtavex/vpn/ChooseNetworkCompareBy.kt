/*
 * Orders pairs by their second element only; a null second element sorts before any non-null one.
 */
package ru.ixtavex.vpn

import kotlin.comparisons.compareValues

internal class ChooseNetworkCompareBy<T>: Comparator<Pair<T?, Comparable<*>?>> {
    override fun compare(a: Pair<T?, Comparable<*>?>, b: Pair<T?, Comparable<*>?>): Int = compareValues(a.second, b.second)
}
