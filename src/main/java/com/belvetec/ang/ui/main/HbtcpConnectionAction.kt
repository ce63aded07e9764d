/*
 * Picks the single action the connection control should offer from running, node and selection
 * state.
 */
package com.belvetec.ang.ui.main

enum class HbtcpConnectionAction {
    START,
    STOP,
    IMPORT,
    SELECT_NODE,
}

fun hbtcpConnectionAction(
    running: Boolean,
    hasNodes: Boolean,
    selectionInGroup: Boolean,
): HbtcpConnectionAction = when {
    // Checks run in order, so a running connection always yields STOP.
    running -> HbtcpConnectionAction.STOP
    !hasNodes -> HbtcpConnectionAction.IMPORT
    !selectionInGroup -> HbtcpConnectionAction.SELECT_NODE
    else -> HbtcpConnectionAction.START
}
