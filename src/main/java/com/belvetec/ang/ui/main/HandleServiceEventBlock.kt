package com.belvetec.ang.ui.main

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun MainViewModel.handleServiceEventBlock(
    scheduledFlush: Job?,
    completedBulk: MainTestRequests.Bulk,
) {
    // Wait for any scheduled flush to stop so it cannot run alongside the final flush below.
    scheduledFlush?.cancelAndJoin()
    // Only finish when the completed request is still the active bulk request
    if (testRequests.bulk?.id != completedBulk.id) return

    flushPendingTestResults(completedBulk)
    onTestsFinished(completedBulk.id)
}
