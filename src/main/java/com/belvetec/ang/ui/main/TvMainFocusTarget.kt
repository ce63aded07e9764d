package com.belvetec.ang.ui.main

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/**
 * The focus targets that the TV main screen may try to restore.
 */
sealed interface TvMainFocusTarget {

    /**
     * A focus origin that can be stored with [Saver] and restored later.
     */
    sealed interface DrawerOrigin : TvMainFocusTarget {
        companion object {
            /**
             * The first element tags the subtype, and an unknown tag restores null. An empty
             * string stands for a null action. Actions are stored by enum name and read with
             * valueOf, so renaming a ProfileRowAction constant makes restoring saved state throw.
             */
            val saver: Saver<DrawerOrigin?, Any> = listSaver<DrawerOrigin?, String>(
                save = { origin ->
                    when (origin) {
                        null -> listOf()
                        Toolbar -> listOf("toolbar")
                        is GroupTab -> listOf("tab", origin.id)
                        is Profile -> listOf("profile", origin.guid, origin.action?.name.orEmpty())
                    }
                },
                restore = {
                    when (it[0]) {
                        "toolbar" -> Toolbar
                        "tab" -> GroupTab(it[1])
                        "profile" -> Profile(it[1], it[2].takeIf { it.isNotEmpty() }?.let { ProfileRowAction.valueOf(it) })
                        else -> null
                    }
                }
            )
        }
    }

    /**
     * The toolbar.
     */
    data object Toolbar : DrawerOrigin

    /**
     * A group tab with the given [id].
     */
    data class GroupTab(val id: String) : DrawerOrigin

    /**
     * A profile row with the given [guid]. [action] is the row action that owned focus, or null when
     * the row itself owned it.
     */
    data class Profile(
        val guid: String,
        val action: ProfileRowAction? = null,
    ) : DrawerOrigin {
        companion object {
            /**
             * Untagged list of guid then action name, so its lists are not readable by
             * DrawerOrigin.saver, nor the reverse.
             */
            val saver: Saver<Profile?, Any> = listSaver<Profile?, String>(
                save = {
                    if (it == null) listOf()
                    else listOf(it.guid, it.action?.name.orEmpty())
                },
                restore = {
                    Profile(it[0], it[1].takeIf { it.isNotEmpty() }?.let { ProfileRowAction.valueOf(it) })
                }
            )
        }
    }

    /**
     * Focus to restore after the [origin] profile was removed, with an optional [neighbor] to fall back to.
     */
    data class AfterRemoval(
        val origin: Profile,
        val neighbor: String?,
    ) : TvMainFocusTarget
}
