/*
 * Holds Material 3's default typography, with no style overridden.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
