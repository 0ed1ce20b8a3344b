/*
 * Holds the prompt screen's fixed composable lambdas as properties of one object, so each is
 * created once and shared wherever it is passed. The two RowScope lambdas are content for button
 * rows; the other two take no receiver.
 */
package com.example.ui.prompt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CopyAll
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.KshTextSecondary

object ComposableSingletonsPromptScreen {
  // Subtitle content of the outlined button.
  internal val logoAdToolButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Logo / Ad prompt tool", color = Color.White, fontSize = 13.sp)
  }

  /**
   * Tinted with the theme's secondary text colour, and labelled "Copy" so screen readers can
   * announce it.
   */
  internal val copyIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.CopyAll,
        contentDescription = "Copy",
        tint = KshTextSecondary,
    )
  }

  /**
   * The icon has no content description because the text beside it labels the button, and the 8 dp
   * spacer keeps the icon and text apart within the row.
   */
  internal val copyAndSendButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Send,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Copy & Send to AI app", fontWeight = FontWeight.Bold, fontSize = 13.sp)
  }

  /**
   * Uses default text styling, unlike the other labels, which set their own size or colour.
   */
  internal val allCategoryLabel: @Composable () -> Unit = {
    Text(text = "All")
  }
}
