package com.belvetec.ang.extension

/** Bytes as B, KB, MB, GB or TB (1024-based) with one decimal, e.g. 1536 gives "1.5 KB". */
fun Long.toTrafficString(): String {
    if (this < 1024) return "$this B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var value = this / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return "%.1f %s".format(value, units[unit])
}
