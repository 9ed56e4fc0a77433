/*
 * Orders map entries by their source's wire value, ascending.
 */
package com.dranomex.messenger.calls

internal class BmCallsPeerWireOrder<T> : Comparator<Map.Entry<BmCallsSource, T>> {
    override fun compare(
        a: Map.Entry<BmCallsSource, T>,
        b: Map.Entry<BmCallsSource, T>,
    ) = compareValues(a.key.wire, b.key.wire)
}
