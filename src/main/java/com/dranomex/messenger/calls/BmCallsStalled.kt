package com.dranomex.messenger.calls

// How much of somebody's sending has stalled: only the video, or everything.
enum class BmCallsStalled { VIDEO, ALL }
