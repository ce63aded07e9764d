package com.belvetec.ang.ui.compose

import androidx.compose.ui.graphics.Color

/** Running-state accent: the Start button background and the selected-row marker. */
val ColorFabActive = Color(0xFF3D8BFD)

/** Delay text of a successful test. */
val ColorPing = Color(0xFF66BB6A)

/** Delay text of a failed test. */
val ColorPingRed = Color(0xFFEF5350)

/** Profile type label. */
val ColorConfigType = Color(0xFFFFB300)
