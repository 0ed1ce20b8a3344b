/*
 * Renders each grid index as a StyleCard for its PromptStyle item and reports clicks through
 * onPick.
 */
package com.example.ui.prompt

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.prompt.PromptStyle

internal class StylePickerItemContent(
  private val items: List<Any?>,
  private val onPick: ((PromptStyle) -> Unit),
) : @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ) {
    // Throws if the item is not a PromptStyle.
    val style = items[index] as PromptStyle
    StyleCard(
      style = style,
      onClick = remember(
        onPick,
        style,
      ) {
        { onPick(style) }
      },
    )
  }
}
