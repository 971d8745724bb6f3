/*
 * Breaks ties left by another pair comparator: a pair whose first element equals the service's
 * underlyingNetwork counts as greater, so it sorts after the others in ascending order.
 */
package ru.ixtavex.vpn

import kotlin.comparisons.compareValues

internal class ChooseNetworkThenBy<T>(private val thenBy: Comparator<Pair<T?, Comparable<*>?>>, private val service: IxtavexVpnService): Comparator<Pair<T?, Comparable<*>?>> {
    override fun compare(a: Pair<T?, Comparable<*>?>, b: Pair<T?, Comparable<*>?>): Int {
        val ret = thenBy.compare(a, b)
        if (ret != 0)
            return ret
        // The match scores 1 and others 0, so two matches or two non-matches still tie.
        val priorityActiveA = if (a.first == service.underlyingNetwork) 1 else 0
        val priorityActiveB = if (b.first == service.underlyingNetwork) 1 else 0
        return compareValues(priorityActiveA, priorityActiveB)
    }
}
