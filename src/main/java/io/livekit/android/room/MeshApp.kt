package io.livekit.android.room

/** The app that joins, sent as the join URL's app parameter (see [Mesh.appParam]). */
data class MeshApp(val name: String?, val version: String?)
