package com.dranomex.messenger.calls

import io.livekit.android.room.MeshWait

// Passes the mesh's wait reason on to the join watch.
internal suspend fun BmCallsRoom.reportMeshWait(watch: BmCallsMeshJoinWatch, wait: MeshWait) {
    // Only the reason is forwarded; the rest of the wait is dropped.
    watch.report(wait.reason)
}
