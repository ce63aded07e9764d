/*
 * Reasons import text is rejected, as returned by hbtcpImportProblem.
 */
package com.belvetec.ang.ui.main

enum class HbtcpImportProblem {
    EMPTY,
    INVALID_URL,
}
