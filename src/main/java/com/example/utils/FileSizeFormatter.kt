package com.example.utils

import java.util.Locale

object FileSizeFormatter {
    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")

    /**
     * Binary units with one decimal, e.g. 12897484 gives "12.3 MB"; 0 or less is an unknown size.
     */
    fun formatBytes(bytes: Long): String {
        if (bytes <= 0) return "Unknown size"
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        // Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "%.1f %s", value, UNITS[unit])
    }
}
