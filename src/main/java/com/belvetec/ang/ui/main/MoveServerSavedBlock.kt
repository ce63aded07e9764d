/*
 * Saves a server move within a group and keeps the cached group list in step while holding
 * cacheMutex. Returns whether the data source reported a new order.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun MainViewModel.moveServerSavedBlock(groupId: String, action: MainAction.MoveServer): Boolean {
    return try {
        val updatedGuids = dataSource.moveServerInGroup(groupId, action.fromGuid, action.toGuid)
        cacheMutex.withLock {
            val cached = groupDataCache.remove(groupId)
            val cachedByGuid = cached?.associateBy { it.guid }
            // The cache is reordered only when the new guid list matches the cached entries one to
            // one; otherwise the removed entry is not put back.
            val canReorderInPlace = updatedGuids != null &&
                cachedByGuid != null &&
                updatedGuids.size == cachedByGuid.size &&
                updatedGuids.all { it in cachedByGuid }

            if (canReorderInPlace) {
                val reordered = updatedGuids.map { cachedByGuid.getValue(it) }
                groupDataCache[groupId] = reordered
            }
        }

        updatedGuids != null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.hbtcp.client", "Failed to save profile order for group: $groupId", e)
        false
    }
}
