package com.belvetec.ang.ui.main

import androidx.compose.ui.graphics.Color

/** 界面配色令牌。 */
internal data class HbtcpColors(
    val background: Color,
    val hero: Color,
    val ink: Color,
    val secondary: Color,
    val inset: Color,
    val line: Color,
    val selected: Color,
    val onSelected: Color,
    val actionText: Color = Color(0xFF9C4F00),
    val orange: Color = Color(0xFFFC8903),
    val onOrange: Color = Color(0xFF24190C),
    val connected: Color,
)
