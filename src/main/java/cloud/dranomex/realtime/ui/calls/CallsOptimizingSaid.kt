/*
 * Tracks keys already seen: first is true once per key until keep drops that key.
 */
package cloud.dranomex.realtime.ui.calls

internal class CallsOptimizingSaid {
    private val said = HashSet<String>()

    fun first(key: String): Boolean = said.add(key)

    fun keep(keys: Set<String>) {
        said.retainAll(keys)
    }
}
