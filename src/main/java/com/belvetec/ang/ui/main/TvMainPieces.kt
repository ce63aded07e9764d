/*
 * Gathers small building blocks for the TV main screen. It holds focus-requester holders for the
 * toolbar and for each profile row, enums naming toolbar buttons, menu entries, bulk-delete
 * targets and row actions, a helper that reveals one profile in either the list or the
 * double-column grid, and two small composables. The holders create their requesters once, at
 * construction. A holder kept across recompositions therefore hands out the same requester for
 * each action every time.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/** Wraps [spec] so that focus-driven scrolls move by whole pixels. */
class PixelAlignedBringIntoViewSpec(private val spec: BringIntoViewSpec) : BringIntoViewSpec by spec {
    /**
     * All other members are delegated to spec; only the distance spec computes is passed through
     * pixelAlignedScrollDistance.
     */
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
        pixelAlignedScrollDistance(spec.calculateScrollDistance(offset, size, containerSize))
}

/** One stable requester per toolbar button; [start] is also the back button of the search mode. */
class TvMainTopBarFocus {
    /**
     * The map has one requester for every TvToolbarAction entry, so getValue cannot miss for any
     * action.
     */
    private val requesters = TvToolbarAction.entries.associateWith { FocusRequester() }
    val start: FocusRequester = requesters.getValue(TvToolbarAction.Start)
    fun get(action: TvToolbarAction): FocusRequester = requesters.getValue(action)
}

enum class TvToolbarAction {
    Start, Test, Search, Add, Restart, More;

    /**
     * visible keeps entry order; for example, visible(false) gives Start, Search, Add, More.
     */
    companion object {
        /** Test and Restart are shown only while the service runs. */
        fun visible(isRunning: Boolean): List<TvToolbarAction> =
            entries.filter { isRunning || (it != Test && it != Restart) }
    }
}

/**
 * Each entry pairs a menu label resource with the MainAction it sends.
 */
enum class ImportMenuAction(val labelRes: Int, val action: MainAction) {
    ImportClipboard(R.string.menu_item_import_config_clipboard, MainAction.ImportClipboard),
}

/**
 * Entries store only a label; what each entry does is decided where the menu is handled.
 */
enum class MainMoreMenuAction(val labelRes: Int) {
    RestartService(R.string.title_service_restart),
    DeleteAll(R.string.menu_item_del_all_config),
    LocateSelected(R.string.menu_item_locate_selected),
    TestAllRealPing(R.string.menu_item_real_ping_all),
    TestAll(R.string.menu_item_tcping_all),
    DeleteDuplicate(R.string.menu_item_del_duplicate_config),
    DeleteInvalid(R.string.menu_item_del_invalid_config),
    SortByTestResults(R.string.menu_item_sort_by_test_results),
    ExportAll(R.string.menu_item_export_all),
    UpdateSubscriptions(R.string.acc_update_subscriptions),
}

enum class TvBulkDeleteTarget { Duplicate, Invalid }

/**
 * icon, label and description are resource ids. Edit and More use the same string for label and
 * description.
 */
enum class ProfileRowAction(val icon: Int, val label: Int, val description: Int) {
    Share(R.drawable.ic_share_24dp, R.string.action_share, R.string.acc_share_profile),
    Edit(R.drawable.ic_edit_24dp, R.string.acc_edit, R.string.acc_edit),
    Delete(R.drawable.ic_delete_24dp, R.string.action_delete, R.string.acc_delete),
    More(R.drawable.ic_more_vert_24dp, R.string.action_more, R.string.action_more),
}

/** The row's own requester, one per action button, and their Left/Right order. */
class ProfileRowFocus(actions: List<ProfileRowAction>) {
    /**
     * order puts row first, then the buttons in the order of actions, since associateWith keeps
     * insertion order. For example, for [Share, Edit] the order is row, Share, Edit.
     */
    val row = FocusRequester()
    val buttons: Map<ProfileRowAction, FocusRequester> = actions.associateWith { FocusRequester() }
    val order: List<FocusRequester> = listOf(row) + buttons.values
}

/** A reveal of [guid] already done for one generation and layout. */
data class ProfileReveal(val generation: Int, val guid: String, val doubleColumn: Boolean)

/**
 * Holds both states so the caller can reveal an item in whichever layout is shown. Only the state
 * matching doubleColumn is read or scrolled.
 */
class TvProfileScrollState(val list: LazyListState, val grid: LazyGridState) {
    /** Scrolls the displayed collection to [index] unless that item is fully visible already. */
    suspend fun reveal(index: Int, doubleColumn: Boolean) {
        if (doubleColumn) {
            val info = grid.layoutInfo
            val item = info.visibleItemsInfo.firstOrNull { it.index == index }
            // Grid cells in one line share a vertical offset, so only offset.y and size.height are
            // checked. The end limit is the viewport end minus the trailing padding. An index that
            // is not among the visible items gives null and is scrolled to.
            if (!fits(item?.offset?.y, item?.size?.height, info.viewportEndOffset - info.afterContentPadding)) {
                // scrollToItem jumps without animation and puts the item at the start of the
                // viewport.
                grid.scrollToItem(index)
            }
        } else {
            val info = list.layoutInfo
            val item = info.visibleItemsInfo.firstOrNull { it.index == index }
            // For example, a visible row at offset 700 with size 120, in a viewport ending at 800,
            // fails 820 <= 800 and is scrolled to the top.
            if (!fits(item?.offset, item?.size, info.viewportEndOffset - info.afterContentPadding)) {
                list.scrollToItem(index)
            }
        }
    }

    // Offsets count from the end of the leading content padding, which the banner may cover.
    private fun fits(offset: Int?, size: Int?, end: Int) =
        offset != null && size != null && offset >= 0 && offset + size <= end
}

@Composable
fun MainTvStatusBar(connectionText: String, coreText: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 48.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(connectionText, style = MaterialTheme.typography.bodyMedium)
        // coreText is shown only when it is not blank and is limited to one ellipsised line;
        // connectionText can wrap.
        if (coreText.isNotBlank()) {
            Text(
                coreText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
fun AppBrandTitle(textStyle: TextStyle) {
    // maxLines is 1 with the default overflow, so a long name is clipped rather than ellipsised.
    Text(stringResource(R.string.app_name), style = textStyle, maxLines = 1)
}
