/*
 * Carries what the core and test services report back. State events set isRunning and the status;
 * measure events carry the requestId of the test they answer. MainViewModel ignores any measure
 * event whose id no longer matches its current or bulk request.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.dto.RealPingResult

/** What the services report to the main screen. */
sealed interface MainServiceEvent {
    data object StateStartSuccess : MainServiceEvent
    data class StateStartFailure(val message: String?) : MainServiceEvent
    data object StateStopSuccess : MainServiceEvent
    data object StateRunning : MainServiceEvent
    data object StateNotRunning : MainServiceEvent
    data class MeasureConfigSuccess(val result: RealPingResult, val requestId: String) : MainServiceEvent
    data class MeasureConfigNotify(val content: String, val requestId: String) : MainServiceEvent
    data class MeasureConfigFinish(val requestId: String) : MainServiceEvent
    data class MeasureConfigCancelled(val requestId: String) : MainServiceEvent
    data class MeasureDelayResult(val result: ConnectionTestResult, val requestId: String) : MainServiceEvent
    data class MeasureDelayCancelled(val requestId: String) : MainServiceEvent
}
