/*
 * Lists every request the main screen can raise, as a sealed interface, so the exhaustive when in
 * MainViewModel.handle must name each case. Objects carry no data; classes carry the guid, group
 * id, query or url they act on. MainDestination pairs each drawer entry's label resource with the
 * activity class started for it.
 */
package com.belvetec.ang.ui.main

import android.app.Activity
import com.belvetec.ang.R
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.ui.AboutActivity

/** What the user asks of the main screen. */
sealed interface MainAction {
    data object ToggleService : MainAction
    data object RestartService : MainAction
    data object TestCurrentServer : MainAction
    data object TestRealAllServers : MainAction
    data object TestAllServers : MainAction
    data object SortByTestResults : MainAction
    data object LocateSelectedServer : MainAction
    /**
     * The view model clears locateTarget only when it still equals this target, compared by value,
     * so an acknowledgement of an older locate leaves a newer one in place.
     */
    data class LocateHandled(val target: LocateTarget) : MainAction
    data class Search(val query: String) : MainAction
    data object ExportAll : MainAction
    data object ImportClipboard : MainAction
    data object UpdateSubscriptions : MainAction
    data class UpdateGroupSubscription(val groupId: String) : MainAction
    data class OpenSubscriptionLink(val url: String) : MainAction
    data object Exit : MainAction
    data class SelectGroup(val groupId: String) : MainAction
    data class SelectServer(val guid: String) : MainAction
    data class EditServer(val guid: String) : MainAction
    /**
     * If saving succeeded and the group is cached, the view model republishes the cached rows as
     * they stand; otherwise it reloads the group from storage.
     */
    data class MoveServer(val groupId: String, val fromGuid: String, val toGuid: String) : MainAction
    data class ShareQRCode(val guid: String) : MainAction
    data class ShareClipboard(val guid: String) : MainAction
    data object CloseQRCode : MainAction
    data class RemoveServer(val guid: String) : MainAction
    data object RemoveDuplicates : MainAction
    data object RemoveInvalid : MainAction
}

/** The screens the drawer opens. */
enum class MainDestination(val labelRes: Int, val activity: Class<out Activity>) {
    About(R.string.hbtcp_about, AboutActivity::class.java),
}
