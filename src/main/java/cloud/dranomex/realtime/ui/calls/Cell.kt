package cloud.dranomex.realtime.ui.calls

import com.dranomex.messenger.calls.BmCallsRoomParticipant

/**
 * Per-participant cell.
 */
private data class Cell(val person: BmCallsRoomParticipant)
