/*
 * Requests focus only when a focus target is set, otherwise doing nothing.
 */
package com.belvetec.ang.ui.main

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestFocusIfTarget(focusTarget: String?, focusRequester: FocusRequester) {
    if (focusTarget != null) {
        focusRequester.requestFocus()
    }
}
