package cloud.dranomex.realtime.ui.calls

import com.dranomex.messenger.calls.BmCallsRoomParticipant

/**
 * Per-participant cell.
 */
internal data class Cell(val person: BmCallsRoomParticipant)
