package io.livekit.android.room.datatrack

import io.livekit.android.util.CloseableCoroutineScope
import io.livekit.uniffi.DataTrackStreamInterface
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.withIndex

/**
 * A handle to an active data track receive stream.
 *
 * Frames are read either individually via [next], or collectively as a [Flow] via
 * [flow]. Closing the stream cancels any active flow collection.
 */
class DataTrackStream(
    private val impl: DataTrackStreamInterface,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) : AutoCloseable {
    private val coroutineScope = CloseableCoroutineScope(dispatcher + SupervisorJob())
    private val closed = MutableStateFlow(false)

    // Drains the underlying stream once and shares it, replaying the latest item.
    private val drainItems: SharedFlow<DrainItem> = flow<DrainItem> {
        emit(DrainItem.Started)
        var frame = next()
        while (frame != null) {
            emit(DrainItem.Frame(frame))
            frame = next()
        }
        emit(DrainItem.Ended)
    }.shareIn(coroutineScope, SharingStarted.WhileSubscribed(), replay = 1)

    /**
     * A flow of frames received from this stream.
     *
     * The flow emits frames until the stream ends or the stream is closed.
     */
    val flow: Flow<DataTrackFrame> = merge(
        drainItems.withIndex().transform<IndexedValue<DrainItem>, DataTrackFrame?> { (index, item) ->
            when (item) {
                DrainItem.Started -> Unit
                // Index 0 is a replay of an already delivered frame.
                is DrainItem.Frame -> {
                    if (index > 0) emit(item.frame)
                }
                DrainItem.Ended -> emit(null)
            }
        },
        // Closing the stream ends collection.
        closed.filter { it }.map<Boolean, DataTrackFrame?> { null },
    ).takeWhile { it != null }.filterNotNull()

    /**
     * Reads a single frame from this stream.
     *
     * Returns the next [DataTrackFrame], or `null` once the stream has ended.
     */
    suspend fun next(): DataTrackFrame? = impl.next()?.let { DataTrackFrame(it) }

    /**
     * Closes the stream, stopping frame delivery and cancelling the [flow].
     */
    override fun close() {
        closed.value = true
        coroutineScope.close()
        (impl as? AutoCloseable)?.close()
    }

    private sealed interface DrainItem {
        object Started : DrainItem

        class Frame(val frame: DataTrackFrame) : DrainItem

        object Ended : DrainItem
    }
}
